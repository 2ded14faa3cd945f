package com.cyderex.commons.mf;

import java.util.Set;

/**
 * <code>IMFElementDelta</code> interface provides a mechanism to notify clients about changes 
 * to a model element.
 */
public interface IMFElementDelta {
	/**
	 * Flag that means that there is no change
	 */
	public static final int NOOP = 0;
	
	/**
	 * Flag that means that the element has been added
	 */
	public static final int ADDED = 1;
	
	/**
	 * Flag that means that the element has been removed
	 */
	public static final int REMOVED = 16;
	
	/**
	 * Flag that means that the element has been changed
	 */
	public static final int CHANGED = 256;
	
	/**
	 * Flag that means that the relative position of the element within the parent has been changed
	 */
	public static final int REORDERED = 1024 << 2;
	
	/**
	 * Method for retrieving the input {@link IMFElement} of this delta. 
	 * 
	 * @return the model element of this delta
	 */
	public IMFElement getElement();
	
	/**
	 * Root element that holds the element this delta describes.
	 */
	public IMFRootElement getRootElement();
	
	/**
	 * Method for retrieving the old parent element of the model element modified
	 * during the change that is notified by this delta.
	 * 
	 * @return the model element that was the parent of this element (if any)
	 */
	public IMFElement getOldParentElement();
	
	/**
	 * Method for retrieving the cumulative kinds of change of the model element. 
	 * 
	 * @return a kind that may represent a combination of several type of change, 
	 * according to the flags of this file.
	 */
	public int getKinds();

	/**
	 * Method for retrieving the set of names of attributes that are changed. 
	 * 
	 * @return a set containing the names of the attributes that are changed 
	 */
	public Set<String> getChangedAttributeNames();
	
	/**
	 * Method for retrieving whether the attribute is changed by its name. 
	 * 
	 * @return true if the attribute is changed; false otherwise
	 */
	public boolean isAttributeChanged(final String attributeName);
	
	/**
	 * Method for retrieving whether the text of the element is changed. 
	 * 
	 * @return true if the text of the element has been changed; false if it is not changed
	 */
	public boolean isTextChanged();
	
	/**
	 * Retrieve the old value of a changed attribute.
	 * 
	 * @param attributeName
	 *            the name of the attribute to retrieve the old value
	 * @return the old value of the specified attribute
	 */
	public String getOldAttributeValue(final String attributeName);
}
