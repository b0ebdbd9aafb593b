/*
 * Immutable first and last name, stored as given without checks, so either may be null or empty.
 */
package com.lanretro.slic.ipl;

/**
 * The name of a contact.
 */
public final class ContactName {
	private final String firstName;

	private final String lastName;

	public ContactName(String firstName, String lastName) {
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}
}
