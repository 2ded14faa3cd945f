/*
 * Holds the border figure provider policy set on it and turns FlowLayoutEditPolicy's insertion
 * reference into the model element a drop goes before, for subclasses building their commands.
 */
package com.cyderex.commons.mf.ui.editpolicies;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editpolicies.FlowLayoutEditPolicy;

/**
 * Base of the MF layout policies of hosts whose children are laid out in order, in a row or a
 * column: a drop goes before the child under the mouse, shown by GEF's insertion line.
 */
public abstract class AbstractOrderedLayoutEditPolicy extends FlowLayoutEditPolicy implements MFLayoutEditPolicy {

	private IBorderFigureProviderEditPolicy borderFigureProviderEditPolicy;

	/**
	 * The element before which a drop goes, or null for after the last child.
	 */
	protected final IMFElement getNextSibling(Request request) {
		EditPart after = getInsertionReference(request);
		// The children's models are cast to IMFElement, so every child of the host must have one
		// as its model.
		return after != null ? (IMFElement) after.getModel() : null;
	}

	public CustomTargetPartProvider getCustomTargetPartProvider() {
		// No custom target provider unless a subclass overrides this.
		return null;
	}

	public final IBorderFigureProviderEditPolicy getBorderFigureProviderEditPolicy() {
		return borderFigureProviderEditPolicy;
	}

	public final void setBorderFigureProviderEditPolicy(IBorderFigureProviderEditPolicy borderFigureProviderEditPolicy) {
		this.borderFigureProviderEditPolicy = borderFigureProviderEditPolicy;
	}
}
