/*
 * A palette toolbar action that switches on the tool of one palette tool entry and switches itself
 * off again when the edit domain activates another tool. On run it takes the current viewer's
 * MFEditDomain and registers itself as a tool listener there. It then creates the entry's tool,
 * announces it through a SWITCH_ON_PROPERTY change, and makes it the active tool when the entry
 * sits in a FloatingPaletteToolbar. When activeToolChanged reports a tool appearing where none was
 * active, switchOff detaches the listener and fires SWITCH_OFF_PROPERTY. Instances come only from
 * the nested info class, because the constructor is private.
 */
package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.palette.FloatingPaletteToolbar;
import com.cyderex.commons.mf.ui.tools.MFConnectionCreationTool;
import com.cyderex.commons.mf.ui.tools.MFPanningSelectionToolEntry;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;

public final class ToolBarPaletteToolEntryAction extends
		ToolBarPaletteAction implements MFEditDomain.ToolListener {

	/**
	 * Property name fired by run; the created Tool is passed as the new value and the old value is
	 * null.
	 */
	public static final String SWITCH_ON_PROPERTY = "SWITCH_ON_PROPERTY";
	/**
	 * Property name fired by switchOff; both the old and the new value are null.
	 */
	public static final String SWITCH_OFF_PROPERTY = "SWITCH_OFF_PROPERTY";

	public static abstract class ToolBarPaletteToolEntryActionInfo extends
			ToolBarPaletteActionInfo {

		private final ToolEntry toolEntry;

		public ToolBarPaletteToolEntryActionInfo(final ToolEntry toolEntry) {
			// The id is the simple class name, a dot and the entry's toString. The description
			// falls back to the label when it is null or empty. The last argument is the parent's
			// label only when that parent holds more than one child, so an entry alone in its
			// group, or one with no parent, passes null.
			super(ToolBarPaletteToolEntryActionInfo.class.getSimpleName() + "."
					+ toolEntry, toolEntry.getLabel(), StringUtils
					.defaultIfEmpty(toolEntry.getDescription(), toolEntry
							.getLabel()), (toolEntry.getParent() != null && toolEntry
					.getParent().getChildren().size() > 1) ? toolEntry
					.getParent().getLabel() : null);
			this.toolEntry = toolEntry;
		}

		@Override
		public final ToolBarPaletteToolEntryAction createAction(
				final IWorkbenchPart editor) {
			return new ToolBarPaletteToolEntryAction(editor, toolEntry,
					this.description, this.descriptionWhenSelected,
					this.getImageDescriptor(),
					this.getDisabledImageDescriptor());
		}

		@Override
		public final ImageDescriptor getDisabledImageDescriptor() {
			// The disabled state reuses the normal icon, so a disabled action looks the same as an
			// enabled one.
			return this.getImageDescriptor();
		}

		@Override
		public final ImageDescriptor getImageDescriptor() {
			// The subclass decides between the entry's large and small icon.
			if (this.useLargeIcon()) {
				return this.toolEntry.getLargeIcon();
			}
			return this.toolEntry.getSmallIcon();
		}

		public abstract boolean useLargeIcon();

	}

	private final ToolEntry toolEntry;

	/**
	 * The domain this action is registered with as a listener; it stays null until run reaches a
	 * viewer.
	 */
	private MFEditDomain editDomain = null;

	private ToolBarPaletteToolEntryAction(final IWorkbenchPart editor,
			final ToolEntry toolEntry, final String description,
			final String descriptionWhenSelected,
			final ImageDescriptor imageDescriptor,
			final ImageDescriptor disabledImageDescriptor) {
		super(editor, description, descriptionWhenSelected, imageDescriptor,
				disabledImageDescriptor);
		this.toolEntry = toolEntry;
	}

	public final ToolEntry getToolEntry() {
		return this.toolEntry;
	}

	@Override
	protected boolean calculateEnabled() {
		// When the domain is no longer valid, the listener is detached. The field is not cleared,
		// and enablement is still decided by the superclass.
		if (this.editDomain != null && !this.editDomain.isValid()) {
			this.removeToolListener();
		}
		return super.calculateEnabled();
	}

	// disconnect the tool listener from the edit domain
	private void removeToolListener() {
		// Failures while detaching are only logged, so run and switchOff carry on after them.
		try {
			if (this.editDomain != null) {
				this.editDomain.removeToolListener(this);
			}
		} catch (final Throwable t) {
			Logs.logError(t, MFUIPlugin.getDefault().getBundle());
		}
	}

	@Override
	public final void run() {
		try {
			// Detaching from the previously stored domain first keeps the action from being
			// registered twice, or left on an older viewer's domain.
			this.removeToolListener();

			final MFScrollingGraphicalViewer graphicalViewer = this
					.getCurrentViewer();
			// With no current viewer, the action only ends up detached, and nothing is switched
			// on.
			if (graphicalViewer == null) {
				return;
			}
			// If the viewer's domain is not an MFEditDomain, the ClassCastException lands in the
			// catch below and is logged.
			this.editDomain = (MFEditDomain) graphicalViewer.getEditDomain();

			// listen for changes of the active tool
			this.editDomain.addToolListener(this);

			// create the tool; it is set as active only for floating toolbars
			final Tool tool = this.toolEntry.createTool();
			// Listeners receive the tool before it can be activated on the next line.
			this.firePropertyChange(SWITCH_ON_PROPERTY, null, tool);
			if (this.toolEntry.getParent() instanceof FloatingPaletteToolbar) {
				this.editDomain.setActiveTool(tool);
			}
			
			// give the focus back to the viewer control
			graphicalViewer.getControl().setFocus();

			if (tool instanceof MFConnectionCreationTool && "".equals("2")) {
				final MFConnectionCreationTool connectionCreationTool = (MFConnectionCreationTool) tool;
				connectionCreationTool.enableStartedProgrammatically(false);
			}
		} catch (final Throwable t) {
			// On any failure the error is logged and the listener removed, so a half-finished
			// switch-on does not keep reacting to tool changes.
			Logs.logError(t, MFUIPlugin.getDefault().getBundle());
			this.removeToolListener();
		}
	}

	@Override
	public final void activeToolChanged(final Tool oldTool, final Tool newTool,
			final MFEditDomain editDomain) {
		// Only the domain registered in run may call back; any other domain makes Assert throw.
		Assert.isTrue(this.editDomain == editDomain, "Wrong edit domains");
		// a new tool has become active where none was active before
		if (oldTool == null && newTool != null
				&& !(this.toolEntry instanceof MFPanningSelectionToolEntry)) {
			// Panning-selection entries are excluded, so they stay switched on when another tool
			// becomes active.
			this.switchOff();
		}
	}

	@Override
	protected final void switchOff() {
		// The listener is detached before the superclass switch-off, so later active-tool changes
		// no longer reach this action. SWITCH_OFF_PROPERTY is fired last.
		this.removeToolListener();
		super.switchOff();
		this.firePropertyChange(SWITCH_OFF_PROPERTY, null, null);
	}
}
