/*
 * Draws a page node as a title row above an XY content pane framed by a sign border. The title
 * shows status icons for home, content page or protected, secure, localized, Ajax and custom
 * descriptor, then the name, with a show/hide toggle on the right. updateFigure casts the model to
 * IPage, refreshes every icon from page properties and attributes, picks one of three backgrounds,
 * and sets corner letters for landmark and default pages. The factory methods must run before
 * updateFigure, since it writes to the labels and border they create. The preferred size is at
 * least 70 by 50.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.figures.SignBorder;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.WebMLImages.Key;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.graphics.Color;

public final class PageFigure extends AbstractWebMLNodeFigure {

	private static final Color BG_COLOR = new Color(null, 255, 255, 255);

	/**
	 * Used for pages that are not content pages but have at least one custom link propagation.
	 */
	private static final Color BG_COLOR_WITH_CUSTOM_PROPAGATION = new Color(
			null, 240, 240, 240);

	private static final Color CONTENT_PAGE_BG_COLOR = new Color(null, 236,
			236, 236);

	private Label homeLabel;

	private Label protectedLabel;

	private Label secureLabel;
	private Label ajaxLabel;
	private Label customDescrLabel;
	private Label localizedLabel;

	private Label nameLabel;

	private SignBorder signBorder;

	private ShowHideToggleButton showHideToggleButton;

	public PageFigure() {
		super(BG_COLOR);
	}

	@Override
	protected final IFigure createTitleFigure() {
		homeLabel = new Label();
		protectedLabel = new Label();
		secureLabel = new Label();
		localizedLabel = new Label();
		ajaxLabel = new Label();
		customDescrLabel = new Label();
		nameLabel = new Label();
		nameLabel.setForegroundColor(ColorConstants.darkBlue);
		nameLabel.setFont(getTitleFont());
		Figure leftTitleFigure = new Figure();
		leftTitleFigure.setLayoutManager(new ToolbarLayout(true));
		// Icons appear left to right in this add order, with the name last.
		leftTitleFigure.add(homeLabel);
		leftTitleFigure.add(protectedLabel);
		leftTitleFigure.add(secureLabel);
		leftTitleFigure.add(localizedLabel);
		leftTitleFigure.add(ajaxLabel);
		leftTitleFigure.add(customDescrLabel);
		leftTitleFigure.add(nameLabel);

		Figure titleFigure = new Figure();
		titleFigure.setLayoutManager(new BorderLayout());
		titleFigure.setBorder(TITLE_BORDER);
		titleFigure.add(leftTitleFigure, BorderLayout.LEFT);
		titleFigure.add(showHideToggleButton = new ShowHideToggleButton(),
				BorderLayout.RIGHT);
		return titleFigure;
	}

	@Override
	protected final IFigure createContentPaneFigure() {
		Figure titleFigure = new Figure();
		titleFigure.setLayoutManager(new XYLayout());
		// The sign border is kept in a field because updateFigure writes the landmark and default
		// letters into its corners.
		signBorder = new SignBorder(14, ColorConstants.blue);
		titleFigure.setBorder(signBorder);
		return titleFigure;
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		Dimension dim = super.getPreferredSize(wHint, hHint);
		if (dim.width < 70) {
			dim.width = 70;
		}
		if (dim.height < 50) {
			dim.height = 50;
		}
		return dim;
	}

	@Override
	public final void updateFigure(IMFElement model,
			EditPartViewer editPartViewer) {
		showHideToggleButton.setElement(model);
		computeMustBeHidden(model, editPartViewer);
		// Throws ClassCastException if the model is not an IPage.
		IPage page = (IPage) model;
		nameLabel.setText(WebMLElementLabelProvider.INSTANCE.getText(page)
				+ "   ");

		if (page.isHomePage()) {
			homeLabel.setIcon(WebMLImages.get(Key.HOME));
		} else {
			homeLabel.setIcon(null);
		}

		// A content page gets the content-page icon in the protected slot, so its @protected
		// attribute is not shown.
		if (page.isContentPage()) {
			setBackgroundColor(CONTENT_PAGE_BG_COLOR);
			protectedLabel.setIcon(WebMLImages.get(Key.CONTENT_PAGE));
		} else if (Boolean.valueOf(page.valueOf("@protected"))) {
			protectedLabel.setIcon(WebMLImages.get(Key.KEY));
		} else {
			protectedLabel.setIcon(null);
		}

		// Skipped for content pages so the background set above is kept. Example: a non-content
		// page with no custom link propagations gets BG_COLOR, and one with one or more gets
		// BG_COLOR_WITH_CUSTOM_PROPAGATION.
		if (!page.isContentPage()) {
			setBackgroundColor(page.getCustomLinkPropagations().isEmpty() ? BG_COLOR
					: BG_COLOR_WITH_CUSTOM_PROPAGATION);
		}

		// Each attribute icon is set or cleared on every update, so an icon from an earlier state
		// never lingers; only the text "true" in any letter case turns it on.
		if (Boolean.valueOf(page.valueOf("@secure"))) {
			secureLabel.setIcon(WebMLImages.get(Key.LOCK));
		} else {
			secureLabel.setIcon(null);
		}
		if (Boolean.valueOf(page.valueOf("@localized"))) {
			localizedLabel.setIcon(WebMLImages.get(Key.I18N));
		} else {
			localizedLabel.setIcon(null);
		}
		if (Boolean.valueOf(page.valueOf("@ajaxEnabled"))) {
			ajaxLabel.setIcon(WebMLImages.get(Key.AJAX));
		} else {
			ajaxLabel.setIcon(null);
		}
		if (Boolean.valueOf(page.valueOf("@customDescriptor"))) {
			customDescrLabel.setIcon(WebMLImages.get(Key.CUSTOM_DESCRIPTOR));
		} else {
			customDescrLabel.setIcon(null);
		}

		// Landmark marks the bottom-right corner and default page the bottom-left. Each branch
		// overwrites its character, so a letter from an earlier update is replaced once the
		// property turns false.
		if (Boolean.valueOf(page.valueOf("@landmark")))
			signBorder.setBottomRightChar('L');
		else
			signBorder.setBottomRightChar('\0');
		if (page.isDefaultPage())
			signBorder.setBottomLeftChar('D');
		else
			signBorder.setBottomLeftChar('\0');

		repaint();
	}

	@Override
	protected Point getDirectEditAbsoluteLocation() {
		Point loc = nameLabel.getLocation().getCopy();
		translateToAbsolute(loc);
		return loc;
	}
}
