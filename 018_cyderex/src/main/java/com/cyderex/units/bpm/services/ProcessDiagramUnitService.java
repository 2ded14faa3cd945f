package com.cyderex.units.bpm.services;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.beans.SessionBean;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.units.bpm.diagram.ActivityInfo;
import com.cyderex.units.bpm.diagram.DiagramHelper;
import com.cyderex.units.bpm.diagram.ProcessDiagram;
import com.cyderex.units.bpm.exceptions.BPPermissionException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Process diagram unit service.
 */
public class ProcessDiagramUnitService extends AbstractBPUnitService {

    /**
     * Constructs a new <code>ProcessDiagramUnitService</code>.
     * 
     * @param id process diagram unit service identifier;
     *            cannot be <code>null</code>.
     * @param rtx the RTX manager; cannot be <code>null</code>.
     * @param descr process diagram unit service descr; cannot
     *            be <code>null</code>.
     * @throws RTXException if the process diagram unit service cannot be
     *         constructed.
     */
    public ProcessDiagramUnitService(String id, RTXManager rtx, Element descr)
            throws RTXException {
        super(id, rtx, descr);
    }

    public Object createUnitBean(Map localContext, Map sessionContext)
            throws RTXException {
        // Input parameters
        String processUUID = BeanHelper.asString(localContext
                .get(getId() + ".processUUID"));
        String processOid = BeanHelper.asString(localContext.get(getId()
                + ".processOid"));
        String processInstanceOid = BeanHelper
                .asString(localContext.get(getId() + ".processInstanceOid"));

        // Output bean
        ExtendedOperationUnitBean unitBean = new ExtendedOperationUnitBean();

        Session session = null;
        try {
            SessionFactory hbSessionFactory = bpManager.getHibernateService()
                    .getSessionFactory();
            // A separate session is always opened here, independent of any transaction. It is
            // closed in the finally block.
            session = hbSessionFactory.openSession();

            ProcessDiagram processDiagram = null;
            // The instance OID takes precedence over the process UUID, which takes precedence over
            // the process OID. If all are blank, the bean stays empty and has no dataSize.
            if (!StringUtils.isBlank(processInstanceOid)) {
                // Create process diagram using the provided process instance oid
                processDiagram = DiagramHelper.createProcessInstanceDiagram(
                        processInstanceOid, localContext, sessionContext,
                        bpManager);
            } else if (!StringUtils.isBlank(processUUID)) {
                // Create process diagram using the provided process uuid
                processDiagram = DiagramHelper.createProcessDiagramByUUID(
                        processUUID, localContext, sessionContext, bpManager);
            } else if (!StringUtils.isBlank(processOid)) {
                // Create process diagram using the provided process oid
                processDiagram = DiagramHelper.createProcessDiagramByOid(
                        processOid, localContext, sessionContext, bpManager);
            }

            if (processDiagram != null) {
                // Create a temporary file
                File diagramFile = File.createTempFile(ThreadLocalContext
                        .getSessionId()
                        + "_" + processInstanceOid, ".png");

                // Register a virtual file in the current request
                BLOBHelper.registerVirtualFile(localContext, diagramFile);

                // Put diagramFile in the HTTP session
                HttpSession httpSession = ((HttpServletRequest) localContext
                        .get("HTTP_SERVLET_REQUEST")).getSession();
                // The file is stored under its name, and the same name goes into the bean, so a
                // later request can find the file.
                httpSession.setAttribute(diagramFile.getName(), diagramFile);

                // Create output bean
                unitBean.put("diagramFile", diagramFile.getName());
                unitBean.put("width", new Integer(processDiagram.getWidth()));
                unitBean.put("height", new Integer(processDiagram.getHeight()));
                unitBean.put("processModel", processDiagram.getProcessModel());
                unitBean.put("processInstanceOid", processInstanceOid);
                unitBean
                        .put(
                                "data",
                                createData(
                                        processDiagram.getActivityInfoList(),
                                        !StringUtils
                                                .isBlank(processInstanceOid),
                                        session, localContext, sessionContext)
                                        .toArray());
                OutputStream os = null;
                try {
                    os = new FileOutputStream(diagramFile);
                    // The image is written after the bean is filled. A write failure still goes to
                    // the error handling below.
                    ImageIO.write(processDiagram.getBufferedImage(), "png", os);
                } finally {
                    IOUtils.closeQuietly(os);
                }

                // Data size
                unitBean.put("dataSize", new Integer(1));
            }
        } catch (Exception e) {
            if (Boolean.TRUE.equals(localContext
                    .get("com.cyderex.rtx.IN_OPERATION"))) {
                // Inside an operation, the error is returned in the bean with result code "error".
                // Elsewhere it is wrapped and thrown.
                return handleError(unitBean, localContext, sessionContext, e);
            } else {
                throw new RTXException("Unable to compute diagram", e);
            }
        } finally {
            try {
                session.close();
            } catch (Throwable e) {
                logError("Could not close the Hibernate session", e);
            }
        }

        return unitBean;
    }

    /**
     * Creates the data array.
     * 
     * @param activityInfoList list containing the activity info objects.
     * @param showInstance <code>true</code> to show the activity instance,
     *            <code>false</code> to show the activity model.
     * @param session the Hibernate session.
     * @param localContext the local context.
     * @param sessionContext the session context.
     * @return list of <code>Map</code> objects, one for each input activity
     *         info object.
     * @throws Exception if an error occurs.
     */
    private List createData(List activityInfoList, boolean showInstance,
            Session session, Map localContext, Map sessionContext)
            throws Exception {
        Object user = bpHelper.getUser(sessionContext, session);

        String userOid = null;
        boolean isAdmin = false;
        if (user != null) {
            userOid = BeanHelper.asString(bpHelper.getAttributeValue(user,
                    "userOID"));

            String adminSvId = BeanHelper.asString(bpManager
                    .getAdministrationSiteViewId());

            // The user counts as an administrator when the access service returns a non-blank
            // group OID for the administration site view.
            isAdmin = !StringUtils.isBlank(getManager().getAccessService()
                    .getValidGroupOid(userOid, adminSvId, localContext,
                            sessionContext));
        }

        List result = new ArrayList();
        Iterator iterator = activityInfoList.iterator();
        while (iterator.hasNext()) {
            ActivityInfo activityInfo = (ActivityInfo) iterator.next();
            // The bean properties are copied into a HashMap so that entries can be added and
            // removed below.
            Map row = new HashMap(PropertyUtils.describe(activityInfo));

            if (activityInfo.getActivityInstance() != null && user != null) {
                boolean rollbackableByUser = Boolean.TRUE.equals(bpHelper
                        .getAttributeValue(activityInfo.getActivityInstance(),
                                "activityInstanceRollbackable"));

                // For non-administrators, rollback stays allowed only if the activity's assigned
                // user is the current user. With no assigned user, the instance flag is kept.
                if (rollbackableByUser && !isAdmin) {
                    Object activityUser = bpHelper.getConnectedObject(
                            activityInfo.getActivityInstance(),
                            "activityInstance2User");
                    if (activityUser != null) {
                        rollbackableByUser = BeanHelper.asString(
                                bpHelper.getAttributeValue(activityUser,
                                        "userOID")).equals(userOid);
                    }
                }
                row.put("rollbackableByUser", rollbackableByUser);
            } else {
                // Rows without an activity instance, or requests without a user, are never
                // rollbackable.
                row.put("rollbackableByUser", Boolean.FALSE);
            }
            // In the instance view, parent and sub-process entries are removed from each row.
            if (showInstance) {
                row.remove("parentProcesses");
                row.remove("subProcesses");
            }
            result.add(row);
        }
        return result;
    }

    /**
     * Handles error conditions.
     * 
     * @param unitBean the unit bean to be initialized.
     * @param localContext the local context.
     * @param sessionContext the session context.
     * @param e the exception.
     * @return the updated unit bean.
     */
    private Object handleError(ExtendedOperationUnitBean unitBean,
            Map localContext, Map sessionContext, Exception e) {
        unitBean.setResultCode("error");
        SessionBean error = new SessionBean("error"
                + System.currentTimeMillis(), sessionContext);
        error.setPageDuration(true);
        error.put("errorMessage", e.getMessage());
        error.put("exception", e);
        if (e instanceof BPPermissionException) {
            // Permission exceptions add their own properties to the error bean.
            error.putAll(((BPPermissionException) e).getProperties());
        }

        unitBean.put("errorInfo", error);
        return unitBean;
    }

}
