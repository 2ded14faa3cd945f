package com.cyderex.commons.base.net;

import com.google.common.base.StandardSystemProperty;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Helper class for retrieving network information.
 */
public final class NetworkInterfaces {
	/**
	 * Returns the current MAC addresses.
	 * 
	 * @return the current MAC addresses
	 * @throws SocketException
	 *             if an I/O error occurs
	 */
	public static Set<String> getMacAddresses() throws SocketException {
		// A set, so an address reported both by the interface scan and by ifconfig is kept once.
		Set<String> addresses = Sets.newHashSet();

		Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();

		while (networks.hasMoreElements()) {

			NetworkInterface network = networks.nextElement();

			byte[] mac = network.getHardwareAddress();

			if (mac != null) {

				StringBuilder sb = new StringBuilder();

				for (int i = 0; i < mac.length; i++) {
					// Each byte becomes two uppercase hex digits, negative bytes included, joined
					// by dashes, e.g. 0x00 0x1A 0x2B 0x3C 0x4D 0xFE gives 00-1A-2B-3C-4D-FE.
					sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
				}

				String address = sb.toString();

				if (isValidMacAddress(address) && isValidNetworkInterface(network)) {
					addresses.add(address);
				}
			}
		}

		// On Mac OS X the interface scan is supplemented with addresses parsed from ifconfig
		// output.
		if (StandardSystemProperty.OS_NAME.value().startsWith("Mac OS X")) {
			File file = new File("/sbin/ifconfig");
			List<String> lines = null;
			if (file.exists()) {
				lines = execute("/sbin/ifconfig -a");
			} else {
				lines = execute("/usr/sbin/ifconfig -a");
			}
			for (String line : lines) {
				if (line.indexOf("ether") != -1) {
					// Takes the text after the first "ether", e.g. "ether a1:b2:c3:d4:e5:f6" gives
					// A1-B2-C3-D4-E5-F6, or null when the rest is not a bare address.
					String address = extractMacAddress(line.substring(line.indexOf("ether") + "ether".length()).trim(), ':');
					if (address != null && isValidMacAddress(address)) {
						addresses.add(address);
					}
				}
			}
		}

		// Fallback when no address passed the filters: first the host name, then the all-zero
		// address, so the returned set is never empty.
		if (addresses.isEmpty()) {
			try {
				addresses.add(InetAddress.getLocalHost().getHostName());
			} catch (Throwable th) {
				// Ignored
			}

			if (addresses.isEmpty()) {
				addresses.add("00-00-00-00-00-00");
			}
		}

		return addresses;
	}

	/**
	 * Checks whether the given network interface is valid (currently excludes VirtualBox and VMWare interfaces).
	 * 
	 * @param network
	 *            the network interface
	 * @return {@code true} whether the given network interface is valid, {@code false} otherwise
	 */
	private static boolean isValidNetworkInterface(NetworkInterface network) {
		String displayName = Strings.nullToEmpty(network.getDisplayName());
		return !displayName.startsWith("VirtualBox") && !displayName.startsWith("VMware");
	}

	/**
	 * Checks whether the MAC address is valid (must be a valid MAC address and if not filters out different
	 * null/invalid/dummy MAC addresses, such as 00-00-00-00-00-00, 44-45-53-54-00-00, 00-53-45-54-00-00,
	 * etc.).
	 * 
	 * @param address
	 *            the MAC address to validate
	 * @return {@code true} if the MAC address is valid, {@code false} otherwise
	 */
	private static boolean isValidMacAddress(String address) {
		// Colons become dashes so that ifconfig-style input is compared in the same form as the
		// interface scan.
		address = address.replace(':', '-').toUpperCase(Locale.US);
		return !address.equals("") && !address.startsWith("FF-FE") && !address.startsWith("44-45-53")
				&& !address.startsWith("00-53-45") && !address.startsWith("00-03-8A") && !address.equals("00-00-00-00-00-00")
				&& !address.equals("00-00-00-00-00-00-00-E0");
	}

	/**
	 * Executes a single command.
	 * 
	 * @param command
	 *            the command to execute
	 * @return the output
	 */
	private static List<String> execute(String command) {
		// Any failure, including a failing exec, yields the lines read so far instead of an
		// exception.
		List<String> lines = Lists.newArrayList();
		try {
			Process p = Runtime.getRuntime().exec(command);
			InputStream is = p.getInputStream();
			long currentTime = System.currentTimeMillis();
			String lastLine = null;
			StringBuffer buffer = new StringBuffer();
			// Each byte becomes one char, so output is read as single-byte text; reading stops
			// after 10000 ms without a handled byte.
			for (int i = is.read(); i != -1; i = is.read()) {
				if (is.available() > 0) {
					char ch = (char) i;
					if (ch == '\n') {
						lastLine = buffer.toString().trim();
						buffer = new StringBuffer();
						lines.add(lastLine);
					} else {
						buffer.append(ch);
					}
					currentTime = System.currentTimeMillis();
				} else if (System.currentTimeMillis() > (currentTime + 10000L)) {
					break;
				}
			}
			// Keeps a final line that has no trailing newline.
			if (buffer.length() > 0) {
				lastLine = buffer.toString().trim();
				buffer = new StringBuffer();
				lines.add(lastLine);
			}
			return lines;

		} catch (Throwable th) {
			// Ignored
		}
		return lines;
	}

	private static String extractMacAddress(String text, char separator) {
		// 17 is six two-digit groups plus five separators, e.g. a1:b2:c3:d4:e5:f6.
		if (text.length() < 17) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		char c1 = '0';
		char c2 = '0';
		int subCount = 0;
		for (int i = 0; i < text.length(); i++) {
			char currChar = text.charAt(i);
			// A one-digit group is left-padded with '0', e.g. "a:b2" gives 0A-B2; a third digit in
			// a group or any other character rejects the text.
			if ("0123456789abcdefABCDEF".indexOf(currChar) != -1) {
				if (subCount == 0) {
					c2 = currChar;
				} else if (subCount == 1) {
					c1 = c2;
					c2 = currChar;
				} else {
					return null;
				}
				subCount++;
			} else if (currChar == separator) {
				buf.append(c1);
				buf.append(c2);
				buf.append('-');
				// Reset
				c1 = '0';
				c2 = '0';
				subCount = 0;
			} else {
				return null;
			}
		}
		// The last group has no trailing separator, so it is flushed here.
		buf.append(c1);
		buf.append(c2);
		return buf.toString().toUpperCase(Locale.US);
	}
}
