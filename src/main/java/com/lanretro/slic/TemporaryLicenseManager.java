package com.lanretro.slic;

/**
 * Names of the temporary licence attributes and elements.
 */
final class TemporaryLicenseManager {
	/** Attribute of a License element. */
	static final String SLIC_FULFILLMENT_ID = "FulfillmentId";

	/** Attribute of a License element. */
	static final String SLIC_SERIAL_ID = "SerialId";

	/** Attribute of a License element. */
	static final String SLIC_SIGN_DATE = "SignDate";

	/** Child element of a Feature element. */
	static final String SLIC_METER_COUNT = "MeterCount";

	/**
	 * Holds names only; the private constructor prevents instances.
	 */
	private TemporaryLicenseManager() {
	}
}
