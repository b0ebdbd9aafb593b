package com.lanretro.slic;

/**
 * A licence failure carrying its status code.
 */
class SlicException extends Exception {
	/** The status; negative for a failure. */
	private final int status;

	SlicException(int status) {
		this.status = status;
	}

	SlicException(int status, String message) {
		super(message);
		this.status = status;
	}

	final int getStatus() {
		return this.status;
	}

	static boolean isSuccess(int s) {
		// Zero counts as success; 0x80000013 is negative as an int, so it is a failure.
		return s >= 0;
	}

	static boolean isFailure(int s) {
		return s < 0;
	}

	/**
	 * Combine two statuses: a success yields to the other status, and of two
	 * failures the greater code wins.
	 */
	static int combineStatus(int a, int b) {
		if (isSuccess(a)) {
			return b;
		}
		if (isSuccess(b)) {
			return a;
		}
		// Of two negatives the one nearer zero wins: 0x80000017 beats 0x80000012 in either order.
		return Math.max(a, b);
	}
}
