package com.cyderex.commons.mf.ui.core.resources;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Abstract builder participant, used when a file is built outside automatic 
 * workspace builders.
 *
 */
public abstract class ExtraBuilder implements IBuildParticipant {

	/**
	 * The workspace project where the builder operates.
	 */
	protected final IProject project;
    
    /**
     * Constructor. 
	 * @param project the project where the builder operates.
     */
	protected ExtraBuilder(IProject project) {
		// Build and clean are left to subclasses; the source file tells callers what this builder
		// reads from.
		this.project = project;
	}
	
	/**
	 * Returns the resource the builder uses to build the output files.
	 * 
	 * @return the resource the builder uses to build the output files.
	 */
	public abstract IFile getSourceFile();

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.IBuildParticipant#clean(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public abstract void clean(IProgressMonitor monitor);

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.IBuildParticipant#build(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public abstract void build(IProgressMonitor monitor);

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.IBuildParticipant#getRequiredResources()
	 */
	public Collection<String> getRequiredResources() {
		// null by default, meaning no required resources. Callers must accept null as well as an
		// empty collection.
		return null;
	}

}
