package com.cyderex.commons.startup.internal.helpers;

import com.cyderex.commons.startup.Configuration;

import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class CheckCodeHelper {

	public static final String generateCheckCode(String serialNumber) {
		List<String> macAddressList= MACAddressHelper.readMACAddress();
		return generateCheckCode(serialNumber, macAddressList);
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
			byte[] result = md.digest(toDigest.getBytes("ISO-8859-1"));
			String encoded = new String(Base64.encodeBase64(result), "ISO-8859-1");
			return encoded;
		} catch (Exception e) {
			return null;
		}			
	}

	private static String generateCheckCode(
			String serialNumber, List<String> macAddressList) {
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
