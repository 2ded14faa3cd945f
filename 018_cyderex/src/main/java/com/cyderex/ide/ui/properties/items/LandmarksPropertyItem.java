/*
 * Orders landmark elements. The XPath selects pages, areas, and operation units, either direct or
 * inside an OperationGroup, whose landmark flag is 'true'. isValidElement accepts pages, areas and
 * operation units, and an alphabetic order button is offered.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

public final class LandmarksPropertyItem extends AbstractOrderPropertyItem
{
   public LandmarksPropertyItem(int externalEditorsCount)
   {
      super("landmarks", 
            "Landmarks", "Landmark",
            "(Page|Area|OperationUnits/*|OperationGroup/OperationUnits/*)[@landmark = 'true']",
            externalEditorsCount);
   }

   public boolean isValidElement(IMFElement element)
   {
      return element instanceof IPage || element instanceof IArea || element instanceof IOperationUnit;
   }

   /**
    * Turns on the base item's alphabetic order button for landmarks.
    */
   protected boolean enableAlphabeticOrderButton()
   {
      return true;
   }

   public void refresh(List<IMFElement> models, IMFElement element,
         IMFElement commonParent, Object data)
   {
      // The prompt is set before super.refresh so the base item works with the current element's
      // label.
      setDescriptionDialog("Choose landmark order for '"
            + WebMLElementLabelProvider.INSTANCE.getText(element) + "':");
      super.refresh(models, element, commonParent, data);
   }
}
