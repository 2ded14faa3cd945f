/*
 * Runs the jobs tied to session start and session end by passing the session's context map to the
 * scheduler service, and at session end also deletes the temporary files recorded on the session.
 * Both callbacks fetch the request helper and the RTX manager from servlet-context attributes.
 * Either callback returns at once if the event carries no session. A failure in the scheduling
 * step is logged and does not reach the container.
 */
package com.cyderex.struts.listeners;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.QuartzService;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.struts.HttpRequestHelper;

import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;

public class WRSessionListener implements HttpSessionListener {
	private static final Log LOG =
		LogFactory.getLog(WRSessionListener.class);

	public WRSessionListener() {
	}

	public void sessionCreated(HttpSessionEvent evt) {
	    HttpSession session = evt.getSession();
	    if (session == null) {
	        return;
	    }
	    
	    LOG.debug("--- Session created - executing 'onSessionCreate' triggered jobs ---");

        // Any exception here is logged instead of thrown, so session creation goes on even if a
        // context attribute is missing or the "_quartz" service is not a QuartzService.
        try {
            HttpRequestHelper requestHelper = (HttpRequestHelper) session.getServletContext().getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
            Map sessionContext = requestHelper.locateSessionContext(session);
    	    RTXManager rtx = (RTXManager) session.getServletContext().getAttribute("com.cyderex.struts.RTX");
            ((QuartzService) rtx.getService("_quartz")).sessionCreate(sessionContext);
        } catch (Exception e) {
            LOG.error("Unable to schedule the jobs triggered on session creation", e);
        }
	}

	public void sessionDestroyed(HttpSessionEvent evt) {
	    HttpSession session = evt.getSession();
	    if (session == null) {
	        return;
	    }

        LOG.debug("--- Session expired - executing 'onSessionDestroy' triggered jobs ---");

        // Uses the same lookups as sessionCreated, but calls sessionAboutToDestroy with the
        // context map found for this session.
        try {
            HttpRequestHelper requestHelper = (HttpRequestHelper) session.getServletContext().getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
            Map sessionContext = requestHelper.locateSessionContext(session);
            RTXManager rtx = (RTXManager) session.getServletContext().getAttribute("com.cyderex.struts.RTX");
            ((QuartzService) rtx.getService("_quartz")).sessionAboutToDestroy(sessionContext);
        } catch (Exception e) {
            LOG.error("Unable to schedule the jobs triggered on session destruction", e);
        }

	    // File cleanup still runs when scheduling failed, because that step's exceptions are
	    // caught just above.
	    LOG.debug("--- Session expired - removing temporary files ---");
        
        // Reads the set of temporary files kept under this session attribute and hands it to
        // BLOBHelper along with this class's logger.
        Set virtualFiles = (Set) session.getAttribute("com.cyderex.rtx.VIRTUAL_FILES");
        BLOBHelper.deleteVirtualFiles(virtualFiles, LOG);
	}
}
