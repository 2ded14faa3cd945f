/*
 * STAND-IN for the client library of the maker's licence server, which cannot be had. Only the
 * members that 016_startup calls. It never reaches any server: every activation, ping, serial and
 * licence-type request is refused, and no activation object can be built or read.
 */
package com.cyderex.services.licensing.client;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Activation granted by the licence server, with its configuration options. Only the maker's
 * server issues and signs one; the stand-in has none, so no instance is ever made, and a stored
 * activation file is never accepted.
 */
public final class ActivationObject {
	private final String username;
	private final String serial;
	private final Edition edition;
	private final Date expirationDate;
	private final Collection<String> macAddresses;
	final Map<ConfigurationOption, String> options;

	private ActivationObject(String username, String serial, Edition edition, Date expirationDate,
			Collection<String> macAddresses, Map<ConfigurationOption, String> options) {
		this.username = username;
		this.serial = serial;
		this.edition = edition;
		this.expirationDate = expirationDate;
		this.macAddresses = macAddresses;
		this.options = options;
	}

	/**
	 * Reading a stored activation needs the maker's signature check, which the stand-in lacks:
	 * every file is refused.
	 */
	public static ActivationObject deserialize(File file, String password, boolean isLocalServer) throws IOException {
		throw new IOException("Activation file " + file + " cannot be verified: the licensing client is a stand-in");
	}

	public void serialize(File file) throws IOException {
		throw new IOException("No activation to store: the licensing client is a stand-in");
	}

	public String getUsername() {
		return username;
	}

	public String getSerial() {
		return serial;
	}

	public Edition getEdition() {
		return edition;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public Collection<String> getMacAddresses() {
		return macAddresses;
	}
}
