/*
 * Wraps the given model elements in a newly created element and keeps references from elsewhere in
 * the model valid after those elements receive new ids. executionStarted and subExecutionStarted
 * record, before anything moves, which outside elements hold which old ids: the home page of the
 * top-level web view, link parameters, units pointing at modules or parameter collector units,
 * links pointing at collector units, and extension attributes on link source units. fixElements
 * then looks each recorded old id up in pasteOpInfo.oldId2newIdMap and queues a redo and an undo
 * SetAttributeMFOperation for each changed reference. fixElements reads fields that the two start
 * hooks fill, so it must run after them and before executionFinished, which nulls the fields.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.ui.commands.AbstractMFSurroundCommand;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.LinkParameterUpdateStrategy;
import com.cyderex.ide.core.operations.WRClipboardContext;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public class WebMLSurroundCommand extends AbstractMFSurroundCommand {

	/**
	 * Top-level web view above the parent of the new element. It may be null, and then the
	 * recorded home page id is empty.
	 */
	private IMFElement webView;
	private String oldHomePageId;
	/**
	 * One map per referencing attribute ("moduleId", "collectorUnit"). Each maps an old referenced
	 * id to the units whose attribute holds that id.
	 */
	private Set<ElementsByOldRefIdMap> elementsByOldRefIds;
	/**
	 * Maps each old id of an output, OK or KO collector unit to the links found through the
	 * linksCodeRef key for that id; fixElements rewrites their codeRef attribute.
	 */
	private Map<String, Set<IGenericLink>> linksByOldCollectorId;
	/**
	 * Link parameters outside the wrapped elements, each mapped to its sourceLinkParameter value,
	 * which names a link parameter inside them.
	 */
	private Map<ILinkParameter, String> linkParamsToFix;
	/**
	 * Units that are sources of links into the wrapped elements, mapped to (attribute name,
	 * id-list value) pairs captured before ids change.
	 */
	private Map<IWebMLElement, List<Pair<String, String>>> extPluginElemsToFix;

	/**
	 * Holds, for a single attribute name, which units referenced each old id at the start of
	 * execution.
	 */
	private static final class ElementsByOldRefIdMap {

		private Map<String, Set<IUnit>> elementsByOldRefId = new HashMap<String, Set<IUnit>>();

		public final String attributeName;

		private ElementsByOldRefIdMap(final String attributeName) {
			this.attributeName = attributeName;
		}

		/**
		 * Clears and drops the map; a second call finds null and does nothing.
		 */
		private void dispose() {
			if (elementsByOldRefId != null) {
				elementsByOldRefId.clear();
				elementsByOldRefId = null;
			}
		}

	}

	/**
	 * Creates a mapping between module instance module identifiers and the
	 * corresponding unit instances
	 */
	@SuppressWarnings("unchecked")
	private static final ElementsByOldRefIdMap createModuleInstanceUnitsByOldModuleId(IMFRootElement targetRootElement) {
		// Module ids are gathered from content, operation and hybrid modules into one set, so an
		// element returned by more than one query is visited once.
		ElementsByOldRefIdMap result = new ElementsByOldRefIdMap("moduleId");
		Set<IMFElement> modules = new HashSet<IMFElement>();
		modules.addAll(targetRootElement.getElementsByQName("ContentModule"));
		modules.addAll(targetRootElement.getElementsByQName("OperationModule"));
		modules.addAll(targetRootElement.getElementsByQName("HybridModule"));
		for (IMFElement module : modules) {
			String moduleId = module.valueOf("@id");
			// Each module id must occur only once; a second module with the same id fails the
			// assertion instead of merging unit sets.
			Assert.isTrue(result.elementsByOldRefId.get(moduleId) == null);
			Set<IUnit> units = new HashSet<IUnit>();
			// Uses the moduleIdRef XPath key to find elements referencing this id; only IUnit
			// results are kept.
			for (IMFElement elementToFix : module.selectElements("key('moduleIdRef','" + moduleId + "')")) {
				if (elementToFix instanceof IUnit) {
					units.add((IUnit) elementToFix);
				}
			}
			// An empty set is still stored, so a module with no referencing units costs nothing
			// later but is listed.
			result.elementsByOldRefId.put(moduleId, units);
		}
		return result;
	}

	/**
	 * Same scheme as for modules, keyed by parameter collector unit id through the
	 * parameterCollectorUnitRef key, for units whose collectorUnit attribute is rewritten.
	 */
	@SuppressWarnings("unchecked")
	private static final ElementsByOldRefIdMap createJumpUnitsByOldParameterCollectorUnitId(IMFRootElement targetRootElement) {
		ElementsByOldRefIdMap result = new ElementsByOldRefIdMap("collectorUnit");
		Set<IMFElement> parameterCollectorUnits = new HashSet<IMFElement>();
		parameterCollectorUnits.addAll(targetRootElement.getElementsByQName("ParameterCollectorUnit"));
		for (IMFElement parameterCollectorUnit : parameterCollectorUnits) {
			String parameterCollectorUnitId = parameterCollectorUnit.valueOf("@id");
			Assert.isTrue(result.elementsByOldRefId.get(parameterCollectorUnitId) == null);
			Set<IUnit> units = new HashSet<IUnit>();
			for (IMFElement elementToFix : parameterCollectorUnit
					.selectElements("key('parameterCollectorUnitRef','" + parameterCollectorUnitId + "')")) {
				if (elementToFix instanceof IUnit) {
					units.add((IUnit) elementToFix);
				}
			}
			result.elementsByOldRefId.put(parameterCollectorUnitId, units);
		}
		return result;
	}

	/**
	 * Adds one map per referencing attribute; the HashSet imposes no order between them.
	 */
	private static final void fillElementsByOldRefIdMaps(final Set<ElementsByOldRefIdMap> elementsByOldRefIds,
			final IMFRootElement targetRootElement) {
		elementsByOldRefIds.add(createModuleInstanceUnitsByOldModuleId(targetRootElement));
		elementsByOldRefIds.add(createJumpUnitsByOldParameterCollectorUnitId(targetRootElement));
	}

	/**
	 * Passes all arguments unchanged to the base command; the raw Class cast only loosens the
	 * generic type for that call.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public WebMLSurroundCommand(Class<? extends IMFElement> publicType, String label, String namePrefix,
			IMFRootElement targetRootElement, ClipboardElementSet clipboardElementSet, List<IMFElement> elems,
			IMFElement parentNewElem, String modelId) {
		super((Class) publicType, label, namePrefix, targetRootElement, clipboardElementSet, elems, parentNewElem,
				modelId);
	}

	/**
	 * Takes the snapshot while every reference still holds its old id; after the move the old
	 * values could no longer be read from the model.
	 */
	@SuppressWarnings("unchecked")
	protected void executionStarted(List<IMFElement> elems) {
		// store references
		webView = WebModelHelper.getTopLevelWebView(getParentNewElem());
		oldHomePageId = webView != null ? webView.valueOf("@homePage") : "";
		// Computed from the elements before they move, since it compares their descendants' ids
		// with references outside them.
		linkParamsToFix = getLinkParametersToFix(elems);
		// store module instance units and jump units
		elementsByOldRefIds = new HashSet<ElementsByOldRefIdMap>();
		fillElementsByOldRefIdMaps(elementsByOldRefIds, getTargetRootElement());
		// store links referencing collector units
		linksByOldCollectorId = new HashMap<String, Set<IGenericLink>>();
		Set<IMFElement> collectors = new HashSet<IMFElement>();
		collectors.addAll(getTargetRootElement().getElementsByQName("OutputCollectorUnit"));
		collectors.addAll(getTargetRootElement().getElementsByQName("OKCollectorUnit"));
		collectors.addAll(getTargetRootElement().getElementsByQName("KOCollectorUnit"));
		for (IMFElement collector : collectors) {
			String collectorId = collector.valueOf("@id");
			// A collector id must appear only once among the three collector kinds.
			Assert.isTrue(linksByOldCollectorId.get(collectorId) == null);
			Set<IGenericLink> links = new HashSet<IGenericLink>();
			for (IMFElement elementToFix : collector
					.selectElements("key('linksCodeRef','" + collectorId + "')")) {
				if (elementToFix instanceof IGenericLink) {
					links.add((IGenericLink) elementToFix);
				}
			}
			linksByOldCollectorId.put(collectorId, links);
		}
	}

	/**
	 * Releases every snapshot after the base class finishes, so a later run starts from fresh
	 * state.
	 */
	@Override
	protected void executionFinished() {
		super.executionFinished();
		webView = null;
		oldHomePageId = null;
		linkParamsToFix = null;
		extPluginElemsToFix = null;
		if (elementsByOldRefIds != null) {
			for (ElementsByOldRefIdMap map : elementsByOldRefIds) {
				// A failing dispose is logged and the loop goes on with the remaining maps.
				try {
					map.dispose();
				} catch (Throwable e) {
					WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
				}
			}
			elementsByOldRefIds.clear();
			elementsByOldRefIds = null;
		}
		if (linksByOldCollectorId != null) {
			linksByOldCollectorId.clear();
			linksByOldCollectorId = null;
		}
	}

	/**
	 * Marks the recorded link parameters through disableDelete; subExecutionFinished calls
	 * enableDelete on the same key set, so the two must stay paired.
	 */
	protected void subExecutionStarted(List<IMFElement> elems) {
		LinkParameterUpdateStrategy.disableDelete(linkParamsToFix.keySet());
		// Filled here, not in executionStarted; fixElements reads it without a null check, so it
		// must not run before this.
		extPluginElemsToFix = getExtPluginElemsToFix(elems);
	}

	protected void subExecutionFinished() {
		LinkParameterUpdateStrategy.enableDelete(linkParamsToFix.keySet());
	}

	/**
	 * For every element of the tags in TAGS_WITH_TOTAL_REFS, collects the parameters of all its
	 * incoming and outgoing links (plain, OK and KO) and its ids array, and publishes both under
	 * fixed keys in params.
	 */
	@SuppressWarnings("unchecked")
	protected void fillParams(Map<String, Object> params, IMFRootElement targetRootElement) {

		// collect information and build cache for link parameter updates

		Map<String, String[]> moduleAndJobUnitId2DescIdsMap = new HashMap<String, String[]>();
		Set<ILinkParameter> moduleAndJobUnitLinkParameters = new HashSet<ILinkParameter>();
		List<IMFElement> unitTempList = new ArrayList<IMFElement>();
		for (String tag : WRClipboardContext.TAGS_WITH_TOTAL_REFS) {
			unitTempList.addAll(targetRootElement.getElementsByQName(tag));
		}
		
		// One cache is built per call and shared by all units in the loop below.
		WRClipboardContext.IdsArrayForLinkParamReplaceCache cache = new WRClipboardContext.IdsArrayForLinkParamReplaceCache(targetRootElement);
		
		for (IMFElement unitTemp : unitTempList) {
			IUnit unit = (IUnit) unitTemp;
			Set<IGenericLink> links = new HashSet<IGenericLink>();
			links.addAll(unit.getIncomingLinkList());
			links.addAll(unit.getIncomingOKLinkList());
			links.addAll(unit.getIncomingKOLinkList());
			links.addAll(unit.getOutgoingLinkList());
			links.addAll(unit.getOutgoingOKLinkList());
			links.addAll(unit.getOutgoingKOLinkList());
			for (IGenericLink link : links) moduleAndJobUnitLinkParameters.addAll(link.getLinkParameterList());
			// Each unit is passed alone as a singleton DOM element, so its array is computed only
			// for that unit.
			String[] idsArray = WRClipboardContext.getIdsArrayForLinkParamReplace(Collections.singleton(((MFElement)unit).getDOMElement()),cache);
			String unitId = unit.valueOf("@id");
			moduleAndJobUnitId2DescIdsMap.put(unitId, idsArray);
		}
		params.put("moduleAndJobUnitId2DescIdsMap", moduleAndJobUnitId2DescIdsMap);
		params.put("moduleAndJobUnitLinkParameters", moduleAndJobUnitLinkParameters);
	}

	/**
	 * Operation groups get transaction="true" and areas get landmark="true"; every new element,
	 * whatever its type, receives an OperationUnits child.
	 */
	@Override
	protected IMFElement createNewElement(Class<? extends IMFElement> publicType, String modelId,
			IMFIdProvider.FirstFreeId id) {
		IMFElement newElem = super.createNewElement(publicType, modelId, id);
		if (newElem instanceof IOperationGroup) {
			setAttribute(newElem, "transaction", "true");
		} else if (newElem instanceof IArea) {
			setAttribute(newElem, "landmark", "true");
		}
		addChild(createElement(IOperationUnits.class, getModelId()), newElem, null);
		return newElem;
	}

	/**
	 * A new landmark area has its id appended to the parent's landmarks list before the base
	 * create operations run.
	 */
	@Override
	protected void executeCreateOps(SurroundOperations surroundOperations, IMFElement newElem) {
		if (newElem instanceof IArea && "true".equals(newElem.valueOf("@landmark"))) {
			IMFElement parentNewElem = getParentNewElem();
			String oldValue = parentNewElem.valueOf("@landmarks");
			// For example, landmarks "a1 a2" and id "a3" give "a1 a2 a3"; an empty list gives "
			// a3", trimmed to "a3".
			String newValue = (oldValue + ' ' + newElem.valueOf("@id")).trim();
			surroundOperations.redoCreateOp.add(new SetAttributeMFOperation(parentNewElem, "landmarks", newValue,
					rootElem));
			// Undo operations are inserted at the front so they run in reverse order of the redo
			// list.
			surroundOperations.undoCreateOp.add(0, new SetAttributeMFOperation(parentNewElem, "landmarks", oldValue,
					rootElem));
		}
		super.executeCreateOps(surroundOperations, newElem);
	}

	@SuppressWarnings("unchecked")
	protected void fixElements(PasteOperationInfo pasteOpInfo, SurroundOperations surroundOperations,
			IMFRootElement targetRootElement) {
		// Each recorded id list is rewritten through computeNewValue with the generic separators,
		// for example "l1 l2" with l1 renamed to l9 gives "l9 l2".
		for (IWebMLElement elem : extPluginElemsToFix.keySet()) {
			List<Pair<String, String>> attrList = extPluginElemsToFix.get(elem);
			if (attrList != null && !attrList.isEmpty()) {
				for (Pair<String, String> p : attrList) {
					String attrName = p.first;
					String oldIdRefs = p.second;
					String newIdRefs = MFAbstractClipboardContext.computeNewValue(oldIdRefs,
							WRClipboardContext.GENERIC_IDREF_SEPERATORS, pasteOpInfo.oldId2newIdMap);
					// Attributes whose value is unchanged produce no operation pair.
					if (!oldIdRefs.equals(newIdRefs)) {
						surroundOperations.redoPasteOp
								.add(new SetAttributeMFOperation(elem, attrName, newIdRefs, rootElem));
						surroundOperations.undoPasteOp.add(0, new SetAttributeMFOperation(elem, attrName, oldIdRefs,
								rootElem));
					}
				}
			}
		}
		if (elementsByOldRefIds != null) {
			for (ElementsByOldRefIdMap map : elementsByOldRefIds) {
				for (Map.Entry<String, Set<IUnit>> entry : map.elementsByOldRefId.entrySet()) {
					String oldRefId = entry.getKey();
					// A missing or empty mapping keeps the old id, so no operation is added; with
					// oldId2newIdMap {"m1"->"m7"}, units holding m1 get a redo to m7 and an undo
					// back to m1.
					String newRefId = StringUtils.defaultIfEmpty(pasteOpInfo.oldId2newIdMap.get(oldRefId),
							oldRefId);
					if (!oldRefId.equals(newRefId)) {
						for (IUnit unit : entry.getValue()) {
							// Units no longer attached to a root element are skipped.
							if (unit.getRootElement() != null) {
								surroundOperations.redoPasteOp.add(new SetAttributeMFOperation(unit, map.attributeName,
										newRefId, rootElem));
								surroundOperations.undoPasteOp.add(0, new SetAttributeMFOperation(unit,
										map.attributeName, oldRefId, rootElem));
							}
						}
					}
				}
			}
		}
		for (ILinkParameter param : linkParamsToFix.keySet()) {
			String oldSourceLinkParameterIdRef = linkParamsToFix.get(param);
			String newSourceLinkParameterIdRef = StringUtils.defaultIfEmpty(pasteOpInfo.oldId2newIdMap
					.get(oldSourceLinkParameterIdRef), oldSourceLinkParameterIdRef);
			if (!oldSourceLinkParameterIdRef.equals(newSourceLinkParameterIdRef)) {
				surroundOperations.redoPasteOp.add(new SetAttributeMFOperation(param, "sourceLinkParameter",
						newSourceLinkParameterIdRef, rootElem));
				surroundOperations.undoPasteOp.add(0, new SetAttributeMFOperation(param, "sourceLinkParameter",
						oldSourceLinkParameterIdRef, rootElem));
			}
		}
		// defaultString turns a missing mapping into an empty string, so the home page is changed
		// only when its id was remapped.
		String newHomePageId = StringUtils.defaultString(pasteOpInfo.oldId2newIdMap.get(oldHomePageId));
		if (!StringUtils.isBlank(newHomePageId)) {
			surroundOperations.redoPasteOp
					.add(new SetAttributeMFOperation(webView, "homePage", newHomePageId, rootElem));
			surroundOperations.undoPasteOp.add(0, new SetAttributeMFOperation(webView, "homePage", oldHomePageId,
					rootElem));
		}
		for (Map.Entry<String, Set<IGenericLink>> entry : linksByOldCollectorId.entrySet()) {
			String oldCollectorId = entry.getKey();
			String newCollectorId = StringUtils.defaultIfEmpty(pasteOpInfo.oldId2newIdMap.get(oldCollectorId),
					oldCollectorId);
			if (!oldCollectorId.equals(newCollectorId)) {
				for (IGenericLink link : entry.getValue()) {
					// As with units, links detached from the model are skipped.
					if (link.getRootElement() != null) {
						surroundOperations.redoPasteOp.add(new SetAttributeMFOperation(link, "codeRef", newCollectorId,
								rootElem));
						surroundOperations.undoPasteOp.add(0, new SetAttributeMFOperation(link, "codeRef",
								oldCollectorId, rootElem));
					}
				}
			}
		}
	}

	/**
	 * Finds link parameters outside the given elements whose sourceLinkParameter names a link
	 * parameter inside them, mapped to that value; the result is unmodifiable and empty for null
	 * or empty input.
	 */
	@SuppressWarnings("unchecked")
	public static final Map<ILinkParameter, String> getLinkParametersToFix(Collection<IMFElement> elems) {
		Map<ILinkParameter, String> res = new HashMap<ILinkParameter, String>();
		Set<ILinkParameter> paramSet = new HashSet<ILinkParameter>();
		if (elems != null && !elems.isEmpty()) {
			// find all link parameters outside the selected elements whose
			// sourceLinkParameter attribute points to params of links inside
			// the selected elements
			Set<String> linkParamsIds = new HashSet<String>();
			Set<String> ids = new HashSet<String>();
			Set<IGenericLink> outgoingLinks = new HashSet<IGenericLink>();
			for (IMFElement elem : elems) {
				// Each element is scanned together with all its descendants; elements without an
				// id are ignored.
				List<IMFElement> elems2 = new ArrayList<IMFElement>(elem.selectElements(".//*"));
				elems2.add(elem);
				for (IMFElement elem2 : elems2) {
					String id = elem2.valueOf("@id");
					if (!id.equals("")) {
						ids.add(id);
						if (elem2 instanceof IGenericLink) {
							outgoingLinks.add((IGenericLink) elem2);
						} else if (elem2 instanceof ILinkParameter) {
							linkParamsIds.add(id);
						}
					}
				}
			}
			// Links whose target id is among the collected ids stay inside the selection and are
			// dropped, leaving only links that lead out.
			for (Iterator<IGenericLink> i = outgoingLinks.iterator(); i.hasNext();) {
				IGenericLink link = i.next();
				if (ids.contains(link.valueOf("@to"))) {
					i.remove();
				}
			}
			for (IGenericLink link : outgoingLinks) {
				IWebMLElement tgElem = link.getTargetElement();
				if (tgElem != null) {
					// On each outside target, selects parameters of its Link, OKLink and KOLink
					// children that have a non-empty sourceLinkParameter.
					paramSet.addAll(tgElem
							.selectElements("*[self::Link|self::OKLink|self::KOLink]/LinkParameter[string(@sourceLinkParameter) != '']"));
				}
			}
			for (Iterator<ILinkParameter> i = paramSet.iterator(); i.hasNext();) {
				ILinkParameter param = i.next();
				String sourceLinkParameterValue = param.valueOf("@sourceLinkParameter");
				// Keeps only parameters whose source is a link parameter id collected from the
				// selection.
				if (!linkParamsIds.contains(sourceLinkParameterValue)) {
					i.remove();
				} else {
					res.put(param, sourceLinkParameterValue);
				}
			}
		}
		return Collections.unmodifiableMap(res);
	}

	/**
	 * Returns, for units outside the given elements that are sources of links into them and for
	 * those units' descendants, the non-empty ajax and linkOrder attribute values to rewrite
	 * later.
	 */
	@SuppressWarnings("unchecked")
	public static final Map<IWebMLElement, List<Pair<String, String>>> getExtPluginElemsToFix(Collection<IMFElement> elems) {
		Map<IWebMLElement, List<Pair<String, String>>> res = new HashMap<IWebMLElement, List<Pair<String, String>>>();
		if (elems != null && !elems.isEmpty()) {

			Set<IMFElement> links = new HashSet<IMFElement>();
			Set<IMFElement> allElements = new HashSet<IMFElement>();
			for (IMFElement elem : elems) {
				allElements.add(elem);
				allElements.addAll(elem.selectElements(".//*"));
			}

			for (IMFElement elem : allElements) {
				String elemId = elem.valueOf("@id");
				if (!elemId.equals("")) {
					// Gathers links arriving at any selected element or descendant through the
					// three incoming-link keys.
					links.addAll(elem.selectElements("key('incomingLinks','" + elemId + "')"));
					links.addAll(elem.selectElements("key('incomingOKLinks','" + elemId + "')"));
					links.addAll(elem.selectElements("key('incomingKOLinks','" + elemId + "')"));
				}
			}

			Set<IUnit> linkSrcs = new HashSet<IUnit>();
			for (IMFElement link : links) {
				IMFElement parent = link.getParentElement();
				// Only link parents that are units and lie outside the selection become sources;
				// the containment check avoids repeats.
				if (parent instanceof IUnit && !allElements.contains(parent) && !linkSrcs.contains(parent)) {
					linkSrcs.add((IUnit) parent);
				}
			}

			Set<IMFElement> parents = new HashSet<IMFElement>();
			for (IUnit parent : linkSrcs) {
				parents.add(parent);
				parents.addAll(parent.selectElements(".//*"));
			}

			for (IMFElement parent : parents) {

				List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
				// Content units contribute four attributes and sub-units two; other elements add
				// nothing.
				if (parent instanceof IContentUnit) {

					for (String attr : new String[] { "ajaxTooltipLink", "ajaxDragLink", "ajaxDropLink", "linkOrder" }) {
						String value = parent.valueOf('@' + attr);
						if (!value.equals("")) {
							list.add(new Pair<String, String>(attr, value));
						}
					}

				} else if (parent instanceof ISubUnit) {

					for (String attr : new String[] { "ajaxEventLink", "ajaxAutocompleteLink" }) {
						String value = parent.valueOf('@' + attr);
						if (!value.equals("")) {
							list.add(new Pair<String, String>(attr, value));
						}
					}

				}
				// Elements with no non-empty attribute are left out of the map.
				if (!list.isEmpty()) {
					res.put((IWebMLElement) parent, list);
				}
			}

		}
		return res;
	}

}
