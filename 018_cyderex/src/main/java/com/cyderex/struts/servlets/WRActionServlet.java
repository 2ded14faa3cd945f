/*
 * Struts front controller that adds a CydeRex chain catalog and applies an application-wide
 * request encoding. It binds the request, the response and a lazily resolved session id into
 * ThreadLocalContext for the length of each Struts request cycle. Invalid-path failures are
 * rewrapped as RTXException with a readable message. Chain catalogs are loaded by a parser that
 * clears the digester and closes each stream itself.
 */
package com.cyderex.struts.servlets;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.debug.WebDebugAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.chain.config.ConfigParser;
import org.apache.commons.digester.Digester;
import org.apache.commons.io.IOUtils;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.chain.commands.InvalidPathException;
import org.xml.sax.InputSource;

public class WRActionServlet extends ActionServlet {

	private static final long serialVersionUID = 1L;
	private String encoding;
	
	public void init() throws ServletException {
		
		try{
			// Append the CydeRex chain configuration file
		      chainConfig += ", com/cyderex/struts/chain/wr-chain-config.xml";	      
		      // ActionServlet.init loads the chain catalogs through initChain, so the extra file
		      // has to be appended to chainConfig before this call.
		      super.init();
		      // This is read only after super.init, and doGet and doPost apply the same value to
		      // every request.
		      encoding = (String)getServletContext().getAttribute("com.cyderex.struts.DEFAULT_APPLICATION_ENCODING");
		}catch (ServletException e) {
			e.printStackTrace();
			throw e;	
		}catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}
	}	
	
    public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {
    	// This must run before any request parameter is read, because the servlet API ignores the
    	// encoding after that.
    	request.setCharacterEncoding(encoding);
    	this.process(request, response);    	 
    }
    	
    public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {
    	request.setCharacterEncoding(encoding);
    	this.process(request, response);
    }
	
	/**
	 * Process the specified HTTP request, and create the corresponding HTTP response (or forward to another web component that will create it).
	 * 
	 * @param request
	 *            The servlet request we are processing
	 * @param response
	 *            The servlet response we are creating
	 * @exception IOException
	 *                if an input/output error occurs
	 * @exception ServletException
	 *                if the request path is invalid
	 */
	protected void process(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
		WebDebugAdapter debugAdapter = WebDebugAdapter.getInstance(getRTXManager());
		try {
			// The context is cleared here and again in finally, so values from an earlier request
			// on the same pooled thread never reach this one.
			ThreadLocalContext.resetValues();
			// Create deferred resolver for session ID
			ThreadLocalContext.setSessionId(new ThreadLocalContext.DeferredValue() {
				 public Object get() {
					 HttpSession session = request.getSession(false);
					 return session != null ? session.getId() : null;
				 }
			});
			ThreadLocalContext.setValue("HTTP_SERVLET_REQUEST", request);
			ThreadLocalContext.setValue("HTTP_SERVLET_RESPONSE", response);

			debugAdapter.startedHttpRequest(request);	
			
			super.process(request, response);
		} catch (ServletException e) {
			// An invalid path is rewrapped with a message that names the path, for example
			// "Invalid application path '/foo'". Every other ServletException is rethrown
			// unchanged.
			Throwable rootCause = e.getRootCause();			
			if (rootCause instanceof InvalidPathException) {
				String path = ((InvalidPathException)rootCause).getPath();
				throw new ServletException(new RTXException("Invalid application path '" + path + "'", rootCause));
			}
			throw e;
		} finally {
			// This runs even when processing throws, so the debug adapter is told that the request
			// finished.
			debugAdapter.finishedHttpRequest(request);
			ThreadLocalContext.resetValues();
		}
	}
	
    /**
     * Load the contents of all specified chain catalogs
     *
     * @exception ServletException if the catalogs cannot be loaded
     */
	protected void initChain() throws ServletException {
		try {
			String value = getServletConfig().getInitParameter("chainConfig");
			if (value != null) {
				// A chainConfig init parameter replaces the whole list, including the entry that
				// init appended.
				chainConfig = value;
			}

			ConfigParser parser = new ConfigParser() {

				public void parse(URL url) throws Exception {
					// The shared digester is cleared so parse state from the previous catalog does
					// not carry over. The URL's external form serves as the system id for
					// resolving relative references, and the stream is closed in finally.
					Digester digester = getDigester();
					digester.clear();
					InputSource source = new InputSource(url.toExternalForm());
					InputStream inStream = null;
					try {
						inStream = url.openStream();
						source.setByteStream(inStream);
						digester.parse(source);
					} finally {
						IOUtils.closeQuietly(inStream);
					}
				}
			};

			// chainConfig is a comma-separated list; each resolved URL is parsed in list order,
			// and any failure aborts initialization as a ServletException.
			List urls = splitAndResolvePaths(chainConfig);
			for (Iterator it = urls.iterator(); it.hasNext();) {
				URL resource = (URL)it.next();
				log.info("Loading chain catalog from " + resource);
				parser.parse(resource);
			}

		} catch (Exception e) {
			log.error("Exception loading resources", e);
			throw new ServletException(e);
		}

	}
    
    private RTXManager getRTXManager() {
    	return (RTXManager)getServletContext().getAttribute("com.cyderex.struts.RTX");
    }

}
