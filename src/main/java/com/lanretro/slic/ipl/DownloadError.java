package com.lanretro.slic.ipl;

/**
 * A failure to download entitlements.
 */
abstract class DownloadError extends Exception {
	/**
	 * The cause may be null, as FulfillmentError passes.
	 */
	DownloadError(String message, Throwable cause) {
		super(message, cause);
	}
}
