/*
 * Three-state boolean property item for an element's custom descriptor, with a "Show/Edit" link
 * that opens WEB-INF/descr/<id>.descr from the project's WebContent folder. If that file is only
 * present under the output path, the user is asked whether to copy it into WebContent first. The
 * link is enabled only while the box is checked, and its state is recomputed after each value
 * change and each enable change.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRVariablesUtils;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class CustomDescriptorPropertyItem
    extends NewBooleanPropertyItem {

  protected ImageHyperlink editLink;

  public CustomDescriptorPropertyItem(String id, String labelText,
      int externalEditorsCount) {
    super(id, labelText, externalEditorsCount);
  }

  @Override
  protected void applyChanges(boolean newValue, MFPropertySection propSection) {
    super.applyChanges(newValue, propSection);
    updateEditLinkStatus();
  }

  @Override
  protected void setEnabledBtns(boolean btnEditable) {
    super.setEnabledBtns(btnEditable);
    updateEditLinkStatus();
  }

  /**
   * Enabled only in the CHECKED state; the unchecked and third states disable the link.
   */
  private void updateEditLinkStatus() {
    if (editLink != null) {
      editLink.setEnabled(TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED
          == ((TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink) (Object) ctrl)
              .getState());
    }
  }

  @Override
  protected ImageHyperlink createImageHyperlink(Composite parent,
      final MFPropertySection propSection, int index) {
    // Only index 0 gets the edit link; other indexes get no hyperlink.
    if (index == 0) {
      editLink = createImageHyperlink(parent, propSection, "Show/Edit",
          MFImages.get(MFImages.Key.EDIT),
          MFImages.get(MFImages.Key.EDIT_DIS));
      editLink.addHyperlinkListener(new HyperlinkAdapter() {
        public void linkActivated(HyperlinkEvent e) {
          final IMFElement model = propSection.getSingleModel();
          if (model == null) {
            return;
          }
          performEditLink(model);
        }
      });
      return editLink;
    }
    return null;
  }

  private void performEditLink(final IMFElement elem) {
    final IFile file = MFPlugin.getDefault().getFile(elem.getRootElement());
    final IProject project = file.getProject();
    // Two candidate names are tried in turn, the @id without '#' and the final id; each one that
    // resolves to a file is opened, so two files can open.
    String[] ids = new String[] { StringUtils.remove(elem.valueOf("@id"), '#'),
        elem.getFinalId() };
    for (String id : ids) {
      String suffixFileNamePath = "WEB-INF" + SystemUtils.FILE_SEPARATOR
          + "descr" + SystemUtils.FILE_SEPARATOR + id + ".descr";
      final IWebProject webProject = ((IWebProject) elem.getRootElement());
      final String deployPath = WRVariablesUtils
          .resolveVariables(webProject.valueOf("@outputPath"), webProject);
      final File deployDescrFile = new File(
          deployPath + SystemUtils.FILE_SEPARATOR + suffixFileNamePath);
      final IFile localDescrFile = project.getFile("WebContent"
          + SystemUtils.FILE_SEPARATOR + suffixFileNamePath);
      // The copy is offered only when the generated file exists and the local one does not;
      // declining returns at once and skips any remaining candidate.
      if (deployDescrFile.isFile() && !localDescrFile.exists()) {
        if (!MessageDialog.openQuestion(editLink.getShell(),
            "Copy Custom Descriptor",
            "A custom descriptor is not stored under the WebContent special folder.\n"
                + "Would you like to copy the generated descriptor from the output path to the\n"
                + "WebContent special folder ?")) {
          return;
        }
        try {
          // The parent folder is created first because the workspace file is created directly at
          // its path.
          MFPlugin.mkdirs(localDescrFile.getParent());
          importFile(deployDescrFile, localDescrFile);
        } catch (Throwable ex) {
          // A failed copy is logged, and the existence check below then opens nothing for this
          // candidate.
          WRUIStartupPlugin.logException(ex, ex.getLocalizedMessage(),
              "com.cyderex.ide.ui");
        }
      }
      if (localDescrFile.exists()) {
        MFUIPlugin.openFile(localDescrFile, false, editLink.getDisplay());
      }
    }
  }

  /**
   * Streams the file's bytes into a new workspace file with force set; the input stream is closed
   * in the finally block whether or not creation succeeds.
   */
  private final static void importFile(final File sourceFile,
      final IFile targetFile) throws Exception {
    InputStream inStream = null;
    try {
      inStream = FileUtils.openInputStream(sourceFile);
      try {
        targetFile.create(inStream, true, null);
      } catch (CoreException e) {
      }
    } finally {
      IOUtils.closeQuietly(inStream);
    }
  }

}
