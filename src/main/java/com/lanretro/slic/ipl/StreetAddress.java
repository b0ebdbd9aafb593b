/*
 * Three street lines of an address, stored as given without checks; an unused line holds whatever
 * the caller passed.
 */
package com.lanretro.slic.ipl;

/**
 * The street lines of an address.
 */
public final class StreetAddress {
	private final String firstLine;

	private final String secondLine;

	private final String thirdLine;

	public StreetAddress(String firstLine, String secondLine, String thirdLine) {
		this.firstLine = firstLine;
		this.secondLine = secondLine;
		this.thirdLine = thirdLine;
	}

	public String getFirstLine() {
		return firstLine;
	}

	public String getSecondLine() {
		return secondLine;
	}

	public String getThirdLine() {
		return thirdLine;
	}
}
