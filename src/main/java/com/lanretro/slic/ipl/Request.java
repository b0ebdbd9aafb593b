/*
 * Immutable request for entitlements: the serial numbers and product IDs, a locale and a source
 * type. Both sets are kept by reference, so a later change to a caller's set shows through the
 * getters.
 */
package com.lanretro.slic.ipl;

import java.util.Locale;
import java.util.Set;

/**
 * A request for the entitlements of some serial numbers.
 */
public final class Request {
	private final Set<String> serialNumbers;

	private final Set<String> productIDs;

	private final Locale locale;

	private final RequestSourceType sourceType;

	public Request(Set<String> serialNumbers, Set<String> productIDs, Locale locale, RequestSourceType sourceType) {
		this.serialNumbers = serialNumbers;
		this.productIDs = productIDs;
		this.locale = locale;
		this.sourceType = sourceType;
	}

	public Set<String> getSerialNumbers() {
		return serialNumbers;
	}

	public Set<String> getProductIDs() {
		return productIDs;
	}

	public Locale getLocale() {
		return locale;
	}

	public RequestSourceType getSourceType() {
		return sourceType;
	}
}
