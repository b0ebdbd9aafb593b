package com.lanretro.slic;

import java.util.logging.Logger;

/**
 * The logger handed through the licence classes.
 */
class LicenseLogger extends Logger {
	LicenseLogger(String name) {
		// A null bundle name means messages are logged as given, not looked up.
		super(name, null);
	}
}
