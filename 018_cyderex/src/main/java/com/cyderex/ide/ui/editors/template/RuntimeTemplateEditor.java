/*
 * Opens template files in an editor whose only configuration is the runtime template
 * configuration, registered for every input path.
 */
package com.cyderex.ide.ui.editors.template;

import com.cyderex.commons.mf.ui.editors.script.AnyPathPredicate;
import com.cyderex.commons.mf.ui.editors.script.TemplateEditor;
import com.cyderex.commons.mf.ui.editors.script.TemplateEditorInput;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.io.File;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

public class RuntimeTemplateEditor extends TemplateEditor {

  public RuntimeTemplateEditor() {
    registerConfiguration(new AnyPathPredicate(), new RuntimeTemplateEditorConfiguration());
  }

  public static void openTemplate(File file, IWorkbenchPage page2) {
    try {
      // The editor id is this class's qualified name, so it must match the id the editor is
      // declared under; an open failure is only logged and never reported to the caller.
      IDE.openEditor(page2, new TemplateEditorInput(file), RuntimeTemplateEditor.class
          .getName());
    } catch (PartInitException e) {
      WRUIStartupPlugin.logException(e, "Unable to open the editor for the template: "
          + file.getName(), "com.cyderex.commons.mf.ui");
    }
  }
}
