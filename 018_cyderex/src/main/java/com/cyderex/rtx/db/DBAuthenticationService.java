/*
 * Runs the configured HQL in the chain's session when a DBTransaction exists, and otherwise in its
 * own session, which commitAndClose ends straight after the query. performLogin checks the user
 * row and the password, and on success stores the user and group keys in the session context under
 * "UserCtxParam" and "GroupCtxParam". getValidGroupOid answers access checks with the optional
 * access query.
 */
package com.cyderex.rtx.db;

import com.cyderex.rtx.CryptAlgorithm;
import com.cyderex.rtx.RTXAccessService;
import com.cyderex.rtx.RTXAuthenticationService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.CryptHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Logs users in against the user and group tables of the model (service "_auth"):
 *
 * <pre>
 * &lt;Authentication&gt;
 *   &lt;Database&gt;db1&lt;/Database&gt;
 *   &lt;Query&gt;select u.oid, g.oid, g.module, u.password from app.User u join u.defaultGroup g
 *          where u.userName = :username&lt;/Query&gt;
 * &lt;/Authentication&gt;
 * </pre>
 *
 * The query gets the named parameter "username" and gives the user's key, the key of the
 * user's default group, the group's protected module (site view or area, may be null) and the
 * stored password. The given password is encrypted with the "cryptAlgorithm" of the password
 * attribute of the entity "User" (if it has one) before it is compared.
 */
public class DBAuthenticationService extends AbstractDBService implements RTXAuthenticationService, RTXAccessService {

	private final String queryString;

	private final String databaseId;

	/** HQL of the groups of the user (:userOid) that may enter the module (:moduleId); optional. */
	private final String accessQueryString;

	public DBAuthenticationService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		// Database and Query are read with the flag true and AccessQuery with false;
		// getValidGroupOid refuses to run when AccessQuery is null.
		databaseId = DescriptorHelper.getChildValue(descr, "Database", true, this);
		queryString = DescriptorHelper.getChildValue(descr, "Query", true, this);
		accessQueryString = DescriptorHelper.getChildValue(descr, "AccessQuery", false, this);
	}

	public String performLogin(String username, String password, Map operationContext, Map sessionContext)
			throws RTXException {
		HibernateService hbService = getHibernateService(databaseId);
		Session session = locateTransactionSession(hbService, operationContext);
		// own is true only when no chain transaction session was found, and it decides whether
		// commitAndClose ends the session.
		boolean own = session == null;
		if (own) {
			session = hbService.openSession(operationContext, sessionContext);
		}
		Object[] row;
		try {
			Query query = session.createQuery(queryString);
			query.setParameter("username", username);
			// Only the first result is used, turned into an array of the selected columns.
			row = BeanHelper.asObjectArray(QueryHelper.firstResult(query));
		} catch (RuntimeException e) {
			throw new RTXException("Could not read user " + username, e);
		} finally {
			// The session is ended before the row is checked, so the password comparison and the
			// context writes need no database access.
			commitAndClose(session, own);
		}
		// A row with fewer than four columns is treated like an unknown user: the method returns
		// null with only a debug message.
		if (row == null || row.length < 4) {
			logDebug("Unknown user " + username);
			return null;
		}
		if (password != null && !StringUtils.equals(encrypt(password), BeanHelper.asString(row[3]))) {
			logDebug("Wrong password for user " + username);
			return null;
		}
		// The context parameters are written only after the user and password checks pass, so a
		// failed login leaves the session context as it was.
		sessionContext.put("UserCtxParam", BeanHelper.asString(row[0]));
		sessionContext.put("GroupCtxParam", BeanHelper.asString(row[1]));
		String module = BeanHelper.asString(row[2]);
		// Example: a module of null or "  " gives "___nodefault___", and "area1" gives "area1".
		return StringUtils.isBlank(module) ? "___nodefault___" : module;
	}

	public String getValidGroupOid(String userOid, String moduleId, Map localContext, Map sessionContext)
			throws RTXException {
		if (accessQueryString == null) {
			throw new RTXException("The authentication service '" + getId() + "' has no AccessQuery");
		}
		HibernateService hbService = getHibernateService(databaseId);
		Session session = locateTransactionSession(hbService, localContext);
		boolean own = session == null;
		if (own) {
			session = hbService.openSession(localContext, sessionContext);
		}
		try {
			Query query = session.createQuery(accessQueryString);
			query.setParameter("userOid", userOid);
			query.setParameter("moduleId", moduleId);
			// The first value of the first result, returned as text.
			return BeanHelper.asString(BeanHelper.asObject(QueryHelper.firstResult(query)));
		} catch (RuntimeException e) {
			throw new RTXException("Could not read the groups of user " + userOid, e);
		} finally {
			commitAndClose(session, own);
		}
	}

	private String encrypt(String password) throws RTXException {
		ModelService ms = getManager().getModelService();
		// Without an entity "User", the password is compared exactly as given.
		if (!ms.getEntityIds().contains("User")) {
			return password;
		}
		for (Iterator it = ms.getAttributeIds("User").iterator(); it.hasNext();) {
			String attId = (String) it.next();
			// The first attribute of User with type "password" decides, and later attributes are
			// not checked. Its cryptAlgorithm is looked up by CryptHelper, and a null algorithm
			// leaves the password unencrypted.
			if ("password".equals(ms.getAttributeProperty(attId, "type"))) {
				CryptAlgorithm algo = CryptHelper.getCryptAlgorithm(ms.getAttributeProperty(attId, "cryptAlgorithm"));
				return algo == null ? password : algo.encrypt(password);
			}
		}
		return password;
	}
}
