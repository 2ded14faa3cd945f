/*
 * Switches the session's active group by reading the user and group OIDs from operation-context
 * keys prefixed with the service id. It binds both as typed parameters of the descriptor's
 * Hibernate query and treats the first result as a protected module id. A non-blank id gives a
 * forward.<id> result code, stores the group in the session, updates the accessibility caches and
 * sets a link to the module's page. Missing inputs or any failure give the error result code
 * instead of an exception.
 */
package com.cyderex.units.session.rtx.db;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.db.QueryHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Service for the change group WebML operation.
 */
public class ChangeGroupUnitService extends AbstractDBService implements RTXOperationUnitService {

	/**
	 * Appended to the service id to form input keys, so for id cg1 the keys are cg1.userOid and
	 * cg1.groupOid.
	 */
	protected static final String USER_OID_SUFFIX = ".userOid";
	protected static final String GROUP_OID_SUFFIX = ".groupOid";
	/**
	 * HQL text from the descriptor's Query element, which must declare the named parameters
	 * userOid and groupOid.
	 */
	protected String queryString;
	private HibernateService hbService;
	private String userOIDAttributeId;
	private String groupOIDAttributeId;

	public ChangeGroupUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		queryString = descr.valueOf("Query");
		hbService = getHibernateService(descr.valueOf("Database"));
		// Only the first key attribute of User and of Group is kept, and these ids choose the Java
		// and Hibernate types used to bind the two OIDs.
		userOIDAttributeId = (String) mgr.getModelService()
				.getKeyAttributeIds("User").get(0);
		groupOIDAttributeId = (String) mgr.getModelService()
				.getKeyAttributeIds("Group").get(0);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.cyderex.rtx.RTXOperationUnitService#execute(java.util.Map,
	 * java.util.Map)
	 */
	public Object execute(Map operationContext, Map sessionContext)
			throws RTXException {
		ChangeGroupUnitBean bean = new ChangeGroupUnitBean();
		try {
			String userOIDParamName = new StringBuffer(String.valueOf(getId()))
					.append(USER_OID_SUFFIX).toString();
			String groupOIDParamName = new StringBuffer(String.valueOf(getId()))
					.append(GROUP_OID_SUFFIX).toString();
			String userOid = BeanHelper.asString(operationContext
					.get(userOIDParamName));
			String groupOid = BeanHelper.asString(operationContext
					.get(groupOIDParamName));
			bean.setUserOid(userOid);
			bean.setGroupOid(groupOid);
			// A missing OID is logged and reported through the error result code rather than
			// thrown, and both OIDs are already copied into the bean.
			if (userOid == null) {
				RTXException e = new RTXException(
						"Could not find the user OID input parameter ("
								+ userOIDParamName + ")");
				logError("Could not change group", e);
				bean.setResultCode("error");
				return bean;
			}
			if (groupOid == null) {
				RTXException e = new RTXException(
						"Could not find the group OID input parameter ("
								+ groupOIDParamName + ")");
				logError("Could not change group", e);
				bean.setResultCode("error");
				return bean;
			}
			String protectedModuleId = null;

			// A session from an enclosing transaction is reused when one exists; otherwise the
			// method opens its own, and inTransaction records which case applies.
			boolean inTransaction = false;
			Session hbSession = null;
			try {
				hbSession = locateTransactionSession(hbService, operationContext);
				if (hbSession != null) {
					inTransaction = true;
				} else {
					hbSession = openSession(hbService, operationContext, sessionContext);
				}

				Query query = hbSession.createQuery(queryString);
				setQueryParameter(query, "userOid", userOid, userOIDAttributeId,
						hbService);
				setQueryParameter(query, "groupOid", groupOid, groupOIDAttributeId,
						hbService);
				// No row or a blank value leaves protectedModuleId blank, so the bean is returned
				// without a result code set here.
				protectedModuleId = BeanHelper.asString(QueryHelper
						.firstResult(query));
			} catch (Throwable e) {
				throw new RTXException(e);
			} finally {
				// Runs on success and on failure, and the flag is true only when this method
				// opened the session itself.
				commitAndClose(hbSession, !inTransaction);
			}

			// For module sv2 the result code becomes forward.sv2.
			if (!StringUtils.isBlank(protectedModuleId)) {
				bean
						.setResultCode(new StringBuffer("forward.").append(
								protectedModuleId).toString());
				sessionContext.put("GroupCtxParam", groupOid);
				updateProtectedModulesCache(groupOid, protectedModuleId,
						sessionContext);
				ModelService ms = getManager().getModelService();
				String page = ms.getHomePageBySiteView(protectedModuleId);
				// Falls back to the area's default page when the module has no site view home
				// page, and for page p5 the link is p5.link.
				if (page == null) {
					page = ms.getDefaultPageByArea(protectedModuleId);
				}
				if (page != null) {
					operationContext.put("link",
							new StringBuffer(String.valueOf(page)).append(
									".link").toString());
				}

				// if the context changes, set a new empty context
				ModuleContext mc = (ModuleContext) operationContext.get("mc");
				// The module context is replaced with an empty one only when a page was found and
				// its service reports a context change.
				if (mc != null && !StringUtils.isBlank(page)
						&& !StringUtils.isBlank(page)
						&& mc.contextChanged(getManager().getService(page))) {
					operationContext.put("mc",
							ModuleContext.provideEmpty());
				}
			}
		} catch (Throwable e) {
			// Query failures are wrapped as RTXException above and end here as well, so callers
			// only ever see the error code.
			logError("Could not execute service", e);
			bean.setResultCode("error");
		}
		return bean;
	}

	protected void setQueryParameter(Query query, String name,
			String stringValue, String attrId, HibernateService hbService)
			throws RTXException {
		// Converts the string OID to the attribute's Java type before binding it with the matching
		// Hibernate type.
		Object value = ConvertUtils.convert(stringValue, getManager()
				.getModelService().getAttributeJavaType(attrId));
		query.setParameter(name, value, hbService.getAttributeType(attrId));
	}

	protected void updateProtectedModulesCache(String groupOid,
			String protectedModuleId, Map sessionContext) {
		Map cache = (Map) sessionContext
				.get("com.cyderex.rtx.USER_ACCESSIBLE_MODULES");
		// An absent cache is stored empty, and an existing one only has its entry replaced with
		// the group OID when the module key is already present.
		if (cache == null) {
			cache = new HashMap();
			sessionContext.put("com.cyderex.rtx.USER_ACCESSIBLE_MODULES", cache);
		} else if (cache.containsKey(protectedModuleId)) {
			cache.put(protectedModuleId, groupOid);
		}
		cache = (Map) sessionContext.get("com.cyderex.rtx.GROUP_ACCESSIBLE_MODULES");
		// The group cache is keyed by the (group OID, module id) pair, and an existing key is
		// marked TRUE.
		Pair cacheKey = new Pair(groupOid, protectedModuleId);
		if (cache == null) {
			cache = new HashMap();
			sessionContext.put("com.cyderex.rtx.GROUP_ACCESSIBLE_MODULES", cache);
		} else if (cache.containsKey(cacheKey)) {
			cache.put(cacheKey, Boolean.TRUE);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.rtx.RTXService#dispose()
	 */
	public void dispose() {
	}
}
