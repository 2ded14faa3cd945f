/*
 * Removes and edits the in-memory instances of a virtual entity held by VirtualEntityTable,
 * building a fresh table for each call from the entity id and session context. deleteObjects takes
 * each object out of the table, then, for every outgoing role of the entity, disconnects all
 * objects linked through that role. When the model marks a role cascadeDelete, it also deletes
 * those linked objects from the role's target entity by calling itself. modify writes attribute
 * values and single-target role links into a bean from parameters prefixed with the service id,
 * using the field names and types held in VirtualProperty.
 */
package com.cyderex.rtx.vdb;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * Deletes and modifies instances of virtual entities (see {@link VirtualEntityTable}).
 * Deleting an object disconnects it from every object connected through its roles; the objects
 * connected through a cascade-delete role (role property cascadeDelete="true") are deleted too.
 */
public class VirtualEntityHelper {

	private final RTXService service;

	public VirtualEntityHelper(RTXService service) {
		this.service = service;
	}

	public boolean isCascadeDeleteRole(String roleId) {
		// Only the exact text "true" counts; a missing property or any other value makes the role
		// non-cascading.
		return "true".equals(service.getManager().getModelService().getRoleProperty(roleId, "cascadeDelete"));
	}

	public void deleteAll(String entityId, Map sessionContext) throws RTXException {
		// The table's snapshot from getObjects is passed, so removals during the deletion don't
		// disturb the list being walked.
		deleteObjects(entityId, new VirtualEntityTable(entityId, sessionContext, service).getObjects(), sessionContext);
	}

	public void deleteObjects(String entityId, List objects, Map sessionContext) throws RTXException {
		ModelService ms = service.getManager().getModelService();
		VirtualEntityTable table = new VirtualEntityTable(entityId, sessionContext, service);
		List roles = ms.getOutgoingRoleIds(entityId);
		// Walks a copy of the given list, so nothing done here changes the caller's list.
		for (Iterator it = new ArrayList(objects).iterator(); it.hasNext();) {
			Object object = it.next();
			table.remove(object);
			for (Iterator r = roles.iterator(); r.hasNext();) {
				String roleId = (String) r.next();
				// Turned into a List, the type deleteObjects takes, and kept after the disconnects
				// below so the cascade still knows which objects were linked.
				List connected = new ArrayList(table.getConnectedObjects(object, roleId));
				for (Iterator c = connected.iterator(); c.hasNext();) {
					table.disconnect(object, c.next(), roleId);
				}
				// The cascade runs on the target entity's table. For example, deleting an order
				// with a cascadeDelete role to its lines first unlinks the lines, then deletes
				// them, and in turn walks their own outgoing roles.
				if (isCascadeDeleteRole(roleId) && !connected.isEmpty()) {
					deleteObjects(ms.getRoleProperty(roleId, "target"), connected, sessionContext);
				}
			}
		}
	}

	/**
	 * Sets the properties whose parameters the context holds: attributes from
	 * "&lt;unit id&gt;.&lt;attribute id&gt;" (a BLOB's name from "..._name"), roles with maxCard "1"
	 * to the target whose key the "&lt;unit id&gt;.&lt;role id&gt;.&lt;key attribute id&gt;"
	 * parameters give (no target found: the role is emptied).
	 */
	public void modify(String entityId, Object object, VirtualProperty[] properties, Map operationContext,
			Map sessionContext) throws RTXException {
		VirtualEntityTable table = new VirtualEntityTable(entityId, sessionContext, service);
		// Parameter names start with the service id and a dot; for service "u1" and attribute "a2"
		// the key is "u1.a2".
		String prefix = service.getId() + ".";
		for (int i = 0; i < properties.length; i++) {
			if (properties[i] instanceof VirtualProperty.AttributeProperty) {
				VirtualProperty.AttributeProperty p = (VirtualProperty.AttributeProperty) properties[i];
				// An absent parameter leaves the property as it is; a present one whose value is
				// null clears it.
				if (!operationContext.containsKey(prefix + p.id)) {
					continue;
				}
				Object value = BeanHelper.asObject(operationContext.get(prefix + p.id));
				if (p.blob) {
					RTXBLOBData blob = BLOBHelper.getRTXBLOBData(value, service.getManager());
					BeanHelper.setBeanProperty(object, p.fieldName, blob, service);
				} else {
					String s = BeanHelper.asString(value);
					// Non-BLOB values go through BeanHelper.asString, then ConvertUtils to the
					// attribute's Java type; a null string stores null.
					BeanHelper.setBeanProperty(object, p.fieldName, s == null ? null : ConvertUtils.convert(s, p.type), service);
				}
			} else {
				VirtualProperty.RoleProperty p = (VirtualProperty.RoleProperty) properties[i];
				Map key = new HashMap();
				boolean given = false;
				for (Iterator it = p.getTargetKeyProperties().iterator(); it.hasNext();) {
					VirtualProperty.AttributeProperty k = (VirtualProperty.AttributeProperty) it.next();
					String name = prefix + p.id + "." + k.id;
					// The role counts as given if any key parameter is present, even one with a
					// null value; such key attributes stay out of the key map.
					given |= operationContext.containsKey(name);
					String s = BeanHelper.asString(operationContext.get(name));
					if (s != null) {
						key.put(k.fieldName, ConvertUtils.convert(s, k.type));
					}
				}
				if (!given) {
					continue;
				}
				// All current links are dropped before the new target is looked up. If the key
				// parameters are present but all null, the key is empty, findByKey returns null,
				// and the role ends up empty.
				for (Iterator it = table.getConnectedObjects(object, p.id).iterator(); it.hasNext();) {
					table.disconnect(object, it.next(), p.id);
				}
				Object target = new VirtualEntityTable(p.targetEntityId, sessionContext, service).findByKey(key);
				if (target != null) {
					table.connect(object, target, p.id);
				}
			}
		}
	}
}
