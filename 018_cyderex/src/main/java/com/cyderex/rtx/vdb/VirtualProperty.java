/*
 * Describes, from the model, the attributes and roles of a virtual entity that
 * VirtualEntityHelper.modify fills from parameters. The factory methods read the model service
 * once per property. An attribute records its bean field, its Java type and whether it is a BLOB;
 * a role records its bean field, its target entity and the target's key attributes, which modify
 * uses to find the target.
 */
package com.cyderex.rtx.vdb;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.ModelService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A property of a virtual entity that a modify unit sets: an attribute (parameter
 * "&lt;unit id&gt;.&lt;attribute id&gt;", for a BLOB also "..._name") or a role with maxCard "1"
 * (parameters "&lt;unit id&gt;.&lt;role id&gt;.&lt;target key attribute id&gt;").
 */
public abstract class VirtualProperty {

	public final String id;

	public final String fieldName;

	VirtualProperty(String id, String fieldName) {
		this.id = id;
		this.fieldName = fieldName;
	}

	public static class AttributeProperty extends VirtualProperty {

		public final boolean blob;

		public final Class type;

		AttributeProperty(String id, ModelService ms) {
			super(id, ms.getAttributeFieldName(id));
			// Case-insensitive match on the model's type property; attributes of any other type
			// are converted with ConvertUtils in modify.
			this.blob = "blob".equalsIgnoreCase(ms.getAttributeProperty(id, "type"));
			this.type = ms.getAttributeJavaType(id);
		}
	}

	public static class RoleProperty extends VirtualProperty {

		public final String targetEntityId;

		private final List targetKeyProperties = new ArrayList();

		RoleProperty(String id, ModelService ms) {
			super(id, ms.getRoleFieldName(id));
			this.targetEntityId = ms.getRoleProperty(id, "target");
			// One AttributeProperty per key attribute of the target, in the order the model gives
			// them; their ids name the key parameters.
			for (Iterator it = ms.getKeyAttributeIds(targetEntityId).iterator(); it.hasNext();) {
				targetKeyProperties.add(new AttributeProperty((String) it.next(), ms));
			}
		}

		/**
		 * Returns the internal list itself, not a copy.
		 */
		public List getTargetKeyProperties() {
			return targetKeyProperties;
		}
	}

	public static AttributeProperty createAttributeProperty(String attributeId, RTXService service) throws RTXException {
		return new AttributeProperty(attributeId, service.getManager().getModelService());
	}

	public static RoleProperty createRoleProperty(String roleId, RTXService service) throws RTXException {
		return new RoleProperty(roleId, service.getManager().getModelService());
	}
}
