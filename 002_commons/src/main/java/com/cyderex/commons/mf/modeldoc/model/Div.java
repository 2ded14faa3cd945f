/*
 * A generic container rendered as a "Div" element that holds whatever contents were added, such as
 * titles. It drops out of the output by returning null when it has been disabled, or when it
 * rendered nothing and addAnyway is false.
 */
package com.cyderex.commons.mf.modeldoc.model;

import com.cyderex.commons.mf.modeldoc.IModelDocContext;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class Div extends AbstractContainer implements IDivContent {

	/********************************************************************************/
	public static final String TAG = "Div";

	/********************************************************************************/
	private final boolean addAnyway;
	/**
	 * Set only through setDisabledDiv; once true, the div renders nothing whatever its contents.
	 */
	private boolean disabled = false;

	/********************************************************************************/
	public Div(String className, boolean addAnyway, IModelDocContext modelDocContext) {
		super(className, modelDocContext);
		this.addAnyway = addAnyway;
	}

	/******************************************************************************************/
	public final Title createTitle(String title, String anchorName) {
		Title titleObject = new Title(title, anchorName, this.modelDocContext);
		addToContents(titleObject);
		return titleObject;
	}

	/********************************************************************************/
	@Override
	public final Element createElement() {
		if (disabled) {
			return null;
		}
		Element div = DocumentHelper.createElement(TAG);

		boolean something = false;
		something = appendContents(div);

		// addAnyway keeps an empty Div element in the output.
		if (!something && !addAnyway) {
			return null;
		}
		return div;
	}

	/********************************************************************************/
	public static final void setDisabledDiv(Object div) {
		// Objects that are not a Div, null included, are ignored.
		if (div instanceof Div) {
			((Div) div).disabled = true;
		}
	}
}
