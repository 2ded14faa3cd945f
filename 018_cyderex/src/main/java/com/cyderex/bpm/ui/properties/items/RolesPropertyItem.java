/*
 * Shows the roles referenced by whitespace-separated UUIDs in one attribute inside a disabled,
 * read-only text. Three hyperlinks, created by index, choose roles in a dialog, open the roles
 * files in the roles editor, or clear the attribute. `refresh` turns each UUID into a readable
 * label and joins them with "|", writing "?uuid?" and an error status for UUIDs it cannot resolve.
 * The browse and clear links are kept in fields so that `refresh` and `setEnabledBtns` can enable
 * them from the current value.
 */
package com.cyderex.bpm.ui.properties.items;

import com.cyderex.bpm.core.roles.RolesHelper;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.dialogs.RolesSelectionDialog;
import com.cyderex.bpm.ui.editors.roles.RolesEditor;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.HashSet;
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

public final class RolesPropertyItem extends AbstractPropertyItem {

  /**
   * Attribute holding the space-separated role UUIDs.
   */
  public final String attrName;
  
  /**
   * Null until the index-2 link exists, so the refresh helpers check for null before use.
   */
  private ImageHyperlink clearLink;
  private ImageHyperlink browseLink;

  public RolesPropertyItem(String attributeName, String label, int externalEditorsCount) {
    super(label, externalEditorsCount);
    this.attrName = attributeName;
  }

  /**
   * Index 0 selects, 1 opens files, 2 clears, and any other index gets no link.
   */
  protected ImageHyperlink createImageHyperlink(final Composite parent, final MFPropertySection propSection, int index) {

    if (index == 0) {

      final ImageHyperlink link = createEditHyperlink(parent, propSection);
      link.setToolTipText("Select Roles");
      link.addHyperlinkListener(new HyperlinkAdapter() {
        public void linkActivated(HyperlinkEvent e) {
          // These links act only when the section has exactly one model.
          IMFElement model = propSection.getSingleModel();
          if (model == null) {
            return;
          }

          try {
            IFile modelFile = MFPlugin.getDefault().getFile(model.getRootElement());
            // The dialog starts from the current attribute value. A null result means it was
            // dismissed, and the model is left unchanged.
            String newRef = RolesSelectionDialog.chooseRoles(
                parent.getShell(), 
                modelFile.getProject(), 
                model.valueOf("@" + attrName), 
                model);
            if (newRef != null) {
              propSection.valueChanged(attrName, newRef, "Change " + getLabelText());
            }
          } catch (Throwable exc) {
            // Failures are logged instead of propagated, so the UI stays usable.
            WRUIStartupPlugin.logException(exc, "Unable to choose Business Object", "com.cyderex.bpm.ui");
          }
        }
      });
      return link;

    } else if (index == 1) {

      browseLink = createImageHyperlink(
          parent, propSection, 
          "Edit Roles", 
          BPMImages.get(BPMImages.Key.OPEN_ROLES), 
          BPMImages.get(BPMImages.Key.OPEN_ROLES_DIS)); 
      browseLink.setToolTipText("Go to Roles");
      browseLink.addHyperlinkListener(new HyperlinkAdapter() {
        public void linkActivated(HyperlinkEvent e) {

          IMFElement model = propSection.getSingleModel();
          if (model == null) {
            return;
          }

          try {

            // Each file is opened in its own try, so one failed editor does not stop the rest. The
            // outer catch covers the file lookup.
            for (IFile file : getRolesFilesToOpen(model)) {
              try {
                IDE.openEditor(MFUIPlugin.getActiveWorkbenchPage(), file, RolesEditor.class.getName());
              } catch (Throwable exc) {
                WRUIStartupPlugin.logException(exc, "Unable to open the Roles file '" + file + "' : ", "com.cyderex.bpm.ui");
              }
            }

          } catch (Throwable exc) {
            WRUIStartupPlugin.logException(exc, "Unable to browse the referenced Roles", "com.cyderex.bpm.ui");
          }
        }
      });
      return browseLink;

    } else if (index == 2) {

      clearLink = createClearHyperlink(parent, propSection);
      clearLink.addHyperlinkListener(new HyperlinkAdapter() {
        public void linkActivated(HyperlinkEvent e) {
          // Clearing writes an empty string rather than removing the attribute.
          propSection.valueChanged(attrName, "", "Clear " + getLabelText());
        }
      });
      return clearLink;

    } else {
      return null;
    }
  }

  protected Control createPropertyControl(Composite parent, final MFPropertySection propSection) {
    final Text text = propSection.getWidgetFactory().createText(parent, "");
    // The text only displays labels; changes go through the links.
    text.setEnabled(false);
    return text;
  }

  public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {

    // With no model or no backing file, the text is cleared and the method returns before the
    // links and error status are updated.
    if (model == null) {
      ((Text) ctrl).setText("");
      return;
    }

    IFile file = MFPlugin.getDefault().getFile(model.getRootElement());
    if (file == null) {
      ((Text) ctrl).setText("");
      return;
    }

    IProject currentProject = file.getProject();

    String refs = model.valueOf("@" + attrName);
    List<String> list = new ArrayList<>();

    boolean someRefNotFound = false;
    for (String uuid : StringUtils.split(refs)) {
      // `defaultString` turns a null label into "", which the next check treats as not found.
      String s = StringUtils.defaultString(RolesHelper.getUserFriendlyLabel(uuid, currentProject));
      // Example: "a b" where only "a" resolves to "Sales" gives "Sales|?b?" and the error "Some
      // Roles are not found".
      if (StringUtils.isEmpty(s) && StringUtils.isNotBlank(uuid)) {
        s = "?" + uuid + "?";
        someRefNotFound = true;
      }
      list.add(s);
    }

    String label = StringUtils.join(list, "|");
    ((Text) ctrl).setText(label);

    // The clear link is driven by the text just set, so it is disabled when the label is empty.
    refreshClearLink();
    refreshBrowseLink(model);

    String error = null;
    if(someRefNotFound) {
      error = "Some Roles are not found";
    }
    if (!StringUtils.isBlank(error)) {
      setErrorStatus(error);
      ((Text)ctrl).setForeground(JFaceColors.getErrorText(ctrl.getDisplay()));
    } else {
      setErrorStatus(null);
      ((Text)ctrl).setForeground(ctrl.getDisplay().getSystemColor(SWT.COLOR_GRAY));
    }
  }

  @Override
  protected void setEnabledBtns(boolean btnEditable) {
    // After the base class sets button state, the clear link is re-checked so that an empty value
    // keeps it disabled.
    super.setEnabledBtns(btnEditable);
    if (btnEditable) refreshClearLink();
  }

  @Override
  protected void setEnabledCtrl(boolean ctrlEditable) {
    ((Text)ctrl).setEditable(false);
  }

  protected final void refreshClearLink() {
    if(clearLink != null) {
      clearLink.setEnabled(!((Text)ctrl).getText().equals(""));
    }
  }

  private final Set<IFile> getRolesFilesToOpen(IMFElement model) {
    // A set, so a file found through several UUIDs is opened only once.
    Set<IFile> files = new HashSet<>();
    for(String uuid : StringUtils.split(model.valueOf("@" + attrName))) {
      files.addAll(RolesHelper.findRolesFiles(uuid));
    }
    return files;
  }

  protected final void refreshBrowseLink(IMFElement element) {
    if(browseLink == null) {
      return;
    }
    // Enabled only when at least one roles file is found; this lookup runs on every refresh.
    boolean browseLinkEnabled = !getRolesFilesToOpen(element).isEmpty();
    browseLink.setEnabled(browseLinkEnabled);
  }
}
