package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.ui.editors.BPMProjectEditor;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkButton;
import com.cyderex.commons.mf.ui.editors.DefaultGraphicalNodeEditPart;
import com.cyderex.commons.mf.ui.editors.IMFBookmarkButton;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.Request;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Implementation of {@link IMFBookmarkButton} to display BPM items at the bottom of the graphical view.
 * Each element of the model is displayed as a button bookmark.<br><br>
 * 
 * A bookmark button contains text and some kind of images:
 * 
 * <pre>
 *          Scenario names
 *              ____ ______ ________ _________________________
 *             /    /      /        \                         \
 *     |--------------------------------------------------------|  <- Bar
 *     | ____________________________    _______________________ |
 *     |/ (left img idx 0)           \  /   (left img idx 0)    \|  <- Tab Bound 0
 *     |\ {text 0} (central img idx) /__\ {Text 1} (idx)       /|  <- Text bounds 
 *     |/____________________________\   \_______________________|  <- Tab Bound 1
 *     |--------------------------------------------------------|
 *                                        Selected scenario
 *
 * </pre>
 * Description of the elements:
 * <ul>
 * <li><b>Bar</b>: it's a single wide empty button, that represents the bar with all tab.</li>
 * <li><b>Text</b>: it's the tab text, drawed with a background color (different from the one  of
 * the bar)</li>
 * <li><b>Tab Bound</b>: it's the bound for a bookmark tab. We can distinguish 3 kinds of bounds:
 * <ul>
 * <li>Left bounds: it's the bound with the rounded part that is drawn before the text bounds.</li>
 * <li>Right bounds: it's the bound with the rounded part that is drawn after the text bounds.</li>
 * <li>Rounded side: both left and right bound have a rounded shape. The half part of a bound is 
 * drawn in a square with a central images as the bar image.   
 * </ul>
 * To have a visual lines separator between Text0-Text1 ("\/" shape), left image of Bound1
 * must have an "/" shape and with the same color of the rect bar. </li>
 * <li> <b>Some points to note</b>:
 * <ul> 
 * <li> The selected scenario is graphically drawed with a rectangle (for the completeness).
 * <li> The rounded side is the same for selected and no-selected bounds</li>
 * <li>The letf bound of the first visible element (Text0) and the right 
 * bound of the last visible element (Text1) it's always drawed with the same image</li>
 * <li>It's allowed to show only a subset of the images between left and rounded side of a bound and
 * the same goes for the rounded side and right side of another bound; this if designed to permit
 * showing also a string text slightly moved left or right, also to show the element boundaries</li>
 * <li>With the same logic, drawing of images in the tab/bar bounds is customized to:
 * <ul>
 * <li>In the rounded side we can specify the number of images to show</li>
 * <li>In the bar bounds we can specify the image to draw after and before a bound</li>
 * </ul>
 * </ul>
 * </ul>
 * 
 * <br><br>
 * For the graphical rendering of the text phrase read: {@link IBPMBookmarkTabTextImages} and 
 * {@link BPMBookmarkTabTextImages}
 */
public abstract class AbstractBPMBookmarkTab extends AbstractMFBookmarkButton {

	/**
	 * Constant flag for debug output; false in this class.
	 */
	static final boolean DEBUG = false;

	static final Color TEXT_ACT_COLOR = ColorConstants.white;
	static final Color TEXT_INACT_COLOR = ColorConstants.black;

	/**
	 * Background behind the tab text: this colour for the active tab, the next one for inactive
	 * tabs.
	 */
	static final Color TEXT_ACT_BG_COLOR = new Color(null, 133, 158, 224);
	static final Color TEXT_INACT_BG_COLOR = new Color(null, 196, 194, 181);

	/**
	 * Text images images for a tabs bar.
	 */
	protected static interface IBPMBookmarkTabTextImages {

		public String getFullName();

		public String getShortName();

		public Dimension getDimension();
	}

	/**
	 * Model for {@link AbstractBPMBookmarkTab}.
	 */
	public static abstract class BPMBookmarkTabModel {

		/**
		 * Element of the tabs bar. A scenario or a element of it.
		 */
		public final IMFElement element;

		/**
		 * Type of tabs bar. Define specific behavior.
		 */
		public final BPMProjectTabsBar.BPMProjectTabsBarType type;

		/**
		 * Creates a tab model.
		 * 
		 * @param type
		 *            {@link BPMProjectTabsBar.BPMProjectTabsBarType} type
		 * @param element
		 *            {@link IMFElement} element
		 */
		public BPMBookmarkTabModel(BPMProjectTabsBar.BPMProjectTabsBarType type,
				IMFElement element) {
			// Both fields are set before the checks below run, so the checks can read them.
			this.element = element;
			this.type = type;
			// The null check runs first, so the type-specific check only sees a non-null element
			// unless a subclass overrides checkElement.
			checkElement();
			this.type.checkElement(this);
		}

		/**
		 * Verify if elements are correct
		 */
		protected void checkElement() {
			if (element == null) {
				throw new RuntimeException("Element cannot be null");
			}
		}

		/**
		 * The tool-tip defaults to the same text as the label.
		 */
		public String getToolTipText() {
			return getText();
		}

		public void dispose() {
		}

		public String getText() {
			// A null element gives a null label instead of an exception.
			return element != null ? BPMElementLabelProvider.INSTANCE
					.getText(element) : null;
		}

		abstract IMFBookmarkButton.IMFBookmarkButtonData computeData(boolean showFullName);

		/**
		 * Selects the scenario that the tab represents.
		 * 
		 * @return <code>true</code>: {@link AbstractBPMBookmarkTab} must
		 *         selected the bookmarks following the clicked one and
		 *         <code>false</code>: {@link AbstractBPMBookmarkTab} must only
		 *         selects the clicked bookmarks and deselect all others.
		 */
		public boolean clickPerformed() {
			// Returns false only when the project is not editable. Any failure, including a null
			// element, is logged and still reported as true.
			try {
				if (element == null) {
					throw new RuntimeException("Element cannot be null");
				} else {
					if (!MFMultiEditor.isEditableProject(element)) {
						return false;
					} else {
						// Opens the file of the element's root in the BPM project editor,
						// positioned at the element's XPath.
						IFile file = MFPlugin.getDefault().getFile(
								element.getRootElement());
						MFMultiEditor.gotoOpeningEditor(file,
								BPMProjectEditor.class.getName(),
								element.getXPath(), element.getRootXPath(),
								element.getRootXPath(), true);
					}
				}
			} catch (Throwable t) {
				WRUIStartupPlugin.logException(t, "com.cyderex.bpm.ui");
			}
			return true;
		}

		/**
		 * Direct Edit of scenario name/info method.
		 * 
		 * @param viewer
		 *            - Parent {@link MFScrollingGraphicalViewer}
		 * @return - <code>true</code>: {@link AbstractBPMBookmarkTab} must
		 *         selected the bookmarks following the clicked one and
		 *         <code>false</code>: {@link AbstractBPMBookmarkTab} must only
		 *         selects the clicked bookmarks and deselect all others.
		 */
		public boolean doubleClickPerformed(MFScrollingGraphicalViewer viewer) {
			// If no edit part is registered for the element, or it is not a
			// DefaultGraphicalNodeEditPart, the exception is logged and true is still returned.
			try {
				if (element == null) {
					throw new RuntimeException("Element cannot be null");
				} else {
					// Call the MFEditPart to open the direct edit dialog window
					DefaultGraphicalNodeEditPart part = (DefaultGraphicalNodeEditPart) viewer
							.getEditPartRegistry().get(element);
					part.performRequest(new Request("direct edit"));
				}
			} catch (Throwable t) {
				WRUIStartupPlugin.logException(t, "com.cyderex.bpm.ui");
			}
			return true;
		}
	}

	private BPMBookmarkTabModel model;
	private AbstractBPMBookmarkTab previousTab;
	private AbstractBPMBookmarkTab nextTab;
	private Dimension bookmarkDim;
	private Point textOffset;
	private Dimension labelDim;
	private int extraSpaceToFill = 0;

	/**
	 * The graphical representation of a single element of the BPM properties
	 * bar.
	 * 
	 * @param model
	 *            Model.
	 * @see #clickPerformed()
	 */
	public AbstractBPMBookmarkTab(BPMBookmarkTabModel model) {
		// The model is stored before the assertion, so a null model fails here at construction.
		this.model = model;
		Assert.isNotNull(model, "Model cannot be null");
	}

	/**
	 * Call to {@link BPMBookmarkTabModel#dispose()} and clears the model.
	 */
	public void dispose() {
		// A second call finds the model null and does nothing more. Clicks after disposal fail
		// inside the try blocks below and are logged.
		if (model != null) {
			model.dispose();
		}
		model = null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see AbstractMFBookmarkButton#clickPerformed()
	 */
	@Override
	public final boolean clickPerformed() {
		try {
			// Exceptions from the model are logged, and the click is then reported as true.
			return model.clickPerformed();
		} catch (Throwable t) {
			WRUIStartupPlugin.logException(t, "com.cyderex.bpm.ui");
		}
		return true;
	}

	/**
	 * {@inheritDoc} <br>
	 * 
	 * @param viewer
	 *            - Parent {@link MFScrollingGraphicalViewer}
	 */
	@Override
	public final boolean doubleClickPerformed(MFScrollingGraphicalViewer viewer) {
		try {
			return model.doubleClickPerformed(viewer);
		} catch (Throwable t) {
			WRUIStartupPlugin.logException(t, "com.cyderex.bpm.ui");
		}
		return true;
	}

	/**
	 * Reports a hover as handled only when a tool-tip is set.
	 */
	public boolean hoverPerformed(MFScrollingGraphicalViewer viewer) {
		if (getToolTip() != null) {
			return true;
		}
		return false;
	}

	public BPMBookmarkTabModel getModel() {
		return model;
	}

	protected final void setLabelDim(Dimension labelDim) {
		this.labelDim = labelDim;
	}

	public Dimension getLabelDim() {
		return this.labelDim;
	}

	public final void setExtraSpaceToFill(int extraSpaceToFill) {
		// An unchanged value returns early and keeps the cached bookmark size. The negative-value
		// assertion therefore only runs when the value changes.
		if (this.extraSpaceToFill == extraSpaceToFill) {
			return;
		}
		Assert.isTrue(extraSpaceToFill >= 0, "Invalid extra space to fill "
				+ extraSpaceToFill);
		this.extraSpaceToFill = extraSpaceToFill;
		// Clearing the cache makes the next getBookmarkDim recompute with the new extra space.
		bookmarkDim = null;
	}

	public final int getExtraSpaceToFill() {
		return this.extraSpaceToFill;
	}

	protected abstract Dimension computeBookmarkDim(boolean hasPreviousTab,
			boolean hasNextTab, Point textOffset, Dimension labelDim);

	protected abstract Point createTextOffset();

	public final Point getTextOffset() {
		// Created once and cached. A copy is returned so callers cannot change the cached point.
		if (textOffset == null) {
			textOffset = createTextOffset();
		}
		return this.textOffset.getCopy();
	}

	protected abstract IBPMBookmarkTabTextImages createTextImages();

	public final Dimension getBookmarkDim() {
		// Computed on first use from the neighbours, text offset and label size. Only
		// setExtraSpaceToFill clears this cache, so set the neighbours and label size before the
		// first call.
		if (this.bookmarkDim == null) {
			this.bookmarkDim = this.computeBookmarkDim(this.getPreviousTab() != null,
					this.getNextTab() != null, this.getTextOffset(),
					this.labelDim);
		}
		return this.bookmarkDim.getCopy();
	}

	/**
	 * Apply the current tool-tip to the figure.
	 * 
	 * @param fullName
	 *            Text to display as tool-tip.
	 */
	protected final void setNameToolTip(String fullName) {
		Label label = new Label(fullName);
		// Margin of 8 pixels at top and bottom and 12 at left and right around the tool-tip text.
		label.setBorder(new MarginBorder(8, 12, 8, 12));
		label.setOpaque(true);
		label.setBackgroundColor(BPMFigureHelper.TOOLTIP_BG_COLOR);
		setToolTip(label);
	}

	/**
	 * Links this tab to its previous and next tabs in the given list.
	 * 
	 * @param allTabs
	 *            All the tabs of the bar, this one included.
	 */
	public final void setAllBPMBookmarkTabs(
			List<AbstractBPMBookmarkTab> allTabs) {
		// Reset first, so a tab that becomes first or last loses its old neighbour.
		this.previousTab = null;
		this.nextTab = null;

		int index = allTabs.indexOf(this);

		// This tab must be in the list. For [a, b, c], b gets a and c, a gets only b, and c gets
		// only b.
		Assert.isTrue(index >= 0);

		if (index > 0) {
			this.previousTab = allTabs.get(index - 1);
		}
		if (index < allTabs.size() - 1) {
			this.nextTab = allTabs.get(index + 1);
		}
	}

	protected final AbstractBPMBookmarkTab getPreviousTab() {
		return previousTab;
	}

	protected final AbstractBPMBookmarkTab getNextTab() {
		return nextTab;
	}

	protected final void paintingTest(Graphics graphics, Rectangle drawnBounds) {
	}

	/**
	 * Represent a single image: container of the image, its width and height.
	 */
	final static class _BPMBookmarkImage {

		public final Image image;
		public final int width;
		public final int height;

		public _BPMBookmarkImage(Image image) {
			this.image = image;
			// A null image is recorded as 0 x 0.
			if (image != null) {
				org.eclipse.swt.graphics.Rectangle b = image.getBounds();
				this.width = b.width;
				this.height = b.height;
			} else {
				this.width = 0;
				this.height = 0;
			}
		}
	}

	final static class _BPMBookmarkImageSet {

		final int textX;
		final int textY;
		final Rectangle bounds;

		_BPMBookmarkImage firstImg;
		_BPMBookmarkImage centerImg;
		_BPMBookmarkImage lastImg;
		/**
		 * By default the last image is drawn once.
		 */
		int lastImgCount = 1;

		public _BPMBookmarkImageSet(int textX, int textY, Rectangle bounds) {
			this.textX = textX;
			this.textY = textY;
			// Copied so later changes to the caller's rectangle do not move this set.
			this.bounds = bounds.getCopy();
		}
	}

}
