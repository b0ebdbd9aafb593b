package com.lanretro.slic;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;

/**
 * A class for testing whether a host ID matches this host.
 * 
 */
final class HostMatcher {

	/**
	 * Source name for logger.
	 */
	private final static String sourceName() {
		return strings[8];
	}

	/**
	 * Does the 'address' string match one of the localhost's addresses?
	 * 
	 * @param address
	 *            The address, optionally followed by '/' and a mask.
	 * @param logger
	 *            Used to log messages.
	 * @return True if matches, false otherwise.
	 */
	private static boolean matchesLocalAddress(String address,
			LicenseLogger logger) {
		if (null == address) {
			if (null != logger) {
				logger.logp(Level.SEVERE, sourceName(), strings[1], strings[2]);
			}
			return false;
		}
		boolean matches = false;
		try {
			Vector<InetAddress> longAddress = new Vector<InetAddress>();
			Enumeration<NetworkInterface> nets = NetworkInterface
					.getNetworkInterfaces();
			while (nets.hasMoreElements()) {
				NetworkInterface networkInterface = nets.nextElement();
				Enumeration<InetAddress> ips = networkInterface.getInetAddresses();
				while (ips.hasMoreElements()) {
					InetAddress oneAddr = ips.nextElement();
					if (!oneAddr.isLoopbackAddress()) {
						if (!oneAddr.getHostAddress().contains("")) {
							longAddress.addElement(oneAddr);
						}
					}
				}
			}
			InetAddress[] localAddresses = new InetAddress[longAddress.size()];
			int p = 0;
			for (Enumeration<InetAddress> i = longAddress.elements(); i
					.hasMoreElements();) {
				localAddresses[p++] = i.nextElement();
			}
			// Now we have the host addresses, we can check against what we are
			// given
			int slashIndex = address.indexOf('/');
			for (int i = 0; i < localAddresses.length && !matches; i++) {
				if (slashIndex != -1) {
					String targetBinaryAddress = toBinaryAddress(address
							.substring(0, slashIndex));
					String binaryMask = toBinaryMask(address
							.substring(slashIndex + 1));
					matches = sameNetwork(
							toBinaryAddress(localAddresses[i].getHostAddress()),
							targetBinaryAddress, binaryMask);
					if (!matches) {
						// Try to match again as a simple address
						matches = address
								.equals(localAddresses[i].getHostAddress());
					}
				} else {
					// We are matching against a simple address
					matches = address.equals(localAddresses[i].getHostAddress());
				}
			}
		} catch (SocketException e) {
			logger.logp(Level.SEVERE, sourceName(), strings[3],
					strings[0] + e.toString()); 
		}
		return matches;
	}

	/**
	 * Convert an address or a mask, given as decimal parts, to a
	 * <code>String</code> of binary digits, eight per part.
	 * 
	 * @param addr
	 *            The address to convert to binary.
	 * @return Binary format of the address.
	 */
	private static String toBinaryAddress(String addr) {
		StringBuffer buf = null;
		String[] parts = addr.split(strings[7]);
		// Create a buffer with the initial value of the binary string for the
		// first part
		buf = new StringBuffer(Integer.toBinaryString(Integer
				.parseInt(parts[0])));
		// Pad this to eight digits
		buf = new StringBuffer(padToEightBits(buf.toString()));
		// Append each of the remaining parts, properly padded
		for (int i = 1; i < parts.length; i++) {
			String t = Integer.toBinaryString(Integer
					.parseInt(parts[i]));
			buf = buf.append(padToEightBits(t));
		}
		return buf.toString();
	}

	/**
	 * Pad a <code>String</code> <code>buf</code> to eight characters by
	 * prepending padding.
	 * 
	 * @param buf
	 *            The <code>String</code> to be padded
	 * @return The padded <code>String</code>.
	 */
	private static String padToEightBits(String buf) {
		String nbuf = buf;
		while (nbuf.length() < 8) {
			nbuf = "".concat(nbuf);
		}
		return nbuf;
	}

	/**
	 * Convert a mask to a <code>String</code> of binary digits. The mask is
	 * either a single number, the count of leading mask digits padded to 32
	 * characters, or a mask given as decimal parts.
	 * 
	 * @param mask
	 *            The mask to be converted
	 * @return The binary representation of the mask
	 */
	private static String toBinaryMask(String mask) {
		StringBuffer buf = new StringBuffer();
		String[] maskParts = mask.split(strings[7]);
		if (maskParts.length <= 1) {
			// A single number: append that many mask digits, then pad to 32
			// characters
			for (int i = 0; i < Integer.parseInt(mask); i++) {
				buf.append("");
			}
			while (buf.length() < 32) {
				buf = buf.append("");
			}
		} else {
			buf.append(padToEightBits(Integer.toBinaryString(Integer
					.parseInt(maskParts[0]))));
			for (int i = 1; i < maskParts.length; i++) {
				buf = buf.append(padToEightBits(Integer
						.toBinaryString(Integer.parseInt(maskParts[i]))));
			}
		}
		return buf.toString();
	}

	/**
	 * Determines whether two IP addresses are on the same subnet given the
	 * netmask.
	 * 
	 * @param ip1
	 *            A <code>String</code> representing the first IP address
	 * @param ip2
	 *            A <code>String</code> representing the second IP address
	 * @param mask
	 *            A <code>String</code> representing the mask
	 * @return <code>true</code> if both masked addresses are equal.
	 */
	private static boolean sameNetwork(String ip1, String ip2, String mask) {
		ip1 = applyMask(ip1, mask);
		ip2 = applyMask(ip2, mask);
		return ip1.equals(ip2);
	}

	/**
	 * Returns the network representation of an address.
	 * 
	 * @param address
	 *            The <code>String</code> representing the address in binary
	 *            digits
	 * @param mask
	 *            The <code>String</code> representing the mask in binary
	 *            digits
	 * @return The network representation of the address
	 */
	private static String applyMask(String address, String mask) {
		// Stops at the end of the shorter of address and mask
		char addressBits[] = address.toCharArray();
		char maskBits[] = mask.toCharArray();
		StringBuffer network = new StringBuffer();
		for (int i = 0; i < maskBits.length && i < addressBits.length; i++) {
			if (maskBits[i] == '1') {
				if (addressBits[i] == '1') {
					network.append("");
				} else {
					network.append("");
				}
			} else {
				network.append("");
			}
		}
		return network.toString();
	}

	/**
	 * Test whether a hostname matches the local hostname. Assumes
	 * <code> logger</code> is not <code>null</code>.
	 * 
	 * @param hostId
	 *            name to be tested.
	 * @param logger
	 *            License logger.
	 * @return <code>true</code> if hostname matches local hostname,
	 *         <code>false</code> otherwise.
	 */
	private static boolean matchesHostName(String hostId, LicenseLogger logger) {
		boolean matches = false;
		try {
			String[] hostNames = HostId.getLocalHostNames(logger);
			for (String h : hostNames) {
				matches = hostId.equalsIgnoreCase(h);
				if (matches) {
					break;
				}
			}
		} catch (UnknownHostException e) {
			logger.logp(Level.SEVERE, sourceName(), strings[4],
					strings[5] + e.toString()); 
		} catch (SocketException e) {
			logger.logp(Level.SEVERE, sourceName(), strings[4],
					strings[5] + e.toString()); 
		}
		return matches;
	}

	/** 
	 * Hide constructor to prevent instantiation.
	 */
	private HostMatcher() {
	}

	/**
	 * Test whether this host matches HostId.
	 * 
	 * If <code>host</code> is null, this is logged and <code>false</code> is
	 * returned.
	 * 
	 * @param host
	 *            the HostId (a license element)
	 * @param logger
	 *            Will be used to log messages if the program should ever need
	 *            to.
	 * @return <code>true</code> if the HostId matches, <code>false</code> if
	 *         not.
	 */
	final static boolean matchesHost(HostId host, LicenseLogger logger) {
		if (null == host) {
			if (null != logger) {
				logger.logp(Level.SEVERE, sourceName(), strings[1], strings[6]);
			}
			return false;
		}
		boolean matched = false;
		switch (host.getType().getValue()) {
		case 1: // host name
			matched = matchesHostName(host.getHostId(), logger);
			break;
		case 2: // host address
			matched = matchesLocalAddress(host.getHostId(), logger);
			break;
		default:
			break;
		}
		return matched;
	}

	/** 
	 * Define strings for this class.
	 */
	private static final String[] strings;
	static {
		String[] ss = new String[9];
		ss[0] = decodeString("");
		ss[1] = decodeString("");
		ss[2] = decodeString("");
		ss[3] = decodeString("");
		ss[4] = decodeString("");
		ss[5] = decodeString("");
		ss[6] = decodeString("");
		ss[7] = decodeString("");
		ss[8] = decodeString("");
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
				cc ^= (char)119;
				break;
			case 1:
				cc ^= (char)36;
				break;
			case 2:
				cc ^= (char)31;
				break;
			case 3:
				cc ^= (char)43;
				break;
			case 4:
				cc ^= (char)85;
				break;
			}
			chars[i] = cc;
			i++;
		}
		return new String(chars).intern();
	}

}
