/*
 * Supplies tree labels and icons for the BPM explorer. In business-modeling projects it strips the
 * extension from model files kept in their expected folders and gives two top-level folders spaced
 * names. Working sets, group nodes, java.io.File entries and custom nodes are named from their own
 * data, other resources use the workbench label provider, and anything else goes to the base
 * class. Icons follow the same split by element type.
 */
package com.cyderex.bpm.ui.explorer.views;

import com.cyderex.bpm.ui.BusinessModelingNature;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerLabelProvider;
import com.cyderex.commons.mf.ui.explorer.views.OtherWorkingSetGroupNode;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;

public class BPMExplorerLabelProvider extends MFExplorerLabelProvider {

	public BPMExplorerLabelProvider(AdornmentElementsProvider adornmentElementsProvider) {
		super(adornmentElementsProvider);
	}

	@Override
	public String getText(Object element) {
		// A file that matches none of the cases below falls through to the IResource branch
		// further down and gets its workbench label.
		if (element instanceof IFile) {
			IFile file = (IFile)element;
			IProject project = file.getProject();
			IResource parent = file.getParent();
			if (BusinessModelingNature.isBusinessModelingProject(project)) {
				String name = file.getName();
				// Only a Roles.rl directly under the project is shortened, e.g. Roles.rl becomes
				// Roles; substringBeforeLast cuts at the last dot only.
				if ("Roles.rl".equals(name) && parent == project) {
					return StringUtils.substringBeforeLast(name, ".");					
				} else if (parent instanceof IFolder && project == parent.getParent()) {
					if ("Processes".equals(parent.getName()) && name.endsWith(".bpm")) {
						return StringUtils.substringBeforeLast(name, ".");
					} else if ("BusinessObjects".equals(parent.getName()) && name.endsWith(".bo")) {
						return StringUtils.substringBeforeLast(name, ".");
					} else if ("GlobalTasks".equals(parent.getName()) && name.endsWith(".gt")) {
						return StringUtils.substringBeforeLast(name, ".");
					} else if ("Signals".equals(parent.getName()) && name.endsWith(".signal")) {
						return StringUtils.substringBeforeLast(name, ".");
					}
				} else if (parent instanceof IFolder && parent.getParent() instanceof IFolder && 
					parent.getParent().getParent() == project &&
					"Processes".equals(parent.getParent().getName()) && name.endsWith(".bpm")) {
					// Reached for a .bpm file one subfolder inside Processes, e.g.
					// Processes/Sales/Order.bpm shows as Order; files nested deeper are not
					// shortened here.
					return StringUtils.substringBeforeLast(name, ".");
				}
			}
			
		} 
		if (element instanceof OtherWorkingSetGroupNode) {
			return element.toString();
		}
		if (element instanceof IWorkingSet) {
			return ((IWorkingSet)element).getName();
		}
		if (element instanceof IResource) {
			if (element instanceof IFolder) {
				IFolder folder = (IFolder)element;
				IProject project = folder.getProject();
				IResource parent = folder.getParent();
				// Only folders directly under the project are renamed; a nested folder called
				// BusinessObjects keeps its workbench label.
				if (project == parent) {
					String name = folder.getName();
					if ("BusinessObjects".equals(name)) {
						return "Business Objects";
					} else if ("GlobalTasks".equals(name)) {
						return "Global Tasks";
					}
					
				} 
			}
			// IFile elements not shortened above also end up here.
			return getWorkbenchLabelProvider().getText(element);
		}
		if (element instanceof File) {
			return ((File)element).getName();
		}
		if (element instanceof BPMExplorerContentProvider.BPMExplorerCustomNode) {
			return ((BPMExplorerContentProvider.BPMExplorerCustomNode)element).getText();
		}
		return super.getText(element);
	}

	/**
	 * Picks an icon by element type; IProject is tested before the general IResource case, and an
	 * element matching no branch gets null, i.e. no icon.
	 */
	@Override
	protected Image computeImage(Object element) {
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		if (element instanceof IWorkingSet || element instanceof OtherWorkingSetGroupNode) {
			return MFImages.get(MFImages.Key.SHOW_WORKING_SETS);
		} else if (element instanceof IProject) {
			return getWorkbenchLabelProvider().getImage(element);			
		} else if (element instanceof File) {
			File file = (File)element;
			// Directories and regular java.io.File entries get the workbench's shared folder and
			// file icons.
			if (file.isDirectory()) {
				return sharedImages.getImage(ISharedImages.IMG_OBJ_FOLDER);
			} else {
				return sharedImages.getImage(ISharedImages.IMG_OBJ_FILE);
			}
		} else if (element instanceof IResource) {
			return getWorkbenchLabelProvider().getImage(element);
		} else if (element instanceof BPMExplorerContentProvider.BPMExplorerCustomNode) {
			return ((BPMExplorerContentProvider.BPMExplorerCustomNode)element).getImage();
		}
		return null;
	}

}
