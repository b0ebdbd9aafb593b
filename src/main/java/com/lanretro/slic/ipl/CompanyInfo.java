/*
 * Immutable holder for the company that asks for entitlements, with its address and contact nested
 * in MailingAddress and ContactName. The constructor stores all five values as given, with no
 * check, so any of them may be null, and each getter returns the stored reference.
 */
package com.lanretro.slic.ipl;

/**
 * The company that requests entitlements.
 */
public final class CompanyInfo {
	private final String companyName;

	private final MailingAddress mailingAddress;

	private final ContactName contactName;

	private final String emailAddress;

	/**
	 * Kept as plain text, so no phone format is enforced.
	 */
	private final String phoneNumberString;

	public CompanyInfo(String companyName, MailingAddress mailingAddress, ContactName contactName, String emailAddress, String phoneNumberString) {
		this.companyName = companyName;
		this.mailingAddress = mailingAddress;
		this.contactName = contactName;
		this.emailAddress = emailAddress;
		this.phoneNumberString = phoneNumberString;
	}

	public String getCompanyName() {
		return companyName;
	}

	public MailingAddress getMailingAddress() {
		return mailingAddress;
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
