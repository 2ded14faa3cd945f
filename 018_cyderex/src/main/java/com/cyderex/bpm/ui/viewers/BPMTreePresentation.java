/*
 * Presents BPM model elements in diagram trees by passing text and image requests to the shared
 * BPMElementLabelProvider.
 */
package com.cyderex.bpm.ui.viewers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AbstractTreeNodePresentation;

import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;

/**
 * An <code>IMFTreeNodePresentation</code> to be used in bpm diagram trees
 *
 */
public final class BPMTreePresentation extends AbstractTreeNodePresentation {
	public static final BPMTreePresentation INSTANCE = new BPMTreePresentation();

	public final String getText(IMFElement modelElem) {
		return BPMElementLabelProvider.INSTANCE.getText(modelElem);
	}
	
	/**
	 * The resource argument is ignored; the text depends only on the element.
	 */
	public String getText(IMFElement modelElem, IResource resource) {
		return getText(modelElem);
	}

	public final Image getImage(IMFElement modelElem) {
		return BPMElementLabelProvider.INSTANCE.getImage(modelElem);
	}
}
