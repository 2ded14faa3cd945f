/*
 * Adds nothing itself; the factory maps ILayoutUnit here, and AbstractLayoutElementEditPart
 * supplies everything.
 */
package com.cyderex.ide.ui.grid.editparts;

final class LayoutUnitEditPart extends AbstractLayoutElementEditPart {

}
