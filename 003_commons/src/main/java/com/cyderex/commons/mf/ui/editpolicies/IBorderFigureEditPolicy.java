package com.cyderex.commons.mf.ui.editpolicies;

/**
 * Mark and specialize {@link MFBorderFigureEditPolicy} objects having a border
 * figure.
 */
public interface IBorderFigureEditPolicy
{
	/**
	 * @return true if the feature for node is enableds, so the "selection"
	 *         property feedback is processed on mouse over and on mouse out the
	 *         highlistion is removed. If returns false, the highlight effect is
	 *         not performed on mouse over. Usually nodes that could contains
	 *         childrens must have this feature disabled.
	 */
    public boolean enableHighlightOnMouseOver();

	/**
	 * Add the specific figure decoration added on the element when the mouse
	 * pointer is on his bounds (or in the parent bounds).
	 */
    public void addNewBorderFigure();

    /**
	 * Remove the specific figure decoration added on the element when the mouse
	 * pointer is on parent bounds (or leave the element bounds).
	 */
    public void removeOldBorderFigure();
}
