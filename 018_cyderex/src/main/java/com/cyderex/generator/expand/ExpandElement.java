/*
 * Element view used during expansion that exposes its context and local step, whether it is
 * virtual, and its parent pointer and child pointers.
 */
package com.cyderex.generator.expand;

import java.util.List;

import org.dom4j.Element;

public interface ExpandElement extends Element {

	ExpandDocument getDocument();
	
	/**
	 * Retrieves the original "apparent parent" of this element
	 */
	ExpandElement getParent();
	
	ContextStep getLocalContext();
	
	Context getContext();
	
	ExpandElement getContextRoot();
	
	boolean isVirtual();
	
	Pointer getParentPointer();
	
	List<? extends Pointer> getChildPointers();
}
