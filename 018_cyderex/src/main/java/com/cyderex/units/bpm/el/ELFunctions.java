/*
 * Static JSP EL helpers that turn the BPM state behind a page into display labels: the current
 * group, the current task, a process or activity instance, and the step that led to the current
 * task. Each method finds the RTX manager in the servlet context and the page and session context
 * maps in page scope. Methods that need the database open a Hibernate session through the BPM
 * service, load objects with BPHelper, and close the session in finally. Most failures are logged
 * and answered with a default or a placeholder, while previousActivityName rethrows them as
 * ServletException.
 */
package com.cyderex.units.bpm.el;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.handlers.ExecutionContext;
import com.cyderex.units.bpm.localization.I18NUtils;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.FlowConnector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.jsp.PageContext;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.hibernate.Session;

public class ELFunctions {
    /**
     * Key of the JSTL fmt locale; the single-argument PageContext.getAttribute calls below read it
     * from page scope only.
     */
    private static final String LOCALE_CONTEXT_KEY = "javax.servlet.jsp.jstl.fmt.locale";

    /**
     * Resolved through ownClass() while the class initializes, so the logger is ready before any
     * EL call.
     */
    private static final Log log = LogFactory.getLog(ownClass());

    /**
     * Returns null when the servlet context has no RTX manager under this attribute.
     */
    private static RTXManager getManager(PageContext pageContext) {
        return (RTXManager)pageContext.getServletContext().getAttribute("com.cyderex.struts.RTX");
    }

    /**
     * The BPM service is registered on the RTX manager under the name "_bpm"; the cast fails if
     * another type is stored there.
     */
    private static BPManager getBPMManager( PageContext pageContext ) throws RTXException {
        return (BPManager)getManager( pageContext ).getService( "_bpm" );
    }

    /**
     * Reads the locale and context maps outside the try, so a bad cast there reaches the caller.
     * Any later Throwable is logged and the method falls through to the localized defaultName.
     */
    public static String groupName(String defaultName, PageContext pageContext) throws ServletException {
        RTXManager rtx = getManager(pageContext);
        Locale locale = (Locale)pageContext.getAttribute(LOCALE_CONTEXT_KEY);
        Map localContext = (Map)pageContext.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
        Map sessionContext = (Map)pageContext.getAttribute("com.cyderex.struts.SESSION_CONTEXT");
        HibernateService hbService = null;
        Session session = null;
        String groupOid = null;

        try {
            BPManager bpmManager = getBPMManager(pageContext);
            BPHelper bpHelper = new BPHelper(bpmManager);
            groupOid = bpHelper.getGroupOid(sessionContext);
            // A blank group oid returns before any session is opened, so the finally block has
            // nothing to close.
            if (StringUtils.isBlank(groupOid)) {
                return I18NUtils.localize(defaultName,locale,rtx);
            }
            hbService = bpmManager.getHibernateService();
            session = hbService.openSession( localContext, sessionContext );
            Object group = bpHelper.getGroupByOid(groupOid, session);
            String groupName = BeanHelper.asString(bpHelper.getAttributeValue(group, "groupName"));
            return I18NUtils.localize(groupName,locale,rtx);

        } catch (Throwable e) {
            log.error("An error occurred computing the current group name for group #"+groupOid,e);
        } finally {
            // Closes only a session that was actually opened; if openSession threw, session is
            // still null.
            if (hbService != null && session != null)
                hbService.close( session, localContext );
        }

        return I18NUtils.localize(defaultName,locale,rtx);
    }

    /**
     * The task oid is stored as "task.oid" in the page context map and is read outside the try, so
     * a missing map throws to the caller.
     */
    public static String pageName(PageContext pageContext) throws ServletException {
        Map localContext = (Map)pageContext.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
        String taskOid = BeanHelper.asString( localContext.get( "task.oid" ) );
        try {
            RTXManager rtx = getManager(pageContext);
            ModelService ms = rtx.getModelService();
            // Converts the string oid to the Java type the model declares for activityInstanceOid,
            // because the lookup in activityName expects that type.
            Object activityInstanceOid = ConvertUtils.convert(taskOid, ms.getAttributeJavaType("activityInstanceOid"));
            // Passes a null default so activityName always does the lookup and never
            // short-circuits.
            return activityName(activityInstanceOid, null, pageContext);            
        } catch (Throwable e) {
            log.error("An error occurred computing the current page name (taskOid:" + taskOid + ")", e);
            // Placeholder on failure: task oid "42" yields "<activity[42]>".
            return "<activity[" + taskOid + "]>";
        }
    }

    
    /**
     * A non-blank defaultName is returned unchanged and not localized, and a null or empty oid
     * yields null. isProcessInstanceOid picks whether instanceOid names a process instance or an
     * activity instance whose process instance is then loaded.
     */
    public static String processName( Object instanceOid, String defaultName, boolean isProcessInstanceOid, PageContext pageContext ) throws ServletException {
        if ( !StringUtils.isBlank( defaultName ) ) {
            return defaultName;
        } else if ( BeanHelper.isNullOrEmptyString( instanceOid ) ) {
            return null;
        }

        Locale locale = (Locale)pageContext.getAttribute( LOCALE_CONTEXT_KEY );
        Map localContext = (Map)pageContext.getAttribute( "com.cyderex.struts.PAGE_CONTEXT" );
        Map sessionContext = (Map)pageContext.getAttribute( "com.cyderex.struts.SESSION_CONTEXT" );
        HibernateService hbService = null;
        Session session = null;
        Object processInstance = null;

        try {
            BPManager bpmManager = getBPMManager( pageContext );
            hbService = bpmManager.getHibernateService();
            session = hbService.openSession( localContext, sessionContext );
            ExecutionContext exeCtx = new ExecutionContext( localContext, sessionContext, session, bpmManager );
            BPHelper bpHelper = new BPHelper( bpmManager );
            if ( isProcessInstanceOid ) {
                processInstance = bpHelper.getProcessInstanceByOid( instanceOid, session );
            } else {
                Object activityInstance = bpHelper.getActivityInstanceByOid( instanceOid, session );
                processInstance = bpHelper.getProcessInstance( activityInstance );
            }
            return exeCtx.getMessageResolver().getProcessInstanceName( processInstance, locale );
        } catch (Throwable e) {
            log.error( "An error occurred computing the process instance name", e );
            // The fallback runs only if the process instance was loaded before the failure. It
            // still runs inside the catch, before finally closes the session. It builds
            // "processName # oid", so a process "Order" and oid 17 give "Order # 17".
            if ( processInstance != null ) { // fallback
                try {
                    BPHelper bpHelper = new BPHelper( getBPMManager( pageContext ) );
                    Object process = bpHelper.getConnectedObject( processInstance, "processInstance2Process" );
                    return bpHelper.getAttributeValue( process, "processName" ) + " # " + instanceOid;
                } catch ( Throwable e1 ) {
                    throw new ServletException( "Unable to compute process name for " + ( isProcessInstanceOid ? "process" : "activity" ) +
                            " instance '" + instanceOid + "'", e1 );
                }
            }
        } finally {
            if (hbService != null && session != null)
                hbService.close( session, localContext );
        }

        // Reached only when the failure came before the process instance was loaded.
        return "<process[" + instanceOid + "]>";
    }

    /**
     * Works the same way as processName, with the activity type's name in place of the process
     * name.
     */
    public static String activityName( Object activityInstanceOid, String defaultName, PageContext pageContext ) throws ServletException {
        if ( !StringUtils.isBlank( defaultName ) ) {
            return defaultName;
        } else if ( BeanHelper.isNullOrEmptyString( activityInstanceOid ) ) {
            return null;
        }

        Locale locale = (Locale)pageContext.getAttribute( LOCALE_CONTEXT_KEY );
        Map localContext = (Map)pageContext.getAttribute( "com.cyderex.struts.PAGE_CONTEXT" );
        Map sessionContext = (Map)pageContext.getAttribute( "com.cyderex.struts.SESSION_CONTEXT" );
        HibernateService hbService = null;
        Session session = null;
        Object activityInstance = null;

        try {
            BPManager bpmManager = getBPMManager( pageContext );
            hbService = bpmManager.getHibernateService();
            session = hbService.openSession( localContext, sessionContext );
            BPHelper bpHelper = new BPHelper( bpmManager );
            activityInstance = bpHelper.getActivityInstanceByOid( activityInstanceOid, session );
            ExecutionContext exeCtx = new ExecutionContext( localContext, sessionContext, session, bpmManager );
            return exeCtx.getMessageResolver().getActivityInstanceName( activityInstance, locale );
        } catch (Throwable e) {
            log.error( "An error occurred computing the activity instance name", e );
            // Fallback label from the activity type reached through the instance, such as "Approve
            // # 9"; if that also fails, a ServletException is thrown.
            if ( activityInstance != null ) { // fallback
                try {
                    BPHelper bpHelper = new BPHelper( getBPMManager( pageContext ) );
                    Object activityType = bpHelper.getConnectedObject( activityInstance, "activityInstance2ActivityType" );
                    return bpHelper.getAttributeValue( activityType, "activityTypeName" ) + " # " + activityInstanceOid;
                } catch ( Throwable e1 ) {
                    throw new ServletException( "Unable to compute activity name for activity instance '" +
                            activityInstanceOid + "'", e );
                }
            }
        } finally {
            if (hbService != null && session != null)
                hbService.close( session, localContext );
        }

        // Placeholder when the activity instance itself could not be loaded.
        return "<activity[" + activityInstanceOid + "]>";
    }

    /**
     * Builds a "group - activity - connector" label for the single activity instance that came
     * before the current task. Any failure becomes a ServletException, and the session is closed
     * in finally.
     */
    public static String previousActivityName( PageContext pageContext ) throws ServletException {
        Map localContext = (Map)pageContext.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
        Map sessionContext = (Map)pageContext.getAttribute("com.cyderex.struts.SESSION_CONTEXT");
        String taskOid = BeanHelper.asString( localContext.get( "task.oid" ) );
        HibernateService hbService = null;
        Session session = null;

        try {
            BPManager bpmManager = getBPMManager( pageContext );
            
            ModelService ms = bpmManager.getManager().getModelService();
            Object activityInstanceOid = ConvertUtils.convert(taskOid, ms.getAttributeJavaType("activityInstanceOid"));
            
            hbService = bpmManager.getHibernateService();
            session = hbService.openSession(localContext, sessionContext);
            BPHelper bpHelper = new BPHelper(bpmManager);
            Object activityInstance = bpHelper.getActivityInstanceByOid(activityInstanceOid, session);
            Collection previousInstances = bpHelper.getConnectedObjects(activityInstance, "nextActivityInstance2PreviousActivityInstances");
            // No predecessor, or several predecessors such as after a join, gives an empty label.
            if (previousInstances.isEmpty() || previousInstances.size() > 1) {
                return "";
            }

            // if the current activity instance is a start event simply return nothing
            Activity activityModel = bpmManager.getActivityTypeModel(bpHelper.getActivityType(activityInstance));
            // A current task that is a start event also gives an empty label, even when one
            // predecessor exists.
            if (activityModel.isStartEvent()) {
                return "";
            }

            // The size check above leaves exactly one element here.
            Object previousActivityInstance = previousInstances.iterator().next();
            Object previousActivityType = bpHelper.getActivityType(previousActivityInstance);
            Activity previousActivityModel = bpmManager.getActivityTypeModel(previousActivityType);
            Object group = bpHelper.getConnectedObject(previousActivityInstance, "activityInstance2Group");
            // Slot 0 holds the previous instance's group name, slot 1 the previous activity's
            // model name, and slot 2 the connector name; slots left null are dropped below.
            String[] tokens = new String[3];
            if (group != null) {
                tokens[0] = BeanHelper.asString(bpHelper.getAttributeValue(group, "groupName"));
            }
            tokens[1] = previousActivityModel.getName();

            // lookup the flow connector to display its name
            String sourceId = previousActivityModel.getId();
            String eventId = null;
            // Subprocess activities pass a null event id, so the connector is matched by source
            // and target only.
            if (!"subprocess".equals(previousActivityModel.getType())) {
                eventId = BeanHelper.asString(bpHelper.getAttributeValue(previousActivityInstance, "activityInstanceEventId"));
            }
            FlowConnector fc = activityModel.getProcess().getFlowConnector(sourceId, eventId, activityModel.getId());
            // The connector name is shown only if it is non-blank and differs, ignoring case, from
            // the current activity's name, which avoids repeating that name.
            if (fc != null && !StringUtils.isBlank(fc.getName()) && !activityModel.getName().equalsIgnoreCase(fc.getName()))
                tokens[2] = fc.getName();

            RTXManager rtx = getManager(pageContext);
            Locale locale = (Locale)pageContext.getAttribute(LOCALE_CONTEXT_KEY);
            List result = new ArrayList();
            // Each token is localized in place, and only non-blank results are kept. Group
            // "Sales", activity "Review" and no connector give "Sales - Review".
            for (int i=0; i < tokens.length; i++) {
                tokens[i] = I18NUtils.localize(tokens[i], locale, rtx);
                if (!StringUtils.isBlank(tokens[i]))
                    result.add(tokens[i]);
            }
            return StringUtils.join(result, " - ");
        } catch (Throwable e) {
            throw new ServletException( "Unable to compute the previous activity name for activity instance '" +
                            taskOid + "'", e );
        } finally {
            if (hbService != null && session != null)
                hbService.close(session, localContext);
        }
    }

    // lazily resolved class used to obtain the logger
    static Class ownClass;
    /**
     * Loads this class by its fully qualified name on the first call and caches it in the
     * package-visible field. A ClassNotFoundException is rethrown as NoClassDefFoundError; during
     * static initialization this Error stops the class from loading.
     */
    private static Class ownClass() {
        if(ownClass == null) 
            try {
                ownClass = Class.forName("com.cyderex.units.bpm.el.ELFunctions");
            } catch(ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        return ownClass;
    }

}
