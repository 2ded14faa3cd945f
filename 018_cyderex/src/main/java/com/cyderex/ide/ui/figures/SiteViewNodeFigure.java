/*
 * Project node figure for a site view, with no added behaviour.
 */
package com.cyderex.ide.ui.figures;

public final class SiteViewNodeFigure extends AbstractProjectNodeFigure  {

}
