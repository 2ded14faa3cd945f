/*
 * Edits an attribute holding one or more BPM element UUIDs, separated by spaces when
 * multipleSelection is set, with select, browse and clear links at indices 0 to 2. Selection and
 * the built-in validation go through a BPMSelectionHelper built from the selection type,
 * attribute, multiple flag and help id, and setSelectionType rebuilds it. refresh shows the
 * friendly label of the first UUID and updates the links. It then runs the helper's validation and
 * the custom validators in turn, stopping at the first non-blank message. setSelectionType uses
 * selectLink and browseLink, so the links for indices 0 and 1 must be created before it is called.
 */
package com.cyderex.bpm.ui.properties.items;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.ui.BPMUIPlugin;
import com.cyderex.bpm.ui.helpers.BPMSelectionHelper;
import com.cyderex.bpm.ui.helpers.BPMSelectionHelper.SelectionType;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * Customized Property
 */
public class BPMElementRefPropertyItem extends AbstractPropertyItem {

  /**
   * Its name feeds the select and browse tooltips and the browse link's fallback tooltip.
   */
  private SelectionType selectionType;

  private String attrName;

  /**
   * When true, the attribute may hold several UUIDs separated by spaces.
   */
  private boolean multipleSelection;

  private ImageHyperlink clearLink;

  private ImageHyperlink selectLink;

  private ImageHyperlink browseLink;

  private BPMSelectionHelper selectionHelper;

  /**
   * Run after the helper's own validation, in the order they were added.
   */
  private final List<Validator> customValidators = new ArrayList<Validator>();

  private String helpId;

  /**
   * Instantiates a new BPM element ref. property item
   * 
   * @param attribute
   * @param label
   * @param selectionType
   */
  public BPMElementRefPropertyItem(String attribute, String label,
      SelectionType selectionType, String helpId, int externalEditorsCount) {
    // Delegates with multipleSelection set to false.
    this(attribute, label, selectionType, false, helpId, externalEditorsCount);
  }

  /**
   * Instantiates a new BPM element ref. property item
   * 
   * @param attribute
   * @param multipleSelection
   * @param label
   * @param selectionType
   */
  public BPMElementRefPropertyItem(String attribute, String label,
      SelectionType selectionType, boolean multipleSelection, String helpId, 
      int externalEditorsCount) {
    super(label, externalEditorsCount);
    attrName = attribute;
    this.selectionType = selectionType;
    this.multipleSelection = multipleSelection;
    this.helpId = helpId;
    // The helper captures these values, so it must be rebuilt whenever they change, as
    // setSelectionType does.
    selectionHelper = new BPMSelectionHelper(selectionType, attrName,
        multipleSelection, helpId);
  }

  public final void addCustomValidator(Validator validator) {
    // Null validators and ones already present (by equals) are ignored.
    if (validator != null && !customValidators.contains(validator)) {
      customValidators.add(validator);
    }
  }

  public void setSelectionType(SelectionType selectionType,
      boolean multipleSelection) {
    this.selectionType = selectionType;
    this.multipleSelection = multipleSelection;
    // Tooltips take the new type name; attrName and helpId are reused unchanged for the new
    // helper.
    this.selectLink.setToolTipText("Select " + this.selectionType.name);
    this.browseLink.setToolTipText("Go to " + this.selectionType.name);
    selectionHelper = new BPMSelectionHelper(selectionType, attrName,
        multipleSelection, helpId);
  }

  @Override
  @SuppressWarnings("synthetic-access")
  protected ImageHyperlink createImageHyperlink(Composite parent,
      final MFPropertySection propSection, int index) {
    ImageHyperlink link = null;
    if (index == 0) {
      link = selectLink = createEditHyperlink(parent, propSection);
      link.setToolTipText("Select " + selectionType.name);
      link.addHyperlinkListener(new HyperlinkAdapter() {
        @Override
        public void linkActivated(HyperlinkEvent e) {
          // The helper returns the new attribute value; a blank result leaves the attribute
          // unchanged.
          String elementIds = selectionHelper.selectBPMElements(propSection);
          if (!StringUtils.isBlank(elementIds)) {
            propSection.valueChanged(attrName, elementIds, "Change "
                + getLabelText());
          }
        }
      });
    } else if (index == 1) {
      link = browseLink = createImageHyperlink(parent, propSection, "Edit",
          MFImages.get(MFImages.Key.EDIT), getBrowseLinkDisableImage());
      link.setToolTipText("Go to " + selectionType.name);
      link.addHyperlinkListener(new HyperlinkAdapter() {
        @Override
        public void linkActivated(HyperlinkEvent e) {
          IMFElement model = propSection.getSingleModel();
          if (model == null) {
            return;
          }
          try {
            String uuid = model.valueOf("@" + attrName);
            // Several UUIDs let the helper pick which ones to open: "a b" has a space at index 1
            // and goes here. "a" gives -1, and a leading space gives 0; both fall to a single
            // browse of the whole value.
            if (multipleSelection && uuid.indexOf(" ") > 0) {
              for (String selectedUUID : selectionHelper
                  .selectElementsToBrowse(uuid)) {
                if (!StringUtils.isBlank(selectedUUID)) {
                  BPMUIPlugin.browseElement(selectedUUID);
                }
              }
            } else {
              BPMUIPlugin.browseElement(uuid);
            }
          } catch (Throwable exc) {
            WRUIStartupPlugin.logException(exc,
                "Unable to browse the referenced BPM element",
                "com.cyderex.bpm.ui");
          }
        }
      });
    } else if (index == 2) {
      link = clearLink = createClearHyperlink(parent, propSection);
      clearLink.addHyperlinkListener(new HyperlinkAdapter() {
        @Override
        public void linkActivated(HyperlinkEvent e) {
          propSection.valueChanged(attrName, "", "Clear " + getLabelText());
        }
      });
    }
    return link;
  }

  @Override
  @SuppressWarnings("synthetic-access")
  protected Control createPropertyControl(Composite parent,
      MFPropertySection propSection) {
    Text text = propSection.getWidgetFactory().createText(parent, "");
    text.setEnabled(false);
    return text;
  }

  @Override
  public void refresh(List<IMFElement> models, IMFElement model,
      IMFElement commonParent, Object data) {
    if (model == null) {
      ((Text) ctrl).setText("");
    } else {
      String uuid = model.valueOf("@" + attrName);
      if (multipleSelection && !StringUtils.isBlank(uuid)) {
        // Only the first UUID is shown, with its label abbreviated to 20 characters; for "u1 u2"
        // the label of u1 is shown.
        uuid = StringUtils.split(uuid, " ")[0];
        ((Text) ctrl).setText(StringUtils.abbreviate(BPMHelper.getUserFriendlyLabel(uuid), 20));
      } else {
        ((Text) ctrl).setText(BPMHelper.getUserFriendlyLabel(uuid));
      }
    }
    // Runs after setText so the clear link follows the text just written.
    refreshClearLink();
    refreshBrowseLink(model);

    // The full raw attribute value is validated, not only the first UUID that is displayed.
    String value = model.valueOf("@" + attrName);
    String error = selectionHelper.validate(model, value);
    // The error is checked before each validator, so the first non-blank message wins and later
    // validators are skipped.
    for (Validator validator : customValidators) {
      if (!StringUtils.isBlank(error)) {
        break;
      }
      error = validator.validate(model, value);
    }
    // An error sets the error status and the error colour; otherwise the status is cleared and the
    // text drawn in gray.
    if (!StringUtils.isBlank(error)) {
      setErrorStatus(error);
      ((Text) ctrl).setForeground(JFaceColors.getErrorText(ctrl.getDisplay()));
    } else {
      setErrorStatus(null);
      ((Text) ctrl).setForeground(ctrl.getDisplay().getSystemColor(SWT.COLOR_GRAY));
    }
  }

  @Override
  protected void setEnabledBtns(boolean btnEditable) {
    super.setEnabledBtns(btnEditable);
    // After super enables the buttons, the clear link stays disabled while the text is empty.
    if (btnEditable) refreshClearLink();
  }

  @Override
  protected void setEnabledCtrl(boolean ctrlEditable) {
    ((Text) ctrl).setEditable(false);
  }

  protected final void refreshClearLink() {
    if (clearLink != null) {
      // Enabled exactly when the displayed text is non-empty.
      clearLink.setEnabled(!((Text) ctrl).getText().equals(""));
    }
  }

  private final void refreshBrowseLink(IMFElement element) {
    if (browseLink == null) {
      return;
    }
    String uuid = element.valueOf("@" + attrName);
    // This first setting is always overridden below by whether the element lookup succeeds.
    browseLink.setEnabled(!StringUtils.isBlank(uuid));
    if (!StringUtils.isBlank(uuid)) {
      // Only the first UUID of a space-separated list decides the icon and tooltip.
      uuid = StringUtils.split(uuid, " ")[0];
    }
    IBPMElement refElement = BPMHelper.getBPMElementByUUID(uuid);
    // A resolved element supplies the link's image and tooltip; otherwise the link is disabled
    // with the disabled image and the type name.
    if (refElement != null) {
      browseLink.setEnabled(true);
      browseLink.setImage(BPMElementLabelProvider.INSTANCE.getImage(refElement));
      browseLink.setToolTipText("Go to "
          + BPMElementLabelProvider.INSTANCE.getGenericText(refElement));
    } else {
      browseLink.setEnabled(false);
      browseLink.setImage(getBrowseLinkDisableImage());
      browseLink.setToolTipText("Go to " + selectionType.name);
    }
  }

  /**
   * Also used as the disabled image when the browse link is created, so an override changes both
   * places.
   */
  protected Image getBrowseLinkDisableImage() {
    return MFImages.get(MFImages.Key.EDIT_DIS);
  }

  /**
   * Returns an error message, or a blank value when the model and value are acceptable.
   */
  public interface Validator {

    public String validate(IMFElement model, Object value);

  }

}
