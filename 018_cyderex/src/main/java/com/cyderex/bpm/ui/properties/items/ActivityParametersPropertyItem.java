/*
 * Shows a read-only count of a BPM node's parameters and offers one link that opens a dialog to
 * edit them. refresh counts descendant SimpleParameter and BusinessObjectParameter elements whose
 * parameter attribute is non-empty, and writes that count into the text control. The index-0 link
 * opens ActivityParametersDialog on the single selected model. If the dialog is confirmed, the
 * link passes a ChangeActivityParametersCommand to the property section under the
 * "parametersOrder" key.
 */
package com.cyderex.bpm.ui.properties.items;

import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.ui.commands.ChangeActivityParametersCommand;
import com.cyderex.bpm.ui.dialogs.ActivityParametersDialog;
import com.cyderex.bpm.ui.dialogs.ActivityParametersDialogModel;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;

import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class ActivityParametersPropertyItem extends AbstractPropertyItem {
  /**
   * Instantiates a new activity parameters property item. 
   */
  public ActivityParametersPropertyItem(int externalEditorsCount) {
    super("Activity Parameters", externalEditorsCount);
  }
  
  @Override
  @SuppressWarnings("synthetic-access")
  protected final Control createPropertyControl(Composite parent, final MFPropertySection propSection) {
    return propSection.getWidgetFactory().createText(parent, "");
  }

  @Override
  protected void setEnabledCtrl(boolean ctrlEditable) {
    // Ignores the requested flag and always passes false, so the count cannot be typed over; it
    // changes only through the dialog.
    super.setEnabledCtrl(false);
  }
  
  @Override
  @SuppressWarnings("synthetic-access")
  protected final ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
    // Only index 0 produces a link; every other index returns null.
    if (index == 0) {
      final ImageHyperlink editLink = createBrowseHyperlink(parent, propSection);
      editLink.addHyperlinkListener(new HyperlinkAdapter() {
        @Override
        public void linkActivated(HyperlinkEvent e) {
          // With no single selected model the click does nothing; otherwise the model is cast to
          // IBPMNode for the dialog.
          IMFElement model = propSection.getSingleModel();
          if (model == null) {
            return;
          }
          performEditLink(editLink.getShell(), (IBPMNode) model, propSection);
        }
      });
      return editLink;
      
    }
    return null;
  }
  
  @Override
  public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
    // With no model the text is cleared, and no count is attempted.
    if (model == null) {
      ((Text) ctrl).setText("");
      return;
    }
    // For example, three parameter elements, one of them with an empty parameter attribute, give 2
    // and the text "2 Parameters"; 1 gives "1 Parameter" and 0 gives "0 Parameters".
    int cnt = model.selectElements(
        ".//*[self::SimpleParameter or self::BusinessObjectParameter][string(@parameter) != '']").size();
    ((Text) ctrl).setText(cnt + " Parameter" + (cnt != 1 ? "s" : ""));
  }
  
  @SuppressWarnings("synthetic-access")
  private final void performEditLink(Shell shell, IBPMNode bpmNode, MFPropertySection propSection) {
    ActivityParametersDialog dialog = new ActivityParametersDialog(shell, bpmNode);
    // Only OK counts as confirmation; any other code yields null and leaves the node untouched.
    ActivityParametersDialogModel result = dialog.open() == Window.OK ? 
        dialog.getActivityParametersDialogModel() : null;
    if (result == null) {
      return;
    }
    // The command is built from the node, the dialog's result and the section's viewer, so the
    // section applies the change rather than the dialog.
    ChangeActivityParametersCommand cmd = new ChangeActivityParametersCommand(
        bpmNode, result, propSection.getEditPartViewer());
     propSection.valueChanged("parametersOrder", cmd, "Change " + getLabelText());
  }
  
}
