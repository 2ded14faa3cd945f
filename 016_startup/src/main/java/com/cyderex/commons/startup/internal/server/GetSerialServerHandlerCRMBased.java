/*
 * Asks the licensing service for a serial through its client library and turns the outcome into a
 * serial response. configure must run before sendRequest so that the account credentials are set,
 * while the proxy settings come from the inherited fields that the factory fills. A received
 * serial, a licensing error and any other failure each become a different kind of response.
 */
package com.cyderex.commons.startup.internal.server;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.ProductUtils;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.services.licensing.client.Activations;
import com.cyderex.services.licensing.client.Edition;
import com.cyderex.services.licensing.client.LicensingClient;
import com.cyderex.services.licensing.client.LicensingException;
import com.cyderex.services.licensing.client.SerialObject;
import com.cyderex.services.licensing.client.SerialRequest;

import java.sql.Date;

final class GetSerialServerHandlerCRMBased
		extends AbstractServerHandler<SimpleStringRequestCode, IGetSerialServerResponse> {
	private String username, password;

	public GetSerialServerHandlerCRMBased() {
	}

	public void configure(String username, String password) {
		this.username = username;
		this.password = password;

		// Throws IllegalArgumentException when either credential is null or empty.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(username));
		Preconditions.checkArgument(!Strings.isNullOrEmpty(password));
	}

	@Override
	public final void reset() {
	}

	@Override
	public IGetSerialServerResponse sendRequest(Configuration conf, Object[] datas) {
		IGetSerialServerResponse response = null;

		if (Configuration.DEBUG) {
			Engine.printOutCommand(this.getClass().getSimpleName() + ".sendRequest", true);
		}

		try {
			SerialRequest serialRequest = new SerialRequest();
			serialRequest.setDefaultInfo();

			serialRequest.setUsername(this.username);
			serialRequest.setPassword(this.password);
			serialRequest.setDate(new Date(System.currentTimeMillis()));
			serialRequest.setVersion(ProductUtils.VERSION);
			serialRequest.setBuildId(ProductUtils.BUILD_ID);
			// A missing edition throws NullPointerException here, which the Throwable branch below
			// turns into the unexpected-error response.
			final Edition editionId = Preconditions.checkNotNull(WRUIStartupPlugin.EDITION_ID.licenseEdition);
			serialRequest.setEdition(editionId);

			final LicensingClient.Builder builder = LicensingClient.newBuilder();

			// Proxy credentials are passed only when a proxy is in use and authentication is
			// enabled; enabling authentication alone changes nothing.
			if (this.isUseProxy()) {
				builder.proxy(this.getProxyIP(), this.getProxyPort());

				if (this.isAuthenticationEnabled()) {
					builder.proxyCredentials(this.getUsernameAuthenticator(),
							this.getPasswordAuthenticator());
				}
			}

			final LicensingClient licensingClient = builder.build();

			if (Configuration.DEBUG) {
				System.err.println(
						new StringBuilder()
								.append(">").append("LicensingClient....................:'")
								.append(licensingClient).append("'\n")
								.append(">").append("SerialRequest......................:'")
								.append(serialRequest).append("'").toString());
			}
			SerialObject serialObject = licensingClient.getSerial(serialRequest);

			String serial = serialObject.getSerial();

			if (Configuration.DEBUG) {
				// The serial format check runs only in debug mode.
				Activations.checkSerialFormat(serial);

				System.err.println(">Received serial ............................:'" + serial + "'");
			}

			response = GetSerialServerResponseCRMBased.getServerResponse(serial);

		} catch (LicensingException e) {
			e.printStackTrace();

			Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());

			response = GetSerialServerResponseCRMBased.getLicensingExceptionResponse(e);
		} catch (Throwable e) {
			e.printStackTrace();

			Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());

			// Every other failure, including the edition check above, gets one fixed response with
			// code UNEXPECTED_ERROR and an empty serial.
			response = GetSerialServerResponseCRMBased.getNoResponse();
		} finally {
			if (Configuration.DEBUG) {
				System.err.println(response);
			}
		}

		return response;
	}

}
