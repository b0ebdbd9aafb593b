/*
 * Pairs granted entitlements with per-serial fulfillment errors; both sets are kept by reference
 * as passed.
 */
package com.lanretro.slic.ipl;

import java.util.Set;

/**
 * The entitlements and errors of a set of requests.
 */
public final class Response {
	private final Set<Entitlement> entitlements;

	private final Set<FulfillmentError> errors;

	public Response(Set<Entitlement> entitlements, Set<FulfillmentError> errors) {
		this.entitlements = entitlements;
		this.errors = errors;
	}

	public Set<Entitlement> getEntitlements() {
		return entitlements;
	}

	public Set<FulfillmentError> getErrors() {
		return errors;
	}
}
