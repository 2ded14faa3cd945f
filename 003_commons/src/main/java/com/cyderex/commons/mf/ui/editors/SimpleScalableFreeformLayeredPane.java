package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;

/**
 * 
 * 
 * Simple implementation of {@link ScalableFreeformLayeredPane} that paints
 * nothing when it has no children.
 * 
 *
 */
public class SimpleScalableFreeformLayeredPane extends ScalableFreeformLayeredPane {

	public final String id;
	
	/**
	 * Constructs a new {@link SimpleScalableFreeformLayeredPane}.
	 * 
	 * @param id a non-null and non-empty ID.
	 */
	public SimpleScalableFreeformLayeredPane(final String id) {
		super();
		this.id = id;
		// Construction fails with IllegalArgumentException for a null or empty id.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(id));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void paint(final Graphics graphics) {
		// With no children, nothing at all is drawn.
		if (getChildren().isEmpty()) {
			return;
		}
		// The state is restored in finally, so graphics changes made by children never leak to the
		// caller, even on an exception.
		graphics.pushState();
		try {
			paintClientArea(graphics);
		} finally {
			graphics.popState();
		}
	}
	
    @Override
    public String toString() {
    	return new StringBuilder()
    		.append(super.toString())
    		.append(" [")
    		.append(this.id)
    		.append("]").toString();
    }
	
}
