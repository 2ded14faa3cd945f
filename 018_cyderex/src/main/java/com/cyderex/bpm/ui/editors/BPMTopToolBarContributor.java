/*
 * Builds the scenario part of a graph editor's top toolbar: a select-scenario button, a
 * save-editing button and a finish-editing button, each bound to its own scenario menu action,
 * followed by a separator. The constructor sets up a scenarios manager for the editor's root model
 * element and a new editing manager, but only for editable projects. Non-editable projects get no
 * managers, zero columns and no buttons. Each action receives this contributor and reaches the
 * editor and managers through its getters. The actions are kept in a set so that dispose can
 * release them before it drops the managers.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.actions.AbstractScenarioMenuAction;
import com.cyderex.bpm.ui.actions.FinishEditingScenarioMenuAction;
import com.cyderex.bpm.ui.actions.SaveEditingScenarioMenuAction;
import com.cyderex.bpm.ui.actions.ScenarioMenuAction;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.actions.ToolBarPaletteAction;
import com.cyderex.commons.mf.ui.actions.ToolBarPaletteGenericAction;
import com.cyderex.commons.mf.ui.editors.GraphToolBarGenericButton;
import com.cyderex.commons.mf.ui.editors.GraphToolBarSeparator;
import com.cyderex.commons.mf.ui.editors.ITopToolBarContributor;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public final class BPMTopToolBarContributor implements ITopToolBarContributor {
	
	/**
	 * Passed to the buttons as their button IDs.
	 */
	public static final String SELECT_SCENARIO_BUTTON = "SELECT_SCENARIO_BUTTON";
	public static final String SAVE_EDITING_SCENARIO_BUTTON = "SAVE_EDITING_SCENARIO_BUTTON";
	public static final String FINISH_EDITING_SCENARIO_BUTTON = "FINISH_EDITING_SCENARIO_BUTTON";

	private MFGraphEditor graphEditor;
	private ScenariosManager scenariosManager;
	private ScenarioEditingManager editingManager;
	/**
	 * Filled by appendCustomButtons. Each call adds three new actions, so calling it twice leaves
	 * six actions in the set, and dispose releases all of them.
	 */
	private final Set<AbstractScenarioMenuAction> scenarioMenuActions = new HashSet<AbstractScenarioMenuAction>();

	public BPMTopToolBarContributor(final MFGraphEditor graphEditor) {
		this.graphEditor = graphEditor;
		
		// graphEditor must already be assigned here, because isEditableProject reads the root
		// model element through getGraphEditor. When the project is not editable, both managers
		// stay null and their getters return null.
		if(!isEditableProject())
			return;
		
		this.scenariosManager = ScenariosManagerProvider.getDefault().getScenariosManager(this.graphEditor.getRootModelElement());
		// An editable project without a scenarios manager fails construction outright, with a
		// message naming the manager class and the editor.
		if(this.scenariosManager == null) {
			throw new RuntimeException(new StringBuilder(ScenariosManager.class.getSimpleName()).append(" not found for ").append(graphEditor).toString());
		}
		
		this.editingManager = new ScenarioEditingManager(this.graphEditor);
	}
	
	public final String getSelectionSuffixMessage() {
		return " - Hold down CTRL to move across lanes";
	}

	public ScenariosManager getScenariosManager() {
		return this.scenariosManager;
	}

	public MFGraphEditor getGraphEditor() {
		return this.graphEditor;
	}
	
	public ScenarioEditingManager getEditingManager() {
		return this.editingManager;
	}

	public int getColumns() {
		if(!this.isEditableProject())
			return 0;
		
		// Four columns: the three buttons plus the separator added at the end of
		// appendCustomButtons.
		return 4;
	}

	public void dispose() {
		for(AbstractScenarioMenuAction scenarioMenuAction : this.scenarioMenuActions) {
			// Each action is disposed inside its own try, so a failing dispose is logged and the
			// remaining actions are still disposed.
			try {
				scenarioMenuAction.dispose();
			} catch(Throwable e) {
				WRUIStartupPlugin.logException(e,
						"com.cyderex.bpm.ui");
			}
		}
		this.graphEditor = null;
		this.scenariosManager = null;
		// editingManager is null when the project is not editable, because the constructor
		// returned before creating it.
		if(this.editingManager != null) {
			this.editingManager.dispose();
			this.editingManager = null;
		}
	}

	private boolean isEditableProject() {
		// This needs graphEditor, which dispose sets to null, so getColumns and
		// appendCustomButtons must not run after dispose.
		return MFMultiEditor.isEditableProject(this.getGraphEditor().getRootModelElement());
	}

	public void appendCustomButtons(Composite toolBar, int widthHint,
			int heightHint) {
		
		if(!this.isEditableProject())
			return;
		
		AbstractScenarioMenuAction scenarioAction = new ScenarioMenuAction(this);
		this.scenarioMenuActions.add(scenarioAction);
        // The select button passes false for autorelease, while the save and finish buttons pass
        // true.
        GraphToolBarGenericButton scenarioActionBtn = new AbstractToolBarScenarioButton(SELECT_SCENARIO_BUTTON, toolBar, scenarioAction, this.graphEditor, false) {
            
            public ImageDescriptor getImageDescriptor() {
            	return BPMImages.getDescriptor(BPMImages.Key.TOOL_SCENARIO);
            }
            
        };
        // Every button gets the same width and height hints through its own GridData, so all three
        // occupy equally sized cells.
        GridData scenarioActionGridData = new GridData();
		scenarioActionGridData.widthHint = widthHint;
		scenarioActionGridData.heightHint = heightHint;
		Control selectButtonCtrl = scenarioActionBtn.getControl();
		selectButtonCtrl.setLayoutData(scenarioActionGridData);
		
		//after setLayoutData()!!
		scenarioAction.setButtonControl(selectButtonCtrl); 
		
		AbstractScenarioMenuAction saveAction = new SaveEditingScenarioMenuAction(this);
		this.scenarioMenuActions.add(saveAction);
		GraphToolBarGenericButton saveActionBtn = new AbstractToolBarScenarioButton(SAVE_EDITING_SCENARIO_BUTTON, toolBar, saveAction, this.graphEditor, true) {
            public ImageDescriptor getImageDescriptor() {
            	return BPMImages.getDescriptor(BPMImages.Key.TOOL_SAVE_SCENARIO);
            }
        };
        GridData saveActionGridData = new GridData();
		saveActionGridData.widthHint = widthHint;
		saveActionGridData.heightHint = heightHint;
		Control saveButtonCtrl = saveActionBtn.getControl();
		saveButtonCtrl.setLayoutData(saveActionGridData);
		
		//after setLayoutData()!!
		saveAction.setButtonControl(saveButtonCtrl); 
		
		AbstractScenarioMenuAction finishAction = new FinishEditingScenarioMenuAction(this);
		this.scenarioMenuActions.add(finishAction);
		GraphToolBarGenericButton finishActionBtn = new AbstractToolBarScenarioButton(FINISH_EDITING_SCENARIO_BUTTON, toolBar, finishAction, this.graphEditor, true) {
            public ImageDescriptor getImageDescriptor() {
            	return BPMImages.getDescriptor(BPMImages.Key.TOOL_FINISH_SCENARIO);
            }
        };
        GridData finishActionGridData = new GridData();
        finishActionGridData.widthHint = widthHint;
        finishActionGridData.heightHint = heightHint;
		Control finishButtonCtrl = finishActionBtn.getControl();
		finishButtonCtrl.setLayoutData(finishActionGridData);
		
		//after setLayoutData()!!
		finishAction.setButtonControl(finishButtonCtrl); 
		
		//add a separator
		new GraphToolBarSeparator(toolBar, true, heightHint, 1, 1, false);
	}

	/**
	 * Base for the three scenario buttons. It supplies the shared selected and unselected toolbar
	 * images and leaves the button icon to each anonymous subclass.
	 */
	abstract static class AbstractToolBarScenarioButton extends GraphToolBarGenericButton {
		
        public AbstractToolBarScenarioButton(final String buttonId, Composite parent, IAction action, MFGraphEditor editor, boolean autorelease) {
        	super(buttonId, parent, action, editor, MFImages.get(MFImages.Key.TOP_TOOL_BAR_BUTTON_SELECTED), MFImages.get(MFImages.Key.TOP_TOOL_BAR_BUTTON_UNSELECTED), autorelease);
        }
        
        protected ToolBarPaletteAction.ToolBarPaletteActionInfo createToolBarPaletteActionInfo(
    			IAction action) {
        	// When the action has no image, the subclass descriptor is used.
        	ToolBarPaletteAction.ToolBarPaletteActionInfo info = new ToolBarPaletteGenericAction.ToolBarPaletteGenericActionInfo(action) {
        		// The action's own image wins; the subclass icon is used only when the action has
        		// none.
        		public ImageDescriptor getImageDescriptor() {
        			ImageDescriptor image = action.getImageDescriptor();
        			if(image == null) {
        				image = AbstractToolBarScenarioButton.this.getImageDescriptor();
        			}
        			
        			return image;
        		}

        		// Without a disabled image from the action, the disabled button shows the same
        		// enabled image chosen above.
        		public ImageDescriptor getDisabledImageDescriptor() {
        			ImageDescriptor image = action.getDisabledImageDescriptor();
        			return image != null ? image : getImageDescriptor();
        		}
        	};
        	return info;
		}
        
        protected abstract ImageDescriptor getImageDescriptor();
        
        /**
         * The cast holds for every button built in appendCustomButtons, because each is given an
         * AbstractScenarioMenuAction; any other action type would throw ClassCastException.
         */
        public final boolean isEditingScenarioButton() {
        	return ((AbstractScenarioMenuAction)this.getAction()).isEditingButton;
        }
        
    }

}
