/*
 * Narrows the explorer tree further, on top of the base filter's checks, while the BPM perspective
 * is active. At the top level it hides working sets, group nodes, custom nodes and
 * business-modeling resources that would show no visible child. It hides other element types
 * outright, while closed projects pass this extra check.
 */
package com.cyderex.bpm.ui.explorer.views;

import com.cyderex.bpm.ui.BusinessModelingNature;
import com.cyderex.bpm.ui.explorer.views.BPMExplorerContentProvider.BPMExplorerCustomNode;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerFilter;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;
import com.cyderex.commons.mf.ui.explorer.views.OtherWorkingSetGroupNode;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IWorkingSet;

public class BPMExplorerFilter extends MFExplorerFilter {

	public BPMExplorerFilter(MFExplorerView explorerView) {
		super(explorerView);
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		boolean res = super.select(viewer, parentElement, element);
		if (!res) {
			return false;
		}
		// Outside that perspective only the base filter's answer counts.
		if ("com.cyderex.bpm.ui.BPMPerspective".equals(MFUIPlugin.getPerspectiveId())) {
			res = filter((TreeViewer)viewer, parentElement, element);
		}
		return res;
	}

	/**
	 * Only elements whose parent is the viewer input are tested for children. Each child is
	 * checked with the element as its parent, so the recursion stops one level down and judges
	 * children by type alone. Example: a working set with three children, two of them files
	 * outside a business-modeling project, keeps size 1 and stays visible.
	 */
	private boolean filter(TreeViewer viewer, Object parentElement, Object element) {
		// Closed projects are accepted before the type checks below.
		if (element instanceof IProject && !((IProject)element).isOpen()) {
			return true;
		}
		if (element instanceof IWorkingSet ||
			element instanceof OtherWorkingSetGroupNode ||
			element instanceof BPMExplorerCustomNode ||
			(element instanceof IResource && (BusinessModelingNature.isBusinessModelingProject(((IResource)element).getProject())))) {
			if (viewer.getInput() == parentElement) {
				Object[] children = ((ITreeContentProvider)viewer.getContentProvider()).getChildren(element);
				int size = children != null ? children.length : 0;
				if (children != null) {
					for (Object child : children) {
						if (!filter(viewer, element, child)) {
							--size;
						}
					}
				}
				if (size > 0) {
					return true;
				}
				return false;
			}
			return true;
		}		
		return false;
	}
}
