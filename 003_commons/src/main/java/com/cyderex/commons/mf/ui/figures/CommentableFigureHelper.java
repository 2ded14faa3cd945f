/*
 * Static helpers for figures that can show comments. One rebuilds a figure's comment tooltip from
 * the root element's settings. The other fills title labels from a label provider and the
 * element's id.
 */
package com.cyderex.commons.mf.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;

public class CommentableFigureHelper {

	public static final void setCommentAsToolTip(ICommentableFigure figure,
			IMFElement model, ILabelProvider labelProvider) {
		if (figure == null || model == null) {
			return;
		}
		final IMFRootElement root = model.getRootElement();
		if (root == null) {
			return;
		}
		// The old tooltip is removed, and disposed when it is a comment tooltip, before any
		// further check. So when tooltips are off or no comment path exists, the figure ends up
		// with no tooltip.
		final IFigure oldToolTip = figure.getToolTip();
		figure.setToolTip(null);
		if (oldToolTip instanceof DefaultCommentToolTipFigure) {
			((DefaultCommentToolTipFigure) oldToolTip).dispose();
		}
		// Only the exact value "true" of the root's showTooltip attribute enables the comment
		// tooltip.
		if (!root.valueOf("@gr:showTooltip").equals("true")) {
			return;
		}
		final String commentXPath = figure.getCommentXPath(root);
		if (commentXPath == null) {
			return;
		}
		DefaultCommentToolTipFigure toolTip = new DefaultCommentToolTipFigure(
				labelProvider, commentXPath, figure, model);
		figure.setToolTip(toolTip);
	}

	/**
	 * Fills a Title Figure with the Element Node icon and the Element Node
	 * label.
	 * 
	 * @param titleFigures
	 *            the nestedTitleFigure
	 * @param model
	 *            the element.
	 * @param labelProvider
	 */
	public static final void fillDefaultCommentHeader(Label[] titleFigures,
			IMFElement model, ILabelProvider labelProvider) {
		// titleFigures must hold at least one label and labelProvider must be non-null. The first
		// label gets the provider's icon and text.
		Label titleFigure = titleFigures[0];
		Image img = labelProvider.getImage(model);
		titleFigure.setIcon(img);
		String name = labelProvider.getText(model);
		titleFigure.setText(name);

		if (titleFigures.length > 1) {
			Label idTitleFigure = titleFigures[1];
			// The second label gets the element's id only when it is non-blank, so a blank id or a
			// null label or model leaves that label's text unchanged.
			String id = idTitleFigure == null || model == null ? null : model
					.valueOf("@id");
			if (!StringUtils.isBlank(id)) {
				idTitleFigure.setText(id);
			}
		}
	}

}
