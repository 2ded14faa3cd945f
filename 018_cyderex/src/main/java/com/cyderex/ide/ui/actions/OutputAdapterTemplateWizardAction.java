/*
 * Configures the shared adapter template wizard action for output transformation files. The base
 * class AbstractAdapterTemplateWizardAction takes its title, page descriptions, help ids, template
 * styles and unit attribute name from these overrides.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.wizards.AdapterTemplateWizard;

public class OutputAdapterTemplateWizardAction extends AbstractAdapterTemplateWizardAction {

   @Override
   protected boolean isAvailable(IUnit unit) {
      // The wizard is offered only for units whose qualified tag name is exactly
      // RequestResponseUnit; names differing only in case do not match.
      String tag = unit.getQName().getQualifiedName();
      return "RequestResponseUnit".equals(tag);
   }

   @Override
   protected String getTitle() {
      return "Output Adapter Template Wizard";
   }

   @Override
   protected String getFileAttributeName() {
      return "outputXSLFile";
   }

   @Override
   protected AdapterTemplateWizard.AdapterTemplateStyle[] getAvailableTemplateStyles() {
      // OUTPUT and XML are offered, and OUTPUT is also the default returned below.
      return new AdapterTemplateWizard.AdapterTemplateStyle[] { AdapterTemplateWizard.AdapterTemplateStyle.OUTPUT, AdapterTemplateWizard.AdapterTemplateStyle.XML };
   }

   @Override
   protected AdapterTemplateWizard.AdapterTemplateStyle getDefaultTemplateStyle() {
      return AdapterTemplateWizard.AdapterTemplateStyle.OUTPUT;
   }

   @Override
   protected String getAdapterTemplateElementsWizardPageDescription() {
      return "Choose the Entities and the Attributes beeing imported from the application";
   }

   @Override
   protected String getWebContentFileWizardPageDescription() {
      return "Specify the output transformation file to create";
   }

   @Override
   protected String[] getPageHelpIds() {
      // One help id per wizard page, three in all.
      return new String[] {
            "com.cyderex.ide.ui.ChooseOutputWebContentFileWizardPage",
            "com.cyderex.ide.ui.ChooseOutputAdapterTemplateElementsWizardPage",
            "com.cyderex.ide.ui.ChooseOutputStyleWizardPage" };
   }
}
