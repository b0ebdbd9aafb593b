/*
 * Immutable postal address whose street lines nest in StreetAddress. The constructor stores all
 * five values as given, without checks, so any may be null.
 */
package com.lanretro.slic.ipl;

/**
 * A mailing address.
 */
public final class MailingAddress {
	private final StreetAddress streetAddress;

	private final String city;

	private final String stateOrProvince;

	private final String country;

	/**
	 * Kept as a String, so letters and leading zeros survive.
	 */
	private final String postalCode;

	public MailingAddress(StreetAddress streetAddress, String city, String stateOrProvince, String country, String postalCode) {
		this.streetAddress = streetAddress;
		this.city = city;
		this.stateOrProvince = stateOrProvince;
		this.country = country;
		this.postalCode = postalCode;
	}

	public StreetAddress getStreetAddress() {
		return streetAddress;
	}

	public String getCity() {
		return city;
	}

	public String getStateOrProvince() {
		return stateOrProvince;
	}

	public String getCountry() {
		return country;
	}

	public String getPostalCode() {
		return postalCode;
	}
}
