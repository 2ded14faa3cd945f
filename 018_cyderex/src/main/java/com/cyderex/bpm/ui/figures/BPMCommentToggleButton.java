/*
 * Plugs the BPM comment provider into the framework's comment toggle. New comment nodes come from
 * BPMCommentProvider. updateFigure hands the superclass the graphical comment XPath of the
 * element's root element.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.core.BPMCommentProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.NewCommentNode;
import com.cyderex.commons.mf.ui.figures.CommentToggleButton;
import com.cyderex.commons.mf.ui.figures.IFakeConnectionOwnerFiguresProvider;

/**
 * The framework's comment toggle button on the BPM figures: the comment it shows and creates is
 * the element's analyst note.
 */
public class BPMCommentToggleButton extends CommentToggleButton {

	public BPMCommentToggleButton(IFakeConnectionOwnerFiguresProvider figure) {
		super(figure);
	}

	@Override
	protected NewCommentNode createCommentNode(IMFElement element) {
		return BPMCommentProvider.INSTANCE.createNewGraphicalComment(element);
	}

	/**
	 * Shows whether the element's analyst note is on the diagram (a null element clears the
	 * button).
	 */
	public final void updateFigure(IMFElement element) {
		// The XPath is looked up from the root element, not from the element itself. A null
		// element passes null for both arguments.
		updateFigure(element, element != null
				? BPMCommentProvider.INSTANCE.getGraphicalCommentXPath(element.getRootElement()) : null);
	}
}
