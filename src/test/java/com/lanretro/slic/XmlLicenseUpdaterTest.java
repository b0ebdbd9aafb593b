/*
 * Checks that XmlLicenseUpdater stamps a parsed licence template in place. It is built from the
 * Offset nodes, the Note elements to rewrite and the MeterCount elements to set, and update()
 * edits that same DOM document. The test then reads the changed nodes straight from the document.
 */
package com.lanretro.slic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.lanretro.xml.XmlUtil;

class XmlLicenseUpdaterTest {
	@Test
	void stampsATemplate() throws Exception {
		Document doc = XmlUtil.newDocumentBuilder().parse(new InputSource(new StringReader(
				"<License><Feature><MeterCount>0</MeterCount><Offset>30</Offset><Note>x<b/></Note></Feature></License>")));
		Element feature = (Element) doc.getElementsByTagName("Feature").item(0);
		Element note = (Element) doc.getElementsByTagName("Note").item(0);
		Element count = (Element) doc.getElementsByTagName("MeterCount").item(0);
		LicenseLogger logger = new LicenseLogger("test");

		// After update the count goes from 0 to "1", and Offset is replaced by timestamp and
		// expiry-date children. The Note's leading text becomes replacementText while its child
		// element <b/> stays.
		new XmlLicenseUpdater(doc.getElementsByTagName("Offset"), new Element[] { note }, new Element[] { count }, logger).update();

		assertEquals("1", count.getTextContent());
		assertNull(XmlAttributes.getChildElement(feature, "Offset"));
		assertNotNull(XmlAttributes.getChildElement(feature, ElementNames.timestamp));
		assertNotNull(XmlAttributes.getChildElement(feature, ElementNames.expiryDate));
		assertEquals(ElementNames.replacementText, note.getFirstChild().getNodeValue());
		assertNotNull(XmlAttributes.getChildElement(note, "b"));

		// update already removed the only Offset, and getElementsByTagName returns a live list, so
		// this call passes no Offset nodes along with empty arrays; the constructor itself throws.
		assertThrows(SlicException.class,
				() -> new XmlLicenseUpdater(doc.getElementsByTagName("Offset"), new Element[0], new Element[0], logger));
	}
}
