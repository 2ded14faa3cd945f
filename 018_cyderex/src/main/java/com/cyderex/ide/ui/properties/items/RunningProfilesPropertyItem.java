/*
 * An id-reference property item that offers the running profiles of the element's web project.
 * Whether several profiles can be chosen is fixed by the constructor flag, and it supplies its own
 * help context id.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.IWebMLElement;

import java.util.Collections;
import java.util.List;

public class RunningProfilesPropertyItem extends WebMLIdRefPropertyItem {

   /**
    * Returned by enableDialogMultiSelection whatever element is passed in.
    */
   private final boolean multiSelection;

   public RunningProfilesPropertyItem(String attrName, String labelText, boolean multiSelection, int externalEditorsCount) {
      super(attrName, labelText, "Choose the Running Profiles:", false, externalEditorsCount);
      this.multiSelection = multiSelection;
   }

   @Override
   protected String getHelpContextId() {
      return "com.cyderex.ide.ui.RunningProfilesSelectionDialog";
   }

   @Override
   protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
      IRunningProfiles runningProfiles = ((IWebMLElement) elem).getWebProject().getRunningProfiles();
      // A project without a running profiles element gives an empty list instead of null, so
      // callers need no null check.
      return runningProfiles != null ? runningProfiles.getRunningProfileList() : Collections.emptyList();
   }

   @Override
   public boolean enableDialogMultiSelection(IMFElement elem) {
      return multiSelection;
   }

   /**
    * Returns false for every element, unlike the hook it overrides.
    */
   protected boolean enableSorting() {
      return false;
   }

}
