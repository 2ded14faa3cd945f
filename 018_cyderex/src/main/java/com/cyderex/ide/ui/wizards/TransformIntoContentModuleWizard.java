/*
 * Collects a target module view and the module and instance names needed to turn a set of diagram
 * elements into a content module, then builds the transform command. The constructor sorts the
 * project's module views and chooses at most one view page before the names page. performFinish
 * records the chosen view values and the names. getCommand depends on that having run, because it
 * returns null while no view values exist. The remaining getters expose the precomputed
 * TransformIntoContentModuleWizardInfo and finish results to the command, which receives the
 * wizard itself.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.CopyInfo;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.wizards.MFWizard;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.commands.AddModuleInstanceUnitCommand;
import com.cyderex.ide.ui.commands.TransformIntoContentModuleCommand;
import com.cyderex.ide.ui.commands.TransformIntoModuleCouplingHelper;
import com.cyderex.ide.ui.viewers.WebMLCaseInsensitiveLabelComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.ui.IWorkbench;

public class TransformIntoContentModuleWizard extends MFWizard {
	
	private Map<String, Object> moduleViewValues;
	private String moduleName;
	private String moduleInstanceName;
	private final TransformIntoContentModuleWizardInfo availableUnitsInfo;
	private final List<IModuleView> moduleViews;
	private IModuleView currentModuleView;
	private boolean wizardReady = true;
	
	private SelectModuleViewWizardPage selectModuleViewWizardPage;
	private NewModuleViewWizardPage newModuleViewWizardPage;
	private SetNamesWizardPage setNamesWizardPage;
	
	public TransformIntoContentModuleWizard(IWorkbench workbench, TransformIntoContentModuleWizardInfo availableUnitsInfo) {
		this.setWindowTitle(TransformIntoModuleHelper.computeWizardTitle(availableUnitsInfo.modulePublicType));
		this.setNeedsProgressMonitor(false);
		IWebMLElement parentElement = availableUnitsInfo.parentElement;
		this.availableUnitsInfo = availableUnitsInfo;
		wizardReady = true;
		
		// The views are copied into a new list, so sorting does not reorder the project's own
		// list.
		moduleViews = new ArrayList<IModuleView>(parentElement.getWebProject().getModuleViewList());
		Collections.sort(moduleViews, WebMLCaseInsensitiveLabelComparator.INSTANCE);
		
		SelectModuleViewWizardPage.Content selModuleContent = new SelectModuleViewWizardPage.Content(moduleViews);
		
		// When the content reports an alone module view, no view page is created and that view is
		// used directly at finish.
		currentModuleView = selModuleContent.aloneModuleView;
		
		// Three outcomes follow: a single known view needs no page; several views get a selection
		// page; no views at all get a page for creating a new view.
		if (currentModuleView == null) {
			if (!moduleViews.isEmpty()) {
				selectModuleViewWizardPage = new SelectModuleViewWizardPage(selModuleContent, this);
			} else {
				newModuleViewWizardPage = NewModuleViewWizard.createNewModuleViewWizardPage(parentElement.getWebProject());
			}
		}
		
		
		// Only the integer part of each free-id pair is used, to seed default names. Module ids
		// are looked up project-wide by the public type. Instance ids are scoped to the parent's
		// @id with the module-instance prefix.
		Pair<String, Integer> moduleIndex = parentElement.getRootElement().getIdProvider().getFirstFreeId(null, availableUnitsInfo.modulePublicType, null, false);
		
		Pair<String, Integer> moduleInstanceIndex = parentElement.getRootElement().getIdProvider().getFirstFreeId(parentElement.valueOf("@id"), AddModuleInstanceUnitCommand.ID_PREFIX, null, false);
		
		setNamesWizardPage = new SetNamesWizardPage("Content Module", moduleIndex.second, moduleInstanceIndex.second);
	}
	
	public void addPages() {
		// At most one module view page is added, and it always comes before the names page.
		if (selectModuleViewWizardPage != null) {
			addPage(selectModuleViewWizardPage);
		} else if (newModuleViewWizardPage != null) {
			addPage(newModuleViewWizardPage);
		}
		addPage(setNamesWizardPage);
	}
	
	public boolean performFinish() {
		// The new-view page takes precedence because it holds the full set of values for a view
		// still to be created. The other two branches carry only an existing view's id.
		if (newModuleViewWizardPage != null) {
			moduleViewValues = newModuleViewWizardPage.getValues();
		} else if (selectModuleViewWizardPage != null) {
			String moduleViewId = selectModuleViewWizardPage.getModuleViewId();
			// Returning false keeps the wizard open until a view is actually selected.
			if (moduleViewId == null) {
				return false;
			}
			
			moduleViewValues = new HashMap<String, Object>();
			moduleViewValues.put("id", moduleViewId);;
		} else if (currentModuleView != null) {
			String moduleViewId = currentModuleView.valueOf("@id");
			moduleViewValues = new HashMap<String, Object>();
			moduleViewValues.put("id", moduleViewId);
		}
		
		// defaultString turns a null field text into an empty string, so the name getters never
		// return null after a successful finish.
		moduleName = StringUtils.defaultString(setNamesWizardPage.getModuleNameText());
		moduleInstanceName = StringUtils.defaultString(setNamesWizardPage.getModuleInstanceNameText());
		
		return true;
	}
	
	public TransformIntoContentModuleCommand getCommand() {
		// Before performFinish, or when the view values are empty, there is no target view and so
		// no command.
		if (moduleViewValues == null|| moduleViewValues.isEmpty()) {
			return null;
		}
		
		MFMultiEditor multiEditor = (MFMultiEditor) availableUnitsInfo.graphEditor.getAdapter(MFMultiEditor.class);
		ClipboardElementSet clipboardElementSet = null;
		// The selected elements are turned into clipboard data so the command can move them into
		// the new module. If this yields nothing to copy, no command is built.
		CopyInfo copyInfo = ClipboardManager.createCopyInfo(availableUnitsInfo.elements);
		
		if (!copyInfo.clipboardElems.isEmpty()) {
			clipboardElementSet = new ClipboardElementSet(copyInfo.clipboardElems, copyInfo.oldCommonParent, copyInfo.datas, copyInfo.datas2, copyInfo.attrChanges, copyInfo.copyInfoContributor);
			
			ClipboardElementSet clipboardGrid = null;
			
			// The page grid found by the info object is copied separately. clipboardGrid stays
			// null when there is no grid or when its copy is empty.
			if (availableUnitsInfo.grid != null) {
				CopyInfo copyGridInfo = ClipboardManager.createCopyInfo(Collections.singleton(availableUnitsInfo.grid));
				
				if (!copyGridInfo.clipboardElems.isEmpty()) {
					clipboardGrid = new ClipboardElementSet(copyGridInfo.clipboardElems, copyGridInfo.oldCommonParent, copyGridInfo.datas, copyGridInfo.datas2, copyGridInfo.attrChanges, copyGridInfo.copyInfoContributor);
				}
			}
			
			// The command gets this wizard so it can read names, view values, links and units
			// through the getters below.
			TransformIntoContentModuleCommand cmd = new TransformIntoContentModuleCommand(this, multiEditor, clipboardElementSet, clipboardGrid, "webml");
			
			return cmd;
		} else {
			return null;
		}
	}
	
	/**
	 * Finishing requires both the readiness flag and the base wizard's own check, which normally
	 * depends on the added pages being complete.
	 */
	public boolean canFinish() {
		if (!wizardReady) {
			return false;
		}
		
		if (super.canFinish()) {
			return true;
		}
		
		return false;
	}
	
	public String getModuleName() {
		return moduleName;
	}
	
	public String getModuleInstanceName() {
		return moduleInstanceName;
	}
	
	public IWebMLElement getParentElement() {
		return availableUnitsInfo.parentElement;
	}
	
	public Point getModuleInstanceUnitLocation() {
		return availableUnitsInfo.moduleInstanceUnitLocation;
	}
	
	public Set<IMFElement> getElements() {
		return availableUnitsInfo.elements;
	}
	
	public Map<String, Object> getModuleViewValues() {
		return moduleViewValues;
	}
	
	public Set<IGenericLink> getAllIncomingLinks() {
		// Returns an unmodifiable snapshot of the incoming link keys, so later changes to the info
		// map are not reflected in it.
		return Collections.unmodifiableSet(new HashSet<IGenericLink>(availableUnitsInfo.allIncomingModuleLinks.keySet()));
	}
	
	public Point getElementFiguresDim() {
		return availableUnitsInfo.elementFiguresDim;
	}
	
	public List<IGenericLink> getAllOutgoingLinks() {
		return TransformIntoModuleHelper.getAllSortedOutgoingLinks(availableUnitsInfo.allOutgoingModuleLinks);
	}
	
	public List<TransformIntoModuleHelper.InputUnitInfo> getAllInputUnits() {
		// The helper returns a more general list type; the cast narrows it to the input-unit info
		// type the caller expects.
		return (List<TransformIntoModuleHelper.InputUnitInfo>) TransformIntoModuleHelper.getAllSortedUnits(availableUnitsInfo.inputUnits);
	}
	
	public List<TransformIntoModuleHelper.OutputUnitInfo> getAllOutputUnits() {
		return (List<TransformIntoModuleHelper.OutputUnitInfo>) TransformIntoModuleHelper.getAllSortedUnits(availableUnitsInfo.outputUnits);
	}
	
	public TransformIntoModuleCouplingHelper getCouplingHelper() {
		return availableUnitsInfo.helper;
	}
	
	public Map<IUnit, Set<IVariable>> getVariableToFix() {
		// The map is an unmodifiable view, not a copy, so it reflects the info object's map.
		return Collections.unmodifiableMap(availableUnitsInfo.variableToFix);
	}
	
	public final Class<? extends IMFElement> getModulePublicType() {
		return availableUnitsInfo.modulePublicType;
	}
}
