/*
 * Routes action-bar contributions for template editors to one contributor per editor configuration
 * name. Contributors are created lazily from the template type extensions on the first call to
 * init or setActiveEditor, then shared. init hands the workbench bars and page to every
 * contributor and leaves each without an editor. When a template editor becomes active, the
 * contributor for the previously active configuration is detached before the contributor matching
 * the new editor's configuration is attached.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

public class DelegatingEditorActionContributor
  implements IEditorActionBarContributor
{
  /**
   * Keyed by editor configuration name; stays null until initContributors first runs.
   */
  private Map<String, IEditorActionBarContributor> contributors = null;
  private String lastActive = null;

  public void init(IActionBars iBars, IWorkbenchPage page) {
    initContributors();
    for (IEditorActionBarContributor contr : contributors.values()) {
      contr.init(iBars, page);
      contr.setActiveEditor(null);
    }
  }

  public void setActiveEditor(IEditorPart targetEditor) {
    if (!(targetEditor instanceof TemplateEditor)) {
      // Non-template editors are ignored, so the previously attached contributor keeps its editor.
      return;
    }
    TemplateEditor templateEditor = (TemplateEditor)targetEditor;
    initContributors();
    if (lastActive != null) {
      IEditorActionBarContributor contr = contributors.get(lastActive);
      if (contr != null) {
        contr.setActiveEditor(null);
      }
    }
    // lastActive is updated even when the name is null or has no contributor, so the next switch
    // detaches nothing.
    String name = (lastActive = templateEditor.getConfigurationName());
    if (name != null) {
      IEditorActionBarContributor contr = contributors.get(name);
      if (contr != null) {
        contr.setActiveEditor(templateEditor);
      }
    }
  }

  private void initContributors()
  {
    if (contributors == null) {
      contributors = new HashMap<>();
      // A type is kept only when it has both a contributor class and a configuration name. A
      // duplicate configuration name replaces the earlier contributor in the map.
      for (IConfigurationElement tType : TemplateEditor.getTemplateTypes())
        if (tType.getAttribute("contributorClass") != null)
        {
          try {
            IEditorActionBarContributor contr = (IEditorActionBarContributor)tType.createExecutableExtension("contributorClass");

            String confName = tType.getAttribute("editorConfiguration");
            if ((contr != null) && (confName != null)) {
              contributors.put(confName, contr);
            }
          } catch (CoreException e) {
            // A failing type is logged and skipped, so the remaining contributors are still
            // created.
            Logs.logError(e, "Error creating action bar contributor", MFUIPlugin.getDefault().getBundle());
          }
        }
    }
  }

  public void dispose()
  {
    if (contributors != null) {
      for (IEditorActionBarContributor contr : contributors.values())
        contr.dispose();
    }
  }
}
