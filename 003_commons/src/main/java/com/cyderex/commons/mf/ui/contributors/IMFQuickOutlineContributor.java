/*
 * Names a contributor's model id and tells whether a given element is relevant to it.
 */
package com.cyderex.commons.mf.ui.contributors;

import com.cyderex.commons.mf.contributors.IMFExecutableExtension;

public interface IMFQuickOutlineContributor extends IMFExecutableExtension {
  public static final String CONTRIBUTOR_NAME = "MFQuickOutlineContributor";

  String getModelId();

  boolean isRelevant(Object element);
}
