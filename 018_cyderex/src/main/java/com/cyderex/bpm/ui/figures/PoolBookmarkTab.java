/*
 * Draws and drives the tabs that stand for pools in a BPM project's tab bar. PoolTabsBarType is a
 * singleton factory that the bar uses to build models, tab figures, the bar's bookmark figure, its
 * fragment figures and space estimates. Each PoolBookmarkTab measures its abbreviated label once
 * when built, sizes itself through doComputeBookmarkDim, and paints itself by stitching a leading
 * image, repeated base pieces and end images chosen from its own and its neighbours' activation.
 * Models turn a pool into button data (id, name, active flag) that getData refreshes on every
 * read, while the adding model backs a '+' tab whose click runs an AddPoolCommand on the editor's
 * command stack.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.commands.AddPoolCommand;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.IMFBookmarkButton;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.FigureHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.FontHelper;

import java.util.Collections;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

final class PoolBookmarkTab extends AbstractBPMBookmarkTab {
	private final String shortName;

	/**
	 * Two-piece caps painted by the external fragment figure; the active and inactive sets must
	 * match piece by piece in width and height, so switching activation never shifts layout.
	 */
	static final _BPMBookmarkImage[] FRAGMENT_IMGS_ACT = new _BPMBookmarkImage[2];
	static final _BPMBookmarkImage[] FRAGMENT_IMGS_INACT = new _BPMBookmarkImage[2];
	public static final int FRAGMENT_EXTERNAL_HEIGHT;
	static final _BPMBookmarkImage[] FRAGMENT_IMGS_INTERNAL = new _BPMBookmarkImage[1];
	public static final int FRAGMENT_INTERNAL_HEIGHT;
	static {
		FRAGMENT_IMGS_ACT[0] = new _BPMBookmarkImage(
				BPMImages.get(BPMImages.Key.BOOKMARK_LYR_POOL_FR_0_ACT));
		FRAGMENT_IMGS_ACT[1] = new _BPMBookmarkImage(
				BPMImages.get(BPMImages.Key.BOOKMARK_LYR_POOL_FR_1_ACT));
		FRAGMENT_IMGS_INACT[0] = new _BPMBookmarkImage(
				BPMImages.get(BPMImages.Key.BOOKMARK_LYR_POOL_FR_0_INACT));
		FRAGMENT_IMGS_INACT[1] = new _BPMBookmarkImage(
				BPMImages.get(BPMImages.Key.BOOKMARK_LYR_POOL_FR_1_INACT));
		// Checked once both arrays are filled, so a mismatched image pair fails when the class
		// loads rather than painting misaligned caps.
		Assert.isTrue(FRAGMENT_IMGS_ACT.length == FRAGMENT_IMGS_INACT.length);
		for (int i = 0; i < FRAGMENT_IMGS_ACT.length; i++) {
			Assert.isTrue(FRAGMENT_IMGS_ACT[i].width == FRAGMENT_IMGS_INACT[i].width);
			Assert.isTrue(FRAGMENT_IMGS_ACT[i].height == FRAGMENT_IMGS_INACT[i].height);
		}
		// Read from the first active piece only; the asserts above make the inactive piece the
		// same height.
		FRAGMENT_EXTERNAL_HEIGHT = FRAGMENT_IMGS_ACT[0].height;
		// fragment internal
		FRAGMENT_IMGS_INTERNAL[0] = new _BPMBookmarkImage(
				BPMImages.get(BPMImages.Key.BOOKMARK_LYR_POOL_FR_4));
		FRAGMENT_INTERNAL_HEIGHT = FRAGMENT_IMGS_INTERNAL[0].height;
	}

	/**
	 * Index 0 is the leading cap of the first tab, 1 the base piece tiled across the middle, 2 the
	 * closing cap of the last tab; paint picks the active or inactive row.
	 */
	private static final _BPMBookmarkImage[] ACTIVE_IMGS = new _BPMBookmarkImage[3];
	private static final _BPMBookmarkImage[] INACTIVE_IMGS = new _BPMBookmarkImage[3];
	static {
		ACTIVE_IMGS[0] = new _BPMBookmarkImage(
				BPMImages.get(BPMImages.Key.BOOKMARK_LYR_POOL_START_ACT));
		ACTIVE_IMGS[1] = new _BPMBookmarkImage(
				BPMImages.get(BPMImages.Key.BOOKMARK_LYR_POOL_BASE_ACT));
		ACTIVE_IMGS[2] = new _BPMBookmarkImage(
				BPMImages.get(BPMImages.Key.BOOKMARK_LYR_POOL_JOIN_ACT_2_NULL));
		INACTIVE_IMGS[0] = new _BPMBookmarkImage(
				BPMImages.get(BPMImages.Key.BOOKMARK_LYR_POOL_START_INACT));
		INACTIVE_IMGS[1] = new _BPMBookmarkImage(
				BPMImages.get(BPMImages.Key.BOOKMARK_LYR_POOL_BASE_INACT));
		INACTIVE_IMGS[2] = new _BPMBookmarkImage(
				BPMImages.get(BPMImages.Key.BOOKMARK_LYR_POOL_JOIN_INACT_2_NULL));
	}
	/**
	 * Join images replace the leading cap when a previous tab exists; paint picks them by the
	 * previous tab's activation and then this tab's, e.g. JOIN_I2A when an inactive tab precedes
	 * this active one.
	 */
	private static final _BPMBookmarkImage JOIN_A2A = new _BPMBookmarkImage(
			BPMImages.get(BPMImages.Key.BOOKMARK_LYR_POOL_JOIN_ACT_2_ACT));
	private static final _BPMBookmarkImage JOIN_A2I = new _BPMBookmarkImage(
			BPMImages.get(BPMImages.Key.BOOKMARK_LYR_POOL_JOIN_ACT_2_INACT));
	private static final _BPMBookmarkImage JOIN_I2A = new _BPMBookmarkImage(
			BPMImages.get(BPMImages.Key.BOOKMARK_LYR_POOL_JOIN_INACT_2_ACT));
	private static final _BPMBookmarkImage JOIN_I2I = new _BPMBookmarkImage(
			BPMImages.get(BPMImages.Key.BOOKMARK_LYR_POOL_JOIN_INACT_2_INACT));
	/**
	 * Declared after the static block that fills ACTIVE_IMGS; placed above it, these would read
	 * null slots while the class initialises. They are used for active and inactive drawing alike.
	 */
	private static final Dimension STARTING_DIM = new Dimension(
			ACTIVE_IMGS[0].width, ACTIVE_IMGS[0].height);
	private static final Dimension CENTER_DIM = new Dimension(
			ACTIVE_IMGS[1].width, ACTIVE_IMGS[1].height);
	private static final Dimension ENDING_DIM = new Dimension(
			ACTIVE_IMGS[2].width, ACTIVE_IMGS[2].height);

	/**
	 * Measures the label once and keeps the abbreviated name; the data starts with active false,
	 * and getData corrects the flag on later reads.
	 */
	public PoolBookmarkTab(BPMBookmarkTabModel model) {
		super(model);
		IBPMBookmarkTabTextImages textImages = createTextImages();
		setNameToolTip(model.getToolTipText());
		this.shortName = textImages.getShortName();
		setLabelDim(textImages.getDimension());
		setData(model.computeData(false));
	}

	@Override
	protected final IBPMBookmarkTabTextImages createTextImages() {
		return new PoolTextImages(getModel());
	}

	private static final class PoolTextImages implements
			IBPMBookmarkTabTextImages {
		/**
		 * StringUtils.abbreviate keeps the name to at most 30 characters including the trailing
		 * '...', so a 45-character pool name paints as its first 27 characters plus '...'.
		 */
		private static final int ABBREVIATE_CHARS = 30;
		private final String fullName;
		private final String shortName;
		private final Dimension dimension;

		public PoolTextImages(BPMBookmarkTabModel model) {
			this.fullName = model.getText();
			this.shortName = StringUtils.abbreviate(fullName, ABBREVIATE_CHARS);
			// The text is rendered rotated with SWT.UP only to measure it; the image is disposed
			// at once because only its bounds are kept.
			Image measuringImage = FigureHelper.createRotatedText(shortName, FontHelper.BOLD_FONT,
					ColorConstants.white, ColorConstants.black, null, SWT.UP);
			org.eclipse.swt.graphics.Rectangle imgBounds = measuringImage.getBounds();
			measuringImage.dispose();
			// Width and height are swapped back because the rotated image's height is the
			// unrotated text's width, e.g. bounds of 20x90 give a 90x20 label.
			this.dimension = new Dimension(imgBounds.height, imgBounds.width);

		}

		@Override
		public String getFullName() {
			return fullName;
		}

		@Override
		public String getShortName() {
			return shortName;
		}

		@Override
		public Dimension getDimension() {
			return dimension;
		}
	}

	@Override
	protected Point createTextOffset() {
		// The first tab starts its text half a start cap in, later tabs a full cap in, past their
		// join image; with a 10-pixel cap that is x = 5 or x = 10, and y is raised by 4.
		return new Point((getPreviousTab() == null) ? (STARTING_DIM.width / 2)
				: STARTING_DIM.width, -4);
	}

	@Override
	protected final Dimension computeBookmarkDim(boolean hasPreviousTab,
			boolean hasNextTab, Point textOffset, Dimension labelDim) {
		boolean isAddingTab = getModel() instanceof PoolAddingBookmarkTabModel;
		Dimension dim = PoolTabsBarType.doComputeBookmarkDim(hasPreviousTab,
				hasNextTab, textOffset, labelDim, isAddingTab);
		// Space the bar asks this tab to absorb is added after the shared computation; doPaint
		// then tiles extra base pieces into the wider bounds.
		dim.width += getExtraSpaceToFill();
		return dim;
	}

	@Override
	public IMFBookmarkButton.IMFBookmarkButtonData getData() {
		// The flag is refreshed from the current activation on every read, so data equality, which
		// compares the flag, follows the tab's state; the cast relies on the models producing
		// PoolBookmarkButtonData.
		PoolBookmarkButtonData data = (PoolBookmarkButtonData) super.getData();
		if (data != null) {
			data.setActive(isActivated());
		}
		return data;
	}

	/**
	 * Draws translated to the image set's bounds: the leading image at the origin, then as many
	 * whole base pieces as fit between the start and end caps, then the end images right-aligned
	 * to the figure width, then the label.
	 */
	private final Rectangle doPaint(Graphics graphics,
			_BPMBookmarkImageSet imgSet) {
		// draw first image
		graphics.translate(imgSet.bounds.getTopLeft());
		graphics.drawImage(imgSet.firstImg.image, 0, 0);

		// draw image between first and last
		Point p = new Point(imgSet.firstImg.width, 0);
		// Integer division drops any remainder: a 200-pixel tab with a 10-pixel start, 12-pixel
		// end and 8-pixel base gets (200-10-12)/8 = 22 pieces, ending at 186 while the end cap
		// starts at 188.
		int cnt = (bounds.width - STARTING_DIM.width - ENDING_DIM.width)
				/ CENTER_DIM.width;
		for (int i = 0; i < cnt; i++) {
			// draw images
			graphics.drawImage(imgSet.centerImg.image, p);
			p.x += imgSet.centerImg.width;
		}

		// draw last image
		p.x = bounds.width - ENDING_DIM.width;
		for (int i = 0; i < imgSet.lastImgCount; i++) {
			graphics.drawImage(imgSet.lastImg.image, p);
			p.x += imgSet.lastImg.width;
		}

		// draw the text
		graphics.setFont(FontHelper.BOLD_FONT);
		graphics.setForegroundColor(isActivated() ? TEXT_ACT_COLOR
				: TEXT_INACT_COLOR);
		graphics.drawText(shortName, imgSet.textX, imgSet.textY);

		// The width ends after the last end image drawn; the height is always the start cap's.
		return new Rectangle(0, 0, p.x, STARTING_DIM.height);
	}

	@Override
	public void paint(Graphics graphics) {
		// draw the bookmark
		graphics.pushState();
		try {
			// The label is centred vertically and then shifted by the offset: height 40, label 14
			// and offset -4 give textY = -4 + 13 = 9.
			Rectangle bounds = getBounds().getCopy();
			// text origin
			int textX = getTextOffset().x;
			int textY = getTextOffset().y
					+ (bounds.height - getLabelDim().height) / 2;
			// init images and size
			_BPMBookmarkImageSet imgSet = new _BPMBookmarkImageSet(textX,
					textY, bounds);
			// A plain start cap for the first tab, otherwise one of four joins chosen by the
			// previous tab's and this tab's activation.
			if (getPreviousTab() == null) {
				if (isActivated())
					imgSet.firstImg = ACTIVE_IMGS[0];
				else
					imgSet.firstImg = INACTIVE_IMGS[0];
			} else if (getPreviousTab().isActivated()) {
				if (isActivated())
					imgSet.firstImg = JOIN_A2A;
				else
					imgSet.firstImg = JOIN_A2I;
			} else {
				if (isActivated())
					imgSet.firstImg = JOIN_I2A;
				else
					imgSet.firstImg = JOIN_I2I;
			}
			if (isActivated())
				imgSet.centerImg = ACTIVE_IMGS[1];
			else
				imgSet.centerImg = INACTIVE_IMGS[1];
			_BPMBookmarkImage emptyLastImg = null;
			if (isActivated()) {
				imgSet.lastImg = ACTIVE_IMGS[2];
				emptyLastImg = ACTIVE_IMGS[1];
			} else {
				imgSet.lastImg = INACTIVE_IMGS[2];
				emptyLastImg = INACTIVE_IMGS[1];
			}
			// With a following tab the closing cap is not drawn; its slot is filled with as many
			// base pieces as fit in the cap's width, and the next tab's join image draws the
			// boundary, e.g. a 12-pixel cap and 4-pixel base give 3 pieces.
			if (getNextTab() != null) {
				imgSet.lastImgCount = imgSet.lastImg.width
						/ emptyLastImg.width;
				imgSet.lastImg = emptyLastImg;
			}
			Rectangle drawnBounds = doPaint(graphics, imgSet);
			// TEST CODE
			paintingTest(graphics, drawnBounds);
		} catch (Throwable e) {
			// Any failure while painting is logged under the plugin id instead of escaping the
			// draw2d paint pass.
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		} finally {
			// restoreState then popState undo the translate, font and colour changes and drop the
			// state pushed above, also after an exception.
			graphics.restoreState();
			graphics.popState();
		}
	}

	/**
	 * Identifies a tab's button by pool id, name and active flag; equals and hashCode include the
	 * flag, while toString leaves it out.
	 */
	private static final class PoolBookmarkButtonData implements
			IMFBookmarkButton.IMFBookmarkButtonData {

		private final String poolId;
		private final String poolName;
		private boolean active;

		public PoolBookmarkButtonData(String poolId, String poolName,
				boolean active) {
			this.poolId = poolId;
			this.poolName = poolName;
			setActive(active);
		}

		void setActive(boolean active) {
			this.active = active;
		}

		@Override
		public boolean equals(Object obj) {
			// ObjectUtils.equals treats two nulls as equal and a null against a value as unequal,
			// without throwing.
			if (obj instanceof PoolBookmarkButtonData) {
				PoolBookmarkButtonData other = (PoolBookmarkButtonData) obj;
				return (ObjectUtils.equals(poolId, other.poolId)
						&& ObjectUtils.equals(poolName, other.poolName) && active == other.active);
			}
			return false;
		}

		@Override
		public int hashCode() {
			// XOR of null-tolerant hashes; the flag adds the boxed Boolean's hash, so toggling it
			// changes the result.
			return ObjectUtils.hashCode(poolId) ^ ObjectUtils.hashCode(poolName)
					^ ObjectUtils.hashCode(active);
		}

		@Override
		public String toString() {
			return new StringBuilder(PoolBookmarkButtonData.class
					.getSimpleName()).append("[ ").append(poolId).append(", ")
					.append(poolName).append(" ]").toString();
		}
	}

	/**
	 * Singleton describing the pool bar for IPool elements; the base type calls its factory
	 * methods to build models, tabs, figures, fragments and space estimates.
	 */
	public static final class PoolTabsBarType extends BPMProjectTabsBar.BPMProjectTabsBarType {

		public static final int BOOKMARK_HEIGHT = 40;

		public static final PoolTabsBarType INSTANCE = new PoolTabsBarType();

		/**
		 * Never changes from zero, so every bookmark figure built here is named
		 * 'POOLS_BOOKMARKS_0'.
		 */
		private final long bkmFigCnt = 0L;

		private PoolTabsBarType() {
			super(IPool.class);
		}

		@Override
		protected BPMBookmarkTabModel createModel(IMFElement element) {
			return new PoolBookmarkTabModel(element);
		}

		@Override
		protected BPMBookmarkTabModel createModelForAddingTab() {
			return new PoolAddingBookmarkTabModel();
		}

		@Override
		public BPMProjectTabsBar.BPMProjectTabsFigure createBookmarkFigure(
				final GraphicalEditPart ownerEditPart,
				final AbstractMFBookmarkLayer.IMFBookmarkFigureManager bookmarkFigureManager,
				final MFScrollingGraphicalViewer viewer, final String tabId) {
			final BPMProjectTabsBar.BPMProjectTabsFigure bookmarkFigure = new BPMProjectTabsBar.BPMProjectTabsFigure(
					ownerEditPart, bookmarkFigureManager, viewer,
					"POOLS_BOOKMARKS_" + bkmFigCnt, tabId) {
				// Sizes are snapped to the diagram grid, and the first tab sits 4 pixels up
				// whether or not it is active.
				protected int adjustSize(int width, int height) {
					return FigureHelper.fitToGrid(width, height);
				}

				public Point getFirstTabLocation(boolean isActive) {
					return new Point(0, -4);
				}
			};
			// Not opaque, so draw2d does not fill its background and whatever lies behind shows
			// between the tab images.
			bookmarkFigure.setOpaque(false);
			bookmarkFigure.setBackgroundColor(LaneFigure.BG_COLOR);
			return bookmarkFigure;
		}

		@Override
		public final BPMProjectTabsBar createTabsBar(String tabId,
				BPMProjectFigure projectFigure, Point offset) {
			return new PoolTabsBar(tabId, projectFigure, INSTANCE, offset);
		}

		@Override
		protected final AbstractBPMBookmarkTab createTab(
				BPMBookmarkTabModel model) {
			return new PoolBookmarkTab(model);
		}

		/**
		 * Height is the start cap's; width is the text offset, plus the end cap only for the last
		 * tab, plus the grid-fitted label width. With offset 5, end cap 12 and a label fitted to
		 * 60: 77 for a last tab, 65 otherwise.
		 */
		private static final Dimension doComputeBookmarkDim(
				boolean hasPreviousTab, boolean hasNextTab, Point textOffset,
				Dimension labelDim, boolean isAddingTab) {
			Dimension bookmarkDim = new Dimension(textOffset.x,
					STARTING_DIM.height);
			if (!hasNextTab)
				bookmarkDim.width += ENDING_DIM.width;
			bookmarkDim.width += FigureHelper.getPreferredSizeFitToGrid(
					labelDim, false, false).width;
			return bookmarkDim;
		}

		@Override
		protected BPMProjectTabsBar.BPMProjectGroupedElementsBars createBPMProjectGroupedElementsBars(
				BPMProjectTabsBar tab, Rectangle viewPortBounds) {
			// Space left for tabs is the viewport width less a 10-pixel margin and the bar's
			// horizontal offset, e.g. 800 - 10 - 40 = 750.
			int freeSpace = viewPortBounds.width
					- 10
					- tab.getOffset().x;
			return new BPMProjectTabsBar.BPMProjectGroupedElementsBars(null, freeSpace);
		}

		@Override
		protected int computeRequiredSpace(BPMBookmarkTabModel model) {
			// Estimates a tab standing alone: no neighbours and a zero text offset, so the end cap
			// counts but no start offset; the label is measured again by a new PoolTextImages,
			// which renders and disposes an image on each call.
			boolean isAddingTab = model instanceof PoolAddingBookmarkTabModel;
			return doComputeBookmarkDim(false, false, new Point(0, 0),
					new PoolTextImages(model).getDimension(), isAddingTab).width;
		}

		@Override
		protected final BPMProjectTabsBar.BPMProjectTabsBarFragmentFigure createExternalFragment() {
			BPMProjectTabsBar.BPMProjectTabsBarFragmentFigure figure = new BPMProjectTabsBar.BPMProjectTabsBarFragmentFigure(
					true) {
				@Override
				public void paint(Graphics graphics) {
					graphics.pushState();
					try {
						Rectangle bounds = getBounds().getCopy();
						graphics.translate(bounds.getTopLeft().getCopy());
						// The active caps are used when any tab in the bar is activated; the
						// second piece starts right after the first one's width.
						_BPMBookmarkImage[] images = hasActivatedTabs() ? FRAGMENT_IMGS_ACT
								: FRAGMENT_IMGS_INACT;
						graphics.drawImage(images[0].image, 0, 0);
						graphics.drawImage(images[1].image, images[0].width, 0);
					} catch (Throwable e) {
						WRUIStartupPlugin.logException(e,
								"com.cyderex.bpm.ui");
					} finally {
						graphics.restoreState();
						graphics.popState();
					}
				}
			};
			return figure;
		}

		@Override
		protected final BPMProjectTabsBar.BPMProjectTabsBarFragmentFigure createInternalFragment() {
			BPMProjectTabsBar.BPMProjectTabsBarFragmentFigure figure = new BPMProjectTabsBar.BPMProjectTabsBarFragmentFigure(
					false) {
				@Override
				public void paint(Graphics graphics) {
					graphics.pushState();
					try {
						Rectangle bounds = getBounds().getCopy();
						graphics.translate(bounds.getTopLeft().getCopy());
						// One piece at the fragment's origin, the same whatever the activation.
						graphics.drawImage(FRAGMENT_IMGS_INTERNAL[0].image, 0,
								0);
					} catch (Throwable e) {
						WRUIStartupPlugin.logException(e,
								"com.cyderex.bpm.ui");
					} finally {
						graphics.restoreState();
						graphics.popState();
					}
				}
			};
			return figure;
		}
	}

	/**
	 * Model for an existing pool; its element must be an IPool or the cast in computeData throws
	 * ClassCastException.
	 */
	static class PoolBookmarkTabModel extends BPMBookmarkTabModel {

		public PoolBookmarkTabModel(IMFElement element) {
			super(PoolTabsBarType.INSTANCE, element);
		}

		@Override
		IMFBookmarkButton.IMFBookmarkButtonData computeData(boolean active) {
			IPool pool = (IPool) element;
			// Id and name come from the pool's '@id' and '@name' attributes through valueOf; the
			// active value is stored as given.
			return new PoolBookmarkButtonData(pool.valueOf("@id"),
					pool.valueOf("@name"), active);
		}

	}

	static final class PoolAddingBookmarkTabModel extends
			PoolBookmarkTabModel {
		/**
		 * Used as both id and name, so all adding tabs yield equal data for the same flag.
		 */
		private static final String DATA_ID = "$ Pool Adding Data $";

		public PoolAddingBookmarkTabModel() {
			// Passes a null element; checkElement below throws for any non-null one.
			super(null);
		}

		@Override
		protected void checkElement() {
			if (element != null)
				throw new RuntimeException("Element cannot be not null");
		}

		@Override
		public String getToolTipText() {
			return "Add Pool";
		}

		@Override
		public String getText() {
			return "+";
		}

		@Override
		IMFBookmarkButton.IMFBookmarkButtonData computeData(boolean active) {
			// The '+' tab is never active; asking for active data fails this assertion.
			Assert.isTrue(!active, "Adding pool tab cannot be active");
			return new PoolBookmarkButtonData(DATA_ID, DATA_ID, active);
		}

		@Override
		public boolean clickPerformed() {
			// Works on the active graph editor: the new pool goes under the root of the element
			// that editor shows, and the click returns false when the project is not editable or
			// the command cannot run.
			MFGraphEditor editor = MFUIPlugin.getActiveGraphEditor();
			IMFElement graphEditorElement = editor.getGraphEditorElement();
			IMFRootElement cmdSelElem = graphEditorElement.getRootElement();
			if (!MFMultiEditor.isEditableProject(cmdSelElem))
				return false;
			SelectionCommand cmd = new AddPoolCommand("bpm");
			cmd.setEditor(editor);
			cmd.setSelection(Collections.singletonList(cmdSelElem));
			if (!cmd.canExecute())
				return false;
			((CommandStack) editor.getAdapter(CommandStack.class)).execute(cmd);
			return true;
		}

		@Override
		public boolean doubleClickPerformed(MFScrollingGraphicalViewer viewer) {
			// Double clicks do nothing and report false.
			return false;
		}
	}
}
