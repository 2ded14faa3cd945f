/*
 * Fixed link from a source element to a pointed element with its context steps. All three values
 * are set once at construction and may be null.
 */
package com.cyderex.generator.expand;

final class PointerData implements Pointer {
	
	private final RealElement sourceElement;
	private final RealElement pointedElement;
	private final Context contextSteps;

	
	/**
	 * The second argument is stored as the pointed element.
	 */
	public PointerData(RealElement sourceElement, RealElement pointerElement,
			Context contextSteps) {
		this.sourceElement = sourceElement;
		this.pointedElement = pointerElement;
		this.contextSteps = contextSteps;
	}
	
	public RealElement getSourceElement() {
		return sourceElement;
	}

	public RealElement getPointedElement() {
		return pointedElement;
	}

	public Context getContextSteps() {
		return contextSteps;
	}
}
