/*
 * Gives event figures a circular shadow border and a fixed-size transparent inner figure, whose
 * owner is the outer event figure.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.commons.mf.ui.borders.BorderProvider;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;

/**
 * Base of the BPM event figures (start, intermediate and end events): a round node whose
 * look is the icon of its kind.
 */
public abstract class AbstractEventFigure extends AbstractBPMWrappingFigure {

	/**
	 * Size of the inner figure; the icon is painted centred on it.
	 */
	private static final Dimension DIM = new Dimension(40, 40);

	/**
	 * Set in the constructor, so every event subclass gets the circle shadow unless it later
	 * replaces the border.
	 */
	public AbstractEventFigure() {
		this.setBorder(BorderProvider.getCircleShadowBorder());
	}

	@Override
	protected IInnerFigure createInnerFigure() {
		return new InnerFigure();
	}

	private final class InnerFigure extends Figure implements IInnerFigure {

		/**
		 * Preferred, minimum and maximum sizes are all 40 by 40, so layouts can neither grow nor
		 * shrink it.
		 */
		InnerFigure() {
			setOpaque(false);
			setPreferredSize(DIM);
			setMinimumSize(DIM);
			setMaximumSize(DIM);
		}

		@Override
		public IFigure getOwnerFigure() {
			// Points back to the enclosing event figure, which is the figure this inner one
			// belongs to.
			return AbstractEventFigure.this;
		}
	}
}
