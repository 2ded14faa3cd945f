/*
 * Palette root that keeps tool entries, separators and floating menu entries in one flat list.
 * Floating toolbars are turned into floating menu entries, other containers are unpacked into
 * their children, and addAll reports a whole batch as one children-changed event.
 */
package com.cyderex.commons.mf.ui.palette;

import com.google.common.collect.Lists;

import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.PaletteSeparator;
import org.eclipse.gef.palette.ToolEntry;

public class SimplePaletteRoot extends PaletteRoot {

	@Override
	public boolean acceptsType(Object type) {
		return FloatingMenuPaletteEntry.PALETTE_TYPE_FLOATING_TOOLS.equals(type) || ToolEntry.PALETTE_TYPE_TOOL.equals(type)
				|| PaletteSeparator.PALETTE_TYPE_SEPARATOR.equals(type);
	}

	/**
	 * Floating toolbars become floating menu entries, other containers are flattened.
	 * @see org.eclipse.gef.palette.PaletteRoot#add(int, org.eclipse.gef.palette.PaletteEntry)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void add(int index, PaletteEntry entry) {
		if (entry instanceof FloatingPaletteToolbar) {
			FloatingPaletteToolbar floatingPaletteToolbar = (FloatingPaletteToolbar) entry;
			FloatingMenuPaletteEntry floatingMenuPaletteEntry = new FloatingMenuPaletteEntry(floatingPaletteToolbar.getId(), entry
					.getLabel(), entry.getDescription(), floatingPaletteToolbar.getToolEntriesFamilies());
			// Only ToolEntry children are carried over; separators or other entries in the toolbar
			// are dropped.
			for (Object child : floatingPaletteToolbar.getChildren()) {
				if (child instanceof ToolEntry) {
					floatingMenuPaletteEntry.addToolEntry((ToolEntry) child);
				}
			}

			// The requested index is not used; the menu entry goes through the one-argument add.
			add(floatingMenuPaletteEntry);
		} else if (entry instanceof PaletteContainer) {
			// Containers can only be appended; each child is re-added at -1, so nesting flattens
			// at any depth, e.g. a group holding tool A and a drawer with tool B yields A then B
			// at top level.
			Assert.isTrue(index == -1, "Unsupported state: add " + entry + " at index " + index);
			for (Object child : ((PaletteContainer) entry).getChildren()) {
				if (child instanceof PaletteEntry)
					add(-1, (PaletteEntry) child);
			}
		} else
			super.add(index, entry);
	}

	public void addAll(List entries) {
		// Copied before adding so the event can report the earlier children next to the new ones.
		List oldChildren = Lists.newArrayList(getChildren());
		for (Object entry : entries) {
			if (entry instanceof PaletteEntry)
				add((PaletteEntry) entry);
		}
		// One event covers the whole batch; items that are not PaletteEntry are skipped without
		// error.
		listeners.firePropertyChange("Children Changed", oldChildren, getChildren());
	}

}
