/*
 * A feature request whose name, version and options are fixed when it is built, plus four result
 * fields that stay null until setGrants fills them in one call.
 */
package com.lanretro.slic;

import java.util.LinkedList;

/**
 * A request for a feature at a version, and the grants a check found for it.
 */
final class License {
	private final String featureName;

	private final String version;

	private final LicenseOptions options;

	/**
	 * Package-visible, so other classes of the package can read these without a getter.
	 */
	FeatureLicense previous = null;

	FeatureLicense best = null;

	FeatureLicense next = null;

	LinkedList<FeatureLicense> grants = null;

	License(String featureName, String version, LicenseOptions options) {
		this.featureName = featureName;
		this.version = version;
		this.options = options;
	}

	final String getFeatureName() {
		return this.featureName;
	}

	final String getVersion() {
		return this.version;
	}

	final LicenseOptions getOptions() {
		return this.options;
	}

	/**
	 * Overwrites all four fields together; a null argument clears its field, and the list is
	 * stored by reference, not copied.
	 */
	final void setGrants(FeatureLicense previous, FeatureLicense best,
			FeatureLicense next, LinkedList<FeatureLicense> grants) {
		this.previous = previous;
		this.best = best;
		this.next = next;
		this.grants = grants;
	}
}
