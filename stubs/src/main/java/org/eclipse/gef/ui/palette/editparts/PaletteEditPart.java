// Stand-in for GEF 3.7's public org.eclipse.gef.ui.palette.editparts.PaletteEditPart, which GEF/Draw2d 3.2.100
// on Maven Central lacks; there the same edit part is org.eclipse.gef.internal.ui.palette.editparts.PaletteEditPart,
// which this class extends (callers: AbstractPaletteRootEditPart, AbstractCustomPaletteEditPartFactory), adding the
// 3.7 form of the accessible edit part that names its owner.
package org.eclipse.gef.ui.palette.editparts;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.palette.PaletteEntry;

/**
 * Base edit part of palette entries, published under the package name of GEF 3.7.
 */
@SuppressWarnings("restriction")
public abstract class PaletteEditPart extends org.eclipse.gef.internal.ui.palette.editparts.PaletteEditPart {

	public PaletteEditPart(PaletteEntry model) {
		super(model);
	}

	/**
	 * The accessible of a palette edit part, made with its owner (this edit part: GEF 3.2's
	 * accessible reads the children, bounds and state from the edit part that encloses it).
	 */
	protected abstract class AccessibleGraphicalEditPart
			extends org.eclipse.gef.editparts.AbstractGraphicalEditPart.AccessibleGraphicalEditPart {

		protected AccessibleGraphicalEditPart(EditPart owner) {
		}
	}
}
