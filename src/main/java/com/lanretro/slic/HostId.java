package com.lanretro.slic;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The host a licence is bound to: a host name or an IPv4 address.
 */
final class HostId {
	/** The kinds of host id. */
	enum Type {
		NAME(1), ADDRESS(2);

		private final int value;

		Type(int value) {
			this.value = value;
		}

		final int getValue() {
			return this.value;
		}
	}

	private final String hostId;

	HostId(String text, LicenseLogger logger) {
		// Null or blank text means no binding: getHostId gives null and getType gives NAME.
		this.hostId = (null == text || text.isBlank()) ? null : text;
	}

	/**
	 * @return the host id, or null when any host may use the licence.
	 */
	final String getHostId() {
		return this.hostId;
	}

	/**
	 * @return ADDRESS for digits and dots with an optional mask, else NAME.
	 */
	final Type getType() {
		if (null != this.hostId && this.hostId.matches("[0-9.]+(/[0-9.]+)?")) {
			return Type.ADDRESS;
		}
		return Type.NAME;
	}

	@Override
	public String toString() {
		return this.hostId;
	}

	/**
	 * This machine's host name, canonical name and the names of its
	 * interface addresses.
	 */
	static String[] getLocalHostNames(LicenseLogger logger) throws UnknownHostException, SocketException {
		// The set drops duplicate names and keeps first-seen order, the host name first.
		Set<String> names = new LinkedHashSet<String>();
		InetAddress local = InetAddress.getLocalHost();
		names.add(local.getHostName());
		names.add(local.getCanonicalHostName());
		for (NetworkInterface net : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(net.getInetAddresses())) {
				// Each call may do a reverse lookup; an address with no name yields its address
				// text.
				names.add(address.getHostName());
			}
		}
		return names.toArray(new String[0]);
	}
}
