/*
 * Fetches a serial in one call: the factory builds a handler from the stored proxy preferences,
 * configure sets the account credentials and rejects null or empty ones, and the handler's
 * response is returned as is.
 */
package com.cyderex.commons.startup.internal.server;

import com.cyderex.commons.startup.Configuration;

public final class GetSerialHelper {

	private GetSerialHelper() {

	}

	public static IGetSerialServerResponse sendRequest(Configuration conf, String username,
			String password, String version, String buildId) {
		GetSerialServerHandlerCRMBased serverHandler =
				ServerHandlerFactory.getGetSerialServerHandlerCRMBased();
		serverHandler.configure(username, password);
		IGetSerialServerResponse serverResponse =
				serverHandler.sendRequest(conf, null);

		return serverResponse;
	}

}
