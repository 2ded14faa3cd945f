/*
 * Sends usage statistics to a web service. generateRequestCode gets the request code from
 * UsageStatisticsManager. sendRequest wraps it in a SOAP envelope, posts it over HTTP through the
 * configured proxy and hands the trimmed response body to UsageStatisticsServerResponse. The
 * static sendRequest does the HTTP work and returns the body and status in a ServerResponse. Any
 * failure along the way is caught and becomes the no-response result.
 */
package com.cyderex.commons.startup.internal.server;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.internal.data.UsageStatisticsData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.lang.StringEscapeUtils;

public class UsageStatisticsServerHandler
		extends
		AbstractServerHandler<SimpleStringRequestCode, UsageStatisticsServerResponse> {
	private static final String DEFAULT_USAGE_STATISTICS_URL = "https://services.example/crm_services/Services/UsageStatistics.do";
	private static final String CUSTOM_USAGE_STATISTICS_URL_PROPERTY = "com.cyderex.usage.statistics.url";
	/**
	 * Read once when the class loads: the system property com.cyderex.usage.statistics.url, if
	 * set, replaces the default endpoint.
	 */
	private static final String URL = MoreObjects.firstNonNull(System.getProperty(CUSTOM_USAGE_STATISTICS_URL_PROPERTY),
			DEFAULT_USAGE_STATISTICS_URL);

	/**
	 * Raw HTTP outcome built by the static sendRequest: the response body, trimmed and null when
	 * the server sent none, and the HTTP status code.
	 */
	public static final class ServerResponse {
		@Nullable
		public final String criptedResponse;
		@Nullable
		public final Integer status;

		private ServerResponse(String criptedResponse, Integer status) {
			super();
			this.criptedResponse = criptedResponse;
			this.status = status;
		}
	}

	@Override
	public final void reset() {

	}

	@Override
	public UsageStatisticsServerResponse sendRequest(Configuration conf, Object[] datas) {
		UsageStatisticsServerResponse response = null;

		if (Configuration.DEBUG) {
			Engine.printOutCommand(this.getClass().getSimpleName() + ".sendRequest", true);
		}

		try {
			// A null or empty request code makes the SimpleStringRequestCode constructor throw,
			// which ends in the no-response result below.
			final String requestCode = generateRequestCode(conf, null).value;

			if (Configuration.DEBUG) {
				System.err.println(">Request............................:'" + requestCode + "'");
			}

			final String newRequestCode = Strings.nullToEmpty(getSoapEnvelope(requestCode));

			final ServerResponse serverResponse = sendRequest(newRequestCode, this);

			// The body is passed on whatever the HTTP status, so an error page with status 500
			// still reaches the response parser.
			response = UsageStatisticsServerResponse.getServerResponse(serverResponse.criptedResponse, conf);
		} catch (Throwable e) {
			// Any failure, from building the request code to the HTTP call, gives the no-response
			// result; the exception is not logged.
			response = UsageStatisticsServerResponse.getNoResponse();
		} finally {
			if (Configuration.DEBUG) {
				System.err.println(response);
			}
		}

		return response;
	}

	/**
	 * The request code is XML-escaped. For example, "a<b" becomes <UsageStatistics version="1.0.0"
	 * >a&lt;b</UsageStatistics> inside the body.
	 */
	private static String getSoapEnvelope(String requestCode) {
		StringBuffer buf = new StringBuffer();
		buf.append("<soap:Envelope");
		buf.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		buf.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
		buf.append(" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		buf.append("<soap:Body>");
		buf.append("<SendUsageStatistics>");
		buf.append("<UsageStatistics version=\""
				+ StringEscapeUtils.escapeXml("1.0.0") + "\" >");
		// Escaping keeps markup characters in the code from ending the UsageStatistics element
		// early.
		buf.append(StringEscapeUtils.escapeXml(requestCode));
		buf.append("</UsageStatistics>");
		buf.append("</SendUsageStatistics>");
		buf.append("</soap:Body>");
		buf.append("</soap:Envelope>");
		return buf.toString();
	}

	@Override
	public final SimpleStringRequestCode generateRequestCode(Configuration conf, Object[] datas) {
		// The data comes from the shared UsageStatisticsManager instance and is built from the
		// configuration and datas.
		final UsageStatisticsData usageStatisticsData =
				UsageStatisticsManager.INSTANCE.createUsageStatisticsData(conf, datas);
		final String rq = usageStatisticsData.getRequestCode();
		if (MFDebugHelper.ENABLED) {
			UsageStatisticsManager.printOutRequestCode();
		}
		// Throws IllegalArgumentException when the manager produced a null or empty code.
		return new SimpleStringRequestCode(rq);
	}

	private static final ServerResponse sendRequest(final String request, UsageStatisticsServerHandler serverHandler)
			throws IOException {
		String criptedResponse = null;
		PostMethod postMethod = null;
		Integer status = null;

		try {
			postMethod = new PostMethod(UsageStatisticsServerHandler.URL);
			// The same timeout bounds the socket read, the wait for a pooled connection and the
			// connection setup.
			final int timeout = serverHandler.getTimeout();

			HttpClient client = new HttpClient();

			HttpClientParams httpClientParams = client.getParams();
			HttpConnectionManager httpConnectionMgr = client.getHttpConnectionManager();

			httpClientParams.setSoTimeout(timeout);
			httpClientParams.setConnectionManagerTimeout(timeout);
			httpConnectionMgr.getParams().setConnectionTimeout(timeout);

			// The target host, port and scheme are taken from the endpoint URL.
			client.getHostConfiguration().setHost(postMethod.getURI());

			if (serverHandler.isUseProxy()) {
				client.getHostConfiguration().setProxy(serverHandler.getProxyIP(), serverHandler.getProxyPort());

				if (serverHandler.isAuthenticationEnabled()) {
					HttpState httpState = client.getState();
					// A null host and realm with port -1 match any host, port and realm, so these
					// credentials answer any proxy challenge of any scheme.
					AuthScope authScope = new AuthScope(null, -1, null, AuthScope.ANY_SCHEME);

					Credentials credentials = new UsernamePasswordCredentials(serverHandler.getUsernameAuthenticator(),
							serverHandler.getPasswordAuthenticator());

					httpState.setProxyCredentials(authScope, credentials);
				}
			}

			RequestEntity requestEntity = null;
			StringRequestEntity stringRequestEntity;

			try {
				// No content type is set and the body is encoded in the method's request charset;
				// if that charset is unsupported, the entity is built again with a null charset.
				stringRequestEntity = new StringRequestEntity(new StringBuilder().append(request).toString(), null,
						postMethod.getRequestCharSet());
			} catch (UnsupportedEncodingException e) {
				stringRequestEntity = new StringRequestEntity(new StringBuilder().append(request).toString(), null,
						null);
			}
			requestEntity = stringRequestEntity;
			postMethod.setRequestEntity(requestEntity);

			// executeMethod returns the HTTP status; a non-success status does not throw, only I/O
			// and protocol failures do.
			status = client.executeMethod(postMethod);

			// suppress HttpMethodBase error logging
			final Logger logger = Logger.getLogger("org.apache.commons.httpclient.HttpMethodBase");
			logger.setUseParentHandlers(false);

			criptedResponse = postMethod.getResponseBodyAsString();

			if (criptedResponse != null) {
				// Surrounding whitespace is trimmed before the body is parsed.
				criptedResponse = criptedResponse.trim();
			}

		} finally {
			if (Configuration.DEBUG) {
				System.err.println(">" + UsageStatisticsServerHandler.class.getSimpleName()
						+ ".Send....................:'"
						+ request + "'");
				System.err.println(">" + UsageStatisticsServerHandler.class.getSimpleName()
						+ ".Received................:'"
						+ criptedResponse + "'");
				System.err.println(">" + UsageStatisticsServerHandler.class.getSimpleName()
						+ ".Status..................:'"
						+ status + ": " + (status != null ? HttpStatus.getStatusText(status.intValue()) : "?") + "'");
				System.err.println(serverHandler);
			}

			// The connection is released even after a failure, and errors while releasing are
			// ignored so they cannot replace the original exception.
			if (postMethod != null) {
				try {
					postMethod.releaseConnection();
				} catch (Exception e2) {
				}
			}
		}

		return new ServerResponse(criptedResponse, status);
	}
}
