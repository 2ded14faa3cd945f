/*
 * Serves the administration page. After a session login check it gathers the deployment status,
 * the differences between the bundle keys and the database bundle, and the protected modules found
 * only in the model or only in the database. Each of these is published as request attributes for
 * the 'success' forward. Each section runs in its own try block, so a failure sets that section's
 * flag and exception attribute while the other sections still render. The navigated link id drives
 * the actions: 'logout' clears the session login, 'updateModules' applies the form's added and
 * deleted module ids to the database, and 'updateBundle' re-synchronises the database bundle
 * before the differences are computed. The module helpers share one lookup path: the module
 * entity, its database id and a Hibernate service named after that id.
 */
package com.cyderex.struts.admin;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.db.PersistentEntityHelper;
import com.cyderex.rtx.localization.BundleHelper;
import com.cyderex.rtx.localization.I18NBundle;
import com.cyderex.struts.actions.AbstractWRAction;
import com.cyderex.struts.chain.ChainHelper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * The AdminAction handles the administration area of the application.
 * After the login it shows:
 * 1) the deployment status (address, port, context path, users and model statistics);
 * 2) the differences between the bundle keys and the database bundle, when the bundle is stored in the database;
 * 3) the differences between the protected modules of the model and those stored in the database, which can be updated.
 */

public class AdminAction extends AbstractWRAction {

    private static final String NEW_MODULE_ENT_ID = "Module";
    private static final String OLD_MODULE_ENT_ID = "SiteView";
    private static final String MODULE_ID_ATTR = "moduleID";
    private static final String OLD_MODULE_ID_ATTR = "siteViewID";
    private static final String MODULE_NAME_ATTR = "moduleName";

    /**
     * Pairs a module id with its name for display; instances are filled only by getMissingModules.
     * Ordering compares names with a null name treated as empty, and any object that is not a
     * Module compares as equal.
     */
    public class Module implements Comparable {

        private String id;

        private String name;

        public int compareTo(Object o) {
            if (o instanceof Module) {
                String name1 = StringUtils.defaultString(name);
                String name2 = StringUtils.defaultString(((Module) o).name);
                return name1.compareTo(name2);
            }
            return 0;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * Example: id 'm1' with a null name gives 'm1=null'.
         */
        public String toString() {
            return new StringBuffer(String.valueOf(id)).append("=").append(name).toString();
        }
    }

    /**
     * Checks the login, then computes the deployment status, the bundle differences and
     * the protected modules present only in the model or only in the database, storing
     * them in the request. The "updateModules" and "updateBundle" links synchronize the
     * database before the computation.
     * 
     * @param mapping
     *            the <code>ActionMapping</code>
     * @param form
     *            the ActionForm
     * @param request
     *            the HttpServletRequest
     * @param response
     *            the HttpServletResponse
     * @return <code>ActionForward</code> representing a destination to which
     *         the Controller should forward To
     * @throws Exception
     *             of type Exception
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response) throws Exception {
        logDebug("================== Entering Administration Action ==================", mapping);
        // Set before the login check, so the login page also receives the base URI.
        request.setAttribute("wrAdminBaseURI", computeBaseURI(request));
        RTXManager rtx = getRTXManager();
        ChainHelper.isRedirect(request);
        AdminFormBean bean = (AdminFormBean) form;
        String link = getHttpRequestHelper().getNavigatedLinkId(request);
        // Logout is handled before checkLogin, so the same request goes back to the login form
        // unless it also carries valid credentials.
        if ("logout".equals(link)) {
            HttpSession session = request.getSession();
            session.removeAttribute("logon");
        }
        if (!checkLogin(request, bean)) {
            return mapping.findForward("login");
        }
        String pageExt = (String) request.getSession().getServletContext().getAttribute(
                "com.cyderex.struts.URL_EXT_KEY");
        // Builds the page path from the mapping path without its leading slash plus the servlet
        // context's URL extension. Example: '/admin' with '.do' gives 'admin.do'.
        String path = new StringBuffer(String.valueOf(StringUtils.removeStart(mapping.getPath(),
                "/"))).append(pageExt).toString();
        request.setAttribute("adminPath", path);
        boolean enableBundleSection = false;
        RTXLocalizationService i18nService = rtx.getLocalizationService();
        // The bundle section is shown only when the localization service stores its bundle in the
        // database.
        enableBundleSection = "database".equals(i18nService
                .getBundleStorageType());
        if (enableBundleSection) {
            request.setAttribute("enableBundleSection", Boolean.TRUE);
            // Starts as TRUE; the bundle comparison below replaces it with whether any difference
            // was found.
            request.setAttribute("showUpdateBundleButton", Boolean.TRUE);
        }
        try {
            logDebug("Computes deployment status", mapping);
            Map appBean = new HashMap();
            ModelService ms = (ModelService) rtx.getService("_model");
            // Reports the address of the host running the application, not the address taken from
            // the request.
            appBean.put("ip", InetAddress.getLocalHost().getHostAddress());
            appBean.put("port", Integer.toString(request.getServerPort()));
            appBean.put("path", request.getContextPath());
            appBean.put("users", Integer.toString(ms.getUserCount()));
            // Model statistics are merged after the fixed entries, so a statistic keyed 'ip',
            // 'port', 'path' or 'users' replaces them.
            appBean.putAll(ms.getStatistics());
            request.setAttribute("appbean", appBean);
            request.setAttribute("showAppSection", Boolean.TRUE);
        }
        catch (Throwable t) {
            logError("Unable to compute the application status", t, mapping);
            request.setAttribute("showAppSection", Boolean.FALSE);
            request.setAttribute("appException", t);
        }
        // When the update fails, the module comparison further down is skipped, so the exception
        // attributes set here are what the page shows.
        boolean updateModuleException = false;
        if ("updateModules".equals(link)) {
            try {
                updateModules(bean.getAddedModules(), bean.getDeletedModules());
            }
            catch (Throwable t) {
                logError("Unable to update protected modules", t, mapping);
                request.setAttribute("showModulesSection", Boolean.FALSE);
                request.setAttribute("modulesException", t);
                updateModuleException = true;
            }
        }
        if (enableBundleSection) {
            try {
                if ("updateBundle".equals(link)) {
                    // Synchronises the database first, then reloads the in-memory message bundle
                    // kept under the Struts message key, so the differences below reflect the
                    // updated data.
                    BundleHelper.synchronizeDatabaseBundleData(rtx);
                    I18NBundle bundle = (I18NBundle) servlet.getServletContext().getAttribute(
                            "org.apache.struts.action.MESSAGE");
                    bundle.setMessages(BundleHelper.loadDatabaseBundleData(rtx));
                }
                // The pair holds the missing keys first and the invalid keys second.
                Pair temp = BundleHelper.computeBundleDifferences(rtx);
                List missingKeys = (List) temp.first;
                List invalidKeys = (List) temp.second;
                request.setAttribute("showUpdateBundleButton", !missingKeys.isEmpty()
                        || !invalidKeys.isEmpty());
                String missingBundleKeyMsg = "";
                // Example: 3 missing keys give '3 keys are missing', one gives '1 key is missing',
                // and none leaves the message empty; the invalid-key message follows the same
                // rule.
                if (missingKeys.size() > 1)
                    missingBundleKeyMsg = new StringBuffer(String.valueOf(missingKeys.size()))
                            .append(" keys are missing").toString();
                else if (missingKeys.size() == 1)
                    missingBundleKeyMsg = "1 key is missing";
                request.setAttribute("missingBundleKeys", missingBundleKeyMsg);
                String invalidBundleKeyMsg = "";
                if (invalidKeys.size() > 1)
                    invalidBundleKeyMsg = new StringBuffer(String.valueOf(invalidKeys.size()))
                            .append(" keys are invalid").toString();
                else if (invalidKeys.size() == 1)
                    invalidBundleKeyMsg = "1 key is invalid";
                request.setAttribute("invalidBundleKeys", invalidBundleKeyMsg);
            }
            catch (Exception t) {
                // Bundle failures are only exposed to the page as 'bundleException'; they are not
                // logged, and the other sections go on.
                request.setAttribute("bundleException", t);
            }
        }
        // Clears the submitted module selections once the update step has used them.
        bean.setAddedModules(null);
        bean.setDeletedModules(null);
        if (!updateModuleException) {
            try {
                logDebug("Computes protected modules", mapping);
                Map modules = getProtectedModules();
                Map dbModules = getDBProtectedModels();
                // Compared in both directions: modules only in the model are listed as missing,
                // and modules only in the database are listed as wrong.
                List missingModules = getMissingModules(modules, dbModules);
                List wrongModules = getMissingModules(dbModules, modules);
                boolean enableButton = !missingModules.isEmpty() || !wrongModules.isEmpty();
                request.setAttribute("missingModules", missingModules);
                request.setAttribute("wrongModules", wrongModules);
                request.setAttribute("showModulesSection", Boolean.TRUE);
                request.setAttribute("enableUpdateButton", new Boolean(enableButton));
            }
            catch (Throwable t) {
                logError("Unable to compute protected modules status", t, mapping);
                request.setAttribute("showModulesSection", Boolean.FALSE);
                request.setAttribute("modulesException", t);
            }
        }
        logDebug("================== Leaving Administration Action ==================", mapping);
        return mapping.findForward("success");
    }

    /**
     * Returns, sorted by name, a Module for each key of modules that is absent from targetModules
     * and not blank, named from the first map. Example: {a=X, b=Y} against a map holding only a
     * gives [b=Y].
     */
    private List getMissingModules(Map modules, Map targetModules) {
        List result = new ArrayList();
        for (Iterator iter = modules.keySet().iterator(); iter.hasNext();) {
            String moduleId = (String) iter.next();
            if (!targetModules.containsKey(moduleId) && !StringUtils.isBlank(moduleId)) {
                Module module = new Module();
                module.id = moduleId;
                module.name = (String) modules.get(moduleId);
                result.add(module);
            }
        }
        Collections.sort(result);
        return result;
    }

    private Map getProtectedModules() throws RTXException {
        RTXManager mgr = getRTXManager();
        ModelService ms = mgr.getModelService();
        return ms.getProtectedModules();
    }

    /**
     * Reads the id and name of every module row through a session from the Hibernate service named
     * '<dbId>.hibernate' and returns them as an id-to-name map.
     */
    private Map getDBProtectedModels() throws RTXException {
        RTXManager mgr = getRTXManager();
        ModelService ms = mgr.getModelService();
        String moduleEntityId = getModuleEntityId();
        String dbId = ms.getDatabaseId(moduleEntityId);
        // The comparison cannot run without a database for the module entity, so this throws and
        // the caller marks the modules section as failed.
        if (StringUtils.isBlank(dbId))
            throw new RTXException("Unable to retrieve protected modules, the database is missing.");
        String entityClassName = ms.getEntityClassName(moduleEntityId);
        // The id attribute is 'moduleID' when the entity has one, otherwise 'siteViewID'.
        String moduleAttrId = ms.getAttributeIds(moduleEntityId).contains("moduleID") ? "moduleID"
                : "siteViewID";
        String moduleIdField = ms.getAttributeFieldName(moduleAttrId);
        String moduleNamedField = ms.getAttributeFieldName("moduleName");
        String queryString = new StringBuffer("select _m.").append(moduleIdField).append(", _m.")
                .append(moduleNamedField).append(" from ").append(entityClassName).append(" _m")
                .toString();
        String serviceName = new StringBuffer(String.valueOf(dbId)).append(".hibernate")
                .toString();
        HibernateService hbService = (HibernateService) mgr.getService(serviceName, HibernateService.class);
        SessionFactory hbSessionFactory = hbService.getSessionFactory();
        Session session = null;
        Map modules = new HashMap();
        try {
            session = hbSessionFactory.openSession();
            List result = session.createQuery(queryString).list();
            Object values[];
            // Each row is an Object[] of id and name; if an id repeats, the name from the last row
            // wins.
            for (Iterator iter = result.iterator(); iter.hasNext(); modules.put(values[0],
                    values[1]))
                values = (Object[]) iter.next();

            return modules;
        }
        finally {
            try {
                session.close();
            }
            catch (Throwable e) {
            }
        }
    }

    /**
     * Does nothing when both arrays are null or empty. Otherwise deletions and insertions run in
     * one transaction, which is committed only after both steps complete. Any failure, including
     * reflection errors, is wrapped in an RTXException.
     */
    private void updateModules(String addedModules[], String deletedModules[]) throws RTXException {
        if (ArrayUtils.isEmpty(addedModules) && ArrayUtils.isEmpty(deletedModules))
            return;
        RTXManager mgr = getRTXManager();
        ModelService ms = mgr.getModelService();
        String moduleEntityId = getModuleEntityId();
        String dbId = ms.getDatabaseId(moduleEntityId);
        Class entityClass = ms.getEntityClass(moduleEntityId);
        String entityClassName = ms.getEntityClassName(moduleEntityId);
        String moduleAttrId = ms.getAttributeIds(moduleEntityId).contains("moduleID") ? "moduleID"
                : "siteViewID";
        String moduleIdField = ms.getAttributeFieldName(moduleAttrId);
        String moduleNamedField = ms.getAttributeFieldName("moduleName");
        // Selects the module entities whose id field is in the ':values' list, for example 'from
        // <class> _m where _m.<idField> in(:values) '.
        String queryString = new StringBuffer("from ").append(entityClassName)
                .append(" _m where _m.").append(moduleIdField).append(" in(:values) ").toString();
        Session session = null;
        try {
            String serviceName = new StringBuffer(String.valueOf(dbId)).append(".hibernate")
                    .toString();
            HibernateService hbService = (HibernateService) mgr
                    .getService(serviceName, HibernateService.class);
            SessionFactory hbSessionFactory = hbService.getSessionFactory();
            session = hbSessionFactory.openSession();
            session.beginTransaction();
            if (!ArrayUtils.isEmpty(deletedModules)) {
                Query query = session.createQuery(queryString);
                query.setParameterList("values", deletedModules);
                List wrongModules = query.list();
                // Ids that match no stored row are ignored; deleteObjects is called only when at
                // least one row was found.
                if (wrongModules != null && !wrongModules.isEmpty()) {
                    // Anonymous helper that reports every role as not cascading deletes.
                    PersistentEntityHelper persistentEntityHelper = new PersistentEntityHelper(
                            hbService) {

                        public boolean isCascadeDeleteRole(String roleId) {
                            return false;
                        }
                    };
                    // A fresh local context is passed to deleteObjects, since this deletion runs
                    // outside any operation.
                    Map operationContext = ContextFactory.createNewLocalContext();
                    persistentEntityHelper.deleteObjects(moduleEntityId, wrongModules, session,
                            operationContext);
                }
            }
            if (!ArrayUtils.isEmpty(addedModules)) {
                // Names come from the model's protected modules, so an added id that is not in the
                // model is saved with a null name.
                Map protectedModules = ms.getProtectedModules();
                for (int i = 0; i < addedModules.length; i++) {
                    // Needs the entity class to have an accessible no-argument constructor, as
                    // Class.newInstance requires.
                    Object obj = entityClass.newInstance();
                    String moduleName = (String) protectedModules.get(addedModules[i]);
                    PropertyUtils.setProperty(obj, moduleIdField, addedModules[i]);
                    PropertyUtils.setProperty(obj, moduleNamedField, moduleName);
                    session.save(obj);
                }

            }
            session.getTransaction().commit();
        }
        catch (Throwable e) {
            throw new RTXException(e);
        }
        finally {
            if (session != null)
                try {
                    session.close();
                }
                catch (Throwable e) {
                }
        }
    }

    /**
     * An existing 'logon' session attribute returns true at once. Otherwise the form credentials
     * are compared with the admin user and password from the servlet context, and an empty
     * configured password means no login can succeed. Past the session check, the password is
     * always cleared from the form, while the user name is cleared only on success. An error is
     * added only when a user name or password was typed, so a first visit shows the form without
     * an error.
     */
    private boolean checkLogin(HttpServletRequest request, AdminFormBean bean) {
        HttpSession session = request.getSession();
        if (session.getAttribute("logon") != null)
            return true;
        String userName = bean.getUserName();
        String password = bean.getPassword();
        bean.setPassword(null);
        String adminUser = (String) servlet.getServletContext().getAttribute("com.cyderex.struts.ADMIN_AREA_USER");
        String adminPassword = (String) servlet.getServletContext().getAttribute(
                "com.cyderex.struts.ADMIN_AREA_PASSWORD");
        adminUser = StringUtils.defaultIfEmpty(adminUser, "");
        adminPassword = StringUtils.defaultIfEmpty(adminPassword, "");
        if (!StringUtils.isEmpty(adminPassword) && adminUser.equals(userName)
                && adminPassword.equals(password)) {
            session.setAttribute("logon", "true");
            bean.setUserName(null);
            return true;
        }
        if (!StringUtils.isBlank(userName) || !StringUtils.isBlank(password)) {
            ActionErrors errors = new ActionErrors();
            errors.add("login.failed", new ActionMessage("Login failed, wrong username or password.",
                    false));
            request.setAttribute("org.apache.struts.action.ERROR", errors);
        }
        return false;
    }

    /**
     * Prefers the 'Module' entity, falls back to 'SiteView', and returns null when neither has an
     * entity class name.
     */
    private String getModuleEntityId() throws RTXException {
        RTXManager mgr = getRTXManager();
        ModelService ms = mgr.getModelService();
        if (!StringUtils.isBlank(ms.getEntityClassName("Module")))
            return "Module";
        if (!StringUtils.isBlank(ms.getEntityClassName("SiteView")))
            return "SiteView";
        else
            return null;
    }

    private String computeBaseURI(HttpServletRequest request) {
        ServletContext servletContext = servlet.getServletContext();
        StringBuffer url = new StringBuffer();
        if (request.isSecure())
            url.append("https://");
        else
            url.append("http://");
        String serverName = (String) servletContext.getAttribute("com.cyderex.struts.SERVER_NAME");
        if (StringUtils.isEmpty(serverName))
            serverName = request.getServerName();
        url.append(serverName);
        url.append(new StringBuffer(":").append(request.getServerPort()).toString());
        url.append(request.getContextPath());
        url.append('/');
        return url.toString();
    }
}
