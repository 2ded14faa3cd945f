/*
 * Describes one Groovy source unit: its file, its local and dot-separated qualified names, its
 * imported packages, and the variables and functions it declares.
 */
package com.cyderex.commons.mf.ui.groovymodel;

import java.util.Set;

import org.eclipse.core.resources.IFile;

public interface ICodeUnit {

	public final static String FILE_EXTENSION = "groovy";
	public final static String QUALIFIED_NAME_SEPARATOR = ".";

	public IFile getSourceFile();

	public String getLocalName();

	public String getQualifiedName();

	public Set<String> getImportedPackages();

	public Set<IVariable> getVariables();

	public Set<IFunction> getFunctions();

}
