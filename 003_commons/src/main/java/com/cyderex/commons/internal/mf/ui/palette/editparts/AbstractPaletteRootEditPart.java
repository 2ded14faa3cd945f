/*
 * Root edit part for an MF palette whose figure is an AbstractPaletteRootFigure, laid out
 * horizontally or vertically according to a flag fixed at construction. Child figures go into the
 * scroll pane contents of that figure. The same flag picks which viewport range model, horizontal
 * or vertical, is saved to and restored from a memento. Model children pass through the factory's
 * filter, using the tester held here, before child edit parts are made. Accessibility reports the
 * palette as an always-expanded tree named by the entry's label.
 */
package com.cyderex.commons.internal.mf.ui.palette.editparts;

import com.cyderex.commons.mf.ui.palette.IMFPaletteEditPart;
import com.cyderex.commons.mf.ui.palette.MFDefaultPaletteEditPartFactory;
import com.cyderex.commons.mf.ui.palette.MFPaletteViewer;
import com.cyderex.commons.mf.ui.palette.SimplePaletteRoot;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RangeModel;
import org.eclipse.draw2d.Viewport;
import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.gef.MouseWheelHelper;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.editparts.ViewportMouseWheelHelper;
import org.eclipse.gef.internal.InternalImages;
import org.eclipse.gef.ui.palette.editparts.PaletteEditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.ui.IMemento;

public abstract class AbstractPaletteRootEditPart extends PaletteEditPart implements IMFPaletteEditPart {
	/**
	 * Fixed at construction; picks the horizontal or vertical scroll range model in saveState and
	 * restoreState.
	 */
	private final boolean horizontal;
	/**
	 * Set through setTester and handed to the child filter in getModelChildren; it is null until
	 * set.
	 */
	private Tester tester;

	public AbstractPaletteRootEditPart(SimplePaletteRoot paletteRoot, boolean horizontal) {
		super(paletteRoot);
		this.horizontal = horizontal;
	}

	protected final boolean isHorizontal() {
		return horizontal;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class key) {
		// Sends mouse-wheel input to a helper that scrolls this part's viewport.
		if (key == MouseWheelHelper.class) {
			return new ViewportMouseWheelHelper(this);
		}
		return super.getAdapter(key);
	}

	private final AbstractPaletteRootFigure getPaletteRootFigure() {
		// The cast requires subclasses to create an AbstractPaletteRootFigure as their figure.
		return (AbstractPaletteRootFigure) getFigure();
	}

	@Override
	public final IFigure getContentPane() {
		return getPaletteRootFigure().getContentPane();
	}

	@Override
	protected final boolean nameNeededInToolTip() {
		return false;
	}

	@Override
	protected final AccessibleEditPart createAccessible() {
		return new AccessibleGraphicalEditPart(this) {

			@Override
			public void getDescription(AccessibleEvent e) {
				e.result = getPaletteEntry().getDescription();
			}

			@Override
			public void getName(AccessibleEvent e) {
				e.result = getPaletteEntry().getLabel();
			}

			@Override
			public void getRole(AccessibleControlEvent e) {
				e.detail = ACC.ROLE_TREE;
			}

			@Override
			public void getState(AccessibleControlEvent e) {
				super.getState(e);
				// Expanded is added on top of the base state, so the tree always reads as open.
				e.detail |= ACC.STATE_EXPANDED;
			}
		};
	}

	@Override
	public final RootEditPart getRoot() {
		// Returns null while detached from a parent; FloatingMenuToolEntryEditPart.refresh relies
		// on this to skip work.
		return getParent() != null ? getParent().getRoot() : null;
	}

	@Override
	protected final void refreshVisuals() {
		getPaletteRootFigure().setToolTip(createToolTip());

		ImageDescriptor img = getPaletteEntry().getSmallIcon();
		// Entries without a small icon fall back to the open-folder image.
		if (img == null) {
			img = InternalImages.DESC_FOLDER_OPEN;
		}
		setImageDescriptor(img);
	}

	@Override
	public final void restoreState(IMemento memento) {
		Viewport viewport = getPaletteRootFigure().getScrollpane().getViewport();
		RangeModel rModel = isHorizontal() ? viewport.getHorizontalRangeModel() : viewport.getVerticalRangeModel();
		// Each key must be present, as written by saveState; a missing key yields a null Integer
		// that fails on unboxing. Minimum, maximum and extent are set before value so the value is
		// placed inside the restored range, e.g. min 0, max 500 and extent 100 allow values up to
		// 400.
		rModel.setMinimum(memento.getInteger("minimum"));
		rModel.setMaximum(memento.getInteger("maximum"));
		rModel.setExtent(memento.getInteger("extent"));
		rModel.setValue(memento.getInteger("value"));
		super.restoreState(memento);
	}

	@Override
	public final void saveState(IMemento memento) {
		Viewport viewport = getPaletteRootFigure().getScrollpane().getViewport();
		RangeModel rModel = isHorizontal() ? viewport.getHorizontalRangeModel() : viewport.getVerticalRangeModel();
		// These keys match the ones read in restoreState.
		memento.putInteger("minimum", rModel.getMinimum());
		memento.putInteger("maximum", rModel.getMaximum());
		memento.putInteger("extent", rModel.getExtent());
		memento.putInteger("value", rModel.getValue());
		super.saveState(memento);
	}

	@Override
	public final List getModelChildren() {
		// The viewer must be an MFPaletteViewer, or the cast fails.
		return MFDefaultPaletteEditPartFactory.filterModelChildren(super.getModelChildren(), getTester(),
				(MFPaletteViewer) getViewer());
	}

	@Override
	public final void setTester(Tester tester) {
		this.tester = tester;
	}

	@Override
	public final Tester getTester() {
		return tester;
	}
}
