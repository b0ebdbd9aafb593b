/*
 * Exercises LicenseStore on licence XML built with the Licences helpers. It covers loading from
 * text and from a folder, picking a grant in check, summing seats, reading feature descriptions,
 * pruning on refresh, removal, verification, merging and writing back. Each test builds its own
 * store, so the tests share no state. The serials helper turns a store's entries into one ordered
 * string, so a single equality check covers both which entries remain and their order.
 */
package com.lanretro.slic;

import static com.lanretro.slic.Licences.feature;
import static com.lanretro.slic.Licences.licence;
import static com.lanretro.slic.Licences.request;
import static com.lanretro.slic.Licences.store;
import static com.lanretro.slic.Licences.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseStoreTest {
	/**
	 * A grants Designer up to version 2.0 with five seats, and B grants Viewer with three; later
	 * tests rely on these counts and on A's version ceiling.
	 */
	private static final String A = licence("SN-A", "1", feature("Designer", "<Version>2.0</Version><MeterCount>5</MeterCount>"));

	private static final String B = licence("SN-B", "1", feature("Viewer", "<MeterCount>3</MeterCount>"));

	/**
	 * Reads the serial attribute of each entry in getEntries order, separated by spaces; trim
	 * drops the trailing space, so an empty store gives "".
	 */
	private static String serials(LicenseStore store) throws SlicException {
		StringBuilder b = new StringBuilder();
		for (LicenseEntry e : store.getEntries()) {
			b.append(e.getAttribute(TemporaryLicenseManager.SLIC_SERIAL_ID)).append(' ');
		}
		return b.toString().trim();
	}

	@Test
	void loadsTextSourcesAndFolders(@TempDir Path dir) throws Exception {
		LicenseStore store = store(xml(A, B));
		assertEquals("SN-A SN-B", serials(store));

		// a source's entries that duplicate stored ones are dropped
		store.loadSource(xml(A, licence("SN-C", "1", feature("Viewer", ""))), false);
		// SN-A is dropped as a duplicate and SN-C is appended after the stored entries, so the
		// load order is kept.
		assertEquals("SN-A SN-B SN-C", serials(store));

		// a source with no valid entry is refused
		SlicException x = assertThrows(SlicException.class, () -> store.loadSource(xml(licence("", "", "")), false));
		assertEquals(0x80000015, x.getStatus());

		// unreadable XML fails to load
		assertEquals(0x80000015, assertThrows(SlicException.class, () -> store("<Licenses>")).getStatus());

		// The expected "SN-A" shows that only a.xml is read: broken.xml is skipped without failing
		// the load, and b.txt is not loaded even though it holds valid licence XML.
		Files.writeString(dir.resolve("a.xml"), xml(A));
		Files.writeString(dir.resolve("broken.xml"), "<Licenses><License>");
		Files.writeString(dir.resolve("b.txt"), xml(B));
		LicenseStore fromFolder = new LicenseStore(new LicenseLogger("test"));
		fromFolder.loadDirectory(dir.toFile());
		assertEquals("SN-A", serials(fromFolder));
	}

	@Test
	void checkChoosesGrantOrRefuses() throws Exception {
		LicenseStore store = store(xml(A, B));
		License license = request("Designer", "1.5");
		// A's version 2.0 covers the requested 1.5, and the chosen feature is also stored in the
		// licence's best, previous and next fields as the same object.
		CheckResult result = store.check(license, license.getOptions());
		assertEquals(0, result.getStatus());
		assertEquals("Designer", result.getFeature().getFeatureName());
		assertSame(result.getFeature(), license.best);
		assertSame(result.getFeature(), license.previous);
		assertSame(result.getFeature(), license.next);

		// No entry grants Editor, and Designer 3.0 is above A's 2.0, so the two requests end in
		// different statuses.
		assertEquals(0x80000013, store.check(request("Editor", "1.0"), new LicenseOptions(63)).getStatus());
		assertEquals(0x80000017, store.check(request("Designer", "3.0"), new LicenseOptions(63)).getStatus());

		// The .invalid top-level domain is reserved and never resolves, so the host check cannot
		// pass.
		LicenseStore elsewhere = store(xml(licence("SN-H", "1", "<HostId>no-such-host.invalid</HostId>" + feature("Designer", ""))));
		assertEquals(0x80000012, elsewhere.check(request("Designer", "1.0"), new LicenseOptions(63)).getStatus());

		LicenseStore noIds = store(xml(licence("", "", feature("Designer", ""))));
		assertEquals(0x80000015, noIds.check(request("Designer", "1.0"), new LicenseOptions(63)).getStatus());

		// An empty store answers with the same status as an unknown feature.
		assertEquals(0x80000013, new LicenseStore(new LicenseLogger("test")).check(license, license.getOptions()).getStatus());
	}

	@Test
	void countsSeats() throws Exception {
		LicenseStore store = store(xml(A, licence("SN-D", "1", feature("Designer", "<MeterCount>4</MeterCount>")), B));
		// Designer seats from every entry are summed, 5 from A plus 4 from SN-D gives 9; B's three
		// Viewer seats are not counted.
		assertEquals(9, store.computeLimit(request("Designer", "1.0")));
	}

	@Test
	void describesFeatures() throws Exception {
		// Designer has no Edition of its own and takes the licence-level "Pro", while Viewer's own
		// "Basic" overrides it; an attribute found at neither level gives null.
		LicenseStore store = store(xml(licence("SN-E", "1", "<Edition>Pro</Edition>" + feature("Designer", "") + feature("Viewer", "<Edition>Basic</Edition>"))));
		assertEquals("Pro", store.describeFeatures(request("Designer", "1.0"), "Edition"));
		assertEquals("Basic", store.describeFeatures(request("Viewer", "1.0"), "Edition"));
		assertNull(store.describeFeatures(request("Designer", "1.0"), "Colour"));
	}

	@Test
	void refreshDropsDisabledInvalidAndStaleEntries() throws Exception {
		LicenseStore store = store(xml(A, licence("SN-X", "1", "<Disabled/>" + feature("Designer", "")),
				licence("", "", feature("Designer", "")), licence("SN-Z", "1", "")));
		assertTrue(store.anyInvalid());
		// refresh(false) drops the blank-id entry and SN-Z, which has no feature, but keeps the
		// disabled SN-X; refresh(true) then drops SN-X as well.
		store.refresh(false);
		assertEquals("SN-A SN-X", serials(store));
		assertFalse(store.anyInvalid());
		store.refresh(true);
		assertEquals("SN-A", serials(store));
	}

	@Test
	void removesOnlyEntriesLoadedWithResetVerify() throws Exception {
		LicenseStore store = new LicenseStore(new LicenseLogger("test"));
		// Only A is loaded with resetVerify set, so checkSource removes A alone and returns true;
		// a source matching only B removes nothing and returns false.
		store.loadSource(xml(A), true);
		store.loadSource(xml(B), false);
		// the source may name an entry twice
		assertTrue(store.checkSource(xml(A, A, B)));
		assertEquals("SN-B", serials(store));
		assertFalse(store.checkSource(xml(B)));
		assertFalse(store.removeMatching(new LinkedList<LicenseEntry>()));
	}

	@Test
	void verifiesRegistersAndMerges() throws Exception {
		LicenseStore store = store(xml(A, B));
		// verifyAll fails when any listed entry (here SN-A at revision 2) differs from the stored
		// one; isRegistered passes when at least one listed entry matches (B), and fails when none
		// does.
		assertTrue(store.verifyAll(xml(A, B)));
		assertFalse(store.verifyAll(xml(A, licence("SN-A", "2", ""))));
		assertTrue(store.isRegistered(xml(licence("SN-Q", "1", ""), B)));
		assertFalse(store.isRegistered(xml(licence("SN-B", "2", ""))));

		LicenseStore other = store(xml(licence("SN-M", "1", feature("Viewer", ""))));
		store.merge(other);
		assertEquals("SN-A SN-B SN-M", serials(store));
	}

	@Test
	void writesTheStoreBack() throws Exception {
		LicenseStore store = store(xml(A, licence("SN-N", "1", "<Note>a--b---c</Note>" + feature("Viewer", ""))));
		// Reparsing toBlockString(false) gives the same serials and still yields A's five Designer
		// seats.
		LicenseStore again = store(store.toBlockString(false));
		assertEquals(serials(store), serials(again));
		assertEquals(5, again.computeLimit(request("Designer", "2.0")));

		String escaped = store.toEscapedString(false);
		assertFalse(escaped.contains("--"));
		// Each run of hyphens is split with spaces, because XML comments may not contain "--";
		// toBlockString(true) escapes the markup instead.
		assertTrue(escaped.contains("a- -b- - -c"));
		assertTrue(store.toBlockString(true).contains("&lt;License"));
	}
}
