package com.lanretro.slic;

/**
 * Common base of the licence classes.
 */
abstract class LicenseBase {
}
