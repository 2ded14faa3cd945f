/*
 * Supplies the images and text shown for model elements in the compare views; every lookup
 * receives the project, and the id-reference lookups also receive the model root along with the
 * reference string.
 */
package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;

/**
 * The MF label provider used in compare editor 
 *
 * @param <E>
 */
public interface IMFCompareLabelProvider<E extends IMFElement> extends IMFCompareGenericTextProvider {

	public Image getImage(E element, IProject project);

	public String getText(E element, IProject project);

	public String getTextByIdRef(IMFRootElement root, String idRef, IProject project);

	public String getIdRefsValueAsText(IMFRootElement root, String idRefs, IProject project);
}
