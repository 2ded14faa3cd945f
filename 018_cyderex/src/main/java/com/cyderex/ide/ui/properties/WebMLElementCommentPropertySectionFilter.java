/*
 * Accepts only IWebMLElement models for the comment section; null or any other model is rejected.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IWebMLElement;

public final class WebMLElementCommentPropertySectionFilter extends
      WebMLBulkPropertySectionFilter {

   @Override
   public boolean evaluateModel(IMFElement model) {
      return model instanceof IWebMLElement;
   }
   
}
