package com.cyderex.commons.eclipse.core.net;

import com.cyderex.commons.eclipse.core.CommonCore;
import com.cyderex.commons.eclipse.osgi.ServiceTrackers;

import java.net.URI;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;

/**
 * Utility functions to work with proxies for {@link URI}s.
 * 
 */
public final class Proxies {
  private Proxies() {
    // Empty
  }
  
  /**
   * Returns the <code>IProxyData</code> associated to the <code>URI</code>.
   * 
   * @param uri
   *          the <code>URI</code>.
   * @return the <code>IProxyData</code> associated to the <code>URI</code>,
   *         <code>null</code> otherwise.
   */
  public static IProxyData getProxyData(URI uri){
    IProxyService proxyService = ServiceTrackers.getService(
        CommonCore.getDefault().getBundle().getBundleContext(),
        IProxyService.class);
    // The first proxy whose type fits the scheme wins: http maps to HTTP, https to HTTPS, and any
    // other scheme to SOCKS. The scheme test ignores case. A URI without a scheme throws
    // NullPointerException as soon as select returns an entry.
    for (IProxyData proxyData : proxyService.select(uri)) {
      if (uri.getScheme().equalsIgnoreCase("http")) {
        if (IProxyData.HTTP_PROXY_TYPE.equals(proxyData.getType())) {
          return proxyData;
        }
      } else if (uri.getScheme().equalsIgnoreCase("https")) {
        if (IProxyData.HTTPS_PROXY_TYPE.equals(proxyData.getType())) {
          return proxyData;
        }
      } else {
        if (IProxyData.SOCKS_PROXY_TYPE.equals(proxyData.getType())) {
          return proxyData;
        }
      }
    }
    return null;
  }
  
  /**
   * Configures an <code>HttpClient</code> to use the proper proxy, if any.
   * 
   * @param httpClient
   *          the <code>HttpClient</code>.
   * @param uri
   *          the <code>URI</code> to choose the correct proxy.
   */
  public static void configureProxy(HttpClient httpClient, URI uri) {
    // Without a matching proxy the client is left untouched, including any proxy set on it
    // earlier. Credentials are scoped to the proxy host and port only, so they are offered just to
    // that proxy.
    IProxyData proxyData = getProxyData(uri);
    if (proxyData != null) {
      httpClient.getHostConfiguration().setProxy(proxyData.getHost(),
        proxyData.getPort());
      if (proxyData.isRequiresAuthentication()) {
        String user = proxyData.getUserId();
        String pwd = proxyData.getPassword();
        Credentials credentials =
          new UsernamePasswordCredentials(user, pwd);
        httpClient.getState().setProxyCredentials(
            new AuthScope(proxyData.getHost(), proxyData.getPort()),
            credentials);
      }
    }
  }
}
