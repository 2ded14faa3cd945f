/*
 * Maps web-model elements to their definitions in the unit model held by UnitsPlugin, always
 * looking only in the projects referenced by the element's root. getUnitPropertyHolder chooses the
 * lookup by element kind: a unit by its qualified element name, a sub-unit by its name path, or a
 * service data provider by its @type. getCommonUnitPropertyHolder applies that lookup across a
 * selection. The remaining methods list the unit types and unit projects a web project uses,
 * collect type holders by property type, read a unit project's Bundle-ClassPath, and compute the
 * roles and sort attribute ids that property values may name. All methods are static and share no
 * state.
 */
package com.cyderex.ide.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitModel;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitPropertyHolder;
import com.cyderex.ide.units.core.IUnitType;

/**
 * Finds the unit definitions (the unit projects' unit types, read by the unit model) behind the
 * units, sub-units and service data providers of a web model. A unit is named by its element
 * name; a sub-unit by its name path, the unit's name followed by the element names down to it
 * ("EntryUnit/Field").
 */
public class UnitHelper {

	/**
	 * Only static methods are offered, so no instance is ever made.
	 */
	private UnitHelper() {
	}

	private static IProject[] getReferencedProjects(IMFElement elem) {
		IMFRootElement root = elem.getRootElement();
		// An element without a root element yields null projects, which the unit model lookups
		// receive as they are.
		return root != null ? MFPlugin.getDefault().getReferencedProjects(root) : null;
	}

	/** The unit type of a unit; null for any other element or an unknown type. */
	public static IUnitType getUnitType(IMFElement elem) {
		if (!(elem instanceof IUnit)) {
			return null;
		}
		// The unit's own element name is used as the type name for the lookup.
		return UnitsPlugin.getUnitModel().getUnitType(elem.getQName().getQualifiedName(), getReferencedProjects(elem));
	}

	public static ISubUnitType getSubUnitType(IMFElement subUnit) {
		// A null path means the element is not inside a unit, so there is no type to find.
		String path = getNamePath(subUnit);
		if (path == null) {
			return null;
		}
		return UnitsPlugin.getUnitModel().getSubUnitTypeByNamePath(path, getReferencedProjects(subUnit));
	}

	public static IServiceDataProviderType getServiceDataProviderType(IServiceDataProvider provider) {
		// The provider's @type attribute names its type.
		return getServiceDataProviderType(provider.valueOf("@type"), getReferencedProjects(provider));
	}

	public static IServiceDataProviderType getServiceDataProviderType(String type, IProject[] referencedProjects) {
		return UnitsPlugin.getUnitModel().getServiceDataProviderType(type, referencedProjects);
	}

	/** The type of a unit, sub-unit or service data provider; null for other elements. */
	public static IUnitPropertyHolder getUnitPropertyHolder(IMFElement elem) {
		if (elem instanceof IUnit) {
			return getUnitType(elem);
		} else if (elem instanceof ISubUnit) {
			return getSubUnitType(elem);
		} else if (elem instanceof IServiceDataProvider) {
			return getServiceDataProviderType((IServiceDataProvider) elem);
		}
		return null;
	}

	/**
	 * The type shared by all the elements (null when they differ) and whether their units are
	 * content units (null when they differ or are not in a units container); null for no elements.
	 */
	public static Pair<IUnitPropertyHolder, Boolean> getCommonUnitPropertyHolder(List<? extends IMFElement> models) {
		if (models == null || models.isEmpty()) {
			return null;
		}
		// The first element seeds both results, and the loop then clears each one on the first
		// mismatch. Holders are compared by identity. For units under ContentUnits, ContentUnits
		// and OperationUnits, the results TRUE, TRUE, FALSE give a content of null.
		IUnitPropertyHolder holder = getUnitPropertyHolder(models.get(0));
		Boolean content = isContent(models.get(0));
		for (IMFElement model : models) {
			if (holder != getUnitPropertyHolder(model)) {
				holder = null;
			}
			// Once content is null it stays null, and it starts as null when the first element is
			// not directly in a units container.
			if (content != null && !content.equals(isContent(model))) {
				content = null;
			}
		}
		return Pair.of(holder, content);
	}

	/**
	 * The answer depends only on the immediate parent's kind.
	 */
	private static Boolean isContent(IMFElement elem) {
		IMFElement parent = elem.getParentElement();
		if (parent instanceof IContentUnits) {
			return Boolean.TRUE;
		} else if (parent instanceof IOperationUnits) {
			return Boolean.FALSE;
		}
		return null;
	}

	/**
	 * A unit type by its name ("EntryUnit") or a sub-unit type by its name path ("EntryUnit/Field"),
	 * as the kind the caller takes.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IUnitPropertyHolder> T getTypeByName(String name, IProject[] referencedProjects) {
		IUnitModel unitModel = UnitsPlugin.getUnitModel();
		// A slash marks a name path, so "EntryUnit/Field" goes to the sub-unit lookup and
		// "EntryUnit" to the unit lookup. The cast is unchecked: a caller expecting the wrong kind
		// gets a ClassCastException at its own assignment.
		if (name.indexOf('/') >= 0) {
			return (T) unitModel.getSubUnitTypeByNamePath(name, referencedProjects);
		}
		return (T) unitModel.getUnitType(name, referencedProjects);
	}

	/** The element name that a type's elements have in the web model. */
	public static String getQualifiedName(IUnitPropertyHolder holder) {
		if (holder instanceof IUnitType) {
			// Unit types give their name, sub-unit types their element name, and every service
			// data provider type the same fixed name.
			return ((IUnitType) holder).getName();
		} else if (holder instanceof ISubUnitType) {
			return ((ISubUnitType) holder).getElementName();
		} else if (holder instanceof IServiceDataProviderType) {
			return IServiceDataProvider.QUALIFIED_NAME;
		}
		return null;
	}

	public static IUnit getAncestorUnit(IMFElement elem) {
		// The element itself is checked first. The result is null when no ancestor is a unit.
		while (elem != null && !(elem instanceof IUnit)) {
			elem = elem.getParentElement();
		}
		return (IUnit) elem;
	}

	/** The element names from the enclosing unit down to the element; null outside a unit. */
	public static String getNamePath(IMFElement elem) {
		StringBuilder path = new StringBuilder();
		while (elem != null) {
			// The path is built from the element upward by prepending each name. The "/" is
			// inserted only after confirming the element is not the unit, so there is never a
			// leading slash. For a Field inside an EntryUnit the steps are "Field", then "/Field",
			// then "EntryUnit/Field".
			path.insert(0, elem.getQName().getQualifiedName());
			if (elem instanceof IUnit) {
				return path.toString();
			}
			path.insert(0, '/');
			elem = elem.getParentElement();
		}
		// The root was reached without meeting a unit.
		return null;
	}

	/** The same for a DOM element: the unit is the element held by a ContentUnits or OperationUnits. */
	public static String getNamePath(Element elem) {
		StringBuilder path = new StringBuilder();
		while (elem != null) {
			path.insert(0, elem.getQualifiedName());
			Element parent = elem.getParent();
			// DOM elements carry no IUnit type, so the unit is recognised by its parent's name. A
			// direct child of ContentUnits yields only its own name.
			if (parent != null && (IContentUnits.QUALIFIED_NAME.equals(parent.getQualifiedName())
					|| IOperationUnits.QUALIFIED_NAME.equals(parent.getQualifiedName()))) {
				return path.toString();
			}
			path.insert(0, '/');
			elem = parent;
		}
		return null;
	}

	/** The unit types of which the project has units. */
	public static Set<IUnitType> getReferencedUnitTypes(IWebProject project) {
		IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(project);
		Set<IUnitType> unitTypes = new LinkedHashSet<IUnitType>();
		for (IUnitProject unitProject : UnitsPlugin.getUnitModel().getUnitProjects(referencedProjects)) {
			for (IUnitType unitType : unitProject.getUnitTypes()) {
				// A type counts when the project has at least one element with its name. The
				// LinkedHashSet keeps the unit model's order and drops repeats.
				if (!project.getElementsByQName(unitType.getName()).isEmpty()) {
					unitTypes.add(unitType);
				}
			}
		}
		return unitTypes;
	}

	/** The unit projects that define the unit types the project uses. */
	public static List<IUnitProject> getReferencedUnitProjects(IWebProject project) {
		Set<IUnitProject> unitProjects = new LinkedHashSet<IUnitProject>();
		for (IUnitType unitType : getReferencedUnitTypes(project)) {
			// Each unit type's parent is taken as its unit project. The set keeps one entry per
			// project even when several of its types are used.
			unitProjects.add((IUnitProject) unitType.getParent());
		}
		return new ArrayList<IUnitProject>(unitProjects);
	}

	/** The existing libraries that the unit project's manifest lists in its Bundle-ClassPath. */
	public static List<File> getClassPathFiles(IUnitProject unitProject) {
		List<File> files = new ArrayList<File>();
		// The manifest and every class path entry are resolved against the unit project's absolute
		// directory.
		File dir = new File(unitProject.getAbsolutePath());
		File manifestFile = new File(dir, "META-INF/MANIFEST.MF");
		// Without a manifest file the list is empty.
		if (!manifestFile.isFile()) {
			return files;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(manifestFile);
			String classPath = new Manifest(in).getMainAttributes().getValue("Bundle-ClassPath");
			// A missing header becomes "" and so yields no entries. Entries are comma separated
			// and trimmed; "." (the project directory itself) and paths that do not exist are left
			// out. For example, "., lib/a.jar, lib/b.jar" gives only the existing jars.
			for (String entry : StringUtils.split(StringUtils.defaultString(classPath), ',')) {
				File file = new File(dir, entry.trim());
				if (!".".equals(entry.trim()) && file.exists()) {
					files.add(file);
				}
			}
		} catch (IOException e) {
			// an unreadable manifest lists no libraries
		} finally {
			// This runs whether or not reading succeeded, and closeQuietly tolerates a stream that
			// was never opened.
			IOUtils.closeQuietly(in);
		}
		return files;
	}

	/** Every unit, sub-unit and service data provider type with properties of the given type. */
	public static Map<IUnitPropertyHolder, Collection<IUnitProperty>> getUnitProperyHoldersByPropertyType(
			IUnitProperty.Type type, IProject[] referencedProjects) {
		Map<IUnitPropertyHolder, Collection<IUnitProperty>> result = new LinkedHashMap<IUnitPropertyHolder, Collection<IUnitProperty>>();
		for (IUnitProject unitProject : UnitsPlugin.getUnitModel().getUnitProjects(referencedProjects)) {
			for (IUnitType unitType : unitProject.getUnitTypes()) {
				// Every unit type and each of its service data provider types is visited, each
				// together with its sub-unit types.
				addHolders(unitType, type, result);
				for (IServiceDataProviderType providerType : unitType.getServiceDataProviderTypes()) {
					addHolders(providerType, type, result);
				}
			}
		}
		// Holders without matching properties are dropped only after the traversal, because
		// addHolders relies on their keys to avoid visiting a holder twice.
		result.values().removeIf(Collection::isEmpty);
		return result;
	}

	private static void addHolders(IUnitPropertyHolder holder, IUnitProperty.Type type,
			Map<IUnitPropertyHolder, Collection<IUnitProperty>> result) {
		// A holder already present, for instance a sub-unit type reached from two parents, is not
		// visited again, which also keeps the recursion finite.
		if (result.containsKey(holder)) {
			return;
		}
		// The holder is stored before its sub-unit types are visited, so a sub-unit type that
		// leads back to it is skipped.
		result.put(holder, holder.getProperties(type));
		for (ISubUnitType subUnitType : holder.getSubUnitTypes()) {
			addHolders(subUnitType, type, result);
		}
	}

	/** The roles a chain of roles can go on with from the entity: its own and inherited outgoing roles. */
	public static List<IRelationshipRole> getAvailableRolesForChain(IEntity entity) {
		return DataModelHelper.getAllOutgoingRelationshipRoles(entity);
	}

	/**
	 * The roles a relationship role property of the element can name: the outgoing roles of the
	 * entity its sourceEntityIdExpr gives (of every entity without one), leading to the entity its
	 * targetEntityIdExpr gives, or to one of its sub-entities, when it has one; derived roles only
	 * if the property includes them.
	 */
	public static List<IRelationshipRole> getAvailableRoles(IWebMLElement model, IUnitProperty unitProp) {
		IEntity source = getEntity(model, unitProp.get("sourceEntityIdExpr"));
		IEntity target = getEntity(model, unitProp.get("targetEntityIdExpr"));
		// Only the exact text "true" turns derived roles on.
		boolean includeDerived = "true".equals(unitProp.get("includeDerived"));
		List<IEntity> sources = new ArrayList<IEntity>();
		if (source != null) {
			sources.add(source);
		} else if (model.getRootElement() instanceof IWebProject && ((IWebProject) model.getRootElement()).getDataModel() != null) {
			sources.addAll(((IWebProject) model.getRootElement()).getDataModel().getEntityList());
		}
		// A null targets list means any target entity is accepted. Sub-entities are included, so a
		// role leading to a sub-entity of the target also qualifies.
		List<IEntity> targets = target != null ? DataModelHelper.getSubEntitiesAndSelf(target) : null;
		List<IRelationshipRole> roles = new ArrayList<IRelationshipRole>();
		for (IEntity entity : sources) {
			for (IRelationshipRole role : DataModelHelper.getAllOutgoingRelationshipRoles(entity)) {
				// The contains check keeps a role reached from several source entities only once,
				// in the order it was first found.
				if ((targets == null || targets.contains(DataModelHelper.getTargetEntity(role)))
						&& (includeDerived || !DataModelHelper.isDerived(role)) && !roles.contains(role)) {
					roles.add(role);
				}
			}
		}
		return roles;
	}

	private static IEntity getEntity(IMFElement model, String entityIdExpr) {
		if (StringUtils.isBlank(entityIdExpr)) {
			return null;
		}
		// The expression is wrapped in the XPath id() function, so its result is read as id text
		// and evaluated against the model element.
		IMFElement entity = model.selectSingleElement("id(" + entityIdExpr + ")");
		return entity instanceof IEntity ? (IEntity) entity : null;
	}

	/**
	 * The ids of the attributes a sort attributes property can name: those the attributeIdsExpr
	 * selects (elements, or a text of ids), else those of the entity the entityIdExpr gives and of
	 * its ancestors.
	 */
	public static Set<String> getValidSortAttributeRefs(IMFElement model, String entityIdExpr, String attributeIdsExpr) {
		Set<String> refs = new LinkedHashSet<String>();
		if (!StringUtils.isBlank(attributeIdsExpr)) {
			// The expression is first evaluated as an element selection, and each selected
			// element's @id is taken.
			for (IMFElement attribute : model.<IMFElement> selectElements(attributeIdsExpr)) {
				refs.add(attribute.valueOf("@id"));
			}
			// If no elements were selected, the expression's string value is split on whitespace,
			// so "att1 att2" gives att1 and att2.
			if (refs.isEmpty()) {
				for (String id : StringUtils.split(model.valueOf(attributeIdsExpr))) {
					refs.add(id);
				}
			}
			// Once an attribute expression is given, entityIdExpr is ignored even if no ids were
			// found.
			return refs;
		}
		IEntity entity = getEntity(model, entityIdExpr);
		if (entity != null) {
			// Ancestors are included, so inherited attributes are valid references too.
			for (IEntity e : DataModelHelper.getAncestorEntitiesAndSelf(entity)) {
				for (IAttribute attribute : e.getAttributeList()) {
					refs.add(attribute.valueOf("@id"));
				}
			}
		}
		return refs;
	}
}
