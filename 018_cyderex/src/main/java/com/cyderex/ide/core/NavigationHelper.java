/*
 * Builds a tree of the attributes reachable from an entity and turns references back into
 * attribute infos. The root container holds an entity, inner containers hold relationship roles
 * with their target entities, and NavigatedAttributeInfo leaves hold attributes. Children are
 * built lazily on the first getChildren call. A to-many flag is passed down from any role whose
 * maxCard is not "1", so only attributes behind such a role get aggregates.
 * getNavigatedAttributeInfo parses a reference with split, resolves each dot-separated id in the
 * model and rebuilds the same flags.
 */
package com.cyderex.ide.core;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Attributes reached from an entity: its own, and those of the entities its relationship roles
 * lead to. A reference to one is its id, prefixed by the ids of the roles it is reached through
 * and wrapped in an aggregate function when a role leads to many ("sum(role1.att2)").
 */
public final class NavigationHelper {

	/**
	 * The aggregate functions of a navigated attribute; SELF is the attribute itself.
	 */
	public enum Aggregate {
		/**
		 * SELF's value is "", so it has no function name and split skips it.
		 */
		SELF("", "Self"), COUNT("count", "Count"), SUM("sum", "Sum"), AVG("avg", "Average"), MAX("max", "Maximum"),
		MIN("min", "Minimum");

		public final String value;

		public final String label;

		private Aggregate(String value, String label) {
			this.value = value;
			this.label = label;
		}
	}

	/** The aggregates of an attribute that is not reached through a role to many. */
	public static final Aggregate[] AGGREGATE_TYPE_NONE = new Aggregate[0];

	/** The names of the aggregate functions, as they appear in references. */
	public static final String[] AGGREGATE_VALUES = new String[] { "count", "sum", "avg", "max", "min" };

	/**
	 * Aggregates for a non-numeric attribute behind a role to many; COUNT comes first, so it is
	 * the default.
	 */
	private static final Aggregate[] AGGREGATES_ANY_TYPE = new Aggregate[] { Aggregate.COUNT, Aggregate.MAX,
			Aggregate.MIN };

	/**
	 * Aggregates for integer, float and decimal attributes behind a role to many; COUNT is also
	 * their default.
	 */
	private static final Aggregate[] AGGREGATES_NUMERIC = new Aggregate[] { Aggregate.COUNT, Aggregate.SUM,
			Aggregate.AVG, Aggregate.MAX, Aggregate.MIN };

	/**
	 * Only nested types and static members; never instantiated.
	 */
	private NavigationHelper() {
	}

	/**
	 * A node of the tree of reachable attributes.
	 */
	public interface INavigatedAttributeInfo {

		/** The reference: role ids then the attribute id, separated by dots. */
		String getId();

		/** The attribute, or the role of a role node. */
		IWebMLElement getElement();

		INavigatedAttributeInfo getParent();

		List<INavigatedAttributeInfo> getChildren();

		/** Whether the attribute is reached through roles. */
		boolean isImported();
	}

	/**
	 * The root of the tree (an entity) or a role node: its children are the attributes of its
	 * entity and, when asked, the roles leaving it.
	 */
	public static class NavigatedAttributeInfoContainer implements INavigatedAttributeInfo {
		/**
		 * Null at the root, whose role is also null.
		 */
		private final NavigatedAttributeInfoContainer parent;
		private final IRelationshipRole role;
		private final IEntity entity;
		private final boolean includeDerived;
		private final boolean withRoles;
		/**
		 * True once any role on the path from the root has a maxCard other than "1".
		 */
		private final boolean toMany;
		/**
		 * Null until the first getChildren call, then cached; later changes to the model are not
		 * reflected.
		 */
		private List<INavigatedAttributeInfo> children;

		NavigatedAttributeInfoContainer(NavigatedAttributeInfoContainer parent, IRelationshipRole role, IEntity entity,
				boolean includeDerived, boolean withRoles, boolean toMany) {
			this.parent = parent;
			this.role = role;
			this.entity = entity;
			this.includeDerived = includeDerived;
			this.withRoles = withRoles;
			this.toMany = toMany;
		}

		public String getId() {
			// The root's id is "", a role directly under the root has its role id, and deeper
			// roles append with a dot, e.g. roles r1 then r2 give "r1.r2".
			return role == null ? "" : parent.getId().equals("") ? role.valueOf("@id") : parent.getId() + '.'
					+ role.valueOf("@id");
		}

		public IWebMLElement getElement() {
			return role != null ? role : entity;
		}

		public INavigatedAttributeInfo getParent() {
			return parent;
		}

		public boolean isImported() {
			return role != null;
		}

		public List<INavigatedAttributeInfo> getChildren() {
			if (children == null) {
				children = new ArrayList<INavigatedAttributeInfo>();
				if (entity != null) {
					// Attribute ids are prefixed with this container's path, e.g. "r1.a1" under
					// role r1 and plain "a1" at the root.
					String prefix = getId().equals("") ? "" : getId() + '.';
					for (IAttribute attr : entity.getAllAttributeList()) {
						// Derived attributes are skipped unless includeDerived is set.
						if (includeDerived || !attr.isDerived()) {
							// Attributes under a role are marked imported and inherit the
							// container's to-many flag.
							children.add(new NavigatedAttributeInfo(this, prefix + attr.valueOf("@id"), attr,
									role != null, toMany));
						}
					}
					// Each role child is built with withRoles true, so navigation continues
					// through every level; because building is lazy, cyclic relationships only
					// grow the tree as far as it is traversed.
					if (withRoles) {
						for (IRelationshipRole r : DataModelHelper.getAllOutgoingRelationshipRoles(entity)) {
							// A maxCard of anything but exactly "1", including a missing value,
							// makes this branch to-many, and the flag never resets deeper down.
							children.add(new NavigatedAttributeInfoContainer(this, r, DataModelHelper.getTargetEntity(r),
									includeDerived, true, toMany || !"1".equals(r.valueOf("@maxCard"))));
						}
					}
				}
			}
			return children;
		}
	}

	/**
	 * An attribute reached from an entity, with the aggregate applied to it.
	 */
	public static class NavigatedAttributeInfo implements INavigatedAttributeInfo {
		private final INavigatedAttributeInfo parent;
		private final String id;
		private final IAttribute attribute;
		private final boolean imported;
		/**
		 * Mutable, unlike the other fields, so an editor can change the chosen aggregate.
		 */
		private Aggregate aggregate;

		/** The id of the attribute itself. */
		public final String attributeId;

		/** The id of the entity of the attribute. */
		public final String entityId;

		/** The position of the attribute in its entity. */
		public final int index;

		/** The path of names that leads to the attribute ("Role.Attribute"). */
		public final String text;

		/** The aggregates the attribute can take (none unless a role to many leads to it). */
		public final Aggregate[] availableAggregates;

		/**
		 * An attribute of the entity itself.
		 */
		public NavigatedAttributeInfo(IAttribute attribute, boolean imported) {
			// No parent and to-many false, so the attribute gets no aggregates and SELF as its
			// aggregate.
			this(null, attribute.valueOf("@id"), attribute, imported, false);
		}

		NavigatedAttributeInfo(INavigatedAttributeInfo parent, String id, IAttribute attribute, boolean imported,
				boolean toMany) {
			this.parent = parent;
			this.id = id;
			this.attribute = attribute;
			this.imported = imported;
			this.attributeId = attribute.valueOf("@id");
			IMFElement entity = attribute.getParentElement();
			this.entityId = entity != null ? entity.valueOf("@id") : "";
			// The position counts within getAttributeList of the parent entity; it is -1 when the
			// parent is not an entity or the attribute is not in that list.
			this.index = entity instanceof IEntity ? ((IEntity) entity).getAttributeList().indexOf(attribute) : -1;
			List<String> names = new ArrayList<String>();
			// Each dot-separated id is looked up in the model and shown by its name, falling back
			// to the id when the element is missing or unnamed. For example, "r1.a1" with names
			// Orders and Total gives "Orders.Total".
			for (String part : StringUtils.split(id, '.')) {
				IMFElement elem = attribute.getElementById(part);
				names.add(elem != null ? StringUtils.defaultIfEmpty(elem.valueOf("@name"), part) : part);
			}
			this.text = StringUtils.join(names, '.');
			if (!toMany) {
				this.availableAggregates = AGGREGATE_TYPE_NONE;
			} else if (Arrays.asList("integer", "float", "decimal").contains(attribute.valueOf("@type"))) {
				this.availableAggregates = AGGREGATES_NUMERIC;
			} else {
				this.availableAggregates = AGGREGATES_ANY_TYPE;
			}
			// Must run after availableAggregates is set, since the default is read from it.
			this.aggregate = getDefaultAggregate();
		}

		public String getId() {
			return id;
		}

		public IWebMLElement getElement() {
			return attribute;
		}

		public INavigatedAttributeInfo getParent() {
			return parent;
		}

		public List<INavigatedAttributeInfo> getChildren() {
			// A leaf returns a new empty list on each call.
			return new ArrayList<INavigatedAttributeInfo>();
		}

		public boolean isImported() {
			return imported;
		}

		public Aggregate getAggregate() {
			return aggregate;
		}

		public void setAggregate(Aggregate aggregate) {
			this.aggregate = aggregate;
		}

		/**
		 * The first available aggregate, or SELF when there is none.
		 */
		public Aggregate getDefaultAggregate() {
			// Whenever aggregates exist, this is COUNT, the first entry of both arrays.
			return availableAggregates.length > 0 ? availableAggregates[0] : Aggregate.SELF;
		}

		/**
		 * A detached copy (no parent) with the same aggregate.
		 */
		public NavigatedAttributeInfo getCopy() {
			// Having any available aggregates implies the original was to-many, so the copy
			// rebuilds the same aggregates; only the parent is dropped.
			NavigatedAttributeInfo copy = new NavigatedAttributeInfo(null, id, attribute, imported,
					availableAggregates.length > 0);
			copy.setAggregate(aggregate);
			return copy;
		}

		/**
		 * The reference and its aggregate: "sum(r1.a1)" gives ("r1.a1", SUM), "a1" gives ("a1", null).
		 */
		public static Pair<String, Aggregate> split(String reference) {
			// Checks each aggregate in declaration order. A reference matches when it starts with
			// the function name and "(" and ends with ")", e.g. "max(r1.a1)" gives ("r1.a1", MAX).
			for (Aggregate aggregate : Aggregate.values()) {
				String prefix = aggregate.value + '(';
				if (aggregate != Aggregate.SELF && reference.startsWith(prefix) && reference.endsWith(")")) {
					return new Pair<String, Aggregate>(reference.substring(prefix.length(), reference.length() - 1),
							aggregate);
				}
			}
			return new Pair<String, Aggregate>(reference, null);
		}

		/**
		 * The order of the data model: by entity id, then by position in the entity.
		 */
		public static int compareNaturalAttributeOrder(IAttribute attr1, IAttribute attr2) {
			NavigatedAttributeInfo info1 = new NavigatedAttributeInfo(attr1, false);
			NavigatedAttributeInfo info2 = new NavigatedAttributeInfo(attr2, false);
			// Entity ids are compared as strings, and the position difference breaks ties within
			// the same entity.
			int result = info1.entityId.compareTo(info2.entityId);
			return result != 0 ? result : info1.index - info2.index;
		}

		/**
		 * The attribute a reference names (null when it names none). With an entity and
		 * checkEntity, the reference must start from that entity (or one of its ancestors).
		 */
		public static NavigatedAttributeInfo getNavigatedAttributeInfo(IMFRootElement root, String reference,
				IEntity entity, boolean checkEntity) {
			if (StringUtils.isBlank(reference)) {
				return null;
			}
			Pair<String, Aggregate> pair = split(reference);
			// Without its aggregate, the reference's last part is the attribute id and any earlier
			// parts are role ids, in navigation order.
			String[] parts = StringUtils.split(pair.first, '.');
			IMFElement attribute = root.getElementById(parts[parts.length - 1]);
			if (!(attribute instanceof IAttribute)) {
				return null;
			}
			// Without roles, the reference starts from the attribute's own entity; with roles, the
			// start is set from the first role below.
			IEntity start = parts.length > 1 ? null : (IEntity) attribute.getParentElement();
			boolean toMany = false;
			for (int i = 0; i < parts.length - 1; i++) {
				IMFElement role = root.getElementById(parts[i]);
				if (!(role instanceof IRelationshipRole)) {
					return null;
				}
				if (i == 0) {
					start = DataModelHelper.getSourceEntity((IRelationshipRole) role);
				}
				// One role to many anywhere in the path makes the whole reference to-many.
				toMany |= !"1".equals(role.valueOf("@maxCard"));
			}
			// The check is skipped when entity or start is null. It passes when start is the
			// entity or one of its ancestors, or when the entity is a sub-entity of start.
			if (checkEntity && entity != null && start != null
					&& !DataModelHelper.getAncestorEntitiesAndSelf(entity).contains(start)
					&& !DataModelHelper.getSubEntitiesAndSelf(start).contains(entity)) {
				return null;
			}
			// A reference with roles is imported. An aggregate named in the reference is applied
			// as parsed; otherwise the default stays.
			NavigatedAttributeInfo info = new NavigatedAttributeInfo(null, pair.first, (IAttribute) attribute,
					parts.length > 1, toMany);
			if (pair.second != null) {
				info.setAggregate(pair.second);
			}
			return info;
		}

		/**
		 * The tree of the attributes reached from the entity: its attributes (derived ones only
		 * when asked) and, with roles when importing extra attributes is enabled, the roles leaving
		 * it, each leading to the attributes and roles of its target entity.
		 */
		public static NavigatedAttributeInfoContainer getNavigatedAttributeInfoContainer(IEntity entity,
				boolean includeDerived, boolean enabledImportExtraAttributes, boolean withRoles) {
			// Roles are listed only when both withRoles and enabledImportExtraAttributes are true;
			// the root starts as not to-many.
			return new NavigatedAttributeInfoContainer(null, null, entity, includeDerived, withRoles
					&& enabledImportExtraAttributes, false);
		}
	}
}
