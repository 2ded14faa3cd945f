/*
 * Read-only view of one script source file: its names, imported packages, variables and functions.
 */
package com.cyderex.commons.mf.model.groovymodel;

import java.util.Set;

import org.eclipse.core.resources.IFile;

public interface ICodeUnit {

	IFile getSourceFile();

	String getLocalName();

	String getQualifiedName();

	Set<String> getImportedPackages();

	Set<IVariable> getVariables();

	Set<IFunction> getFunctions();

}
