/*
 * Technical contact of a request: a ContactName with email and phone text, stored as given and
 * returned unchanged. It has no company name or mailing address.
 */
package com.lanretro.slic.ipl;

/**
 * The technical contact of a request.
 */
public final class TechnicalContactInfo {
	private final ContactName contactName;

	private final String emailAddress;

	private final String phoneNumberString;

	public TechnicalContactInfo(ContactName contactName, String emailAddress, String phoneNumberString) {
		this.contactName = contactName;
		this.emailAddress = emailAddress;
		this.phoneNumberString = phoneNumberString;
	}

	public ContactName getContactName() {
		return contactName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getPhoneNumberString() {
		return phoneNumberString;
	}
}
