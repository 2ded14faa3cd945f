/*
 * Exports a BPM diagram as an image, shifting the figure bounds 30 units along x and painting
 * every pool, lane and embedded process figure white for the duration of the export. The action
 * forwards the base class hooks to a nested helper. preProcessFigure walks the figure tree, saves
 * each matched figure's old background in a map and recolours it. postProcessFigure restores the
 * colours and discards the map, so each pre call must be followed by exactly one post call.
 * Figures that implement DynamicBPMDiagramImage also get preExporting and postExporting calls in
 * the same two passes.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.figures.BPMFigureHelper;
import com.cyderex.bpm.ui.figures.EmbeddedProcessFigure;
import com.cyderex.bpm.ui.figures.LaneFigure;
import com.cyderex.bpm.ui.figures.PoolFigure;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.ExportDiagramImageAction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.IWorkbenchPart;

public class ExportBPMDiagramImageAction extends ExportDiagramImageAction {
	public static final int BPM_DIAGRAM_IMG_OFFSET_X = 30;

	public static final class ExportBPMDiagramImageHelper {
		private static final Color BG_COLOR = new Color(null, 255, 255, 255);
		/**
		 * Holds the figures recoloured by the last preProcessFigure, mapped to their previous
		 * backgrounds; it is null outside an export.
		 */
		private Map<IFigure, Color> oldBgColors;

		protected Point getFigureBoundsOffset() {
			return new Point(BPM_DIAGRAM_IMG_OFFSET_X, 0);
		}

		/**
		 * Each call replaces the map, so calling it twice without a postProcessFigure in between
		 * loses the first set of saved colours.
		 */
		protected void preProcessFigure(IFigure figure) {
			final Set<IFigure> figures = new HashSet<IFigure>();
			findPoolNLaneSet(figure, figures);
			oldBgColors = new HashMap<IFigure, Color>();
			for (IFigure fig : figures) {
				final Color oldColor = fig.getBackgroundColor();
				oldBgColors.put(fig, oldColor);
				fig.setBackgroundColor(BG_COLOR);
				if (fig instanceof BPMFigureHelper.DynamicBPMDiagramImage) {
					((BPMFigureHelper.DynamicBPMDiagramImage) fig).preExporting();
				}
			}
		}

		protected void postProcessFigure(IFigure figure) {
			// A postProcessFigure call without a preceding preProcessFigure, or a second call in a
			// row, finds a null map and restores nothing.
			if (oldBgColors != null) {
				for (Map.Entry<IFigure, Color> entry : oldBgColors.entrySet()) {
					final IFigure fig = entry.getKey();
					fig.setBackgroundColor(entry.getValue());
					if (fig instanceof BPMFigureHelper.DynamicBPMDiagramImage) {
						((BPMFigureHelper.DynamicBPMDiagramImage) fig).postExporting();
					}
				}
				oldBgColors.clear();
			}
			oldBgColors = null;
		}

		/**
		 * Depth-first walk that also descends into matched figures, so lanes nested inside pools
		 * are collected. The set keeps each figure once, and a null root adds nothing.
		 */
		private static final void findPoolNLaneSet(IFigure figure,
				Set<IFigure> set) {
			if (figure == null)
				return;
			if ((figure instanceof PoolFigure) || (figure instanceof LaneFigure)
					|| (figure instanceof EmbeddedProcessFigure))
				set.add(figure);
			for (Object child : figure.getChildren()) {
				if (child instanceof IFigure)
					findPoolNLaneSet((IFigure) child, set);
			}
		}

	}

	private final ExportBPMDiagramImageHelper helper;

	public ExportBPMDiagramImageAction(IWorkbenchPart part) {
		this.helper = new ExportBPMDiagramImageHelper();
	}

	@Override
	protected String getModelId() {
		return "bpm";
	}

	public String getHelpId() {
		return "com.cyderex.bpm.ui.GenerateDiagramImageDialog";
	}

	@Override
	protected String getCandidateFileName(IMFElement model) {
		try {
			final String name = MFPlugin.getDefault().getFile(
					model.getRootElement()).getName();
			// Strips the last extension, so "order.bpm" becomes "order"; a name without a dot is
			// returned unchanged.
			return StringUtils.substringBeforeLast(name, ".");
		} catch (Throwable e) {
			return null;
		}
	}

	@Override
	protected Point getFigureBoundsOffset() {
		return helper.getFigureBoundsOffset();
	}

	@Override
	protected void preProcessFigure(IFigure figure, DiagramFormat diagramFormat) {
		helper.preProcessFigure(figure);
	}

	@Override
	protected void postProcessFigure(IFigure figure, DiagramFormat diagramFormat) {
		helper.postProcessFigure(figure);
	}
}
