package com.cyderex.commons.mf;

import org.dom4j.Element;

/**
 * Builder for complex element creation. 
 * <p>
 * It allows to define custom logic for the creation of the elements
 * it accepts.
 */
public interface IMFCustomConstructor {
	
	/**
	 * Method that check if the element passed can be managed by this custom builder
	 * 
	 * @param e the element to manage
	 * @return true if the element can be managed
	 */
	public boolean accept(Element e);
	
	/**
	 * Create the {@link IMFElement} from the element passed and its id. This 
	 * could be no the element itself but every other {@link IMFElement}
	 * created 
	 * 
	 * @param e the element to manage
	 * @param id the model element id
	 * @return the {@link IMFElement} created by this builder
	 */
	public IMFElement build(Element e, String id);

}
