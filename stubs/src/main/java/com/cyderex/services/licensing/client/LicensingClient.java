/*
 * STAND-IN for the client library of the maker's licence server, which cannot be had. Only the
 * members that 016_startup calls. It never reaches any server: every activation, ping, serial and
 * licence-type request is refused, and no activation object can be built or read.
 */
package com.cyderex.services.licensing.client;

public final class LicensingClient {

	private final String url;
	private final String proxy;

	private LicensingClient(Builder builder) {
		this.url = builder.url;
		this.proxy = builder.proxyHost == null ? null : builder.proxyHost + ":" + builder.proxyPort;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public ActivationObject activate(ActivationRequest request) throws LicensingException {
		throw refused();
	}

	public ActivationObject ping(ActivationRequest request) throws LicensingException {
		throw refused();
	}

	public LicenseTypeObject getLicenseType(LicenseTypeRequest request) throws LicensingException {
		throw refused();
	}

	public SerialObject getSerial(SerialRequest request) throws LicensingException {
		throw refused();
	}

	/** The licence server is absent from this build, so every request meets a refused connection. */
	private static LicensingException refused() {
		return new LicensingException(ErrorType.CONNECTION_REFUSED);
	}

	@Override
	public String toString() {
		return "LicensingClient[stand-in, no licence server; url=" + url + ", proxy=" + proxy + "]";
	}

	public static final class Builder {
		private String url;
		private String proxyHost;
		private int proxyPort;

		private Builder() {
		}

		public Builder proxy(String host, int port) {
			this.proxyHost = host;
			this.proxyPort = port;
			return this;
		}

		/** The credentials are not kept: no request is ever sent. */
		public Builder proxyCredentials(String username, String password) {
			return this;
		}

		public Builder licenseServerUrl(String url) {
			this.url = url;
			return this;
		}

		public LicensingClient build() {
			return new LicensingClient(this);
		}
	}
}
