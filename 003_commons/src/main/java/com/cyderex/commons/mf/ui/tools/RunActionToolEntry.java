/*
 * createTool reads the action from the tool properties and binds it into an anonymous tool that
 * does everything in activate. The property must therefore be set before the tool is created;
 * later changes reach only tools made afterwards.
 */
package com.cyderex.commons.mf.ui.tools;

import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.tools.AbstractTool;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Palette entry that, when chosen, runs the action set as its "action" tool property (if enabled)
 * and then gives the palette back its default tool.
 */
public class RunActionToolEntry extends ToolEntry {

	public RunActionToolEntry(String label, ImageDescriptor icon) {
		// The label also serves as the description, and the icon as both the small and the large
		// image.
		super(label, label, icon, icon);
	}

	@Override
	public Tool createTool() {
		final IAction action = (IAction) getToolProperty("action");
		return new AbstractTool() {
			@Override
			public void activate() {
				super.activate();
				// A missing or disabled action is skipped, but the default tool still comes back.
				if (action != null && action.isEnabled()) {
					action.run();
				}
				getDomain().loadDefaultTool();
			}

			@Override
			protected String getCommandName() {
				return RunActionToolEntry.class.getSimpleName();
			}

			@Override
			protected String getDebugName() {
				return RunActionToolEntry.class.getSimpleName();
			}
		};
	}
}
