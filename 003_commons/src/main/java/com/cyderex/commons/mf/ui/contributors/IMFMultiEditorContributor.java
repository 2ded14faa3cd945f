package com.cyderex.commons.mf.ui.contributors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.contributors.IMFExecutableExtension;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

public interface IMFMultiEditorContributor extends IMFExecutableExtension {
  public static final String CONTRIBUTOR_NAME = "MFMultiEditorContributor";
  
  /**
   * The declared PartInitException lets this step fail the editor's initialization.
   */
  void preInit(IEditorSite site, IEditorInput input) throws PartInitException;

  boolean contributeTo(String preferredModelId);
  
  /**
   * Computes the graph editor path for the given element.
   * @param element
   * @return the graph editor path
   */
  String computeGraphEditorPath(IMFElement element);

  /**
   * Counterpart of computeGraphEditorPath that yields the path for the editor input.
   */
  String computeGraphEditorInputPath(IMFElement element);
}
