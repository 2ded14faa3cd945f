/*
 * Maps each explorer element to a sort category number: workspace projects by their kind, model
 * files by directory or extension, style group nodes, workspace resources, working-set nodes and
 * the project groups of WRExplorerContentProvider, which carry their own category. An element that
 * matches none of the checks gets 0.
 */
package com.cyderex.ide.ui.explorer.views;

import com.cyderex.commons.mf.ui.explorer.views.MFExplorerComparator;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;
import com.cyderex.commons.mf.ui.explorer.views.OtherWorkingSetGroupNode;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.ui.viewers.ElementLayoutGroupNode;
import com.cyderex.ide.styles.ui.viewers.HelpersGroupNode;
import com.cyderex.ide.styles.ui.viewers.StylePageGroupNode;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IWorkingSet;

/**
 * A sorter for the explorer.
 */
public class WRExplorerComparator extends MFExplorerComparator {

	/**
	 * Constructs the sorter for the specified explorer.
	 * 
	 * @param explorerView
	 *            The explorer view
	 */
	public WRExplorerComparator(MFExplorerView explorerView) {
		super(explorerView);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyderex.commons.mf.ui.explorer.views.MFExplorerComparator#category(java.lang.Object)
	 */
	public int category(Object element) {
		// Project categories
		if (element instanceof IProject) {
			// The kind checks run in this order, so a project that matches more than one kind
			// takes the first: web 10, style 20, units 30, then open non-CydeRex projects 40.
			IProject project = (IProject) element;
			if (WRExplorerHelper.isWebProject(project)) {
				return 10;
			} else if (WRExplorerHelper.isStyleProject(project)) {
				return 20;
			} else if (WRExplorerHelper.isUnitsProject(project)) {
				return 30;
			} else if (project.isOpen()
					&& (!WRExplorerHelper.isCydeRexProject(project))) {
				return 40;
			}
			// This covers closed projects and open CydeRex projects of any other kind, and puts
			// them after every other project category.
			return 50;
		} else if (element instanceof IStyleProject)
			return 20;
		else if (element instanceof IUnitProject)
			return 30;

		// Web model categories
		if (element instanceof File) {
			File file = (File) element;
			// Directories rank first (10). For plain files the name suffix picks the rank:
			// "home.template" gives 20, "home.page" gives 30, and "Layout.xml" falls through to
			// 40.
			if (file.isDirectory()) {
				return 10;
			}
			String name = file.getName();
			if (name.endsWith(".template")) {
				return 20;
			}
			if (name.endsWith(".page")) {
				return 30;
			}
			return 40;
		} else if (element instanceof ElementLayoutGroupNode) {
			// The style group nodes reuse the file ranks, so they mix with files: layout groups
			// with templates (20), page groups with pages (30), helpers with other files (40).
			return 20;
		} else if (element instanceof StylePageGroupNode) {
			return 30;
		} else if (element instanceof HelpersGroupNode) {
			return 40;
		}

		// CydeRex categories
		if (element instanceof IFile)
			return 50;
		else if (element instanceof IFolder)
			return 10;
		else if (element instanceof IWorkingSet)
			return 10;
		else if (element instanceof OtherWorkingSetGroupNode)
			return 20;
		else if (element instanceof WorkingSetGroupNode)
			return 30;
		else if (element instanceof WRExplorerContentProvider.WebRationProjectsGroup)
			return ((WRExplorerContentProvider.WebRationProjectsGroup) element).category;

		// An element that matches no check gets 0 and so comes before every element with a
		// category.
		return 0;
	}
}
