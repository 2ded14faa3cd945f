/*
 * A boolean property item whose first image hyperlink opens the Eclipse project-references
 * property page for the project that owns the selected model element. updateEditLinkStatus enables
 * that link exactly when the three-state control is CHECKED. applyChanges and setEnabledBtns both
 * call it after the superclass has updated the control, so the link follows the current value. The
 * link exists only once createImageHyperlink has run for index 0; before that editLink is null and
 * the status update does nothing.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

@SuppressWarnings("restriction")
public final class ProjectDependenciesPropertyItem extends NewBooleanPropertyItem {

   /**
    * Eclipse property page id given to PreferencesUtil.createPropertyDialogOn, so the dialog opens
    * with that page selected.
    */
   public static final String PROP_ID = "org.eclipse.ui.propertypages.project.reference";
   
   /**
    * Assigned only by createImageHyperlink for index 0; stays null until then.
    */
   protected ImageHyperlink editLink;
   
   public ProjectDependenciesPropertyItem(String attributeName, String labelText, int externalEditorsCount) {
      super(attributeName, labelText, externalEditorsCount);
   }

   protected void applyChanges(boolean singleSelection, MFPropertySection propSection) {
      super.applyChanges(singleSelection, propSection);
      // Runs after the superclass has applied the value, so the link's enablement matches the
      // value just written.
      updateEditLinkStatus();
   }
   
   protected void setEnabledBtns(boolean btnEditable) {
      super.setEnabledBtns(btnEditable);
      updateEditLinkStatus();
   }
   
   /**
    * Casts ctrl, so the control created by the superclass must be a
    * PropertyBoolean3StateHyperlink; UNCHECKED or any state other than CHECKED disables the link.
    */
   private void updateEditLinkStatus() {
      if (editLink != null) {
         editLink.setEnabled(TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED
               == ((TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink) ctrl).getState());
      }
   }

   protected ImageHyperlink createImageHyperlink(Composite parent,
         final MFPropertySection propSection, int index) {
      ImageHyperlink link = null;
      // Only index 0 produces a link; every other index returns null.
      if (index == 0) {
         editLink = link = createEditHyperlink(parent, propSection);
         link.addHyperlinkListener(new HyperlinkAdapter() {
            public void linkActivated(HyperlinkEvent e) {
               IMFElement model = propSection.getSingleModel();
               // Without a single model element there is no project to open the dialog on, so
               // activation does nothing.
               if (model == null) {
                  return;
               }
               Shell shell = editLink.getShell();
               IMFRootElement rootElement = model.getRootElement();
               // The project is found from the file that holds the element's root, not from the
               // element itself.
               IFile prjFile = MFPlugin.getDefault().getFile(rootElement);
               IProject prj = prjFile.getProject();
               PreferencesUtil.createPropertyDialogOn(shell, prj, PROP_ID, null, null).open();
            }
         });
      }
      return link;
   }

}
