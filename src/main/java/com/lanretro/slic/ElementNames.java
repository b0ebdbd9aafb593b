package com.lanretro.slic;

/**
 * Element names and fixed text of the licence XML.
 */
final class ElementNames {
	static final String LICENSES = "Licenses";

	static final String LICENSE = "License";

	static final String FEATURE = "Feature";

	static final String DISABLED = "Disabled";

	static final String FEATURE_NAME = "FeatureName";

	static final String HOST_ID = "HostId";

	static final String PRIMARY_VALUE = "PrimaryValue";

	static final String SECONDARY_VALUE = "SecondaryValue";

	static final String VERSION = "Version";

	static final String DURATION = "Duration";

	static final String START_DATE = "StartDate";

	static final String END_DATE = "EndDate";

	static final String FLAG = "Flag";

	/** Meter count of an unlimited grant. */
	static final String UNLIMITED = "unlimited";

	static final String PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	/**
	 * ROOT_START and ROOT_END wrap any number of License elements into one document.
	 */
	static final String ROOT_START = "<" + LICENSES + ">";

	static final String ROOT_END = "</" + LICENSES + ">";

	/** The marker, head and tail, that may not stand inside an XML comment. */
	static final String MARKER_HEAD = "-";

	/**
	 * With the head this gives "--"; inserting MARKER_INSERT after the head turns it into "- -".
	 */
	static final String MARKER_TAIL = "-";

	/** Inserted after the head to break the marker. */
	static final String MARKER_INSERT = " ";

	static final String timestamp = "Timestamp";

	static final String expiryDate = "ExpiryDate";

	/** Text that replaces the first child of a template element. */
	static final String replacementText = "Temporary";

	private ElementNames() {
	}
}
