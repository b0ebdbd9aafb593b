package com.lanretro.slic.ipl;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the error that a client or session element of a response carries.
 */
final class ErrorParser {
	static final String CODE_TAG = "ErrorCode";

	static final String MESSAGE_TAG = "ErrorMessage";

	static final String SERIAL_NUMBER_TAG = "SerialNumber";

	private ErrorParser() {
	}

	/**
	 * @return null if the element carries no error code, else its error.
	 */
	static DownloadError parse(Element element) {
		String code = childText(element, CODE_TAG);
		// The code is trimmed first, so an ErrorCode of spaces counts as no error.
		if (null == code || 0 == code.length()) {
			return null;
		}
		Set<String> serialNumbers = new HashSet<String>();
		// Serial numbers at any depth below the element are collected; duplicates fold into one.
		NodeList nl = element.getElementsByTagName(SERIAL_NUMBER_TAG);
		for (int i = 0; i < nl.getLength(); i++) {
			serialNumbers.add(nl.item(i).getTextContent().trim());
		}
		return new FulfillmentError(code, childText(element, MESSAGE_TAG), serialNumbers);
	}

	/**
	 * @return the trimmed text of the first element of that tag below the
	 *         given one, or null.
	 */
	static String childText(Element element, String tag) {
		NodeList nl = element.getElementsByTagName(tag);
		// Descendants are searched, not just children, so a nested tag of that name can answer
		// first.
		return 0 == nl.getLength() ? null : nl.item(0).getTextContent().trim();
	}
}
