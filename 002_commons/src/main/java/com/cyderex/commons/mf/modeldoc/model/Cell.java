/*
 * Renders one table cell as a "Cell" element that carries its column key and holds the contents
 * AbstractContainer appends; an empty cell yields null so the enclosing row can skip it.
 */
package com.cyderex.commons.mf.modeldoc.model;

import com.cyderex.commons.mf.modeldoc.IModelDocContext;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class Cell extends AbstractContainer {

	/************************************************************************************************/
	public final String columnKey;

	/************************************************************************************************/
	public Cell(String columnKey, String className, IModelDocContext modelDocContext) {
		super(className, modelDocContext);
		this.columnKey = StringUtils.defaultString(columnKey);
	}

	/******************************************************************************************/
	@Override
	public final Element createElement() {
		Element cell = DocumentHelper.createElement("Cell");
		cell.addAttribute("columnKey", columnKey);

		boolean something = false;
		something = appendContents(cell);

		// Null tells Card.Row that this column has nothing to show in this row.
		if (!something) {
			return null;
		}
		return cell;
	}

}
