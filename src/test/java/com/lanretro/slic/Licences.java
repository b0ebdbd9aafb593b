/*
 * Test helpers that build licence XML by plain string joining and load it into a new store.
 * Arguments go in unescaped, so they must already be valid XML text. Requests use option mask 63,
 * like the command-line check.
 */
package com.lanretro.slic;

/**
 * Builds licence XML for the tests.
 */
final class Licences {
	private Licences() {
	}

	static String xml(String... licences) {
		return "<Licenses>" + String.join("", licences) + "</Licenses>";
	}

	static String licence(String serial, String fulfillment, String body) {
		return "<License SerialId=\"" + serial + "\" FulfillmentId=\"" + fulfillment + "\">" + body + "</License>";
	}

	static String feature(String name, String body) {
		return "<Feature><FeatureName>" + name + "</FeatureName>" + body + "</Feature>";
	}

	static LicenseStore store(String xml) throws SlicException {
		LicenseStore store = new LicenseStore(new LicenseLogger("test"));
		store.load(xml);
		return store;
	}

	static License request(String feature, String version) {
		return new License(feature, version, new LicenseOptions(63));
	}
}
