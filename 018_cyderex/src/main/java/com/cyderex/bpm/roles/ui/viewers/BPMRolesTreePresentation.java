package com.cyderex.bpm.roles.ui.viewers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.AbstractTreeNodePresentation;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;

/**
 * The implementation of the presentation used to label the nodes of the tree used
 * in the outline page. 
 * 
 */
public final class BPMRolesTreePresentation extends
		AbstractTreeNodePresentation {

	/**
	 * The unique instance of this object.
	 */
	public static final BPMRolesTreePresentation INSTANCE = new BPMRolesTreePresentation();

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.IMFTreeNodePresentation#getText(com.cyderex.commons.mf.IMFElement)
	 */
	public final String getText(IMFElement modelElem) {
		// If the file cannot be resolved, the exception is logged and the resource stays null.
		// This is harmless because the label does not depend on it.
		IResource resource = null;
		try {
			resource = MFPlugin.getDefault().getFileByMainElement(modelElem,
					true);
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.roles.ui");
		}
		return getText(modelElem, resource);
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.IMFTreeNodePresentation#getText(com.cyderex.commons.mf.IMFElement, org.eclipse.core.resources.IResource)
	 */
	public final String getText(IMFElement modelElem, IResource resource) {
		// The resource is ignored, so the label is the same whether or not the element lives in a
		// workspace file.
		return BPMRolesElementLabelProvider.INSTANCE.getText(modelElem);
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.IMFTreeNodePresentation#getImage(com.cyderex.commons.mf.IMFElement)
	 */
	public final Image getImage(IMFElement modelElem) {
		return BPMRolesElementLabelProvider.INSTANCE.getImage(modelElem);
	}
}
