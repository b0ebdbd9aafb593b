package com.lanretro.slic;

/**
 * The option bits of a licence check.
 */
final class LicenseOptions {
	/**
	 * A bit set; tests pass 63, or 0x37, which is 63 with the 0x08 bit cleared.
	 */
	private final int option;

	LicenseOptions(int option) {
		this.option = option;
	}

	final int getOption() {
		return this.option;
	}
}
