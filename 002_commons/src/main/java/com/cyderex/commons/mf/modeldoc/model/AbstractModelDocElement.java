/*
 * Base for documentation elements, holding the context passed in at construction for subclasses
 * and callers.
 */
package com.cyderex.commons.mf.modeldoc.model;

import com.cyderex.commons.mf.modeldoc.IModelDocContext;

public abstract class AbstractModelDocElement implements IModelDocElement {
	public final IModelDocContext modelDocContext;

	protected AbstractModelDocElement(IModelDocContext modelDocContext) {
		this.modelDocContext = modelDocContext;
	}
}
