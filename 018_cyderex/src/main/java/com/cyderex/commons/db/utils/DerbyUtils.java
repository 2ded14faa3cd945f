package com.cyderex.commons.db.utils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.derby.drda.NetworkServerControl;

public class DerbyUtils {

	public static boolean isDerbyURL(String url) {
		// A null url throws NullPointerException rather than returning false.
		return (url.startsWith("jdbc:derby://"));
	}

	public static void startDerbyServer(Map properties) throws Exception {
		System.setProperty("derby.system.home",
				(String) properties.get("derby.system.home"));
		String host = getHost(properties);
		int port = getPort(properties);
		NetworkServerControl server = new NetworkServerControl(InetAddress.getByName(host), port);
		server.start(null);
	}
	
	public static boolean databaseExists(Map properties) {
		File dbDir = getDatabaseDirectory(properties);
		return dbDir.exists();
	}

	public static void stopServer(Map properties) throws Exception {
		System.setProperty("derby.system.home", (String) properties
				.get("derby.system.home"));
		String host = getHost(properties);
		int port = getPort(properties);
		NetworkServerControl server = new NetworkServerControl(InetAddress
				.getByName(host), port);
		// A fresh control object is built from the parsed host and port, so the server to stop is
		// found by address, not by the instance created in startDerbyServer.
		server.shutdown();
	}

	public static void deleteDatabase(Map properties) throws IOException {
		File dbDir = getDatabaseDirectory(properties);
		if (dbDir.exists()) {
			// The existence check matters because forceDelete throws when the path is missing; it
			// removes the directory with all its contents.
			FileUtils.forceDelete(dbDir);
		}
	}

	private static String getHost(Map properties) {
		String url = (String) properties.get("url");
		url = StringUtils.substringAfter(url, "jdbc:derby://");
		url = StringUtils.substringBefore(url, "/");
		return StringUtils.substringBefore(url, ":");
	}

	private static int getPort(Map properties) {
		String url = (String) properties.get("url");
		url = StringUtils.substringAfter(url, "jdbc:derby://");
		url = StringUtils.substringBefore(url, "/");
		// falls back to Derby's default network server port
		return NumberUtils.toInt(StringUtils.substringAfter(url, ":"), 1527);
	}

	private static File getDatabaseDirectory(Map properties) {
		String dbPath = (String) properties.get("derby.system.home");
		String url = (String) properties.get("url");
		// database name is the path after host and port, without connection attributes
		url = StringUtils.substringAfter(url, "jdbc:derby://");
		url = StringUtils.substringAfter(url, "/");
		// With the example URL, "mydb;create=true" becomes "mydb", so the directory is
		// derby.system.home/mydb.
		url = StringUtils.substringBefore(url, ";");
		return new File(dbPath, url);
	}
}
