/*
 * The filter's flag picks one side of a split. With layout true (the default), it accepts pages
 * and master pages inside a site view and layout-prefixed elements there. With false, it accepts
 * exactly the other elements.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISiteView;

public class WebMLElementLayoutXMLPropertySectionFilter extends WebMLBulkPropertySectionFilter {

   private boolean layout;

   public WebMLElementLayoutXMLPropertySectionFilter() {
      this(true);
   }
   
   public WebMLElementLayoutXMLPropertySectionFilter(boolean layout) {
      this.layout = layout;
   }
   
   @Override
   public final boolean evaluateModel(IMFElement model) {
      // The container is the model itself, or its ancestor, that sits directly under WebModel.
      IMFElement container = model.selectSingleElement("ancestor-or-self::*[parent::WebModel]");
      if (container instanceof ISiteView && (model instanceof IPage || model instanceof IMasterPage)) {
         return layout;
      }
      if ((container instanceof ISiteView && model.getQName().getNamespacePrefix().equals("layout")) == layout) {
         return true;
      }
      return false;
   }
   
}
