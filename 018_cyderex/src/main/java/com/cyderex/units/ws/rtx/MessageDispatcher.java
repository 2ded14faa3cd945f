/*
 * Sends one SOAP message by HTTP POST through a client from HttpClientService and returns the
 * reply in one of three forms: nothing for one-way calls, a raw copy into a caller's stream, or a
 * string. Each instance holds the settings for a single request, and every public dispatch variant
 * calls the private worker. For a string reply, a multipart/related response is reduced to the
 * body of its first part; any other response is returned whole.
 */
package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.core.HttpClientConfiguration;
import com.cyderex.rtx.core.HttpClientService;
import com.cyderex.rtx.log.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;

public class MessageDispatcher {
	private static final Log LOG = LogFactory.getLog(MessageDispatcher.class);
	private String url;
	private String soapAction;
	private String msg;
	private HttpClientService clientService;
	private HttpClientConfiguration clientConfig;
	static {
		Logger logger = Logger.getLogger("httpclient");
		logger.addAppender(new NullAppender());
	}

	public MessageDispatcher(String url, String soapAction, String msg,
			HttpClientService clientService,
			HttpClientConfiguration clientConfig) {
		this.url = url;
		this.soapAction = soapAction;
		this.msg = msg;
		this.clientService = clientService;
		this.clientConfig = clientConfig;
	}

	public final String dispatch() throws IOException {
		return dispatch(false, null);
	}

	public final void dispatchOneWay() throws IOException {
		dispatch(true, null);
	}

	public final void dispatch(OutputStream outStream) throws IOException {
		dispatch(false, outStream);
	}

	/**
	 * oneWay takes precedence over outStream, and a null outStream selects the string result. The
	 * finally block releases the connection on every path, so the response must be fully read or
	 * copied before returning.
	 */
	private final String dispatch(boolean oneWay, OutputStream outStream)
			throws IOException {
		PostMethod method = null;
		try {
			HttpClient client = clientService.getHttpClient(clientConfig);
			method = new PostMethod(url);
			// Authentication is requested only when the username is not the empty string.
			if (!"".equals(clientConfig.username)) {
				method.setDoAuthentication(true);
			}

			method.addRequestHeader("Content-Type",
					"text/xml; charset=UTF-8");

			method.setRequestEntity(new StringRequestEntity(msg, "text/xml",
					"UTF-8"));
			// The SoapAction header is sent on every request, with an empty value when no action
			// was given.
			if (soapAction != null) {
				method.addRequestHeader("SoapAction", soapAction);
			} else {			
				method.addRequestHeader("SoapAction", "");
			}
			long t1 = System.currentTimeMillis();
			int statusCode = client.executeMethod(method);
		    long t2 = System.currentTimeMillis();
		    LOG.debug(new StringBuffer("Network response time: ").append(t2-t1).append(" ms"));
		    LOG.debug(new StringBuffer("Response status code: ").append(statusCode));
		    LOG.debug(new StringBuffer("Response status line: ").append(method.getStatusLine()));
		    LOG.debug(new StringBuffer("Response status text: ").append(method.getStatusText()));
		    if (oneWay) {
		    	// Reads and discards the body so the exchange is complete before finally releases
		    	// the connection.
		    	method.getResponseBody();
		    	return null;
		    }
			if (outStream != null) {
				// Copies the raw body, multipart or not, to the caller's stream; IOUtils.copy
				// neither flushes nor closes it.
				IOUtils.copy(method.getResponseBodyAsStream(), outStream);
				return null;
			}
		    LOG.debug(new StringBuffer("Response charset: ")
					.append(method.getResponseCharSet()));
			String responseString = processMultiPartResponse(method);
			if (responseString == null) {
				responseString = method.getResponseBodyAsString();
			}
			return responseString;
		} catch (IOException e) {
			LOG.error("Exception occurred dispatching the message", e);
			throw e;
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
	}

	/**
	 * Returns null when there is no Content-Type header or it lacks multipart/related, and
	 * dispatch then uses the whole body. For a value such as multipart/related; boundary=XYZ, the
	 * boundary bytes are XYZ. The first part after the preamble has its headers read and dropped,
	 * and its body is returned. A malformed header becomes an IOException.
	 */
	private String processMultiPartResponse(PostMethod method)
			throws IOException {
		Header contentTypeHeader = method.getResponseHeader("Content-Type");
		if (contentTypeHeader == null) {
			return null;
		}

		String contentTypeValue = contentTypeHeader.getValue();

		if ((contentTypeValue == null)
				|| (contentTypeValue.indexOf("multipart/related") == -1)) {
			return null;
		}

		ContentType contentType = null;
		try {
			contentType = new javax.mail.internet.ContentType(contentTypeHeader
					.getValue());
		} catch (ParseException e) {

			throw new IOException(new StringBuffer(
					"Invalid content type field : ").append(e.getMessage()).toString());

		}

		byte[] boundary = contentType.getParameter("boundary").getBytes();

		MultipartStream multipartStream = new MultipartStream(method
				.getResponseBodyAsStream(), boundary);
		multipartStream.setHeaderEncoding("UTF-8");

		boolean nextPart = multipartStream.skipPreamble();

		if (nextPart) {
			multipartStream.readHeaders();

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			multipartStream.readBodyData(out);

			return out.toString();

		} 

		return null;
	}

}
