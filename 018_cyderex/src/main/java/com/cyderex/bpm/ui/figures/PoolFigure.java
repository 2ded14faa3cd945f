/*
 * Draws a pool as a strip of lane figures and keeps a floating name bookmark for it on the
 * diagram's bookmark layer. updateFigure stores the pool model and rebuilds two rotated name
 * images. One is shown by the bookmark label; the other is painted, with the pool outline and
 * lanes, only between preExporting and postExporting while a diagram image is produced.
 * createMFBookmarkFigures puts the decoration, the name label and the edit-parameters button into
 * one bookmark figure, and relocateBookmarkFigure pins that figure to the left edge of the pool's
 * visible part. The button opens the parameters dialog and runs the resulting command on the
 * pool's edit domain.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.model.IParameters;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.ui.BPMFontHelper;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.actions.EditProcessParametersAction;
import com.cyderex.bpm.ui.commands.EditProcessParametersCommand;
import com.cyderex.bpm.ui.dialogs.EditProcessParametersDialog;
import com.cyderex.bpm.ui.editors.ScenariosHelper;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.MFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.ContentPaneHelper;
import com.cyderex.commons.mf.ui.figures.FigureHelper;
import com.cyderex.commons.mf.ui.figures.ImageButton;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.FontHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public final class PoolFigure extends AbstractBPMFigure
		implements BPMFigureHelper.DynamicBPMDiagramImage, AbstractMFBookmarkLayer.IMFBookmarkFigureManager {
	/**
	 * The width minus one gives the side of the white square the button paints (18 px). The height
	 * is the space kept free above the name label in relocateBookmarkFigure.
	 */
	private static final Dimension EDIT_PROCESS_PARAMTERS_BTN_DIM = new Dimension(19, 23);
	private static final Color EDIT_PROCESS_PARAMTERS_BTN_BORDER_COLOR = new Color(null, 158, 170, 199);
	/**
	 * BOOKMARK_WIDTH is the width of the name strip drawn at the pool's left during export. OFFSET
	 * is the padding drawn before that strip, and PoolTabsBar trims it from its tab row.
	 */
	public static final int BOOKMARK_WIDTH = 20;
	public static final int OFFSET = 10;

	/**
	 * Passed to the content pane helper as the content's minimum size.
	 */
	public static final int MIN_CONTENT_WIDTH = 420;
	public static final int MIN_CONTENT_HEIGHT = 170;
	/**
	 * Both anchors are handed out together by getAdapter; they differ only in their isSource flag.
	 */
	private final ConnectionAnchor sourceConnectionAnchor;
	private final ConnectionAnchor targetConnectionAnchor;
	/**
	 * The label, button and decoration are single instances shared by the bookmark figure that
	 * createMFBookmarkFigures builds.
	 */
	private final AbstractMFBookmarkLayer.MFBookmarkLabel bookmarkLabel = new AbstractMFBookmarkLayer.MFBookmarkLabel();
	private final ImageButton editProcessParametersBtn;
	private final IFigure bookmarkDecoration = LaneFigure.createBookmarDecorationFigure();

	/**
	 * Both images are owned by this figure: setName replaces them and dispose releases them.
	 */
	private Image bookmarkLabelImage;
	private Image docLabelImage;
	private IPool pool;
	/**
	 * Set by preExporting and cleared by postExporting; the content pane border paints only while
	 * it is true.
	 */
	private boolean exportingBPMDiagramImage;

	public PoolFigure() {
		super(null, 0, 0);
		this.sourceConnectionAnchor = new PoolChopboxAnchor(this, true);
		this.targetConnectionAnchor = new PoolChopboxAnchor(this, false);
		setBackgroundColor(LaneFigure.BG_COLOR);
		this.editProcessParametersBtn =
				new ImageButton(MFImages.get(MFImages.Key.BLANK)) {
					// Clears the whole button area with the lane background, then draws an 18 px
					// white square with a border 2 px lower and the icon inset by 2 px. With
					// bounds (0,0,19,23) the square is at (0,2) and the icon at (2,4).
					public void paint(Graphics graphics) {
						graphics.pushState();
						try {
							Rectangle bounds = PoolFigure.this.editProcessParametersBtn.getBounds().getCopy();
							graphics.setBackgroundColor(LaneFigure.BG_COLOR);													
							graphics.fillRectangle(bounds);

							bounds.y += 2;// center it

							// Paint background button
							graphics.setBackgroundColor(ColorConstants.white);
							Rectangle rect = bounds.getCopy();
							rect.width = rect.height = EDIT_PROCESS_PARAMTERS_BTN_DIM.width - 1;
							graphics.fillRectangle(rect);
							graphics.setForegroundColor(EDIT_PROCESS_PARAMTERS_BTN_BORDER_COLOR);
							graphics.drawRectangle(rect);
							graphics.drawImage(BPMImages.get(BPMImages.Key.EDIT_PROCESS_PARAMETERS), bounds.x + 2, bounds.y + 2);
						} catch (Throwable exc) {
							// A painting failure is logged instead of being thrown out of the
							// paint pass.
							WRUIStartupPlugin.logException(exc, "com.cyderex.bpm.ui");
						} finally {
							graphics.restoreState();
							graphics.popState();
						}
					}

					@Override
					public String toString() {
						return new StringBuilder("EditProcessParametersBtn").append(PoolFigure.class.getSimpleName()).toString();
					}
				};
		Label editProcessParametersBtnToolTipFig = new Label("Edit Process Parameters");
		editProcessParametersBtnToolTipFig.setBorder(new MarginBorder(8, 12, 8, 12));
		editProcessParametersBtnToolTipFig.setOpaque(true);
		this.editProcessParametersBtn.setToolTip(editProcessParametersBtnToolTipFig);
		this.editProcessParametersBtn.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						try {
							// Clicks are ignored while the active editor is editing scenarios.
							if (MFUIPlugin.getActiveGraphEditor().getEditingState() == ScenariosHelper.EDITING_SCENARIOS) {
								return;
							}
							// The pool's parameters element is created if it is missing; a null
							// result ends the action with no dialog.
							IParameters parameters = EditProcessParametersAction.ensureParametersAdded(pool);
							if (parameters == null) {
								return;
							}

							Shell shell = MFUIPlugin.getActiveWorkbenchShell();
							EditProcessParametersDialog dialog = new EditProcessParametersDialog(shell, pool);
							// Only OK goes on to change the model. Any other code
							// leaves the pool untouched.
							if (dialog.open() != Window.OK) {
								return;
							}
							// Each result entry is cast to EditMFChildInfo; a wrong type throws
							// and is caught and logged below.
							Object[] result = dialog.getResult();
							if (result != null) {
								List<AbstractEditChildrenCommand.EditMFChildInfo> editChildInfoList = new ArrayList<AbstractEditChildrenCommand.EditMFChildInfo>();
								for (Object obj : result) {
									editChildInfoList.add((AbstractEditChildrenCommand.EditMFChildInfo) obj);
								}
								AbstractMFCommand cmd = new EditProcessParametersCommand(parameters, editChildInfoList);
								// Nothing is executed when the pool has no edit domain.
								MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(pool);
								if (editDomain != null) {
									editDomain.getCommandStack().execute(cmd);
								}
							}
						} catch (Throwable e) {
							WRUIStartupPlugin.logException(
									e, "com.cyderex.bpm.ui");
						}
					}
				});
	}

	public final boolean hasAutomaticPlacing() {
		return true;
	}
	
	@Override
	protected final Border createBorder() {
		return null;
	}

	@Override
	public void dispose() {
		// Each image is disposed only if it still exists and is live. The references and the pool
		// are then cleared before the superclass disposes.
		if (this.bookmarkLabelImage != null && !this.bookmarkLabelImage.isDisposed())
			this.bookmarkLabelImage.dispose();
		this.bookmarkLabelImage = null;
		if (this.docLabelImage != null && !this.docLabelImage.isDisposed())
			this.docLabelImage.dispose();
		this.docLabelImage = null;
		this.pool = null;
		super.dispose();
	}

	@Override
	protected final IFigure createTitleFigure() {
		Figure titleFigure = new Figure() {
			@Override
			public final Dimension getPreferredSize(int wHint, int hHint) {
				Dimension dim = super.getPreferredSize(wHint, hHint);
				dim = FigureHelper.getPreferredSizeFitToGrid(dim, false, false);
				dim.height = 0;
				return dim;
			}
		};
		titleFigure.setOpaque(false);
		titleFigure.setLayoutManager(new ToolbarLayout());
		return titleFigure;
	}

	@Override
	protected Font getDirectEditorFont() {
		return BPMFontHelper.DIRECT_EDITOR_FONT;
	}

	@Override
	protected Font getTitleFont() {
		return FontHelper.BOLD_FONT;
	}

	@Override
	protected LayoutManager createLayoutManager() {
		ToolbarLayout toolbarLayout = new ToolbarLayout();
		// Children are stacked with no gap between them.
		toolbarLayout.setSpacing(0);
		return toolbarLayout;
	}

	@Override
	protected final IFigure createContentPaneFigure() {
		Figure figure = ContentPaneHelper.newToolbarContentPaneFigure(false,
				1, true, 0,
				MIN_CONTENT_WIDTH, MIN_CONTENT_HEIGHT, this.toString());
		figure.setBorder(new MarginBorder(new Insets(0)) {
			// This border paints nothing on screen. During export, with pool bounds (0,0,500,200),
			// the strip becomes x=30, width 469, height 199. A white rectangle spans x 20 to 50,
			// the strip is outlined, and then 20-wide boxes are outlined at x 30 and x 50. Finally
			// the name image and each lane are painted.
			public void paint(IFigure figure, Graphics graphics, Insets insets) {
				graphics.pushState();
				try {
					// Nothing is drawn before setName has created the export image.
					if (PoolFigure.this.docLabelImage == null || PoolFigure.this.docLabelImage.isDisposed()) {
						return;
					}
					if (exportingBPMDiagramImage) {
						graphics.setBackgroundColor(ColorConstants.white);
						graphics.setForegroundColor(LaneFigure.LINE_SEPARATOR_COLOR_2);

						Rectangle poolBounds = figure.getBounds().getCopy();
						
						Rectangle bounds = poolBounds.getCopy();
						bounds.x += BOOKMARK_WIDTH + OFFSET;
						bounds.width -= BOOKMARK_WIDTH + OFFSET;
						--bounds.width;
						--bounds.height;
						// Left bookmark
						Rectangle whiteRect = bounds.getCopy();
						whiteRect.x -= OFFSET; // left padding
						whiteRect.width = BOOKMARK_WIDTH + OFFSET; // remove right bookmark border
						graphics.fillRectangle(whiteRect);
						graphics.drawRectangle(bounds);

						// Right bookmark
						bounds.width = BOOKMARK_WIDTH;
						graphics.drawRectangle(bounds);
						Rectangle lanesRect = bounds.getCopy();
						lanesRect.x += bounds.width;
						graphics.drawRectangle(lanesRect);
						// doc name image
						graphics.translate(bounds.getTopLeft());
						org.eclipse.swt.graphics.Rectangle imgBounds = PoolFigure.this.docLabelImage.getBounds();
						// This centres the image in the 20-wide strip. A 14x80 image in a 20x199
						// strip lands at (3,59). An image wider or taller than the strip gives a
						// negative offset and is not drawn.
						int offsetX = (bounds.width - imgBounds.width) / 2;
						int offsetY = (bounds.height - imgBounds.height) / 2;
						if (offsetX >= 0 && offsetY >= 0) {
							graphics.setForegroundColor(ColorConstants.black);
							graphics.drawImage(PoolFigure.this.docLabelImage, offsetX, offsetY);
						}
						// Lanes
						for (Object child : figure.getChildren()) {
							if (child instanceof LaneFigure) {
								LaneFigure laneFigure = (LaneFigure) child;
								laneFigure.paintForExportDiagram(graphics);
							}
						}
					}
				} catch (Throwable exc) {
					WRUIStartupPlugin.logException(exc, "com.cyderex.bpm.ui");
				} finally {
					graphics.restoreState();
					graphics.popState();
				}
			}
		});
		return figure;
	}

	@Override
	public final void updateFigure(IMFElement model, EditPartViewer editPartViewer) {
		// The model must be an IPool, or the cast throws.
		this.pool = (IPool) model;
		setName(BPMElementLabelProvider.INSTANCE.getText(model));
		repaint();
	}

	protected void setName(String name) {
		// The previous image is disposed before it is replaced, so each rename releases its old
		// SWT resources.
		if (this.bookmarkLabelImage != null && !this.bookmarkLabelImage.isDisposed()) {
			this.bookmarkLabelImage.dispose();
		}
		// This is the on-screen name, drawn in lane title colours with a shadow and shown as the
		// bookmark label's icon.
		this.bookmarkLabelImage = FigureHelper.createRotatedText(name,
					this.getTitleFont(), LaneFigure.TITLE_FG_COLOR, LaneFigure.BG_COLOR, LaneFigure.TITLE_SHADOW_COLOR,
					128);
		this.bookmarkLabel.setIcon(this.bookmarkLabelImage);
	
		if (this.docLabelImage != null && !this.docLabelImage.isDisposed()) {
			this.docLabelImage.dispose();
		}
		// This is the export name, black on white, rotated upward and drawn only by the content
		// pane border.
		this.docLabelImage = FigureHelper.createRotatedText(name, getTitleFont(), ColorConstants.black,
				ColorConstants.white, null, SWT.UP);
	}

	@Override
	protected Point getDirectEditAbsoluteLocation() {
		return BPMProjectFigure.getOutsiderDirectEditAbsoluteLocation(this, pool);
	}

	@Override
	public final Dimension getPreferredSize(int wHint, int hHint) {
		return super.getPreferredSize(wHint, hHint);
	}

	public final Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
		// For ConnectionAnchor.class this returns a new array holding the source anchor and then
		// the target anchor; any other adapter gives null.
		if (adapter == ConnectionAnchor.class)
			return new ConnectionAnchor[] {
					this.sourceConnectionAnchor,
					this.targetConnectionAnchor
				};
		return null;
	}

	/**
	 * A chopbox anchor whose reference point is the left middle of the pool.
	 */
	public static final class PoolChopboxAnchor extends ChopboxAnchor {
		private final boolean isSource;

		public PoolChopboxAnchor(PoolFigure owner, boolean isSource) {
			super(owner);
			this.isSource = isSource;
		}

		/**
		 * @see org.eclipse.draw2d.ChopboxAnchor#getBox()
		 */
		@Override
		protected final Rectangle getBox() {
			return new PrecisionRectangle(super.getBox());
		}

		/**
		 * @see org.eclipse.draw2d.ChopboxAnchor#getLocation(org.eclipse.draw2d.geometry.Point)
		 */
		@Override
		public Point getLocation(Point reference) {
			// This keeps the caller's x and takes only y from the chopbox intersection. Reference
			// (300,150) with a chopbox point (250,120) gives (300,120).
			Point p = super.getLocation(reference);
			return new Point(reference.x, p.y);
		}

		@Override
		public Point getReferencePoint() {
			// The left-middle point of the box, converted to absolute coordinates.
			Point ref = getBox().getLeft();
			getOwner().translateToAbsolute(ref);
			return ref;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof PoolChopboxAnchor) {
				// Source and target anchors on the same pool are never equal, because isSource
				// must also match.
				if (super.equals(obj) && ((PoolChopboxAnchor) obj).isSource == this.isSource)
					return true;
				return false;
			}
			return false;
		}
	}

	@Override
	public void preExporting() {
		this.exportingBPMDiagramImage = true;
	}

	@Override
	public void postExporting() {
		this.exportingBPMDiagramImage = false;
	}

	@Override
	public List<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure> createMFBookmarkFigures(GraphicalEditPart child, MFScrollingGraphicalViewer viewer) {
		// This builds one semi-transparent bookmark with alpha 200 on the lane background. It
		// holds the decoration, the name label and the parameters button, and it is opaque only
		// when the decoration is.
		AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure = new MFBookmarkLayer.MFBookmarkFigure(child, this, viewer, "POOL_LABEL_BOOKMARK");
		((MFBookmarkLayer.MFBookmarkFigure) bookmarkFigure).setAlpha(200);
		bookmarkFigure.add(this.bookmarkDecoration);
		bookmarkFigure.add(this.bookmarkLabel);
		bookmarkFigure.add(this.editProcessParametersBtn);
		this.bookmarkLabel.setOpaque(true);
		bookmarkFigure.setOpaque(this.bookmarkDecoration.isOpaque());
		bookmarkFigure.setBackgroundColor(LaneFigure.BG_COLOR);
		return Collections.singletonList(bookmarkFigure);
	}

	@Override
	public final int getBookmarkIndex(AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure) {
		return 100;
	}

	@Override
	public final void relocateBookmarkFigure(AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure, MFScrollingGraphicalViewer viewer,
			boolean horizontalBarVisible, boolean verticalBarVisible) {

		// Both are hidden first, so the early return below leaves them hidden.
		this.bookmarkLabel.setVisible(false);
		this.editProcessParametersBtn.setVisible(false);

		// Needs the label icon that setName creates, so updateFigure must have run before this.
		org.eclipse.swt.graphics.Rectangle iconBounds = this.bookmarkLabel.getIcon().getBounds();
		Dimension labelDim = new Dimension(BOOKMARK_WIDTH, iconBounds.height + 10);

		Dimension bookmarkFigureDim = labelDim.getCopy();
		bookmarkFigureDim.width = 70;
		bookmarkFigureDim.height += EDIT_PROCESS_PARAMTERS_BTN_DIM.height;

		// With an 80 px icon, the label is 20x90 and the bookmark is 70x113. The label x offset is
		// 70-30+(30-20)/2 = 45, and the y offset is the button height, 23.
		int labelOffsetX = bookmarkFigureDim.width - 30/* decoration */+ ((30 - labelDim.width) / 2);
		int labelOffsetY = EDIT_PROCESS_PARAMTERS_BTN_DIM.height;

		Viewport viewPort = viewer.getViewport();
		Rectangle viewPortBounds = viewPort.getBounds().getCopy();
		// The viewport is brought into this figure's coordinates so it can be clipped against the
		// pool bounds. The result is then taken back to absolute coordinates.
		translateToRelative(viewPortBounds);

		Rectangle figureBounds = getBounds().getCopy();
		Rectangle precisionBounds = new Rectangle(figureBounds);
		Rectangle intersection = new Rectangle(precisionBounds);

		intersection.intersect(viewPortBounds);
		translateToAbsolute(intersection);

		intersection.x += 0;

		// compute label coordinate
		Rectangle intersectionLabel = intersection.getCopy();
		intersectionLabel.x += labelOffsetX;
		intersectionLabel.y += labelOffsetY;
		// A visible height of 300 gives heightDiff 187. The label area then starts 23+93 below the
		// visible top and is 113 high.
		int heightDiff = intersectionLabel.height - bookmarkFigureDim.height;
		intersectionLabel.y += heightDiff / 2;
		intersectionLabel.height -= heightDiff;

		// bookmark figure coordinate
		Rectangle rect = intersection.getCopy();
		// The bookmark spans the full visible height, less 1 px at the top and 3 px at the bottom,
		// and is 70 wide.
		rect.width = bookmarkFigureDim.width;
		rect.y++;
		rect.height -= 4;
		Rectangle rectBK = rect.getCopy();
		bookmarkFigure.translateToRelative(rect);
		bookmarkFigure.setBounds(rect);

		// bookmarkDecoration figure
		rect = rectBK.getCopy();
		this.bookmarkDecoration.translateToRelative(rect);
		this.bookmarkDecoration.setBounds(rect);

		// When the visible part is shorter than the bookmark content, the label and button stay
		// hidden with empty bounds.
		if (heightDiff < 0) {
			this.bookmarkLabel.setBounds(new Rectangle());
			this.editProcessParametersBtn.setBounds(new Rectangle());
			return;
		}

		this.bookmarkLabel.setVisible(true);

		Point intersectionTopLeft = intersectionLabel.getTopLeft().getCopy();

		Rectangle rectLabel = new Rectangle(intersectionTopLeft, labelDim);
		bookmarkLabel.translateToRelative(rectLabel);
		rectLabel.x += 4;
		bookmarkLabel.setBounds(rectLabel);

		this.editProcessParametersBtn.setVisible(true);

		// The button shares the label's x, shifted 4 px right, and sits one button height above
		// the label.
		Rectangle rectBtn = new Rectangle(intersectionLabel.getTopLeft().getCopy(), EDIT_PROCESS_PARAMTERS_BTN_DIM);
		this.editProcessParametersBtn.translateToRelative(rectBtn);
		rectBtn.x += 4;
		rectBtn.y -= EDIT_PROCESS_PARAMTERS_BTN_DIM.height;
		this.editProcessParametersBtn.setBounds(rectBtn);
	}
}
