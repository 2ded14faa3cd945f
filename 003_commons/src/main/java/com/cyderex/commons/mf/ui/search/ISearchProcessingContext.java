/*
 * Declares what a search step can read: the pattern strings derived from a SearchPatternData, plus
 * a file, a project and an IMFRootElement root.
 */
package com.cyderex.commons.mf.ui.search;

import com.cyderex.commons.mf.IMFRootElement;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public interface ISearchProcessingContext {

  public String[] getPatterns(SearchPatternData data);

  public IFile getFile();

  public IProject getProject();

  public IMFRootElement getRoot();

}
