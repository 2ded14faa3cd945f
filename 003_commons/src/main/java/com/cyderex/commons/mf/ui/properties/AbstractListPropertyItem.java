/*
 * Shows, in a read-only text, the values of one attribute taken from each sub-element that the
 * model selects with the element expression. The values are joined with '|' and shortened when the
 * abbreviation width is positive. The only hyperlink, at index 0, opens a list dialog that starts
 * with the same values. When the user confirms a changed list, the subclass's createCommand builds
 * a command and the section's valueChanged receives it. Subclasses supply the dialog description
 * and the command, and may supply a sort order for the dialog.
 */
package com.cyderex.commons.mf.ui.properties;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.DynamicListSelectionDialog;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * Read-only property item showing the attribute values of a list of sub-elements, editable through a dialog.
 */
public abstract class AbstractListPropertyItem extends AbstractMFPropertyItem {

  /**
   * Expression given to selectElements to find the listed sub-elements.
   */
  private final String elemName;

  /**
   * Attribute read from each sub-element by querying "@" plus this name.
   */
  private final String attrName;

  private final AbstractMFElementLabelProvider elementLabelProvider;

  private final String helpContextId;

  public AbstractListPropertyItem(String attrName, String labelText, String elementName, int externalEditorsCount, AbstractMFElementLabelProvider elementLabelProvider, String helpContextId) {
    super(labelText, externalEditorsCount);
    this.attrName = attrName;
    this.elemName = elementName;
    this.elementLabelProvider = elementLabelProvider;
    this.helpContextId = helpContextId;
  }

  @Override
  public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {

    // With no model the list is empty, so the text ends up as the empty string.
    List<IMFElement> subElems = model != null ? model.selectElements(elemName) : new ArrayList<IMFElement>();

    List<Object> values = new ArrayList<Object>(subElems.size());
    for(IMFElement subElem : subElems) {
      values.add(subElem.valueOf("@" + attrName));
    }

    // Example: values "a", "b" and "c" give "a|b|c".
    String text = StringUtils.join(values.iterator(), '|');
    if(IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0) {
      text = StringUtils.abbreviate(text, IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
    }
    setText(text);
  }

  @Override
  protected final ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
    // Only index 0 gets a link; every other index gets null.
    if(index != 0) {
      return null;
    }
    final ImageHyperlink editLink = createEditHyperlink(parent, propSection);
    // Edit hyperlink click
    editLink.addHyperlinkListener(new HyperlinkAdapter() {

      @Override
      public void linkActivated(HyperlinkEvent e) {
        IMFElement parentElem = propSection.getSingleModel();
        // Nothing happens when the section reports no single model.
        if(parentElem == null) {
          return;
        }
        // A null result means no shell, a cancelled dialog or an unchanged list, and in each case
        // nothing is sent to the section.
        List<String> newValues = runEditLink(parentElem, elemName, attrName, getLabelText(), getDescriptionDialog(), editLink.getShell(), elementLabelProvider, getSubElementsComparator(parentElem), helpContextId);
        if(newValues != null) {
          // The attribute name is empty because the command built by the subclass carries the
          // change.
          propSection.valueChanged("", createCommand(parentElem, newValues, elemName, attrName), "Change "+getLabelText());
        }
      }
    });
    return editLink;
  }

  /**
   * Returns the description shown in the edit dialog.
   */
  protected abstract String getDescriptionDialog();

  /**
   * Returns the {@link Comparator} used to sort the sub-elements in the edit dialog, or null to keep their order.
   */
  protected Comparator<IMFElement> getSubElementsComparator(final IMFElement model) {
    // Null keeps the sub-elements in the order selectElements returns them.
    return null;
  }

  /**
   * Reads the current values, shows them in the dialog and returns the confirmed list only when it
   * differs from the starting list; otherwise it returns null.
   */
  protected final static List<String> runEditLink(IMFElement parentElem, String elemName, String attrName, String labelText, String descriptionDialog, Shell shell, AbstractMFElementLabelProvider elementLabelProvider, Comparator<IMFElement> subElemsComparator, String helpContextId) {
    if (shell == null) {
      return null;
    }
    List<IMFElement> subElems = parentElem.selectElements(elemName);
    if(subElemsComparator != null) {
      // Sorting happens before the values are read, so the final check compares against the sorted
      // list. Example: if the stored sub-elements are b, a and the comparator sorts them to a, b,
      // confirming a, b returns null.
      Collections.sort(subElems, subElemsComparator);
    }
    List<String> values = new ArrayList<String>(subElems.size());
    for(IMFElement subElem : subElems) {
      values.add(subElem.valueOf("@" + attrName));
    }
    // Dialog
    DynamicListSelectionDialog selDialog = new DynamicListSelectionDialog(shell, values);
    selDialog.setHelpContextId(helpContextId);
    selDialog.setLabelProvider(elementLabelProvider);
    selDialog.setTitle(labelText);
    selDialog.setDescription(StringUtils.defaultString(descriptionDialog));

    if (selDialog.open() == Window.OK) {
      List<String> newValues = Lists.newArrayList();
      for (Object item : selDialog.getResult()) {
        // The cast relies on the dialog returning the strings it was given.
        newValues.add((String) item);
      }
      // only report the values when they changed
      if(!newValues.equals(values)) {
        return newValues;
      }
    }
    return null;
  }

  protected final void setText(String textMsg) {
    ((Text)ctrl).setText(textMsg);
  }

  @Override
  protected final Control createPropertyControl(Composite parent, MFPropertySection propSection) {
    // Text
    Text listText = propSection.getWidgetFactory().createText(parent, "");
    return listText;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final void setEnabledCtrl(boolean ctrlEditable) {
    // The argument is ignored, so the text can never be edited directly.
    super.setEnabledCtrl(false);
  }

  /**
   * Builds the command that replaces the sub-elements of parentElem so that their attribute values
   * match newValues.
   */
  protected abstract Command createCommand(IMFElement parentElem, List<String> newValues, String elemName, String attrName);
}
