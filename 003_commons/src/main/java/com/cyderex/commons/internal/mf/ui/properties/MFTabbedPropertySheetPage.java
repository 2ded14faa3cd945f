/*
 * Tabbed property sheet page bound to a GEF command stack: edits from property sections become
 * commands run on that stack, and each stack change refreshes the current tab. The page registers
 * itself as a stack listener when built and unregisters in dispose. When the abbreviation width
 * setting is positive, createControl also builds a horizontal-scrolling action, which
 * makeContributions puts on the toolbar and menu. The action exists only after createControl has
 * run, so it must run first for the action to be contributed.
 */
package com.cyderex.commons.internal.mf.ui.properties;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.AbstractGEFPropertySection;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.EventObject;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public final class MFTabbedPropertySheetPage
		extends TabbedPropertySheetPage
		implements CommandStackListener {

	private CommandStack commandStack;	
	private boolean enableHScrollBar;
	private IAction enableHScrollAction;
	
	public MFTabbedPropertySheetPage(ITabbedPropertySheetPageContributor tabbedPropertySheetPageContributor,
			CommandStack commandStack) {
		super(tabbedPropertySheetPageContributor);
		this.commandStack = commandStack;		
		// Paired with the removal in dispose; the stack passed in must not be null here.
		this.commandStack.addCommandStackListener(this);
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		if (IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0) {
			enableHScrollAction = new Action("Enable Horizontal Scrolling", MFImages.SCROLLED_FORM.getDescriptor()) {
				@Override
				public void run() {
					runEnableHScrollAction();
				}
			};
			enableHScrollAction.setToolTipText(enableHScrollAction.getText());
			enableHScrollAction.setChecked(true);
		}
		// False when no action was built, so horizontal scrolling stays off unless the
		// abbreviation width is positive; when the action exists it starts checked, giving true.
		enableHScrollBar = enableHScrollAction != null && enableHScrollAction.isChecked();
	}
	
	public final void runEnableHScrollAction() {
		try {
			// The parent is set to its preferred size while the flag is re-read from the action
			// and then returned to its old size; any Throwable is logged rather than reaching the
			// caller.
			Composite comp = getControl().getParent();
			Point originalSize = comp.getSize();
			comp.setSize(comp.computeSize(SWT.DEFAULT, SWT.DEFAULT));			
			enableHScrollBar = enableHScrollAction != null && enableHScrollAction.isChecked();			
			comp.setSize(originalSize);
		} catch (Throwable e) {
			Logs.logError(e, MFPlugin.getDefault().getBundle());	
		}
	}

	@Override
	public void makeContributions(IMenuManager menuManager, IToolBarManager toolBarManager,
			IStatusLineManager statusLineManager) {
		super.makeContributions(menuManager, toolBarManager, statusLineManager);
		if (enableHScrollAction != null) {
			toolBarManager.add(enableHScrollAction);
			menuManager.add(enableHScrollAction);
		}
	}
	
	public boolean isEnableHScrollBar() {
		return enableHScrollBar;
	}

	public final void valueChanged(AbstractGEFPropertySection<?> propertySection, String propertyId, Object value, String description) {
		Command cmd = null;
		// A ready-made command is used as it is; any other value is turned into a command by the
		// section for the given property id, which may yield null.
		if (value instanceof Command) {
			cmd = (Command) value;
		} else {
			cmd = propertySection.getCommands(propertyId, value);
		}
		if (cmd != null && cmd.canExecute()) { // always validate command
			// When given, the description replaces the command's label before it goes onto the
			// stack.
			if (description != null) {
				cmd.setLabel(description);
			}
			commandStack.execute(cmd);
		}
	}
	
	@Override
	public void commandStackChanged(EventObject event) {
		// Nothing is refreshed while no tab is shown.
		if (getCurrentTab() != null) {
			refresh();
			labelProviderChanged(null);
		}
	}
	
	@Override
	public void dispose() {
		if (commandStack != null) {
			commandStack.removeCommandStackListener(this);
		}
		super.dispose();
	}
}
