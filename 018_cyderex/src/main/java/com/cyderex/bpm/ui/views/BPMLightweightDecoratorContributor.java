/*
 * Gives folder images to Business Modeling projects. Folders directly under the project named
 * GlobalTasks, BusinessObjects, Processes or Signals each get their own image. A folder whose
 * parent folder is named Processes and whose own name starts with "v" gets the version image. Any
 * other resource, a null resource, or a resource outside such a project gets null.
 */
package com.cyderex.bpm.ui.views;

import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.BusinessModelingNature;
import com.cyderex.commons.mf.contributors.AbstractMFExecutableExtension;
import com.cyderex.commons.mf.ui.contributors.IMFLightweightDecoratorContributor;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;

public class BPMLightweightDecoratorContributor extends AbstractMFExecutableExtension implements IMFLightweightDecoratorContributor {

	public BPMLightweightDecoratorContributor() {
		super(0);
	}

	@Override
	public ImageDescriptor getImageDescriptor(IResource resource) {
		if (resource == null) {
			return null;
		}
		if (!BusinessModelingNature.isBusinessModelingProject(resource.getProject())) {
			return null;
		}
		if (resource instanceof IFolder) {
			// Only top-level folders are matched by name, so a "Signals" folder nested deeper gets
			// no image.
			if (resource.getParent() instanceof IProject) {
				String name = resource.getName();
				if ("GlobalTasks".equals(name)) {
					return BPMImages.getDescriptor(BPMImages.Key.GLOBAL_TASKS_FOLDER);
				} else if ("BusinessObjects".equals(name)) {
					return BPMImages.getDescriptor(BPMImages.Key.BUSINESS_OBJECTS_FOLDER);
				} else if ("Processes".equals(name)) {
					return BPMImages.getDescriptor(BPMImages.Key.PROCESSES_FOLDER);
				} else if ("Signals".equals(name)) {
					return BPMImages.getDescriptor(BPMImages.Key.SIGNALS_FOLDER);
				}
			} else if (resource.getParent() instanceof IFolder && "Processes".equals(resource.getParent().getName()) && resource.getName().startsWith("v")) {
				return BPMImages.getDescriptor(BPMImages.Key.VERSION_FOLDER);
			}
		}
		return null;
	}

}
