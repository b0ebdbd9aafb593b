package com.lanretro.slic;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.lanretro.xml.XmlUtil;

/**
 * Reads License elements from XML into a licence store.
 */
final class XmlLicenseLoader {
	private final LicenseLogger logger;

	XmlLicenseLoader(LicenseLogger logger) {
		this.logger = logger;
	}

	/**
	 * Load the entries of XML text; only those of serial id <code>key</code>
	 * when it is not null. With <code>remFrom</code> the store's matching
	 * entries are removed instead.
	 */
	final void loadString(LicenseStore store, String xml, String key, boolean remFrom) throws SlicException {
		load(store, new InputSource(new StringReader(xml)), key, remFrom);
	}

	final void loadFile(LicenseStore store, File file) throws SlicException {
		// A file URI as system id lets the parser resolve relative references against the file's
		// folder.
		load(store, new InputSource(file.toURI().toString()), null, false);
	}

	private void load(LicenseStore store, InputSource source, String key, boolean remFrom) throws SlicException {
		NodeList nl;
		try {
			// The search covers the whole document, so License elements at any depth load, not
			// only children of Licenses.
			nl = XmlUtil.newDocumentBuilder().parse(source).getElementsByTagName(ElementNames.LICENSE);
		} catch (SAXException | IOException e) {
			// -2147483627 is 0x80000015; parse and read errors both map to it, keeping the parser
			// message.
			throw new SlicException(-2147483627, e.getMessage());
		}
		LinkedList<LicenseEntry> loaded = new LinkedList<LicenseEntry>();
		for (int i = 0; i < nl.getLength(); i++) {
			// Every entry is built before any store change, so one that fails to build leaves the
			// store untouched.
			LicenseEntry e = new LicenseEntry((Element) nl.item(i), logger);
			// The serial match is exact and case-sensitive.
			if (null == key || key.equals(e.getAttribute(TemporaryLicenseManager.SLIC_SERIAL_ID))) {
				loaded.add(e);
			}
		}
		// Removal uses the same serial filter, so remFrom drops only the store's entries that
		// match it.
		if (remFrom) {
			store.removeMatching(loaded);
			return;
		}
		for (LicenseEntry e : loaded) {
			store.addEntry(e);
		}
	}
}
