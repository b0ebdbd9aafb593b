package com.lanretro.slic.ipl;

/**
 * The form of an entitlement's key.
 */
public enum EntitlementType {
	SYMXML, STRING_KEY
}
