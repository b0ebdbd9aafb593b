package com.lanretro.slic.ipl;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * An error the server reported for some serial numbers.
 */
public final class FulfillmentError extends DownloadError {
	private final String code;

	/**
	 * Not final, because setSerialNumbers replaces the set.
	 */
	private Set<String> serialNumbers;

	FulfillmentError(String code, String message, Set<String> serialNumbers) {
		super(message, null);
		this.code = code;
		// The given set is kept as it is here, unlike in setSerialNumbers.
		this.serialNumbers = serialNumbers;
	}

	public Set<String> getSerialNumbers() {
		return serialNumbers;
	}

	/** Keeps a copy, so that merging errors leaves the given set alone. */
	void setSerialNumbers(Set<String> serialNumbers) {
		this.serialNumbers = new HashSet<String>(serialNumbers);
	}

	/** @return true if the other error has the same code and message. */
	boolean matches(FulfillmentError other) {
		// Serial numbers are not compared, so errors for different serials can match.
		return Objects.equals(code, other.code) && Objects.equals(getMessage(), other.getMessage());
	}
}
