/*
 * Holds constants shared by the BPM figures: the selection colour and border taken from the
 * default node edit policy, and the tool tip colour. It also offers a recursive walk that gathers
 * lane figures. DynamicBPMDiagramImage is the hook for figures that paint differently during
 * export.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.commons.mf.ui.borders.IMFBorder;
import com.cyderex.commons.mf.ui.editpolicies.DefaultGraphicalNodeEditPolicy;

import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.graphics.Color;

/**
 * Settings and lookups shared by the BPM figures.
 */
public final class BPMFigureHelper {

	/**
	 * Whether the figures show their comment as tool tip.
	 */
	public static final boolean ENABLE_TOOL_TIP = true;

	/**
	 * Colour of a selected connection (sequence or message flow): the one of the selection border.
	 */
	public static final Color SELECTED_FG_COLOR = DefaultGraphicalNodeEditPolicy.SELECTION_BORDER.getColor();

	public static final Color TOOLTIP_BG_COLOR = ColorConstants.tooltipBackground;

	/**
	 * The selection border drawn around a node when the diagram is painted outside an editor
	 * (model documentation).
	 */
	public static final IMFBorder SELECTION_BORDER = DefaultGraphicalNodeEditPolicy.SELECTION_BORDER;

	/**
	 * A figure that paints itself otherwise while the diagram is exported as an image or printed.
	 */
	public interface DynamicBPMDiagramImage {

		void preExporting();

		void postExporting();
	}

	/**
	 * Private because the class has only static members.
	 */
	private BPMFigureHelper() {
	}

	/**
	 * Adds the lane figures at or below the figure to the set.
	 */
	public static void findLaneFigures(IFigure figure, Set<LaneFigure> figures) {
		// The walk is depth-first, and the figure is checked before its children. It keeps going
		// below a lane, so nested lanes are found too. The set keeps a lane reached twice only
		// once.
		if (figure instanceof LaneFigure) {
			figures.add((LaneFigure) figure);
		}
		for (Object child : figure.getChildren()) {
			// The child list is untyped here, so each child is cast to IFigure.
			findLaneFigures((IFigure) child, figures);
		}
	}
}
