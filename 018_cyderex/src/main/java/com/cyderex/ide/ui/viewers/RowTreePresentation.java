/*
 * Labels a row node with its position in the parent grid and shows the row icon.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodePresentation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.styles.StylesImages;

import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;

public final class RowTreePresentation implements IMFTreeNodePresentation
{
	@Override
    public final String getText(IMFElement modelElem)
	{
		// The parent must be an IGrid for this cast; a row with no parent is labelled "Orphan
		// Row".
		IGrid grid = (IGrid) modelElem.getParentElement();
		if (grid == null)
		{
			return "Orphan Row";
		}
		else
		{
			List<?> rows = grid.getRowList();
			// List.indexOf is zero-based, so the third row reads "Row [2]"; a row missing from the
			// grid's list gets -1.
			return new StringBuilder("Row [").append(rows.indexOf(modelElem)).append(']').toString();
		}
	}
	@Override
	public String getText(IMFElement modelElem, IResource resource) {
		return getText(modelElem);
	}
	@Override
    public final Image getImage(IMFElement modelElem)
	{
		return StylesImages.get(StylesImages.Key.ROW);
	}
}
