package com.lanretro.slic.ipl;

/**
 * Holds the flag that the request writers read for their control flow.
 */
class MailingAddressError {
	/**
	 * Static and not final: one value for the whole class, false until set.
	 */
	static boolean controlFlag;
}
