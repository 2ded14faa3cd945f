/*
 * Draws a transparent group container with a dashed black border, a name title above a content
 * pane that places children with an XYLayout, and refreshes from the model through updateFigure.
 * The title row holds the name label and, when ENABLE_TOGGLE_COMMENT_BTN is set, a comment toggle
 * button that also serves as the fake-connection source anchor. Warning bookmarks are handed to a
 * WarningFigureManager bound to this figure. updateFigure stores the scenario flag that
 * isNotShownInScenario reports, and paint lets ScenariosHelper adjust the graphics before normal
 * painting.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.ui.editors.ScenariosHelper;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.IFakeConnectionOwnerFiguresProvider;

import java.util.List;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.handles.HandleBounds;
import org.eclipse.swt.SWT;

public final class GroupFigure extends AbstractBPMXYContainerFigure implements
		IBPMNodeFigure, HandleBounds {

	private Label nameLabel;
	private BPMCommentToggleButton toggleCommentBtn;

	private final IBPMWarningFigureManager.WarningFigureManager warningFigureManager;

	private boolean hideInScenario;
	
	/**
	 * Compile-time switch that sets both the title grid's column count and whether
	 * toggleCommentBtn is created, so toggleCommentBtn stays null whenever it is off.
	 */
	private static final boolean ENABLE_TOGGLE_COMMENT_BTN = "".equals("2");

	public GroupFigure() {
		super(null, 50, 30);
		setOpaque(false);
		// The one-argument constructor asserts this figure is non-null and passes showAlways as
		// true, so warnings are placed without checking whether the visible area fits the icon.
		warningFigureManager = new IBPMWarningFigureManager.WarningFigureManager(this);				
	}

	protected Border createBorder() {
		return BorderProvider.getStyledLineBorder(ColorConstants.black, 1,
				Graphics.LINE_DASH);
	}

	@Override
	protected IFigure createTitleFigure() {
		// setName and getDirectEditAbsoluteLocation dereference nameLabel, so they need this
		// method to have run first.
		nameLabel = new Label();
		nameLabel.setForegroundColor(ColorConstants.darkBlue);
		nameLabel.setLabelAlignment(PositionConstants.LEFT);
		nameLabel.setFont(getTitleFont());
		nameLabel.setBorder(BorderProvider.getStyledLineBorder(null, 7, SWT.LINE_SOLID,
				SWT.TOP));
		Figure titleFigure = new Figure();
		// One column per child: two when the toggle button is added, otherwise one for the label
		// alone.
		GridLayout titleFigureLayout = new GridLayout(ENABLE_TOGGLE_COMMENT_BTN ? 2 : 1, false);
		titleFigureLayout.marginWidth = 0;
		titleFigureLayout.marginHeight = 0;
		titleFigure.setLayoutManager(titleFigureLayout);		
		// The label grabs the extra horizontal space, so a toggle button, if present, sits after
		// it at the right.
		GridData nameLabelGridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		nameLabelGridData.horizontalIndent = 2;
		titleFigure.add(nameLabel, nameLabelGridData);
		if (ENABLE_TOGGLE_COMMENT_BTN) {
			this.toggleCommentBtn = new BPMCommentToggleButton(this);
			titleFigure.add(this.toggleCommentBtn, this.toggleCommentBtn.createGridData());
		}
		return titleFigure;
	}

	@Override
	protected void setName(String name) {
		// String.valueOf turns a null from wrapName into the text "null" instead of throwing; two
		// spaces are appended, so "Review" becomes "Review  ".
		nameLabel.setText(new StringBuilder(String.valueOf(wrapName(name))).append("  ").toString());
	}

	@Override
	protected Point getDirectEditAbsoluteLocation() {
		Point loc = nameLabel.getLocation().getCopy();
		// The label's location is turned into absolute coordinates so the direct-edit control
		// opens over the name.
		translateToAbsolute(loc);
		return loc;
	}

	@Override
	protected IFigure createContentPaneFigure() {
		Figure figure = new Figure();
		figure.setLayoutManager(new XYLayout());
		// The 20-unit margin keeps children placed by the XYLayout inset from the dashed border.
		figure.setBorder(BorderProvider.getMarginBorder(20));
		return figure;
	}

	@Override
	public void updateFigure(IMFElement model, EditPartViewer editPartViewer) {
		// Recomputed on each update and read back by isNotShownInScenario.
		this.hideInScenario = ScenariosHelper.isNotShownInScenario(model, editPartViewer);
		setName(BPMElementLabelProvider.INSTANCE.getText(model));
		// The button exists only if the flag was on when the title was built.
		if(this.toggleCommentBtn != null) 
			this.toggleCommentBtn.updateFigure(model);
	}

	public final boolean isNotShownInScenario() {
		return this.hideInScenario;
	}

	@Override
	public final void paint(final Graphics graphics) {
		// ScenariosHelper runs before super.paint, so any change it makes to the graphics applies
		// to everything painted afterward.
		ScenariosHelper.updateFigureGraphics(this, graphics);
		super.paint(graphics);
	}
	
	public final IFakeConnectionOwnerFiguresProvider.IConnectionSourceAnchorFigure getConnectionSourceAnchorFigure() {
		// With the flag off this returns null, since no button exists.
		if (!ENABLE_TOGGLE_COMMENT_BTN)
			return null;
		return this.toggleCommentBtn;
	}

	public final IFakeConnectionOwnerFiguresProvider.IConnectionTargetAnchorFigure getConnectionTargetAnchorFigure() {
		return null;
	}

	public List<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure> createMFBookmarkFigures(
			GraphicalEditPart child, MFScrollingGraphicalViewer viewer) {
		return this.warningFigureManager.createMFBookmarkFigures(child, viewer);
	}
	
	public int getBookmarkIndex(final AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure) {
		// The bookmarkFigure argument is ignored; the manager always answers 0.
		return this.warningFigureManager.getBookmarkIndex();
	}

	public void relocateBookmarkFigure(
			final AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure,
			final MFScrollingGraphicalViewer viewer,
			final boolean horizontalBarVisible, final boolean verticalBarVisible) {
		// The scrollbar flags are not passed on; placement depends only on the viewer.
		this.warningFigureManager.relocateBookmarkFigure(bookmarkFigure, viewer);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.gef.handles.HandleBounds#getHandleBounds()
	 */
	public final Rectangle getHandleBounds() {
		// Handles follow the bounds of the figure from getFigureForBorder, or there are none when
		// it is null.
		IFigure figBorder = getFigureForBorder();
		if (figBorder != null)
			return figBorder.getBounds();
		return null;
	}
	
	public final boolean hasAutomaticPlacing() {
		return true;
	}
}
