/*
 * Parses a server response and maps each Entitlement element's SerialNumber text to its Key text,
 * in document order; lookups then go through getKey or the key set.
 */
package com.lanretro.slic.ipl;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.lanretro.xml.XmlUtil;

/**
 * The keys of a server response, by serial number.
 */
final class EntitlementResponse {
	static final String ENTITLEMENT_TAG = "Entitlement";

	static final String KEY_TAG = "Key";

	private final Map<String, String> keys = new LinkedHashMap<String, String>();

	EntitlementResponse(String xml) throws SAXException, IOException {
		NodeList nl = XmlUtil.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
				.getElementsByTagName(ENTITLEMENT_TAG);
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			// Both texts come from the first matching descendant. A repeated serial number
			// overwrites its earlier key, and a missing SerialNumber or Key is stored as a null
			// key or value.
			keys.put(ErrorParser.childText(e, ErrorParser.SERIAL_NUMBER_TAG), ErrorParser.childText(e, KEY_TAG));
		}
	}

	/** @return the serial numbers that got a key. */
	Set<String> getKeyNumbers() {
		// A live view: removing a number from it also removes its key from the map.
		return keys.keySet();
	}

	String getKey(String serialNumber) {
		return keys.get(serialNumber);
	}
}
