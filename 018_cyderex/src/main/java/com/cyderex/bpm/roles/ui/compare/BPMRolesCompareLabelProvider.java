/*
 * Supplies images and labels for roles model elements in the compare view by delegating each
 * lookup to the shared BPMRolesElementLabelProvider instance or its static helpers, and keeps no
 * state of its own.
 */
package com.cyderex.bpm.roles.ui.compare;

import com.cyderex.bpm.roles.ui.viewers.BPMRolesElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareLabelProvider;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;

/**
 * A {@link IMFCompareLabelProvider} implementation.
 */
public final class BPMRolesCompareLabelProvider implements
		IMFCompareLabelProvider {

	/**
	 * Create an instance of {@link BPMRolesCompareLabelProvider}.
	 */
	protected BPMRolesCompareLabelProvider() {
		super();
	}

	public Image getImage(IMFElement elem, IProject proj) {
		// This test passes for any non-null element, so only a null element reaches the null
		// return.
		if (elem instanceof IMFElement) {
			return BPMRolesElementLabelProvider.INSTANCE
					.getGenericImage(elem.getPublicType());
		}
		return null;
	}

	public String getText(IMFElement elem, IProject proj) {
		return BPMRolesElementLabelProvider.INSTANCE.getText(elem, proj);
	}

	public String getTextByIdRef(IMFRootElement modelRoot, String idRef,
			IProject proj) {
		// The id is resolved against the given model root; when no element matches, the raw idRef
		// itself becomes the label, so unresolved references still show something readable.
		IMFElement res = modelRoot.getElementById(idRef);
		if (res != null) {
			return BPMRolesElementLabelProvider.INSTANCE.getText(res, proj);
		} else {
			return idRef;
		}
	}

	public String getGenericText(Class<? extends IMFElement> clazz) {
		return BPMRolesElementLabelProvider.getGenericText(clazz);
	}

	public String getIdRefsValueAsText(IMFRootElement rootElem, String value,
			IProject proj) {
		return BPMRolesElementLabelProvider.getIdRefsValueAsText(rootElem,
				value, proj);
	}

}
