package com.lanretro.slic;

/**
 * The queue state of a licence store.
 */
final class QueueState {
	private final int size;

	QueueState(int size) {
		this.size = size;
	}
}
