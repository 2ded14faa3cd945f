/*
 * A toolbar that accepts only plain tool entries and works out the tool families its children
 * belong to. Families come from the ToolEntry children in child order, keeping the first family
 * seen for each name. The result is cached after the first call, so children added later do not
 * change it.
 */
package com.cyderex.commons.mf.ui.palette;

import com.cyderex.commons.mf.ui.editors.GraphToolBarToolEntryButton;
import com.cyderex.commons.mf.ui.editors.GraphToolBarToolEntryButton.ToolEntriesGroup;
import com.cyderex.commons.mf.ui.editors.GraphToolBarToolEntryButton.ToolEntriesGroup.ToolEntriesFamily;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.palette.ToolEntry;

public class FloatingPaletteToolbar extends MFPaletteToolbar {

	private ToolEntriesFamily[] toolEntriesFamilies;

	public FloatingPaletteToolbar(String label) {
		super(label);
	}

	@Override
	public boolean acceptsType(Object type) {
		// Calling equals on the argument means a null type throws NullPointerException.
		if (!type.equals(ToolEntry.PALETTE_TYPE_TOOL)) {
			return false;
		}
		return super.acceptsType(type);
	}

	public final ToolEntriesFamily[] getToolEntriesFamilies() {
		if (toolEntriesFamilies == null) {
			toolEntriesFamilies = computeToolEntriesFamilies();
		}
		return toolEntriesFamilies;
	}
	
	private ToolEntriesFamily[] computeToolEntriesFamilies() {
		List<ToolEntriesFamily> list
				= new ArrayList<GraphToolBarToolEntryButton.ToolEntriesGroup.ToolEntriesFamily>();
		List<String> ids = new ArrayList<String>();
		for (Object child : getChildren()) {
			if (!(child instanceof ToolEntry)) {
				continue;
			}
			ToolEntry toolEntry = (ToolEntry) child;
			ToolEntriesFamily family = ToolEntriesGroup.getToolEntriesGroupFamily(toolEntry);
			String familyId = family.name;
			if (!ids.contains(familyId)) {
				ids.add(familyId);
				list.add(family);
			}
		}
		return list.toArray(new ToolEntriesFamily[0]);
	}


}
