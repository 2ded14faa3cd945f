/*
 * Gives one virtual entity's instances, a list shared through a session or application map, the
 * operations that read and change it, and the link bookkeeping between beans. The constructor
 * finds or creates the shared list under the context's lock, so every table built for the same
 * entity and context sees the same rows. Rows are compared by identity. connect and disconnect
 * keep both ends of a relationship consistent by updating the role and its inverse through link,
 * which writes either a single-valued field or a Set field depending on the role's maxCard.
 */
package com.cyderex.rtx.vdb;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The instances of a virtual entity: beans of the entity's class kept under "_vdb." + entity id
 * in the user's session context, or in the application context when the entity's duration is
 * "volatileApplication". Relationship roles are the beans' role fields (the model's
 * role field name): the object for a role with maxCard "1", else a Set; connecting also sets
 * the inverse role of the target.
 */
public class VirtualEntityTable {

	private final String entityId;

	/**
	 * Shared with every other table of the same entity and context; it is a synchronized list, and
	 * compound operations lock on it.
	 */
	private final List rows;

	private final RTXService service;

	private final ModelService ms;

	public VirtualEntityTable(String entityId, Map sessionContext, RTXService service) throws RTXException {
		this.entityId = entityId;
		this.service = service;
		this.ms = service.getManager().getModelService();
		Map context = "volatileApplication".equals(ms.getEntityProperty(entityId, "duration"))
				? service.getManager().getApplicationContext() : sessionContext;
		// Locking the context keeps two tables created at the same moment from each putting in a
		// list of their own.
		synchronized (context) {
			List l = (List) context.get("_vdb." + entityId);
			if (l == null) {
				l = Collections.synchronizedList(new ArrayList());
				context.put("_vdb." + entityId, l);
			}
			this.rows = l;
		}
	}

	/** A copy of the instances, in the order they were saved. */
	List getObjects() {
		synchronized (rows) {
			return new ArrayList(rows);
		}
	}

	void remove(Object object) {
		synchronized (rows) {
			// Matches by identity, not equals, so an equal but distinct bean stays; every
			// occurrence of the object is removed.
			for (Iterator it = rows.iterator(); it.hasNext();) {
				if (it.next() == object) {
					it.remove();
				}
			}
		}
	}

	public void save(Object object) {
		synchronized (rows) {
			// An object already present by identity is not added again, so repeated saves don't
			// duplicate rows.
			for (Iterator it = rows.iterator(); it.hasNext();) {
				if (it.next() == object) {
					return;
				}
			}
			rows.add(object);
		}
	}

	/** The instances whose fields (field name to value) all have the given values. */
	public List findByFields(Map values) throws RTXException {
		List result = new ArrayList();
		// Works on a snapshot from getObjects, so the rows lock is not held while bean properties
		// are read.
		for (Iterator it = getObjects().iterator(); it.hasNext();) {
			Object row = it.next();
			boolean match = true;
			for (Iterator f = values.entrySet().iterator(); match && f.hasNext();) {
				Map.Entry e = (Map.Entry) f.next();
				Object v = BeanHelper.getBeanProperty(row, (String) e.getKey(), service);
				// Null matches only null; otherwise the bean value's equals decides, so map values
				// must already have the field's type (a Long 5 doesn't match an Integer 5).
				match = v == null ? e.getValue() == null : v.equals(e.getValue());
			}
			if (match) {
				result.add(row);
			}
		}
		return result;
	}

	/** The first instance whose key fields have the given values, or null. */
	public Object findByKey(Map key) throws RTXException {
		// An empty key matches nothing here, whereas findByFields with an empty map would return
		// every row.
		List l = key.isEmpty() ? Collections.EMPTY_LIST : findByFields(key);
		return l.isEmpty() ? null : l.get(0);
	}

	public Set getConnectedObjects(Object object, String roleId) throws RTXException {
		Object v = BeanHelper.getBeanProperty(object, ms.getRoleFieldName(roleId), service);
		if (v == null) {
			return new HashSet();
		}
		// A fresh set either way, so callers can change it or disconnect while iterating without
		// touching the bean's field.
		return v instanceof Collection ? new HashSet((Collection) v) : new HashSet(Collections.singleton(v));
	}

	public void connect(Object source, Object target, String roleId) throws RTXException {
		String inverse = ms.getInverseRoleId(roleId);
		// When the inverse is single-valued, the target can belong to one source only. Its old
		// source first loses it from this role, so moving a line from order A to order B removes
		// it from A's set before adding it to B's.
		if (inverse != null && "1".equals(ms.getRoleProperty(inverse, "maxCard"))) {
			Object previous = BeanHelper.getBeanProperty(target, ms.getRoleFieldName(inverse), service);
			if (previous != null && previous != source) {
				link(previous, target, roleId, false);
			}
		}
		link(source, target, roleId, true);
		if (inverse != null) {
			link(target, source, inverse, true);
		}
	}

	public void disconnect(Object source, Object target, String roleId) throws RTXException {
		link(source, target, roleId, false);
		String inverse = ms.getInverseRoleId(roleId);
		if (inverse != null) {
			link(target, source, inverse, false);
		}
	}

	private void link(Object source, Object target, String roleId, boolean connect) throws RTXException {
		String field = ms.getRoleFieldName(roleId);
		// A single-valued role is overwritten on connect, and cleared on disconnect only if it
		// still points to this target by identity.
		if ("1".equals(ms.getRoleProperty(roleId, "maxCard"))) {
			Object current = BeanHelper.getBeanProperty(source, field, service);
			if (connect) {
				BeanHelper.setBeanProperty(source, field, target, service);
			} else if (current == target) {
				BeanHelper.setBeanProperty(source, field, null, service);
			}
			return;
		}
		// Multi-valued roles hold a Collection, created as a HashSet on the first connect;
		// disconnecting from a null field does nothing.
		Collection c = (Collection) BeanHelper.getBeanProperty(source, field, service);
		if (c == null) {
			if (!connect) {
				return;
			}
			c = new HashSet();
			BeanHelper.setBeanProperty(source, field, c, service);
		}
		if (connect) {
			c.add(target);
		} else {
			c.remove(target);
		}
	}

	public String getEntityId() {
		return entityId;
	}
}
