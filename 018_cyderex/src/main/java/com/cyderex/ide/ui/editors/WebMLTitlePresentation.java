/*
 * Supplies the editor title image and text for a model element by passing both requests to the
 * shared WebML label provider instance.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFTitlePresentation;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.swt.graphics.Image;

public class WebMLTitlePresentation implements IMFTitlePresentation {

	public Image getImage(IMFElement modelElem) {
		return WebMLElementLabelProvider.INSTANCE.getImage(modelElem);
	}

	public String getText(IMFElement modelElem) {
		return WebMLElementLabelProvider.INSTANCE.getText(modelElem);
	}

}
