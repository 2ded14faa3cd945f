/*
 * Eye-style toggle that shows and sets whether a bound model element is hidden, through its
 * gr:hide attribute. setElement binds the element and syncs the checked state from the attribute.
 * A user toggle then runs an undoable SetAttributeCommand on the active multi-editor's command
 * stack. setElement must come before any toggle, or the assertion fails and the error is only
 * logged.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.MFToggleButton;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.WebMLImages;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.Graphics;
import org.eclipse.gef.commands.CommandStack;

public final class ShowHideToggleButton extends MFToggleButton {
	/**
	 * Element whose gr:hide attribute this button mirrors; null until setElement is called.
	 */
	private IMFElement element;

	public ShowHideToggleButton() {
        super(
                WebMLImages.get(WebMLImages.Key.SHOW_FIGURE),
                WebMLImages.get(WebMLImages.Key.HIDE_FIGURE),
                false
        );
		this.addToggleStateListener(new MFToggleButton.IToggleStateListener() {
			public void stateChanged(boolean newState) {
				doStateChanged(newState);
			}
		});
	}

	/**
	 * @see org.eclipse.draw2d.Figure#paint(Graphics)
	 */
	public void paint(Graphics graphics) {
		graphics.pushState();
		try {
			// Forces full opacity so the button stays solid even when drawn inside a translucent
			// parent.
			if (graphics.getAlpha() != 255) { 
				graphics.setAlpha(255);
			}
			super.paint(graphics);
		} catch (Throwable exc) {
			WRUIStartupPlugin.logException(exc, "com.cyderex.commons.mf.ui");
		} finally {
			// The state is restored before it is popped, so alpha changes never escape this paint
			// call.
			graphics.restoreState();
			graphics.popState();
		}
	}
	
	private void doStateChanged(boolean newState) {
		try {
			Assert.isNotNull(element);
			IMFRootElement rootElement = this.element.getRootElement();
			MFMultiEditor multiEditor = (MFMultiEditor)Workbenches.getActivePage().getActiveEditor();
			MFScrollingGraphicalViewer viewer = multiEditor.getActiveGraphEditor().getMFScrollingGraphicalViewer();
			// Checked writes gr:hide="true"; unchecked passes null as the value. The command
			// targets the graph viewer of the active editor's active graph editor.
			AbstractMFCommand cmd = new SetAttributeCommand(
					this.element, 
					"gr:hide", 
					newState ? "true" : null,
					this.element.getModelId(),
					viewer
			); 
			// The command is bound to the sub-editor that owns the element, found from the
			// element's root XPath.
			cmd.setEditor(multiEditor.getEditor(rootElement.selectSingleElement(element.getRootXPath())));
			CommandStack commandStack = ((CommandStack) multiEditor.getAdapter(CommandStack.class));
			commandStack.execute(cmd);
		} catch (Throwable exception) {
			WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
		}
	}
	
	public void setElement(IMFElement element) {
		this.element = element;
		// The button is checked only when an element is bound and its gr:hide is exactly "true".
		setChecked(this.element != null && "true".equals(this.element.valueOf("@gr:hide")));
		repaint();
	}

}
