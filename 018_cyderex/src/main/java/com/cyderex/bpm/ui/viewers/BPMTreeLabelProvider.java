/*
 * Supplies tree labels and images. Version folders (folders whose names start with "v" inside a
 * folder named "Processes") get their own image. Other workspace resources go to a workbench label
 * provider, model elements go to BPMElementLabelProvider, and anything else falls back to the
 * default LabelProvider behaviour.
 */
package com.cyderex.bpm.ui.viewers;

import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.commons.mf.IMFElement;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class BPMTreeLabelProvider extends LabelProvider {
	
	private ILabelProvider delegate;

	public BPMTreeLabelProvider() {
		delegate = new WorkbenchLabelProvider();
	}

	@Override
	public String getText(Object element) {
		if (element instanceof IResource) {
			return delegate.getText(element);
		}
		if (element instanceof IMFElement) {
			return BPMElementLabelProvider.INSTANCE.getText(element);
		}
		return super.getText(element);
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof IFolder) {
			IFolder fold = (IFolder) element;
			// Checks only the parent's name, so a "Processes" folder at any depth qualifies. This
			// must run before the IResource branch because a folder is also a resource.
			if ("Processes".equals((fold.getParent().getName())) && fold.getName().startsWith("v")) {
				return BPMImages.get(BPMImages.Key.VERSION_FOLDER);
			}
		}
		
		if (element instanceof IResource) {
			return delegate.getImage(element);
		}
		if (element instanceof IMFElement) {
			return BPMElementLabelProvider.INSTANCE.getImage(element);
		}
		return super.getImage(element);
	}

}
