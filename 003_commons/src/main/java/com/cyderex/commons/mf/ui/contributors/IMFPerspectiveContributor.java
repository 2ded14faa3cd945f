/*
 * Lets a contributor add new-wizard shortcuts and action sets to the perspective being laid out,
 * and put wizard ids to hide into a shared multimap keyed by wizard category id.
 */
package com.cyderex.commons.mf.ui.contributors;

import com.google.common.collect.SetMultimap;
import com.cyderex.commons.mf.contributors.IMFExecutableExtension;
import com.cyderex.commons.mf.ui.views.IDocumentationViewController;

import java.util.List;

public interface IMFPerspectiveContributor extends IMFExecutableExtension {
  public static final String CONTRIBUTOR_NAME = "MFPerspectiveContributor";

  public List<String> getNewWizardShortcutList(String currentPerspectiveId);
  public List<String> getActionSetList(String currentPerspectiveId);
  public void getInvalidWizardIds(SetMultimap<String, String> invalidWizardIds);
  public IDocumentationViewController getDocumentationViewController();
}
