/*
 * Opens a three-way compare editor on a left, a right and an ancestor resource that were handed in
 * beforehand, and falls back to the inherited compare behaviour when none were given. A caller
 * first passes the resources to setResourcesInfoEnabled, which keeps them only when all three are
 * set and the inherited enablement check accepts the selection. run then builds a configuration
 * with both sides editable and path labels, and opens an editor input whose differencer compares
 * the buffered left and right nodes against the ancestor node. The stored resources are cleared
 * after each run, so every run needs a new accepting call.
 */
package com.cyderex.commons.mf.ui.compare.actions;

import com.cyderex.commons.mf.ui.compare.MFStructureDiffViewer.CompareResourcesInfo;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.internal.BufferedResourceNode;
import org.eclipse.compare.internal.CompareAction;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ISelection;

/**
 * Compares a left and a right resource with their common ancestor. Unlike the plain compare action,
 * it knows which resource is the ancestor, so it asks nothing.
 */
public class MFThreeWayCompareAction extends CompareAction {

	/**
	 * Resources for the next run; null means run takes the inherited path.
	 */
	private CompareResourcesInfo resourcesInfo;

	/**
	 * Takes the resources to compare.
	 * 
	 * @return whether the three resources can be compared; the action runs only then
	 */
	public final boolean setResourcesInfoEnabled(ISelection selection, CompareResourcesInfo resourcesInfo) {
		// Cleared first, so a rejected call also drops resources kept by an earlier accepted call.
		this.resourcesInfo = null;
		if (resourcesInfo == null || resourcesInfo.left == null || resourcesInfo.right == null
				|| resourcesInfo.ancestor == null || !isEnabled(selection)) {
			return false;
		}
		this.resourcesInfo = resourcesInfo;
		return true;
	}

	@Override
	public void run(ISelection selection) {
		if (resourcesInfo == null) {
			// No three-way resources were set, so the inherited action runs on the selection
			// unchanged.
			super.run(selection);
			return;
		}
		CompareConfiguration configuration = new CompareConfiguration();
		// Both sides are editable; the edits reach the files through the buffered nodes committed
		// in saveChanges.
		configuration.setLeftEditable(true);
		configuration.setRightEditable(true);
		configuration.setLeftLabel(label(resourcesInfo.left));
		configuration.setRightLabel(label(resourcesInfo.right));
		configuration.setAncestorLabel(label(resourcesInfo.ancestor));
		CompareUI.openCompareEditorOnPage(new ThreeWayCompareInput(configuration, resourcesInfo), fWorkbenchPage);
		// Reset after opening, so a later run without a new setResourcesInfoEnabled call goes the
		// inherited way.
		resourcesInfo = null;
	}

	/**
	 * Workspace path without its leading separator, e.g. /proj/a.xml becomes proj/a.xml.
	 */
	private static String label(IResource resource) {
		return resource.getFullPath().makeRelative().toString();
	}

	private static final class ThreeWayCompareInput extends CompareEditorInput {
		private final BufferedResourceNode left;
		private final BufferedResourceNode right;
		private final ResourceNode ancestor;

		private ThreeWayCompareInput(CompareConfiguration configuration, CompareResourcesInfo resourcesInfo) {
			super(configuration);
			// Left and right are buffered nodes, so edits are held until saveChanges commits them;
			// the ancestor is only read and uses a plain node.
			this.left = new BufferedResourceNode(resourcesInfo.left);
			this.right = new BufferedResourceNode(resourcesInfo.right);
			this.ancestor = new ResourceNode(resourcesInfo.ancestor);
			setTitle(label(resourcesInfo.left) + " - " + label(resourcesInfo.right)); //$NON-NLS-1$
		}

		@Override
		protected Object prepareInput(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			// Three-way run: the true flag selects it, no data object is passed, and the ancestor
			// comes before left and right in the argument order.
			return new Differencer().findDifferences(true, monitor, null, ancestor, left, right);
		}

		@Override
		public void saveChanges(IProgressMonitor monitor) throws CoreException {
			// The inherited save runs first, then each buffered side commits its contents to its
			// resource.
			super.saveChanges(monitor);
			left.commit(monitor);
			right.commit(monitor);
		}
	}
}
