/*
 * Applies the writes of the operation units to objects loaded by Hibernate. modify reads each
 * PersistentProperty from the context and sets it on the object. It routes BLOB, CLOB and plain
 * values differently and resolves to-one targets through loadByKeys. connect and disconnect change
 * both sides of a role through link, and deleteObjects walks the outgoing roles recursively before
 * deleting. Everything runs in the caller's session; only deleteObjects flushes.
 */
package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.FileTransaction;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Writes model objects loaded in a Hibernate session: modifies their attributes and to-one
 * roles from the operation context, connects and disconnects them along a role, and deletes
 * them (following the roles that cascade).
 * <p>
 * The context value of an attribute is read under "&lt;unit id&gt;.&lt;attribute id&gt;"; of a
 * to-one role under "&lt;unit id&gt;.&lt;role id&gt;.&lt;target key attribute id&gt;".
 */
public class PersistentEntityHelper {

	/**
	 * The unit whose id prefixes every context key, and through which the manager is reached.
	 */
	protected final RTXService service;

	public PersistentEntityHelper(RTXService service) {
		this.service = service;
	}

	protected ModelService getModelService() {
		return service.getManager().getModelService();
	}

	/** A role along which deletion cascades: role property cascadeDelete="true". */
	public boolean isCascadeDeleteRole(String roleId) {
		return "true".equals(getModelService().getRoleProperty(roleId, "cascadeDelete"));
	}

	/** Called with each LOB persister made by {@link #modify}; it must be closed after the flush. */
	protected void registerLobPersister(RTXLobPersister lobPersister) {
	}

	public void modify(String entityId, Object object, PersistentProperty[] properties, Map context, Session session)
			throws RTXException {
		ModelService ms = getModelService();
		for (int i = 0; i < properties.length; i++) {
			PersistentProperty p = properties[i];
			// For example, unit "unit3" and attribute "att1" give the key "unit3.att1".
			String key = service.getId() + "." + p.id;
			if (p instanceof PersistentProperty.AttributeProperty) {
				// A missing key leaves the attribute untouched, while a key present with null
				// clears a plain attribute.
				if (!context.containsKey(key)) {
					continue;
				}
				PersistentProperty.AttributeProperty ap = (PersistentProperty.AttributeProperty) p;
				Object value = BeanHelper.asObject(context.get(key));
				if (ap.blob) {
					modifyBLOB(ap, object, value, context, session);
				} else if ("true".equals(ms.getAttributeProperty(ap.id, "clob"))) {
					RTXLobPersister lp = ap.hbService.createClobPersister();
					lp.updateField(object, ms.getCLOBFieldName(ap.id), value, service);
					registerLobPersister(lp);
				} else {
					// Null, or an empty string for a non-String type, becomes null. For example,
					// "" for an Integer attribute gives null, "" for a String stays "", and "42"
					// for an Integer is converted to 42.
					Object v = value == null || "".equals(value) && !String.class.equals(ap.javaType) ? null
							: ConvertUtils.convert(value.toString(), ap.javaType);
					BeanHelper.setBeanProperty(object, ap.fieldName, v, service);
				}
			} else {
				PersistentProperty.RoleProperty rp = (PersistentProperty.RoleProperty) p;
				// A role's value is the key of its target, spread over one context entry per key
				// attribute.
				List keyProps = rp.getTargetKeyProperties();
				Object[] keys = new Object[keyProps.size()];
				boolean present = false;
				boolean complete = true;
				for (int k = 0; k < keys.length; k++) {
					PersistentProperty.AttributeProperty kp = (PersistentProperty.AttributeProperty) keyProps.get(k);
					String kkey = key + "." + kp.id;
					// present means that any key entry exists; complete means that every key value
					// is non-empty. With keys code and year, code="A" and year="" give present but
					// incomplete, so the role is set to null.
					present |= context.containsKey(kkey);
					String s = BeanHelper.asString(context.get(kkey));
					complete &= !BeanHelper.isNullOrEmptyString(s);
					keys[k] = s == null ? null : ConvertUtils.convert(s, kp.javaType);
				}
				if (!present) {
					// With no key entry at all, the role is left unchanged.
					continue;
				}
				// A complete key that matches no row also sets null.
				Object target = complete ? loadByKey(rp.targetEntityId, keys, session) : null;
				BeanHelper.setBeanProperty(object, rp.fieldName, target, service);
			}
		}
		// Called once after all properties, so the session tracks the object with all its changes.
		session.update(object);
	}

	private void modifyBLOB(PersistentProperty.AttributeProperty ap, Object object, Object value, Map context,
			Session session) throws RTXException {
		ModelService ms = getModelService();
		RTXBLOBData data = BLOBHelper.getRTXBLOBData(value, service.getManager());
		String refField = ms.getBLOBRefFieldName(ap.id);
		FileTransaction ft = BLOBHelper.locateFileTransaction(context);
		// Empty upload data changes nothing and keeps the stored BLOB.
		if (BLOBHelper.isEmpty(data)) {
			return;
		}
		data.setTransaction(context);
		// A name sent under "<unit>.<attribute>_name" wins over the name of the uploaded data.
		String name = BLOBHelper.getBLOBName(context.get(service.getId() + "." + ap.id + "_name"));
		if (name == null || name.length() == 0) {
			name = data.getName();
		}
		// storageType "database" stores the bytes in a binary field and the name in the reference
		// field. Any other value writes a file and stores its relative path in the reference
		// field.
		if ("database".equals(ms.getAttributeProperty(ap.id, "storageType"))) {
			RTXLobPersister lp = ap.hbService.createBlobPersister();
			lp.updateField(object, ms.getBLOBBinaryFieldName(ap.id), data, service);
			registerLobPersister(lp);
			BeanHelper.setBeanProperty(object, refField, name, service);
		} else {
			// The previous path is read before it is overwritten, so it can be scheduled for
			// removal.
			String old = BeanHelper.asString(BeanHelper.getBeanProperty(object, refField, service));
			File file = service.getManager().getBLOBService().getNewFile(name, ap.id);
			service.getManager().getBLOBService().writeBLOB(data, file);
			String path = service.getManager().getBLOBService().getRelativePath(file);
			BeanHelper.setBeanProperty(object, refField, path, service);
			// Without a file transaction in the context, neither the new file nor the old one is
			// recorded.
			if (ft != null) {
				ft.addAddedFile(path);
				if (old != null) {
					ft.addFileToRemove(old);
				}
			}
		}
	}

	public void modifyObjects(String entityId, List objects, PersistentProperty[] properties, Map context,
			Session session) throws RTXException {
		for (Iterator it = objects.iterator(); it.hasNext();) {
			// Every object gets the same property values from the same context.
			modify(entityId, it.next(), properties, context, session);
		}
	}

	/**
	 * Loads the object of the entity with the given key values (in the order of the key
	 * attributes); null when there is none.
	 */
	protected Object loadByKey(String entityId, Object[] keys, Session session) throws RTXException {
		// Reuses the batch loader with a single key row.
		List l = loadByKeys(entityId, java.util.Collections.singletonList(keys), session);
		return l.isEmpty() ? null : l.get(0);
	}

	protected List loadByKeys(String entityId, List keyRows, Session session) throws RTXException {
		ModelService ms = getModelService();
		List keyFields = ms.getKeyAttributeFieldNames(entityId);
		List result = new ArrayList();
		// With key fields code and year, the text is "from <class> o where o.code = :k0 and o.year
		// = :k1"; the order of the key fields fixes the parameter names.
		StringBuffer hql = new StringBuffer("from ").append(ms.getEntityClassName(entityId)).append(" o where ");
		for (int k = 0; k < keyFields.size(); k++) {
			if (k > 0) hql.append(" and ");
			hql.append("o.").append(keyFields.get(k)).append(" = :k").append(k);
		}
		for (Iterator it = keyRows.iterator(); it.hasNext();) {
			Object[] row = BeanHelper.asObjectArray(it.next());
			// The same HQL is parsed again for each key row.
			Query q = session.createQuery(hql.toString());
			for (int k = 0; k < keyFields.size(); k++) {
				Class type = ms.getAttributeJavaType((String) ms.getKeyAttributeIds(entityId).get(k));
				Object v = row[k];
				// A value already of the key attribute's Java type passes as it is; any other
				// value is converted from its string form, e.g. "7" to 7 for an Integer key.
				q.setParameter("k" + k, v == null || type.isInstance(v) ? v : ConvertUtils.convert(v.toString(), type));
			}
			// A key that matches several rows makes uniqueResult throw Hibernate's
			// NonUniqueResultException.
			Object o = q.uniqueResult();
			// Key rows without a match are dropped, so the result can be shorter than keyRows and
			// its positions need not line up with them.
			if (o != null) {
				result.add(o);
			}
		}
		return result;
	}

	/** Sets (to-one) or adds (to-many) the targets on each source, and the inverse side. */
	public void connect(PersistentProperty.RoleProperty role, List sourceObjects, List targetObjects, Session session)
			throws RTXException {
		// Every source is linked to every target, so 2 sources and 3 targets give 6 links.
		for (Iterator s = sourceObjects.iterator(); s.hasNext();) {
			Object source = s.next();
			for (Iterator t = targetObjects.iterator(); t.hasNext();) {
				Object target = t.next();
				link(source, role.fieldName, target, true);
				if (role.inverseFieldName != null) {
					// The inverse side is kept in step so that both ends of the role agree in
					// memory.
					link(target, role.inverseFieldName, source, true);
				}
				session.update(target);
			}
			session.update(source);
		}
	}

	public void disconnect(PersistentProperty.RoleProperty role, List sourceObjects, List targetObjects, Session session)
			throws RTXException {
		for (Iterator s = sourceObjects.iterator(); s.hasNext();) {
			Object source = s.next();
			for (Iterator t = targetObjects.iterator(); t.hasNext();) {
				Object target = t.next();
				link(source, role.fieldName, target, false);
				if (role.inverseFieldName != null) {
					link(target, role.inverseFieldName, source, false);
				}
				session.update(target);
			}
			session.update(source);
		}
	}

	private void link(Object object, String field, Object other, boolean add) throws RTXException {
		// The current value decides the kind of role: a collection means to-many, anything else
		// to-one.
		Object current = BeanHelper.getBeanProperty(object, field, service);
		if (current instanceof Collection) {
			if (add) ((Collection) current).add(other);
			else ((Collection) current).remove(other);
		} else if (add) {
			BeanHelper.setBeanProperty(object, field, other, service);
		} else if (current == other || current != null && current.equals(other)) {
			BeanHelper.setBeanProperty(object, field, null, service);
		}
	}

	public void deleteObject(String entityId, Object object, Session session, Map context) throws RTXException {
		deleteObjects(entityId, java.util.Collections.singletonList(object), session, context);
	}

	/**
	 * Deletes the objects: first the objects reached along the roles that cascade (deleted
	 * with their own cascades), then the links of the other roles, then the objects.
	 */
	public void deleteObjects(String entityId, List objects, Session session, Map context) throws RTXException {
		ModelService ms = getModelService();
		// Only the outgoing roles of the entity are followed.
		List roles = ms.getOutgoingRoleIds(entityId);
		for (Iterator it = objects.iterator(); it.hasNext();) {
			Object object = it.next();
			for (Iterator r = roles.iterator(); r.hasNext();) {
				String roleId = (String) r.next();
				String field = ms.getRoleFieldName(roleId);
				Object related = BeanHelper.getBeanProperty(object, field, service);
				if (related == null) {
					continue;
				}
				// The collection is copied because it is cleared below while its members are still
				// needed.
				List relatedObjects = related instanceof Collection ? new ArrayList((Collection) related)
						: java.util.Collections.singletonList(related);
				String inverse = ms.getInverseRoleId(roleId);
				for (Iterator o = relatedObjects.iterator(); o.hasNext();) {
					Object other = o.next();
					if (inverse != null) {
						// Each related object first drops this object from its inverse role.
						link(other, ms.getRoleFieldName(inverse), object, false);
					}
				}
				if (related instanceof Collection) {
					((Collection) related).clear();
				}
				// A cascading role deletes the related objects as instances of the role's target
				// entity, recursing into their own roles; other roles are only unlinked.
				if (isCascadeDeleteRole(roleId)) {
					deleteObjects(ms.getRoleProperty(roleId, "target"), relatedObjects, session, context);
				}
			}
			session.delete(object);
		}
		// Flushes once per call, nested calls included, so the deletions reach the database before
		// the method returns.
		session.flush();
	}
}
