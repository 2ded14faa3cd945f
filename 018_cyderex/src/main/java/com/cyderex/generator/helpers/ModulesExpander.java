/*
 * Expands each ModuleInstanceUnit that points at a HybridModule into that module's operation
 * groups, areas, pages, master pages and operation units, and then adds attributes to the expanded
 * elements. The replacer builds one ContextStepInfo per instance unit and registers it in the
 * shared mius map. The augmenters then read the element contexts built from those steps, and that
 * map, to set selection, security, protection, master-page, default/home and landmark attributes.
 * Per-module data is cached in the static ModuleInfo map, and child context trees are cached per
 * element id; the replacer's reset clears both. Problems found along the way are collected as
 * Error entries keyed by kind and id.
 */
package com.cyderex.generator.helpers;

import com.cyderex.generator.WRCache;
import com.cyderex.generator.expand.Context;
import com.cyderex.generator.expand.ContextStep;
import com.cyderex.generator.expand.ElementAugmenter;
import com.cyderex.generator.expand.ElementReplacer;
import com.cyderex.generator.expand.ExpandElement;
import com.cyderex.generator.expand.ExpandHelper;
import com.cyderex.generator.expand.GhostAttribute;
import com.cyderex.generator.expand.Pointer;
import com.cyderex.generator.expand.RealElement;
import com.cyderex.generator.expand.VirtualElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.NodeFilter;
import org.dom4j.QName;

class ModulesExpander extends ExpandHelper {

	private static final String TRUE = "true";
	private static final String FALSE = "false";
	/**
	 * Value written to and compared against the "_sel" attribute to mark an element as selected.
	 */
	private static final String SEL_VALUE = "t";

	private WRCache cache;
	/**
	 * Instance-unit steps keyed by their MIU id; the replacer fills it, and the default/home
	 * updater and landmark flattening look ids up in it.
	 */
	private Map<String, ContextStepInfo> mius = new HashMap<String, ContextStepInfo>();
	/**
	 * Child context trees already computed, keyed by the id of the real SiteView or Area element.
	 */
	private Map<String, Map<String, Set<String>>> contextTrees = new HashMap<String, Map<String,Set<String>>>();
	/**
	 * Steps of instance units whose "protected" attribute is "true"; filled by the replacer and
	 * emptied on reset.
	 */
	private Set<ContextStepInfo> protectedMius = new HashSet<ContextStepInfo>();
	/**
	 * Because Error equality uses only kind and id, a second report of the same kind for the same
	 * id is dropped.
	 */
	private Set<Error> errors = new HashSet<Error>(0);

	public ModulesExpander(WRCache cache) {
		this.cache = cache;
	}

	@Override
	protected Collection<ElementReplacer> createElementReplacers() {
		List<ElementReplacer> replacers = new ArrayList<ElementReplacer>();
		replacers.add(new ModuleUnitReplacer());
		return Collections.unmodifiableList(replacers);
	}
	@Override
	protected Collection<ElementAugmenter> createElementAugmenters() {
		List<ElementAugmenter> augmenters = new ArrayList<ElementAugmenter>();
		augmenters.add(new CommonAttributesUpdater());
		augmenters.add(new DefaultAndHomeUpdater());
		augmenters.add(new LandmarksUpdater());
		return Collections.unmodifiableList(augmenters);
	}

// ---- MODULE_INSTANCE_UNIT REPLACER IMPLEMENTATION ----

	private class ModuleUnitReplacer extends ElementReplacer {

		public ModuleUnitReplacer() {
			super("ModuleInstanceUnit");
		}

		@Override
		protected List<Replacement> provideReplacements(RealElement miu) {
			List<Replacement> replacements = new ArrayList<Replacement>();
			// A missing moduleId looks up the empty string; an id that resolves to nothing, or to
			// a non-HybridModule element, falls through to the null return.
			Element module = getById(miu.attributeValue("moduleId", ""));
			if (module != null && "HybridModule".equals(module.getName())) {
				ContextStepInfo info = new ContextStepInfo(miu, (RealElement) module);
				// The instance unit must sit in an OperationUnits element: the module's operation
				// units go back into that OperationUnits, while groups, areas, pages and master
				// pages go into its parent container.
				Element contOperations = (Element) miu.selectSingleNode("parent::OperationUnits");
				Element cont = contOperations.getParent();
				for (Element opGroup : (List<Element>) module.elements("OperationGroup"))
					replacements.add(makeReplacement(opGroup, info, cont));
				for (Element area : (List<Element>) module.elements("Area"))
					replacements.add(makeReplacement(area, info, cont));
				for (Element page : (List<Element>) module.elements("Page"))
					replacements.add(makeReplacement(page, info, cont));
				for (Element mPage : (List<Element>) module.elements("MasterPage"))
					replacements.add(makeReplacement(mPage, info, cont));
				for (Element opUnit : (List<Element>) module.element("OperationUnits").elements())
					replacements.add(makeReplacement(opUnit, info, contOperations));
				// Registered by MIU id so that defaultPage, homePage and landmark ids naming this
				// unit can later be resolved to its step.
				mius.put(info.miuId, info);
				if (info.isProtected)
					protectedMius.add(info);
				return replacements;
			}
			// No replacements are offered for units that do not reference a HybridModule.
			return null;
		}
		@Override
		protected void reset() {
			// The ModuleInfo cache is static, so it is cleared here together with the per-expander
			// maps and the error set.
			ModuleInfo.clear();
			mius.clear();
			contextTrees.clear();
			protectedMius.clear();
			errors.clear();
		}
		@Override
		protected void finish() {
			cache.optimize();
		}
	}

// ---- COMMON ATTRIBUTES UPDATER IMPLEMENTATION ----

	private class CommonAttributesUpdater extends ElementAugmenter {

		public CommonAttributesUpdater() {
			super((QName[]) null, (NodeFilter) null, false, true);
		}
		@Override
		protected List<GhostAttribute> provideAddedAttributes(ExpandElement elem) {
			List<GhostAttribute> attrs = new ArrayList<GhostAttribute>(6);
			boolean isSelected = false;
			boolean isSecure = false;
			boolean ignoreMasterPage = false; 
			Context context = elem.getContext();
			assert context != null;
			StringBuffer prefix = new StringBuffer(5 * context.size());
			// When several steps are protected, the last one in the context wins.
			int protectedContextIndex = -1; 
			for (int i = 0; i < context.size(); i++) {
				ContextStepInfo info = (ContextStepInfo) context.get(i);
				isSelected |= info.isSelected;
				isSecure |= info.isSecure;
				ignoreMasterPage |= info.ignoreMasterPage;
				if (info.isProtected)
					protectedContextIndex = i;
				prefix.append(info.miuId);
			}
			// The flag is written only when some step is selected and the element does not already
			// carry "_sel" equal to "t".
			if (isSelected && !SEL_VALUE.equals(elem.attributeValue("_sel")))
				attrs.add(makeAttribute("_sel", SEL_VALUE, elem));
			String elName = elem.getName();
			Element parent = elem.getParent();
			// Only pages, groups, areas and direct children of OperationUnits get the landmark,
			// protection, security and master-page attributes.
			if ("Page".equals(elName) || "OperationGroup".equals(elName) 
				|| "Area".equals(elName) || (parent != null && "OperationUnits".equals(parent.getName()))) {
				Pointer parentPointer = elem.getParentPointer();
				if (parentPointer != null) {
					// The first step of the parent pointer's context is the instance unit through
					// which this element was brought in; if that unit is not a landmark, any
					// landmark="true" copied from the module is turned off.
					ContextStepInfo entranceInfo = (ContextStepInfo) parentPointer.getContextSteps().first();
					if (entranceInfo.landmarks == null && TRUE.equals(elem.attributeValue("landmark")))
						attrs.add(makeAttribute("landmark", FALSE, elem));
				}
				if (protectedContextIndex >= 0) {
					// Builds the protected id by qualifying it with each earlier step in reverse
					// order, e.g. steps [A, B, C] with C protected give "C", then "C_B", then
					// "C_B.A".
					String protectedMiuId = ((ContextStepInfo) context.get(protectedContextIndex)).miuId;
					for (int j = protectedContextIndex - 1; j >= 0; j--)
						protectedMiuId = qualifyId((ContextStepInfo) context.get(j), protectedMiuId);
					attrs.add(makeAttribute("protectedMiuId", protectedMiuId, elem));
				}
				if (isSecure)
					attrs.add(makeAttribute("secure", TRUE, elem));
				// Pages default to ignoreMasterPage="true"; a virtual page whose real element does
				// not set it itself gets "false" if an enclosing chain of Area elements has a
				// non-blank "_mp".
				if (ignoreMasterPage && "Page".equals(elName)) {
					String value = TRUE;
					if (elem instanceof VirtualElement) {
						Element realElement = ((VirtualElement) elem).getRealElement();
						if (!TRUE.equals(realElement.attributeValue("ignoreMasterPage"))) {
							for (realElement = realElement.getParent(); realElement != null 
								&& "Area".equals(realElement.getName()); realElement = realElement.getParent()) {
								if (!StringUtils.isBlank(realElement.attributeValue("_mp"))) {
									value = FALSE;
									break;
								}
							}
						}
					}
					attrs.add(makeAttribute("ignoreMasterPage", value, elem));
				}
			}
			return attrs;
		}
	}

// ---- DEFAULT and HOME PAGE UPDATER IMPLEMENTATION ----

	private class DefaultAndHomeUpdater extends ElementAugmenter {

		public DefaultAndHomeUpdater() {
			super("Area|SiteView", null, true, true);
		}
		@Override
		protected List<GhostAttribute> provideAddedAttributes(ExpandElement elem) {
			String defaultPageId = elem.attributeValue("defaultPage");
			String homeId = elem.attributeValue("homePage");
			// Only ids that name a registered instance unit are rewritten; any other defaultPage
			// or homePage value is left as it is.
			ContextStepInfo defaultInfo = (defaultPageId != null) ? mius.get(defaultPageId) : null;
			ContextStepInfo homeInfo = (homeId != null) ? mius.get(homeId) : null;
			if (defaultInfo == null && homeInfo == null)
				return null;
			List<GhostAttribute> attrs = new ArrayList<GhostAttribute>(2);
			// The default page becomes the module's input collector id, qualified first by the
			// instance unit and then by the element's own context; without an input collector an
			// error is recorded and no attribute is added.
			if (defaultInfo != null) {
				if (defaultInfo.inputCollectorId == null){
					String msg = new StringBuilder("The Module Instance unit ")
						.append(getNameAndId(defaultInfo))
						.append(" has been marked as default operation but the input collector of the referenced hybrid module is missing.").toString();
					addError("DEFAULT_NO_IC", defaultInfo.miuId, msg);
				} else
					attrs.add(makeAttribute("defaultPage", qualifyId(elem.getContext(), qualifyId(defaultInfo, defaultInfo.inputCollectorId)), elem));
			}
			// Same rewrite as for the default page, applied to the homePage attribute.
			if (homeInfo != null) {
				if (homeInfo.inputCollectorId == null){
					String msg = new StringBuilder("The Module Instance unit ")
						.append(getNameAndId(homeInfo))
						.append(" has been marked as home operation but the input collector of the referenced hybrid module is missing.").toString();
					addError("HOME_NO_IC", homeInfo.miuId, msg);
				} else
					attrs.add(makeAttribute("homePage", qualifyId(elem.getContext(), qualifyId(homeInfo, homeInfo.inputCollectorId)), elem));
			}
			return attrs;
		}
	}

// -------- LANDMARK UPDATER IMPLEMENTATION --------

	private class LandmarksUpdater extends ElementAugmenter {

		public LandmarksUpdater() {
			super("SiteView|Area", null, true, true);
		}
		@Override
		protected List<GhostAttribute> provideAddedAttributes(ExpandElement elem) {
			// The tree maps a parent MIU id (null for top level) to the ids of instance units
			// expanded directly beneath it.
			Map<String, Set<String>> tree = getChildContextTree(elem);
			if (tree != null && !tree.isEmpty()) {
				// Landmark ids are space separated; each flattened id is qualified with this
				// element's context and re-joined with single spaces.
				String[] ids = StringUtils.split(elem.attributeValue("landmarks", "").trim());
				List<String> newIds = computeFlatLandmarks(ids, tree);
				if (newIds != null && !newIds.isEmpty()){
					StringBuffer sb = new StringBuffer((ids.length + 1) * 4);
					for (String newId : newIds) {
						sb.append(qualifyId(elem.getContext(), newId));
						sb.append(' ');
					}
					return Collections.singletonList(makeAttribute("landmarks", sb.toString().trim(), elem));
				}
			}
			return null;
		}
	}
	private Map<String, Set<String>> getChildContextTree(ExpandElement elem) {
		// Virtual elements share the tree of their real element, so the cache is keyed by the real
		// id.
		if (elem instanceof VirtualElement)
			elem = (ExpandElement) ((VirtualElement) elem).getRealElement();
		String id = elem.attributeValue("id");
		if (StringUtils.isBlank(id))
			return null;
		Map<String, Set<String>> m = contextTrees.get(id);
		if (m == null) {
			m = _getChildContextTree(elem);
			// Pointers under the element's OperationUnits child are merged in, and their child
			// sets are added to any set already stored under the same key.
			ExpandElement opUnits = (ExpandElement) elem.element("OperationUnits");
			Map<String, Set<String>> otherTree = (opUnits != null) ? _getChildContextTree(opUnits) : null;
			if (otherTree != null)
				for (Map.Entry<String, Set<String>> e : otherTree.entrySet()) {
					Set<String> s = m.get(e.getKey());
					if (s == null)
						m.put(e.getKey(), e.getValue());
					else
						s.addAll(e.getValue());
				}
			contextTrees.put(id, m);
		}
		return m;
	}
	private Map<String, Set<String>> _getChildContextTree(ExpandElement el) {
		Map<String, Set<String>> m = new HashMap<String, Set<String>>();
		// For a pointer with steps [M1, M2] this adds M1 under null and M2 under M1.
		List ptrs = el.getChildPointers();
		if (ptrs != null) 
			for (Iterator it = ptrs.iterator(); it.hasNext();) {
				Pointer p = (Pointer) it.next();
				Context steps = p.getContextSteps();
				if (steps != null)
					for (int i = 0; i < steps.size(); i++) {
						ContextStepInfo step = (ContextStepInfo) steps.get(i);
						String key = (i > 0) ? ((ContextStepInfo) steps.get(i - 1)).miuId : null;
						Set<String> s = m.get(key);
						if (s == null)
							m.put(key, s = new HashSet<String>());
						s.add(step.miuId);
					}
			}
		return m;
	}
	private List<String> computeFlatLandmarks(String[] landmarks, Map<String, Set<String>> tree) {
		return _computeFlatLandmarks(landmarks, null, tree);
	}
	private List<String> _computeFlatLandmarks(String[] landmarks, String key, Map<String, Set<String>> tree) {
		List<String> newIds = new ArrayList<String>();
		Set<String> children = tree.get(key);
		// With no instance units under this key the given ids are returned unchanged; this ends
		// the recursion.
		if (children == null || children.isEmpty()) {
			Collections.addAll(newIds, landmarks);
			return newIds;
		}
		// Copied so listed units can be removed, leaving only the ones the landmark list did not
		// mention.
		children = new HashSet<String>(children);
		// A listed id that is a child unit is replaced by its module's landmarks, flattened one
		// level deeper and qualified by that unit; a child unit that is not a landmark contributes
		// nothing. Other ids are kept as they are.
		for (String id : landmarks)
			if (children.contains(id)) {
				ContextStepInfo info = mius.get(id);
				if (info.landmarks != null)
					for (String childId : _computeFlatLandmarks(info.landmarks, id, tree))
						newIds.add(qualifyId(info, childId));
				children.remove(id);
			} else
				newIds.add(id);
		// Child units not named in the list still add their landmarks, after the listed ones; e.g.
		// ids ["p1"], children {m1}, m1 landmarks ["x"] give ["p1", "x_m1"].
		for (String id : children) {
			ContextStepInfo info = mius.get(id);
			if (info.landmarks != null)
				for (String childId : _computeFlatLandmarks(info.landmarks, id, tree))
					newIds.add(qualifyId(info, childId));
		}
		return newIds;
	}
	private String qualifyId(Context context, String id) {
		// Joins the string forms of the context steps with "."; an empty or blank result leaves
		// the id unqualified.
		String contextSuffix = StringUtils.join(context, ".");
		if (!StringUtils.isBlank(contextSuffix)) {
			// An id with "_" after its first character is taken as already qualified, so "." is
			// used: "ic_m1" becomes "ic_m1.m2", while "ic" becomes "ic_m2".
			if (id.indexOf("_") > 0)
				return id + "." + contextSuffix;
			else
				return id + "_" + contextSuffix;
		} else
			return id;
	}
	private String qualifyId(ContextStep info, String id) {
		// Single-step form: the suffix is the step's MIU id, and a null step or a blank id leaves
		// the id unchanged.
		String contextSuffix = info != null ?  info.miuId : null;
		if (!StringUtils.isBlank(contextSuffix)) {
			if (id.indexOf("_") > 0)
				return id + "." + contextSuffix;
			else
				return id + "_" + contextSuffix;
		} else
			return id;
	}

// -------- UTILITY --------

	private String getNameAndId(ContextStepInfo info) {
		// Formats a step for messages as 'name[id]', or 'id' when the name is blank.
		if (info == null)
			return "<NULL_ELEMENT>";
		if (StringUtils.isBlank(info.miuName))
			return new StringBuilder("'").append(info.miuId).append("'").toString();
		else
			return new StringBuilder("'").append(info.miuName).append("[").append(info.miuId).append("]'").toString();
	}
	private String getNameAndId(RealElement element) {
		if (element == null)
			return "<NULL_ELEMENT>";
		String name = element.attributeValue("name");
		String id = element.attributeValue("id");
		if (StringUtils.isBlank(name))
			return new StringBuilder("'").append(id).append("'").toString();
		else
			return new StringBuilder("'").append(name).append("[").append(id).append("]'").toString();
	}
	private ExpandElement getById(String id) {
		// The id index is read from the cache under "elementsById"; getRequired is expected to
		// supply it.
		return (ExpandElement) ((Map) cache.getRequired("elementsById")).get(id);
	}

// -------- PRIVATE CLASSES --------

	private class ContextStepInfo extends ContextStep {

		public final String miuName;
		public final boolean isSelected;
		public final String[] landmarks;
		public final boolean isSecure;
		public final boolean isProtected;
		public final boolean ignoreMasterPage;
		public final String inputCollectorId;
		public final Map<String, List<RealElement>> outLinksByCollectorId;

		public ContextStepInfo(RealElement miu, RealElement module) {
			// The step's identity is the instance unit's id, which becomes the mius key and the
			// qualifying suffix.
			super(miu.attributeValue("id"));
			ModuleInfo mInfo = ModuleInfo.get(module);
			miuName = miu.attributeValue("name");
			// Selected if either the instance unit or its module is marked selected.
			isSelected = SEL_VALUE.equals(miu.attributeValue("_sel")) || mInfo.isSelected;
			// Landmarks come from the module only when the unit itself is a landmark; null
			// otherwise, which the updaters read as "not a landmark".
			if (TRUE.equals(miu.attributeValue("landmark")))
				landmarks = mInfo.landmarks;
			else
				landmarks = null;
			isSecure = TRUE.equals(miu.attributeValue("secure"));
			isProtected = TRUE.equals(miu.attributeValue("protected"));
			ignoreMasterPage = TRUE.equals(miu.attributeValue("ignoreMasterPage"));
			inputCollectorId = mInfo.inputCollectorId;
			outLinksByCollectorId = new HashMap<String, List<RealElement>>();
			// Each outgoing link is assigned to an output collector of the module: OKLink to OK
			// collectors, KOLink to KO collectors, and Link to either kind.
			List<RealElement> outgoingLinks = miu.selectNodes("OKLink|KOLink|Link");
			for (RealElement link : outgoingLinks) {
				String codeRef = link.attributeValue("codeRef");
				String collectorId = null;
				Set<String> collIdsSet;  
				if (link.getName().equals("OKLink"))
					collIdsSet = mInfo.okCollectorsIds;
				else if (link.getName().equals("KOLink"))
					collIdsSet = mInfo.koCollectorsIds;
				else
					collIdsSet = mInfo.outCollectorsIds;
				// A single candidate collector is chosen whatever codeRef says; with several,
				// codeRef must name one of them exactly.
				if (collIdsSet.size() == 1) 
					collectorId = collIdsSet.iterator().next();
				else if (collIdsSet.contains(codeRef))
					collectorId = codeRef;
				// A link with no matching collector is reported and left out of the map.
				if (collectorId == null) {
					String label = link.getName().equals("KOLink") ? "KOCOllector" : "OKCOllector";
					String msg;
					if (StringUtils.isBlank(codeRef))
						msg = "The link 'Collector Code' property is not specified.";
					else
						msg = new StringBuilder("Unable to find ").append(label).append(" '").append(link.attributeValue("codeRef")).append("' for link ").append(getNameAndId(link)).append(".").toString();
					addError("OUTLINK_WRONG_OC", link.attributeValue("id"), msg);
					continue;
				}
				List<RealElement> list = outLinksByCollectorId.get(collectorId);
				if (list == null)
					outLinksByCollectorId.put(collectorId, list = new ArrayList<RealElement>());
				list.add(link);
			}
			// Reported in addition to any per-link errors when the module has no output collector
			// of either kind.
			if (mInfo.outCollectorsIds.isEmpty() && !outgoingLinks.isEmpty()){
				String msg = new StringBuilder("The Module Instance unit ")
					.append(getNameAndId(miu))
					.append(" has some outgoing links even if the referenced module has no output collectors.").toString();
				addError("OUTLINK_NO_OC", this.miuId, msg);
			}
		}
	}

	private static class ModuleInfo {

		/**
		 * Shared by every expander instance and keyed by module id, so a module is analysed once
		 * until clear is called.
		 */
		private final static Map<String, ModuleInfo> INSTANCES = new HashMap<String, ModuleInfo>();

		public final boolean isSelected;
		public final String[] landmarks;
		public final String inputCollectorId;
		public final Set<String> okCollectorsIds;
		public final Set<String> koCollectorsIds;
		public final Set<String> outCollectorsIds;

		private ModuleInfo(RealElement module) {
			// Compares against "t", the same value as SEL_VALUE.
			this.isSelected = "t".equals(module.attributeValue("_sel"));
			// A missing or blank landmarks attribute yields an empty array, never null.
			this.landmarks = StringUtils.split(module.attributeValue("landmarks", "").trim(), " ");
			// The first InputCollectorUnit found in a depth-first search is used; null when the
			// module has none.
			RealElement inputCollector = (RealElement) collectSingleUnit(module, "InputCollectorUnit");
			if (inputCollector != null)
				inputCollectorId = inputCollector.attributeValue("id");
			else
				inputCollectorId = null;
			// Each collector id goes into the OK or KO set and always into the combined set used
			// for plain links.
			Set<Element> outCollectors = collectUnits(module, "OKCollectorUnit|KOCollectorUnit");
			Set<String> okColIds = new HashSet<String>();
			Set<String> koColIds = new HashSet<String>();
			Set<String> outColIds = new HashSet<String>();
			for (Element col : outCollectors) {
				String colId = col.attributeValue("id");
				if (col.getName().equals("OKCollectorUnit"))
					okColIds.add(colId);
				else
					koColIds.add(colId);
				outColIds.add(colId);
			}
			okCollectorsIds = Collections.unmodifiableSet(okColIds);
			koCollectorsIds = Collections.unmodifiableSet(koColIds);
			outCollectorsIds = Collections.unmodifiableSet(outColIds);
		}
		public static ModuleInfo get(RealElement module) {
			String moduleId = module.attributeValue("id");
			ModuleInfo info = INSTANCES.get(moduleId);
			if (info == null) {
				info = new ModuleInfo(module);
				INSTANCES.put(moduleId, info);
			}
			return info;
		}
		public static void clear() {
			INSTANCES.clear();
		}
	}

	static class Error {

		private final String kind;
		private final String id;
		private final String message;

		public Error(String kind, String id, String message) {
			this.kind = kind;
			this.id = id;
			this.message = message;
		}
		public String getId() {
			return id;
		}
		public String getMessage() {
			return message;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof Error))
				return false;
			Error that = (Error) obj;
			// The message is ignored, so two errors with the same kind and id are equal.
			if (ObjectUtils.equals(kind, that.kind) && ObjectUtils.equals(id, that.id))
				return true;
			return false;
		}
		@Override
		public int hashCode() {
			// Consistent with equals: built only from kind and id.
			return ObjectUtils.hashCode(kind) ^ ObjectUtils.hashCode(id);
		}
	}
	
	/**
	 * The problems found since the replacements were last updated.
	 */
	public Set<Error> getErrors() {
		// Returns the live set, which later additions and reset alter.
		return errors;
	}

	private void addError(String kind, String id, String message) {
		errors.add(new Error(kind, id, message));
	}
	/**
	 * Checks direct children first, then searches the structural containers in document order;
	 * OperationUnits and ContentUnits are searched only one level deep.
	 */
	private static Element collectSingleUnit(Element parent, String tagName) {
		Element elem = parent.element(tagName);
		if (elem != null)
			return elem;
		if (!parent.getName().equals("OperationUnits") && !parent.getName().equals("ContentUnits")) {
			List<Element> children = parent.selectNodes("Page|Alternative|OperationGroup|Area|ContentUnits|OperationUnits");
			for (Element child : children) {
				Element unit = collectSingleUnit(child, tagName);
				if (unit != null)
					return unit;
			}
		}
		return null;
	}
	private static Set<Element> collectUnits(Element parent, String tagNames) {
		Set<Element> result = new HashSet<Element>();
		_collectUnits(parent, tagNames, result);
		return result;
	}
	@SuppressWarnings("unchecked")
	private static void _collectUnits(Element parent, String tagNames, Set<Element> result) {
		// Units directly under this element are collected, and the recursion stops at
		// OperationUnits and ContentUnits, as in collectSingleUnit.
		List<Element> elems = parent.selectNodes(tagNames);
		result.addAll(elems);
		if (parent.getName().equals("OperationUnits") || parent.getName().equals("ContentUnits"))
			return;
		List<Element> children = parent.selectNodes("Page|Alternative|OperationGroup|Area|ContentUnits|OperationUnits");
		for (Element child : children)
			_collectUnits(child, tagNames, result);
	}
}
