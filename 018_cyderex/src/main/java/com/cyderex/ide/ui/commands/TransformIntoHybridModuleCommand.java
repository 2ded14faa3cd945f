/*
 * Turns a selection of model elements into a module. It creates or reuses a module view, creates a
 * new module of the wizard-chosen type and adds a module-instance unit in the selection's parent.
 * It then pastes the clipboard copy of the selection into the module, repoints id references, and
 * deletes the originals. internalExecute records every step as paired redo/undo operation lists in
 * one Operations object; undo and redo only replay those lists, so both do nothing until execute
 * has succeeded. The inner ElementsCreator builds the new, not yet rooted elements from the
 * command's fields.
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
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.wizards.TransformIntoHybridModuleWizard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * State is captured once from the wizard in the constructor; only operations, moduleInstanceUnit
 * and module change afterwards, all during internalExecute.
 */
public final class TransformIntoHybridModuleCommand extends AbstractMFCommand {
	
	/**
	 * Read by ElementsCreator: a non-blank "id" selects an existing module view, otherwise "name"
	 * names a new one; the map is copied, so later edits to the wizard's map have no effect here.
	 */
	private final Map<String, Object> moduleViewValues;
	/**
	 * Both default to the empty string when the wizard returns null.
	 */
	private final String moduleName, moduleInstanceName;
	/**
	 * Project of the common parent; used as the root for all recorded operations, id lookups and
	 * the model updater.
	 */
	private final IWebProject targetRootElement;
	/**
	 * Supplies the first free ids for a new module view, the module and the module-instance unit.
	 */
	private final IMFIdProvider idProvider;
	/**
	 * Supplies the OperationUnits container that receives the instance unit, and the area and site
	 * view whose attributes are repaired.
	 */
	private final IWebMLElement commonParentElement;
	
	private final Point moduleInstanceUnitLocation;
	
	private final MFMultiEditor multiEditor;
	/**
	 * Copy of the selection that is pasted into the new module.
	 */
	private final ClipboardElementSet clipboardElementSetIntoModule;
	/**
	 * Original selection: deleted after pasting, reselected on undo, and inspected in the
	 * constructor to set wasDefaultPage.
	 */
	private final List<IMFElement> elements;
	/**
	 * Links that lose an endpoint through the move; only those still rooted are deleted.
	 */
	private final Set<IGenericLink> allLostModuleLinks;	
	private final TransformIntoModuleCouplingHelper helper;
	
	/**
	 * Filled from the paste result; translates oldLandmarks into the new module's landmarks
	 * attribute.
	 */
	private final Map<String, String> oldId2newIdConverterMap = new HashMap<String, String>();
	/**
	 * Null until internalExecute runs, and reset to null after a failed execute, which turns later
	 * undo and redo into no-ops.
	 */
	private TransformIntoModuleCommandHelper.Operations operations;
	
	// auxiliary information
	private IUnit moduleInstanceUnit;
	private IWebMLElement module;
	/**
	 * Landmark ids from before the paste; only those present in oldId2newIdConverterMap survive
	 * onto the module.
	 */
	private final List<String> oldLandmarks;
	/**
	 * True only when the selection is exactly one page and that page was the default page. For
	 * example, a single default page gives true, but two pages give false even if one was the
	 * default.
	 */
	private boolean wasDefaultPage;	
	
	/**
	 * Concrete element class instantiated for the module and used as the id type for its first
	 * free id.
	 */
	private final Class<? extends IMFElement> modulePublicType;

	/**
	 * Copies the wizard's state into fields; the wizard's parent element must be non-null, because
	 * the project and id provider are read from it immediately.
	 */
	public TransformIntoHybridModuleCommand(TransformIntoHybridModuleWizard input, MFMultiEditor multiEditor, ClipboardElementSet clipboardElementSet, String modelId) {
		super(modelId);
		
		setLabel("Transform into Hybrid Module");
		
		this.modulePublicType = input.getModulePublicType();
		
		this.moduleViewValues = Collections.unmodifiableMap(new HashMap<String, Object>(input.getModuleViewValues()));
		this.moduleName = StringUtils.defaultString(input.getModuleName());
		this.moduleInstanceName = StringUtils.defaultString(input.getModuleInstanceName());
		this.commonParentElement = input.getParentElement();
		
		this.targetRootElement = commonParentElement.getWebProject();
		this.idProvider = targetRootElement.getIdProvider();
		
		this.moduleInstanceUnitLocation = input.getModuleInstanceUnitLocation();
		
		this.multiEditor = multiEditor;
		this.clipboardElementSetIntoModule = clipboardElementSet;
		
		this.elements = Collections.unmodifiableList(new ArrayList<IMFElement>(input.getElements()));
		// Wrapped rather than copied, so these views reflect the wizard's own collections.
		this.allLostModuleLinks = Collections.unmodifiableSet(input.getAllLostLinks());
		
		this.helper = input.getCouplingHelper();
		this.oldLandmarks = Collections.unmodifiableList(input.getOldLandmarks());
		
		this.wasDefaultPage = false;
		if (elements != null && elements.size() == 1) {
			final IMFElement firstElement = elements.iterator().next();
			if (firstElement instanceof IPage) {
				this.wasDefaultPage = ((IPage)firstElement).isDefaultPage();
			}
		}
	}

	@Override
	public void execute() {
		
		// Any Throwable is logged, the recorded operations are rolled back and the failure is
		// rethrown, so a failed transformation is not treated as done.
		BusyIndicator.showWhile(null, new Runnable() { public void run() {
			try {
				internalExecute();
			
				// The new instance unit is selected only after every phase has succeeded.
				select(moduleInstanceUnit);
				
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui"); //$NON-NLS-1$
				if (TransformIntoModuleCommandHelper.DEBUG ) e.printStackTrace();
				try {
					undo();
				} finally {
					// Clearing operations before ending the session means any later undo or redo
					// call fails its null guard and does nothing.
					operations = null;
					endOperationSession();
				}
				// Runnable.run cannot throw checked exceptions, so the Throwable is wrapped to
				// reach the caller.
				throw new RuntimeException(e);
			}
		}});
		
		// DEBUG - Check model consistency
		if (TransformIntoModuleCommandHelper.DEBUG ) {
			// Debug-only consistency check of the new instance unit and module against the project
			// directory.
			TransformIntoModuleCommandHelper.checkResult(moduleInstanceUnit, module, helper.projectDir);
		}
	}

	/**
	 * Applies the transformation in five phases: create, paste with id fixes, container attribute
	 * fixes, delete, and post-update. Each redo operation is appended while its inverse is
	 * prepended to the matching undo list, so every undo list runs in the reverse of recording
	 * order.
	 */
	private void internalExecute() {
		this.setRootElement(targetRootElement);
		
		operations = new TransformIntoModuleCommandHelper.Operations();
		
		MFUpdater updater = 
			targetRootElement.getModelUpdater();
		
		// disable -delete- on connected link parameters
		// to avoid automatic deletion of existing link parameter  
		Map<ILinkParameter, String> linkParamsToFix = 
			WebMLSurroundCommand.getLinkParametersToFix(elements);
		
		try {
			// Delete stays disabled for these parameters until the finally block, even if a later
			// step throws.
			LinkParameterUpdateStrategy.disableDelete(linkParamsToFix.keySet());
			
			// store ids in order to fix some attributes
			// after subtraction and pasting
			Set<String> elementIds = new HashSet<String>();
			// Ids are collected before deletion so that defaultPage, homePage and landmarks
			// references to moved elements can still be recognised; blank ids are skipped.
			for (IMFElement elem : elements) {
				String elemId = elem.valueOf("@id");
				if (!StringUtils.isBlank(elemId)) {
					elementIds.add(elemId);
				}
			}
			
			// get external plugin elements to fix
			Map<IWebMLElement, List<Pair<String, String>>> extPluginElemsToFix = 
				WebMLSurroundCommand.getExtPluginElemsToFix(elements);
			
			// create new elements (i.e. Module, ModuleView, moduleInstance, etc.)
			// create all new elements for section (including parents)
			ElementsCreator newElementsInfo = new ElementsCreator();
			Collection<IMFElement> createdElements = new HashSet<IMFElement>();
				
			// 	store module
			this.module = newElementsInfo.module;
				
			// create parent/module view element
			Pair<AddChildMFOperation, DeleteMFOperation> createModuleOp = 
				TransformIntoModuleCommandHelper.getCreateOperation(newElementsInfo.moduleToAdd, newElementsInfo.moduleToAddParent, targetRootElement);
			operations.redoCreateOp.add(createModuleOp.first);
			// Prepending makes undo delete the instance unit before the module, in the reverse of
			// their creation.
			operations.undoCreateOp.add(0, createModuleOp.second);
				
			// store module instance 
			this.moduleInstanceUnit = newElementsInfo.moduleInstanceUnit;
			Pair<AddChildMFOperation, DeleteMFOperation> createModuleInstanceUnitOp = 
				TransformIntoModuleCommandHelper.getCreateOperation(moduleInstanceUnit, newElementsInfo.moduleInstanceUnitParent, targetRootElement);
			operations.redoCreateOp.add(createModuleInstanceUnitOp.first);
			operations.undoCreateOp.add(0, createModuleInstanceUnitOp.second);
			
			// first execution: ensures that all new objects are rooted
			executeOperations(operations.redoCreateOp);
				
			// paste into module
			IWebMLElement module = newElementsInfo.module;
			AbstractWebMLElementClipboardHandler handler = (AbstractWebMLElementClipboardHandler)
				module.getClipboardHandler();
			Map<String, Object> pastingPropeties = new HashMap<String, Object>();
			pastingPropeties.put("excludeExternalConnections", Boolean.TRUE);
			pastingPropeties.put("x", 0);
			PasteOperationInfo pasteOpInfo = 
				handler.getPasteOperations(targetRootElement, module, clipboardElementSetIntoModule, pastingPropeties, null);
				
			// With no paste info, nothing is recorded here, createdElements stays empty and the
			// post-update phase is skipped.
			if (pasteOpInfo != null) {
				operations.redoPasteIntoModuleOp.addAll(pasteOpInfo.redoOperations);
				operations.undoPasteIntoModuleOp.addAll(0, pasteOpInfo.undoOperations);
				
				// fix id references
				// for all external ExtPlugin elements
				for (IWebMLElement elem : extPluginElemsToFix.keySet()) {
					List<Pair<String, String>> attrList = extPluginElemsToFix.get(elem);
					if (attrList != null) {
						if (!attrList.isEmpty()) {
							for (Pair<String, String> attrPair : attrList) {
								// recall that each attrPair (attrName, attrValue) stores the 'old' id
								String attrName = attrPair.first;
								// compute the fixed id Ref (attrValue)
								String oldIdRefs = attrPair.second;
								// The rewritten value is computed with the paste's old-to-new id
								// map; an operation pair is recorded only when the value actually
								// changed.
								String newIdRefs = 
									MFAbstractClipboardContext.computeNewValue(oldIdRefs, WRClipboardContext.GENERIC_IDREF_SEPERATORS, 
										pasteOpInfo.oldId2newIdMap);
								if (!oldIdRefs.equals(newIdRefs)) {
									operations.redoPasteIntoModuleOp.add(new SetAttributeMFOperation(elem, attrName, newIdRefs, rootElem));
									operations.undoPasteIntoModuleOp.add(0, new SetAttributeMFOperation(elem, attrName, oldIdRefs, rootElem));
								}
							}
						}
					}
				}
				
				// fix 'sourceLinkParameter'
				// for all link parameters connected to a pasted 'output' element 
				for (ILinkParameter param : linkParamsToFix.keySet()) {  
					String oldSourceLinkParameterIdRef = linkParamsToFix.get(param);
					// Example: sourceLinkParameter "lp1" mapped to "lp7" is set to "lp7"; if "lp1"
					// is unmapped or maps to an empty string, it is kept and nothing is recorded.
					String newSourceLinkParameterIdRef = StringUtils.defaultIfEmpty(pasteOpInfo.oldId2newIdMap.get(oldSourceLinkParameterIdRef), 
						oldSourceLinkParameterIdRef); 
					if (!oldSourceLinkParameterIdRef.equals(newSourceLinkParameterIdRef)) {
						operations.redoPasteIntoModuleOp.add(new SetAttributeMFOperation(param, "sourceLinkParameter", newSourceLinkParameterIdRef, rootElem));
						operations.undoPasteIntoModuleOp.add(0, new SetAttributeMFOperation(param, "sourceLinkParameter", oldSourceLinkParameterIdRef, rootElem));
					}
				}
			
				
				// store report info
				if (pasteOpInfo.createdElements != null) {
					createdElements.addAll(pasteOpInfo.createdElements);
				}
	
				// update id mapping
				oldId2newIdConverterMap.putAll(pasteOpInfo.oldId2newIdMap);
			}
			
			// Always called, even with an empty list when the paste produced no info.
			executeOperations(operations.redoPasteIntoModuleOp);
			
			// fix default page, home page and landmarks of the containing area and site view
			IMFElement parentContainer = commonParentElement;
			// A selection inside an operation group looks one level higher, so the area enclosing
			// the group is still found.
			if (parentContainer instanceof IOperationGroup) {
				parentContainer = parentContainer.getParentElement();
			}
			IArea area = 
				(parentContainer instanceof IArea) ? 
					(IArea) parentContainer : null;
					
			// The site view is found from the top-level web view, independently of the area
			// lookup.
			parentContainer = WebModelHelper.getTopLevelWebView(commonParentElement);
			ISiteView siteView = 
				(parentContainer instanceof ISiteView) ?
					(ISiteView) parentContainer : null;
					
			if (area != null) {
				
				// default page
				String oldDefaultPage = area.valueOf("@defaultPage").trim();
				if (!StringUtils.isBlank(oldDefaultPage)) {
					String newDefaultPage = oldDefaultPage;
					// Example: the area's defaultPage "page3" was moved; if page3 was the sole
					// selected default page, it becomes the instance unit id, otherwise it becomes
					// null.
					if (elementIds.contains(oldDefaultPage)) {
						// set moduleInstanceUnitId if the moved page was the default page
						// otherwise, remove @defaultPage
						newDefaultPage = null;
						if (wasDefaultPage) {
							newDefaultPage = newElementsInfo.moduleInstanceUnitId;
						}
					}	
					// A null new value never equals the old one, so a removal is always recorded.
					if (!oldDefaultPage.equals(newDefaultPage)) {
						Pair<SetAttributeMFOperation, SetAttributeMFOperation> fixIdRef =
							TransformIntoModuleCommandHelper.getChangeAttributeOperation(
								area, "defaultPage", newDefaultPage, targetRootElement);
						// Container attribute fixes share the collector-links lists, so they run
						// after the paste and before the deletions.
						operations.redoCreateCollectorLinksOp.add(fixIdRef.first);
						operations.undoCreateCollectorLinksOp.add(0, fixIdRef.second);
					}
				}
				
				// landmarks							
				String oldLandmarks = area.valueOf("@landmarks");
				if (!StringUtils.isBlank(oldLandmarks)) {
					StringBuffer newLandmarksSB = new StringBuffer();
					// Example: landmarks "page1 page2 page5" with page2 moved gives "page1 page5";
					// if every id is moved, the result is the empty string.
					for (String idRef : StringUtils.split(oldLandmarks)) {
						if (!elementIds.contains(idRef)) {
							newLandmarksSB.append(idRef + ' ');
						}
					}
					String newLandmarks = newLandmarksSB.toString().trim();
					if (!oldLandmarks.equals(newLandmarks)) {
						Pair<SetAttributeMFOperation, SetAttributeMFOperation> fixIdRef = 
							TransformIntoModuleCommandHelper.getChangeAttributeOperation(
								area, "landmarks", newLandmarks, targetRootElement);
						operations.redoCreateCollectorLinksOp.add(fixIdRef.first);
						operations.undoCreateCollectorLinksOp.add(0, fixIdRef.second);
					}
				}
			}
			
			if (siteView != null) {
				// home page
				String oldHomePage = siteView.valueOf("@homePage").trim();
				if (!StringUtils.isBlank(oldHomePage)) {
					String newHomePage = oldHomePage;
					// Unlike defaultPage, a moved home page is never redirected to the instance
					// unit; the reference is only removed.
					if (elementIds.contains(oldHomePage)) {
						newHomePage = null;
					}
					if (!oldHomePage.equals(newHomePage)) {
						Pair<SetAttributeMFOperation, SetAttributeMFOperation> fixIdRef = 
							TransformIntoModuleCommandHelper.getChangeAttributeOperation(
								siteView, "homePage", newHomePage, targetRootElement);
						operations.redoCreateCollectorLinksOp.add(fixIdRef.first);
						operations.undoCreateCollectorLinksOp.add(0, fixIdRef.second);
					}
				}
								
				// landmarks
				String oldLandmarks = siteView.valueOf("@landmarks");
				if (!StringUtils.isBlank(oldLandmarks)) {
					StringBuffer newLandmarksSB = new StringBuffer();
					for (String idRef : StringUtils.split(oldLandmarks)) {
						if (!elementIds.contains(idRef)) {
							newLandmarksSB.append(idRef + ' ');
						}
					}
					String newLandmarks = newLandmarksSB.toString().trim();
					if (!oldLandmarks.equals(newLandmarks)) {						
						Pair<SetAttributeMFOperation, SetAttributeMFOperation> fixIdRef = 
							TransformIntoModuleCommandHelper.getChangeAttributeOperation(
								siteView, "landmarks", newLandmarks, targetRootElement);
						operations.redoCreateCollectorLinksOp.add(fixIdRef.first);
						operations.undoCreateCollectorLinksOp.add(0, fixIdRef.second);
					}
				}
			}
			
			executeOperations(operations.redoCreateCollectorLinksOp);
		
			// remove lost links
			for (IGenericLink lostLink : allLostModuleLinks) {
				// Links whose root element is already null are not queued for deletion.
				if (lostLink.getRootElement() != null) {
					updater.prepareToDelete(lostLink);
				}
			}
			
			// removes all selected elements
			updater.prepareToDelete(elements);
			// The update applies all queued deletions; the pair's first list holds the redo
			// operations and the second the undo operations.
			Pair<List<IMFOperation>, List<IMFOperation>> undoRedoOperations = updater.update(false);
			
			operations.redoDeleteOp.addAll((Collection<? extends IMFOperation>) undoRedoOperations.first);
			
			// undo info
			operations.undoDeleteOp.addAll((Collection<? extends IMFOperation>) undoRedoOperations.second);
			
			// set landmarks
			IWebMLElement newModule = newElementsInfo.module;
			List<String> newLandmarks = new ArrayList<String>();
			// Example: oldLandmarks [p1, p4] with map {p1→p9} gives the module landmarks "p9"; p4
			// is dropped.
			for (String oldId : oldLandmarks) {
				String newId = oldId2newIdConverterMap.get(oldId);
				if (newId != null) {
					newLandmarks.add(newId);
				}
			}
			((MFElement) newModule)
				.setAttribute("landmarks", StringUtils.join(newLandmarks, ' '));
			
			// update pasted elements
			if (!createdElements.isEmpty()) {
				// Each pasted element is reported as added and queued for post-update, and the
				// second update records the resulting operations.
				for (IMFElement elem : createdElements) {
					updater.added(elem);
					
					// postupdate must be called on pasted elements in any case
					updater.prepareToPostUpdate(elem);
				}
				// deselect all
				deselectAll();
			
				Pair<List<IMFOperation>, List<IMFOperation>> postOperations =
					updater.update(false);
				
				operations.redoPostUpdateOp.addAll(postOperations.first);
			
				// undo info
				operations.undoPostUpdateOp.addAll(postOperations.second);
			}
			
			// fix syntax ids of the module and the module instance
			TransformIntoModuleCommandHelper.fixSyntaxIds(module, moduleInstanceUnit);
			
			// stops current operation session
			endOperationSession();
							
		} finally {
			// Runs on both success and failure, so delete is always re-enabled on the link
			// parameters.
			LinkParameterUpdateStrategy.enableDelete(linkParamsToFix.keySet());
		}
	}

	@Override
	public void undo() {

		// Replays the undo lists in the reverse of the phase order used by redo: post-update,
		// delete, attribute fixes, paste, create.
		if (operations != null && !operations.isUndoEmpty()) {
			executeOperations(operations.undoPostUpdateOp);
			
			executeOperations(operations.undoDeleteOp);
			
			executeOperations(operations.undoCreateCollectorLinksOp);
			
			executeOperations(operations.undoPasteIntoModuleOp);
			
			executeOperations(operations.undoCreateOp);
			
			endOperationSession();

			// Restores the original selection, which the undo of the delete phase has put back.
			select(elements, true);
		}
	}

	@Override
	public void redo() {
		
		// Replays the recorded redo lists in execution order without rebuilding anything, so ids
		// and elements stay the same across redo.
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
	 * Built once inside internalExecute. Its constructor creates the detached module, an optional
	 * module view and the instance unit. It also exposes which element must be added under which
	 * parent, so that a single add operation roots each new branch.
	 */
	private final class ElementsCreator {
		
		public final IWebMLElement module;
		public final IUnit moduleInstanceUnit;
		
		public final IMFElement moduleToAdd, moduleToAddParent;
		
		public final String moduleInstanceUnitId;
		public final IMFElement moduleInstanceUnitParent;
		
		// Creates all new elements (module view, module and module instance unit)
		public ElementsCreator() {
			
			// setup parent and add child
			IMFElement moduleToAddTemp, moduleToAddParentTemp;
			// Both stay null for an existing module view; the else-branch below then fills them.
			moduleToAddTemp = moduleToAddParentTemp = null;
		
			IMFElement moduleView = null;
			
			String moduleViewId = 
				(String) moduleViewValues.get("id");
			if (!StringUtils.isBlank(moduleViewId)) {
				// existing module view
				moduleView = targetRootElement.getElementById(moduleViewId);
				// Fails immediately if the given module view id does not resolve in the project.
				Assert.isNotNull(moduleView);
			} else {
				// new module view
				String moduleViewName = StringUtils.defaultString((String) moduleViewValues.get("name"));
				moduleView = createElement(IModuleView.class, getModelId());
				moduleViewId = idProvider.getFirstFreeId(null, IModuleView.class, null, true).first;
				setAttribute(moduleView, "id", moduleViewId);
				setAttribute(moduleView, "name", moduleViewName);
				
				// element ready
				moduleToAddTemp = moduleView;
				// A new view is added under the web model, and the module is nested inside it
				// before rooting, so one add operation roots both.
				moduleToAddParentTemp = targetRootElement.getWebModel();
			}
			
			module = (IWebMLElement) createElement(modulePublicType, getModelId());
			
			// set attributes for top-level Module : id, x, y, name
			Point moduleLocation = TransformIntoModuleCommandHelper.computeModuleLocation(moduleView, multiEditor);
			setAttribute(module, "gr:x", Integer.toString(moduleLocation.x));
			setAttribute(module, "gr:y", Integer.toString(moduleLocation.y));
			// The module id is taken as the first free id in the scope of the module view's id.
			setAttribute(module, "id", idProvider.getFirstFreeId(moduleView.valueOf("@id"), modulePublicType, null, true).first);
			setAttribute(module, "name", moduleName);
				
			// add the OperationUnits container to the module
			addChild(createElement(IOperationUnits.class, getModelId()), module, null);
				
			// add module by setting moduleView as topParent
			if (moduleToAddTemp != null) {
				// new module view
				// add Module directly beneath ModuleView
				addChild(module, moduleView, null);
			} else {
				// existing module view: the module is added to it
				moduleToAddTemp = module;
				// An existing view is already rooted, so only the module itself needs an add
				// operation under it.
				moduleToAddParentTemp = moduleView;
			}
			this.moduleToAdd = moduleToAddTemp;
			this.moduleToAddParent = moduleToAddParentTemp;
			
			
			// creates new moduleInstance as new Unit beside Module	
			moduleInstanceUnit = (IUnit) createGenericElement(IOperationUnit.class, 
				AddModuleInstanceUnitCommand.MODULE_INSTANCE_UNIT_TYPE.getName(), getModelId());
			// The selection's parent must have an OperationUnits child; the id computation below
			// dereferences its parent.
			moduleInstanceUnitParent = commonParentElement.selectSingleElement("OperationUnits");
				
			// fill in 'id', 'name', 'moduleId', 'gr:x', 'gr:y' attributes
			setAttribute(moduleInstanceUnit, "gr:x", Integer.toString(moduleInstanceUnitLocation.x));
			setAttribute(moduleInstanceUnit, "gr:y", Integer.toString(moduleInstanceUnitLocation.y));
				
			// first free id of the same type and in the same scope of the element section
			moduleInstanceUnitId = idProvider.getFirstFreeId(
					moduleInstanceUnitParent.getParentElement().valueOf("@id"), 
					AddModuleInstanceUnitCommand.MODULE_INSTANCE_UNIT_TYPE.getIdPrefix(), 
					null, 
					true).first;
			setAttribute(moduleInstanceUnit, "id", moduleInstanceUnitId);
			setAttribute(moduleInstanceUnit, "name", moduleInstanceName);
			// Reads the module id set above, so the module's id must be assigned before this line.
			setAttribute(moduleInstanceUnit, "moduleId", module.valueOf("@id"));
		}
	}

}
