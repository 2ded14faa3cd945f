/*
 * Draws a vertical lane bookmark tab by stacking bitmaps: a start or join image on top, repeated
 * center images, then end images, with the lane name drawn as rotated text centered over them.
 * Which images are used depends on whether this tab is activated and on the activation of the tab
 * before it, so neighbouring tabs join up. The nested bar type is a singleton bound to ILane; it
 * creates the tab models, the tabs, the bar fragments and the bookmark figure, and its height
 * formula serves both painting layout and space reservation. A special adding-tab model shows "+"
 * and, when clicked, runs an AddLaneCommand on the pool of the current selection.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.commands.AddLaneCommand;
import com.cyderex.bpm.ui.figures.BPMProjectTabsBar.BPMProjectGroupedElementsBars;
import com.cyderex.bpm.ui.figures.BPMProjectTabsBar.BPMProjectTabsBarFragmentFigure;
import com.cyderex.bpm.ui.figures.BPMProjectTabsBar.BPMProjectTabsBarType;
import com.cyderex.bpm.ui.figures.BPMProjectTabsBar.BPMProjectTabsFigure;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer.IMFBookmarkFigureManager;
import com.cyderex.commons.mf.ui.editors.IMFBookmarkButton.IMFBookmarkButtonData;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.FigureHelper;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.FontHelper;

import java.util.Collections;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

/**
 * Each tab owns its two rotated name images and must be disposed to release them; all other images
 * are shared static bitmaps.
 */
final class LaneBookmarkTab extends AbstractBPMBookmarkTab {
	
	/* ***************** */
	/* IMAGES BY STATUS  */
	/* ***************** */
	//Active
	static final _BPMBookmarkImage[] FRAGMENT_IMGS_ACT = new _BPMBookmarkImage[2]; 
	//Inactive
	static final _BPMBookmarkImage[] FRAGMENT_IMGS_INACT = new _BPMBookmarkImage[2];
	/**
	 * Width of the external fragment images, taken from the first active image; the size checks
	 * below make it valid for the inactive set too.
	 */
	public static final int FRAGMENT_EXTERNAL_WIDTH;
	static {
		// Index 0 is drawn on top and index 1 directly under it by the external fragment figure.
		FRAGMENT_IMGS_ACT[0] = new _BPMBookmarkImage(BPMImages.get(BPMImages.Key.BOOKMARK_LYR_LANE_FR_0_ACT));
		FRAGMENT_IMGS_ACT[1] = new _BPMBookmarkImage(BPMImages.get(BPMImages.Key.BOOKMARK_LYR_LANE_FR_1_ACT));
		//Inactive
		FRAGMENT_IMGS_INACT[0] = new _BPMBookmarkImage(BPMImages.get(BPMImages.Key.BOOKMARK_LYR_LANE_FR_0_INACT));
		FRAGMENT_IMGS_INACT[1] = new _BPMBookmarkImage(BPMImages.get(BPMImages.Key.BOOKMARK_LYR_LANE_FR_1_INACT));
		//Check Size
		Assert.isTrue(FRAGMENT_IMGS_ACT.length == FRAGMENT_IMGS_INACT.length);
		for (int i = 0; i < FRAGMENT_IMGS_ACT.length; i++) {
			Assert.isTrue(FRAGMENT_IMGS_ACT[i].width == FRAGMENT_IMGS_INACT[i].width);
			Assert.isTrue(FRAGMENT_IMGS_ACT[i].height == FRAGMENT_IMGS_INACT[i].height);
		}
		FRAGMENT_EXTERNAL_WIDTH = FRAGMENT_IMGS_ACT[0].width;
	}
	static final _BPMBookmarkImage[] FRAGMENT_IMGS_INTERNAL = new _BPMBookmarkImage[1];
	public static final int FRAGMENT_INTERNAL_WIDTH;
	static {
		// The internal fragment uses a single image for both states, so no size check is needed.
		FRAGMENT_IMGS_INTERNAL[0] = new _BPMBookmarkImage(BPMImages.get(BPMImages.Key.BOOKMARK_LYR_LANE_FR_4));
		FRAGMENT_INTERNAL_WIDTH = FRAGMENT_IMGS_INTERNAL[0].width;
	}
	
		
	/* **************** */
	/* ACTIVATION STATE */
	/* **************** */
	//Images
	private static final _BPMBookmarkImage[] ACTIVE_IMGS 		= new _BPMBookmarkImage[3];
	/**
	 * Both arrays share one layout: index 0 is the start image for a tab with no predecessor, 1 is
	 * the repeated center image, 2 is the end image for a tab with no successor.
	 */
	private static final _BPMBookmarkImage[] INACTIVE_IMGS		= new _BPMBookmarkImage[3];
	/**
	 * Join images replace the start image when a previous tab exists, chosen by
	 * previous-then-current activation, e.g. A2I for an active predecessor and an inactive tab.
	 */
	private static final _BPMBookmarkImage JOIN_A2A 	= new _BPMBookmarkImage(BPMImages.get(BPMImages.Key.BOOKMARK_LYR_LANE_JOIN_ACT_2_ACT));
	private static final _BPMBookmarkImage JOIN_A2I 	= new _BPMBookmarkImage(BPMImages.get(BPMImages.Key.BOOKMARK_LYR_LANE_JOIN_ACT_2_INACT));
	private static final _BPMBookmarkImage JOIN_I2A 	= new _BPMBookmarkImage(BPMImages.get(BPMImages.Key.BOOKMARK_LYR_LANE_JOIN_INACT_2_ACT));
	private static final _BPMBookmarkImage JOIN_I2I 	= new _BPMBookmarkImage(BPMImages.get(BPMImages.Key.BOOKMARK_LYR_LANE_JOIN_INACT_2_INACT));
	static {
		ACTIVE_IMGS[0] = new _BPMBookmarkImage(BPMImages.get(BPMImages.Key.BOOKMARK_LYR_LANE_START_ACT));
		ACTIVE_IMGS[1] = new _BPMBookmarkImage(BPMImages.get(BPMImages.Key.BOOKMARK_LYR_LANE_BASE_ACT));
		ACTIVE_IMGS[2] = new _BPMBookmarkImage(BPMImages.get(BPMImages.Key.BOOKMARK_LYR_LANE_JOIN_ACT_2_NULL));
		INACTIVE_IMGS[0] = new _BPMBookmarkImage(BPMImages.get(BPMImages.Key.BOOKMARK_LYR_LANE_START_INACT));	
		INACTIVE_IMGS[1] = new _BPMBookmarkImage(BPMImages.get(BPMImages.Key.BOOKMARK_LYR_LANE_BASE_INACT));
		INACTIVE_IMGS[2] = new _BPMBookmarkImage(BPMImages.get(BPMImages.Key.BOOKMARK_LYR_LANE_JOIN_INACT_2_NULL));
	}
	//Dims
	private static final Dimension STARTING_DIM = new Dimension(ACTIVE_IMGS[0].width, ACTIVE_IMGS[0].height);
	private static final Dimension CENTER_DIM = new Dimension(ACTIVE_IMGS[1].width, ACTIVE_IMGS[1].height);
	private static final Dimension ENDING_DIM = new Dimension(ACTIVE_IMGS[2].width, ACTIVE_IMGS[2].height);

	/* ***************** */
	/* TAB INFO SECTIONS */
	/* ***************** */
	//Name
	private Image activeImageName;
	/**
	 * Owned by this tab and released in dispose; paint picks one of the pair by activation state.
	 */
	private Image inactiveImageName;
	

	/* *********************** */
	/* CONSTRUCTOR & CALLBACKS */
	/* *********************** */
	public LaneBookmarkTab(BPMBookmarkTabModel model) {
		// The name images are built once here instead of on every paint.
		super(model);

		//Caching
		LaneTextImages textImages = (LaneTextImages) createTextImages();
		this.setNameToolTip(model.getToolTipText());
		this.activeImageName = textImages.getActiveImageName();
		this.inactiveImageName = textImages.getInactiveImageName();
		this.setLabelDim(textImages.getDimension());
		// Only the height is snapped to the grid; the width stays the raw text width used for
		// horizontal centering in paint.
		this.getLabelDim().height = FigureHelper.getPreferredSizeFitToGrid(this.getLabelDim(), false, false).height;
		
		//Link
		this.setData(model.computeData(false));
	}

	@Override
	protected final IBPMBookmarkTabTextImages createTextImages() {
		// Called from the constructor, so it may only rely on state set up by the superclass
		// constructor, here the model.
		return new LaneTextImages(this.getModel());
	}
	
	/**
	 * Renders the model text as two bold text images rotated upward, one in active and one in
	 * inactive colors; the caller owns the images and must dispose them.
	 */
	private static final class LaneTextImages implements IBPMBookmarkTabTextImages {
		/* ********************* */
		/* BY NAME, BY ACTIVE    */
		/* ********************* */
		
		/* LKUP AND CONSTANTS */
		private static final int ABBREVIATE_CHARS = 14;
		
		/* FIELDS */
		private final String fullName;
		private final String shortName;
		private final Image activeImageName;
		private final Image inactiveImageName;
		private final Dimension dimension;
		
		/* CONSTRUCTOR */
		public LaneTextImages(BPMBookmarkTabModel model) {
			this.fullName = model.getText();
			// Names longer than 14 characters are cut to 11 characters plus "...", e.g. "Customer
			// Service Desk" becomes "Customer Se..."; the full name is kept but only the short one
			// is drawn.
			this.shortName = StringUtils.abbreviate(this.fullName, ABBREVIATE_CHARS);
			this.activeImageName = FigureHelper.createRotatedText(this.shortName, FontHelper.BOLD_FONT, TEXT_ACT_COLOR, TEXT_ACT_BG_COLOR, null, SWT.UP); 
			this.inactiveImageName = FigureHelper.createRotatedText(this.shortName, FontHelper.BOLD_FONT, TEXT_INACT_COLOR, TEXT_INACT_BG_COLOR, null, SWT.UP); 
			org.eclipse.swt.graphics.Rectangle imgBoundsTemp = this.activeImageName.getBounds();
			// The label size comes from the active image alone.
			this.dimension = new Dimension(imgBoundsTemp.width, imgBoundsTemp.height);
		}
		
		/* GETTERS */
		public String getFullName() {
			return fullName;
		}
		public String getShortName() {
			return shortName;
		}
		public Image getActiveImageName() {
			return activeImageName;
		}
		public Image getInactiveImageName() {
			return inactiveImageName;
		}
		public Dimension getDimension() {
			return dimension;
		}
		
	}
	
	@Override
	protected org.eclipse.draw2d.geometry.Point createTextOffset() {
		// Shifts the name 5 pixels left of the horizontally centered position computed in paint.
		return new org.eclipse.draw2d.geometry.Point(-5, 0);
	}
	
	@Override
	protected final Dimension computeBookmarkDim(boolean hasPreviousTab, boolean hasNextTab, Point textOffset, Dimension labelDim) {
		// The adding tab shows no label height in its size, only the frame images.
		boolean isAddingTab = this.getModel() instanceof LaneAddingBookmarkTabModel;
		Dimension dim = LaneTabsBarType.doComputeBookmarkDim(hasPreviousTab, hasNextTab, textOffset, labelDim, isAddingTab);
		// Extra space is added after the grid rounding, so the final height need not be a multiple
		// of the center image height.
		dim.height += this.getExtraSpaceToFill();
		return dim;
	}
	
	@Override
	public IMFBookmarkButtonData getData() {
		// The data object is shared and mutable, so the flag is written here to match the current
		// activation; because equals includes the flag, active and inactive data compare unequal.
		LaneBookmarkButtonData data = (LaneBookmarkButtonData) super.getData();
		if (data != null)
			data.setActive(this.isActivated());
		return data;
	}

	//Exec
	protected final Rectangle doPaint(Graphics graphics, _BPMBookmarkImageSet imgSet, boolean hasPreviousTab, boolean hasNextTab) {
		//Images
		graphics.translate(imgSet.bounds.getTopLeft());
		// After the translate, images are placed relative to the tab's top-left corner.
		graphics.drawImage(imgSet.firstImg.image, 0, 0);
		org.eclipse.draw2d.geometry.Point p = new org.eclipse.draw2d.geometry.Point(0, imgSet.firstImg.height);
		// Uses the figure's bounds height minus start and end heights; e.g. height 120, start 20,
		// end 20, center 10 gives k 80 and 8 center images, rounding up so no gap is left above
		// the end images.
		double k = bounds.height - STARTING_DIM.height - ENDING_DIM.height;
		double cnt = Math.ceil((k) / CENTER_DIM.height);
		for (int i = 0; i < cnt; i++) {
			graphics.drawImage(imgSet.centerImg.image, p);
			p.y += imgSet.centerImg.height;
		}
		// With a following tab these are center images, so the column runs straight into the next
		// tab's join image.
		for (int i = 0; i < imgSet.lastImgCount; i++) {
			graphics.drawImage(imgSet.lastImg.image, p);
			p.y += imgSet.lastImg.height;
		}
		
		//Resolve Position for text
		double halfStartingDim = STARTING_DIM.height / 2;
		int y = imgSet.textY;
		double h = bounds.height;
		int x = imgSet.textX;
		// A preceding tab's join image overlaps the top half of the start area, so the text area
		// begins half a start height lower.
		if (hasPreviousTab) {
			y += halfStartingDim;
			h -=  halfStartingDim;
		}
		// With a next tab the text area reaches half a start height into the next tab's join;
		// without one the end image takes that space away.
		if (hasNextTab)
			h += halfStartingDim;
		else
			h -= halfStartingDim;
		// Centers the label vertically in the adjusted area; the compound assignment truncates the
		// double to int. E.g. textY 0, height 100, half start 10, both neighbours, label 40: y 10,
		// h 100, y ends at 40.
		y += (h - this.getLabelDim().height) / 2.0;
		
		//Text
		Image textImg = this.isActivated() ? activeImageName : inactiveImageName;
		graphics.drawImage(textImg, x, y);
		
		//End
		return new Rectangle(0, 0, STARTING_DIM.width, p.y);
	}
	
	
	@Override
	public void paint(Graphics graphics) {
		graphics.pushState();
		try {
			// A copy is taken so later geometry work cannot change the figure's own bounds.
			Rectangle bounds = this.getBounds().getCopy();
			//Horiz align
			int _textX = this.getTextOffset().x + (bounds.width - this.getLabelDim().width) / 2;
			int _textY = this.getTextOffset().y;
			_BPMBookmarkImageSet imgSet = new _BPMBookmarkImageSet(_textX, _textY, bounds);
			
			//DRAW0
			//IF ALONE OR FIRST
			_BPMBookmarkImage emptyLastImg = null;
			// With no predecessor the tab draws its own start image; otherwise the join image
			// covers both the end of the previous tab and the start of this one.
			if (this.getPreviousTab() == null) {
				if (this.isActivated()) {
					imgSet.firstImg = ACTIVE_IMGS[0];
				} else {
					imgSet.firstImg = INACTIVE_IMGS[0];
				}
			//ELSE {SOMETHING BEFORE}
			} else {
				//A --> A  	/////////  	A --> I
				if (this.getPreviousTab().isActivated()) {
					if (this.isActivated()) {
						imgSet.firstImg = JOIN_A2A;
					} else {
						imgSet.firstImg = JOIN_A2I;
					}
				//I --> A  	/////////  	I --> I
				} else {
					if (this.isActivated()) {
						imgSet.firstImg = JOIN_I2A;
					} else {
						imgSet.firstImg = JOIN_I2I;
					}
				}
			}
			
			//DRAW1
			//CENTER
			if (this.isActivated()) {
				imgSet.centerImg = ACTIVE_IMGS[1];
			} else {
				imgSet.centerImg = INACTIVE_IMGS[1];
			}
			
				//DRAW2
				//END (center images instead when a next tab follows)
				if (this.isActivated()) {
					imgSet.lastImg = ACTIVE_IMGS[2];
					emptyLastImg = ACTIVE_IMGS[1]; //center
				} else {
					imgSet.lastImg = INACTIVE_IMGS[2];
					emptyLastImg = INACTIVE_IMGS[1]; //center
				}
				// A following tab supplies the join, so the end image is replaced by as many
				// center images as fit in its height: end 20 and center 10 give 2; the integer
				// division runs before widening to double.
				if (this.getNextTab() != null) {
					double _k = imgSet.lastImg.height / emptyLastImg.height;
					imgSet.lastImgCount = (int)_k;
					imgSet.lastImg = emptyLastImg;
				}
			
			//EXEC
			Rectangle drawnBounds = this.doPaint(graphics, imgSet, this.getPreviousTab() != null, this.getNextTab() != null);
			
			//TEST
			this.paintingTest(graphics, drawnBounds);
			
		} catch (Throwable e) {
			// Any failure is logged instead of thrown, so one broken tab does not interrupt
			// painting of the rest of the figure.
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		} finally {
			// State pushed at the start is restored and popped even when painting fails, so the
			// translate in doPaint does not leak to other figures.
			graphics.restoreState();
			graphics.popState();			
		}
	}
	
	@Override
	public void dispose() {
		// Each image is disposed at most once and the field cleared, so calling dispose again does
		// nothing.
		super.dispose();
		//Name images
		if (activeImageName != null && !activeImageName.isDisposed())
			activeImageName.dispose();
		activeImageName = null;
		if (inactiveImageName != null && !inactiveImageName.isDisposed())
			inactiveImageName.dispose();
		inactiveImageName = null;
	}
	
	/* __________ */
	/* __DATA__   */
	/* __________ */
	private static final class LaneBookmarkButtonData implements IMFBookmarkButtonData {
		private final String laneId;
		private final String laneName;
		private boolean active;

		public LaneBookmarkButtonData(String id, String name, boolean active) {
			this.laneId = id;
			this.laneName = name;
			this.setActive(active);
		}
		void setActive(boolean active) {
			this.active = active;
		}
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof LaneBookmarkButtonData) {
				LaneBookmarkButtonData other = (LaneBookmarkButtonData)obj;
				// All three fields take part, so a renamed lane or a change of activation gives
				// unequal data.
				if (ObjectUtils.equals(this.laneId, other.laneId) && ObjectUtils.equals(this.laneName, other.laneName)
						&& this.active == other.active)
					return true;
				return false;
			}
			return false;
		}
		@Override
		public int hashCode() {
			// Built from the same three fields as equals, keeping the two consistent.
			return ObjectUtils.hashCode(this.laneId) ^ ObjectUtils.hashCode(this.laneName)
					^ ObjectUtils.hashCode(Boolean.valueOf(this.active));
		}
		@Override
		public String toString() {
			// The activation flag is left out of the text even though equals uses it.
			return new StringBuilder(LaneBookmarkButtonData.class.getSimpleName())
			.append("[ ").append(this.laneId).append(", ").append(this.laneName)
			.append(" ]").toString();
		}
	}

	/* ******* */
	/* BY TYPE */
	/* ******* */
	
	public static final class LaneTabsBarType extends BPMProjectTabsBarType {
		
		/* LKUP */
		public static final int BOOKMARK_WIDTH = 40;
		/**
		 * Shared singleton; every lane tab model passes it to its superclass.
		 */
		public static final LaneTabsBarType INSTANCE = new LaneTabsBarType();
		private final long bkmFigCnt = 0L;

		/* CONSTRUCTOR */
		private LaneTabsBarType() {
			// Binds this bar type to lane elements.
			super(ILane.class);
		}

		/* __METHODS */
		@Override
		protected BPMBookmarkTabModel createModel(IMFElement element) {
			return new LaneBookmarkTabModel(element);
		}
		@Override
		protected BPMBookmarkTabModel createModelForAddingTab() {
			return new LaneAddingBookmarkTabModel();
		}
		@Override
		public BPMProjectTabsFigure createBookmarkFigure(GraphicalEditPart ownerEditPart, IMFBookmarkFigureManager bookmarkFigureManager, MFScrollingGraphicalViewer viewer, String tabId) {
			BPMProjectTabsFigure bookmarkFigure = new BPMProjectTabsFigure(ownerEditPart, bookmarkFigureManager, viewer, "LANES_BOOKMARKS_0", tabId); 
			// Transparent figure whose background color is the lane figure's.
			bookmarkFigure.setOpaque(false);
			bookmarkFigure.setBackgroundColor(LaneFigure.BG_COLOR);
			return bookmarkFigure;
		}

		@Override
		public final BPMProjectTabsBar createTabsBar(String tabId, BPMProjectFigure _projectFigure, Point _offset) {
			// Every tabs bar created here shares the singleton type.
			return new LaneTabsBar(tabId, _projectFigure, INSTANCE, _offset);
		}
		
		@Override
		protected final AbstractBPMBookmarkTab createTab(BPMBookmarkTabModel model) {
			return new LaneBookmarkTab(model);
		}

		/**
		 * Start image height, plus end height when nothing follows, minus half a start height when
		 * nothing precedes, plus the label height unless adding tab; at least start plus end, then
		 * rounded up to whole center images. E.g. start 20, end 20, center 10, label 57, alone:
		 * 20+20-10+57 = 87, rounded to 90.
		 */
		private static final Dimension doComputeBookmarkDim(boolean hasPreviousTab, boolean hasNextTab, Point textOffset, Dimension labelDim, boolean isAddingTab) {
			org.eclipse.draw2d.geometry.Dimension bookmarkDim = new org.eclipse.draw2d.geometry.Dimension(STARTING_DIM.width, STARTING_DIM.height);
			if (!hasNextTab)
				bookmarkDim.height += ENDING_DIM.height;
			if (!hasPreviousTab)
				bookmarkDim.height -= STARTING_DIM.height / 2;
			if (!isAddingTab) {
				bookmarkDim.height += labelDim.height;
			}
			bookmarkDim.height = Math.max(bookmarkDim.height, STARTING_DIM.height + ENDING_DIM.height);
			double height = bookmarkDim.height;
			double cnt = Math.ceil((height) / CENTER_DIM.height);
			bookmarkDim.height = (int) (CENTER_DIM.height * cnt);
			return bookmarkDim;
		}

		@Override
		protected BPMProjectGroupedElementsBars createBPMProjectGroupedElementsBars(BPMProjectTabsBar currentTab, Rectangle viewPortBounds) {
			// Space left below the current bar's offset, keeping a 50 pixel margin at the bottom
			// of the viewport.
			int freeSpace = viewPortBounds.height - 50 - currentTab.getOffset().y;
			return new BPMProjectGroupedElementsBars(null, freeSpace);
		}
		
		@Override
		protected int computeRequiredSpace(BPMBookmarkTabModel model) {
			boolean isAddingTab = model instanceof LaneAddingBookmarkTabModel;
			
			//Temp text images
			LaneTextImages laneTextImages = new LaneTextImages(model);
			laneTextImages.getActiveImageName().dispose();
			laneTextImages.getInactiveImageName().dispose();
			// Measured as a lone tab, with no neighbours and zero text offset.
			return doComputeBookmarkDim(false, false, new org.eclipse.draw2d.geometry.Point(0, 0), laneTextImages.getDimension(), isAddingTab).height;
		}
		
		@Override
		protected final BPMProjectTabsBarFragmentFigure createExternalFragment() {
			BPMProjectTabsBarFragmentFigure figure =  new BPMProjectTabsBarFragmentFigure(true) {
				@Override
				public void paint(Graphics graphics) {
					graphics.pushState();
					try {
						Rectangle bounds = this.getBounds().getCopy();
						graphics.translate(bounds.getTopLeft().getCopy());
						// The fragment follows the activation state of the bar's tabs; the sizes
						// checked at class load keep the layout the same in both states.
						_BPMBookmarkImage[] images = this.hasActivatedTabs() ? FRAGMENT_IMGS_ACT : FRAGMENT_IMGS_INACT;
						//Draw
						graphics.drawImage(images[0].image, 0, 0);
						// The second image sits right below the first.
						graphics.drawImage(images[1].image, 0, images[0].height);
					} catch (Throwable e) {
						WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
					} finally {
						graphics.restoreState();
						graphics.popState();			
					}
		 		}
			};
			return figure;
		}
		@Override
		protected final BPMProjectTabsBarFragmentFigure createInternalFragment() {
			BPMProjectTabsBarFragmentFigure figure = new BPMProjectTabsBarFragmentFigure(false) {
				@Override
				public void paint(Graphics graphics) {
					// State handling matches the tab's paint, so a failure is logged and the
					// graphics state is still restored.
					graphics.pushState();
					try {
						Rectangle bounds = this.getBounds().getCopy();
						graphics.translate(bounds.getTopLeft().getCopy());
						//Draw
						graphics.drawImage(FRAGMENT_IMGS_INTERNAL[0].image, 0, 0);
					} catch (Throwable e) {
						WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
					} finally {
						graphics.restoreState();
						graphics.popState();			
					}
		 		}
			};
			return figure;
		}
		
		
	}

	/* ******** */
	/*  MODELS  */
	/* ******** */
	
	static class LaneBookmarkTabModel extends BPMBookmarkTabModel {
		public LaneBookmarkTabModel(IMFElement element) {
			super(LaneTabsBarType.INSTANCE, element);
		}
		
		@Override
		IMFBookmarkButtonData computeData(boolean active) {
			// The element must be an ILane; its id and name attributes become the button data.
			ILane lane = (ILane)element;
			return new LaneBookmarkButtonData(lane.valueOf("@id"), lane.valueOf("@name"), active);
		}
	}
	
	static final class LaneAddingBookmarkTabModel extends LaneBookmarkTabModel {
		/**
		 * The same marker is used for id and name, so data from any two adding tabs compare equal.
		 */
		private static final String DATA_ID = "$ Lane Adding Data $"; 
		public LaneAddingBookmarkTabModel() {
			// The adding tab has no element; checkElement enforces that.
			super(null);
		}
		@Override
		protected void checkElement() {
			if (this.element != null)
				throw new RuntimeException("Element cannot be not null");
		}
		@Override
		public String getToolTipText() {
			// Fixed texts; "+" is the label shown and measured for this tab.
			return "Add Lane";
		}
		@Override
		public String getText() {
			return "+";
		}
		@Override
		IMFBookmarkButtonData computeData(boolean active) {
			// The adding tab is never shown as active, so requesting active data fails this
			// assertion.
			Assert.isTrue(!active, "Adding lane tab cannot be active");
			return new LaneBookmarkButtonData(DATA_ID, DATA_ID, active);
		}
		@Override
		public boolean clickPerformed() {
			MFGraphEditor editor = MFUIPlugin.getActiveGraphEditor();
			MFScrollingGraphicalViewer viewer = editor.getMFScrollingGraphicalViewer();
			IPool cmdSelElem = null;
			//I search the first pool available
			StructuredSelection selection = (StructuredSelection)viewer.getSelection();
			FIND_CMD_SEL_ELEM:
				for (IMFElement selElem : SelectionHelper.getModelElements(selection, false)) {
					if (!(selElem instanceof IBPMElement))
						continue;
					IPool pool = ((IBPMElement)selElem).getPool();
					if (pool != null) {
						cmdSelElem = pool;
						break FIND_CMD_SEL_ELEM;
					}
				}
				// Without a selected element in a pool there is nothing to add a lane to, so the
				// click is not handled.
				if (cmdSelElem == null)
					return false;
			
			
			// Lanes are only added to pools of editable projects.
			if (!MFMultiEditor.isEditableProject(cmdSelElem)) {
				return false;
			}
			
			//Execute
			SelectionCommand cmd = new AddLaneCommand("bpm");
			cmd.setEditor(editor);
			cmd.setSelection(Collections.<IMFElement> singletonList(cmdSelElem));
			//Continue if can execute
			if (!cmd.canExecute())
				return false;
			
			//Execute
			((CommandStack) editor.getAdapter(CommandStack.class)).execute(cmd);
			return true;
		}
		
		@Override
		public boolean doubleClickPerformed(MFScrollingGraphicalViewer viewer) {
			// Double clicks on the adding tab are not handled.
			return false;
		}
	}

	
	


	

	
}
