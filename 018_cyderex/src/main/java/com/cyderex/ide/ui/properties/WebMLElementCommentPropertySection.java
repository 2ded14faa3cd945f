/*
 * Comment property section for WebML elements. It takes descriptions from the shared
 * WRPropertyDescriptionHelper, reads the comment at the fixed "Comment" path under the root
 * element and treats the comment as an IComment.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.AbstractCommentPropertySection;
import com.cyderex.commons.mf.ui.properties.MFPropertyItemDescriptionProvider;
import com.cyderex.ide.model.IComment;

public final class WebMLElementCommentPropertySection extends
      AbstractCommentPropertySection {

   protected final MFPropertyItemDescriptionProvider getPropertyItemDescriptionProvider() {
      return WRPropertyDescriptionHelper.getDefault();
   }
   
   /**
    * Built from the runtime class name, giving
    * "com.cyderex.ide.ui.WebMLElementCommentPropertySection".
    */
   protected String getHelpContextId(IMFElement model) {
      return "com.cyderex.ide.ui." + getClass().getSimpleName();
   }
   
   @Override
   protected boolean valuateEditablePropertySection() {
      // Editable only when the base test passes and the section belongs to the viewer's model; the
      // second check is skipped once the first fails.
      if (!super.valuateEditablePropertySection())
         return false;
      return AbstractWebMLPropertySection.belongToViewerModel(this);
   }
   
   protected String computeCommentXPath(IMFRootElement rootElement) {
      return "Comment";
   }
   
   protected Class<? extends IMFElement> getPublicType() {
      return IComment.class;
   }

}
