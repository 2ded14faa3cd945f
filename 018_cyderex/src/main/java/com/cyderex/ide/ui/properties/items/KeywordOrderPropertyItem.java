/*
 * Orders the keyword link parameters of an element, handing the base order item an XPath that
 * selects LinkParameter children whose keyword flag is 'true'. refresh sets the dialog prompt from
 * the element's label before delegating, then can disable the item based on a preference.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

public final class KeywordOrderPropertyItem extends AbstractOrderPropertyItem
{
   public KeywordOrderPropertyItem(int externalEditorsCount)
   {
      super("keywordOrder", "Keyword Order", "Keyword Order",
            "LinkParameter[string(@keyword) = 'true']",
            externalEditorsCount);
   }
   
   public boolean isValidElement(IMFElement element)
   {
      return element instanceof ILinkParameter;
   }

   public void refresh(List<IMFElement> models, IMFElement element,
         IMFElement commonParent, Object data)
   {
      setDescriptionDialog("Choose keyword order for '"
            + WebMLElementLabelProvider.INSTANCE.getText(element) + "':");
      super.refresh(models, element, commonParent, data);
      // Runs after super.refresh so it overrides the enabled state just computed; the item is
      // turned off while the MODELING_SHOW_URL_KEYWORDS preference is false.
      if (isEnabled()
            && !WRUIPlugin.getDefault().getPreferenceStore()
                  .getBoolean("MODELING_SHOW_URL_KEYWORDS"))
      {
         setEnabled(false);
      }
   }
}
