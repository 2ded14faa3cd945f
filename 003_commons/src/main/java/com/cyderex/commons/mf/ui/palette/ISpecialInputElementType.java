package com.cyderex.commons.mf.ui.palette;

import com.cyderex.commons.mf.IMFElement;

/**
 * This interface represent a special type of an input element {@link IMFElement}.
 * It's a wrapper of a simple public interface type, and can be extended in order to add
 * logic or properties to the IMFElement wrapped interface.
 */
public interface ISpecialInputElementType {
	
	/**
	 * This method returns the wrapped interface of the IMFElement.
	 */
	public Class<? extends IMFElement> getPublicType();
}
