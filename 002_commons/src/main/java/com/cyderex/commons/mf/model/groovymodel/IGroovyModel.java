package com.cyderex.commons.mf.model.groovymodel;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Mappings of Groovy sources inside Libraries
 *
 */
public interface IGroovyModel {

	/**
	 * The project whose Groovy library sources this model maps. Libraries can be looked up by
	 * source file or by simple name.
	 */
	IProject getProject();

	/**
	 * @return All, compilable, Libraries inside this module
	 */
	Collection<? extends ICodeUnit> getLibraries();

	/**
	 * @param sourceFile
	 * @return Library for a given source
	 */
	ICodeUnit getLibrary(IFile sourceFile);

	/**
	 *
	 * @return Library for the variable's simple name
	 */
	ICodeUnit getLibrary(String simpleName);

	/**
	 * @param libraryFile
	 * @return Library's name for a given file
	 */
	String getLibraryName(IFile libraryFile);

}
