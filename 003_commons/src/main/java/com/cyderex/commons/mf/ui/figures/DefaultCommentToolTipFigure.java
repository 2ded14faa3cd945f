/*
 * Builds a tooltip as a vertical ToolbarLayout stack: a title label, an id label, an extra
 * section, a content section and a comment label. refresh() reuses the figure and model given at
 * construction. The first call always rebuilds; later calls rebuild only when the commentable
 * figure says its tooltip is stale, or when no figure is set. On a rebuild the figure, or
 * CommentableFigureHelper when there is no figure, fills the header labels, and the figure refills
 * both sections. The comment comes from the element that the comment XPath selects and is
 * word-wrapped at 50 columns.
 */
package com.cyderex.commons.mf.ui.figures;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.ui.graphics.JFaceFont;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

public final class DefaultCommentToolTipFigure extends Figure {

	/**
	 * Shared by the title, id and comment labels, and fetched once when the class loads.
	 */
	public static final Font BASE_COMMENT_FONT = JFaceFont.TEXT_FONT.get();

	/**
	 * Index 0 is the dark blue title label and index 1 the id label; each rebuild fills their
	 * content.
	 */
	private final Label[] titleFigures;
	private final Label commentLabel;
	private final Figure extraTitleFigure;
	private final Figure contentFigure;

	private final ILabelProvider labelProvider;
	private final String commentXPath;
	private static final Color ID_TITLE_COLOR = new Color(null, 185, 125, 105);

	private ICommentableFigure sourceFigure;
	private IMFElement sourceModel;
	/**
	 * Stays true until the first refresh, so that call rebuilds whatever the figure reports.
	 */
	private boolean flag = true;

	public DefaultCommentToolTipFigure(final ILabelProvider labelProvider, final String commentXPath,
			final ICommentableFigure figure,final IMFElement model) {
		this.sourceFigure = Preconditions.checkNotNull(figure);
		this.sourceModel = Preconditions.checkNotNull(model);

		this.commentXPath = commentXPath;
		this.labelProvider=labelProvider;
		Assert.isNotNull(labelProvider);

		final ToolbarLayout layout = new ToolbarLayout();
		setLayoutManager(layout);
		setOpaque(true);

		{//Init Default title figures
			titleFigures = new Label[2];
			
			final Label titleFigure = new Label();
			titleFigure.setFont(BASE_COMMENT_FONT);
			// MarginBorder takes top, left, bottom, right, so the title has no bottom margin and
			// the id label below it has no top margin, and the two read as one header.
			titleFigure.setBorder(new MarginBorder(4, 2, 0, 6));
			titleFigure.setTextPlacement(PositionConstants.EAST);
			titleFigure.setLabelAlignment(PositionConstants.LEFT);
			titleFigure.setForegroundColor(ColorConstants.darkBlue);
			add(titleFigure);
			titleFigures[0]=titleFigure;
			
			final Label idFigure = new Label();
			idFigure.setFont(BASE_COMMENT_FONT);
			idFigure.setBorder(new MarginBorder(0, 4, 4, 6));
			idFigure.setTextPlacement(PositionConstants.EAST);
			idFigure.setLabelAlignment(PositionConstants.LEFT);
			idFigure.setForegroundColor(ID_TITLE_COLOR);
			add(idFigure);
			titleFigures[1]=idFigure;
		}

		{//Init extra (between title and content) figure
			extraTitleFigure=new Figure();
			// Keeps the margin insets for layout and paints a black separator one pixel below the
			// section's top edge, from x 1 to width minus 2, after translating to the bounds
			// origin.
			extraTitleFigure.setBorder(new MarginBorder(4, 2, 1, 6) {
				@Override
				public void paint(final IFigure figure, final Graphics graphics, final Insets insets) {
					graphics.pushState();
					try {
						final Rectangle r = figure.getBounds().getCopy();
						graphics.translate(r.getLocation());
						graphics.setForegroundColor(ColorConstants.black);
						graphics.drawLine(1, 1, r.width - 2, 1);
					} finally {
						graphics.restoreState();
						graphics.popState();
					}
				}
			});
			add(extraTitleFigure);
		}

		{//Init content figure
			contentFigure = new Figure();
			contentFigure.setBorder(new MarginBorder(2, 4, 2, 4) {
				@Override
				public void paint(final IFigure figure, final Graphics graphics, final Insets insets) {
					graphics.pushState();
					try {
						final Rectangle r = figure.getBounds().getCopy();
						graphics.translate(r.getLocation());
						graphics.setForegroundColor(ColorConstants.black);
						graphics.drawLine(1, 1, r.width - 2, 1);
					} finally {
						graphics.restoreState();
						graphics.popState();
					}
				}
			});
			add(contentFigure);
		}

		{//Init comment figure
			commentLabel=new Label();
			commentLabel.setFont(BASE_COMMENT_FONT);
			commentLabel.setBorder(new MarginBorder(4));
			commentLabel.setLabelAlignment(PositionConstants.LEFT);
			// Added last so it sits at the bottom; refresh removes it when there is no comment
			// text and adds it back, again last, when there is.
			add(commentLabel);
		}
	}

	public void dispose() {
		// Only drops the references, so a later refresh gets a null figure, which forces a rebuild
		// with the default header.
		sourceFigure=null;
		sourceModel=null;
	}

	/**
	 * Refresh tooltip info 
	 */
	public void refresh() {
		doRefresh(sourceFigure,sourceModel);
	}

	/**
	 * Used by {@link #refresh()}
	 */
	private void doRefresh(ICommentableFigure figure,IMFElement model) {
		
		if("".equals("x")){
			System.out.println(new StringBuilder().append("Refresh tooltip for figure ").append(figure)
							.append(" with model ").append(model.getQualifiedName()).append("@").append(model.valueOf("@id")).append(" '").append(model.valueOf("@name")).append("'")
							.toString());
		}
		
		//Detect if the tooltip are actually to be regenerated
		final boolean recompute;
		if(flag){
			recompute=true;
			flag=false;
		}else{
			if(figure!=null){
				// After the first refresh the figure decides from the model whether to rebuild;
				// with no figure the tooltip is always rebuilt.
				recompute=figure.requireRecomputeToolTip(model);
			}else{
				recompute=true;
			}
		}
		
		if(!recompute){
			return;
		}

		// Update default title figures
		if (figure!=null) {
			figure.fillCustomCommentHeader(titleFigures,model,labelProvider);
		}else{
			CommentableFigureHelper.fillDefaultCommentHeader(titleFigures, model, labelProvider);
		}

		// Update extra title figure
		if (extraTitleFigure!=null) {
			// Cleared before refilling so children from earlier refreshes never pile up; with no
			// figure the section stays empty.
			extraTitleFigure.removeAll();
			if (figure!=null) {
				figure.fillExtraTitleCommentContent(extraTitleFigure,model);
				if (extraTitleFigure.getChildren().isEmpty()) {
					// Nothing here sets a layout manager on this section, so this drops any that a
					// fill call installed when the section ended up empty.
					extraTitleFigure.setLayoutManager(null);
				}
			}
		}
		
		//Update content figure
		if (contentFigure!=null) {
			contentFigure.removeAll();
			if (figure!=null) {
				figure.fillCustomCommentContent(contentFigure,model);
				if (contentFigure.getChildren().isEmpty()) {
					contentFigure.setLayoutManager(null);
				}
			}
		}

		{// Update comment figure
			final IMFElement comment;
			// When the model's attribute named by SHOW_COMMENT_ATTRIBUTE equals "true", no comment
			// element is looked up and the label is removed.
			if("true".equals(model.valueOf(new StringBuilder().append('@').append(AbstractMFClipboardHandler.SHOW_COMMENT_ATTRIBUTE.getAttributeName()).toString()))){
				comment=null;
			}else{
				comment=model.selectSingleElement(commentXPath);
			}
			final String commentText;
			if (comment != null) {
				// Trimmed, so a comment of only whitespace counts as no comment.
				commentText = comment.valueOf(".").trim();
			} else {
				commentText = "";
			}

			if (!commentText.equals("")) {
				if (commentLabel.getParent()==null) {
					add(commentLabel);
				}

				String manipulatedString = "";
				// Each line is wrapped on its own at 50 columns, without breaking longer words;
				// for example "a\nb" builds "a\nb\n", and removing the trailing newline leaves
				// "a\nb".
				String singleLines[] = commentText.split("\n");
				for (String string : singleLines) {
					manipulatedString += WordUtils.wrap(string, 50, "\n",false);
					manipulatedString += "\n";
				}
				manipulatedString = StringUtils.removeEnd(manipulatedString,"\n");

				commentLabel.setText(manipulatedString);
			} else {
				if (commentLabel.getParent()!=null) {
					commentLabel.getParent().remove(commentLabel);
				}
			}
		}
	}

}
