/*
 * Subclass of AbstractProjectNodeFigure adding no members of its own.
 */
package com.cyderex.ide.ui.figures;

public final class DataModelNodeFigure  extends AbstractProjectNodeFigure {

}
