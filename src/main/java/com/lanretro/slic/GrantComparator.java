/*
 * Shared, stateless comparator that sorts grants by start date ascending; nullsFirst puts every
 * grant without a start date ahead of all dated ones, and two undated grants compare equal.
 */
package com.lanretro.slic;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders grants by start date, grants without one first.
 */
final class GrantComparator implements Comparator<FeatureLicense> {
	private static final GrantComparator instance = new GrantComparator();

	private GrantComparator() {
	}

	static GrantComparator getInstance() {
		return instance;
	}

	@Override
	public int compare(FeatureLicense a, FeatureLicense b) {
		return Comparator.nullsFirst(Comparator.<Date>naturalOrder()).compare(a.getStartDate(), b.getStartDate());
	}
}
