/*
 * Provides the editor title image and text from the shared BPM label provider, except that an
 * embedded process takes its title text from its parent element.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFTitlePresentation;

import org.eclipse.swt.graphics.Image;

public class BPMTitlePresentation implements IMFTitlePresentation {
	public Image getImage(IMFElement modelElem) {
		return BPMElementLabelProvider.INSTANCE.getImage(modelElem);
	}
	public String getText(IMFElement modelElem) {
		if (modelElem instanceof IEmbeddedProcess) {
			// Recurses, so nested embedded processes walk up to the nearest ancestor that is not
			// embedded.
			return getText(modelElem.getParentElement());
		}
	  return BPMElementLabelProvider.INSTANCE.getText(modelElem);
	}
}
