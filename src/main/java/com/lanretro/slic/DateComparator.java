/*
 * Shared, stateless comparator that sorts grants by end date ascending; nullsLast puts every grant
 * without an end date after all dated ones, and two undated grants compare equal.
 */
package com.lanretro.slic;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders grants by end date, grants without one last.
 */
final class DateComparator implements Comparator<FeatureLicense> {
	private static final DateComparator instance = new DateComparator();

	private DateComparator() {
	}

	static DateComparator getInstance() {
		return instance;
	}

	@Override
	public int compare(FeatureLicense a, FeatureLicense b) {
		return Comparator.nullsLast(Comparator.<Date>naturalOrder()).compare(a.getEndDate(), b.getEndDate());
	}
}
