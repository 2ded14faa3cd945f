/*
 * Adds nothing itself; the factory maps ILayoutField here, and AbstractLayoutElementEditPart
 * supplies everything.
 */
package com.cyderex.ide.ui.grid.editparts;

final class LayoutFieldEditPart extends AbstractLayoutElementEditPart {

}
