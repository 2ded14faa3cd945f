/*
 * Derives a per-machine check code from a serial number. Each network address from
 * MACAddressHelper is joined with the serial, hashed with MD5 and Base64-encoded, and the codes
 * are joined with commas. compareCheckCodes treats two such strings as matching when any single
 * code appears in both, so a machine still matches after gaining or losing a card.
 */
package com.cyderex.commons.startup.internal.helpers;

import com.cyderex.commons.startup.Configuration;

import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class CheckCodeHelper {

	/**
	 * Reads the addresses on every call, so the result follows the machine's current cards.
	 */
	public static final String generateCheckCode(String serialNumber) {
		List<String> macAddressList= MACAddressHelper.readMACAddress();
		return generateCheckCode(serialNumber, macAddressList);
	}
	
	/**
	 * True when the two comma-separated lists share a check code, that is when one of the network
	 * cards they were made for is the same; an empty list matches nothing.
	 */
	public static boolean compareCheckCodes(String checkCodes, String otherCheckCodes) {
		// defaultString turns null into empty and split drops empty tokens, so a null or blank
		// list yields no codes at all.
		List<String> codes = Arrays.asList(StringUtils.split(StringUtils.defaultString(checkCodes), ','));
		for (String code : StringUtils.split(StringUtils.defaultString(otherCheckCodes), ',')) {
			if (codes.contains(code)) {
				return true;
			}
		}
		return false;
	}

	public static String generateSingleCheckCode(String serialNumber, String macAddress) {
		String res= doGenerateSingleCheckCode(serialNumber, macAddress);
		if (Configuration.DEBUG) {
			System.err.println(">"+CheckCodeHelper.class.getSimpleName()+".generateSingleCheckCode("+serialNumber+", "+macAddress+") = '"+res+"'");
		}
		return res;
	}
	
	private static String doGenerateSingleCheckCode(String serialNumber, String macAddress) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			String toDigest= "::"+serialNumber+"::"+macAddress;
			// MD5 gives 16 bytes, so each code is a 24-character Base64 string ending in "==";
			// Base64 has no comma, so the joined list splits back cleanly.
			byte[] result = md.digest(toDigest.getBytes("ISO-8859-1"));
			String encoded = new String(Base64.encodeBase64(result), "ISO-8859-1");
			return encoded;
		} catch (Exception e) {
			// Any failure yields null, which generateCheckCode appends as the text "null".
			return null;
		}			
	}

	private static String generateCheckCode(
			String serialNumber, List<String> macAddressList) {
		// Every code gets a leading comma and the first is cut off afterwards: for two addresses,
		// ",A,B" becomes "A,B"; an empty list stays "".
		String res= "";
		for (Iterator<String> i = macAddressList.iterator(); i.hasNext();) {
			String macAddress= (String) i.next();
			String checkCode = generateSingleCheckCode(serialNumber, macAddress);
			res+= ","+checkCode;
		}
		if (res.length()>0) {
			res= res.substring(1);
		}
		return res;
	}
}
