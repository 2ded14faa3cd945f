/*
 * Base for actions bound to a button on a graph editor's top toolbar. The constructor takes the
 * helper and caches its editor, and the button control is attached later through setButtonControl,
 * which applies the width hint. isEnabled is true only while an undisposed control is attached.
 * toggleButton and getFilterManager reach the editor and the control through that shared state.
 * dispose runs the subclass hook first, then drops the control, helper and editor references.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.editors.AlphaConnectionFilterManager;
import com.cyderex.commons.mf.ui.editors.AlphaFigureManager;
import com.cyderex.commons.mf.ui.editors.ITopToolBarContributor;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.editors.AbstractWebMLAlphaFigureManager;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class AbstractFilterMenuAction extends Action {
	private ITopToolBarContributor helper;
	private Control buttonCtrl;
	private MFGraphEditor graphEditor;
	private final boolean visibileState = true;
	
	public AbstractFilterMenuAction (ITopToolBarContributor helper, String toolTip) {
		this.helper=helper;
		setToolTipText(toolTip);
		// Cached only so dispose can assert that the helper still returns the same editor it did
		// at construction.
		this.graphEditor=helper.getGraphEditor();
	}

	protected final ITopToolBarContributor getHelper() {
		return helper;
	}
	
	public void setButtonControl(final Control buttonCtrl) {
		this.buttonCtrl=buttonCtrl;
		// Precondition: the control is non-null and its layout data is a GridData, otherwise the
		// cast in applyVisibileState throws.
		applyVisibileState();
	}
	
	protected final Control getButtonCtrl() {
		return this.buttonCtrl;
	}
	
	protected final void toggleButton(final boolean state) {
		try {
			// The checked state is kept as control data, not a widget selection. Redrawing the
			// grandparent composite over its full bounds makes its painting pick up the new flag.
			// Any failure is logged, not rethrown.
			getButtonCtrl().setData(MFGraphEditor.GRAPH_TOOL_BAR_BUTTON_CHECKED, new Boolean(state));
			Composite parent = getButtonCtrl().getParent().getParent();
			Rectangle bounds= parent.getBounds();
			parent.redraw(bounds.x,bounds.y,bounds.width,bounds.height,true);
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
		} 
	}
	
	protected final MFGraphEditor getGraphEditor() {
		return this.helper.getGraphEditor();
	}
	
	public final AlphaConnectionFilterManager getFilterManager() {
		AlphaConnectionFilterManager filterManager;
		try {
			AlphaFigureManager alphaFigureManager=getGraphEditor().getAlphaFigureManager();
			// Assumes the editor's figure manager is an AbstractWebMLAlphaFigureManager. A failed
			// cast or a missing editor is logged and yields null, so callers must handle null.
			filterManager=((AbstractWebMLAlphaFigureManager)alphaFigureManager).getFilterManager();
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
			filterManager=null;
		} 
		return filterManager;
	}
	
	/**
	 * @see org.eclipse.jface.action.IAction#isEnabled()
	 */
	public final boolean isEnabled() {
		// Stays enabled until dispose clears the control or the widget itself is disposed.
		if (this.buttonCtrl==null) return false;
		if (this.buttonCtrl.isDisposed()) return false;
		return true;
	}
	

	/**
	 * @see java.lang.Runnable#run()
	 */
	public abstract void run();

	public final void dispose() {
		try {
			doDispose();
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e,"com.cyderex.commons.mf.ui");
		}
		// doDispose runs while helper and control are still set, and its failures do not stop the
		// cleanup. The assertion fails if the helper now returns a different editor.
		this.buttonCtrl=null;
		Assert.isTrue(this.graphEditor==getGraphEditor());
		this.helper=null;
		this.graphEditor=null;
	}
	
	protected void doDispose() {
		//dummy impl
	}

	protected int getWidthHint() {
		return MFGraphEditor.TOP_BUTTONS_SIZE.x;
	}

	private final void applyVisibileState() {
		GridData gd=(GridData) this.buttonCtrl.getLayoutData();
		int oldWidthHint=gd.widthHint;
		gd.widthHint=getWidthHint();
		// Relayout happens only on a change, e.g. an old hint of 0 replaced by TOP_BUTTONS_SIZE.x.
		if (oldWidthHint!=gd.widthHint) {
			this.buttonCtrl.getParent().layout();
		}
	}
}
