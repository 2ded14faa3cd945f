/*
 * Turns a set of selected model elements into a new operation module. It creates the module (plus
 * a module view when none is chosen), a module instance unit that takes the elements' place, and
 * input and output collector units inside the module whose sub-units carry the parameters that
 * cross the module boundary. The constructor snapshots the wizard's choices. execute then builds
 * the new elements through the inner ElementsCreator and applies five operation groups in order:
 * create and rewire incoming links, paste the elements into the module, create collector links and
 * fix id references, delete the originals and lost links, and post-update the pasted elements.
 * Each group keeps redo operations in apply order and undo operations in reverse, so undo walks
 * the groups backward, redo forward, and a failed run reverts only the groups counted as applied.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.core.operations.LinkParameterUpdateStrategy;
import com.cyderex.ide.core.operations.WRClipboardContext;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.wizards.TransformIntoModuleHelper;
import com.cyderex.ide.ui.wizards.TransformIntoOperationModuleWizard;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.dom4j.Element;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.AssertionFailedException;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.custom.BusyIndicator;

public final class TransformIntoOperationModuleCommand extends AbstractMFCommand {

	/**
	 * Link parameters registered by the clone helpers while links are cloned. getFirstOriginId
	 * looks values up here by an originalLinkParamId string, which is how an origin chain is
	 * followed. After the delete group, the originalLinkParamId attribute of every value is
	 * removed.
	 */
	private final Map<String, ILinkParameter> linkParametersToCleanOriginalLinkParamId = new HashMap<String, ILinkParameter>();
	/**
	 * Cloned links whose originalLinkId must stay until the custom link propagation fix has
	 * matched it. It is cleared after the delete group.
	 */
	private final Set<IGenericLink> linksToCleanOriginalLinkId = new HashSet<IGenericLink>();
	/**
	 * The creator reads "id" to reuse an existing module view and, when that is blank, "name" for
	 * a new one. The wizard map is copied before wrapping, so later wizard edits do not reach the
	 * command.
	 */
	private final Map<String, Object> moduleViewValues;

	private final IUnit startingUnit;
	/**
	 * Null when the wizard gives no starting unit. Otherwise area and site view references to this
	 * id are redirected to the module instance unit.
	 */
	private final String startingUnitId;

	private final String moduleName;
	private final String moduleInstanceName;

	/**
	 * Project of the common parent. Every lookup by id, every recorded operation and the model
	 * updater go through it.
	 */
	private final IWebProject targetRootElement;
	private final IMFIdProvider idProvider;
	/**
	 * Container of the moved elements. Its OperationUnits child receives the module instance unit,
	 * and its id seeds that unit's id. When there is no starting unit, it is also where the area
	 * and site view search starts.
	 */
	private final IWebMLElement commonParentElement;

	private final Point moduleInstanceUnitLocation;
	/**
	 * Size of the moved figures. Half of y is the input collector's y, and x plus 400 is the
	 * column of the output collectors.
	 */
	private final Point elementFiguresDim;
	private final MFMultiEditor multiEditor;
	/**
	 * Element set handed to the new module's clipboard handler in the paste group.
	 */
	private final ClipboardElementSet clipboardElementSetIntoModule;

	/**
	 * Moved elements. Their ids decide which default page, home page and landmark references are
	 * dropped, and the elements themselves are prepared for deletion in the delete group.
	 */
	private final List<IMFElement> elements;

	/**
	 * Links that do not survive the move. They are deleted with the moved elements and are removed
	 * from the incoming links kept below.
	 */
	private final Set<IGenericLink> allLostModuleLinks;

	/**
	 * Incoming links that survive. They are retargeted to the module instance unit and cloned into
	 * links entering the input collector.
	 */
	private final Set<IGenericLink> remainingIncomingLinks;
	/**
	 * Every link leaving the moved elements. Each one yields links from the module instance unit
	 * and links into output collectors.
	 */
	private final List<IGenericLink> allOutgoingModuleLinks;

	/**
	 * The outgoing links that isResultLink accepts, kept in their original order. Each maps to
	 * exactly one output collector.
	 */
	private final List<IGenericLink> outgoingResultLinks;
	/**
	 * Result links that have a target and use no parameters, mapped to that target. Links with the
	 * same target here share one output collector.
	 */
	private final Map<IGenericLink, IWebMLElement> outgoingCommonResultTargetLinks;

	/**
	 * Wizard coupling helper. It supplies used target and source parameters, the expanded
	 * parameters for automatic coupling, and the project directory for the debug check.
	 */
	private final TransformIntoModuleCouplingHelper helper;

	/**
	 * Old-to-new id pairs gathered during execute: the paste map, plus originalLinkParamId to new
	 * id for parameters of the cloned input collector links. replaceIds and the parent lookup of
	 * output collector links read it.
	 */
	private final Map<String, String> oldId2newIdConverterMap = new HashMap<String, String>();

	/**
	 * Redo and undo lists of the current run. Null before the first execute and after a rollback,
	 * which turns undo and redo into no-ops.
	 */
	private TransformIntoModuleCommandHelper.Operations operations;

	/**
	 * Number of operation groups, in redo order, already applied by the current execute.
	 */
	private int executedGroups;

	/**
	 * Module instance unit built by the last run. It is selected after execute and redo.
	 */
	private IUnit moduleInstanceUnit;
	/**
	 * New module element of the last run. fixSyntaxIds and the debug check read it.
	 */
	private IWebMLElement module;

	/**
	 * Input and output collector units of the last run, cleared and refilled at each execute.
	 */
	private final Set<IUnit> collectorUnits = new HashSet<IUnit>();

	/**
	 * Reads every wizard value once, so later execute, undo and redo no longer consult the wizard.
	 * commonParentElement must be non-null, because the project, and through it the id provider,
	 * is taken from it.
	 */
	public TransformIntoOperationModuleCommand(final TransformIntoOperationModuleWizard input,
		final MFMultiEditor multiEditor, final ClipboardElementSet clipboardElementSet, final String modelId) {
		super(modelId);
		super.setLabel("Transform into Operation Module");

		// The creator creates the module element with this type and asks the id provider for a
		// free id by it.
		this.modulePublicType = input.getModulePublicType();

		// evaluating the module view data
		this.moduleViewValues = Collections.unmodifiableMap(new HashMap<String, Object>(input.getModuleViewValues()));

		// defaultString turns a null name into "", so the later name attributes always get a
		// string.
		this.moduleName = StringUtils.defaultString(input.getModuleName());
		this.moduleInstanceName = StringUtils.defaultString(input.getModuleInstanceName());

		this.commonParentElement = input.getParentElement();
		this.targetRootElement = this.commonParentElement.getWebProject();
		this.startingUnit = input.getStartingUnit();
		this.startingUnitId = this.startingUnit != null ? this.startingUnit.valueOf("@id") : null;

		this.idProvider = this.targetRootElement.getIdProvider();
		this.moduleInstanceUnitLocation = input.getModuleInstanceUnitLocation();
		this.elementFiguresDim = input.getElementFiguresDim();

		this.multiEditor = multiEditor;
		this.clipboardElementSetIntoModule = clipboardElementSet;

		this.elements = Collections.unmodifiableList(new ArrayList<IMFElement>(input.getElements()));
		this.allLostModuleLinks = Collections.unmodifiableSet(input.getAllLostLinks());
		// Works on a copy so that removing the lost links leaves the wizard's set untouched. A
		// link that is both incoming and lost is therefore neither retargeted nor cloned.
		final Set<IGenericLink> temp = new HashSet<IGenericLink>(Collections.unmodifiableSet(input.getAllIncomingLinks()));
		temp.removeAll(this.allLostModuleLinks);
		this.remainingIncomingLinks = Collections.unmodifiableSet(temp);
		this.allOutgoingModuleLinks = Collections.unmodifiableList(input.getAllOutgoingLinks());

		final List<IGenericLink> tempResult = new ArrayList<IGenericLink>();
		for (final IGenericLink outgoingLink : this.allOutgoingModuleLinks) {
			if (TransformIntoModuleHelper.isResultLink(outgoingLink)) {
				tempResult.add(outgoingLink);
			}
		}

		this.outgoingResultLinks = Collections.unmodifiableList(tempResult);

		// computing the common target of result links
		this.helper = input.getCouplingHelper();
		this.outgoingCommonResultTargetLinks = new HashMap<IGenericLink, IWebMLElement>();
		// A result link with no target, or with used parameters, gets no entry here and so always
		// gets its own output collector.
		for (final IGenericLink link : this.outgoingResultLinks) {
			final IWebMLElement tgElem = link.getTargetElement();
			if (tgElem != null && !this.helper.hasUsedParameters(link)) {
				this.outgoingCommonResultTargetLinks.put(link, tgElem);
			}
		}
	}

	@Override
	public void execute() {

		// Failures are logged and the applied groups are rolled back. Selection happens only after a
		// successful run.
		BusyIndicator.showWhile(null, new Runnable() {
			public void run() {
				try {
					// The catch takes any Throwable, including an assertion failure from the
					// creator. Every failure is logged and rolled back instead of reaching the
					// caller, and the selection is skipped.
					internalExecute();
					select(moduleInstanceUnit);
				} catch (final Throwable e) {
					WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
					if (TransformIntoModuleCommandHelper.DEBUG) {
						e.printStackTrace();
					}
					rollBack();
				}
			}
		});

		// The debug check runs after success and after a rollback alike, reading whatever module
		// and instance unit fields are set at that point.
		if (TransformIntoModuleCommandHelper.DEBUG) {
			TransformIntoModuleCommandHelper.checkResult(this.moduleInstanceUnit, this.module,
				this.helper.projectDir);
		}
	}

	/**
	 * Builds and applies the five groups. The order matters: the paste needs the module already in
	 * the model, collector links need the ids of the pasted copies, and deletion has to wait until
	 * the paste and the reference fixes have read the originals. The finally block re-enables the
	 * delete strategy even when a step throws, before execute rolls back.
	 */
	private void internalExecute() {
		// Sets the root element before any operation is built, because the operations made with
		// this.rootElem in the paste group depend on it.
		setRootElement(TransformIntoOperationModuleCommand.this.targetRootElement);

		this.operations = new TransformIntoModuleCommandHelper.Operations();
		// Each run starts with fresh lists and no applied group, so a previous run's operations
		// are never replayed.
		this.executedGroups = 0;

		final MFUpdater updater = TransformIntoOperationModuleCommand.this.targetRootElement.getModelUpdater();

		// preparing source link parameters to fix
		final Map<ILinkParameter, String> linkParamsToFix = WebMLSurroundCommand.getLinkParametersToFix(this.elements);

		try {
			// disabling the delete updating strategy for fixed link parameters
			LinkParameterUpdateStrategy.disableDelete(linkParamsToFix.keySet());

			// collecting the ids of the moved elements
			final Set<String> elementIds = new HashSet<String>();
			// Blank ids are skipped, so a blank value can never count as a moved element when area
			// and site view references are checked.
			for (final IMFElement elem : this.elements) {
				final String elemId = elem.valueOf("@id");
				if (!StringUtils.isBlank(elemId)) {
					elementIds.add(elemId);
				}
			}

			// preparing external plugin elements to fix the value (IDREF
			// attributes)
			final Map<IWebMLElement, List<Pair<String, String>>> extPluginElemsToFix = WebMLSurroundCommand
				.getExtPluginElemsToFix(this.elements);

			// given the wizard data the command creates the new elements:
			// module to add
			// module instance unit
			// collector units (with sub-units)
			final ElementsCreator newElementsInfo = new ElementsCreator();

			// setting collectors units
			this.collectorUnits.clear();
			// All collector units are known as soon as the creator returns, before any operation
			// runs.
			this.collectorUnits.add(newElementsInfo.inputCollectorUnit);
			this.collectorUnits.addAll(newElementsInfo.outputCollectorUnits);

			// all the created elements in the created module
			final Collection<IMFElement> createdElements = new HashSet<IMFElement>();

			this.module = newElementsInfo.module;

			// ///////////////////
			// creating elements
			// ///////////////////

			// dealing with the new module
			final Pair<AddChildMFOperation, DeleteMFOperation> createModuleOp = TransformIntoModuleCommandHelper
				.getCreateOperation(newElementsInfo.moduleToAdd, newElementsInfo.moduleToAddParent,
					TransformIntoOperationModuleCommand.this.targetRootElement);
			// Redo operations are appended and undo operations are inserted at index 0, so the
			// undo list is the reverse of the redo list. Redo [add module, add instance unit, add
			// input collector] gives undo [delete input collector, delete instance unit, delete
			// module].
			this.operations.redoCreateOp.add(createModuleOp.first);
			this.operations.undoCreateOp.add(0, createModuleOp.second);

			// the new module instance unit
			this.moduleInstanceUnit = newElementsInfo.moduleInstanceUnit;
			final Pair<AddChildMFOperation, DeleteMFOperation> createModuleInstanceUnitOp = TransformIntoModuleCommandHelper
				.getCreateOperation(this.moduleInstanceUnit, newElementsInfo.moduleInstanceUnitParent,
					TransformIntoOperationModuleCommand.this.targetRootElement);
			// The instance unit goes into the OperationUnits of the common parent, that is, where
			// the moved elements were.
			this.operations.redoCreateOp.add(createModuleInstanceUnitOp.first);
			this.operations.undoCreateOp.add(0, createModuleInstanceUnitOp.second);

			// the new collector units
			final Pair<AddChildMFOperation, DeleteMFOperation> createInputCollectorOp = TransformIntoModuleCommandHelper
				.getCreateOperation(newElementsInfo.inputCollectorUnit,
					newElementsInfo.collectorsParent, TransformIntoOperationModuleCommand.this.targetRootElement);
			// The collectors' parent is the module's OperationUnits. The module's add operation
			// comes earlier in the same list, so the parent exists when these run.
			this.operations.redoCreateOp.add(createInputCollectorOp.first);
			this.operations.undoCreateOp.add(0, createInputCollectorOp.second);
			for (final IMFElement outputCollectorUnit : newElementsInfo.outputCollectorUnits) {
				final Pair<AddChildMFOperation, DeleteMFOperation> createOutputCollectorOp = TransformIntoModuleCommandHelper
					.getCreateOperation(outputCollectorUnit, newElementsInfo.collectorsParent,
						TransformIntoOperationModuleCommand.this.targetRootElement);
				this.operations.redoCreateOp.add(createOutputCollectorOp.first);
				this.operations.undoCreateOp.add(0, createOutputCollectorOp.second);
			}

			// re-configuring input links (which are not "lost")
			for (final IGenericLink link : this.remainingIncomingLinks) {
				// A link with no root element is no longer in the model, so no operation is built
				// for it.
				if (link.getRootElement() == null) {
					// probably this link was deleted by some syntax fix
					continue;
				}

				// For automatic coupling, the helper expands the link's parameters. Each new
				// parameter targets the input collector sub-unit mapped from its own target,
				// qualified by the instance unit id.
				if ("true".equals(link.valueOf("@automaticCoupling"))) {
					// managing link parameters with empty target
					for (final ILinkParameter newLinkParam : this.helper.getExpandedLinkParameters(
						link.valueOf("@id"), link, getModelId(), TransformIntoOperationModuleCommand.this.idProvider)) {
						// For an instance unit id "mu1" and a target key mapped to "sub3", the new
						// target is "mu1.sub3".
						final String newTarget = new StringBuilder(String.valueOf(newElementsInfo.moduleInstanceUnitId)).append('.').append(newElementsInfo.inCollSubUnitsMap.get(newLinkParam.valueOf("@target"))).toString();
						((MFElement) newLinkParam).setAttribute("target", newTarget);

						// cleaning useless attributes
						((MFElement) newLinkParam).setAttribute("passing", null);
						((MFElement) newLinkParam).setAttribute("keyword", null);

						// The expanded parameter is added as a child of the incoming link when the
						// create group runs.
						final Pair<AddChildMFOperation, DeleteMFOperation> createExpendedLinkParameterOp = TransformIntoModuleCommandHelper
							.getCreateOperation(newLinkParam, link, TransformIntoOperationModuleCommand.this.targetRootElement);
						this.operations.redoCreateOp.add(createExpendedLinkParameterOp.first);
						this.operations.undoCreateOp.add(0, createExpendedLinkParameterOp.second);
					}
				}

				// changing input link target
				final Pair<SetAttributeMFOperation, SetAttributeMFOperation> changeTargetLinkOp = TransformIntoModuleCommandHelper
					.getChangeAttributeOperation(link, "to", newElementsInfo.moduleInstanceUnitId,
						TransformIntoOperationModuleCommand.this.targetRootElement);
				// The kept link now ends at the module instance unit instead of the moved element.
				this.operations.redoCreateOp.add(changeTargetLinkOp.first);
				this.operations.undoCreateOp.add(0, changeTargetLinkOp.second);

				// cleaning the automatic coupling attribute
				final Pair<SetAttributeMFOperation, SetAttributeMFOperation> cleanAutomaticCoupling = TransformIntoModuleCommandHelper
					.getChangeAttributeOperation(link, "automaticCoupling", null,
						TransformIntoOperationModuleCommand.this.targetRootElement);
				// Removing automaticCoupling stops the link from being treated as auto-coupled
				// again after the rewrite.
				this.operations.redoCreateOp.add(cleanAutomaticCoupling.first);
				this.operations.undoCreateOp.add(0, cleanAutomaticCoupling.second);

				// Walks the parameters the link holds while the operations are being built, which
				// does not include the expanded ones still waiting in the redo list.
				for (final ILinkParameter lp : link.getLinkParameterList()) {
					// ///////////////
					// remapping LinkParameter.target
					final String linkParamKey = StringUtils.defaultIfEmpty(lp.valueOf("@target"),
						lp.valueOf("@id"));
					// The lookup key is the target, or the parameter's own id when the target is
					// empty. Only mapped keys get a new target; passing and keyword are cleared
					// for every parameter.
					String newTarget = newElementsInfo.inCollSubUnitsMap.get(linkParamKey);
					if (newTarget != null) {
						newTarget = new StringBuilder(String.valueOf(newElementsInfo.moduleInstanceUnitId)).append('.').append(newTarget).toString();
						final Pair<SetAttributeMFOperation, SetAttributeMFOperation> changeTargetOp = TransformIntoModuleCommandHelper
							.getChangeAttributeOperation(lp, "target", newTarget,
								TransformIntoOperationModuleCommand.this.targetRootElement);
						this.operations.redoCreateOp.add(changeTargetOp.first);
						this.operations.undoCreateOp.add(0, changeTargetOp.second);
					}

					// cleaning useless attributes
					final Pair<SetAttributeMFOperation, SetAttributeMFOperation> changePassingOp = TransformIntoModuleCommandHelper
						.getChangeAttributeOperation(lp, "passing", null,
							TransformIntoOperationModuleCommand.this.targetRootElement);
					this.operations.redoCreateOp.add(changePassingOp.first);
					this.operations.undoCreateOp.add(0, changePassingOp.second);
					final Pair<SetAttributeMFOperation, SetAttributeMFOperation> changeKeywordOp = TransformIntoModuleCommandHelper
						.getChangeAttributeOperation(lp, "keyword", null,
							TransformIntoOperationModuleCommand.this.targetRootElement);
					this.operations.redoCreateOp.add(changeKeywordOp.first);
					this.operations.undoCreateOp.add(0, changeKeywordOp.second);
				}
			}

			// executing create module operations here, before pasting into the
			// new module
			executeOperations(this.operations.redoCreateOp);
			// The count is raised only after the group ran without throwing. The module must be in
			// the model at this point, because its clipboard handler pastes into it next.
			this.executedGroups = 1;

			// ///////////////////////////////
			// module service fill
			// ///////////////////////////////

			// creating module data by pasting the old ones
			final IWebMLElement module = newElementsInfo.module;
			// The paste is driven by the module's own clipboard handler, so pasted ids and
			// placement follow that handler's rules.
			final AbstractWebMLElementClipboardHandler handler = (AbstractWebMLElementClipboardHandler) module
				.getClipboardHandler();

			final Map<String, Object> pastingPropeties = new HashMap<String, Object>();
			// The handler is asked to exclude external connections, and x is passed as 300. The
			// links across the module boundary are rebuilt by the collector link group instead.
			pastingPropeties.put("excludeExternalConnections", Boolean.TRUE);
			pastingPropeties.put("x", 300);

			final PasteOperationInfo pasteOpInfo = handler.getPasteOperations(
				TransformIntoOperationModuleCommand.this.targetRootElement, module,
				TransformIntoOperationModuleCommand.this.clipboardElementSetIntoModule, pastingPropeties, null);
			// When no paste info is returned, the paste group is empty but still counts as
			// applied.
			if (pasteOpInfo != null) {
				this.operations.redoPasteIntoModuleOp.addAll(pasteOpInfo.redoOperations);
				this.operations.undoPasteIntoModuleOp.addAll(0, pasteOpInfo.undoOperations);

				// IDREF values of external plugin elements are rewritten through the paste id map.
				// If an old value holds ids a1 and b2 and the map has a1 to a7, only a1 changes,
				// and no operation is recorded when nothing changed.
				for (final IWebMLElement elem : extPluginElemsToFix.keySet()) {
					final List<Pair<String, String>> attrList = extPluginElemsToFix.get(elem);
					if (attrList != null && !attrList.isEmpty()) {
						for (final Pair<String, String> p : attrList) {
							final String attrName = p.first;
							final String oldIdRefs = p.second;
							final String newIdRefs = MFAbstractClipboardContext.computeNewValue(oldIdRefs,
								WRClipboardContext.GENERIC_IDREF_SEPERATORS, pasteOpInfo.oldId2newIdMap);
							if (!oldIdRefs.equals(newIdRefs)) {
								this.operations.redoPasteIntoModuleOp.add(new SetAttributeMFOperation(elem, attrName,
									newIdRefs, this.rootElem));
								this.operations.undoPasteIntoModuleOp.add(0, new SetAttributeMFOperation(elem,
									attrName, oldIdRefs, this.rootElem));
							}
						}
					}
				}

				for (final ILinkParameter param : linkParamsToFix.keySet()) {
					final String oldSourceLinkParameterIdRef = linkParamsToFix.get(param);
					// defaultIfEmpty keeps the old reference when the paste map has no entry for
					// it, and then no operation is added.
					final String newSourceLinkParameterIdRef = StringUtils.defaultIfEmpty(
						pasteOpInfo.oldId2newIdMap.get(oldSourceLinkParameterIdRef), oldSourceLinkParameterIdRef);

					if (!oldSourceLinkParameterIdRef.equals(newSourceLinkParameterIdRef)) {
						this.operations.redoPasteIntoModuleOp.add(new SetAttributeMFOperation(param,
							"sourceLinkParameter", newSourceLinkParameterIdRef, this.rootElem));
						this.operations.undoPasteIntoModuleOp.add(0, new SetAttributeMFOperation(param,
							"sourceLinkParameter", oldSourceLinkParameterIdRef, this.rootElem));
					}
				}

				if (pasteOpInfo.createdElements != null) {
					// These pasted elements are the only input of the post-update group.
					createdElements.addAll(pasteOpInfo.createdElements);
				}

				// Kept on the command so replaceIds and the output collector link parents can
				// resolve pasted ids in the next group.
				this.oldId2newIdConverterMap.putAll(pasteOpInfo.oldId2newIdMap);
			}

			// executing the operations
			executeOperations(this.operations.redoPasteIntoModuleOp);
			// The paste group is applied; pasted copies now exist under their new ids.
			this.executedGroups = 2;

			// ////////////////////////////////////////
			// creating all other remaining new links
			// ////////////////////////////////////////

			// links from collectors to module instance unit
			// links from input collectors to module internal elements
			// links from module internal elements to output collectors

			// creating other elements
			// creating links coming from module instance unit to outside
			for (final TransformIntoModuleCommandHelper.CollectorLinkInfo collectorLinkInfo : newElementsInfo.newModuleInstanceUnitOutgoingLinks) {
				// Links leaving the module instance unit are created as they are, because their
				// parameters already point at output collector sub-units.
				final IGenericLink link = collectorLinkInfo.link;
				final Pair<AddChildMFOperation, DeleteMFOperation> createLinkOp = TransformIntoModuleCommandHelper
					.getCreateOperation(link, collectorLinkInfo.parent,
						TransformIntoOperationModuleCommand.this.targetRootElement);
				this.operations.redoCreateCollectorLinksOp.add(createLinkOp.first);
				this.operations.undoCreateCollectorLinksOp.add(0, createLinkOp.second);
			}

			// cloning the links from coming to module instance unit to
			// collectors arranging the target and source parameters and bind
			// parameters on collectors
			// second part of the generation of links from module instance unit
			// to collectors: accomplished parameter replacing
			for (final TransformIntoModuleCommandHelper.CollectorLinkInfo collectorLinkInfo : newElementsInfo.newInCollLinks) {
				// Each parameter that records its origin adds an origin-to-new-id pair before
				// replaceIds runs, so replaceIds can rewrite references to those origins.
				final IGenericLink link = collectorLinkInfo.link;
				for (final ILinkParameter newLinkParam : link.getLinkParameterList()) {
					final String oldId = newLinkParam.valueOf("@originalLinkParamId");
					final String newId = newLinkParam.valueOf("@id");
					if (!StringUtils.isBlank(oldId)) {
						this.oldId2newIdConverterMap.put(oldId, newId);
					}
				}

				// ///////////////
				// fixing id
				// managing the link to
				TransformIntoModuleCommandHelper.replaceIds(link, collectorLinkInfo.oldIds,
					newElementsInfo.inCollSubUnitsMap, true, collectorLinkInfo.prefixKey,
					this.oldId2newIdConverterMap);

				// Parameters inside the element this link reaches whose sourceLinkParameter has an
				// input collector mapping are pointed at this link's parameter whose source is the
				// mapped sub-unit id. When the link has no such parameter, the attribute is
				// removed. These edits are made directly, not through recorded operations.
				for (final IMFElement linkParam : TransformIntoOperationModuleCommand.this.targetRootElement.getElementById(collectorLinkInfo.link.valueOf("@to")).selectElements(".//LinkParameter[string(@sourceLinkParameter) != '']")) {
					final String oldSourceLinkPparameterId = linkParam.valueOf("@sourceLinkParameter");
					final String tempId = StringUtils.defaultIfEmpty(newElementsInfo.inCollSubUnitsMap.get(oldSourceLinkPparameterId),
						oldSourceLinkPparameterId);

					if (!oldSourceLinkPparameterId.equals(tempId)) {
						final List<IMFElement> tempLinkParams = link.selectElements("LinkParameter[string(@source) = '" + tempId + "']");
						String newSourceLinkPparameterId = null;
						if (!tempLinkParams.isEmpty()) {
							// With more than one match, only the debug build warns; the first
							// match in the list is used.
							if (TransformIntoModuleCommandHelper.DEBUG && tempLinkParams.size() > 1) {
								new Exception("WARNING").printStackTrace();
							}

							newSourceLinkPparameterId = tempLinkParams.iterator().next().valueOf("@id");
						}

						((MFElement) linkParam).setAttribute("sourceLinkParameter",
							newSourceLinkPparameterId);
					}
				}

				// The link is created under the parent recorded in its info, after its ids and
				// parameters were rewritten above.
				final Pair<AddChildMFOperation, DeleteMFOperation> createLinkOp = TransformIntoModuleCommandHelper
					.getCreateOperation(link, collectorLinkInfo.parent,
						TransformIntoOperationModuleCommand.this.targetRootElement);
				this.operations.redoCreateCollectorLinksOp.add(createLinkOp.first);
				this.operations.undoCreateCollectorLinksOp.add(0, createLinkOp.second);
			}

			// cloning the links from collectors to outside arranging the source
			// and source parameters
			// first part of the generation of links from collectors: creating
			// new links (the old targets are store for replacing)
			for (final TransformIntoModuleCommandHelper.CollectorLinkInfo collectorLinkInfo : newElementsInfo.newOutCollLinks) {
				final IGenericLink link = collectorLinkInfo.link;

				// ///////////////
				// fixing id
				// fixing the link from, the target of link parameters and the
				// bindLinkParameters
				TransformIntoModuleCommandHelper.replaceIds(link, collectorLinkInfo.oldIds,
					newElementsInfo.outCollSubUnitsMap, false, collectorLinkInfo.prefixKey,
					this.oldId2newIdConverterMap);

				// The parent recorded for these links is the original source unit. Mapping its id
				// through the converter puts the new link under the pasted copy inside the module,
				// and without a mapping the original id is used.
				final String oldParentId = collectorLinkInfo.parent.valueOf("@id");
				final String newParentId = StringUtils.defaultIfEmpty(this.oldId2newIdConverterMap.get(oldParentId),
					oldParentId);

				final IMFElement newParent = TransformIntoOperationModuleCommand.this.targetRootElement.getElementById(newParentId);

				final Pair<AddChildMFOperation, DeleteMFOperation> createLinkOp = TransformIntoModuleCommandHelper
					.getCreateOperation(link, newParent, TransformIntoOperationModuleCommand.this.targetRootElement);
				this.operations.redoCreateCollectorLinksOp.add(createLinkOp.first);
				this.operations.undoCreateCollectorLinksOp.add(0, createLinkOp.second);
			}

			// cleaning bad parameters sources
			final Map<String, String> cache = new HashMap<String, String>();
			for (final TransformIntoModuleCommandHelper.CollectorLinkInfo collectorLinkInfo : newElementsInfo.newModuleInstanceUnitOutgoingLinks) {
				final IGenericLink link = collectorLinkInfo.link;
				// Candidates are the ids of the parameters this outgoing link carries; a
				// replacement must be one of them.
				final Set<String> candidatedIds = new HashSet<String>();
				for (final ILinkParameter linkParam : link.getLinkParameterList()) {
					candidatedIds.add(linkParam.valueOf("@id"));
				}

				if (!candidatedIds.isEmpty()) {
					// searching parameters to fix
					final IMFElement targetElement = TransformIntoOperationModuleCommand.this.targetRootElement.getElementById(link.valueOf("@to"));
					for (final IMFElement linkParam : targetElement.selectElements(".//LinkParameter[string(@sourceLinkParameter) != '']")) {
						final String oldSourceLinkParameter = linkParam.valueOf("@sourceLinkParameter");
						String newSourceLinkParameter = cache.get(oldSourceLinkParameter);
						if (newSourceLinkParameter == null) {
							// The parameter ids derived from the same first origin, narrowed to
							// this link's candidates. If the origin "lp5" maps to {lp9, lp12} and
							// the candidates are {lp12, lp13}, the reference becomes lp12.
							Set<String> ids = newElementsInfo.firstOriginalLinkParamId2newLinkParmIds.get(oldSourceLinkParameter);
							if (ids != null) {
								ids = new HashSet<String>(ids);
								ids.retainAll(candidatedIds);
							}

							// No replacement when the origin is unknown, when no candidate is
							// left, or when the old id itself survives among the candidates.
							if (ids == null || ids.isEmpty() || ids.contains(oldSourceLinkParameter)) {
								// this parameter has no one to replace
							} else {
								newSourceLinkParameter = ids.iterator().next();
							}

							if (newSourceLinkParameter != null) {
								// Only successful replacements are cached; misses are computed
								// again for each parameter.
								cache.put(oldSourceLinkParameter, newSourceLinkParameter);
							}
						}

						if (newSourceLinkParameter != null) {
							final Pair<SetAttributeMFOperation, SetAttributeMFOperation> replaceSrcParamId = TransformIntoModuleCommandHelper
								.getChangeAttributeOperation(linkParam, "sourceLinkParameter",
									newSourceLinkParameter,
									TransformIntoOperationModuleCommand.this.targetRootElement);
							this.operations.redoCreateCollectorLinksOp.add(replaceSrcParamId.first);
							this.operations.undoCreateCollectorLinksOp.add(0, replaceSrcParamId.second);
						}
					}
				}
			}

			// fixing all the id reference to the starting point
			IMFElement parentContainer = this.startingUnit != null ? this.startingUnit.getParentElement()
				.getParentElement() : this.commonParentElement;
			// An operation group sits between the unit and its container, so one more step up is
			// taken before checking for an area.
			if (parentContainer instanceof IOperationGroup) {
				parentContainer = parentContainer.getParentElement();
			}

			// The area is used only when the container itself is one. The site view is taken from
			// the top-level web view above the container.
			final IArea area = parentContainer instanceof IArea ? (IArea) parentContainer : null;
			parentContainer = WebModelHelper.getTopLevelWebView(parentContainer);
			final ISiteView siteView = parentContainer instanceof ISiteView ? (ISiteView) parentContainer : null;

			// defaultPage rules: the starting unit id becomes the module instance unit id, the id
			// of a moved element is cleared to null, and any other value stays with no operation.
			if (area != null) {
				final String oldDefaultPage = area.valueOf("@defaultPage").trim();
				if (!StringUtils.isBlank(oldDefaultPage)) {
					String newDefaultPage = oldDefaultPage;
					if (oldDefaultPage.equals(this.startingUnitId)) {
						newDefaultPage = newElementsInfo.moduleInstanceUnitId;
					} else if (elementIds.contains(oldDefaultPage)) {
						newDefaultPage = null;
					}

					if (!oldDefaultPage.equals(newDefaultPage)) {
						final Pair<SetAttributeMFOperation, SetAttributeMFOperation> fixIdRef = TransformIntoModuleCommandHelper
							.getChangeAttributeOperation(area, "defaultPage", newDefaultPage,
								TransformIntoOperationModuleCommand.this.targetRootElement);
						this.operations.redoCreateCollectorLinksOp.add(fixIdRef.first);
						this.operations.undoCreateCollectorLinksOp.add(0, fixIdRef.second);
					}
				}

				final String oldLandmarks = area.valueOf("@landmarks");
				if (!StringUtils.isBlank(oldLandmarks)) {
					final StringBuffer newLandmarksSB = new StringBuffer();
					// Landmarks are split on whitespace. With "u1 u2 u3", starting unit u1, moved
					// element u2 and instance unit mu1, the result is "mu1 u3".
					for (final String idRef : StringUtils.split(oldLandmarks)) {
						if (idRef.equals(this.startingUnitId)) {
							newLandmarksSB.append(new StringBuilder(String.valueOf(newElementsInfo.moduleInstanceUnitId)).append(' ').toString());
						} else if (!elementIds.contains(idRef)) {
							newLandmarksSB.append(new StringBuilder(String.valueOf(idRef)).append(' ').toString());
						}
					}
					// The trimmed result is compared with the untrimmed old value, so a value that
					// differs only in whitespace also gets an operation.
					final String newLandmarks = newLandmarksSB.toString().trim();

					if (!oldLandmarks.equals(newLandmarks)) {
						final Pair<SetAttributeMFOperation, SetAttributeMFOperation> fixIdRef = TransformIntoModuleCommandHelper
							.getChangeAttributeOperation(area, "landmarks", newLandmarks,
								TransformIntoOperationModuleCommand.this.targetRootElement);
						this.operations.redoCreateCollectorLinksOp.add(fixIdRef.first);
						this.operations.undoCreateCollectorLinksOp.add(0, fixIdRef.second);
					}
				}
			}

			// The site view's homePage and landmarks follow the same rules as the area's
			// defaultPage and landmarks.
			if (siteView != null) {
				final String oldHomePage = siteView.valueOf("@homePage").trim();
				if (!StringUtils.isBlank(oldHomePage)) {
					String newHomePage = oldHomePage;
					if (oldHomePage.equals(this.startingUnitId)) {
						newHomePage = newElementsInfo.moduleInstanceUnitId;
					} else if (elementIds.contains(oldHomePage)) {
						newHomePage = null;
					}

					if (!oldHomePage.equals(newHomePage)) {
						final Pair<SetAttributeMFOperation, SetAttributeMFOperation> fixIdRef = TransformIntoModuleCommandHelper
							.getChangeAttributeOperation(siteView, "homePage", newHomePage,
								TransformIntoOperationModuleCommand.this.targetRootElement);
						this.operations.redoCreateCollectorLinksOp.add(fixIdRef.first);
						this.operations.undoCreateCollectorLinksOp.add(0, fixIdRef.second);
					}
				}

				final String oldLandmarks = siteView.valueOf("@landmarks");
				if (!StringUtils.isBlank(oldLandmarks)) {
					final StringBuffer newLandmarksSB = new StringBuffer();
					for (final String idRef : StringUtils.split(oldLandmarks)) {
						// The starting unit is replaced in place, so its position in the landmark
						// order is kept.
						if (idRef.equals(this.startingUnitId)) {
							newLandmarksSB.append(new StringBuilder(String.valueOf(newElementsInfo.moduleInstanceUnitId)).append(' ').toString());
						} else if (!elementIds.contains(idRef)) {
							newLandmarksSB.append(new StringBuilder(String.valueOf(idRef)).append(' ').toString());
						}
					}
					final String newLandmarks = newLandmarksSB.toString().trim();

					if (!oldLandmarks.equals(newLandmarks)) {
						final Pair<SetAttributeMFOperation, SetAttributeMFOperation> fixIdRef = TransformIntoModuleCommandHelper
							.getChangeAttributeOperation(siteView, "landmarks", newLandmarks,
								TransformIntoOperationModuleCommand.this.targetRootElement);
						this.operations.redoCreateCollectorLinksOp.add(fixIdRef.first);
						this.operations.undoCreateCollectorLinksOp.add(0, fixIdRef.second);
					}
				}
			}

			// fixing the custom propagation navigated links
			for (final TransformIntoModuleCommandHelper.CollectorLinkInfo collectorLinkInfo : newElementsInfo.newModuleInstanceUnitOutgoingLinks) {
				// Custom link propagations on the target's top-level page that named the original
				// link by id are switched to the cloned link's new id.
				final IGenericLink link = collectorLinkInfo.link;
				final IMFElement targetElement = TransformIntoOperationModuleCommand.this.targetRootElement.getElementById(link.valueOf("@to"));
				final IGenericPage page = WebModelHelper.getTopLevelGenericPage(targetElement);
				if (page != null) {
					for (final ICustomLinkPropagations clp : page.getCustomLinkPropagations()) {
						final String navLinkId = clp.valueOf("@navigatedLink");
						if (!StringUtils.isBlank(navLinkId)) {
							// originalLinkId is still present on the clone here; it is removed
							// only after the delete group.
							String originalLinkId = link.valueOf("@originalLinkId");
							if (navLinkId.equals(originalLinkId)) {
								final Pair<SetAttributeMFOperation, SetAttributeMFOperation> fixIdRef = TransformIntoModuleCommandHelper
									.getChangeAttributeOperation(clp, "navigatedLink", link.valueOf("@id"),
										TransformIntoOperationModuleCommand.this.targetRootElement);
								this.operations.redoCreateCollectorLinksOp.add(fixIdRef.first);
								this.operations.undoCreateCollectorLinksOp.add(0, fixIdRef.second);
							}
						}
					}
				}
			}

			// executing the operations
			executeOperations(this.operations.redoCreateCollectorLinksOp);
			// The collector link group is applied; all new elements and links are now in the
			// model.
			this.executedGroups = 3;

			// now the new module and unit are created the update system fixes
			// all the classes

			// //////////////
			// deleting
			// /////////////

			// preparing lost links
			for (final IGenericLink lostLink : this.allLostModuleLinks) {
				// checking if some other syntax fixs elems was already deleted
				if (lostLink.getRootElement() != null) {
					// A lost link already removed from the model, such as by a syntax fix, is not
					// prepared again.
					updater.prepareToDelete(lostLink);
				}
			}

			// preparing moved elements
			updater.prepareToDelete(this.elements);

			// cleaning, fixing and storing the delete operations
			final Pair<List<IMFOperation>, List<IMFOperation>> undoRedoOperations = updater.update(false);
			this.operations.redoDeleteOp.addAll(undoRedoOperations.first);
			this.operations.undoDeleteOp.addAll(undoRedoOperations.second);
			// No executeOperations call comes before this count: the group is counted as applied
			// once update returns, and its returned lists are only stored for undo and redo.
			this.executedGroups = 4;

			// cleaning originalLinkParamId from outgoing links
			for (final ILinkParameter linkParam : this.linkParametersToCleanOriginalLinkParamId.values()) {
				((MFElement) linkParam).setAttribute("originalLinkParamId", null);
			}
			// The origin markers are cleared only now, after getFirstOriginId, the input collector
			// id pairs and the custom propagation fix have read them. These attribute changes are
			// made directly, outside the recorded groups.
			for (final IGenericLink link : this.linksToCleanOriginalLinkId) {
				((MFElement) link).setAttribute("originalLinkId", null);
			}

			// finally re-parenting external links and fixing external references
			// adding the collected created elements (when fixing external
			// attributes)
			if (!createdElements.isEmpty()) {
				// The post-update runs only when the paste created elements, so the count reaches
				// 5 only in that case.
				for (final IMFElement elem : createdElements) {
					updater.added(elem);
					updater.prepareToPostUpdate(elem);
				}
				// The selection is cleared before the post-update changes the model.
				deselectAll();

				// fixing all
				final Pair<List<IMFOperation>, List<IMFOperation>> postOperations = updater.update(false);
				this.operations.redoPostUpdateOp.addAll(postOperations.first);
				this.operations.undoPostUpdateOp.addAll(postOperations.second);
				this.executedGroups = 5;
			}

			// Runs after every group, so it sees the module and instance unit in their final
			// state.
			TransformIntoModuleCommandHelper.fixSyntaxIds(this.module, this.moduleInstanceUnit);

			// Closes the operation session only on success; rollBack closes its own session.
			endOperationSession();
		} finally {
			LinkParameterUpdateStrategy.enableDelete(linkParamsToFix.keySet());
		}
	}

	/**
	 * Public type of the module element, taken from the wizard and used only by the creator.
	 */
	private final Class<? extends IMFElement> modulePublicType;

	/**
	 * Reverts the groups applied by a failed execute and clears the recorded operations.
	 */
	private void rollBack() {
		// Nothing to revert when the failure happened before the operation lists existed.
		if (this.operations != null) {
			// Groups are undone from last to first, and only those counted as applied. A failure
			// inside the delete update leaves the count at 3, so the collector link, paste and
			// create groups are undone, in that order.
			if (this.executedGroups >= 5) {
				executeOperations(this.operations.undoPostUpdateOp);
			}
			if (this.executedGroups >= 4) {
				executeOperations(this.operations.undoDeleteOp);
			}
			if (this.executedGroups >= 3) {
				executeOperations(this.operations.undoCreateCollectorLinksOp);
			}
			if (this.executedGroups >= 2) {
				executeOperations(this.operations.undoPasteIntoModuleOp);
			}
			if (this.executedGroups >= 1) {
				executeOperations(this.operations.undoCreateOp);
			}
			endOperationSession();
			// Dropping the lists makes later undo and redo calls do nothing.
			this.operations = null;
		}
	}

	/**
	 * Follows originalLinkParamId through registered clones until an id with no registered clone
	 * is reached. Example: a parameter with origin "lp2", where "lp2" is registered as a clone
	 * whose origin is "lp1" and "lp1" is not registered, yields "lp1".
	 */
	private final String getFirstOriginId(ILinkParameter linkParam) {
		String originId = linkParam.valueOf("@originalLinkParamId");
		linkParam = this.linkParametersToCleanOriginalLinkParamId.get(originId);
		if (linkParam != null) {
			originId = getFirstOriginId(linkParam);
		}

		return originId;
	}

	/**
	 * Clones through the shared helper with this command's model id, id provider and tracking
	 * sets, so every clone is registered for the later marker cleanup.
	 */
	private IGenericLink cloneLink(final IGenericLink link, final Class<? extends IMFElement> publicType,
			final String parentId) {
		return TransformIntoModuleCommandHelper.cloneLink(link, publicType, this.getModelId(), this.idProvider,
			this.linksToCleanOriginalLinkId, this.linkParametersToCleanOriginalLinkParamId, this.helper, parentId);
	}

	/**
	 * Passed to every updateBendpoints call of the creator. Because it is a field, it is shared by
	 * all links cloned by this command.
	 */
	private Map<String, Integer> bendpointMap = new HashMap<String, Integer>();

	/**
	 * Runs the undo lists from the last group to the first and then reselects the moved elements,
	 * which are back in place.
	 */
	@Override
	public void undo() {
		// When execute failed, undo does nothing.
		if (this.operations != null && !this.operations.isUndoEmpty()) {
			executeOperations(this.operations.undoPostUpdateOp);
			executeOperations(this.operations.undoDeleteOp);
			executeOperations(this.operations.undoCreateCollectorLinksOp);
			executeOperations(this.operations.undoPasteIntoModuleOp);
			executeOperations(this.operations.undoCreateOp);

			endOperationSession();

			select(this.elements, true);
		}
	}

	@Override
	public void redo() {
		// Replays the stored groups in apply order: create, paste, collector links, delete,
		// post-update.
		if (this.operations != null && !this.operations.isRedoEmpty()) {
			executeOperations(this.operations.redoCreateOp);
			executeOperations(this.operations.redoPasteIntoModuleOp);
			executeOperations(this.operations.redoCreateCollectorLinksOp);
			executeOperations(this.operations.redoDeleteOp);
			executeOperations(this.operations.redoPostUpdateOp);

			endOperationSession();

			// After redo the module instance unit is selected, as after a successful execute.
			select(this.moduleInstanceUnit);

		}
	}

	/**
	 * No precondition is checked here; every wizard value was already taken in the constructor.
	 */
	public boolean canExecute() {
		return true;
	}

	/**
	 * An helper class to collect a bunch of important information to convert and arranged elements between outside and
	 * module-instance unit
	 */
	private final class ElementsCreator {
		/**
		 * The single element added to the project by the first create operation: a new module view
		 * with the module nested in it, or, when an existing view is reused, the module itself.
		 */
		public final IMFElement moduleToAdd;
		/**
		 * Web model for a new view, the existing view otherwise.
		 */
		public final IMFElement moduleToAddParent;
		public final IWebMLElement module;

		public final IUnit moduleInstanceUnit;
		/**
		 * Kept apart from the unit because input link targets, landmarks and parameter targets are
		 * built from it.
		 */
		public final String moduleInstanceUnitId;
		/**
		 * OperationUnits of the common parent, that is, where the moved elements were.
		 */
		public final IMFElement moduleInstanceUnitParent;

		/**
		 * One link per output collector of a result link, and one per other outgoing link, each
		 * starting at the module instance unit.
		 */
		public final Set<TransformIntoModuleCommandHelper.CollectorLinkInfo> newModuleInstanceUnitOutgoingLinks;

		/**
		 * The module's OperationUnits element, where every collector unit is placed.
		 */
		public final IMFElement collectorsParent;
		public final IUnit inputCollectorUnit;
		public final Set<IUnit> outputCollectorUnits;
		/**
		 * Clones of the kept incoming links that end at the input collector. All activating links
		 * are merged into one of them.
		 */
		public final Set<TransformIntoModuleCommandHelper.CollectorLinkInfo> newInCollLinks;
		/**
		 * One clone of each outgoing link per output collector it feeds.
		 */
		public final Set<TransformIntoModuleCommandHelper.CollectorLinkInfo> newOutCollLinks;

		/**
		 * Used target parameter key mapped to the input collector sub-unit id.
		 */
		private final Map<String, String> inCollSubUnitsMap;
		/**
		 * Used source parameter key mapped to the output collector sub-unit id. Lookups prefix the
		 * key with "<collectorId>/".
		 */
		private final Map<String, String> outCollSubUnitsMap;

		/**
		 * <p>
		 * This map contains the key as the id of first copied LinkParameter of some other (maybe modified) and the
		 * value is the the set of all the new link parameters (ids) copied and pasted from the LinkParameter with the
		 * searched id
		 * </p>
		 * <p>
		 * <strong>Note:</strong>: the key can be also the id of the link parameter itself
		 * </p>
		 */
		public final Map<String, Set<String>> firstOriginalLinkParamId2newLinkParmIds = new HashMap<String, Set<String>>();

		/**
		 * Runs inside internalExecute before any operation is applied. The new elements are put
		 * together with createElement and addChild and reach the project only through the create
		 * operations of the first group. Cloned links and parameters are registered in the
		 * command's tracking sets as they are made.
		 */
		public ElementsCreator() {
			IMFElement moduleToAddTemp = null;
			IMFElement moduleToAddParentTemp = null;

			// arranging module view
			IMFElement moduleView = null;

			// if specified reusing existing view
			String moduleViewId = (String) TransformIntoOperationModuleCommand.this.moduleViewValues.get("id");

			// A given view id must resolve; otherwise Assert throws and execute rolls the run
			// back.
			if (!StringUtils.isBlank(moduleViewId)) {
				moduleView = TransformIntoOperationModuleCommand.this.targetRootElement.getElementById(moduleViewId);
				Assert.isNotNull(moduleView);
			} else {
				final String moduleViewName = StringUtils.defaultString((String) TransformIntoOperationModuleCommand.this.moduleViewValues.get("name"));
				moduleView = createElement(IModuleView.class, TransformIntoOperationModuleCommand.this.getModelId());

				// A new view takes the first free id the provider returns for module views.
				moduleViewId = TransformIntoOperationModuleCommand.this.idProvider.getFirstFreeId(null,
					IModuleView.class, null, true).first;
				setAttribute(moduleView, "id", moduleViewId);
				setAttribute(moduleView, "name", moduleViewName);

				// A new view is what gets added, under the web model.
				moduleToAddTemp = moduleView;
				moduleToAddParentTemp = TransformIntoOperationModuleCommand.this.targetRootElement.getWebModel();
			}

			// creating the module
			this.module = (IWebMLElement) createElement(TransformIntoOperationModuleCommand.this.modulePublicType,
				TransformIntoOperationModuleCommand.this.getModelId());
			// The module's position is computed from the view and the open editor.
			final Point moduleLocation = TransformIntoModuleCommandHelper.computeModuleLocation(moduleView,
				TransformIntoOperationModuleCommand.this.multiEditor);
			setAttribute(this.module, "gr:x", Integer.toString(moduleLocation.x));
			setAttribute(this.module, "gr:y", Integer.toString(moduleLocation.y));

			// The module id is requested with the view id as context, so it is chosen relative to
			// that view.
			setAttribute(this.module, "id", TransformIntoOperationModuleCommand.this.idProvider.getFirstFreeId(
				moduleView.valueOf("@id"), TransformIntoOperationModuleCommand.this.modulePublicType, null, true).first);
			setAttribute(this.module, "name", TransformIntoOperationModuleCommand.this.moduleName);

			// Every module gets an OperationUnits child, later looked up as the collectors'
			// parent.
			addChild(createElement(IOperationUnits.class, TransformIntoOperationModuleCommand.this.getModelId()),
				this.module, null);

			// A new view gets the module as a child now, so one add operation brings both into the
			// model. An existing view instead receives the module itself.
			if (moduleToAddTemp != null) {
				addChild(this.module, moduleView, null);
			} else {
				moduleToAddTemp = this.module;
				moduleToAddParentTemp = moduleView;
			}

			this.moduleToAdd = moduleToAddTemp;
			this.moduleToAddParent = moduleToAddParentTemp;
			this.collectorsParent = this.module.selectSingleElement("OperationUnits");

			// The module instance unit is a generic operation unit of the module instance unit
			// type.
			this.moduleInstanceUnit = (IUnit) createGenericElement(IOperationUnit.class,
				AddModuleInstanceUnitCommand.MODULE_INSTANCE_UNIT_TYPE.getName(),
				TransformIntoOperationModuleCommand.this.getModelId());

			this.moduleInstanceUnitParent = TransformIntoOperationModuleCommand.this.commonParentElement.selectSingleElement("OperationUnits");
			setAttribute(this.moduleInstanceUnit, "gr:x",
				Integer.toString(TransformIntoOperationModuleCommand.this.moduleInstanceUnitLocation.x));
			setAttribute(this.moduleInstanceUnit, "gr:y",
				Integer.toString(TransformIntoOperationModuleCommand.this.moduleInstanceUnitLocation.y));

			// The id is requested with the common parent's id as context and the module instance
			// type's id prefix.
			this.moduleInstanceUnitId = TransformIntoOperationModuleCommand.this.idProvider.getFirstFreeId(TransformIntoOperationModuleCommand.this.commonParentElement.valueOf("@id"),
				AddModuleInstanceUnitCommand.MODULE_INSTANCE_UNIT_TYPE.getIdPrefix(), null, true).first;
			setAttribute(this.moduleInstanceUnit, "id", this.moduleInstanceUnitId);
			setAttribute(this.moduleInstanceUnit, "name", TransformIntoOperationModuleCommand.this.moduleInstanceName);

			// moduleId ties the instance unit to the module just created.
			setAttribute(this.moduleInstanceUnit, "moduleId", this.module.valueOf("@id"));

			// The landmark flag moves from the starting unit to the instance unit only when it is
			// exactly "true".
			if (TransformIntoOperationModuleCommand.this.startingUnit != null && "true".equals(TransformIntoOperationModuleCommand.this.startingUnit.valueOf("@landmark"))) {
				setAttribute(this.moduleInstanceUnit, "landmark", "true");
			}

			this.inputCollectorUnit = (IUnit) createGenericElement(IOperationUnit.class,
				AddInputCollectorUnitCommand.UNIT_TYPE.getName(),
				TransformIntoOperationModuleCommand.this.getModelId());
			// The input collector sits at the left edge, halfway down the figures: a height of 400
			// gives y 200.
			setAttribute(this.inputCollectorUnit, "gr:x", Integer.toString(0));
			setAttribute(this.inputCollectorUnit, "gr:y",
				Integer.toString(TransformIntoOperationModuleCommand.this.elementFiguresDim.y / 2));
			// The id is requested in the context of the module (the parent of OperationUnits).
			setAttribute(this.inputCollectorUnit, "id",
				TransformIntoOperationModuleCommand.this.idProvider.getFirstFreeId(this.collectorsParent.getParentElement().valueOf("@id"),
					AddInputCollectorUnitCommand.UNIT_TYPE.getIdPrefix(), null, true).first);
			setAttribute(this.inputCollectorUnit, "name",
				AddInputCollectorUnitCommand.UNIT_TYPE.getNamePrefix().trim());

			// Used target parameters of all kept incoming links that reach a known unit; each
			// becomes one input collector sub-unit.
			final Set<TransformIntoModuleCouplingHelper.TargetParam> usedParams4inputCollector = new HashSet<TransformIntoModuleCouplingHelper.TargetParam>();

			final Set<TransformIntoModuleCommandHelper.CollectorLinkInfo> tempSet = new HashSet<TransformIntoModuleCommandHelper.CollectorLinkInfo>();
			// The first activating link's info. It stays the only activating link into the
			// collector.
			TransformIntoModuleCommandHelper.CollectorLinkInfo activatingCollectorLinkInfo = null;

			final Set<Element> units = new HashSet<Element>();
			boolean multiActivatingLinks = false;

			// creating new arranged links coming from outside to the input
			// collector
			for (final IGenericLink link : TransformIntoOperationModuleCommand.this.remainingIncomingLinks) {
				// Element reached by the incoming link. It may be null, in which case no target
				// ids and no used parameters are taken from it.
				final MFElement unit = (MFElement) TransformIntoOperationModuleCommand.this.targetRootElement.getElementById(link.valueOf("@to"));

				IGenericLink clonedLink = null;

				// Every non-transport link counts as activating and becomes an OK link starting at
				// the input collector, with its type removed.
				final boolean activatingFlag = !TransformIntoModuleHelper.isTransportLink(link);
				if (activatingFlag) {
					// generic link to ok link
					clonedLink = TransformIntoModuleCommandHelper.cloneLink(link, IOKLink.class,
						TransformIntoOperationModuleCommand.this.getModelId(),
						TransformIntoOperationModuleCommand.this.idProvider,
						TransformIntoOperationModuleCommand.this.linksToCleanOriginalLinkId,
						TransformIntoOperationModuleCommand.this.linkParametersToCleanOriginalLinkParamId,
						TransformIntoOperationModuleCommand.this.helper, this.inputCollectorUnit.valueOf("@id"));
					((MFElement) clonedLink).setAttribute("type", null);
				} else {
					// Transport links keep their own public type, model id and parent.
					clonedLink = TransformIntoModuleCommandHelper.cloneLink(link, link.getPublicType(),
						link.getModelId(), TransformIntoOperationModuleCommand.this.idProvider,
						TransformIntoOperationModuleCommand.this.linksToCleanOriginalLinkId,
						TransformIntoOperationModuleCommand.this.linkParametersToCleanOriginalLinkParamId,
						TransformIntoOperationModuleCommand.this.helper, link.getParentElement().valueOf("@id"));
				}
				((MFElement) clonedLink).setAttribute("codeRef", null);
				((MFElement) clonedLink).setAttribute("code", null);

				// Bendpoints are adjusted through the command's shared map.
				TransformIntoModuleHelper.updateBendpoints(clonedLink,
					TransformIntoOperationModuleCommand.this.bendpointMap);

				if (activatingFlag) {
					if (unit != null) {
						units.add(unit.getDOMElement());
					}

					// A later activating link only donates its parameters to the first one; its
					// own clone is not added to the result set.
					if (activatingCollectorLinkInfo != null) {
						multiActivatingLinks = true;

						// moving link parameters from the cloned link to the
						// only activating link
						for (final IMFElement clonedLinkParam : new ArrayList<IMFElement>(clonedLink.getLinkParameterList())) {
							((MFElement) clonedLink).removeChild(clonedLinkParam);
							((MFElement) activatingCollectorLinkInfo.link).addChild(clonedLinkParam, null);
						}
					} else {
						// The first activating link becomes the collector's activating link, with
						// its bendpoints removed.
						activatingCollectorLinkInfo = new TransformIntoModuleCommandHelper.CollectorLinkInfo(clonedLink,
							this.inputCollectorUnit, null);

						((MFElement) clonedLink).setAttribute("gr:bendpoints", null);
						tempSet.add(activatingCollectorLinkInfo);
					}

				} else {
					// Transport links record the ids of their target unit so replaceIds can swap
					// them for sub-unit ids.
					final String[] oldTargetIdsArray = unit != null ? WRClipboardContext.getIdsArrayForLinkParamReplace(unit.getDOMElement())
						: null;

					tempSet.add(new TransformIntoModuleCommandHelper.CollectorLinkInfo(clonedLink, oldTargetIdsArray,
						this.inputCollectorUnit, null));
				}

				// A link to an unknown element adds no used parameters.
				if (unit != null) {
					usedParams4inputCollector.addAll(TransformIntoOperationModuleCommand.this.helper.getUsedTargetParameters(link));
				}
			}

			this.newInCollLinks = Collections.unmodifiableSet(tempSet);

			if (activatingCollectorLinkInfo != null) {
				// The activating link replaces ids gathered from the targets of all activating
				// links together.
				activatingCollectorLinkInfo.setOldIds(WRClipboardContext.getIdsArrayForLinkParamReplace(units,
					null));

				// The name "Start" is set only when two or more activating links were merged.
				if (multiActivatingLinks) {
					((MFElement) activatingCollectorLinkInfo.link).setAttribute("name", "Start");
				}
			}

			// creating sub-unit of InputCollectorUnit accordingly to internal
			// elements being in the module
			final Map<String, String> tempMap = new HashMap<String, String>();
			// A label seen twice among non-null parameters is ambiguous, and its sub-unit names
			// get the owner unit label as a prefix.
			final Set<String> ambiguousLabels = new HashSet<String>();
			final Set<String> visitedLabels = new HashSet<String>();

			for (final TransformIntoModuleCouplingHelper.TargetParam p : usedParams4inputCollector) {
				if (p.param == null) {
					continue;
				}

				final String label = p.param.label;
				if (visitedLabels.contains(label)) {
					ambiguousLabels.add(label);
				} else {
					visitedLabels.add(label);
				}
			}

			// One sub-unit per used target parameter, including those with no param, which take
			// their original link parameter name.
			for (final TransformIntoModuleCouplingHelper.TargetParam p : usedParams4inputCollector) {

				final ISubUnit newSubUnit = (ISubUnit) createGenericElement(ISubUnit.class,
					AddInputCollectorUnitCommand.SUBUNIT_TYPE.getElementName(),
					TransformIntoOperationModuleCommand.this.getModelId());
				final String subUnitId = TransformIntoOperationModuleCommand.this.idProvider.getFirstFreeId(this.inputCollectorUnit.valueOf("@id"),
					AddInputCollectorUnitCommand.SUBUNIT_TYPE.getIdPrefix(), null, true).first;
				setAttribute(newSubUnit, "id", subUnitId);

				String name = "";
				if (p.param != null) {
					final IMFElement ownerUnit = TransformIntoOperationModuleCommand.this.targetRootElement.getElementById(p.param.ownerUnitId);
					final String ownerUnitLabel = StringUtils.defaultIfEmpty(WebMLElementLabelProvider.INSTANCE.getText(ownerUnit),
						p.param.ownerUnitId);

					// Two "oid" parameters owned by units labelled "Create" and "Update" give the
					// sub-units "Create oid" and "Update oid". An empty label falls back to the
					// owner unit id.
					if (ambiguousLabels.contains(p.param.label)) {
						name = new StringBuilder(String.valueOf(ownerUnitLabel)).append(' ').append(p.param.label).toString();
					} else {
						name = p.param.label;
					}
				} else {
					name = p.originalLinkParamName;
				}

				// The key is what input link parameter targets are later looked up by.
				tempMap.put(p.getKey(), subUnitId);

				setAttribute(newSubUnit, "name", name);

				addChild(newSubUnit, this.inputCollectorUnit, null);
			}

			this.inCollSubUnitsMap = Collections.unmodifiableMap(tempMap);

			// output collectors must be arranged with the original result link
			final Map<IGenericLink, IUnit> oldResultLink2newOutColl = new HashMap<IGenericLink, IUnit>();

			// counting the output collectors created for each link type
			final Map<Class<? extends IMFElement>, MutableInt> publicTypeCounterMap = new HashMap<Class<? extends IMFElement>, MutableInt>();
			// Only these three link types are counted; the counts decide whether module instance
			// links need codeRef.
			publicTypeCounterMap.put(ILink.class, new MutableInt(0));
			publicTypeCounterMap.put(IOKLink.class, new MutableInt(0));
			publicTypeCounterMap.put(IKOLink.class, new MutableInt(0));

			// cache to prevent conflict for link targeting same unit
			final Map<IWebMLElement, IUnit> multiTargetOutputCollectorCacheMap = new HashMap<IWebMLElement, IUnit>();
			final Set<IUnit> outputCollectorUnitSet = new HashSet<IUnit>();

			int y = 0;
			// Output collectors stand in one column: a figure width of 500 gives x 900, and y goes
			// 0, 300, 600.
			final int x = TransformIntoOperationModuleCommand.this.elementFiguresDim.x + 400;

			// instantiating output collectors
			for (final IGenericLink link : TransformIntoOperationModuleCommand.this.outgoingResultLinks) {

				// KO links get a KO collector; every other result link gets an OK collector.
				final IUnitType collectorType = link instanceof IKOLink ? AddKOCollectorUnitCommand.UNIT_TYPE
					: AddOKCollectorUnitCommand.UNIT_TYPE;

				final IWebMLElement originalCommonTargetElement = TransformIntoOperationModuleCommand.this.outgoingCommonResultTargetLinks.get(link);
				IUnit outputCollectorUnit = null;
				// Only result links in the common-target map can reuse a collector already made
				// for the same target.
				if (originalCommonTargetElement != null) {
					// to prevent multiple collector units
					// targeting the same units
					outputCollectorUnit = multiTargetOutputCollectorCacheMap.get(originalCommonTargetElement);
				}

				if (outputCollectorUnit == null) {
					outputCollectorUnit = (IUnit) createGenericElement(IOperationUnit.class,
						collectorType.getName(), TransformIntoOperationModuleCommand.this.getModelId());
					outputCollectorUnitSet.add(outputCollectorUnit);

					setAttribute(outputCollectorUnit, "gr:x", Integer.toString(x));
					setAttribute(outputCollectorUnit, "gr:y", Integer.toString(y));

					final Pair<String, Integer> id = TransformIntoOperationModuleCommand.this.idProvider.getFirstFreeId(this.collectorsParent.getParentElement().valueOf("@id"),
						collectorType.getIdPrefix(), null, true);
					setAttribute(outputCollectorUnit, "id", id.first);
					// The name is the type's name prefix followed by the numeric part the id
					// provider returned with the id.
					setAttribute(outputCollectorUnit, "name",
						new StringBuilder(String.valueOf(collectorType.getNamePrefix())).append(id.second).toString());

					y += 300;
					// Counted per new collector, so result links sharing a collector add one.
					publicTypeCounterMap.get(link.getPublicType()).increment();

					// updating multi-link-cache
					if (originalCommonTargetElement != null) {
						multiTargetOutputCollectorCacheMap.put(originalCommonTargetElement, outputCollectorUnit);
					}
				}
				// Every result link gets an entry, whether its collector is new or shared.
				oldResultLink2newOutColl.put(link, outputCollectorUnit);
			}

			this.outputCollectorUnits = Collections.unmodifiableSet(outputCollectorUnitSet);

			final Map<IUnit, Set<TransformIntoModuleCouplingHelper.SourceParam>> usedParams4outputCollector = new HashMap<IUnit, Set<TransformIntoModuleCouplingHelper.SourceParam>>();
			// Result links feed only their own collector; every other outgoing link feeds all
			// output collectors.
			for (final IGenericLink link : TransformIntoOperationModuleCommand.this.allOutgoingModuleLinks) {
				final Set<TransformIntoModuleCouplingHelper.SourceParam> sourceParamsSet = TransformIntoOperationModuleCommand.this.helper.getUsedSourceParameters(link);

				final Set<IUnit> collectors = new HashSet<IUnit>();
				if (TransformIntoModuleHelper.isResultLink(link)) {
					collectors.add(oldResultLink2newOutColl.get(link));
				} else {
					collectors.addAll(this.outputCollectorUnits);
				}

				for (final IUnit outputCollector : collectors) {
					final String outputCollectorUnitId = outputCollector.valueOf("@id");
					Set<TransformIntoModuleCouplingHelper.SourceParam> sourceParams = usedParams4outputCollector.get(outputCollector);
					if (sourceParams == null) {
						sourceParams = new HashSet<TransformIntoModuleCouplingHelper.SourceParam>();
						usedParams4outputCollector.put(outputCollector, sourceParams);
					}

					for (final TransformIntoModuleCouplingHelper.SourceParam sourceParam : sourceParamsSet) {
						// Each source parameter is cloned per collector id, so the same parameter
						// yields separate entries for each collector.
						sourceParams.add(sourceParam.createCloneFor(outputCollectorUnitId));
					}
				}
			}

			// creating sub-unit of OutputCollectorUnit
			final Map<String, String> outCollTempMap = new HashMap<String, String>();
			final Set<String> ambiguousOutLabels = new HashSet<String>();
			final Set<String> visitedOutLabels = new HashSet<String>();

			// Label ambiguity is judged across all output collectors together, not per collector.
			for (final Map.Entry<IUnit, Set<TransformIntoModuleCouplingHelper.SourceParam>> entry : usedParams4outputCollector.entrySet()) {

				for (final TransformIntoModuleCouplingHelper.SourceParam p : entry.getValue()) {
					if (p.param == null) {
						continue;
					}

					if (visitedOutLabels.contains(p.param.label)) {
						ambiguousOutLabels.add(p.param.label);
					} else {
						visitedOutLabels.add(p.param.label);
					}
				}
			}

			for (final Map.Entry<IUnit, Set<TransformIntoModuleCouplingHelper.SourceParam>> entry : usedParams4outputCollector.entrySet()) {
				final IUnit outputCollectorUnit = entry.getKey();
				// The sub-unit type depends on the collector's kind.
				final ISubUnitType subUnitType = TransformIntoModuleCommandHelper.getSubUnitType(outputCollectorUnit);

				for (final TransformIntoModuleCouplingHelper.SourceParam p : entry.getValue()) {
					final ISubUnit newSubUnit = (ISubUnit) createGenericElement(ISubUnit.class,
						subUnitType.getElementName(), TransformIntoOperationModuleCommand.this.getModelId());
					final String subUnitId = TransformIntoOperationModuleCommand.this.idProvider.getFirstFreeId(outputCollectorUnit.valueOf("@id"),
						subUnitType.getIdPrefix(), null, true).first;
					setAttribute(newSubUnit, "id", subUnitId);

					String name = "";
					if (p.param != null) {
						final IMFElement ownerUnit = TransformIntoOperationModuleCommand.this.targetRootElement.getElementById(p.param.ownerUnitId);
						final String ownerUnitLabel = StringUtils.defaultIfEmpty(WebMLElementLabelProvider.INSTANCE.getText(ownerUnit),
							p.param.ownerUnitId);

						if (ambiguousOutLabels.contains(p.param.label)) {
							name = new StringBuilder(String.valueOf(ownerUnitLabel)).append(' ').append(p.param.label).toString();
						} else {
							name = p.param.label;
						}
					} else {
						name = p.originalLinkParamName;
					}

					// The key carries the collector prefix used by the later "<collectorId>/"
					// lookups.
					outCollTempMap.put(p.getKey(), subUnitId);

					setAttribute(newSubUnit, "name", name);

					addChild(newSubUnit, outputCollectorUnit, null);
				}
			}
			this.outCollSubUnitsMap = Collections.unmodifiableMap(outCollTempMap);

			// creating new arranged link coming from module instance
			final Set<TransformIntoModuleCommandHelper.CollectorLinkInfo> newModuleInstanceOutgoingLinkSet = new HashSet<TransformIntoModuleCommandHelper.CollectorLinkInfo>();
			final Set<IUnit> visitedOutputCollectorUnit = new HashSet<IUnit>();

			// Builds the links leaving the module instance unit, one per distinct output collector
			// of result links and one per other outgoing link.
			for (final IGenericLink link : TransformIntoOperationModuleCommand.this.allOutgoingModuleLinks) {

				final IUnit outputCollectorUnit = oldResultLink2newOutColl.get(link);
				if (outputCollectorUnit != null) {
					// Result links that share a collector are represented by the first link
					// reaching it.
					if (visitedOutputCollectorUnit.contains(outputCollectorUnit)) {
						// skipping links targeting the same output collector
						continue;
					}

					visitedOutputCollectorUnit.add(outputCollectorUnit);
				}

				Class<? extends IMFElement> linkPublicType = link.getPublicType();

				// Any generic link that is not a transport link leaves the instance unit as an OK
				// link.
				if (link instanceof ILink) {
					// generic link
					if (!"transport".equals(link.valueOf("@type"))) {
						// generic link to ok link
						linkPublicType = IOKLink.class;
					}
				}

				// The clone starts at the module instance unit and keeps its target outside.
				final IGenericLink newModInstOutgoingLink = cloneLink(link, linkPublicType,
					this.moduleInstanceUnit.valueOf("@id"));
				TransformIntoModuleHelper.updateBendpoints(newModInstOutgoingLink,
					TransformIntoOperationModuleCommand.this.bendpointMap);
				newModuleInstanceOutgoingLinkSet.add(new TransformIntoModuleCommandHelper.CollectorLinkInfo(newModInstOutgoingLink, null,
					this.moduleInstanceUnit, null));

				final Set<IUnit> collectors = new HashSet<IUnit>();
				if (TransformIntoModuleHelper.isResultLink(link)) {
					// result link to result link
					final IUnit outputCollector = oldResultLink2newOutColl.get(link);
					// When more than one collector of this link's type exists, codeRef names the
					// collector so the two ends can be matched.
					if (publicTypeCounterMap.get(link.getPublicType()).intValue() > 1) {
						// links with given tag preference, so setting the
						// codeRef
						((MFElement) newModInstOutgoingLink).setAttribute("codeRef",
							outputCollector.valueOf("@id"));
					}

					collectors.add(outputCollector);
				} else {
					collectors.addAll(this.outputCollectorUnits);
				}

				// Iterates a copy because each parameter is removed from the link and replaced
				// with one clone per collector.
				for (final ILinkParameter linkParam : new ArrayList<ILinkParameter>(newModInstOutgoingLink.getLinkParameterList())) {
					final String oldValue = linkParam.valueOf("@source");
					final String originalLinkParamId = linkParam.valueOf("@originalLinkParamId");
					((MFElement) newModInstOutgoingLink).removeChild(linkParam);

					for (final IUnit outputCollector : collectors) {
						final String outputCollectorUnitId = outputCollector.valueOf("@id");
						final String prefixKey = new StringBuilder(String.valueOf(outputCollectorUnitId)).append('/').toString();
						// The source is looked up as "<collectorId>/<source>", then
						// "<collectorId>/<originalLinkParamId>", and otherwise kept. Collector
						// "oc1" with source "att3" tries "oc1/att3" first.
						final String newValue = StringUtils.defaultIfEmpty(this.outCollSubUnitsMap.get(new StringBuilder(String.valueOf(prefixKey)).append(oldValue).toString()),
							StringUtils.defaultIfEmpty(this.outCollSubUnitsMap.get(new StringBuilder(String.valueOf(prefixKey)).append(originalLinkParamId).toString()),
								oldValue));

						// The clone's sourceValue and sourceLinkParameter are removed, so only the
						// sub-unit source remains.
						final ILinkParameter newLinkParam = TransformIntoModuleCommandHelper.cloneLinkParameter(
							linkParam, TransformIntoOperationModuleCommand.this.getModelId(),
							TransformIntoOperationModuleCommand.this.idProvider,
							TransformIntoOperationModuleCommand.this.linkParametersToCleanOriginalLinkParamId,
							newModInstOutgoingLink.valueOf("@id"));
						((MFElement) newLinkParam).setAttribute("source", newValue);
						((MFElement) newLinkParam).setAttribute("sourceValue", null);
						((MFElement) newLinkParam).setAttribute("sourceLinkParameter", null);
						// The new parameters are attached before the link itself is added in the
						// collector link group.
						addChild(newLinkParam, newModInstOutgoingLink, null);
					}
				}
			}
			this.newModuleInstanceUnitOutgoingLinks = Collections.unmodifiableSet(newModuleInstanceOutgoingLinkSet);

			// creating new arranged link coming from output collector
			final Set<TransformIntoModuleCommandHelper.CollectorLinkInfo> newOutCollLinkSet = new HashSet<TransformIntoModuleCommandHelper.CollectorLinkInfo>();

			// Each outgoing link is cloned again inside the module, from its original source unit
			// to each collector it feeds.
			for (final IGenericLink link : TransformIntoOperationModuleCommand.this.allOutgoingModuleLinks) {
				final MFElement unit = (MFElement) link.getParentElement();
				// The source unit's ids are recorded so replaceIds can map them to output
				// collector sub-unit ids.
				final String[] oldSourceIdsArray = WRClipboardContext.getIdsArrayForLinkParamReplace(unit.getDOMElement());

				final Set<IUnit> collectors = new HashSet<IUnit>();
				if (TransformIntoModuleHelper.isResultLink(link)) {
					// result link to result link
					collectors.add(oldResultLink2newOutColl.get(link));
				} else {
					collectors.addAll(this.outputCollectorUnits);
				}

				for (final IUnit outputCollector : collectors) {
					final String outputCollectorUnitId = outputCollector.valueOf("@id");
					final IGenericLink clonedLink = cloneLink(link, link.getPublicType(),
						unit.valueOf("@id"));
					// setting link target
					((MFElement) clonedLink).setAttribute("to", outputCollectorUnitId);

					TransformIntoModuleHelper.updateBendpoints(clonedLink,
						TransformIntoOperationModuleCommand.this.bendpointMap);

					// The collector id is the prefix key that replaceIds uses with
					// outCollSubUnitsMap.
					newOutCollLinkSet.add(new TransformIntoModuleCommandHelper.CollectorLinkInfo(clonedLink, oldSourceIdsArray, unit,
						outputCollectorUnitId));
				}
			}

			this.newOutCollLinks = Collections.unmodifiableSet(newOutCollLinkSet);

			// fixing inner parameter IdRefs
			for (final ILinkParameter linkParam : TransformIntoOperationModuleCommand.this.linkParametersToCleanOriginalLinkParamId.values()) {
				// Parameters are grouped by the first origin in their clone chain, so chained
				// clones of one original land in the same set.
				final String originalId = getFirstOriginId(linkParam);
				// A null origin only prints an assertion trace, and the parameter is left out of
				// the map.
				if (originalId == null) {
					// because an old original link parameter (which is deleted)
					// which was "modified" with an originalLinkParamId set
					new AssertionFailedException("").printStackTrace();
					continue;
				}

				Set<String> ids = this.firstOriginalLinkParamId2newLinkParmIds.get(originalId);
				if (ids == null) {
					ids = new HashSet<String>();
					this.firstOriginalLinkParamId2newLinkParmIds.put(originalId, ids);
				}

				// The set can hold the origin's own id when a clone chain leads back to it; the
				// parameter source fix skips that case.
				ids.add(linkParam.valueOf("@id"));
			}
		}
	}
}
