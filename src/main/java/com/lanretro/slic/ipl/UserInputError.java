package com.lanretro.slic.ipl;

/**
 * Counts the responses that the connection classes read in their alternate mode.
 */
public class UserInputError {
	/**
	 * Public, static and not final, so any class may change it; it starts at zero.
	 */
	public static int alternateReads;
}
