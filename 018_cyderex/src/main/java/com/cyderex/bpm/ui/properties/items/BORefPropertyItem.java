/*
 * Edits an attribute that holds a Business Object reference, shown as a read-only label with three
 * links: select at index 0, open at index 1, clear at index 2. The select link opens
 * BOSelectionDialog seeded with the current value and writes a non-blank choice through
 * propSection.valueChanged. The clear link writes an empty string. refresh turns the reference
 * into a readable label through the UUID label provider, using the model's project, then updates
 * the clear and open links. It flags an error when the reference matches no Business Object file
 * or more than one. clearLink and browseLink are set only while links are created, so the refresh
 * helpers skip them while they are null.
 */
package com.cyderex.bpm.ui.properties.items;

import com.cyderex.bpm.core.bo.BOException;
import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.core.operations.ClipboardUUIDBOsRefsAttributeDescriptor;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.dialogs.BOSelectionDialog;
import com.cyderex.bpm.ui.editors.bo.BOEditor;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.ide.IDE;

/**
 * Customized Property
 */
public final class BORefPropertyItem extends AbstractPropertyItem {

  /**
   * Attribute name, read from the model as the XPath "@" + attrName and written back through
   * valueChanged.
   */
  public final String attrName;

  /**
   * Stays null until createImageHyperlink runs with index 2.
   */
  private ImageHyperlink clearLink;

  private ImageHyperlink browseLink;

  /**
   * Instantiates a new BO ref. property item
   * 
   * @param attribute
   * @param label
   */
  public BORefPropertyItem(String attribute, String label, 
               int externalEditorsCount) {
    super(label, externalEditorsCount);
    attrName = attribute;
  }

  @Override
  @SuppressWarnings("synthetic-access")
  protected ImageHyperlink createImageHyperlink(Composite parent,
      final MFPropertySection propSection, int index) {
    // Any index other than 0, 1 or 2 returns null.
    ImageHyperlink link = null;
    if (index == 0) {
      link = createEditHyperlink(parent, propSection);
      link.setToolTipText("Select Business Object");
      link.addHyperlinkListener(new HyperlinkAdapter() {
        @Override
        public void linkActivated(HyperlinkEvent e) {
          IMFElement model = propSection.getSingleModel();
          if (model == null) {
            return;
          }
          try {
            // A blank result is ignored, so this link never clears the attribute; that is left to
            // the clear link.
            String newRef = BOSelectionDialog.chooseBusinessObject(parent.getShell(),
                null, model.valueOf("@" + attrName));
            if (!StringUtils.isBlank(newRef)) {
              propSection.valueChanged(attrName, newRef, "Change " + getLabelText());
            }
          } catch (Throwable exc) {
            WRUIStartupPlugin.logException(exc, "Unable to choose Business Object",
                "com.cyderex.bpm.ui");
          }
        }
      });
    } else if (index == 1) {
      link = browseLink = createImageHyperlink(parent, propSection, "Edit",
          BPMImages.get(BPMImages.Key.OPEN_BUSINESS_OBJECT), BPMImages
              .get(BPMImages.Key.OPEN_BUSINESS_OBJECT_DIS));
      link.setToolTipText("Go to Business Object");
      link.addHyperlinkListener(new HyperlinkAdapter() {
        @Override
        public void linkActivated(HyperlinkEvent e) {
          IMFElement model = propSection.getSingleModel();
          if (model == null) {
            return;
          }
          try {
            IFile file = BOHelper.findBOFile(model.valueOf("@" + attrName), true);
            // The editor opens only for a file that was found and still exists on disk.
            if (file != null && file.exists()) {
              IDE.openEditor(MFUIPlugin.getActiveWorkbenchPage(), file, BOEditor.class
                  .getName());
            }
          } catch (Throwable exc) {
            WRUIStartupPlugin.logException(exc,
                "Unable to browse the referenced Business Object", "com.cyderex.bpm.ui");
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
      return;
    }

    // If the file or project lookup fails, the failure is swallowed and currentProject stays null,
    // which is then passed to the label provider.
    IProject currentProject = null;
    try {
      currentProject = MFPlugin.getDefault().getFile(model.getRootElement()).getProject();
    } catch (Throwable e) {
    }

    String ref = model.valueOf("@" + attrName);
    // defaultString turns a null label into "", so the checks below see an empty string, not null.
    String label = org.apache.commons.lang.StringUtils.defaultString(
        ClipboardUUIDBOsRefsAttributeDescriptor.UUID_LABEL_PROVIDER.getUserFriendlyLabel(ref, null, currentProject));
    // An unresolved reference is shown wrapped in question marks: ref "abc" with no label becomes
    // "?abc?". A blank reference stays empty.
    if (StringUtils.isEmpty(label) && StringUtils.isNotBlank(ref)) {
      label = new StringBuilder("?").append(ref).append("?").toString();
    }
    ((Text) ctrl).setText(label);
    // refreshClearLink reads the text that was just set, so it must run after setText.
    refreshClearLink();
    refreshBrowseLink(model);

    String error = null;
    // A blank reference is never an error. Two matching files give "Too many Business Object found
    // (2)".
    if (StringUtils.isNotBlank(ref)) {
      Set<IFile> files = BOHelper.findBOFiles(ref);
      if (files == null || files.isEmpty()) {
        error = "Business Object not found";
      } else if (files.size() > 1) {
        error = "Too many Business Object found (" + files.size() + ")";
      }
    }
    // The error colour marks a problem; otherwise the text is drawn in the system gray.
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
    // After super enables the buttons, the clear link is checked again, so it stays disabled while
    // the text is empty, even in editable mode.
    if (btnEditable) refreshClearLink();
  }

  /**
   * Ignores the flag; the text is never editable, and values change only through the links.
   */
  @Override
  protected void setEnabledCtrl(boolean ctrlEditable) {
    ((Text) ctrl).setEditable(false);
  }

  protected final void refreshClearLink() {
    if (clearLink != null) {
      // Enabled whenever the text is non-empty, which includes an unresolved "?ref?" label.
      clearLink.setEnabled(!((Text) ctrl).getText().equals(""));
    }
  }

  protected final void refreshBrowseLink(IMFElement element) {
    if (browseLink == null) {
      return;
    }
    // The image is reset on every refresh, whatever the lookup below finds.
    browseLink.setImage(BPMImages.get(BPMImages.Key.BUSINESS_OBJECT));
    boolean browseLinkEnabled = false;
    try {
      // A BOException leaves the link disabled.
      IFile file = BOHelper.findBOFile(element.valueOf("@" + attrName), true);
      browseLinkEnabled = file != null && file.exists();
    } catch (BOException e) {
    }
    browseLink.setEnabled(browseLinkEnabled);
  }
}
