package com.lanretro.slic.ipl;

/**
 * Where a request comes from.
 */
public enum RequestSourceType {
	MANAGER
}
