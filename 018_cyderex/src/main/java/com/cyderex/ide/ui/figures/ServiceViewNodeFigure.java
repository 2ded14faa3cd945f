/*
 * Project node figure for a service view, with no added behaviour.
 */
package com.cyderex.ide.ui.figures;

public final class ServiceViewNodeFigure extends AbstractProjectNodeFigure {

}
