/*
 * Shows an ordered list of element ids, stored space-separated in one attribute of the model, as
 * labels joined with '|'. When no ids are stored, it shows every available element instead. The
 * hyperlink at index 0 opens an ordering dialog. The dialog lists the elements in the stored
 * order, followed by the remaining available elements that have a non-empty id. On OK the chosen
 * ids are joined with spaces and passed to valueChanged, but only when they differ from the stored
 * ones. Subclasses can override getAvailableElements and createOrderingHyperlink; the help id
 * starts at a default and can be replaced.
 */
package com.cyderex.commons.mf.ui.properties;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.OrderSelectionDialog;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * Read-only property item showing an ordered list of element ids, editable through an ordering dialog.
 */
public abstract class AbstractOrderingPropertyItem extends AbstractMFPropertyItem {
  /**
   * Attribute holding the space-separated ids; the same name is passed to valueChanged when
   * writing.
   */
  public final String attrName;

  /**
   * Expression used by selectElements to find the candidate elements.
   */
  private final String elementsExpr;

  private final IMFElementLabelProvider elementLabelProvider;
  
  private final boolean enableAlphabeticOrderButton;

  /**
   * Given to the dialog only when it is not blank.
   */
  private String helpId;
  
  public AbstractOrderingPropertyItem(String attrName, String labelText, String elementsExpr, int externalEditorsCount, IMFElementLabelProvider elementLabelProvider, boolean enableAlphabeticOrderButton) {
    super(labelText, externalEditorsCount);
    this.attrName = attrName;
    this.elementsExpr = elementsExpr;
    this.elementLabelProvider = elementLabelProvider;
    // A null provider is rejected here because both refresh and the dialog call it.
    Assert.isNotNull(elementLabelProvider);
    this.enableAlphabeticOrderButton = enableAlphabeticOrderButton;
    setHelpId("com.cyderex.ide.ui.OrderSelectionDialog");
  }
  
  public final void setHelpId(String helpId) {
    this.helpId = helpId;
  }

  /**
   * Supplies the dialog candidates, and the list that refresh shows when no order is stored.
   */
  protected List<IMFElement> getAvailableElements(IMFElement model) {
    return model.selectElements(elementsExpr);
  }

  /**
   * Creates the hyperlink that opens the ordering dialog.
   */
  protected ImageHyperlink createOrderingHyperlink(Composite parent, MFPropertySection propSection) {
    return createSortHyperlink(parent, propSection);
  }

  @Override
  protected final ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
    if(index != 0) {
      return null;
    }
    final ImageHyperlink editLink = createOrderingHyperlink(parent, propSection);
    // Edit click
    editLink.addHyperlinkListener(new HyperlinkAdapter() {

      @Override
      public void linkActivated(HyperlinkEvent e) {
        // The link's shell becomes the parent of the dialog.
        performEditLink(propSection, editLink.getShell());
      }
    });
    return editLink;
  }

  protected void performEditLink(final MFPropertySection propSection, Shell shell) {
    IMFElement elem = propSection.getSingleModel();
    performEditLink(elem, propSection, shell);
  }

  protected void performEditLink(IMFElement elem, final MFPropertySection propSection, Shell shell) {
    if (elem == null) {
      return;
    }
    // ids in the current order
    List<String> oldElemIds = Arrays.asList(StringUtils.split(elem.valueOf("@" + attrName), ' '));
    Map<String,IMFElement> subElemsById = new HashMap<String, IMFElement>();
    List<IMFElement> oldSubElems = Lists.newArrayList();
    for(IMFElement subElem : getAvailableElements(elem)) {
      String subElemId = subElem.valueOf("@id");
      // Elements without an id are skipped, since only ids can be stored in the attribute.
      if(!Strings.isNullOrEmpty(subElemId)) {
        oldSubElems.add(subElem);
        subElemsById.put(subElemId, subElem);
      }
    }
    // Dialog input: ordered elements first, then the remaining ones
    List<IMFElement> dialogInput = new ArrayList<IMFElement>();
    for(String oldId : oldElemIds) {
      // Removing each entry from the map means an id that is repeated in the attribute adds its
      // element only once.
      IMFElement subElem = subElemsById.remove(oldId);
      if(subElem != null) {
        // Also removed from the leftovers, so the tail holds only elements missing from the stored
        // order.
        oldSubElems.remove(subElem);
        dialogInput.add(subElem);
      }
    }
    // Example: stored "b a b" with candidates a, b and c gives the dialog input b, a, c.
    dialogInput.addAll(oldSubElems);
    // Dialog
    String label = getLabelText();
    OrderSelectionDialog selDialog = new OrderSelectionDialog(label, shell, dialogInput, enableAlphabeticOrderButton, elementLabelProvider);
    if(StringUtils.isNotBlank(helpId)) {
      selDialog.setHelpId(helpId);
    }
    selDialog.setDescription("Choose " + label + ':');
    if (selDialog.open() == Window.OK) {
      Object[] newElems = selDialog.getResult();
      List<String> newElemIds = new ArrayList<String>();
      for (int i = 0; i < newElems.length; i++) {
        newElemIds.add(((IMFElement)newElems[i]).valueOf("@id"));
      }
      // only update when the order changed
      if(!newElemIds.equals(oldElemIds)) {
        // The new order is written directly as an attribute value, without a command.
        propSection.valueChanged(attrName, StringUtils.join(newElemIds.iterator(), ' '), "Change " + getLabelText());
      }
    }
  }

  @Override
  protected final Control createPropertyControl(Composite parent, final MFPropertySection propSection) {
    Text attrText = propSection.getWidgetFactory().createText(parent, "");
    return attrText;
  }

  @Override
  protected final void setEnabledCtrl(boolean ctrlEditable) {
    // always read-only
    super.setEnabledCtrl(false);
  }

  @Override
  public final void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
    if (model == null) {
      setText("");
      return;
    }

    String[] elemIds = StringUtils.split(model.valueOf("@" + attrName), ' ');
    List<String> names = new ArrayList<String>(elemIds.length);
    // no explicit order set: show the available elements
    if(elemIds.length == 0) {
      for(IMFElement subElem : getAvailableElements(model)) {
        names.add(elementLabelProvider.getText(subElem));
      }
    } else {
      for(String elemId : elemIds) {
        // Ids are resolved through getElementById, which is not limited to the available elements.
        IMFElement subElem = model.getElementById(elemId);
        if(subElem != null) {
          names.add(elementLabelProvider.getText(subElem));
        } else {
          // unresolved id
          names.add('?' + elemId + '?');
        }
      }
    }

    // Example: labels "First" and "Second" give "First|Second".
    String text = StringUtils.join(names.iterator(), '|');
    if(IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0) {
      text = StringUtils.abbreviate(text, IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
    }
    setText(text);
  }

  public final void setText(String value) {
    ((Text)ctrl).setText(value);
  }

}
