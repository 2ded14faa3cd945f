package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

import org.eclipse.compare.IEditableContent;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.core.resources.IProject;

/**
 * The IMFBaseComparator interface is a general identifier used to indicate
 * whatever type of comparator involved in a compare
 */
public interface IMFBaseComparator extends IStructureComparator, ITypedElement, IEditableContent, IStreamContentAccessor {

	/**
	 * Returns the MFElement associated to this comparator
	 * @return
	 */
	IMFElement getElement();

	/**
	 * Associates the specified MFElement to this comparator
	 * @param elem
	 */
	void setElement(IMFElement elem, IProject project);
	
	/**
	 * Set together with the element through setElement.
	 */
	IProject getProject();
	
	/**
	 * AbstractBaseComparator casts this to IEditableContent when content is written or replaced.
	 */
	Object getInput();
	
	
	void setInput(Object input);
	
	
	/**
	 * The factory sets this flag before setElement, so it is already available when the identifier
	 * is computed.
	 */
	boolean isIgnoreWhiteSpace();
	void setIgnoreWhiteSpace(boolean ignoreWhiteSpace);

	/**
	 * Returns the identifier associated to this Object. The identifier could be
	 * a unique id associated to the MFElement if it exists or its index
	 * position respect to all the other MFNodeComparator children of a
	 * MF Element.
	 * 
	 * @return
	 */
	String getIdentifier();

	IMFCompareManager getCompareManager();

}
