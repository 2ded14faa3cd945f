/*
 * Extends the generic paste context with the id rules of web project models. New ids of units and
 * sub-units take the prefix their type defines in the units model; other elements fall back to the
 * id provider's rule for their type. Static helpers support a change of unit ids: they build the
 * unit/sub-unit name path, spot and rewrite layout links derived from a unit's id, and collect the
 * ids that link parameter names may start with. A cache indexes a whole document by id for that
 * last step.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.IDPrefixComponentType;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

/**
 * Clipboard context of pastes into a web project model.
 */
public final class WRClipboardContext extends MFAbstractClipboardContext {

	/** The kind of id prefix that a unit type gives its units. */
	public static final IDPrefixComponentType UNIT = new IDPrefixComponentType() {
		// The two kinds are told apart by identity; toString only gives them a readable name.
		public String toString() {
			return "UNIT";
		}
	};

	/** The kind of id prefix that a sub-unit type gives its sub-units. */
	public static final IDPrefixComponentType SUB_UNIT = new IDPrefixComponentType() {
		public String toString() {
			return "SUB_UNIT";
		}
	};

	public WRClipboardContext(Set<ClipboardElement> copiedElemSet, IMFRootElement targetRootElement,
			IMFElement mainTargetElem, int x, int y, boolean hasCursorLocation, boolean translateCoordinates,
			boolean excludeExternalConnections, Map<String, String> initOldId2newIdMap, IProject project) {
		// Every argument goes to the base context unchanged, and this class adds no state of its
		// own.
		super(copiedElemSet, targetRootElement, mainTargetElem, x, y, hasCursorLocation, translateCoordinates,
				excludeExternalConnections, initOldId2newIdMap, project);
	}

	/**
	 * The units whose link parameters are named after the elements they refer to as well (a module
	 * instance after the collectors of its module, a job unit after its job).
	 */
	public static final List<String> TAGS_WITH_TOTAL_REFS = Collections.unmodifiableList(Arrays.asList(
			"ModuleInstanceUnit", "InitJobUnit"));

	/**
	 * The prefixes of units and sub-units come from their types, which the units model defines;
	 * elements without such a type keep the ids of the model's id provider (null here).
	 */
	protected IdPrefixInfo computeIdPrefix(String subUnitPath, IProject[] referencedProjects) {
		// The path is the name path built with updatePathToUnit, e.g. "EntryUnit/Field".
		Pair<String, IDPrefixComponentType> prefix = getIdPrefix(subUnitPath, referencedProjects);
		// No prefix gives null, which computeNewId takes as the sign to use the id provider's
		// type-based rule.
		return prefix != null ? new IdPrefixInfo(prefix.first, prefix.second) : null;
	}

	/**
	 * The first free id under the parent with the prefix of the element's unit or sub-unit type, else with the one the
	 * model's id provider gives its type.
	 */
	protected String computeNewId(IdPrefixInfo idPrefixInfo, IMFElement elem, String parentId, Set<String> usedIds) {
		// Both branches ask the id provider for the first free id under the parent while skipping
		// usedIds, so ids already taken in this paste are not handed out twice. Only the seed
		// differs: the prefix string or the element's public type.
		return idPrefixInfo != null ? getIdProvider().getFirstFreeId(parentId, idPrefixInfo.idPrefix, usedIds, true).idValue
				: getIdProvider().getFirstFreeId(parentId, elem.getPublicType(), usedIds, true).idValue;
	}

	/**
	 * The id prefix of the unit type (a path of one name, e.g. "EntryUnit") or sub-unit type (e.g.
	 * "EntryUnit/Field") the path names, with its kind; null if the units model has no such type
	 * or it gives no prefix.
	 */
	public static Pair<String, IDPrefixComponentType> getIdPrefix(String subUnitPath, IProject[] referencedProjects) {
		if (StringUtils.isBlank(subUnitPath)) {
			return null;
		}
		String prefix;
		IDPrefixComponentType kind;
		// A single name without '/' is a unit type. Any '/' means a sub-unit, looked up by its
		// whole name path.
		if (subUnitPath.indexOf('/') < 0) {
			IUnitType unitType = UnitsPlugin.getUnitModel().getUnitType(subUnitPath, referencedProjects);
			prefix = unitType != null ? unitType.getIdPrefix() : null;
			kind = UNIT;
		} else {
			ISubUnitType subUnitType = UnitsPlugin.getUnitModel().getSubUnitTypeByNamePath(subUnitPath, referencedProjects);
			prefix = subUnitType != null ? subUnitType.getIdPrefix() : null;
			kind = SUB_UNIT;
		}
		// An empty prefix from the type is treated like a missing type, so callers never get an
		// empty prefix.
		return StringUtils.isEmpty(prefix) ? null : new Pair<String, IDPrefixComponentType>(prefix, kind);
	}

	/** The path of names from the unit down to the new element (its name alone for a unit). */
	public static String updatePathToUnit(String pathToUnit, Element newElem) {
		// The unit starts from an empty path and gives "EntryUnit"; a Field child then gives
		// "EntryUnit/Field". Qualified names keep any namespace prefix.
		return StringUtils.isEmpty(pathToUnit) ? newElem.getQualifiedName() : pathToUnit + "/" + newElem.getQualifiedName();
	}

	/**
	 * Whether a layout link is one that the unit with the old id adds when it is expanded: its
	 * link names no element and is the unit's id followed by '.' or '#'.
	 */
	public static boolean isAutoExpandedLink(IMFElement layoutLink, String oldUnitId) {
		// The separator after the id matters: with old id "enu1", "enu1.x" matches but "enu10.x"
		// does not. A link that is itself an element id never counts.
		String link = layoutLink.valueOf("@link");
		return layoutLink instanceof ILayoutLink && layoutLink.getElementById(link) == null
				&& (link.startsWith(oldUnitId + ".") || link.startsWith(oldUnitId + "#"));
	}

	/** The layout link's value and the value it takes when the unit's id changes. */
	public static Pair<String, String> linkValues(ILayoutLink layoutLink, String oldUnitId, String newUnitId) {
		String link = layoutLink.valueOf("@link");
		// Expects the link to start with oldUnitId, as isAutoExpandedLink checks. The suffix is
		// kept: "enu1.x" with new id "enu3" gives ("enu1.x", "enu3.x").
		return new Pair<String, String>(link, newUnitId + link.substring(oldUnitId.length()));
	}

	/**
	 * The ids that link parameter names of the unit may start with ("cau1.oid"): those of the unit
	 * and its descendants.
	 */
	public static String[] getIdsArrayForLinkParamReplace(Element unit) {
		// Passing a null cache lets the other overload build an index only when the unit has a
		// TAGS_WITH_TOTAL_REFS tag.
		return getIdsArrayForLinkParamReplace(Collections.singleton(unit), null);
	}

	/**
	 * The same for several units; for units of TAGS_WITH_TOTAL_REFS also the ids of the elements
	 * they refer to and of their descendants. The cache (may be null) finds the referred elements.
	 */
	public static String[] getIdsArrayForLinkParamReplace(Set<Element> units, IdsArrayForLinkParamReplaceCache cache) {
		// The LinkedHashSet keeps first-seen order, each unit's id before those of its descendants
		// in document order. It also drops ids met twice, such as those of an element two units
		// refer to.
		Set<String> ids = new LinkedHashSet<String>();
		for (Element unit : units) {
			addIds(unit, ids);
			if (TAGS_WITH_TOTAL_REFS.contains(unit.getQualifiedName())) {
				// Without a cache, a new index of the unit's whole document is built for each such
				// unit, so callers with many units pass one shared cache.
				IdsArrayForLinkParamReplaceCache refs = cache != null ? cache : new IdsArrayForLinkParamReplaceCache(unit);
				for (Object attr : unit.attributes()) {
					Element referred = refs.getElementById(((Attribute) attr).getValue());
					// Every attribute whose value is an element id counts as a reference, except
					// the unit's own id, whose element would be the unit itself.
					if (referred != null && !"id".equals(((Attribute) attr).getName())) {
						addIds(referred, ids);
					}
				}
			}
		}
		return ids.toArray(new String[ids.size()]);
	}

	/**
	 * Walks in pre-order: the element's id first, then each child's subtree. Elements with an
	 * empty or missing id are skipped, but their children are still visited.
	 */
	private static void addIds(Element element, Set<String> ids) {
		String id = element.attributeValue("id");
		if (!StringUtils.isEmpty(id)) {
			ids.add(id);
		}
		for (Object child : element.elements()) {
			addIds((Element) child, ids);
		}
	}

	/** The elements of a model by id, read once for many units. */
	public static final class IdsArrayForLinkParamReplaceCache {
		/**
		 * Filled once by the constructor and not changed afterwards, so lookups need no further
		 * walk of the document.
		 */
		private final Map<String, Element> elementsById = new HashMap<String, Element>();

		public IdsArrayForLinkParamReplaceCache(IMFRootElement rootElement) {
			// The root must be an MFElement so its DOM element can be read; the index then covers
			// that element's whole document.
			this(((MFElement) rootElement).getDOMElement());
		}

		IdsArrayForLinkParamReplaceCache(Element anyElement) {
			// A detached element, with no document, is indexed from itself downwards only.
			Element root = anyElement.getDocument() != null ? anyElement.getDocument().getRootElement() : anyElement;
			register(root);
		}

		private void register(Element element) {
			String id = element.attributeValue("id");
			if (!StringUtils.isEmpty(id)) {
				// When two elements share an id, the later one in document order replaces the
				// earlier.
				elementsById.put(id, element);
			}
			for (Object child : element.elements()) {
				register((Element) child);
			}
		}

		Element getElementById(String id) {
			// Gives null when no indexed element has the id.
			return elementsById.get(id);
		}
	}
}
