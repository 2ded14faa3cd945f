package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.MFBulkPropertySectionFilter;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;

/**
 * Base filter for WebML property sections; accepts every model by default.
 */
public class WebMLBulkPropertySectionFilter extends
      MFBulkPropertySectionFilter {

   /**
    * Only delegates to the superclass behaviour.
    */
   @Override
   protected boolean areHomogeneous(IMFElement lastModel, IMFElement model,
         ISectionDescriptor descriptor) {
      return super.areHomogeneous(lastModel, model, descriptor);
   }

   /**
    * The section shows for the model whatever the section (subclasses test the model only).
    */
   @Override
   public final boolean evaluateModelForDescription(IMFElement model, ISectionDescriptor descriptor) {
      return evaluateModel(model);
   }

   /**
    * Subclasses narrow this. The base filter returns true for every model, even null.
    */
   public boolean evaluateModel(IMFElement model) {
      return true;
   }
}
