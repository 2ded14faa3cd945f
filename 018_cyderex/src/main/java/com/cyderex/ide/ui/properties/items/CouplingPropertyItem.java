/*
 * Shows and edits how a link's parameters are coupled. A checkbox toggles the automaticCoupling
 * attribute directly, and its read-only text summarises the coupling. A hyperlink opens
 * CouplingDialog on the single selected link and applies its result as an
 * UpdateLinkCouplingCommand through the property section. checkBox is created in
 * createPropertyControl, so setText, refresh and setEnabledCtrl rely on that having run first.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.swt.CheckBox2;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.UpdateLinkCouplingCommand;
import com.cyderex.ide.ui.dialogs.CouplingDialog;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class CouplingPropertyItem extends AbstractPropertyItem {

  private CheckBox2 checkBox;

  public CouplingPropertyItem(String labelText, int externalEditorsCount) {
    super(labelText, externalEditorsCount);
  }

  /**
   * Sets the checkbox state and the summary text together.
   */
  public void setText(String s, boolean automaticCoupling) {
    checkBox.getCheckbox().setSelection(automaticCoupling);
    checkBox.getText().setText(s);
  }

  public void refresh(List<IMFElement> models, IMFElement model,
      IMFElement commonParent, Object data) {
    // With no single model the item shows empty text and an unchecked box.
    if (model == null) {
      setText("", false);
    } else {
      // Boolean.valueOf is true only for "true" in any case; a missing attribute gives false.
      boolean automaticCoupling = Boolean.valueOf(model
          .valueOf("@automaticCoupling"));
      // For example, a link with 3 LinkParameter children and no automatic coupling shows "3
      // Coupled Parameters".
      setText(automaticCoupling ? "Automatic"
          : model.selectElements("LinkParameter").size()
              + " Coupled Parameters", automaticCoupling);
    }
  }

  @Override
  protected ImageHyperlink createImageHyperlink(Composite parent,
      final MFPropertySection propSection, int index) {
    // Only index 0 gets the dialog link; other indexes get no hyperlink.
    if (index != 0) {
      return null;
    }
    final ImageHyperlink editLink = createImageHyperlink(parent, propSection,
        "Open Parameters Coupling Dialog",
        WebMLImages.get(WebMLImages.Key.PARAMETERS_COUPLING),
        MFImages.get(MFImages.Key.BROWSE_DIS));
    editLink.addHyperlinkListener(new HyperlinkAdapter() {
      public void linkActivated(HyperlinkEvent e) {
        final IGenericLink link = (IGenericLink) propSection.getSingleModel();
        if (link == null) {
          return;
        }
        final CouplingDialog dialog = new CouplingDialog(
            editLink.getShell());
        // init runs under a busy cursor. If it fails, the error is shown and the dialog is not
        // opened.
        if (dialog.initWithBusyIndicator(editLink.getShell().getDisplay(),
            editLink::getShell, link)
            && dialog.open() == IDialogConstants.OK_ID) {
          final List<Map<String, Object>> result = dialog.getCoupling();
          // A null coupling from the dialog leaves the model unchanged.
          if (result != null) {
            boolean automaticCoupling = dialog.isAutomaticCoupling();
            // The command carries both the coupling list and the automatic flag, so one undoable
            // change updates both.
            UpdateLinkCouplingCommand command = new UpdateLinkCouplingCommand(
                link, result, automaticCoupling);
            propSection.valueChanged("", command,
                "Change Parameters' Couplings");
          }
        }
      }

    });
    return editLink;
  }

  @Override
  protected Control createPropertyControl(Composite parent,
      final MFPropertySection propSection) {
    checkBox = CheckBox2.createCheckBox2(parent,
        propSection.getWidgetFactory(), true);
    SelectionListener checkboxListener = new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
        // Toggling the box writes automaticCoupling directly, without opening the dialog.
        propSection.valueChanged("automaticCoupling",
            checkBox.getCheckbox().getSelection(), "Set Automatic Couplings");
      }
    };
    checkBox.getCheckbox().addSelectionListener(checkboxListener);
    // The summary text is disabled so that only the checkbox responds to the user.
    checkBox.getText().setEnabled(false);
    return checkBox;
  }

  @Override
  protected void setEnabledCtrl(boolean ctrlEditable) {
    super.setEnabledCtrl(ctrlEditable);
    // The checkbox follows the control's editable state as well.
    checkBox.getCheckbox().setEnabled(ctrlEditable);
  }
}
