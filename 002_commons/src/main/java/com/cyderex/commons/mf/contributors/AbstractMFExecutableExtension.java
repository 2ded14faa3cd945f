/*
 * Base for prioritized extensions: the subclass constructor fixes the priority, getPriority cannot
 * be overridden, and extension configuration data is ignored.
 */
package com.cyderex.commons.mf.contributors;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public abstract class AbstractMFExecutableExtension implements
		IMFExecutableExtension {
	/**
	 * Set once by the subclass constructor.
	 */
	private final int priority;

	protected AbstractMFExecutableExtension(int priority) {
		this.priority = priority;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.contributors.IMFExecutableExtension#getPriority()
	 */
	public final int getPriority() {
		return this.priority;
	}
	
	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		// do nothing
	}
	
	

}
