/*
 * Shows a link's referenced units as read-only text, with two hyperlinks beside it. The edit link
 * opens ComputedUnitsDialog and applies the chosen units as one attribute command. The clear link
 * sets ajaxComputedUnits to an empty string. Both refresh and setEnabledBtns dereference
 * clearLink, so createImageHyperlink must have built the index-1 link before either runs. The
 * clear link is enabled only while the text is not empty.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.ui.dialogs.ComputedUnitsDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class ComputedUnitsItem extends AbstractPropertyItem {
  /**
   * Attribute whose id references refresh renders as static text.
   */
  private String            attrName;

  /**
   * Created only for hyperlink index 1 and null before that.
   */
  private ImageHyperlink    clearLink;

  public ComputedUnitsItem(String id, String labelText,
      int externalEditorsCount) {
    super(labelText, externalEditorsCount);
    attrName = id;
  }

  @Override
  public void refresh(List<IMFElement> models, IMFElement model,
      IMFElement commonParent, Object data) {
    String text = WebMLElementLabelProvider
        .getIdRefsAttributeAsStaticText(model, attrName);
    ((Text) ctrl).setText(text);
    // The clear link is usable only when some unit text is shown.
    boolean clearEnabled = !text.equals("");
    clearLink.setEnabled(clearEnabled);
  }

  @Override
  protected void setEnabledCtrl(boolean ctrlEditable) {
    // Ignores the requested state and always disables the text, so the value changes only through
    // the hyperlinks.
    super.setEnabledCtrl(false);
  }

  @Override
  protected void setEnabledBtns(boolean btnEditable) {
    super.setEnabledBtns(btnEditable);
    String text = ((Text) ctrl).getText();
    // Clear needs both editable buttons and non-empty text, e.g. editable with empty text stays
    // disabled.
    boolean clearEnabled = btnEditable && !text.equals("");
    clearLink.setEnabled(clearEnabled);
  }

  @Override
  protected Control createPropertyControl(Composite parent,
      final MFPropertySection propSection) {
    Text attrText = propSection.getWidgetFactory().createText(parent, "");
    return attrText;
  }

  @Override
  protected ImageHyperlink createImageHyperlink(Composite parent,
      final MFPropertySection propSection, int index) {
    // Index 0 builds the edit link and index 1 builds the clear link. Any other index gets null.
    if (index == 0) {
      final ImageHyperlink editLink = createEditHyperlink(parent, propSection);
      editLink.addHyperlinkListener(new HyperlinkAdapter() {
        @Override
        public void linkActivated(HyperlinkEvent e) {
          // The single selected model is cast to IGenericLink; with no single selection the click
          // does nothing.
          IGenericLink link = (IGenericLink) propSection.getSingleModel();
          if (link == null) {
            return;
          }
          AbstractMFCommand command = getNewComputeUnitsCommand(editLink
              .getShell(), link, null, propSection.getEditPartViewer());
          // A null command means the dialog was cancelled, returned no ids, or left the value
          // unchanged, so nothing is recorded.
          if (command != null) {
            propSection.valueChanged("", command, "Change Parameters' Couplings");
          }
        }
      });
      return editLink;
    } else if (index == 1) {
      clearLink = createClearHyperlink(parent, propSection);
      clearLink.addHyperlinkListener(new HyperlinkAdapter() {
        @Override
        public void linkActivated(HyperlinkEvent e) {
          propSection.valueChanged("ajaxComputedUnits", "", "Clear");
        }
      });
      return clearLink;
    }
    return null;
  }

  /**
   * Returns null if the dialog is not closed with OK, returns null ids, or yields the stored
   * value. Otherwise it returns a SetAttributeCommand for the caller to execute. It is static, so
   * it can be used without an item.
   */
  public static final AbstractMFCommand getNewComputeUnitsCommand(Shell shell,
      IGenericLink link, Set<String> extraUnitIds, EditPartViewer editPartViewer) {
    String attrName = "ajaxComputedUnits";
    ComputedUnitsDialog computedUnitsDialog = new ComputedUnitsDialog(shell,
        link, extraUnitIds);
    if (computedUnitsDialog.open() != Window.OK) {
      return null;
    }
    List<String> newUnitIds = computedUnitsDialog.getUnitIds();
    if (newUnitIds == null) {
      return null;
    }
    // Ids are joined with single spaces, e.g. ["u1","u2"] gives "u1 u2", the same form that is
    // compared with the stored value.
    String newValue = StringUtils.join(newUnitIds.toArray(new String[0]), ' ');
    String oldValue = link.valueOf('@' + attrName);
    if (oldValue.equals(newValue)) {
      return null;
    }
    return new SetAttributeCommand(link, attrName,
        newValue, link.getModelId(), editPartViewer);
  }
}
