/*
 * JUnit tests that fix the licence rules: how statuses combine, meter-count limits, superseded
 * entries of one serial, version parsing and checks, and host matching. Each case builds its XML
 * with the Licences helpers and loads its own store, so no state carries from one case to the
 * next.
 */
package com.lanretro.slic;

import static com.lanretro.slic.Licences.feature;
import static com.lanretro.slic.Licences.licence;
import static com.lanretro.slic.Licences.request;
import static com.lanretro.slic.Licences.store;
import static com.lanretro.slic.Licences.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class LicenseRulesTest {
	/**
	 * Builds a licence with one Designer feature. count is inserted verbatim, so cases can pass
	 * numbers, negatives, "unlimited" or text that is not a number.
	 */
	private static String seats(String serial, String fulfillment, String signDate, String count) {
		return "<License SerialId=\"" + serial + "\" FulfillmentId=\"" + fulfillment + "\" SignDate=\"" + signDate + "\">"
				+ feature("Designer", "<MeterCount>" + count + "</MeterCount>") + "</License>";
	}

	@Test
	void combinesStatuses() {
		// As ints, 0x80000017 is -2147483625 and 0x80000012 is -2147483630, so Math.max keeps
		// 0x80000017 in either order; a success such as 1 or 0 yields to the other status.
		assertEquals(0x80000013, SlicException.combineStatus(1, 0x80000013));
		assertEquals(0x80000013, SlicException.combineStatus(0x80000013, 0));
		assertEquals(0x80000017, SlicException.combineStatus(0x80000017, 0x80000012));
		assertEquals(0x80000017, SlicException.combineStatus(0x80000012, 0x80000017));
	}

	@Test
	void meterCountRules() throws Exception {
		License designer = request("Designer", "1.0");
		// One unlimited grant lifts the sum to Long.MAX_VALUE even with 2 seats beside it, and a
		// count of -4 gives 0.
		assertEquals(Long.MAX_VALUE, store(xml(seats("SN-1", "1", "", "2"), seats("SN-2", "1", "", "unlimited"))).computeLimit(designer));
		assertEquals(0, store(xml(seats("SN-1", "1", "", "-4"))).computeLimit(designer));
		// A count that is not a number already fails at load, not in computeLimit.
		assertThrows(SlicException.class, () -> store(xml(seats("SN-1", "1", "", "many"))));

		// flagged grants count only when nothing else does
		String flagged = licence("SN-F", "1", feature("Designer", "<Flag/><MeterCount>10</MeterCount>"));
		// With an unflagged grant of 2 present, the flagged 10 is ignored; alone, the flagged
		// grant gives 10, and a flagged unlimited grant still wins.
		assertEquals(2, store(xml(flagged, seats("SN-1", "1", "", "2"))).computeLimit(designer));
		assertEquals(10, store(xml(flagged)).computeLimit(designer));
		String flaggedUnlimited = licence("SN-G", "1", feature("Designer", "<Flag/><MeterCount>unlimited</MeterCount>"));
		assertEquals(Long.MAX_VALUE, store(xml(flagged, flaggedUnlimited)).computeLimit(designer));
	}

	@Test
	void supersededEntriesOfASerialAreSkipped() throws Exception {
		// Seats of the entries that survive are summed, as 3 + 7 = 10 shows, and a superseded
		// entry adds nothing.
		License designer = request("Designer", "1.0");
		// same sign date: the larger fulfillment id wins
		assertEquals(7, store(xml(seats("SN-1", "1", "20260101", "3"), seats("SN-1", "2", "20260101", "7"))).computeLimit(designer));
		// a longer sign date wins
		assertEquals(3, store(xml(seats("SN-1", "9", "2026010112", "3"), seats("SN-1", "2", "20260101", "7"))).computeLimit(designer));
		// different sign dates of one length: both count
		assertEquals(10, store(xml(seats("SN-1", "1", "20260101", "3"), seats("SN-1", "2", "20260102", "7"))).computeLimit(designer));
	}

	@Test
	void versionRules() throws Exception {
		// PrimaryValue "1,5" parses as major 1 and minor 5.
		LicenseStore store = store(xml(licence("SN-V", "1", feature("Designer", "<Version>2.0</Version><PrimaryValue>1,5</PrimaryValue>"))));
		FeatureLicense grant = store.getEntries().getFirst().getFeatures().getFirst();
		assertEquals(1, grant.getPrimaryValue().getMajor());
		assertEquals(5, grant.getPrimaryValue().getMinor());
		assertEquals(0, store.check(request("Designer", "2.0"), new LicenseOptions(63)).getStatus());
		// Requesting 2.1 from a Version 2.0 grant fails with 0x80000017. The next mask, 0x37, is
		// 63 (0x3F) with bit 0x08 cleared.
		assertEquals(0x80000017, store.check(request("Designer", "2.1"), new LicenseOptions(63)).getStatus());
		// without the version bit the version is not checked
		assertEquals(0, grant.validate(request("Designer", "9.0"), new LicenseOptions(0x37)));

		// A Version of -1 loads but fails at check time with 0x80000017.
		assertEquals(0x80000017, store(xml(licence("SN-V", "1", feature("Designer", "<Version>-1</Version>"))))
				.check(request("Designer", "1.0"), new LicenseOptions(63)).getStatus());
		// Each of these SecondaryValue texts must fail at load with 0x80000015; passing the text
		// as the assertion message names the value that broke.
		for (String bad : new String[] { "2,0", "1.5", "1,-1", "x,1" }) {
			SlicException x = assertThrows(SlicException.class,
					() -> store(xml(licence("SN-V", "1", feature("Designer", "<SecondaryValue>" + bad + "</SecondaryValue>")))));
			assertEquals(0x80000015, x.getStatus(), bad);
		}
		// 0x80000004 is -2147483644, the same status that XmlAttributes.getText throws for a null
		// element.
		assertEquals(0x80000004, assertThrows(SlicException.class, () -> new VersionInfo(null, null)).getStatus());
		assertThrows(SlicException.class, () -> store(xml(licence("SN-V", "1", feature("Designer", "<Version>two</Version>")))));
	}

	@Test
	void hostRules() throws Exception {
		LicenseLogger logger = new LicenseLogger("test");
		// Needs InetAddress.getLocalHost() to succeed on the test machine. The upper-case
		// LOCALHOST must match, a name under .invalid cannot resolve so it matches nothing, and a
		// null HostId never matches.
		assertTrue(HostMatcher.matchesHost(new HostId(InetAddress.getLocalHost().getHostName(), logger), logger));
		assertTrue(HostMatcher.matchesHost(new HostId("LOCALHOST", logger), logger));
		assertFalse(HostMatcher.matchesHost(new HostId("no-such-host.invalid", logger), logger));
		assertFalse(HostMatcher.matchesHost(null, logger));

		// a grant's own host id comes before its entry's
		String local = InetAddress.getLocalHost().getHostName();
		// If the entry's unresolvable host id applied, the check would fail; status 0 shows the
		// feature's local name is the one used.
		LicenseStore store = store(xml(licence("SN-H", "1", "<HostId>no-such-host.invalid</HostId>"
				+ feature("Designer", "<HostId>" + local + "</HostId>"))));
		assertEquals(0, store.check(request("Designer", "1.0"), new LicenseOptions(63)).getStatus());
	}
}
