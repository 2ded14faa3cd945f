/*
 * Streams downloadable content. The path info is first looked up as a session attribute: a File is
 * sent from disk, and an RTXBLOBData is written through the RTX BLOB service. Otherwise the BLOB
 * reference is decoded from the request URI, its control code is checked when BLOB protection is
 * on, and the BLOB is serialized. ThreadLocalContext holds the request, the response and the
 * session id during each call. POST behaves exactly like GET.
 */
package com.cyderex.struts.servlets;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.exceptions.WRSecurityException;
import com.cyderex.struts.security.SecurityInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class WRResourceServlet extends AbstractWRServlet {

	private static final long serialVersionUID = -7107897550971974815L;


	public void init(ServletConfig conf) throws ServletException {
		super.init(conf);
		// This publishes the same mapping value that serveBLOB strips from request URIs.
		getServletContext().setAttribute("RESOURCE_SERVLET_PATH", servletMapping);
	}	
	
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		try {
			ThreadLocalContext.resetValues();
			ThreadLocalContext.setValue("HTTP_SERVLET_REQUEST", request);
			ThreadLocalContext.setValue("HTTP_SERVLET_RESPONSE", response);

			//remove the initial "/" character
			String requestPath = StringUtils.removeStart(request.getPathInfo(), "/"); 
			
			// Set session ID
			HttpSession session = request.getSession(false);
			if (session != null) {
				ThreadLocalContext.setSessionId(session.getId());
			}
			// The session is never created here; without one, the request always falls through to
			// serveBLOB.
			Object fileObj = session != null ? session.getAttribute(requestPath) : null;

			// An attribute that is neither a File nor an RTXBLOBData is ignored and nothing is
			// written.
			if (fileObj != null) {
				if(fileObj instanceof File){
					File file = (File)fileObj;
					if(!file.exists()){
						throw new FileNotFoundException("Unable to find file: '"+file+"' for "+requestPath);
					}else{
						serveSessionFile(file, request, response);
					}
				}else if(fileObj instanceof RTXBLOBData){
					try {
						serializeBLOB((RTXBLOBData)fileObj, request, response);
					} catch (Throwable t) {
						throw new ServletException("An exception occurred serializing the file '"+fileObj+"'", t);
					}
				}				
			} else {
				serveBLOB(request, response);							
			}
		} finally {
			ThreadLocalContext.resetValues();
		}
		return;
	}

	private void serveSessionFile(File file, HttpServletRequest request, HttpServletResponse response) throws ServletException{
		BufferedOutputStream bof = null;
		FileInputStream input = null;
		try{			
			// A file name that starts with NO_CACHE in any letter case gets headers that forbid
			// caching in both HTTP 1.0 and 1.1 clients.
			if(file.getName().toUpperCase().startsWith("NO_CACHE")){
				// Never cache
				response.setHeader("Pragma", "No-cache"); // HTTP 1.0
				response.setHeader("Cache-Control", "no-cache,no-store,max-age=0"); // HTTP 1.1
				// expiration in the past
				response.setDateHeader("Expires", 1);				
			}
			// The length comes from the file before streaming starts; an empty file sends no
			// Content-Length header.
			setContentLength(response, file.length());
			ServletOutputStream  out = response.getOutputStream();	
			// If the exact name has no MIME mapping, the lowercase name is tried: "REPORT.PDF" is
			// retried as "report.pdf".
			String mimeType = getServletContext().getMimeType(file.getName());
			if(mimeType == null){
				mimeType = getServletContext().getMimeType(file.getName().toLowerCase());
			}
	        if (mimeType != null)
	            response.setContentType(mimeType);				
			bof = null;
			input = null;
			try {
				input = new FileInputStream(file);
				bof = new BufferedOutputStream(response.getOutputStream());
				// The file is copied in 8192-byte chunks until read returns -1, and both streams
				// are closed even if the copy fails.
				byte[] buff = new byte[8192];
				int read = 0;			 
				read = input.read(buff);
				while (read != -1) {
					bof.write(buff, 0, read);
					read =  input.read(buff);
					out.flush();
				} 
			} finally {
				IOUtils.closeQuietly(input);
				IOUtils.closeQuietly(bof);
			}					
		}catch(Throwable t){
			throw new ServletException("An exception occurred serializing the file", t); 
		}
	}
	
	private void serveBLOB(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		HttpRequestHelper requestHelper = (HttpRequestHelper) getServletContext().getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
		URLCodec urlCodec = (URLCodec)getServletContext().getAttribute("com.cyderex.struts.URL_CODEC");		

		String resourceString = request.getRequestURI();			
		// The context path and the servlet mapping are stripped in turn: with context "/app" and
		// mapping "res", "/app/res/abc/img.png" becomes "abc/img.png".
		resourceString = StringUtils.removeStart(resourceString, new StringBuffer(String.valueOf(request.getContextPath())).append("/").toString());
		resourceString = StringUtils.removeStart(resourceString, new StringBuffer(String.valueOf(servletMapping)).append("/").toString());
		
		resourceString = requestHelper.decodeBLOBPath(resourceString, urlCodec);
		SecurityInfo secInfo = (SecurityInfo) getServletContext().getAttribute("com.cyderex.struts.SECURITY_INFO");
		String crc = null;
		if (secInfo != null && secInfo.protectBLOB) {
			// With protection on, the first segment is the control code and the rest is the
			// reference, so "abc/img.png" gives "abc" and "img.png". Without a "/",
			// substringBefore returns the whole string and substringAfter returns "".
			crc = StringUtils.substringBefore(resourceString, "/");
			resourceString = StringUtils.substringAfter(resourceString, "/");
		} 		
		
        // The MIME type is taken before the query is appended, so the extension is still at the
        // end of the string.
        String mimeType = getServletContext().getMimeType(resourceString);
        if(mimeType == null){
        	mimeType = getServletContext().getMimeType(resourceString.toLowerCase());
        }
        if (mimeType != null)
            response.setContentType(mimeType);	
        
        String queryString = request.getQueryString();
		if (queryString != null) {
			// The decoded query is kept as part of the reference, so both the control-code check
			// and the BLOB lookup see it.
			resourceString = resourceString + "?" + requestHelper.decodeBLOBPath((queryString),urlCodec);
		}
		
		if (secInfo != null && secInfo.protectBLOB) {
			try {
				// The code is recomputed over the full reference, query included, and any mismatch
				// stops the request as a ServletException before anything is written.
				String crc2 = requestHelper.getCRC(resourceString, request);
				if (!crc.equals(crc2)) {
					throw new WRSecurityException("Invalid Request, the control code parameter is wrong.");
				}
			}catch (WRSecurityException e) {
				throw new ServletException(e);
			}
		}
        
        // Serialization failures are only logged at debug level and are not rethrown.
        try {
			serializeBLOB(resourceString, request, response);
		} catch (Throwable t) {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer(
						String.valueOf(LogHelper.getQualifier()))
						.append("Unable to serialize BLOB to the response output stream")
						.toString(), t);
			}
		} 

	}
	
	
	private void serializeBLOB(String ref,
			HttpServletRequest request,
			HttpServletResponse response) throws Throwable {	
		// The reference string is resolved to BLOB data through BLOBHelper, using the RTXManager
		// stored in the servlet context.
		RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(ref, (RTXManager)getServletContext().getAttribute("com.cyderex.struts.RTX"));
		serializeBLOB(blobData, request, response);
	}	
	
	private void serializeBLOB(RTXBLOBData blobData,
			HttpServletRequest request,
			HttpServletResponse response)throws Throwable {

		RTXBLOBService blobService = ((RTXManager)getServletContext().getAttribute("com.cyderex.struts.RTX")).getBLOBService();
		setContentLength(response, blobData.getLength());
		blobService.writeBLOB(blobData, response.getOutputStream());		
	}
	
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doGet(request, response);
		
	}
	
	private void setContentLength(HttpServletResponse response, long length) {
		// The header is set as a string so lengths beyond the int range still fit. A zero or
		// negative length leaves the header unset.
		if (length > 0) {
			response.setHeader("Content-Length", Long.toString(length));
		}
	}
	

}
