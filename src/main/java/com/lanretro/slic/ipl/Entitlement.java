package com.lanretro.slic.ipl;

/**
 * An entitlement the server granted: its type, serial number and key.
 */
public final class Entitlement {
	private final EntitlementType type;

	private final String serialNumber;

	private final String key;

	/**
	 * There is no equals or hashCode, so two entitlements with the same values are both kept in a
	 * Set.
	 */
	public Entitlement(EntitlementType type, String serialNumber, String key) {
		this.type = type;
		this.serialNumber = serialNumber;
		this.key = key;
	}

	public EntitlementType getType() {
		return type;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getKey() {
		return key;
	}
}
