/*
 * Turns a DOM element into XML text with the JAXP identity transformer, and suppresses the XML
 * declaration so the text can sit inside another document.
 */
package com.lanretro.xml;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Writes DOM elements as XML text.
 */
public final class XmlSerializer {
	private XmlSerializer() {
	}

	/**
	 * @return the element as XML text, without a declaration.
	 */
	public static String serialize(Element element) {
		StringWriter writer = new StringWriter();
		try {
			// A new factory and transformer on each call, so concurrent callers share no
			// transformer.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(element), new StreamResult(writer));
		} catch (TransformerException e) {
			// Wrapped unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
		return writer.toString();
	}
}
