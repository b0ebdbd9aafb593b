/*
 * Loads folder args[0] into a licence store, refreshes it and checks feature args[1] at version
 * args[2] with option mask 63, then prints the status and, only when a grant was chosen, its name,
 * version and seat limit.
 */
package com.lanretro.slic;

import java.io.File;

/**
 * Checks a feature against the licences of a folder:
 * <code>example/run FOLDER FEATURE VERSION</code>.
 */
public class CheckLicense {
	public static void main(String[] args) throws SlicException {
		LicenseStore store = new LicenseStore(new LicenseLogger("CheckLicense"));
		store.loadDirectory(new File(args[0]));
		store.refresh(true);
		License license = new License(args[1], args[2], new LicenseOptions(63));
		CheckResult result = store.check(license, license.getOptions());
		// Integer.toHexString prints the two's-complement bits, so a failure status of -2147483625
		// shows as 80000017.
		System.out.println("status: 0x" + Integer.toHexString(result.getStatus()));
		FeatureLicense grant = result.getFeature();
		if (null != grant) {
			System.out.println("grant: " + grant.getFeatureName() + " " + grant.getVersion());
			System.out.println("seats: " + store.computeLimit(license));
		}
	}
}
