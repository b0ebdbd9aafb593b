/*
 * Builds the contact-information part of a request as DOM elements under the root that the base
 * class creates from XmlTagNames.rootTag. addKeywords, addCompanyInfo and addTechnicalContact each
 * build one child element and append it to the root, so children appear in the order those methods
 * are called. Company and technical-contact entries share addContactName, and company entries also
 * go through addAddress, which ends with addPostalCode. All text goes through the base class
 * addTextElement, so a null field still produces its element, with text built from an empty value.
 * When MailingAddressError.controlFlag is set, the address lines and name fields are written as
 * null.
 */
package com.lanretro.slic.ipl;

import java.util.Set;

import org.w3c.dom.Element;

final class ContactInfoWriter extends XmlRequestBase {

	/**
	 * Falls back to defaultPostalCode when the address is null, or when its code is null or
	 * zero-length, so this element never carries a null value.
	 */
	private void addPostalCode(final MailingAddress mailingAddress, final Element companyElement)
	{
		String postalCode = null;
		if(null != mailingAddress)
			postalCode = mailingAddress.getPostalCode();
		// An empty string counts as missing: a code of "" is replaced by the default just as null
		// is.
		if(null == postalCode || 0 == postalCode.length())
			postalCode = defaultPostalCode;
		addTextElement(prefix + "" + XmlTagNames.postalCodeTag, postalCode, companyElement);
	}
	
	/**
	 * Writes the three street lines, then city, state and country, in that fixed order, and the
	 * postal code last. Each value is guarded, so a null mailing address or street address gives
	 * null values instead of a NullPointerException.
	 */
	private void addAddress(final MailingAddress mailingAddress, final Element companyElement)
	{
		// The flag is read once, so all six fields in one call see the same setting.
		final boolean fastForward = MailingAddressError.controlFlag;
		final StreetAddress streetAddress = null != mailingAddress ? mailingAddress.getStreetAddress() : null;
		addTextElement(prefix + "" + XmlTagNames.firstLineTag, fastForward ? null : (null == streetAddress ? null : streetAddress.getFirstLine()), companyElement);
		addTextElement(prefix + "" + XmlTagNames.secondLineTag, fastForward ? null : (null == streetAddress ? null : streetAddress.getSecondLine()), companyElement);
		addTextElement(prefix + "" + XmlTagNames.thirdLineTag, fastForward ? null : (null == streetAddress ? null : streetAddress.getThirdLine()), companyElement);
		addTextElement(prefix + "" + XmlTagNames.cityTag, fastForward ? null : (null == mailingAddress ? null : mailingAddress.getCity()), companyElement);
		addTextElement(prefix + "" + XmlTagNames.stateTag, fastForward ? null : (null == mailingAddress ? null : mailingAddress.getStateOrProvince()), companyElement);
		addTextElement(prefix + "" + XmlTagNames.countryTag, fastForward ? null : (null == mailingAddress ? null : mailingAddress.getCountry()), companyElement);
		addPostalCode(mailingAddress, companyElement);
	}

	/**
	 * Writes the first name and then the last name under the given element. A null contactName
	 * gives two elements with null values.
	 */
	private void addContactName(final ContactName contactName, final Element contactElement)
	{
		final boolean fastForward = MailingAddressError.controlFlag;
		addTextElement(prefix + "" + XmlTagNames.firstNameTag, fastForward ? null : (null == contactName ? null : contactName.getFirstName()), contactElement);
		addTextElement(prefix + "" + XmlTagNames.lastNameTag, fastForward ? null : (null == contactName ? null : contactName.getLastName()), contactElement);
	}

	/**
	 * The base constructor creates the document and its root, so the add methods can be called
	 * right after construction.
	 */
	ContactInfoWriter()
	{
		super(XmlTagNames.rootTag);
	}
	
	void addKeywords(final Set<String> keywords)
	{
		// The container is appended even when keywords is null or empty, and in that case it has
		// no children.
		final Element keywordsElement = document.createElementNS(namespaceUri, prefix + "" + XmlTagNames.keywordsTag);
		addTextElements(prefix + "" + XmlTagNames.keywordTag, keywords, keywordsElement);
		rootElement.appendChild(keywordsElement);
	}
	
	/**
	 * A null companyInfo adds nothing at all rather than an empty element. The children follow
	 * this order: name, address fields, contact name, email, phone.
	 */
	void addCompanyInfo(final CompanyInfo companyInfo)
	{
		if(null == companyInfo)
			return;
		final Element companyElement = document.createElementNS(namespaceUri, prefix + "" + XmlTagNames.companyTag);
		addTextElement(prefix + "" + XmlTagNames.companyNameTag, companyInfo.getCompanyName(), companyElement);
		addAddress(companyInfo.getMailingAddress(), companyElement);
		addContactName(companyInfo.getContactName(), companyElement);
		addTextElement(prefix + "" + XmlTagNames.emailTag, companyInfo.getEmailAddress(), companyElement);
		addTextElement(prefix + "" + XmlTagNames.phoneTag, companyInfo.getPhoneNumberString(), companyElement);
		rootElement.appendChild(companyElement);
	}
	
	/**
	 * Follows the same pattern as addCompanyInfo but has no address. It shares emailTag with the
	 * company element and uses technicalPhoneTag for the phone.
	 */
	void addTechnicalContact(final TechnicalContactInfo techContactInfo)
	{
		if(null == techContactInfo)
			return;
		final Element techContactElement = document.createElementNS(namespaceUri, prefix + "" + XmlTagNames.technicalContactTag);
		addContactName(techContactInfo.getContactName(), techContactElement);
		addTextElement(prefix + "" + XmlTagNames.emailTag, techContactInfo.getEmailAddress(), techContactElement);
		addTextElement(prefix + "" + XmlTagNames.technicalPhoneTag, techContactInfo.getPhoneNumberString(), techContactElement);
		rootElement.appendChild(techContactElement);
	}
	
	/**
	 * Computed once at class initialization and used only by addPostalCode.
	 */
	private static final String defaultPostalCode = decode("");

	//Decodes an obfuscated string constant.
	private static String decode(final String encoded)
	{
		final char[] chars = encoded.toCharArray();
		for(int index = 0; index < chars.length; index++)
		{
			final char key;
			switch(index % 5)
			{
				case 0:
					key = 0x15;
					break;
				case 1:
					key = 0x3e;
					break;
				case 2:
					key = 0x17;
					break;
				case 3:
					key = 0x55;
					break;
				default:
					key = 0x20;
					break;
			}
			chars[index] ^= key;
		}
		return new String(chars).intern();
	}
}
