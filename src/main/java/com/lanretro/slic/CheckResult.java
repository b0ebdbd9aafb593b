package com.lanretro.slic;

/**
 * The grant chosen by a check, and the check's status.
 */
final class CheckResult {
	/**
	 * Null when the check chose no grant, so callers test it before use.
	 */
	private final FeatureLicense feature;

	private final int status;

	CheckResult(FeatureLicense feature, int status) {
		this.feature = feature;
		this.status = status;
	}

	final FeatureLicense getFeature() {
		return this.feature;
	}

	final int getStatus() {
		return this.status;
	}
}
