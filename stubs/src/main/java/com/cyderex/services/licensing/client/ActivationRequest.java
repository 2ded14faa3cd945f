/*
 * STAND-IN for the client library of the maker's licence server, which cannot be had. Only the
 * members that 016_startup calls. It never reaches any server: every activation, ping, serial and
 * licence-type request is refused, and no activation object can be built or read.
 */
package com.cyderex.services.licensing.client;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public final class ActivationRequest extends AbstractRequest {

	/** The request code for manual activation: the fields (not the password), Base64-coded. */
	public String toEncodedString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet())
			sb.append(field.getKey()).append('=').append(field.getValue()).append('\n');
		return Base64.getEncoder().encodeToString(sb.toString().getBytes(StandardCharsets.UTF_8));
	}
}
