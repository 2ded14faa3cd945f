/*
 * Supplies the images and texts that the business-object compare views show for model elements.
 * Every lookup is handed to the shared BPMBOElementLabelProvider instance or its static helpers,
 * so compare labels match the ones shown elsewhere for the same elements.
 */
package com.cyderex.bpm.bo.ui.compare;

import com.cyderex.bpm.bo.ui.viewers.BPMBOElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareLabelProvider;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;

public final class BPMBOCompareLabelProvider implements IMFCompareLabelProvider {

	protected BPMBOCompareLabelProvider() {
	};

	@Override
	public Image getImage(IMFElement element, IProject currentProject) {
		// The type test fails only for a null element, which yields no image; otherwise the image
		// depends solely on the element's public type, not on the project.
		if (element instanceof IMFElement)
			return BPMBOElementLabelProvider.INSTANCE.getGenericImage(element.getPublicType());
		return null;
	}

	@Override
	public String getText(IMFElement element, IProject currentProject) {
		return BPMBOElementLabelProvider.INSTANCE.getText(element, currentProject);
	}

	@Override
	public String getTextByIdRef(IMFRootElement rootElement, String idRef, IProject currentProject) {
		// When idRef does not resolve to an element of this root, the raw idRef string itself
		// becomes the label.
		IMFElement element = rootElement.getElementById(idRef);
		if (element != null) {
			return BPMBOElementLabelProvider.INSTANCE.getText(element, currentProject);
		}
		return idRef;
	}

	@Override
	public String getGenericText(Class<? extends IMFElement> publicType) {
		return BPMBOElementLabelProvider.getGenericText(publicType);
	}

	@Override
	public String getIdRefsValueAsText(IMFRootElement rootElem, String value, IProject modelProject) {
		return BPMBOElementLabelProvider.getIdRefsValueAsText(rootElem, value, modelProject);
	}



}
