/*
 * Posts one request to the server described by a ServerHandler and returns the trimmed response
 * body together with the HTTP status. Each call builds its own HttpClient with 5-second timeouts
 * and points it at the handler's host, port and protocol. It also adds a proxy and proxy
 * credentials when the handler asks for them. The body is multipart when the request is an array
 * of Pair, and plain text otherwise. The connection is released in the finally block, and
 * IOExceptions reach the caller.
 */
package com.cyderex.commons.startup.internal.helpers;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.internal.server.ServerHandler;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpHost;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpClientParams;

public class CommunicatorHelper {

  /**
   * Milliseconds (5 * 1000 = 5000) used for three limits: the socket read timeout, the wait for a
   * pooled connection and the connect timeout.
   */
  public static final int TIMEOUT = 5 * 1000;

  /**
   * Common method for sending POST requests to the server
   * 
   * @param request
   *          The request parameter
   * @return A pair with the trimmed response body and the HTTP status
   * @throws IOException
   *          if the communication with the server fails
   */
  public static final Pair<String, Integer> sendRequest(Object request, ServerHandler serverHandler)
      throws IOException {
    String criptedResponse = null;
    // A one-element array, so that the anonymous PostMethod below can write to it, because a local
    // captured by an inner class must be effectively final.
    final HttpHost[] httphosts = new HttpHost[1];
    PostMethod postMethod = null;
    Integer status = null;
    try {
      postMethod = new PostMethod(serverHandler.getURL()) {

        @Override
        public void setURI(URI uri) throws URIException {
          super.setURI(uri);
          // Only an absolute URI carries a host, so a relative one leaves the slot unchanged.
          if (uri.isAbsoluteURI()) {
            httphosts[0] = new HttpHost(uri);
          }
        }
      };
      final HttpClient client = new HttpClient();
      final HttpClientParams httpClientParams = client.getParams();
      final HttpConnectionManager httpConnectionMgr = client.getHttpConnectionManager();
      
      // The socket timeout limits each wait for response data, and the manager timeout limits the
      // wait for a free connection. The connection timeout set below limits opening the TCP
      // connection.
      httpClientParams.setSoTimeout(CommunicatorHelper.TIMEOUT);
      httpClientParams.setConnectionManagerTimeout(CommunicatorHelper.TIMEOUT);
      httpConnectionMgr.getParams().setConnectionTimeout(CommunicatorHelper.TIMEOUT);

      client.getHostConfiguration()
          .setHost(serverHandler.getIP(), serverHandler.getPort(), serverHandler.getProtocol());

      // configure the proxy and its credentials if enabled
      if (serverHandler.isUseProxy()) {
        client.getHostConfiguration().setProxy(serverHandler.getProxyIP(), serverHandler.getProxyPort());
        if (serverHandler.isAuthenticationEnabled()) {
          final HttpState httpState = client.getState();
          // A null host, port -1 and a null realm match any host, port and realm, so these
          // credentials answer any proxy challenge.
          final AuthScope authScope = new AuthScope(null, -1, null, AuthScope.ANY_SCHEME);
          final Credentials credentials = new UsernamePasswordCredentials(
              serverHandler.getUsernameAuthenticator(), serverHandler.getPasswordAuthenticator());
          httpState.setProxyCredentials(authScope, credentials);
        }
      }

      RequestEntity requestEntity = null;
      if (request == null) {
        // A null request is sent as an empty text body, and the debug output then shows it as ''.
        request = "";
      }
      if (request instanceof Pair[]) {
        final Pair<?, ?>[] pairs = (Pair<?, ?>[]) request;
        final Part[] parts = new Part[pairs.length];
        for (int i = 0; i < parts.length; i++) {
          final Pair<?, ?> p = pairs[i];
          // The first element of each pair must be a String, or the cast throws
          // ClassCastException. A File value becomes a file upload, and any other value is sent as
          // its string form, with null sent as an empty string.
          final String key = (String) p.first;
          final Object value = p.second;
          if (value instanceof File) {
            parts[i] = new FilePart(key, (File) value);
          } else {
            parts[i] = new StringPart(key, (value != null) ? ("" + value) : "");
          }
        }
        requestEntity = new MultipartRequestEntity(parts, postMethod.getParams());
      } else {
        try {
          // A null content type leaves that header to the library. If the method's charset is not
          // supported, the fallback constructor uses the library's default encoding.
          requestEntity = new StringRequestEntity(request + "", null, postMethod.getRequestCharSet());
        } catch (UnsupportedEncodingException e) {
          requestEntity = new StringRequestEntity(request + "");
        }
      }
      postMethod.setRequestEntity(requestEntity);
      // executeMethod returns the status as an int, which is boxed here. If the call throws,
      // status stays null and the debug output prints '?' as its text.
      status = client.executeMethod(postMethod);
      criptedResponse = postMethod.getResponseBodyAsString();
      if(criptedResponse != null) {
        criptedResponse = criptedResponse.trim();
      }
    } finally {
      if (Configuration.DEBUG) {
        System.err.println(">" + CommunicatorHelper.class.getSimpleName() + ".Send....................:'" + request + "'");
        System.err.println(">" + CommunicatorHelper.class.getSimpleName() + ".Received................:'" + criptedResponse + "'");
        System.err.println(">" + CommunicatorHelper.class.getSimpleName() + ".Status..................:'" + status + ": "
            + ((status != null) ? HttpStatus.getStatusText(status) : "?") + "'");
        System.err.println(serverHandler);
      }
      postMethod.releaseConnection();
    }
    return new Pair<String, Integer>(criptedResponse, status);
  }
}
