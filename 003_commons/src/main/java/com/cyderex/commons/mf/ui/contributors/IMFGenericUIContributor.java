package com.cyderex.commons.mf.ui.contributors;

import com.cyderex.commons.mf.contributors.IMFExecutableExtension;

import org.eclipse.core.runtime.IAdaptable;

/**
 * An {@link IMFGenericUIContributor} is a generic User Interface contributor
 * 
 */
public interface IMFGenericUIContributor extends IMFExecutableExtension, IAdaptable {

  /**
   * The contributor name
   */
  public static final String CONTRIBUTOR_NAME = "MFGenericUIContributor";
}
