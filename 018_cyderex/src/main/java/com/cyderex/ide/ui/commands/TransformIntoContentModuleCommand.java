/*
 * Turns a selection of diagram elements into a new content module and puts a module instance unit
 * where they were. `ElementsCreator` first builds every new element off-model, together with the
 * id maps later steps use to retarget link parameters: the module (and a new module view when
 * needed), the instance unit, the input and output collector units with their sub-units, and the
 * cloned or new links. `internalExecute` then records paired redo/undo operations in five phases:
 * create, paste into module, collector links, delete, and post-update. It runs each redo list as
 * soon as it is built, because each phase depends on the previous one. `undo` replays the undo
 * lists in reverse phase order and `redo` replays the redo lists forward. Both guard on the shared
 * `operations` field, which is null before execution and after a failure.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.DefaultGraphicalConnectionEditPart;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.grid.AutoPlacer;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.core.operations.LinkParameterUpdateStrategy;
import com.cyderex.ide.core.operations.WRClipboardContext;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.wizards.TransformIntoContentModuleWizard;
import com.cyderex.ide.ui.wizards.TransformIntoModuleHelper;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * All wizard input is read once in the constructor, so `execute`, `undo` and `redo` work from the
 * values captured at that moment.
 */
public final class TransformIntoContentModuleCommand extends AbstractMFCommand {
	/**
	 * Link parameters whose `originalLinkParamId` attribute is cleared near the end of
	 * `internalExecute`; it is filled by the clone helpers it is handed to.
	 */
	private final Map<String, ILinkParameter> linkParametersToCleanOriginalLinkParamId = new HashMap<String, ILinkParameter>();
	/**
	 * Links whose `originalLinkId` attribute is cleared near the end of `internalExecute`; it is
	 * filled through `cloneLink`.
	 */
	private final Set<IGenericLink> linksToCleanOriginalLinkId= new HashSet<IGenericLink>();
	/**
	 * Module view settings: a non-blank "id" picks an existing view, otherwise "name" names a view
	 * that `ElementsCreator` creates.
	 */
	private final Map<String, Object> moduleViewValues;
	private final String moduleName;
	private final String moduleInstanceName;
	private final IWebProject targetRootElement;
	private final IMFIdProvider idProvider;
	private final IWebMLElement commonParentElement;

	/**
	 * Position given to the module instance unit's `gr:x` and `gr:y` in the original parent.
	 */
	private final Point moduleInstanceUnitLocation;
	/**
	 * Size of the moved figures: x places output collectors at x + 400, and y / 2 is the input
	 * collector's y.
	 */
	private final Point elementFiguresDim;
	private final MFMultiEditor multiEditor;
	/**
	 * Clipboard contents pasted into the new module; pasting re-ids them and yields the old-to-new
	 * id map.
	 */
	private final ClipboardElementSet clipboardElementSetIntoModule;
	/**
	 * Grid layout to paste into the module; when null, `ElementsCreator` creates a fresh 4x4 grid
	 * instead.
	 */
	private final ClipboardElementSet clipboardGridIntoModule;
	/**
	 * Elements being moved; they are queued for deletion after their copies are pasted, and `undo`
	 * reselects them.
	 */
	private final List<IMFElement> elements;

	/**
	 * Links entering the selection from outside; each one is retargeted to the module instance
	 * unit.
	 */
	private final Set<IGenericLink> allIncomingModuleLinks;
	/**
	 * Links leaving the selection; each is cloned twice, once from the instance unit and once into
	 * an output collector.
	 */
	private final List<IGenericLink> allOutgoingModuleLinks;
	private final List<TransformIntoModuleHelper.InputUnitInfo> inputUnits;
	private final List<TransformIntoModuleHelper.OutputUnitInfo> outputUnits;
	/**
	 * Units whose variables are rewired so that they read their parameter from the module instance
	 * unit.
	 */
	private final Map<IUnit, Set<IVariable>> variableToFix;
	private final TransformIntoModuleCouplingHelper helper;

	/**
	 * Accumulates old-to-new id pairs from both pastes and from the moved input-collector link
	 * parameters. Later steps use it to find the pasted parent of each output collector link and
	 * to rewrite grid id references.
	 */
	private final Map<String, String> oldId2newIdConverterMap = new HashMap<String, String>();
	/**
	 * Null until `internalExecute` runs, and reset to null after a failure, which makes `undo` and
	 * `redo` no-ops.
	 */
	private TransformIntoModuleCommandHelper.Operations operations;
	private IUnit moduleInstanceUnit;
	private IWebMLElement module;
	/**
	 * Collector units created by the last execution: the input collector when present, plus every
	 * output collector.
	 */
	private final Set<IUnit> collectorUnits = new HashSet<IUnit>();
	/**
	 * Bendpoint bookkeeping handed to `updateBendpoints` for every cloned outgoing and collector
	 * link.
	 */
	private Map<String, Integer> bendpointMap = new HashMap<String, Integer>();
	/**
	 * Element type created as the module; it is also the id type passed to the id provider.
	 */
	private final Class<? extends IMFElement> modulePublicType;

	/**
	 * `input.getParentElement()` must be non-null, because its web project supplies the id
	 * provider and the root element. Null names become empty strings.
	 */
	public TransformIntoContentModuleCommand(TransformIntoContentModuleWizard input, MFMultiEditor multiEditor,
			ClipboardElementSet clipboardElementSet, ClipboardElementSet clipboardGridIntoModule, String modelId) {
		super(modelId);
		setLabel("Transform into Content Module");
		modulePublicType = input.getModulePublicType();
		// Copied before wrapping, so later changes to the wizard's map are not seen here.
		this.moduleViewValues = Collections.unmodifiableMap(new HashMap<String, Object>(input.getModuleViewValues()));
		this.moduleName = StringUtils.defaultString(input.getModuleName());
		this.moduleInstanceName = StringUtils.defaultString(input.getModuleInstanceName());
		this.commonParentElement = input.getParentElement();
		this.targetRootElement = commonParentElement.getWebProject();
		this.idProvider = targetRootElement.getIdProvider();
		this.moduleInstanceUnitLocation = input.getModuleInstanceUnitLocation();
		this.elementFiguresDim = input.getElementFiguresDim();
		this.multiEditor = multiEditor;
		this.clipboardElementSetIntoModule = clipboardElementSet;
		this.clipboardGridIntoModule = clipboardGridIntoModule;
		// The elements and incoming links are copied into new collections. The outgoing links,
		// input units, output units and variables are only wrapped in read-only views.
		this.elements = Collections.unmodifiableList(new ArrayList<IMFElement>(input.getElements()));
		this.allIncomingModuleLinks = Collections.unmodifiableSet(new HashSet<IGenericLink>(input.getAllIncomingLinks()));
		this.allOutgoingModuleLinks = Collections.unmodifiableList(input.getAllOutgoingLinks());
		this.inputUnits = Collections.unmodifiableList(input.getAllInputUnits());
		this.outputUnits = Collections.unmodifiableList(input.getAllOutputUnits());
		this.variableToFix = Collections.unmodifiableMap(input.getVariableToFix());
		this.helper = input.getCouplingHelper();
	}

	/**
	 * Any failure is logged, the recorded operations are rolled back and the failure is rethrown,
	 * so a failed transformation is not treated as done. The DEBUG consistency check runs after
	 * the busy indicator ends.
	 */
	public void execute() {
		// Runs the whole transformation under a busy cursor; an exception thrown inside leaves
		// `showWhile` as a `RuntimeException`.
		BusyIndicator.showWhile(null, new Runnable() {
			public void run() {
				try {
					internalExecute();
					// Selects the new instance unit only after every phase succeeded.
					select(moduleInstanceUnit);
				} catch (Throwable e) {
					WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
					if (TransformIntoModuleCommandHelper.DEBUG) {
						e.printStackTrace();
					}
					// Rolls back whichever operations were recorded before the failure. The
					// `finally` block clears `operations` and closes the session even if the
					// rollback itself throws.
					try {
						undo();
					} finally {
						operations = null;
						endOperationSession();
					}
					// Rethrows so callers see the failure instead of a half-done command.
					throw new RuntimeException(e);
				}
			}
		});
		// The debug check runs only on success, because the catch block always rethrows.
		if (TransformIntoModuleCommandHelper.DEBUG) {
			TransformIntoModuleCommandHelper.checkResult(moduleInstanceUnit, module, helper.projectDir);
		}
	}
	
	private void internalExecute() {
		// The root must be set before any element or operation is created against it.
		setRootElement(targetRootElement);
		// A fresh operation set, so a later `undo` never mixes in operations from an earlier run.
		operations = new TransformIntoModuleCommandHelper.Operations();
		MFUpdater updater = targetRootElement.getModelUpdater();
		// Maps each link parameter whose `sourceLinkParameter` must be rewritten to its old id
		// reference; the rewrite happens after the paste.
		Map<ILinkParameter, String> linkParamsToFix = WebMLSurroundCommand.getLinkParametersToFix(elements);
		try {
			// Deletion of these parameters stays disabled while the transformation runs; the
			// `finally` block re-enables it even on failure.
			LinkParameterUpdateStrategy.disableDelete(linkParamsToFix.keySet());
			// For each element, pairs of (attribute name, old id references) that must be remapped
			// once the pasted ids are known.
			Map<IWebMLElement, List<Pair<String, String>>> extPluginElemsToFix = WebMLSurroundCommand.getExtPluginElemsToFix(elements);
			// Builds every new element and id map up front; nothing has been attached to the model
			// yet.
			ElementsCreator newElementsInfo = new ElementsCreator();
			collectorUnits.clear();
			if (newElementsInfo.inputCollectorUnit != null) {
				collectorUnits.add(newElementsInfo.inputCollectorUnit);
			}
			collectorUnits.addAll(newElementsInfo.outputCollectorUnits.values());
			Collection<IMFElement> createdElements = new HashSet<IMFElement>();
			this.module = newElementsInfo.module;

			List<IGenericLink> incomingLinksToModuleInstanceUnit = new ArrayList<IGenericLink>();
			// Each redo operation is appended and its undo counterpart is put at index 0, so undo
			// removes elements in reverse creation order. For example, the instance unit is
			// deleted before the module.
			Pair<AddChildMFOperation, DeleteMFOperation> createModuleOp = TransformIntoModuleCommandHelper.getCreateOperation(newElementsInfo.moduleToAdd, newElementsInfo.moduleToAddParent,
					targetRootElement);
			operations.redoCreateOp.add(createModuleOp.first);
			operations.undoCreateOp.add(0, createModuleOp.second);

			moduleInstanceUnit = newElementsInfo.moduleInstanceUnit;
			Pair<AddChildMFOperation, DeleteMFOperation> createModuleInstanceUnitOp = TransformIntoModuleCommandHelper.getCreateOperation(moduleInstanceUnit, newElementsInfo.moduleInstanceUnitParent,
				targetRootElement);
			operations.redoCreateOp.add(createModuleInstanceUnitOp.first);
			operations.undoCreateOp.add(0, createModuleInstanceUnitOp.second);

			// The input collector exists only when there is at least one input unit, so it gets a
			// create operation only in that case.
			if (newElementsInfo.inputCollectorUnit != null) {
				Pair<AddChildMFOperation, DeleteMFOperation> createInputCollectorOp = TransformIntoModuleCommandHelper.getCreateOperation(newElementsInfo.inputCollectorUnit, newElementsInfo.collectorsParent,
						targetRootElement);
				operations.redoCreateOp.add(createInputCollectorOp.first);
				operations.undoCreateOp.add(0, createInputCollectorOp.second);
			}
			for (IMFElement collectorUnit : newElementsInfo.outputCollectorUnits.values()) {
				Pair<AddChildMFOperation, DeleteMFOperation> createOutputCollectorOp = TransformIntoModuleCommandHelper.getCreateOperation(collectorUnit, newElementsInfo.collectorsParent,
						targetRootElement);
				operations.redoCreateOp.add(createOutputCollectorOp.first);
				operations.undoCreateOp.add(0, createOutputCollectorOp.second);
			}
			for (IGenericLink link : allIncomingModuleLinks) {
				// A link without a root element is no longer in the model and is left untouched.
				if (link.getRootElement() == null) {
					continue; // deleted link
				}
				// Automatically coupled links get explicit parameters, because the coupling flag
				// is cleared below. Each new parameter is aimed at the input collector sub-unit
				// found under its old target key.
				if ("true".equals(link.valueOf("@automaticCoupling"))) {
					Set<ILinkParameter> newLinkParameters = helper.getExpandedLinkParameters(link.valueOf("@id"), link,
							getModelId(), idProvider);
					for (ILinkParameter newLinkParam : newLinkParameters) {
						// These attributes are set directly, because the parameter is not in the
						// model yet; its create operation attaches it with these values.
						String newTarget = newElementsInfo.inCollSubUnitsMap.get(newLinkParam.valueOf("@target"));
						((MFElement) newLinkParam).setAttribute("target", newTarget);
						((MFElement) newLinkParam).setAttribute("passing", null);
						((MFElement) newLinkParam).setAttribute("keyword", null);
						Pair<AddChildMFOperation, DeleteMFOperation> createExpendedLinkParameterOp = TransformIntoModuleCommandHelper.getCreateOperation(
								newLinkParam, link, targetRootElement);
						operations.redoCreateOp.add(createExpendedLinkParameterOp.first);
						operations.undoCreateOp.add(0, createExpendedLinkParameterOp.second);
					}
				}
				// Points the incoming link at the new instance unit instead of the moved unit.
				Pair<SetAttributeMFOperation, SetAttributeMFOperation> changeTargetLinkOp = TransformIntoModuleCommandHelper.getChangeAttributeOperation(link, "to",
						newElementsInfo.moduleInstanceUnitId, targetRootElement);
				operations.redoCreateOp.add(changeTargetLinkOp.first);
				operations.undoCreateOp.add(0, changeTargetLinkOp.second);
				incomingLinksToModuleInstanceUnit.add(link);
                // Clears `automaticCoupling`, so the parameters expanded above take its place.
                Pair<SetAttributeMFOperation, SetAttributeMFOperation> cleanAutomaticCoupling = TransformIntoModuleCommandHelper.getChangeAttributeOperation(link, "automaticCoupling",
                    null, targetRootElement);
                operations.redoCreateOp.add(cleanAutomaticCoupling.first);
                operations.undoCreateOp.add(0, cleanAutomaticCoupling.second);
				// The lookup key is the parameter's target, or its id when the target is empty,
				// which matches the keys of `inCollSubUnitsMap`. When no sub-unit is mapped, the
				// target is left as is. `passing` and `keyword` are cleared on every parameter.
				for (ILinkParameter lp : link.getLinkParameterList()) {
					String k = StringUtils.defaultIfEmpty(lp.valueOf("@target"), lp.valueOf("@id"));
					String newTarget = newElementsInfo.inCollSubUnitsMap.get(k);
					if (newTarget != null) {
						Pair<SetAttributeMFOperation, SetAttributeMFOperation> changeTargetOp = TransformIntoModuleCommandHelper.getChangeAttributeOperation(lp, "target",
								newTarget, targetRootElement);
						operations.redoCreateOp.add(changeTargetOp.first);
						operations.undoCreateOp.add(0, changeTargetOp.second);
					}
					Pair<SetAttributeMFOperation, SetAttributeMFOperation> changePassingOp = TransformIntoModuleCommandHelper.getChangeAttributeOperation(lp, "passing", null,
							targetRootElement);
					operations.redoCreateOp.add(changePassingOp.first);
					operations.undoCreateOp.add(0, changePassingOp.second);
					Pair<SetAttributeMFOperation, SetAttributeMFOperation> changeKeywordOp = TransformIntoModuleCommandHelper.getChangeAttributeOperation(lp, "keyword",
							null, targetRootElement);
					operations.redoCreateOp.add(changeKeywordOp.first);
					operations.undoCreateOp.add(0, changeKeywordOp.second);
				}
			}

			// Runs the create phase now, because the paste below needs the module and its
			// `ContentUnits` to exist.
			executeOperations(operations.redoCreateOp);

			IWebMLElement module = newElementsInfo.module;
			AbstractWebMLElementClipboardHandler handler = (AbstractWebMLElementClipboardHandler) module.getClipboardHandler(); // NOSONAR
				Map<String, Object> pastingPropeties = new HashMap<String, Object>();
				// The paste skips connections to elements outside the pasted set. It is seeded
				// with the map from original outgoing link ids to their collector-link clones.
				pastingPropeties.put("excludeExternalConnections", Boolean.TRUE);
				pastingPropeties.put("x", 300);
				pastingPropeties.put("initOldId2newIdMap", newElementsInfo.oldId2newIdMap);
				PasteOperationInfo pasteOpInfo = handler.getPasteOperations(targetRootElement, module, clipboardElementSetIntoModule, pastingPropeties, null);
				// A null result means nothing was pasted, so none of the id fixes below apply.
				if(pasteOpInfo != null) {
					operations.redoPasteIntoModuleOp.addAll(pasteOpInfo.redoOperations);
					operations.undoPasteIntoModuleOp.addAll(0, pasteOpInfo.undoOperations);
					// Each id-reference attribute is recomputed through the paste map, using the
					// generic separators. An operation is recorded only when the value actually
					// changes.
					for (IWebMLElement elem : extPluginElemsToFix.keySet()) {
						List<Pair<String, String>> attrList = extPluginElemsToFix.get(elem);
						if (attrList != null && !attrList.isEmpty()) {
							for (Pair<String, String> p : attrList) {
								String attrName = p.first;
								String oldIdRefs = p.second;
								String newIdRefs = MFAbstractClipboardContext.computeNewValue(oldIdRefs, WRClipboardContext.GENERIC_IDREF_SEPERATORS,
									pasteOpInfo.oldId2newIdMap);
								if (!oldIdRefs.equals(newIdRefs)) {
									operations.redoPasteIntoModuleOp.add(new SetAttributeMFOperation(elem, attrName, newIdRefs, rootElem));
									operations.undoPasteIntoModuleOp.add(0,
										new SetAttributeMFOperation(elem, attrName, oldIdRefs, rootElem));
								}
							}
						}
					}
					// The new reference is the pasted id, or the old one when the paste did not
					// map it. For example, "lp1" mapped to "lp7" yields a pair of set operations,
					// while an unmapped "lp1" gives equal values and no operation.
					for (ILinkParameter param : linkParamsToFix.keySet()) {
						String oldSourceLinkParameterIdRef = linkParamsToFix.get(param);
						String newSourceLinkParameterIdRef = StringUtils.defaultIfEmpty(pasteOpInfo.oldId2newIdMap.get(oldSourceLinkParameterIdRef), 
								oldSourceLinkParameterIdRef);
						if (!oldSourceLinkParameterIdRef.equals(newSourceLinkParameterIdRef)) {
							operations.redoPasteIntoModuleOp.add(new SetAttributeMFOperation(param, "sourceLinkParameter", newSourceLinkParameterIdRef, rootElem));
							operations.undoPasteIntoModuleOp.add(0, new SetAttributeMFOperation(param, "sourceLinkParameter", oldSourceLinkParameterIdRef, rootElem));
						}
					}
					if(pasteOpInfo.createdElements != null) {
						createdElements.addAll(pasteOpInfo.createdElements);
					}
					// Merges the paste ids into the converter map, so the grid fix-up and the
					// collector-link steps can resolve them.
					oldId2newIdConverterMap.putAll(pasteOpInfo.oldId2newIdMap);
				}
				if (clipboardGridIntoModule != null) {
					// The grid is pasted in a second call without paste properties.
					PasteOperationInfo pasteGridOpInfo = handler.getPasteOperations(targetRootElement, module, clipboardGridIntoModule, null, null);
					if (pasteGridOpInfo != null) {
						operations.redoPasteIntoModuleOp.addAll(pasteGridOpInfo.redoOperations);
						operations.undoPasteIntoModuleOp.addAll(0, pasteGridOpInfo.undoOperations);
						if (pasteGridOpInfo.createdElements != null) {
							createdElements.addAll(pasteGridOpInfo.createdElements);
							// On each created layout element, every id-reference attribute is
							// looked up as a whole string in the converter map and set directly. A
							// value holding several ids matches only if that exact string was
							// mapped.
							for (IMFElement createdLayoutElem : pasteGridOpInfo.createdElements) {
								AbstractWebMLElementClipboardHandler layoutHandler = (AbstractWebMLElementClipboardHandler) createdLayoutElem.getClipboardHandler(); // NOSONAR
								for (IClipboardAttributeDescriptor attrDescr : layoutHandler.getAttributesToCopy()) {
									if (attrDescr.isIdRefsType()) {
										String attrName = attrDescr.getAttributeName();
										String oldValue = createdLayoutElem.valueOf('@' + attrName);
										String newValue = StringUtils.defaultIfEmpty(oldId2newIdConverterMap.get(oldValue), oldValue);
										if (!oldValue.equals(newValue)) {
											((MFElement) createdLayoutElem).setAttribute(attrName, newValue);
										}
									}
								}
							}
						}
						// The grid's own ids are merged only after the fix-up above, so that
						// fix-up resolves only ids from the first paste.
						oldId2newIdConverterMap.putAll(pasteGridOpInfo.oldId2newIdMap);
					}
				}
			// Runs the paste phase, so the copies exist before the collector links that point into
			// them are built.
			executeOperations(operations.redoPasteIntoModuleOp);

			// The instance unit's outgoing links only need create operations here; their
			// parameters were already remapped in `ElementsCreator`.
			for (TransformIntoModuleCommandHelper.CollectorLinkInfo collectorLinkInfo : newElementsInfo.newModuleInstanceUnitOutgoingLinks) {
				IGenericLink link = collectorLinkInfo.link;
				Pair<AddChildMFOperation, DeleteMFOperation>  createLinkOp = TransformIntoModuleCommandHelper.getCreateOperation(link, collectorLinkInfo.parent, targetRootElement);
				operations.redoCreateCollectorLinksOp.add(createLinkOp.first);
				operations.undoCreateCollectorLinksOp.add(0, createLinkOp.second);
			}
			for (TransformIntoModuleCommandHelper.CollectorLinkInfo collectorLinkInfo : newElementsInfo.newInCollLinks) {
				IGenericLink link = collectorLinkInfo.link;
				// Records original-to-new ids for the parameters moved onto this transport link,
				// so `replaceIds` and later steps can translate references to them.
				for (ILinkParameter newLinkParam : link.getLinkParameterList()) {
					String oldId = newLinkParam.valueOf("@originalLinkParamId");
					String newId = newLinkParam.valueOf("@id");
					if (!StringUtils.isBlank(oldId)) {
						oldId2newIdConverterMap.put(oldId, newId);	
					}
				}
				TransformIntoModuleCommandHelper.replaceIds(link, collectorLinkInfo.oldIds, newElementsInfo.inCollSubUnitsMap, true , collectorLinkInfo.prefixKey, oldId2newIdConverterMap);
				// Removes duplicate parameters that share a non-blank source and target. The outer
				// loop walks a copy, because the list shrinks. For example, with A and B both at
				// source s and target t, A is removed and B then finds no twin, so one survives.
				// The removed parameter's converter entry is dropped as well.
				for (ILinkParameter linkParameterTemp : new ArrayList<ILinkParameter>(link.getLinkParameterList())) {
					for (ILinkParameter linkParameterTemp2 : link.getLinkParameterList()) {
						if (linkParameterTemp != linkParameterTemp2
							&& !StringUtils.isBlank(linkParameterTemp.valueOf("@source")) && !StringUtils.isBlank(linkParameterTemp.valueOf("@target"))
							&& linkParameterTemp.valueOf("@source").equals(linkParameterTemp2.valueOf("@source")) 
							&& linkParameterTemp.valueOf("@target").equals(linkParameterTemp2.valueOf("@target"))) {
								String oldId = linkParameterTemp.valueOf("@originalLinkParamId");
								if (!StringUtils.isBlank(oldId)) {
									oldId2newIdConverterMap.remove(oldId);
								}
								((MFElement)link).removeChild(linkParameterTemp);
								break;
							}
					}
				}
				// In the unit this link points to, each nested parameter whose
				// `sourceLinkParameter` is an input-collector key is re-pointed to the parameter
				// on this link whose source is that key's sub-unit. If none exists, the attribute
				// is set to null. These changes are direct and are not recorded as operations.
				for (IMFElement linkParam : targetRootElement.getElementById(collectorLinkInfo.link.valueOf("@to")).selectElements(".//LinkParameter[string(@sourceLinkParameter) != '']")) {
					String oldSourceLinkParameterId = linkParam.valueOf("@sourceLinkParameter");
					String tempId = StringUtils.defaultIfEmpty(newElementsInfo.inCollSubUnitsMap.get(oldSourceLinkParameterId), oldSourceLinkParameterId);
					if (!oldSourceLinkParameterId.equals(tempId)) {
						List<IMFElement> tempLinkParams = link.selectElements("LinkParameter[string(@source) = '" + tempId + "']");
						String newSourceLinkParameterId = null;
						if (!tempLinkParams.isEmpty()) {
							// When several parameters match, the first is taken; debug mode prints
							// a warning stack trace.
							if (TransformIntoModuleCommandHelper.DEBUG && tempLinkParams.size() > 1) {
								new Exception("WARNING").printStackTrace(); // NOSONAR
							}
							newSourceLinkParameterId = tempLinkParams.iterator().next().valueOf("@id");
						}
						((MFElement)linkParam).setAttribute("sourceLinkParameter", newSourceLinkParameterId);
					}
				}
				// The link is created under the input collector unit it was built on.
				Pair<AddChildMFOperation, DeleteMFOperation>  createLinkOp = TransformIntoModuleCommandHelper.getCreateOperation(link, collectorLinkInfo.parent, targetRootElement);
				operations.redoCreateCollectorLinksOp.add(createLinkOp.first);
				operations.undoCreateCollectorLinksOp.add(0, createLinkOp.second);
			}

			// Output collector links use the output sub-unit map. Their prefix is the collector
			// id, followed by "/" and the prefix key when that key is not blank, which matches the
			// "collectorId/key" keys of `outCollSubUnitsMap`.
			for (TransformIntoModuleCommandHelper.CollectorLinkInfo collectorLinkInfo : newElementsInfo.newOutCollLinks) {
				IGenericLink link = collectorLinkInfo.link;
				String outputCollectorUnitId = link.valueOf("@to");
				TransformIntoModuleCommandHelper.replaceIds(link, collectorLinkInfo.oldIds, newElementsInfo.outCollSubUnitsMap, false, outputCollectorUnitId + (StringUtils.isBlank(collectorLinkInfo.prefixKey) ? "" : '/' + collectorLinkInfo.prefixKey), oldId2newIdConverterMap);
				// The original source unit's id is mapped through the converter map, so the link
				// is created under the pasted copy inside the module.
				String newParentId = oldId2newIdConverterMap.get(collectorLinkInfo.parent.valueOf("@id"));
				IMFElement newParent = targetRootElement.getElementById(newParentId);
				Pair<AddChildMFOperation, DeleteMFOperation>  createLinkOp = TransformIntoModuleCommandHelper.getCreateOperation(link, newParent, targetRootElement);
				operations.redoCreateCollectorLinksOp.add(createLinkOp.first);
				operations.undoCreateCollectorLinksOp.add(0, createLinkOp.second);
			}

			Map<String, String> cache = new HashMap<String, String>();
			for (TransformIntoModuleCommandHelper.CollectorLinkInfo collectorLinkInfo : newElementsInfo.newModuleInstanceUnitOutgoingLinks) {
				IGenericLink link = collectorLinkInfo.link;
				Set<String> candidatedIds = new HashSet<String>();
				for (ILinkParameter linkParam : link.getLinkParameterList()) {
					candidatedIds.add(linkParam.valueOf("@id"));
				}
				if (!candidatedIds.isEmpty()) {
					IMFElement targetElement = targetRootElement.getElementById(link.valueOf("@to"));
					for (IMFElement linkParam : targetElement.selectElements(".//LinkParameter[string(@sourceLinkParameter) != '']")) {
						String oldSourceLinkParameter = linkParam.valueOf("@sourceLinkParameter");
						String newSourceLinkParameter = cache.get(oldSourceLinkParameter);
						if (newSourceLinkParameter != null) {
							Pair<SetAttributeMFOperation, SetAttributeMFOperation> replaceSrcParamId = TransformIntoModuleCommandHelper.getChangeAttributeOperation(linkParam,
									"sourceLinkParameter", newSourceLinkParameter, targetRootElement);
							operations.redoCreateCollectorLinksOp.add(replaceSrcParamId.first);
							operations.undoCreateCollectorLinksOp.add(0, replaceSrcParamId.second);
						}
					}
				}
			}
			// Each rewired variable now reads from the module instance unit, using the output
			// collector sub-unit id as its parameter.
			for (Map.Entry<IVariable, String> entry: newElementsInfo.variable2newParameter.entrySet()) {
				IVariable var = entry.getKey();
				String newParameter = entry.getValue();
				Pair<SetAttributeMFOperation, SetAttributeMFOperation> replaceUnitId = TransformIntoModuleCommandHelper.getChangeAttributeOperation(var,
						"unitId", newElementsInfo.moduleInstanceUnitId, targetRootElement);
				operations.redoCreateCollectorLinksOp.add(replaceUnitId.first);
				operations.undoCreateCollectorLinksOp.add(0, replaceUnitId.second);
				Pair<SetAttributeMFOperation, SetAttributeMFOperation> replaceParameter = TransformIntoModuleCommandHelper.getChangeAttributeOperation(var,
					"parameter", newParameter, targetRootElement);
				operations.redoCreateCollectorLinksOp.add(replaceParameter.first);
				operations.undoCreateCollectorLinksOp.add(0, replaceParameter.second);
			}
			// Runs the collector-link phase, then queues the original elements for deletion; the
			// updater builds the delete operations below.
			executeOperations(operations.redoCreateCollectorLinksOp);
			updater.prepareToDelete(elements);

			// Layout elements of the new grid whose hierarchy is invalid inside the module are
			// queued for deletion as well.
			IGrid newGrid = (IGrid) newElementsInfo.module.selectSingleElement("layout:Grid");
			if (newGrid != null) {
				GridHelper gridHelper = new GridHelper((IAbstractPage) newElementsInfo.module);
				for (IMFElement layoutElem : newGrid.selectElements(".//*")) {
					if (layoutElem instanceof IWebMLElement && !gridHelper.isValidHierarchy((IWebMLElement) layoutElem).first) {
						updater.prepareToDelete(layoutElem);
					}
				}
			}

			// Page containing the instance unit; its incoming links may still reference the moved
			// units in `ajaxComputedUnits`.
			IAbstractPage moduleInstanceUnitPage = WebModelHelper.getTopLevelAbstractPage(newElementsInfo.moduleInstanceUnit);

			// Removes from each incoming link's `ajaxComputedUnits` every id of a moved element or
			// its descendants. The id set is built lazily on the first reference, and "" is
			// dropped from it so elements without ids match nothing. For example, "u1 u5" with u1
			// moved becomes "u5".
			Set<String> ids = new HashSet<String>();
			for (IMFElement link : WebModelHelper.getAllIncomingLinksRecursively(moduleInstanceUnitPage)) {
				String ajaxComputedUnits = link.valueOf("@ajaxComputedUnits");
				StringBuffer ajaxComputedUnitsSB = new StringBuffer();
				for (String idRef : StringUtils.split(ajaxComputedUnits)) {
					if (ids.isEmpty()) {
						for (IMFElement elem : elements) {
							ids.add(elem.valueOf("@id"));
							for (IMFElement elem2 : elem.selectElements(".//*")) {
								ids.add(elem2.valueOf("@id"));
							}
						}
						ids.remove("");
					}
					if (!ids.contains(idRef)) {
						ajaxComputedUnitsSB.append(idRef).append(' ');
					}
				}
				String newAjaxComputedUnits = ajaxComputedUnitsSB.toString().trim();
				// Only links whose value really changed get an update queued.
				if (!ajaxComputedUnits.equals(newAjaxComputedUnits)) {
					updater.prepareToSetAttribute(link, "ajaxComputedUnits", newAjaxComputedUnits);
				}
			}

			if (moduleInstanceUnitPage instanceof IPage) {
				updater.prepareToPostUpdate(moduleInstanceUnitPage);
			}

			// Pasted link parameters with a non-blank `targetVariable` are queued for deletion.
			for (IMFElement elem : createdElements) {
				if (elem instanceof ILinkParameter) {
					String targetVariable = elem.valueOf("@targetVariable");
					if (!StringUtils.isBlank(targetVariable)) {
						updater.prepareToDelete(elem);
					}
				}
			}
			// The updater returns the (redo, undo) lists for every queued deletion and attribute
			// change, forming the delete phase.
			Pair<List<IMFOperation>, List<IMFOperation>> undoRedoOperations = updater.update(false);
			operations.redoDeleteOp.addAll(undoRedoOperations.first);
			operations.undoDeleteOp.addAll(undoRedoOperations.second);

			// Places the instance unit in the grid of the element that owns its `ContentUnits`.
			// The layout unit's create operation joins the create phase for `redo`, but runs here
			// directly, because that phase has already executed.
			Pair<IMFElement, IMFElement> pair = AutoPlacer.placeOnGrid(newElementsInfo.moduleInstanceUnit, newElementsInfo.moduleInstanceUnitParent.getParentElement());
			IMFElement location = pair.first;
			IMFElement newLayoutUnit = pair.second;
			if (location != null && newLayoutUnit != null) {
				Pair<AddChildMFOperation, DeleteMFOperation> createLayoutUnitOp = TransformIntoModuleCommandHelper.getCreateOperation(newLayoutUnit, location,
					targetRootElement);
				operations.redoCreateOp.add(createLayoutUnitOp.first);
				operations.undoCreateOp.add(0, createLayoutUnitOp.second);
				createLayoutUnitOp.first.execute();
				createdElements.add(newLayoutUnit);
			}

			// Clears the bookkeeping attributes that the clone helpers set, now that every id
			// translation is done; these changes are not recorded as operations.
			for (ILinkParameter linkParam : linkParametersToCleanOriginalLinkParamId.values()) {
				((MFElement) linkParam).setAttribute("originalLinkParamId", null);
			}
			for (IGenericLink link : linksToCleanOriginalLinkId) {
				((MFElement) link).setAttribute("originalLinkId", null);
			}

			// Created elements are announced to the updater and post-updated; the resulting
			// operations form the post-update phase.
			if (!createdElements.isEmpty()) {
				for (IMFElement elem : createdElements) {
					updater.added(elem);
					updater.prepareToPostUpdate(elem);
				}
				deselectAll();
				Pair<List<IMFOperation>, List<IMFOperation>> postOperations = updater.update(false);
				operations.redoPostUpdateOp.addAll(postOperations.first);
				operations.undoPostUpdateOp.addAll(0, postOperations.second);
			}

			MFScrollingGraphicalViewer scrollingGraphicalViewer = (MFScrollingGraphicalViewer) getEditPartViewer();
			Map<?, ?> editPartRegistry = scrollingGraphicalViewer.getEditPartRegistry();
			// The top-level edit part is the one for the element that owns the instance unit's
			// `ContentUnits`.
			EditPart topLevelEditPartToRefresh = (EditPart) editPartRegistry.get(newElementsInfo.moduleInstanceUnitParent.getParentElement());
			// For each retargeted incoming link, refreshes and flushes the viewer, so the
			// connection edit part reflects the new target. It then computes bendpoints and stores
			// them joined by commas, for example [10, 20] becomes "10,20". The change runs
			// immediately and is recorded in the post-update phase. A failure on one link is
			// ignored, so the other links are still processed.
			for (IGenericLink link : incomingLinksToModuleInstanceUnit) {
				try {
					topLevelEditPartToRefresh.refresh();
					scrollingGraphicalViewer.flush();
					DefaultGraphicalConnectionEditPart editPart = (DefaultGraphicalConnectionEditPart) editPartRegistry.get(link);
					GraphicalEditPart graphicalSource = (GraphicalEditPart) editPart.getSource();
					GraphicalEditPart graphicalTarget = (GraphicalEditPart) editPart.getTarget();
					int[] bendpointValues = WebMLConnectionHelper.computeBendpoint(graphicalSource, graphicalTarget);
					String newValue = bendpointValues != null ? StringUtils.join(ArrayUtils.toObject(bendpointValues), ",") : null;
					if (newValue != null) {						
						Pair<SetAttributeMFOperation, SetAttributeMFOperation> replaceUnitId = TransformIntoModuleCommandHelper.getChangeAttributeOperation(link,
							"gr:bendpoints", newValue, targetRootElement);
						SetAttributeMFOperation changeOp = replaceUnitId.first; 
						changeOp.execute();
						editPart.refreshVisuals();
						operations.redoPostUpdateOp.add(changeOp);
						operations.undoPostUpdateOp.add(0, replaceUnitId.second);
					}
				} catch (Throwable e) { // NOSONAR
					// ignore
				}
			}
			// Fixes ids on the module and the instance unit, then closes the session for all the
			// direct changes made above.
			TransformIntoModuleCommandHelper.fixSyntaxIds(module, moduleInstanceUnit);
			endOperationSession();
		} finally {
			LinkParameterUpdateStrategy.enableDelete(linkParamsToFix.keySet());
		}
	}

	/**
	 * Replays the phases in reverse order of `redo`, then selects the original elements again.
	 */
	public void undo() {
		if (operations != null && !operations.isUndoEmpty()) {
			executeOperations(operations.undoPostUpdateOp);
			executeOperations(operations.undoDeleteOp);
			executeOperations(operations.undoCreateCollectorLinksOp);
			executeOperations(operations.undoPasteIntoModuleOp);
			executeOperations(operations.undoCreateOp);
			endOperationSession();
			select(elements, true);
		}
	}

	/**
	 * Replays the phases in the order they were first executed, then selects the instance unit.
	 */
	public void redo() {
		if (operations != null && !operations.isRedoEmpty()) {
			executeOperations(operations.redoCreateOp);
			executeOperations(operations.redoPasteIntoModuleOp);
			executeOperations(operations.redoCreateCollectorLinksOp);
			executeOperations(operations.redoDeleteOp);
			executeOperations(operations.redoPostUpdateOp);
			endOperationSession();
			select(moduleInstanceUnit);
		}
	}

	public boolean canExecute() {
		return true;
	}

	/**
	 * Its constructor does all the work: it creates the new elements and fills the read-only maps
	 * that `internalExecute` reads.
	 */
	private final class ElementsCreator {
		/**
		 * The topmost new element to attach: the new module view when one is created, otherwise
		 * the module itself.
		 */
		public final IMFElement moduleToAdd;
		public final IMFElement moduleToAddParent;
		public final IWebMLElement module;
		public final IUnit moduleInstanceUnit;
		public final String moduleInstanceUnitId;
		public final IMFElement moduleInstanceUnitParent;
		/**
		 * Clones of the outgoing links, now starting at the module instance unit.
		 */
		public final Set<TransformIntoModuleCommandHelper.CollectorLinkInfo> newModuleInstanceUnitOutgoingLinks;
		public final IMFElement collectorsParent;
		public final IUnit inputCollectorUnit;
		/**
		 * Keyed by the output unit element id; entries are also looked up by a link's "to" id and
		 * by a variable unit's id.
		 */
		public final Map<String, IUnit> outputCollectorUnits;
		public final Set<TransformIntoModuleCommandHelper.CollectorLinkInfo> newInCollLinks;
		public final Set<TransformIntoModuleCommandHelper.CollectorLinkInfo> newOutCollLinks;
		/**
		 * Maps a target-parameter key to its input collector sub-unit id.
		 */
		private final Map<String, String> inCollSubUnitsMap;
		/**
		 * Maps "collectorId/key" to an output collector sub-unit id.
		 */
		private final Map<String, String> outCollSubUnitsMap;
		/**
		 * Maps each rewired variable to its new parameter, an output collector sub-unit id.
		 */
		private final Map<IVariable, String> variable2newParameter;
		/**
		 * Maps each original outgoing link id to the id of its collector-link clone; it seeds the
		 * paste.
		 */
		private final Map<String, String> oldId2newIdMap = new HashMap<String, String>();

		public ElementsCreator() {
			IMFElement moduleToAddTemp = null;
			IMFElement moduleToAddParentTemp  = null;
			IMFElement moduleView = null;
			// An existing view must exist with that id, otherwise the assertion fails. A new view
			// gets the first free id and becomes the element added under the web model, with the
			// module nested inside it.
			String moduleViewId = (String) moduleViewValues.get("id");
			if (!StringUtils.isBlank(moduleViewId)) {
				moduleView = targetRootElement.getElementById(moduleViewId);
				Assert.isNotNull(moduleView);
			} else {
				String moduleViewName = StringUtils.defaultString((String) moduleViewValues.get("name"));
				moduleView = createElement(IModuleView.class, getModelId());
				moduleViewId = idProvider.getFirstFreeId(null, IModuleView.class, null, true).first;
				setAttribute(moduleView, "id", moduleViewId);
				setAttribute(moduleView, "name", moduleViewName);
				moduleToAddTemp = moduleView;
				moduleToAddParentTemp = targetRootElement.getWebModel();
			}
			
			module = (IWebMLElement) createElement(modulePublicType, getModelId());
			Point moduleLocation = TransformIntoModuleCommandHelper.computeModuleLocation(moduleView, multiEditor);
			setAttribute(module, "gr:x", Integer.toString(moduleLocation.x));
			setAttribute(module, "gr:y", Integer.toString(moduleLocation.y));
			// The module id is allocated within the view's id scope.
			setAttribute(module, "id", idProvider.getFirstFreeId(moduleView.valueOf("@id"), modulePublicType, null, true).first);
			setAttribute(module, "name", moduleName);
			// Adds a `ContentUnits` container, which becomes the parent of the collector units.
			addChild(createElement(IContentUnits.class, getModelId()), module, null);
			if (moduleToAddTemp != null) {
				addChild(module, moduleView, null);
			} else {
				moduleToAddTemp = module;
				moduleToAddParentTemp = moduleView;
			}
			// A default 4x4 grid is created only when no grid is pasted.
			if (clipboardGridIntoModule == null) {
				AutoPlacer.createGrid(module, 4, 4, targetRootElement);
			}
			this.moduleToAdd = moduleToAddTemp;
			this.moduleToAddParent = moduleToAddParentTemp;

			this.collectorsParent = module.selectSingleElement("ContentUnits");

			// The instance unit goes into the original parent's `ContentUnits`, and its `moduleId`
			// refers to the new module.
			this.moduleInstanceUnit = (IUnit) createGenericElement(IContentUnit.class, AddModuleInstanceUnitCommand.MODULE_INSTANCE_UNIT_TYPE.getName(), getModelId());
			this.moduleInstanceUnitParent = commonParentElement.selectSingleElement("ContentUnits");
			setAttribute(moduleInstanceUnit, "gr:x", Integer.toString(moduleInstanceUnitLocation.x));
			setAttribute(moduleInstanceUnit, "gr:y", Integer.toString(moduleInstanceUnitLocation.y));
			this.moduleInstanceUnitId = idProvider
					.getFirstFreeId(commonParentElement.valueOf("@id"), AddModuleInstanceUnitCommand.MODULE_INSTANCE_UNIT_TYPE.getIdPrefix(), null, true).first;
			setAttribute(moduleInstanceUnit, "id", moduleInstanceUnitId);
			setAttribute(moduleInstanceUnit, "name", moduleInstanceName);
			setAttribute(moduleInstanceUnit, "moduleId", module.valueOf("@id"));
			// The input collector sits at x 0, at half the figure height, and is named with the
			// trimmed unit-type name prefix.
			if (!inputUnits.isEmpty()) {
				inputCollectorUnit = (IUnit) createGenericElement(IContentUnit.class, AddInputCollectorUnitCommand.UNIT_TYPE.getName(), getModelId());
				setAttribute(inputCollectorUnit, "gr:x", Integer.toString(0));
				setAttribute(inputCollectorUnit, "gr:y", Integer.toString(elementFiguresDim.y / 2));
				setAttribute(inputCollectorUnit, "id",
						idProvider.getFirstFreeId(collectorsParent.getParentElement().valueOf("@id"), AddInputCollectorUnitCommand.UNIT_TYPE.getIdPrefix(), null, true).first);
				setAttribute(inputCollectorUnit, "name", AddInputCollectorUnitCommand.UNIT_TYPE.getNamePrefix().trim());
			} else {
				inputCollectorUnit = null;
			}
			
			{
				Map<String, String> paramTempMap = new HashMap<String, String>();
				Set<TransformIntoModuleCommandHelper.CollectorLinkInfo> tempLinkSet = new HashSet<TransformIntoModuleCommandHelper.CollectorLinkInfo>();
				for (TransformIntoModuleHelper.InputUnitInfo unitInfo : inputUnits) {
					MFElement unit = (MFElement) unitInfo.element;
					// Finds labels that occur more than once among this unit's target parameters;
					// the sets are reset for every input unit. Parameters with such a label are
					// named "owner label + space + label". For example, two "oid" parameters from
					// units labelled "Index" and "Details" become "Index oid" and "Details oid",
					// while a single "title" stays "title".
					Set<String> ambiguousLabels = new HashSet<String>();
					Set<String> visitedLabels = new HashSet<String>();
					for (TransformIntoModuleCouplingHelper.TargetParam tgxParam : unitInfo.targetParams) {
						if (tgxParam.param == null) {
							continue;
						}
	    				String label = tgxParam.param.label;
	    				if (visitedLabels.contains(label)) {
	    					ambiguousLabels.add(label);
	    					continue;
	    				}
    					visitedLabels.add(label);
    				}
					// Every target parameter gets a sub-unit, including those without `param`,
					// which take their original link parameter's name.
					for (TransformIntoModuleCouplingHelper.TargetParam tgxParam : unitInfo.targetParams) {
						ISubUnit newSubUnit = (ISubUnit) createGenericElement(ISubUnit.class, AddInputCollectorUnitCommand.SUBUNIT_TYPE.getElementName(), getModelId());
						String subUnitId = idProvider.getFirstFreeId(inputCollectorUnit.valueOf("@id"), AddInputCollectorUnitCommand.SUBUNIT_TYPE.getIdPrefix(), null, true).first;
						setAttribute(newSubUnit, "id", subUnitId);
						String name = "";
						if (tgxParam.param != null) {
							IMFElement ownerUnit = targetRootElement.getElementById(tgxParam.param.ownerUnitId);
							String ownerUnitLabel = StringUtils.defaultIfEmpty(WebMLElementLabelProvider.INSTANCE.getText(ownerUnit), tgxParam.param.ownerUnitId);
	    	    			if (ambiguousLabels.contains(tgxParam.param.label)) {
	    	    				name = ownerUnitLabel + " " + tgxParam.param.label;
	    	    			} else {
	    	    				name = tgxParam.param.label;
	    	    			}
						} else {
							name = tgxParam.originalLinkParamName;
						}
						paramTempMap.put(tgxParam.getKey(), subUnitId);
						setAttribute(newSubUnit, "name", name);
						addChild(newSubUnit, inputCollectorUnit, null);
					}
					// One transport link per input unit, from the input collector to the unit,
					// with `codeRef` and `code` cleared.
					IGenericLink inputLink = TransformIntoModuleCommandHelper.createLink(ILink.class, getModelId(), idProvider, inputCollectorUnit.valueOf("@id"));
					((MFElement) inputLink).setAttribute("type", "transport");
					((MFElement) inputLink).setAttribute("to", unitInfo.elementId);
					((MFElement) inputLink).setAttribute("codeRef", null);
					((MFElement) inputLink).setAttribute("code", null);
					// Old target ids are collected only for units; other elements get an empty
					// array.
					String[] oldTargetIdsArray = unit instanceof IUnit ? WRClipboardContext.getIdsArrayForLinkParamReplace(unit.getDOMElement()) : new String[0];
					tempLinkSet.add(new TransformIntoModuleCommandHelper.CollectorLinkInfo(inputLink, oldTargetIdsArray, inputCollectorUnit, null));
					// The parameters of each incoming link are cloned and moved onto the single
					// transport link; only the parameters are kept.
					for (IGenericLink link : unitInfo.links) {
						IGenericLink clonedLink = cloneLink(link, ILink.class, link.getParentElement().valueOf("@id"));
						List<ILinkParameter> clonedLinkParameters = new ArrayList<ILinkParameter>(clonedLink.getLinkParameterList());
						for (ILinkParameter clonedLinkParam : clonedLinkParameters) {
							((MFElement) clonedLink).removeChild(clonedLinkParam);
							((MFElement) inputLink).addChild(clonedLinkParam, null);
						}
					}
				}
				inCollSubUnitsMap = Collections.unmodifiableMap(paramTempMap);
				newInCollLinks = Collections.unmodifiableSet(tempLinkSet);
			}

			Map<IGenericLink, String> originalLink2CollectorId = new HashMap<IGenericLink, String>();
			Map<String, String> outCollSubUnitNamesMap = new HashMap<String, String>();
			{
				IUnitType collectorType = AddOutputCollectorUnitCommand.UNIT_TYPE;
				Map<String, IUnit> tempMap = new HashMap<String, IUnit>();
				Map<String, String> outParamTempMap = new HashMap<String, String>();
				// Output collectors sit in one column at x = figure width + 400, stacked 300 apart
				// from y 0. For example, a width of 600 gives x 1000, with collectors at y 0, 300
				// and 600.
				int y = 0;
				int x = elementFiguresDim.x + 400;
				// Here ambiguity is judged across all output units together, since both sets live
				// outside the loop.
				Set<String> ambiguousLabels = new HashSet<String>();
				Set<String> visitedLabels = new HashSet<String>();
				for (TransformIntoModuleHelper.OutputUnitInfo unitInfo : outputUnits) {
					for (TransformIntoModuleCouplingHelper.SourceParam srcParam : unitInfo.sourceParams) {
						if (srcParam.param == null) {
							continue;
						}
	    				String label = srcParam.param.label;
	    				if (visitedLabels.contains(label)) {
	    					ambiguousLabels.add(label);
	    					continue;
	    				}
    					visitedLabels.add(label);
    				}
				}
				for (TransformIntoModuleHelper.OutputUnitInfo unitInfo : outputUnits) {
					IUnit collector = (IUnit) createGenericElement(IContentUnit.class, collectorType.getName(), getModelId());
					tempMap.put(unitInfo.elementId, collector);
					setAttribute(collector, "gr:x", Integer.toString(x));
					setAttribute(collector, "gr:y", Integer.toString(y));
					Pair<String, Integer> id = idProvider.getFirstFreeId(collectorsParent.getParentElement().valueOf("@id"), collectorType.getIdPrefix(), null, true);
					String collectorId = id.first;
					setAttribute(collector, "id", collectorId);
					// The name is the type's name prefix followed by the number returned alongside
					// the id.
					setAttribute(collector, "name", collectorType.getNamePrefix() + id.second);
					y += 300;
					for (TransformIntoModuleCouplingHelper.SourceParam srcParam : unitInfo.sourceParams) {
						ISubUnit newSubUnit = (ISubUnit) createGenericElement(ISubUnit.class, AddOutputCollectorUnitCommand.SUBUNIT_TYPE.getElementName(), getModelId());
						String subUnitId = idProvider.getFirstFreeId(collector.valueOf("@id"), AddOutputCollectorUnitCommand.SUBUNIT_TYPE.getIdPrefix(), null, true).first;
						setAttribute(newSubUnit, "id", subUnitId);
						String name = "";
						if (srcParam.param != null) {
							IMFElement ownerUnit = targetRootElement.getElementById(srcParam.param.ownerUnitId);
							String ownerUnitLabel = StringUtils.defaultIfEmpty(WebMLElementLabelProvider.INSTANCE.getText(ownerUnit), srcParam.param.ownerUnitId);
	    	    			if (ambiguousLabels.contains(srcParam.param.label)) {
	    	    				name = ownerUnitLabel + " " + srcParam.param.label;
	    	    			} else {
	    	    				name = srcParam.param.label;
	    	    			}
						} else {
							name = srcParam.originalLinkParamName;
						}
						String k = srcParam.getKey();
						// Names are keyed by the bare key, so the same key under another collector
						// overwrites the earlier name.
						outParamTempMap.put(collectorId + '/' + k, subUnitId);
						outCollSubUnitNamesMap.put(k, name);
						setAttribute(newSubUnit, "name", name);
						addChild(newSubUnit, collector, null);
					}
					for (IGenericLink link : unitInfo.links) {
						originalLink2CollectorId.put(link, collectorId);
					}
				}
				outputCollectorUnits = Collections.unmodifiableMap(tempMap);
				outCollSubUnitsMap = Collections.unmodifiableMap(outParamTempMap);
			}

			{
				Set<TransformIntoModuleCommandHelper.CollectorLinkInfo> tempSet = new HashSet<TransformIntoModuleCommandHelper.CollectorLinkInfo>();
				// With more than one output collector, each cloned outgoing link gets `codeRef`
				// set to its collector's id; with one, `codeRef` is left as cloned.
				boolean enableMultiOutputCollectors = outputCollectorUnits.values().size() > 1;
				for (IGenericLink link : allOutgoingModuleLinks) {
					String outputCollectorId = originalLink2CollectorId.get(link);
					IGenericLink newModInstOutgoingLink = cloneLink(link, moduleInstanceUnit.valueOf("@id"));
					if (enableMultiOutputCollectors) {
						((MFElement) newModInstOutgoingLink).setAttribute("codeRef", outputCollectorId);
					}
					TransformIntoModuleHelper.updateBendpoints(newModInstOutgoingLink, bendpointMap);
					tempSet.add(new TransformIntoModuleCommandHelper.CollectorLinkInfo(newModInstOutgoingLink, null, moduleInstanceUnit, null));
					// Each parameter is replaced by a clone whose source is resolved in order: the
					// sub-unit for "collector/source", then for "collector/originalLinkParamId",
					// then the old source. For example, collector "occ1" and source "ou3" give the
					// sub-unit mapped at "occ1/ou3". `sourceValue` and `sourceLinkParameter` are
					// cleared.
					for (ILinkParameter linkParam : new ArrayList<ILinkParameter>(newModInstOutgoingLink.getLinkParameterList())) {
						String oldValue = linkParam.valueOf("@source");
						String originalLinkParamId = linkParam.valueOf("@originalLinkParamId");
						((MFElement) newModInstOutgoingLink).removeChild(linkParam);
						String newValue = StringUtils.defaultIfEmpty(
								outCollSubUnitsMap.get(outputCollectorId + '/' + oldValue),
								StringUtils.defaultIfEmpty(outCollSubUnitsMap.get(outputCollectorId + '/' + originalLinkParamId), oldValue));
						ILinkParameter newLinkParam = TransformIntoModuleCommandHelper.cloneLinkParameter(linkParam, getModelId(), idProvider, linkParametersToCleanOriginalLinkParamId, newModInstOutgoingLink.valueOf("@id"));
						((MFElement) newLinkParam).setAttribute("source", newValue);
						((MFElement) newLinkParam).setAttribute("sourceValue", null);
						((MFElement) newLinkParam).setAttribute("sourceLinkParameter", null);
						addChild(newLinkParam, newModInstOutgoingLink, null);
					}
				}
				newModuleInstanceUnitOutgoingLinks = Collections.unmodifiableSet(tempSet);
			}

			{
				Set<TransformIntoModuleCommandHelper.CollectorLinkInfo> tempSet = new HashSet<TransformIntoModuleCommandHelper.CollectorLinkInfo>();
				// Each original outgoing link is cloned from its source unit and retargeted to an
				// output collector. The link's "to" id must be a key of `outputCollectorUnits`,
				// otherwise `outputCollector` is null and the next line throws.
				for (IGenericLink link : allOutgoingModuleLinks) {
					MFElement unit = (MFElement) link.getParentElement();
					String[] oldSourceIdsArray = WRClipboardContext.getIdsArrayForLinkParamReplace(unit.getDOMElement());
					IUnit outputCollector = outputCollectorUnits.get(link.valueOf("@to"));
					String outputCollectorUnitId = outputCollector.valueOf("@id");
					IGenericLink clonedLink = cloneLink(link, unit.valueOf("@id"));
					((MFElement) clonedLink).setAttribute("to", outputCollectorUnitId);
					TransformIntoModuleHelper.updateBendpoints(clonedLink, bendpointMap);
					tempSet.add(new TransformIntoModuleCommandHelper.CollectorLinkInfo(clonedLink, oldSourceIdsArray, unit, null));
					oldId2newIdMap.put(link.valueOf("@id"), clonedLink.valueOf("@id"));
				}
				Map<IVariable, String> variable2newParameterTemp = new HashMap<IVariable, String>();
				// Each variable unit gets a transport link to its collector, with one parameter
				// per variable. The source is the variable's parameter, the target its collector
				// sub-unit, and the name comes from `outCollSubUnitNamesMap`.
				for (IUnit variableUnit : variableToFix.keySet()) {
					MFElement unit = (MFElement) variableUnit;
					String[] oldSourceIdsArray = WRClipboardContext.getIdsArrayForLinkParamReplace(unit.getDOMElement());
					IUnit outputCollector = outputCollectorUnits.get(variableUnit.valueOf("@id"));
					String outputCollectorUnitId = outputCollector.valueOf("@id");
					IGenericLink newLink = TransformIntoModuleCommandHelper.createLink(ILink.class, getModelId(), idProvider, unit.valueOf("@id"));
					((MFElement) newLink).setAttribute("type", "transport");
					((MFElement) newLink).setAttribute("to", outputCollectorUnitId);
					tempSet.add(new TransformIntoModuleCommandHelper.CollectorLinkInfo(newLink, oldSourceIdsArray, unit, null));
					for (IVariable var : variableToFix.get(variableUnit)) {
						String varParam = var.valueOf("@parameter");
						ILinkParameter newLinkParameter = TransformIntoModuleCommandHelper.createLinkParameter(getModelId(), idProvider, newLink.valueOf("@id"));
						((MFElement) newLink).addChild(newLinkParameter, null);
						String newParameter = outCollSubUnitsMap.get(outputCollectorUnitId + '/' + varParam);
						((MFElement) newLinkParameter).setAttribute("name", outCollSubUnitNamesMap.get(varParam));
						((MFElement) newLinkParameter).setAttribute("source", varParam);
						((MFElement) newLinkParameter).setAttribute("target", newParameter);
						variable2newParameterTemp.put(var, newParameter);
					}
				}
				variable2newParameter = Collections.unmodifiableMap(variable2newParameterTemp);
				newOutCollLinks = Collections.unmodifiableSet(tempSet);
			}
		}
	}

	/**
	 * Clones keeping the link's own public type.
	 */
	private IGenericLink cloneLink(IGenericLink link, String parentId) {
		return cloneLink(link, link.getPublicType(), parentId);
	}
	
	/**
	 * Passes both cleanup collections, so every clone's original-id attributes are cleared at the
	 * end of `internalExecute`.
	 */
	private IGenericLink cloneLink(IGenericLink link, Class<? extends IMFElement> publicType, String parentId) {
		return TransformIntoModuleCommandHelper.cloneLink(link, publicType, getModelId(), idProvider, linksToCleanOriginalLinkId, linkParametersToCleanOriginalLinkParamId, helper, parentId);
	}
}
