/*
 * Tests parsing of service responses. FulfillmentCollector groups Error nodes into
 * FulfillmentError objects, ErrorParser returns null for errors that lack a code, and
 * EntitlementResponse maps serial numbers to keys. The parse helper builds a DOM from a string
 * through XmlUtil, and error composes the Error XML used as input.
 */
package com.lanretro.slic.ipl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.lanretro.xml.XmlUtil;

class ResponseParsingTest {
	private static Document parse(String xml) throws Exception {
		return XmlUtil.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Writes one SerialNumber child per serial given; with no serials the Error names none.
	 */
	private static String error(String code, String message, String... serials) {
		StringBuilder b = new StringBuilder("<Error><ErrorCode>" + code + "</ErrorCode><ErrorMessage>" + message + "</ErrorMessage>");
		for (String s : serials) {
			b.append("<SerialNumber>").append(s).append("</SerialNumber>");
		}
		return b.append("</Error>").toString();
	}

	@Test
	void collectsAndMergesErrors() throws Exception {
		Set<String> requested = Set.of("SN-1", "SN-2", "SN-3");
		FulfillmentCollector collector = new FulfillmentCollector(requested);
		// The two "E1 expired" errors merge into one group holding SN-1 and SN-2, and "E1 revoked"
		// stays separate. E2 names no serial and so takes the collector's whole requested set, and
		// the empty <Error/> adds nothing, for three groups in all.
		collector.addFromNodes(parse("<Response>" + error("E1", "expired", "SN-1") + error("E1", "expired", "SN-2")
				+ error("E1", "revoked", "SN-3") + error("E2", "unknown") + "<Error/></Response>").getElementsByTagName("Error"));

		assertEquals(3, collector.getErrors().size());
		for (FulfillmentError e : collector.getErrors()) {
			switch (e.getMessage()) {
			case "expired":
				assertEquals(Set.of("SN-1", "SN-2"), e.getSerialNumbers());
				break;
			case "revoked":
				assertEquals(Set.of("SN-3"), e.getSerialNumbers());
				break;
			default:
				assertEquals(requested, e.getSerialNumbers());
			}
		}

		// errors of another collector merge by code and message
		FulfillmentCollector total = new FulfillmentCollector();
		total.addAll(collector);
		FulfillmentCollector more = new FulfillmentCollector(Set.of("SN-9"));
		more.addFromNodes(parse(error("E2", "unknown")).getElementsByTagName("Error"));
		// more's E2 "unknown" matches the group already copied into total, so its SN-9 joins that
		// group and the count stays at three.
		total.addAll(more);
		assertEquals(3, total.getErrors().size());
		assertEquals(Set.of("SN-1", "SN-2", "SN-3"), requested);
	}

	@Test
	void errorWithoutCodeIsNone() throws Exception {
		// Both an absent ErrorCode and an empty one count as no error.
		assertNull(ErrorParser.parse(parse("<Error><ErrorMessage>fine</ErrorMessage></Error>").getDocumentElement()));
		assertNull(ErrorParser.parse(parse(error("", "blank")).getDocumentElement()));
	}

	@Test
	void readsEachSerialsKey() throws Exception {
		EntitlementResponse response = new EntitlementResponse("<Response>"
				+ "<Entitlement><SerialNumber>SN-1</SerialNumber><Key>AAAA-1111</Key></Entitlement>"
				+ "<Entitlement><SerialNumber>SN-2</SerialNumber><Key>&lt;Licenses/&gt;</Key></Entitlement></Response>");
		assertEquals(Set.of("SN-1", "SN-2"), response.getKeyNumbers());
		assertEquals("AAAA-1111", response.getKey("SN-1"));
		// The XML parser unescapes the Key text, so the escaped markup comes back as the literal
		// "<Licenses/>".
		assertEquals("<Licenses/>", response.getKey("SN-2"));
	}
}
