/*
 * Base for top-toolbar buttons that show or hide themselves according to the graph editor's
 * editing state. An editing button is visible only while the editor is in the scenario-editing
 * state, and any other button only outside that state. The constructor computes the initial state
 * and registers as a listener, and editingStateChanged re-applies the state whenever it flips.
 * Visibility is applied through the button's grid width hint, set either to the toolbar button
 * width or to zero. Subclasses supply run and can mark their button checked through toggleButton.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.editors.BPMTopToolBarContributor;
import com.cyderex.bpm.ui.editors.ScenariosHelper;
import com.cyderex.bpm.ui.editors.ScenariosManager;
import com.cyderex.commons.mf.ui.editors.IMFEditingStateListener;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The {@link AbstractScenarioMenuAction} is a base class for toggle buttons
 * into BPMTopToolBar
 */
public abstract class AbstractScenarioMenuAction extends Action
		implements
			IMFEditingStateListener {

	private BPMTopToolBarContributor helper;
	private Control buttonCtrl;
	private MFGraphEditor graphEditor;

	public final boolean isEditingButton;

	/**
	 * @param helper
	 */
	public AbstractScenarioMenuAction(BPMTopToolBarContributor helper,
			String toolTip, boolean isEditingButton) {
		this.helper = helper;
		this.isEditingButton = isEditingButton;
		setToolTipText(toolTip);
		this.graphEditor = helper.getGraphEditor();
		boolean isInEditingScenario = graphEditor.getEditingState() == ScenariosHelper.EDITING_SCENARIOS;
		// Example: an editing button while the editor is not editing scenarios gives true ==
		// false, which is false, so the button starts hidden.
		visibileState = isEditingButton == isInEditingScenario;
		this.graphEditor.addEditingStateListener(this);
	}

	/**
	 * @return the helper
	 */
	protected final BPMTopToolBarContributor getHelper() {
		return helper;
	}

	/**
	 * @param buttonCtrl
	 */
	public final void setButtonControl(Control buttonCtrl) {
		this.buttonCtrl = buttonCtrl;
		// The visibility computed in the constructor can only be applied once a control exists, so
		// it is applied here.
		applyVisibileState();
	}

	/**
	 * @return the button control
	 */
	protected final Control getButtonCtrl() {
		return buttonCtrl;
	}

	protected final void toggleButton(boolean state) {
		try {
			getButtonCtrl().setData(
					MFGraphEditor.GRAPH_TOOL_BAR_BUTTON_CHECKED,
					new Boolean(state));
			// After the checked flag is stored as button data, the grandparent's full bounds and
			// its children are redrawn.
			Composite parent = getButtonCtrl().getParent().getParent();
			Rectangle bounds = parent.getBounds();
			parent.redraw(bounds.x, bounds.y, bounds.width, bounds.height, true);
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
		}
	}

	/**
	 * @return the scenariosManager
	 */
	protected final ScenariosManager getScenariosManager() {
		return helper.getScenariosManager();
	}

	/**
	 * @return the graphEditor
	 */
	protected final MFGraphEditor getGraphEditor() {
		return helper.getGraphEditor();
	}

	public final boolean isEnabled() {
		// The action is enabled exactly while an undisposed button control is attached, whatever
		// the editor state.
		if (buttonCtrl == null || buttonCtrl.isDisposed())
			return false;
		return true;
	}

	@Override
	public abstract void run();

	public final void dispose() {
		graphEditor.removeEditingStateListener(this);
		buttonCtrl = null;
		// Checks that the helper still returns the editor this listener was registered on, so the
		// removal above targeted the right editor.
		Assert.isTrue(graphEditor == getGraphEditor());
		helper = null;
		graphEditor = null;
	}

	private boolean visibileState;

	private final void applyVisibileState() {
		GridData gd = (GridData) buttonCtrl.getLayoutData();
		int oldWidthHint = gd.widthHint;
		if (visibileState)
			gd.widthHint = MFGraphEditor.TOP_BUTTONS_SIZE.x;
		else
			gd.widthHint = 0;
		// The parent is relaid out only when the width hint actually changed, which avoids a
		// layout pass on repeated calls.
		if (oldWidthHint != gd.widthHint)
			buttonCtrl.getParent().layout();
	}

	public final void editingStateChanged(IMFEditingState oldEditingState,
			IMFEditingState newEditingState) {
		boolean isInEditingScenario = newEditingState == ScenariosHelper.EDITING_SCENARIOS;
		boolean newVisibileState = isEditingButton == isInEditingScenario;
		if (newVisibileState != visibileState) {
			visibileState = newVisibileState;
			applyVisibileState();
		}
	}

}
