/*
 * Freeform top-level layer with a 25-pixel margin that records the model, the model's id and the
 * viewer each time update is called. It binds to the first viewer it gets and rejects any other
 * viewer later. toString is cached and recomputed only after the model id changes.
 */
package com.cyderex.commons.mf.ui.figures;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.CellEditor;

public class RootFigure extends FreeformLayer implements IMFFigure {

	public static final int MARGIN = 25;

	private String modelId;
	private IMFElement model;
	private MFScrollingGraphicalViewer viewer;
	private String asString;

	public RootFigure() {
		this.setLayoutManager(new FreeformLayout());
		this.setBorder(new MarginBorder(MARGIN));
		this.setOpaque(true);
	}
	
	@Override
	public IFigure getContentPane() {
		return this;
	}

	@Override
	public void update(final IMFElement model, final GraphicalViewer editPartViewer) {
		this.model = model;
		String newModelId = model != null ? model.valueOf("@id") : "";
		if (!Objects.equal(this.modelId, newModelId)) {
			this.asString = null;
		}
		this.modelId = newModelId;

		final MFScrollingGraphicalViewer graphViewer =
				(MFScrollingGraphicalViewer) editPartViewer;
		if (this.viewer != null) {
			Preconditions.checkArgument(this.viewer == graphViewer);
		} else {
			this.viewer = graphViewer;
		}
		Preconditions.checkNotNull(this.viewer);
	}

	@Override
	public void dispose() {
	}

	@Override
	public final IFigure getFigureForBorder() {
		return this;
	}
	
	@Override
	public boolean relocateDirectEditCellEditor(final CellEditor cellEditor) {
		return false;
	}

	public final String getModelId() {
		return this.modelId;
	}

	public final IMFElement getModel() {
		return this.model;
	}

	public final MFScrollingGraphicalViewer getViewer() {
		return this.viewer;
	}

	private String computeAsString() {
		return getClass().getSimpleName() + " [" + this.getModelId() + "]";
	}
	
	/**
	 * Built lazily as the simple class name plus the model id, for example "RootFigure [n1]".
	 */
	@Override
	public final String toString() {
		if (this.asString == null) {
			this.asString = this.computeAsString();
		}
		if (this.asString == null) {
			this.asString = super.toString();
		}
		return this.asString;
	}

}
