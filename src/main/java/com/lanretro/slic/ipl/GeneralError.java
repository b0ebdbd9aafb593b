/*
 * A failure of the whole request, tagged with a Reason.
 */
package com.lanretro.slic.ipl;

/**
 * A failure of the request as a whole.
 */
public final class GeneralError extends DownloadError {
	/** What went wrong. */
	public enum Reason {
		INTERNAL_ERROR, SERVER_CONNECTION_FAILURE, SERVER_COMMUNICATION_FAILURE, SERVER_RESPONSE_INVALID, INVALID_REQUEST
	}

	private final Reason reason;

	public GeneralError(Reason reason, Throwable cause) {
		// The message is the cause's toString, or null when no cause is given.
		super(null == cause ? null : cause.toString(), cause);
		this.reason = reason;
	}

	public GeneralError(Reason reason, String message) {
		super(message, null);
		this.reason = reason;
	}

	public Reason getReason() {
		return reason;
	}
}
