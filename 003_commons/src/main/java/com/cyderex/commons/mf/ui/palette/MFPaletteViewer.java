/*
 * Palette viewer that tracks its own palette listeners and active tool instead of the inherited
 * ones, and mirrors each tool change onto the graph editor's toolbar buttons. setActiveTool
 * unselects the old entry's edit part and button, selects the new ones, then calls
 * fireModeChanged. The listener added in the constructor then unselects the figure of every other
 * tool entry, so only one palette button looks pressed.
 */
package com.cyderex.commons.mf.ui.palette;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.Clickable;
import org.eclipse.gef.internal.ui.palette.editparts.ToolEntryEditPart;
import org.eclipse.gef.palette.PaletteListener;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.ui.palette.PaletteViewer;

public final class MFPaletteViewer extends PaletteViewer {

	/**
	 * Null until the first setActiveTool call, and null again after dispose.
	 */
	private ToolEntry activeEntry = null;

	private final List<PaletteListener> paletteListeners = Lists.newArrayList();

	private MFGraphEditor graphEditor;

	public MFPaletteViewer(MFGraphEditor graphEditor) {
		this.graphEditor = graphEditor;

		addPaletteListener(new PaletteListener() {
			public void activeToolChanged(PaletteViewer palette, ToolEntry tool) {
				// Errors while unselecting figures are logged rather than thrown, so the remaining
				// listeners in fireModeChanged are still called.
				try {
					for (Object obj : getEditPartRegistry().values())
						if (obj instanceof ToolEntryEditPart) {
							ToolEntryEditPart toolEntryEditPart = (ToolEntryEditPart) obj;
							if (toolEntryEditPart.getModel() != tool)
								((Clickable) toolEntryEditPart.getFigure())
										.setSelected(false);
						}
				} catch (Throwable e) {
					Logs.logError(e, MFUIPlugin.getDefault().getBundle());
				}
			}
		});
	}
	
	public final MFGraphEditor getGraphEditor() {
		Assert.isNotNull(graphEditor);
		return graphEditor;
	}

	/**
	 * @see org.eclipse.gef.ui.palette.PaletteViewer#addPaletteListener(org.eclipse.gef.palette.PaletteListener)
	 */
	@Override
	public final void addPaletteListener(PaletteListener paletteListener) {
		// The list is null only if this runs before field initializers, as during a superclass
		// constructor; registrations made then are dropped.
		if (paletteListeners != null)
			paletteListeners.add(paletteListener);
	}

	protected final void fireModeChanged() {
		if (paletteListeners == null)
			return;
		// Size is re-read on each pass, so a listener added during notification is called too.
		for (int listener = 0; listener < paletteListeners.size(); listener++)
			paletteListeners.get(listener)
					.activeToolChanged(this, activeEntry);
	}

	/**
	 * @see org.eclipse.gef.ui.palette.PaletteViewer#removePaletteListener(org.eclipse.gef.palette.PaletteListener)
	 */
	@Override
	public final void removePaletteListener(PaletteListener paletteListener) {
		paletteListeners.remove(paletteListener);
	}

	/**
	 * @see org.eclipse.gef.ui.palette.PaletteViewer#getActiveTool()
	 */
	@Override
	public final ToolEntry getActiveTool() {
		return activeEntry;
	}

	private final ToolEntryEditPart getToolEntryEditPart(
			ToolEntry toolEntry) {
		return (ToolEntryEditPart) getEditPartRegistry().get(toolEntry);
	}

	/**
	 * @see org.eclipse.gef.ui.palette.PaletteViewer#setActiveTool(org.eclipse.gef.palette.ToolEntry)
	 */
	@Override
	public final void setActiveTool(ToolEntry newMode) {
		try {
			// A null request falls back to the palette root's default entry, which may itself be
			// null.
			if (newMode == null)
				newMode = getPaletteRoot().getDefaultEntry();
			if (activeEntry != null) {
				ToolEntryEditPart editpart = getToolEntryEditPart(activeEntry);
				if (editpart != null)
					editpart.setToolSelected(false);
				// The toolbar button is updated even when the palette has no edit part for the
				// entry.
				graphEditor.setActiveGraphToolBarButton(activeEntry, false);
			}
			activeEntry = newMode;
			if (activeEntry != null) {
				ToolEntryEditPart editpart = getToolEntryEditPart(activeEntry);
				if (editpart != null)
					editpart.setToolSelected(true);
				graphEditor.setActiveGraphToolBarButton(activeEntry, true);
			}
			fireModeChanged();
		} catch (RuntimeException e) {
			// Rethrown only when the active tool has an edit part; otherwise listeners are still
			// notified, with whichever entry was active when the failure occurred.
			if (getEditPartRegistry().get(getActiveTool()) != null) {
                throw e;
            } else
				fireModeChanged();
		}
	}
	
	public void dispose() {
		// After this, getGraphEditor fails its assertion.
		graphEditor = null;
		paletteListeners.clear();
		activeEntry = null;
	}
}
