/*
 * Builds the outline label for a grid cell as "Cell [row,column]". The row is the index of the
 * cell's row among the grid's layout:Row children, and the column is the index of the cell in that
 * row's cell list, each -1 if not found. A " RxC" span is appended when rowspan or colspan is set.
 * The image is taken from WebMLTreePresentation.INSTANCE.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodePresentation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;

import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;

public final class CellTreePresentation implements IMFTreeNodePresentation {
    public final String getText(IMFElement modelElem) {
        IRow row = (IRow)modelElem.getParentElement();
        IGrid grid = (IGrid)row.getParentElement();
        // A row with no parent grid gives an empty label.
        if(grid == null) {
            return "";
        }
        List rows = grid.selectElements("layout:Row");
        List cells = row.getCellList();
        String rowSpn = modelElem.valueOf("@rowspan");
        String colSpn = modelElem.valueOf("@colspan");
        String span = "";
        // A missing span side defaults to 1. For example, rowspan "2" with no colspan, for the
        // second cell of the first row, gives "Cell [0,1 2x1]".
        if(!rowSpn.equals("") || !colSpn.equals("")) {
            if(rowSpn.equals("")) {
                rowSpn = "1";
            }
            if(colSpn.equals("")) {
                colSpn = "1";
            }
            span = new StringBuilder(" ").append(rowSpn).append("x").append(colSpn).toString();
        }
        return new StringBuilder("Cell [").append(rows.indexOf(row)).append(",").append(cells.indexOf(modelElem)).append(span)
                .append(']').toString();
    }

    public String getText(IMFElement modelElem, IResource resource) {
        return getText(modelElem);
    }

    public final Image getImage(IMFElement modelElem) {
        return com.cyderex.ide.ui.viewers.WebMLTreePresentation.INSTANCE.getImage(modelElem);
    }

    public CellTreePresentation() {
    }
}
