/*
 * Serves the GET requests that arrive under this servlet's mapping and picks one of three handlers
 * by the path that remains after the context path and mapping are stripped. A user-data check
 * returns a plain-text status, the BAM path returns an XML list of timing variables built from the
 * process model, and any other name is treated as a diagram image that ImageIO renders. At startup
 * the mapping is published in the servlet context, and the process metadata is updated and
 * verified. The business process manager is started only if that verification reports a change.
 * Each handler looks up the manager from the RTX manager when it needs it.
 */
package com.cyderex.units.bpm.servlets;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.struts.servlets.AbstractWRServlet;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.Contexts;
import com.cyderex.units.bpm.core.UserNotifier;
import com.cyderex.units.bpm.diagram.DiagramHelper;
import com.cyderex.units.bpm.diagram.ProcessDiagram;
import com.cyderex.units.bpm.localization.I18NUtils;
import com.cyderex.units.bpm.metadata.MetadataStatus;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.MeasurementVariable;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * BPM servlet.
 */
public final class BPMServlet extends AbstractWRServlet {

    private static final long serialVersionUID = 1L;
    private static final String BAM_VARS_PATH = "BAMVariables.xml";
    private static final String CHECK_USER_DATA = "checkUserData.service";
    /**
     * Extensions are compared after lowercasing, so "diagram.PNG" passes the check; the same array
     * is joined into the rejection message.
     */
    private static final String[] IMAGE_EXTENSIONS = new String[]{"png", "jpg", "bmp", "gif"};

    @Override
    public void init(ServletConfig conf) throws ServletException {
        super.init(conf);
        getServletContext().setAttribute("BPM_SERVLET_PATH", servletMapping);
        try {
            boolean updated = fixMetadata();
            if (updated) {
                getBPManager().start(new HashMap<String, Object>());
            }
        } catch (Exception e) {
            throw new ServletException("Unable to initialize the BPM servlet", e);
        }
    }

    /**
     * Returns true only when verifyMetadata gives a non-null status whose isUpdated is true; a
     * null status or an unchanged one gives false.
     */
    private boolean fixMetadata() throws Exception {
        // update the process metadata when configured to do so on startup
        Map<String, Object> localContext = Contexts.newLocalContext();
        try {
            BPManager bpmManager = getBPManager();
            if (bpmManager.updateDatabaseOnStartup()) {
                // An empty UUID collection yields a zero-length array, which is still passed to
                // updateMetadata.
                String[] uuids = (String[])bpmManager.getBPModel().getProcessUUIDs().toArray(ArrayUtils.EMPTY_STRING_ARRAY);
                bpmManager.updateMetadata(uuids, true, 2, localContext);
            }
            MetadataStatus status = getBPManager().verifyMetadata(localContext);
            if (status != null && status.isUpdated()) {
                return true;
            }
        } catch (Throwable t) {
            // Throwable is caught, so Errors are logged and turned into a ServletException as
            // well.
            log.error("Unable to update the BPM metadata", t);
            throw new ServletException("Unable to update the processes metadata", t);
        }
        return false;
    }

    @Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        throw new ServletException("Unsupported method 'POST'");
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {
        // The resource name is derived in three steps: with context "/app" and mapping "bpm", the
        // URI "/app/bpm/diagram.png" becomes "bpm/diagram.png", then "diagram.png", and any text
        // from "?" onward is dropped. A prefix that is not present leaves the string unchanged.
        setNoCacheHeaders(response);
        String resourceString = StringUtils.removeStart(request.getRequestURI(), request.getContextPath() + "/");
        resourceString = StringUtils.removeStart(resourceString, servletMapping + "/");
        resourceString = StringUtils.substringBefore(resourceString, "?");

        // A request for the bare mapping, such as "/app/bpm/", leaves an empty name and is
        // rejected here.
        if (StringUtils.isBlank(resourceString)) {
            throw new ServletException("Invalid request");
        }

        if (CHECK_USER_DATA.equals(resourceString)) {
            doCheckUserData(request, response);
        } else if (BAM_VARS_PATH.equals(resourceString)) {
            doBAMVariables(request, response);
        } else {
            // The extension is checked only when a dot appears after the first character.
            // "diagram" and ".png" skip the check and go to doDiagramImage, "chart.gif" passes,
            // "chart.tiff" fails, and "chart." fails because its extension is blank.
            if (resourceString.indexOf(".") > 0) {
                String ext = StringUtils.substringAfterLast(resourceString, ".");
                if (StringUtils.isBlank(ext) || !ArrayUtils.contains(IMAGE_EXTENSIONS, ext.toLowerCase()))
                    throw new ServletException("Unsupported image extension, use one of: " + StringUtils.join(IMAGE_EXTENSIONS, ", "));
            }
            doDiagramImage(resourceString, request, response);
        }
    }

    /**
     * Exactly one status is written, from the finally block, so every early return and every
     * swallowed exception still produces output. The possible outputs are "up-to-date" (also when
     * there is no session), "out-of-date", or "warning|" followed by a localized message.
     */
    private void doCheckUserData(HttpServletRequest request, HttpServletResponse response) {
        String status = "up-to-date";
        try {
            response.setContentType("text/plain");

            String taskOid = request.getParameter("task.oid");

            HttpSession session = request.getSession(false);
            if (session == null) {
                return;
            }

            // sessionCtx may be null. The no-task branch guards against that, but the task branch
            // passes it on to getLocale as it is.
            Map sessionCtx = (Map) session.getAttribute("com.cyderex.struts.SESSION_CONTEXT");
            UserNotifier userNotifier = getBPManager().getUserNotifier();

            if (StringUtils.isBlank(taskOid)) {
                // With no task oid, only the user-data change check runs, using the "UserCtxParam"
                // entry of the session context.
                if (sessionCtx != null && userNotifier.isUserDataChanged(sessionCtx.get("UserCtxParam"))) {
                    status = "out-of-date";
                }
                return;
            }

            // status is set to "warning" before the message is localized, so if localization
            // throws, the response is just "warning".
            if (!userNotifier.isActivityAlive(taskOid)) {
                status = "warning";
                Locale locale = I18NUtils.getLocale(sessionCtx, getRTXManager().getLocalizationService());
                status += "|" + I18NUtils.localize("ActivityInstanceNotAvailable", locale, getRTXManager());
            }
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                response.getOutputStream().print(status);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Builds a dom4j document whose root carries the current time in milliseconds as its version,
     * so each response differs. Each process contributes a process variable (active to completed),
     * one custom variable per measurement variable (source status to target status), and
     * predefined timing variables for its activities. Any failure is rethrown as a
     * ServletException.
     */
    private void doBAMVariables(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        try {
            log.debug("Creating BAM variables definition");

            Document doc = DocumentFactory.getInstance().createDocument();
            Element vars = doc.addElement("Variables").addAttribute("version", Long.toString(System.currentTimeMillis()));

            List<com.cyderex.units.bpm.model.Process> processes = getBPManager().getBPModel().getProcesses();
            for (com.cyderex.units.bpm.model.Process process : processes) {
                Element processVarElem = vars.addElement("Variable").addAttribute("name", process.getName()).addAttribute("type", "process");
                addWatchPoint(processVarElem, process.getUUID(), "active", true);
                addWatchPoint(processVarElem, process.getUUID(), "completed", false);

                for (MeasurementVariable var : process.getMeasurementVariables()) {
                    Element varElem = vars.addElement("Variable").addAttribute("name", var.name).addAttribute("type", "custom");
                    addWatchPoint(varElem, var.sourceUUID, var.sourceStatus, true);
                    addWatchPoint(varElem, var.targetUUID, var.targetStatus, false);
                }

                // activities
                Set<Activity> activities = new LinkedHashSet<Activity>();
                // The LinkedHashSet keeps the order of the four type queries and drops an activity
                // that is returned by more than one of them.
                activities.addAll(process.getActivitiesByType("task"));
                activities.addAll(process.getActivitiesByType("subprocess"));
                activities.addAll(process.getActivitiesByType("exclusivegateway"));
                activities.addAll(process.getActivitiesByType("inclusivegateway"));

                for (Activity activity : activities) {
                    // An activity with user execution gets three variables: wait (ready to
                    // active), execution (active to completed) and life (ready to completed). A
                    // service activity gets only life (active to completed). Any other activity
                    // gets nothing. If both flags are set, the user branch wins.
                    if (activity.isUserExecution()) {
                        // A comment with process, lane and activity name precedes that activity's
                        // variables in the output.
                        vars.addComment(activity.getProcess().getName() + " - " + activity.getLane().getName() + " - " + activity.getName());
                        Element var = vars.addElement("Variable").addAttribute("name", getActivityName(activity) + " - Wait time").addAttribute("type", "predefined");
                        addWatchPoint(var, activity.getUUID(), "ready", true);
                        addWatchPoint(var, activity.getUUID(), "active", false);

                        var = vars.addElement("Variable").addAttribute("name", getActivityName(activity) + " - Execution time").addAttribute("type", "predefined");
                        addWatchPoint(var, activity.getUUID(), "active", true);
                        addWatchPoint(var, activity.getUUID(), "completed", false);

                        var = vars.addElement("Variable").addAttribute("name", getActivityName(activity) + " - Life time").addAttribute("type", "predefined");
                        addWatchPoint(var, activity.getUUID(), "ready", true);
                        addWatchPoint(var, activity.getUUID(), "completed", false);
                    } else if (activity.isServiceExecution()) {
                        vars.addComment(activity.getProcess().getName() + " - " + activity.getLane().getName() + " - " + activity.getName());
                        Element var = vars.addElement("Variable").addAttribute("name", getActivityName(activity) + " - Life time").addAttribute("type", "predefined");
                        addWatchPoint(var, activity.getUUID(), "active", true);
                        addWatchPoint(var, activity.getUUID(), "completed", false);
                    }
                }

            }


            // The content type is set before getWriter is called, so it applies to the serialized
            // document.
            response.setContentType("text/xml");
            XMLUtils.serialize(doc, response.getWriter());
            if (log.isDebugEnabled()) {
                log.debug(XMLUtils.toString(doc));
            }
        } catch (Exception e) {
            throw new ServletException("Unable to generate the BAM variables definition", e);
        }
    }

    /**
     * Appends a Start or Stop child holding UUID and Status elements, e.g.
     * <Start><UUID>u1</UUID><Status>ready</Status></Start>.
     */
    private void addWatchPoint(Element var, String uuid, String status, boolean start) {
        Element watchPoint = var.addElement(start ? "Start" : "Stop");
        watchPoint.addElement("UUID").setText(uuid);
        watchPoint.addElement("Status").setText(status);
    }

    private void doDiagramImage(String imageName, HttpServletRequest request, HttpServletResponse response) throws ServletException {
        try {
            if (StringUtils.isBlank(imageName)) return;
            String processUUID = request.getParameter("processUUID");
            String processOid = request.getParameter("processOid");
            String processInstanceOid = request.getParameter("processInstanceOid");
            // If none of the three identifying parameters is given, the method returns without
            // writing a body or a content type.
            if (StringUtils.isBlank(processOid) && StringUtils.isBlank(processInstanceOid) && StringUtils.isBlank(processUUID)) {
                return;
            }

            Map localContext = Contexts.newLocalContext();
            Map sessionContext = getHttpRequestHelper().locateSessionContext(request);

            ProcessDiagram processDiagram = null;
            // A process instance oid takes precedence over a process oid, and that over a process
            // UUID. When none yields a diagram, nothing is written and no content type is set.
            if (!StringUtils.isBlank(processInstanceOid)) {
                processDiagram = DiagramHelper.createProcessInstanceDiagram(
                        processInstanceOid, localContext, sessionContext, getBPManager());
            } else if (!StringUtils.isBlank(processOid)) {
                processDiagram = DiagramHelper.createProcessDiagramByOid(
                        processOid, localContext, sessionContext, getBPManager());
            } else if (!StringUtils.isBlank(processUUID)) {
                processDiagram = DiagramHelper.createProcessDiagramByUUID(
                        processUUID, localContext, sessionContext, getBPManager());
            }

            if (processDiagram == null) return;

            BufferedImage bufferedImage = processDiagram.getBufferedImage();

            // The MIME type comes from the servlet context's mapping for the file name. A name it
            // does not recognise, such as "diagram" with no extension, falls back to image/png.
            String mimeType = StringUtils.defaultIfEmpty(getServletContext().getMimeType(imageName), "image/png");
            response.setContentType(mimeType);

            // The ImageIO format name is the text after the last dot, so "d.jpg" gives "jpg" and
            // "diagram" gives "png".
            String format = StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(imageName, "."), "png");
            ImageIO.write(bufferedImage, format, response.getOutputStream());

        } catch (Exception e) {
            throw new ServletException("Unable to compute process diagram", e);
        }
    }

    private String getActivityName(Activity activity) {
        // Falls back to the activity id when the name is null or empty, so generated variable
        // names are never built from a blank name.
        return StringUtils.defaultIfEmpty(activity.getName(), activity.getId());
    }

    private BPManager getBPManager() throws RTXException {
        // The manager is looked up under "_bpm" on every call; nothing is cached in this servlet.
        return (BPManager)getRTXManager().getService("_bpm");
    }
}
