/*
 * Labels a grid node in the model tree with its row and column counts; the icon comes from the
 * shared WebML presentation.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodePresentation;
import com.cyderex.ide.model.IRow;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;

public final class GridTreePresentation implements IMFTreeNodePresentation
{
	@Override
    public final String getText(IMFElement modelElem)
	{
		@SuppressWarnings("unchecked")
		List<IRow> rows = modelElem.selectElements("layout:Row");
		
		// Only rows holding cells are counted, and columns come from the first such row. Example:
		// rows with 4, 0 and 4 cells give "Grid [2x4]"; if every row is empty none matches the
		// selector, so the text is "Grid [0x0]", as with no rows.
		int rowsSize = rows.size(); 
		Iterator<IRow> iter = rows.iterator();
		while (iter.hasNext()) {
			IRow element = iter.next();
			if(element.getCellList().size()==0) {
				rowsSize--;
			}
		}
		if (rows.isEmpty())
		{
			return "Grid [0x0]"; 
		}
		else
		{
			IRow row = (IRow) modelElem.selectSingleElement("layout:Row[layout:Cell]");
			int cellsSize = 0;
			if (row != null)
			{
				List<?> rowCells = row.getCellList();
				cellsSize = rowCells.size();
			}

			String gridDim = new StringBuilder("[").append(rowsSize).append('x').append(cellsSize).append(']').toString();
			return new StringBuilder("Grid ").append(gridDim).toString();
		}
	}
	@Override
	public String getText(IMFElement modelElem, IResource resource) {
		return getText(modelElem);
	}
	@Override
    public final Image getImage(IMFElement modelElem)
	{
		return WebMLTreePresentation.INSTANCE.getImage(modelElem);
	}
}
