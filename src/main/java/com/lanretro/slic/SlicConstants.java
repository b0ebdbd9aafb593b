package com.lanretro.slic;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Collection of values and parameters.
 */
class SlicConstants {

	/** key-value separator character. */
    static final char keyValueSeparator = ':';

	/** list separator character. */
    static final char listSeparator = ',';


	/** zero ordinal. */
    static final int ordinalZero = 0;
	
    /** first ordinal. */
    static final int ordinalOne = 1;
	
    /** alternative ordinal value. */
    static final int ordinalAlt = 0;

	/** maximum value for time measured in milliseconds. */
    static final long maxTime = Long.MAX_VALUE;

	/**
	 * Define strings for this class; must be initialized before the date
	 * formats below.
	 */
	private static final String[] strings;
	static {
		String[] ss = new String[2];
		ss[0] = decodeString(decodeChars(""));
		ss[1] = decodeString(decodeChars(""));
		strings = ss;
	}

	/** date and time format. */
    static final SimpleDateFormat dateTimeFormat =
    		new SimpleDateFormat(strings[0], Locale.ROOT);

	/** date format used for timestamps and expiry dates. */
	static final SimpleDateFormat dateFormat =
    		new SimpleDateFormat(strings[1], Locale.ROOT);

	static String nullText = decodeString(decodeChars(""));
	static String valueText = "";
	static String extraText = "";

	/**
	 * Create character array from string; a string of one character
	 * has its character masked.
	 * @param str the encoded string
	 * @return character array version of string
	 */
	private static char[] decodeChars(String str) {
		char[] chars = str.toCharArray();
		if (1 == chars.length) {
			chars[0] ^= 0x7b;
		}
		return chars;
	}
	
	/**
	 * Decode an obfuscated character array.
	 * @param chars the encoded characters
	 * @return the decoded, interned string
	 */
	private static String decodeString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			char cc = chars[i];
			switch (i % 5) {
			case 0:
				cc ^= (char)92;
				break;
			case 1:
				cc ^= (char)61;
				break;
			case 2:
				cc ^= (char)11;
				break;
			case 3:
				cc ^= (char)74;
				break;
			case 4:
				cc ^= (char)123;
				break;
			}
			chars[i] = cc;
		}
		return new String(chars).intern();
	}
}
