/*
 * STAND-IN for the client library of the maker's licence server, which cannot be had. Only the
 * members that 016_startup calls. It never reaches any server: every activation, ping, serial and
 * licence-type request is refused, and no activation object can be built or read.
 */
package com.cyderex.services.licensing.client;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The fields the requests share. The password is held but never shown. */
abstract class AbstractRequest {
	final Map<String, String> fields = new TreeMap<String, String>();
	private String password;

	private void put(String key, Object value) {
		fields.put(key, value == null ? null : String.valueOf(value));
	}

	/** The client's platform: operating system and Java runtime. */
	public void setDefaultInfo() {
		put("os", System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
		put("java", System.getProperty("java.version"));
	}

	public void setDate(Date date) {
		put("date", date == null ? null : date.getTime());
	}

	public void setVersion(String version) {
		put("version", version);
	}

	public void setBuildId(String buildId) {
		put("buildId", buildId);
	}

	public void setEdition(Edition edition) {
		put("edition", edition);
	}

	public void setMacAddresses(List<String> macAddresses) {
		put("macAddresses", macAddresses == null ? null : String.join(",", macAddresses));
	}

	public void setUsername(String username) {
		put("username", username);
	}

	public void setSerial(String serial) {
		put("serial", serial);
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + fields + (password == null ? "" : " (password set)");
	}
}
