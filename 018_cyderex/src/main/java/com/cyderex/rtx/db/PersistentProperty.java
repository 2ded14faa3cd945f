/*
 * Holds, once per operation, what modify and the role methods of PersistentEntityHelper need to
 * write a property: the id, the bean property and the HibernateService of its database. The two
 * factories resolve the ids through the model service. A RoleProperty also builds an
 * AttributeProperty for each key attribute of its target, so that target keys can be read and
 * converted.
 */
package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.ModelService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A property of a model object that an operation writes: an attribute or a relationship
 * role, with the Hibernate service of its database.
 */
public abstract class PersistentProperty {

	/** The attribute or role id. */
	public final String id;

	/** The bean property. */
	public final String fieldName;

	/**
	 * The service of the database that holds the owning entity.
	 */
	public final HibernateService hbService;

	protected PersistentProperty(String id, String fieldName, HibernateService hbService) {
		this.id = id;
		this.fieldName = fieldName;
		this.hbService = hbService;
	}

	public static final class AttributeProperty extends PersistentProperty {

		/**
		 * The class that context values are converted to before being set.
		 */
		public final Class javaType;

		public final String type;

		/**
		 * True only for model type "blob", which sends writes to the BLOB storage.
		 */
		public final boolean blob;

		AttributeProperty(String id, String fieldName, HibernateService hbService, ModelService ms) {
			super(id, fieldName, hbService);
			this.type = ms.getAttributeProperty(id, "type");
			this.javaType = ms.getAttributeJavaType(id);
			this.blob = "blob".equals(type);
		}
	}

	public static final class RoleProperty extends PersistentProperty {

		public final String sourceEntityId;

		public final String targetEntityId;

		/** The bean property of the inverse role on the target, null if none. */
		public final String inverseFieldName;

		/**
		 * True only when the role's maxCard is "1".
		 */
		public final boolean toOne;

		/**
		 * Built once in the constructor, in the model's key order, which the key values passed to
		 * loadByKey follow.
		 */
		private final List targetKeyProperties;

		RoleProperty(String id, String fieldName, HibernateService hbService, ModelService ms, RTXService service)
				throws RTXException {
			super(id, fieldName, hbService);
			this.sourceEntityId = ms.getRoleProperty(id, "source");
			this.targetEntityId = ms.getRoleProperty(id, "target");
			String inverse = ms.getInverseRoleId(id);
			this.inverseFieldName = inverse == null ? null : ms.getRoleFieldName(inverse);
			this.toOne = "1".equals(ms.getRoleProperty(id, "maxCard"));
			targetKeyProperties = new ArrayList();
			for (Iterator it = ms.getKeyAttributeIds(targetEntityId).iterator(); it.hasNext();) {
				targetKeyProperties.add(createAttributeProperty((String) it.next(), service));
			}
		}

		/** The key attributes of the target entity. */
		public List getTargetKeyProperties() {
			return targetKeyProperties;
		}
	}

	/**
	 * The database comes from the first entity, in model order, whose attributes include the id;
	 * an id that belongs to no entity fails.
	 */
	public static AttributeProperty createAttributeProperty(String attributeId, RTXService service) throws RTXException {
		ModelService ms = service.getManager().getModelService();
		String entityId = null;
		for (Iterator it = ms.getEntityIds().iterator(); it.hasNext() && entityId == null;) {
			String e = (String) it.next();
			if (ms.getAttributeIds(e).contains(attributeId)) {
				entityId = e;
			}
		}
		if (entityId == null) {
			throw new RTXException("Unknown attribute '" + attributeId + "'");
		}
		return new AttributeProperty(attributeId, ms.getAttributeFieldName(attributeId),
				HibernateService.get(ms.getDatabaseId(entityId), service), ms);
	}

	/**
	 * An unknown role is detected by its missing source; the database is the one of the source
	 * entity.
	 */
	public static RoleProperty createRoleProperty(String roleId, RTXService service) throws RTXException {
		ModelService ms = service.getManager().getModelService();
		String source = ms.getRoleProperty(roleId, "source");
		if (source == null) {
			throw new RTXException("Unknown role '" + roleId + "'");
		}
		return new RoleProperty(roleId, ms.getRoleFieldName(roleId), HibernateService.get(ms.getDatabaseId(source), service),
				ms, service);
	}
}
