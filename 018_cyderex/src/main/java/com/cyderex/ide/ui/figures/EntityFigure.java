/*
 * Draws an entity node as a coloured box with a bold name title and a flow content pane.
 * updateFigure re-reads the model on each call: it chooses the background from the entity's
 * duration, its volatile scope and its package's colour settings, and sets the title font from its
 * derivation and view flags. When attributes are hidden, fillCustomCommentContent lists them in
 * the comment content. nameLabel is assigned only in createTitleFigure, so updateFigure and
 * getDirectEditAbsoluteLocation depend on the title having been created first.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.figures.ContentPaneHelper;
import com.cyderex.commons.mf.ui.figures.DefaultCommentToolTipFigure;
import com.cyderex.commons.mf.ui.figures.Label2;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.graphics.Color;

public final class EntityFigure extends AbstractWebMLNodeFigure {
	/**
	 * Default node colour; GeneralizationFigure also uses it to fill its arrowhead.
	 */
	public static final Color BG_COLOR = new Color(null, 201, 222, 202);
	public static final Color BG_VOLATILE_COLOR = new Color(null, 220, 220, 220);
	public static final Color BG_VOLATILE_APP_COLOR = new Color(null, 180, 180, 210);
	private Label2 nameLabel;

	public EntityFigure() {
		super(BG_COLOR);
	}

	protected final IFigure createTitleFigure() {
		nameLabel = new Label2();
		nameLabel.setForegroundColor(ColorConstants.darkBlue);
		nameLabel.setFont(FontHelper.BOLD_FONT);
		Figure titleFigure = new Figure();
		titleFigure.setLayoutManager(new ToolbarLayout());
		titleFigure.setBorder(TITLE_BORDER);
		titleFigure.add(nameLabel);
		return titleFigure;
	}

	protected final IFigure createContentPaneFigure() {
		// The figure's own toString() is passed to the content pane helper along with the flow
		// settings.
		Figure figure = ContentPaneHelper.newFlowContentPaneFigure(false, 40, 10,
				toString());
		figure.setBorder(BorderProvider.getMarginBorder(3));
		return figure;
	}

	public final void updateFigure(IMFElement model, EditPartViewer viewer) {
		// Background choice: volatile entities with application scope get the bluish grey, other
		// volatile entities plain grey, and everything else the default green.
		computeMustBeHidden(model, viewer);
		IEntity entity = (IEntity) model;
		Color bgColor = BG_COLOR;
		if ("volatile".equals(entity.valueOf("@duration"))) {
			if("application".equals(entity.valueOf("@volatileScope"))) {
				bgColor = BG_VOLATILE_APP_COLOR;
			} else {
				bgColor = BG_VOLATILE_COLOR;
			}
		}
		IMFElement parent = entity.getParentElement();
		if(parent instanceof IPackage) {
			// The package flag is compared case-insensitively. Any Throwable from the package
			// colour lookup is swallowed, so a failed or null lookup keeps the colour chosen
			// above.
			if("true".equalsIgnoreCase(((IPackage)parent).valueOf("@gr:colorOnlyOnEntity"))) {
				Color customMiddleColor = null;
				try {
					customMiddleColor = PackageColorsManager.getDefault().getCustomColors(parent).middleColor;
				} catch(Throwable t) {
				}
				if(customMiddleColor != null) {
					bgColor = customMiddleColor;
				}
			}
		}
		setBackgroundColor(bgColor);
		nameLabel.setIcon(WebMLElementLabelProvider.INSTANCE.getImage(entity));
		nameLabel.setText(WebMLElementLabelProvider.INSTANCE.getText(model));
		// Derived entities, meaning those with a non-empty derivation query, and database views
		// get a bold italic title; all others get bold.
		if (entity.valueOf("@derivationQuery").equals("") && !entity.valueOf("@db:isView").equals("true")) {
			nameLabel.setFont(FontHelper.BOLD_FONT);
		} else {
			nameLabel.setFont(FontHelper.BOLD_ITALIC_FONT);
		}
		repaint();
	}

	protected Point getDirectEditAbsoluteLocation() {
		// The name label's origin is offset by where its text starts, so direct editing opens over
		// the text rather than over the icon.
		Point loc = nameLabel.getLocation().getCopy().translate(nameLabel.getTextLocation());
		translateToAbsolute(loc);
		return loc;
	}

	public void fillCustomCommentContent(IFigure contentFigure, IMFElement model) {		
		IEntity entity = (IEntity)model;
		// Adds content only when the entity hides its attributes in the diagram; otherwise the
		// content figure is left unchanged.
		if(!entity.valueOf("@gr:hideAttributes").equals("true")) return;
		contentFigure.setLayoutManager(new ToolbarLayout());
        List<IAttribute> attributes = new ArrayList<IAttribute>();
        // Attributes listed in the attribute order come first, in that order; any remaining
        // Attribute children follow, with duplicates skipped through contains.
        List<IMFElement> elems = 
        	((MFElement)entity.getRootElement()).getElementsById(
        			entity.valueOf("@attributeOrder"));
        for(IMFElement elem : elems) {
        	attributes.add((IAttribute)elem);
        }
        for(IMFElement elem : entity.selectElements("Attribute")) {
        	if(!attributes.contains(elem)) {
        		attributes.add((IAttribute)elem);
        	}
        }
        int cnt = attributes.size();
        // A list of 22 or more is cut to 20 plus a summary line, so 30 attributes show 20 labels
        // and "... and other 10 attributes", while 21 show in full.
        boolean exced = cnt >= 22;
        if(exced) cnt = 20;
        for (int i = 0; i < cnt; i++) {
        	IMFElement attr = attributes.get(i);
        	Label attrLabel = new Label();
        	attrLabel.setFont(DefaultCommentToolTipFigure.BASE_COMMENT_FONT);
        	attrLabel.setTextPlacement(PositionConstants.EAST);
        	attrLabel.setLabelAlignment(PositionConstants.LEFT);
        	attrLabel.setForegroundColor(ColorConstants.darkBlue);
        	attrLabel.setIcon(WebMLElementLabelProvider.INSTANCE.getImage(attr));
            attrLabel.setText(WebMLElementLabelProvider.INSTANCE	.getText(attr));
            // The font set just above is replaced here: italic when the attribute has a derivation
            // query or the owning entity is a view, base font otherwise.
            if (attr.valueOf("@derivationQuery").equals("") && !entity.valueOf("@db:isView").equals("true")) {
            	attrLabel.setFont(FontHelper.BASE_FONT);
            } 
            else {
            	attrLabel.setFont(FontHelper.ITALIC_FONT);
            }
        	contentFigure.add(attrLabel);
        }
        if(exced) { 
        	Label attrLabel = new Label();
    		attrLabel.setFont(DefaultCommentToolTipFigure.BASE_COMMENT_FONT);
        	attrLabel.setTextPlacement(PositionConstants.EAST);
        	attrLabel.setLabelAlignment(PositionConstants.LEFT);
        	attrLabel.setForegroundColor(ColorConstants.darkBlue);
        	attrLabel.setText("... and other " + (attributes.size() - cnt) + " attributes");
        	contentFigure.add(attrLabel);
        }
	}
		
}
