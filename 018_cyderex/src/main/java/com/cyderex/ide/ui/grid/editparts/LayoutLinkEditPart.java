/*
 * Adds nothing itself; the factory maps ILayoutLink here, and AbstractLayoutElementEditPart
 * supplies everything.
 */
package com.cyderex.ide.ui.grid.editparts;

final class LayoutLinkEditPart extends AbstractLayoutElementEditPart {

}
