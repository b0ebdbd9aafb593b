package com.lanretro.slic.ipl;

/**
 * Holds the counter that the connection classes read as a control-flow flag.
 */
public class UserInputError {
	public static int a;
}
