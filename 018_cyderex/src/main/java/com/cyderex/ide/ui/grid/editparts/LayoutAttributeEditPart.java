/*
 * Adds nothing itself; the factory maps ILayoutAttribute here, and AbstractLayoutElementEditPart
 * supplies everything.
 */
package com.cyderex.ide.ui.grid.editparts;

final class LayoutAttributeEditPart extends AbstractLayoutElementEditPart {

}
