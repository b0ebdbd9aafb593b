/*
 * Creates a new namespace-aware DocumentBuilder on each call, so no parser is shared between
 * callers; a configuration failure comes back as an unchecked IllegalStateException.
 */
package com.lanretro.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Creates XML parsers.
 */
public final class XmlUtil {
	private XmlUtil() {
	}

	/**
	 * @return a namespace-aware document builder.
	 */
	public static DocumentBuilder newDocumentBuilder() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
