package com.lanretro.slic;

import java.util.logging.Level;

/**
 * Basic information about a software version.
 *
 * A software version has two components -- major and minor version numbers.
 * This class restricts major version numbers to the range 0 to 1 inclusive and
 * minor version is any non-negative number.
 */
final class VersionInfo {
	/** String representation. */
	private String text;

	/** Major revision - 0 ~ 1 */
	private int major;

	/** Minor revision - non-negative */
	private long minor;
	
	/**
	 * Create a version information.
	 *
	 * @param versionString
	 *            a string of the form "major,minor".
	 * @param logger
	 *            will be used to log messages during execution.
	 * @throws SlicException
	 *             if <code>versionString</code> is null or not well formed.
	 */
	VersionInfo(String versionString, LicenseLogger logger) throws SlicException {
		if (null == versionString) {
			if (null != logger) {
				logger.logp(Level.INFO, toString(), strings[2], strings[1]);
			}
			throw new SlicException(-2147483644, strings[1]);
		}
		boolean versionValid = false;
		int commaPosition = versionString.indexOf(',');
		int major = 0;
		long minor = 0;
		/*
		 * -1 means not found, while the minimum valid index for the major
		 * revision is zero so, if the index is equal to -1, then formatting of
		 * the string is wrong.
		 */
		if (-1 == commaPosition) {
			versionValid = false;
		} else {
			versionValid = true;
			try {
				major = Integer.parseInt(versionString.substring(0,
						commaPosition));
				minor = Long.parseLong(versionString.substring(
						commaPosition + 1));
				versionValid = major >= 0 && major <= 1 && minor >= 0;
			} catch (NumberFormatException f) {
				versionValid = false;
			}
		}
		if (!versionValid) {
			if (null != logger) {
				logger.logp(Level.INFO, toString(), strings[2],
						strings[0] + versionString); 
			}
			throw new SlicException(-2147483627, strings[0] + versionString); 
		}
		this.text = versionString;
		this.major = major;
		this.minor = minor;
	}

	/**
	 * String output.
	 *
	 * @return the internally stored version string.
	 */
	@Override
	public String toString() {
		return this.text;
	}

	/** 
	 * Get the major version
	 * 
	 * @return The major version.
	 */
    final int getMajor() {
        return this.major;
    }
    /**
     * Get the minor version.
     * 
     * @return The minor version.
     */
    final long getMinor() {
        return this.minor;
    }

	/**
	 * Define strings for this class.
	 */
	private static final String[] strings;
	static {
		String[] ss = new String[3];
		ss[0] = decodeString("");
		ss[1] = decodeString("");
		ss[2] = decodeString("");
		strings = ss;
	}

	/**
	 * Decode an obfuscated string.
	 * 
	 * @param str the encoded string
	 * @return the decoded, interned string
	 */
	private static String decodeString(String str) {
		char[] chars = str.toCharArray();
		int i = 0;
		while (i < chars.length) {
			char cc = chars[i];
			switch (i % 5) {
			case 0:
				cc ^= (char)83;
				break;
			case 1:
				cc ^= (char)99;
				break;
			case 2:
				cc ^= (char)44;
				break;
			case 3:
				cc ^= (char)43;
				break;
			case 4:
				cc ^= (char)127;
				break;
			}
			chars[i] = cc;
			i++;
		}
		return new String(chars).intern();
	}

}
