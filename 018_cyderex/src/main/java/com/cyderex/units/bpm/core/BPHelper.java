/*
 * Reads and writes entity beans by model id rather than by Java field name, loads process,
 * activity, user and group entities by oid through a Hibernate Session, walks sequence flows
 * between activity types, and turns loosely typed values into booleans or typed attribute values.
 * The constructor resolves the manager, ModelService and BPManager once, and the instance methods
 * then use the ms field to turn attribute or role ids into field names before BeanHelper reads or
 * writes the bean. The connect and disconnect methods ask the model whether a role is listed as an
 * inverse role of its source entity, and that decides which side's property they change. The
 * sequence flow comparator is built on first use and kept on the instance. The static boolean word
 * sets and the type-name table are filled once in the static block.
 */
package com.cyderex.units.bpm.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.units.bpm.model.Activity;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.hibernate.Query;
import org.hibernate.Session;

public class BPHelper {

	/**
	 * Lowercase words that toBoolean maps to TRUE; filled in the static block.
	 */
	private static final Set TRUE_BOOLEAN_VALUES = new HashSet();

	private static final Set FALSE_BOOLEAN_VALUES = new HashSet();

	/**
	 * Maps model type names to Java classes for getJavaType; an unknown name gives null.
	 */
	private static final Map JAVA_TYPES = new HashMap();
	
	public final RTXService service;

	public final RTXManager rtx;

	public final ModelService ms;

	/**
	 * The service itself when it is a BPManager, otherwise the service registered as "_bpm"; now()
	 * reads its emulator.
	 */
	public final BPManager bpManager;

	public final Log log;

	/**
	 * Built on the first call to getSequenceFlowComparator and reused afterwards.
	 */
	private Comparator sequenceFlowComparator;

	public BPHelper(RTXService service) throws RTXException {
		this.service = service;
		this.rtx = service.getManager();
		this.ms = rtx.getModelService();

		// Avoids a second registry lookup when the helper is created by the BPM manager itself.
		if (service instanceof BPManager) {
			bpManager = (BPManager) service;
		} else {
			bpManager = (BPManager) service.getManager().getService("_bpm"); 
		}
		this.log = LogFactory.getLog(getClass());
	}

	/**
	 * A blank or null class name from the model is reported as an unknown entity instead of being
	 * returned.
	 */
	public String getEntityClassName(String entityId) throws RTXException {
		String className = ms.getEntityClassName(entityId);
		if (!StringUtils.isBlank(className)) {
			return className;
		}
		throw new RTXException("Unknown entity id '" + entityId + "'");
	}

	public Class getEntityClass(String entityId) throws RTXException {
		Class clazz = ms.getEntityClass(entityId);
		if (clazz != null) {
			return clazz;
		}
		throw new RTXException("Unknown entity id '" + entityId + "'");
	}

	/**
	 * getAttributeValue, setAttributeValue and getTypedValue's callers all depend on this throwing
	 * for ids the model does not know.
	 */
	public String getAttributeFieldName(String attrId) throws RTXException {
		String fieldName = ms.getAttributeFieldName(attrId);
		if (!StringUtils.isBlank(fieldName)) {
			return fieldName;
		}
		throw new RTXException("Unknown attribute id '" + attrId + "'");
	}

	public String getRoleFieldName(String roleId) throws RTXException {
		String fieldName = ms.getRoleFieldName(roleId);
		if (!StringUtils.isBlank(fieldName)) {
			return fieldName;
		}
		throw new RTXException("Unknown role id '" + roleId + "'");
	}

	public void setAttributeValue(Object bean, String attrId, Object propValue)
			throws RTXException {
		BeanHelper.setBeanProperty(bean, getAttributeFieldName(attrId),
				propValue, service);
	}

	/**
	 * When the attribute's "clob" property is exactly "true", the value is also written through a
	 * CLOB persister from the Hibernate service named after the entity's database id plus
	 * ".hibernate". That persister is added to the caller's set, so the caller owns it and must
	 * supply a non-null set. The plain bean property is set in both cases.
	 */
	public void setTextAttributeValue(Object bean, String attrId,
			Object propValue, Set clobPersisterSet) throws RTXException {
		String propName = getAttributeFieldName(attrId);

		if ("true".equals(ms.getAttributeProperty(attrId, "clob"))) {
			String dbId = ms.getDatabaseId(ms.getEntityId(attrId));
			HibernateService hbService = (HibernateService) service
					.getManager().getService(dbId + ".hibernate",
							HibernateService.class);
			RTXLobPersister clobPersister = hbService.createClobPersister();
			clobPersister.updateField(bean, ms.getCLOBFieldName(attrId),
					propValue, service);
			clobPersisterSet.add(clobPersister);
		}
		BeanHelper.setBeanProperty(bean, propName, propValue, service);
	}

	public Object getAttributeValue(Object bean, String attrId)
			throws RTXException {
		return BeanHelper.getBeanProperty(bean, getAttributeFieldName(attrId),
				service);
	}

	/**
	 * A null target does not set the role to null; it removes every link of the role from source
	 * through disconnect(source, roleId).
	 */
	public void connect(Object source, Object target, String roleId)
			throws RTXException {
		if (target == null) {
			disconnect(source, roleId);
		} else {
			connect(source, target, roleId, false);
		}
	}

	public void connect(Object source, Object target,
			String roleId, boolean updateBothRoles) throws RTXException {
		
		String sourceId = ms.getRoleProperty(roleId, "source");
		// A role counts as direct unless the model lists it among the inverse roles of its source
		// entity.
		boolean isDirect = !ms.getInverseRoleIds(sourceId).contains(roleId);

		// Direct roles are stored on the source; for inverse roles only the target's inverse
		// property is written unless updateBothRoles asks for both sides.
		if (isDirect || updateBothRoles) {
			String propName = getRoleFieldName(roleId);
			boolean cardMany = "many".equals(ms.getRoleProperty(roleId,
					"maxCard"));
			// For a "many" role the getter must return a live, non-null collection, since the
			// target is added to it in place.
			if (cardMany) {
				((Collection) BeanHelper.getBeanProperty(source, propName,
						service)).add(target);
			} else {
				BeanHelper.setBeanProperty(source, propName, target, service);
			}
		}

		if (!isDirect || updateBothRoles) {
			roleId = ms.getInverseRoleId(roleId);
			String propName = getRoleFieldName(roleId);
			boolean cardMany = "many".equals(ms.getRoleProperty(roleId,
					"maxCard"));
			if (cardMany) {
				((Collection) BeanHelper.getBeanProperty(target, propName,
						service)).add(source);
			} else {
				BeanHelper.setBeanProperty(target, propName, source, service);
			}
		}
	}

	/**
	 * Changes one side only, chosen the same way as in connect; there is no option to update both
	 * roles.
	 */
	public void disconnect(Object source, Object target, String roleId)
			throws RTXException {

		String sourceId = ms.getRoleProperty(roleId, "source");
		boolean isDirect = !ms.getInverseRoleIds(sourceId).contains(roleId);

		if (isDirect) {
			String propName = getRoleFieldName(roleId);
			boolean cardMany = "many".equals(ms.getRoleProperty(roleId,
					"maxCard"));
			if (cardMany) {
				((Collection) BeanHelper.getBeanProperty(source, propName,
						service)).remove(target);
			} else {
				// A single-valued link is cleared whether or not it currently points at target.
				BeanHelper.setBeanProperty(source, propName, null, service);
			}
		} else {
			roleId = ms.getInverseRoleId(roleId);
			String propName = getRoleFieldName(roleId);
			boolean cardMany = "many".equals(ms.getRoleProperty(roleId,
					"maxCard"));
			if (cardMany) {
				((Collection) BeanHelper.getBeanProperty(target, propName,
						service)).remove(source);
			} else {
				BeanHelper.setBeanProperty(target, propName, null, service);
			}
		}
	}

	/**
	 * Removes every link of roleId from source, reading the existing targets first when the role
	 * is inverse.
	 */
	public void disconnect(Object source, String roleId)
			throws RTXException {

		String sourceId = ms.getRoleProperty(roleId, "source");
		boolean isDirect = !ms.getInverseRoleIds(sourceId).contains(roleId);
		String directPropName = getRoleFieldName(roleId);
		boolean directCardMany = "many".equals(ms.getRoleProperty(roleId,
				"maxCard"));

		// Targets are copied into a separate set before any target is changed, so the loop never
		// iterates the source's own collection.
		if (!isDirect) {
			Set targets = new HashSet();
			// read targets
			if (directCardMany) {
				targets.addAll(getConnectedObjects(source, roleId));
			} else {
				Object target = getConnectedObject(source, roleId);
				if (target != null) {
					targets.add(target);
				}
			}
			
			// remove source from targets
			roleId = ms.getInverseRoleId(roleId);
			String propName = getRoleFieldName(roleId);
			boolean cardMany = "many".equals(ms.getRoleProperty(roleId,
					"maxCard"));
			for (Iterator targetIterator = targets.iterator(); targetIterator
					.hasNext();) {
				// Each target loses source from its inverse collection, or has its single inverse
				// reference set to null.
				if (cardMany) {
					((Collection) BeanHelper.getBeanProperty(targetIterator
							.next(), propName, service)).remove(source);
				} else {
					BeanHelper.setBeanProperty(targetIterator.next(), propName,
							null, service);
				}
			}
		} else {
			// remove targets
			if (directCardMany) {
				((Collection) BeanHelper.getBeanProperty(source,
						directPropName, service)).clear();
			} else {
				BeanHelper.setBeanProperty(source, directPropName, null,
						service);
			}
		}
	}

	public Object getConnectedObject(Object source, String roleId)
			throws RTXException {
		String propName = getRoleFieldName(roleId);
		return BeanHelper.getBeanProperty(source, propName, service);
	}

	/**
	 * A null collection becomes the shared empty set, which is unmodifiable, so callers must copy
	 * before adding.
	 */
	public Collection getConnectedObjects(Object source, String roleId)
			throws RTXException {
		String propName = getRoleFieldName(roleId);
		Collection objects = (Collection) BeanHelper.getBeanProperty(source,
				propName, service);
		if (objects == null) {
			return SetUtils.EMPTY_SET;
		}
		return objects;
	}

	/**
	 * The methods from here to getActivityInstanceByOid are fixed role or attribute ids passed to
	 * the generic accessors above.
	 */
	public Object getProcessByActivityType(Object activityType)
			throws RTXException {
		return getConnectedObject(activityType, "activityType2Process");
	}

	public Object getProcessByProcessInstance(Object processInstance)
			throws RTXException {
		return getConnectedObject(processInstance,
				"processInstance2Process");
	}

	public Object getProcessInstance(Object activityInstance)
			throws RTXException {
		return getConnectedObject(activityInstance,
				"activityInstance2ProcessInstance");
	}

	public Object getProcessOid(Object process) throws RTXException {
		return getAttributeValue(process, "processOid");
	}

	/**
	 * The oid is first converted to the Java type of the "processOid" attribute, so a String "12"
	 * can load a numeric key; session.load may return an uninitialised proxy, so a missing row
	 * shows up only when the result is used.
	 */
	public Object getProcessByOid(Object processOid, Session session)
			throws RTXException {
		processOid = getTypedValue(processOid, "processOid");
		return session.load(getEntityClass("Process"),
				(Serializable) processOid);
	}

	
	public Object getProcessInstanceOid(Object processInstance)
			throws RTXException {
		return getAttributeValue(processInstance, "processInstanceOid");
	}

	public Object getProcessInstanceByOid(Object processInstanceOid, Session session)
			throws RTXException {
		processInstanceOid = getTypedValue(processInstanceOid, "processInstanceOid");
		return session.load(getEntityClass("ProcessInstance"),
				(Serializable) processInstanceOid);
	}

	public Object getActivityType(Object activityInstance) throws RTXException {
		return getConnectedObject(activityInstance,
				"activityInstance2ActivityType");
	}

	public String getActivityTypeId(Object activityType) throws RTXException {
		return BeanHelper.asString(getAttributeValue(activityType,
				"activityTypeId"));
	}

	public Object getActivityTypeOid(Object activityType) throws RTXException {
		return getAttributeValue(activityType, "activityTypeOid");
	}

	public Object getActivityTypeByOid(Object activityTypeOid, Session session)
			throws RTXException {
		activityTypeOid = getTypedValue(activityTypeOid,
				"activityTypeOid");
		return session.load(getEntityClass("ActivityType"),
				(Serializable) activityTypeOid);
	}

	/**
	 * Linear scan of the process's activity types; activityUUID must be non-null because equals is
	 * called on it, and no match returns null.
	 */
	public Object getActivityTypeByUUID(Object process, String activityUUID)
			throws RTXException {
		Collection activityTypes = getConnectedObjects(process,
				"process2ActivityTypes");
		for (Iterator iterator = activityTypes.iterator(); iterator.hasNext();) {
			Object activityType = iterator.next();
			if (activityUUID.equals(getAttributeValue(activityType,
					"activityTypeUUID"))) {
				return activityType;
			}
		}
		return null;
	}

	/**
	 * A missing execution value comes back as an empty string, never null.
	 */
	public String getExecution(Object activityType) throws RTXException {
		return StringUtils.defaultString(BeanHelper.asString(getAttributeValue(
				activityType, "activityTypeExecution")));
	}

	public String getType(Object activityType) throws RTXException {
		return StringUtils.defaultString(BeanHelper.asString(getAttributeValue(
				activityType, "activityTypeType")));
	}

	public Object getActivityInstanceOid(Object activityInstance)
			throws RTXException {
		return getAttributeValue(activityInstance, "activityInstanceOid");
	}

	public Object getActivityInstanceByOid(Object activityInstanceOid,
			Session session) throws RTXException {
		activityInstanceOid = getTypedValue(activityInstanceOid,
				"activityInstanceOid");
		return session.load(getEntityClass("ActivityInstance"),
				(Serializable) activityInstanceOid);
	}

	/**
	 * Limiting to one row lets uniqueResult return the first match instead of failing when several
	 * rows match; no row or a null query gives null.
	 */
	public Object firstResult(Query query) {
		if (query == null) {
			return null;
		}
		return query.setMaxResults(1).uniqueResult();
	}

	/**
	 * A blank value or "0" in the context both mean no user, so "0" gives null while "17" gives
	 * "17".
	 */
	public String getUserOid(Map sessionContext) {
		String userOid = BeanHelper.asString(sessionContext
				.get("UserCtxParam"));
		if (StringUtils.isBlank(userOid) || "0".equals(userOid)) {
			return null;
		}
		return userOid;
	}

	public Object getUser(Map sessionContext, Session session)
			throws RTXException {
		String userOid = getUserOid(sessionContext);
		if (StringUtils.isBlank(userOid) || "0".equals(userOid)) {
			return null;
		}
		return getUserByOid(userOid, session);
	}

	/**
	 * getTypedValue returns null for null or empty input, and then no load is attempted.
	 */
	public Object getUserByOid(Object userOid, Session session)
			throws RTXException {
		userOid = getTypedValue(userOid, "userOID");
		return (userOid == null) ? null : session.load(
				getEntityClass("User"), (Serializable) userOid);
	}

	public String getGroupOid(Map sessionContext) {
		String groupOid = BeanHelper.asString(sessionContext
				.get("GroupCtxParam"));
		if (StringUtils.isBlank(groupOid) || "0".equals(groupOid)) {
			return null;
		}
		return groupOid;
	}

	public Object getGroup(Map sessionContext, Session session)
			throws RTXException {
		String groupOid = getGroupOid(sessionContext);
		if (StringUtils.isBlank(groupOid) || "0".equals(groupOid)) {
			return null;
		}
		return getGroupByOid(groupOid, session);
	}

	public Object getGroupByOid(Object groupOid, Session session)
			throws RTXException {
		groupOid = getTypedValue(groupOid, "groupOID");
		return (groupOid == null) ? null : session.load(getEntityClass("Group"),
				(Serializable) groupOid);
	}

	/**
	 * Returns a new set of the user's groups plus the default group, which the caller may modify;
	 * a null user gets the unmodifiable empty set.
	 */
	public Set getUserGroups(Object user) throws RTXException {
		if (user == null) {
			return SetUtils.EMPTY_SET;
		}

		Set userGroups = new HashSet(getConnectedObjects(user,
				"User2Group"));
		Object defGroup = getConnectedObject(user,
				"User2DefaultGroup");
		if (defGroup != null) {
			userGroups.add(defGroup);
		}
		return userGroups;
	}

	/**
	 * Union of the users linked through both the Group2User and DefaultGroup2User roles.
	 */
	public Set getGroupUsers(Object group) throws RTXException {
		if (group == null) {
			return SetUtils.EMPTY_SET;
		}

		Set userGroups = new HashSet(getConnectedObjects(group,
				"Group2User"));
		userGroups.addAll(getConnectedObjects(group,
				"DefaultGroup2User"));
		return userGroups;
	}

	/**
	 * Reads Group2Module and Group2DefaultModule from the given object and merges the default into
	 * the result when present.
	 */
	public Set getGroupModules(Object module) throws RTXException {
		if (module == null) {
			return SetUtils.EMPTY_SET;
		}

		Set groupModules = new HashSet(getConnectedObjects(module,
				"Group2Module"));
		Object defModule = getConnectedObject(module,
				"Group2DefaultModule");
		if (defModule != null) {
			groupModules.add(defModule);
		}
		return groupModules;
	}

	/**
	 * Flows are visited in sort-number order. Without includedAll, a flow whose condition is
	 * "messageflow" or starts with "catchevent" or "linkedprocess" is skipped, and the next type
	 * is kept only when its process oid equals this type's process oid. For example, a flow with
	 * condition "catchevent:timer" is dropped unless includedAll is true, while a flow with no
	 * condition is followed.
	 */
	public List getNextActivityTypes(Object activityType, boolean includedAll)
			throws RTXException {
		Object processOid = getProcessOid(getProcessByActivityType(activityType));

		List result = new ArrayList();
		Iterator iterator = getNextSequenceFlow(activityType).iterator();
		while (iterator.hasNext()) {
			Object seqFlow = iterator.next();
			String cond = BeanHelper.asString(getAttributeValue(seqFlow,
					"sequenceFlowCondition"));
			if (cond == null
					|| includedAll
					|| (!"messageflow".equals(cond) && !cond
							.startsWith("catchevent") && !cond
							.startsWith("linkedprocess"))) {
				Object nextType = getConnectedObject(seqFlow,
						"previousSequenceFlow2NextActivityType");
				if (includedAll
						|| processOid.equals(getProcessOid(getProcessByActivityType(nextType)))) {
					result.add(nextType);
				}
			}
		}

		return result;
	}

	/**
	 * With sameProcess false every predecessor is returned; with true only those whose process oid
	 * matches this type's.
	 */
	public List getPreviousActivityTypes(Object activityType,
			boolean sameProcess) throws RTXException {
		Object processOid = getProcessOid(getProcessByActivityType(activityType));

		List result = new ArrayList();
		Iterator iterator = getPreviousSequenceFlow(activityType).iterator();
		while (iterator.hasNext()) {
			Object prevType = getConnectedObject(iterator.next(),
					"nextSequenceFlow2PreviousActivityType");
			if (!sameProcess
					|| processOid
							.equals(getProcessOid(getProcessByActivityType(prevType)))) {
				result.add(prevType);
			}
		}

		return result;
	}

	public List getNextSequenceFlow(Object activityType) throws RTXException {
		List sequenceFlows = new ArrayList(getConnectedObjects(activityType,
				"previousActivityType2NextSequenceFlows"));
		Collections.sort(sequenceFlows, getSequenceFlowComparator());
		return sequenceFlows;
	}

	public List getPreviousSequenceFlow(Object activityType)
			throws RTXException {
		List sequenceFlows = new ArrayList(getConnectedObjects(activityType,
				"nextActivityType2PreviousSequenceFlows"));
		Collections.sort(sequenceFlows, getSequenceFlowComparator());
		return sequenceFlows;
	}

	/**
	 * A missing sort number counts as 10000, so flows numbered 5, none and 20000 sort as 5, none,
	 * 20000. Any exception, such as a value that is not a Double, makes the pair compare equal.
	 */
	public Comparator getSequenceFlowComparator() {
		if (sequenceFlowComparator == null) {
			sequenceFlowComparator = new Comparator() {
				public int compare(Object o1, Object o2) {
					try {
						Double sn1 = (Double) getAttributeValue(o1,
								"sequenceFlowSortNumber");
						Double sn2 = (Double) getAttributeValue(o2,
								"sequenceFlowSortNumber");

						if (sn1 == null) {
							sn1 = new Double(10000);
						}

						if (sn2 == null) {
							sn2 = new Double(10000);
						}

						return sn1.compareTo(sn2);
					} catch (Exception e) {
						return 0;
					}
				}
			};
		}
		return sequenceFlowComparator;
	}

	/**
	 * Only a Boolean.TRUE value marks a service session; the string "true" does not.
	 */
	public boolean isServiceSession(Map sessionContext) {
		return Boolean.TRUE.equals(sessionContext
				.get("com.cyderex.bpm.SERVICE_SESSION"));
	}
	
	public static Class getJavaType(String type) {
		return (Class) JAVA_TYPES.get(type);
	}

	/**
	 * Null or "" gives null. Otherwise the value goes through its string form, or its string array
	 * form for arrays, into the attribute's Java type, e.g. "42" for an Integer attribute gives
	 * 42. A null conversion result is raised as RTXException naming the value and the type.
	 */
	public Object getTypedValue(Object value, String attributeId)
			throws RTXException {

		if (value == null || "".equals(value)) {
			return null;
		}

		Class clazz = ms.getAttributeJavaType(attributeId);
		Object typedValue;
		
		if (value.getClass().isArray()) {
			typedValue = ConvertUtils.convert(BeanHelper.asStringArray(value), clazz);
		} else {
			typedValue = ConvertUtils.convert(BeanHelper.asString(value), clazz);
		}

		if (typedValue == null) {
			throw new RTXException("Incompatible value '" + value + "' for type '" + clazz + "'");
		}
		
		return typedValue;
	}

	/**
	 * Matching is case-insensitive but not trimmed: "Yes" gives TRUE, "KO" gives FALSE, while "
	 * yes", "maybe" or a blank value give null.
	 */
	public static Boolean toBoolean(Object value) {
		String text = BeanHelper.asString(value);
		if (!StringUtils.isBlank(text)) {
			text = text.toLowerCase();
			if (TRUE_BOOLEAN_VALUES.contains(text)) {
				return Boolean.TRUE;
			} else if (FALSE_BOOLEAN_VALUES.contains(text)) {
				return Boolean.FALSE;
			}
		}
		return null;
	}
	
	static {
		// Both sets hold lowercase words only, because toBoolean lowercases its input before the
		// lookup.
		TRUE_BOOLEAN_VALUES.add("true");
		TRUE_BOOLEAN_VALUES.add("yes");
		TRUE_BOOLEAN_VALUES.add("si");
		TRUE_BOOLEAN_VALUES.add("s\u00EC");
		TRUE_BOOLEAN_VALUES.add("y");
		TRUE_BOOLEAN_VALUES.add("1");
		TRUE_BOOLEAN_VALUES.add("t");
		TRUE_BOOLEAN_VALUES.add("s");
		TRUE_BOOLEAN_VALUES.add("ok");

		FALSE_BOOLEAN_VALUES.add("false");
		FALSE_BOOLEAN_VALUES.add("no");
		FALSE_BOOLEAN_VALUES.add("0");
		FALSE_BOOLEAN_VALUES.add("f");
		FALSE_BOOLEAN_VALUES.add("n");
		FALSE_BOOLEAN_VALUES.add("ko");

		// Several model type names share String, so getJavaType cannot tell them apart.
		JAVA_TYPES.put("blob", String.class);
		JAVA_TYPES.put("boolean", Boolean.class);
		JAVA_TYPES.put("date", java.sql.Date.class);
		JAVA_TYPES.put("decimal", java.math.BigDecimal.class);
		JAVA_TYPES.put("float", Double.class);
		JAVA_TYPES.put("integer", Integer.class);
		JAVA_TYPES.put("password", String.class);
		JAVA_TYPES.put("string", String.class);
		JAVA_TYPES.put("text", String.class);
		JAVA_TYPES.put("time", java.sql.Time.class);
		JAVA_TYPES.put("timestamp", Timestamp.class);
		JAVA_TYPES.put("url", String.class);
	}

	/**
	 * With no activity the name is just "#" followed by the oid; otherwise the activity's toString
	 * followed by the oid in brackets.
	 */
	public static String getLogName(Activity activity, Object instanceOid) {
		if (activity == null) {
			return "#" + instanceOid;
		}
		return activity + "[instanceOid:" + instanceOid + "]";
	}
	
	public Timestamp now() {
		// When the BPM manager has an emulator its clock is used instead of the system clock.
		long time = (bpManager.getEmulator() == null) ? System.currentTimeMillis() : bpManager.getEmulator().currentTimeMillis();
		return new Timestamp(time); 
	}
}
