/*
 * Link from a source element to a pointed element, with context steps.
 */
package com.cyderex.generator.expand;

public interface Pointer {
	
	RealElement getSourceElement();
	
	RealElement getPointedElement();
	
	Context getContextSteps();

}
