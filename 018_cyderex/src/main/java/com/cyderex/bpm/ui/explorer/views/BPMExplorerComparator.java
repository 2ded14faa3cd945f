package com.cyderex.bpm.ui.explorer.views;

import com.cyderex.bpm.ui.BusinessModelingNature;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerComparator;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * Gives the fixed entries of business modeling projects and the custom nodes their own categories,
 * so they sort in a set order.
 */
public class BPMExplorerComparator extends MFExplorerComparator
{
	/**
	 * @param explorerView
	 */
	public BPMExplorerComparator(MFExplorerView explorerView)
	{
		super(explorerView);
	}

	/**
	 * @see com.cyderex.commons.mf.ui.explorer.views.MFExplorerComparator#category(java.lang.Object)
	 */
	@Override
	public int category(Object element)
	{
		// Get default category
		int cat = super.category(element);

		// Only direct children of a business modeling project get special categories; deeper
		// resources keep the default.
		if (element instanceof IResource)
		{
			// Get resource and its parent
			IResource res = (IResource) element;
			IResource parent = res.getParent();
			// If the given element is a resource and its parent is a business
			// modeling project
			if (parent instanceof IProject
					&& BusinessModelingNature.isBusinessModelingProject((IProject) parent))
			{
				// Resulting order: Processes 100, BusinessObjects 101, GlobalTasks 102, Signals
				// 103, Roles.rl 104.
				String name = res.getName();
				// Check if the given file is a role file
				if (res instanceof IFile && name.equals("Roles.rl"))
				{
					// Return a specific category
					return 104;
				}
				// Check if the given resource is one of the standard folders
				else if (res instanceof IFolder)
				{
					// Return a specific category
					if (name.equals("Processes"))
					{
						return 100;
					}
					if (name.equals("BusinessObjects"))
					{
						return 101;
					}
					if (name.equals("GlobalTasks"))
					{
						return 102;
					}
					if (name.equals("Signals"))
					{
						return 103;
					}
				}
			}
		} else if (element instanceof BPMExplorerContentProvider.BPMExplorerCustomNode)
		{
			// Manage custom contributions ordering them by their own category
			BPMExplorerContentProvider.BPMExplorerCustomNode node = (BPMExplorerContentProvider.BPMExplorerCustomNode) element;
			// Custom nodes start at 200 and keep their own order, e.g. category 3 sorts as 203.
			return 200 + node.getCategory();
		}
		return cat;
	}
}
