/*
 * Gives access to a project's Groovy library code units, which can be looked up by source file or
 * by name, together with the library path.
 */
package com.cyderex.commons.mf.ui.groovymodel;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

public interface IGroovyModel {
	public IProject getProject();
	public IPath getLibraryPath();
	public Collection<? extends ICodeUnit> getLibraries();
	public ICodeUnit getLibrary(IFile source);
	public ICodeUnit getLibrary(String name);
	public String getLibraryName(IFile source);
}
