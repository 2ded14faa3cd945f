/*
 * Hands out HttpClient instances that all draw connections from one multithreaded pool owned by
 * this service. dispose shuts that pool down when the manager stops its services.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXManager;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.dom4j.Element;

/**
 * The HTTP clients of the web-service units (service "_httpClient"), sharing one pool of
 * connections.
 */
public class HttpClientService extends AbstractService {

	private final MultiThreadedHttpConnectionManager connections = new MultiThreadedHttpConnectionManager();

	public HttpClientService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}

	public HttpClient getHttpClient(HttpClientConfiguration config) {
		HttpClient client = new HttpClient(connections);
		// A timeout of 0 or less keeps the library defaults. The socket and pool-wait timeouts are
		// set per client, while the connect timeout is set on the shared manager and so holds for
		// every client of the pool.
		if (config.timeout > 0) {
			client.getParams().setSoTimeout(config.timeout);
			client.getParams().setConnectionManagerTimeout(config.timeout);
			client.getHttpConnectionManager().getParams().setConnectionTimeout(config.timeout);
		}
		return client;
	}

	public void dispose() {
		connections.shutdown();
	}
}
