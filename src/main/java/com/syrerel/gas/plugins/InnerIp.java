/*
 * Classifies a host string, with an optional ":port", as a private or loopback IPv4 address, or
 * localhost.
 */
package com.syrerel.gas.plugins;

/**
 * 内网地址判断
 */
public class InnerIp {

	/**
	 * True for a private IPv4 address (10/8, 172.16/12, 192.168/16) or a loopback one (127/8,
	 * localhost), with an optional ":port" (1-65535).
	 */
	public static boolean isInnerIP(String hostPort) {
		String host = hostPort;
		int i = hostPort.indexOf(":");
		if (i > -1) {
			host = hostPort.substring(0, i);
			if (!isPort(hostPort.substring(i + 1))) return false;
		}
		if (host.equalsIgnoreCase("localhost")) return true;
		// The -1 limit keeps trailing empty parts, so "10.0.0." splits into four parts and fails
		// on the empty one instead of passing as three.
		String[] parts = host.split("\\.", -1);
		if (parts.length != 4) return false;
		int[] ip = new int[4];
		for (int j = 0; j < 4; j++) {
			// Allows up to three digits per part; values from 256 to 999 are caught by the range
			// check below.
			if (!parts[j].matches("\\d{1,3}")) return false;
			ip[j] = Integer.parseInt(parts[j]);
			if (ip[j] > 255) return false;
		}
		return ip[0] == 10 || ip[0] == 127
				|| (ip[0] == 172 && ip[1] >= 16 && ip[1] <= 31)
				|| (ip[0] == 192 && ip[1] == 168);
	}

	private static boolean isPort(String port) {
		if (!port.matches("\\d{1,5}")) return false;
		int p = Integer.parseInt(port);
		return p >= 1 && p <= 65535;
	}
}
