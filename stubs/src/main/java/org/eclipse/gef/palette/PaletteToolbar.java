// Stand-in for GEF 3.7's org.eclipse.gef.palette.PaletteToolbar, which GEF/Draw2d 3.2.100 on Maven Central lacks.
// Written from its callers (MFPaletteToolbar, MFToolbarEditPart) on top of GEF 3.2's PaletteContainer.
package org.eclipse.gef.palette;

/**
 * A palette container whose tool entries are shown side by side as a tool bar. It holds tools,
 * stacks and separators, but no drawers and no groups.
 */
public class PaletteToolbar extends PaletteContainer {

	/** Type of a tool bar container. */
	public static final String PALETTE_TYPE_TOOLBAR_GROUP = "$Palette Toolbar Group"; //$NON-NLS-1$

	public PaletteToolbar(String label) {
		super(label, null, null, PALETTE_TYPE_TOOLBAR_GROUP);
	}

	public boolean acceptsType(Object type) {
		if (PaletteDrawer.PALETTE_TYPE_DRAWER.equals(type) || PaletteGroup.PALETTE_TYPE_GROUP.equals(type)
				|| PALETTE_TYPE_TOOLBAR_GROUP.equals(type))
			return false;
		return super.acceptsType(type);
	}
}
