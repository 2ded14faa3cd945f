/*
 * Supplies the text and image of a tree node for a model element. Text comes from
 * WebMLElementLabelProvider and gets a prefix when LocalChangesCache reports local changes on the
 * element's file or a related folder. The one-argument getText first looks that file up through
 * MFPlugin. Failures in the lookup or in the change check are logged, and the node still gets its
 * plain label.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodePresentation;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.model.IWebProject;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;

public class WebMLTreePresentation implements IMFTreeNodePresentation {
	public static final WebMLTreePresentation INSTANCE = new WebMLTreePresentation();

	public final String getText(IMFElement modelElem) {
		IResource file = null;
		try {
			file = MFPlugin.getDefault().getFileByMainElement(modelElem,
					true);
		} catch (Throwable e) {
			// The file stays null here, so the overload below skips the change check and returns
			// the bare label.
			WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
		}
		return getText(modelElem, file);
	}

	/**
	 * Returns the label of <code>modelElem</code>, prefixed with "> " when
	 * <code>file</code> (or its related model folder) has local changes.
	 */
	public final String getText(IMFElement modelElem, IResource file) {
		String nodeDisplayName = WebMLElementLabelProvider.INSTANCE
				.getText(modelElem);
		try {
			if (file instanceof IFile) {
				// check changes
				IResource changeRoot = null;
				// Besides the file itself, a web project also checks the project's Model folder
				// and a Properties.wr file also checks its parent folder; other elements check
				// only their file.
				if (modelElem instanceof IWebProject) {
					changeRoot = file.getProject().getFolder("Model");
				} else if ("Properties.wr".equals(file.getName())) {
					changeRoot = ((IFile) file).getParent();
				}
				if (LocalChangesCache.getDefault().hasLocalChanges(file)
						|| LocalChangesCache.getDefault().hasLocalChanges(
								changeRoot)) {
					nodeDisplayName = "> " + nodeDisplayName;
				}
			}
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
		}
		return nodeDisplayName;
	}

	public Image getImage(IMFElement modelElem) {
		return WebMLElementLabelProvider.INSTANCE.getImage(modelElem);
	}
}
