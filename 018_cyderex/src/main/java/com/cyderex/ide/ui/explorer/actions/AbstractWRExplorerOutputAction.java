/*
 * Serves as the base for explorer actions that act on CydeRex projects selected in the workspace.
 * Static helpers find a project's model through its Model.wr file, reduce a selection to one
 * qualifying project, or group the selected resources under each qualifying project together with
 * its model. Instance helpers read the model's @outputPath, check that every ${name} variable in
 * it has a non-empty value, optionally offering the variables preference page, and turn the
 * resolved path into a directory. The check and the directory lookup each load the model
 * separately.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRVariablesUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.ui.actions.SelectionDispatchAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.dialogs.PreferencesUtil;

public abstract class AbstractWRExplorerOutputAction extends SelectionDispatchAction {

  /**
   * Captures the name between ${ and }; for example "${OUT}/site" yields OUT, and a name cannot
   * contain a closing brace.
   */
  private final static Pattern VAR_PATTERN = Pattern.compile("\\$\\{([^\\}]+)\\}");


  public AbstractWRExplorerOutputAction(IWorkbenchSite site) {
    super(site);
  }
  
  public final static boolean isProjectOpen(IProject p) {
    // A project counts as open only if it is open, has a Model.wr file and a model is returned for
    // that file.
    return getOpenProject(p) != null;
  }
  
  public final static IMFRootElement getOpenProject(IProject p) {
    if (! p.isOpen()) return null;
    IFile file = p.getFile("Model.wr");
    if (! file.exists()) return null;
    return MFPlugin.getDefault().getModel(file);
  }

  protected final boolean checkOutputPathVariables(IProject p, boolean doDialog) {
    IMFRootElement model = MFPlugin.getDefault().getModel(
        p.getFile("Model.wr"));
    String outputPath = model.valueOf("@outputPath");
    
    boolean ok = true;
    Map<String, String> vars = WRVariablesUtils.getVariables();

    Matcher matcher = VAR_PATTERN.matcher(outputPath);
    while (matcher.find()) {
      String name = matcher.group(1); 
      // A variable that is missing from the map or set to "" fails the check, and the loop stops
      // at the first such name; a path with no ${...} passes at once.
      if (StringUtils.isEmpty(vars.get(name))) {
        ok = false;
        break;
      }
    }
    if (ok) return true;
    
    if (doDialog) {
      // On this path, answering no or cancelling the preference page returns false.
      boolean openDialog = MessageDialog.openQuestion(Workbenches.getActiveShell(), "Variables", "One or more variables are not resolved. Would you like to define them ?");
      if (openDialog) {
        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(Workbenches.getActiveShell(), "com.cyderex.ide.ui.preferences.VariablesPreferencePage", null, null);
        // Values entered in the dialog are not checked again, so pressing OK counts as resolved.
        if (dialog.open() == Window.OK) return true;
      }
      return false;
    }
    
    return false;
  }

  protected final File getOutputDirectory(IProject p) {
    IWebProject wp = (IWebProject) MFPlugin.getDefault().getModel(
        p.getFile("Model.wr"));
    String pathPattern = wp.valueOf("@outputPath");
    // Variables are resolved against the web project model; a result that is still relative is
    // resolved by java.io.File against the process working directory.
    String outputPathDecoded = WRVariablesUtils
        .resolveVariables(pathPattern, wp);
    return new File(outputPathDecoded);
  }

  /**
   * Returns a project only for a single selected element that adapts to a resource in an open
   * project with Model.wr and the CydeRex nature. Every other case returns null.
   */
  protected final static IProject getWRProject(IStructuredSelection selection) {
    if (selection.size() != 1) {
      return null;
    }

    Object selected = selection.getFirstElement();
    if (!(selected instanceof IAdaptable)) {
      return null;
    }

    // Elements that do not adapt to a resource yield null here and are rejected below.
    IResource r = ((IAdaptable) selected)
        .getAdapter(IResource.class);
    IProject p = null;
    if (r != null) {
      p = r.getProject();
    }
    if (p == null) {
      return null;
    }

    if (isProjectOpen(p)) {
      try {
        // A CoreException from the nature check is treated as meaning the project is not a CydeRex
        // project.
        if (!p.hasNature("com.cyderex.ide.wrprojectnature")) {
          return null;
        }
      } catch (CoreException e) {
        return null;
      }
    } else {
      return null;
    }
    return p;
  }

  /**
   * Groups the selected resources accepted by the filter by their open CydeRex project.
   */
  protected static final Map<IProject, UnmodifiablePair<IMFRootElement, Collection<IResource>>> getResources(
      IStructuredSelection selection, Predicate filter) {
    Map<IProject, UnmodifiablePair<IMFRootElement, Collection<IResource>>> toGen =
        new HashMap<IProject, UnmodifiablePair<IMFRootElement, Collection<IResource>>>();

    for (Object selected : selection.toArray()) {
      if (!(selected instanceof IAdaptable)) {
        continue;
      }

      IResource r = ((IAdaptable) selected)
          .getAdapter(IResource.class);

      // A null filter accepts everything; the filter runs before the null check on r, so it can
      // receive null.
      if (filter != null && !filter.evaluate(r)) {
        continue;
      }

      IProject p = null;
      if (r != null) {
        p = r.getProject();
      }

      if (p == null) {
        continue;
      }

      // Resources in closed projects, or in projects with no Model.wr or no model, are skipped.
      IMFRootElement rootElement = getOpenProject(p);
      if (rootElement == null) {
        continue;
      }
      
      try {
        if (!p.hasNature("com.cyderex.ide.wrprojectnature")) {
          continue;
        }
      } catch (CoreException e) {
        continue;
      }

      // The first qualifying resource of a project creates its entry with that project's model,
      // and later ones add to the same HashSet, so a resource selected twice is stored once. For
      // example, two files in A and one in B give A -> (model A, {f1, f2}) and B -> (model B,
      // {f3}).
      UnmodifiablePair<IMFRootElement, Collection<IResource>> value = toGen
          .get(p);
      if (value == null) {
        value = new UnmodifiablePair<IMFRootElement, Collection<IResource>>(
            rootElement, new HashSet<IResource>());
        toGen.put(p, value);
      }

      // The pair itself is unmodifiable, but its collection is a mutable set that is filled in
      // place.
      value.second.add(r);
    }
    return toGen;
  }
}
