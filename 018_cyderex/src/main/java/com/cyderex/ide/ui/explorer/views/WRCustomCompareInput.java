/*
 * Meant to be used in order. isEnabled tests a selection, setSelection takes its two files,
 * initializeCompareConfiguration labels both sides and the title from them, and the compare
 * framework later calls prepareInput to find the differences. Both later steps need setSelection
 * first, since left and right start null.
 */
package com.cyderex.ide.ui.explorer.views;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Compares two files chosen in the explorer with each other (models go through the model
 * compare, found by their file type); the first selected file is the left side.
 */
public class WRCustomCompareInput extends CompareEditorInput {

	private IFile left;
	private IFile right;

	public WRCustomCompareInput(CompareConfiguration configuration) {
		super(configuration);
	}

	/**
	 * Two files of the same type.
	 */
	public static boolean isEnabled(IStructuredSelection selection) {
		if (selection.size() != 2) {
			return false;
		}
		Object[] elements = selection.toArray();
		IFile first = toFile(elements[0]);
		IFile second = toFile(elements[1]);
		// String.valueOf turns a missing extension into "null", so two files without an extension
		// count as the same type. "a.wr" with "b.wr" passes; "a.wr" with "b.xml" does not.
		return first != null && second != null && String.valueOf(first.getFileExtension()).equals(String.valueOf(second.getFileExtension()));
	}

	/**
	 * Makes no checks: the selection must be one that isEnabled accepted, or the fields may stay
	 * null or the array index may fail.
	 */
	public void setSelection(IStructuredSelection selection) {
		Object[] elements = selection.toArray();
		left = toFile(elements[0]);
		right = toFile(elements[1]);
	}

	public void initializeCompareConfiguration() {
		CompareConfiguration configuration = getCompareConfiguration();
		configuration.setLeftLabel(left.getFullPath().toString());
		configuration.setRightLabel(right.getFullPath().toString());
		configuration.setLeftEditable(true);
		configuration.setRightEditable(true);
		setTitle("Compare (" + left.getName() + " - " + right.getName() + ")");
	}

	@Override
	protected Object prepareInput(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// A two-way comparison: the three-way flag is false and the ancestor is null.
		return new Differencer().findDifferences(false, monitor, null, null, new ResourceNode(left), new ResourceNode(right));
	}

	private static IFile toFile(Object element) {
		if (element instanceof IFile) {
			return (IFile) element;
		}
		if (element instanceof IAdaptable) {
			return ((IAdaptable) element).getAdapter(IFile.class);
		}
		return null;
	}
}
