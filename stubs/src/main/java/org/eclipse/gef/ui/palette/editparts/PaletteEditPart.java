// Stand-in for GEF 3.7's public org.eclipse.gef.ui.palette.editparts.PaletteEditPart, which GEF/Draw2d 3.2.100
// on Maven Central lacks; there the same edit part is org.eclipse.gef.internal.ui.palette.editparts.PaletteEditPart,
// which this class extends unchanged (callers: AbstractPaletteRootEditPart, AbstractCustomPaletteEditPartFactory).
package org.eclipse.gef.ui.palette.editparts;

import org.eclipse.gef.palette.PaletteEntry;

/**
 * Base edit part of palette entries, published under the package name of GEF 3.7.
 */
@SuppressWarnings("restriction")
public abstract class PaletteEditPart extends org.eclipse.gef.internal.ui.palette.editparts.PaletteEditPart {

	public PaletteEditPart(PaletteEntry model) {
		super(model);
	}
}
