/*
 * Shows one "Rendering" combo for a gateway node. The combo is enabled only for an exclusive
 * gateway whose execution attribute is "userExecution". refresh loads the combo from the model
 * first, then fixes its enablement, and finally fills in "Normal" when the attribute is empty.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class ExclusiveGatewayPublishPropertySection extends AbstractBPMNodePropertySection {
    private ComboPropertyItem publishItem;
  
    @Override
    public void createControls(Composite aParent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
      super.createControls(aParent, aTabbedPropertySheetPage);
      Composite composite = getWidgetHelper().createMainGridComposite(aParent);
  
      // Zero is passed to both the combo and the comment row.
      int externalEditorsCount = 0;
      
      publishItem = new ComboPropertyItem("rendering", "Rendering", externalEditorsCount, false);
      publishItem.createControls(composite, this);
      // The stored values "Normal" and "Buttons" pair by position with the shown labels
      // "Selection" and "Button".
      publishItem.setItems(new String[]{"Normal","Buttons"}, new String[]{"Selection","Button"}, "", "", "");
      appendShowCommentItem(composite, externalEditorsCount);
    }
  
    protected void refresh(List<IMFElement> aModelList, IMFElement aModel, IMFElement aCommonParent, boolean isEditableProject, IMFRootElement aRootElement, IProject[] referencedProjects) {

      super.refresh(aModelList, aModel, null);
      String execution =(aModel!=null)?aModel.valueOf("@execution"):"";
      
      boolean userTask = "userExecution".equals(execution);
      
      publishItem.refresh(aModelList, aModel, aCommonParent, null);
      // Both conditions must hold. For example, an ExclusiveGateway element with execution
      // "userExecution" enables the combo, while the same element with any other execution
      // disables it.
      if("ExclusiveGateway".equals(aModel.getQName().getName()) && userTask){
    	  publishItem.setEnabled(true);
      }else{
    	  publishItem.setEnabled(false);
    	  
      }
      // This runs after the item refresh, so an empty or missing rendering attribute displays
      // "Normal" in the combo.
      if(StringUtils.isEmpty(aModel.valueOf("@rendering"))){
    	  publishItem.setText("Normal");
      }
  	}
}
