/*
 * Project-node figure for the module view, inheriting all behaviour unchanged.
 */
package com.cyderex.ide.ui.figures;

public final class ModuleViewNodeFigure extends AbstractProjectNodeFigure {

}
