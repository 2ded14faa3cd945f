/*
 * Describes the classpath a script is edited against. It reports whether the script is runtime
 * code, the Java projects and script libraries in view, and the implied imports. It also looks up
 * one library by file or by name.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.model.groovymodel.ICodeUnit;

import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.IJavaProject;

public abstract interface IClasspathInfo
{
  public abstract boolean isRuntimeCode();

  public abstract IJavaProject[] getJavaProjects();

  public abstract ICodeUnit[] getScriptLibraries();

  public abstract ICodeUnit getScriptLibrary(IFile file);

  public abstract ICodeUnit getScriptLibrary(String name);

  public abstract Set<String> getImpliedImports();
}
