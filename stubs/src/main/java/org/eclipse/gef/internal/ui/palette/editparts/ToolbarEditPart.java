// Stand-in for GEF 3.7's org.eclipse.gef.internal.ui.palette.editparts.ToolbarEditPart, which GEF/Draw2d 3.2.100
// on Maven Central lacks. Written from its caller (MFToolbarEditPart) on GEF 3.2's GroupEditPart, which lays
// out the entries of a container in a row of buttons as the 3.7 tool bar does.
package org.eclipse.gef.internal.ui.palette.editparts;

import org.eclipse.gef.palette.PaletteToolbar;

/**
 * Edit part of a {@link PaletteToolbar}.
 */
public class ToolbarEditPart extends GroupEditPart {

	public ToolbarEditPart(PaletteToolbar model) {
		super(model);
	}
}
