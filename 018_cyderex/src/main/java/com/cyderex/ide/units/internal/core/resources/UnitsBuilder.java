/*
 * Incremental builder for units resources. Files with the "template" extension are compiled as
 * Groovy templates. Files named Unit.xml are parsed with dom4j, and the Groovy scripts found at a
 * fixed set of XPath locations are verified. Each build first clears the file's old markers and
 * then turns the problems it finds into new markers, so markers are replaced on every build rather
 * than piling up. The static helpers add, remove or detect this builder's command in a project
 * description's build spec, found by ID.
 */
package com.cyderex.ide.units.internal.core.resources;

import com.cyderex.commons.mf.ui.core.resources.NodeSlot;
import com.cyderex.commons.mf.ui.core.resources.AbstractIncrementalBuilder;
import com.cyderex.commons.mf.ui.core.resources.WRMarker;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyProblem;
import com.cyderex.commons.transform.groovy.GroovyTemplate;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.dom4j.xpath.DefaultXPath;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class UnitsBuilder extends AbstractIncrementalBuilder {
  public static final String ID = "com.cyderex.ide.units.unitsbuilder";
  private static final String UNIT_FILE = "Unit.xml";
  private static final String TEMPLATE_FILE_EXT = "template";
  
  //----------------------------------------------------------------------------
  
  private static final String[] UNIT_SCRIPT_PATHS = {
    "/Unit/OKLinkCodes",
    "/Unit/KOLinkCodes",
    "/Unit//IsEnabled",
    "/Unit/IsContextFreeUnit",
    "/Unit/IsHistoryUnit",
    "/Unit/IsMultiConditionUnit",
    "/Unit/AutoExpand",
    "/Unit/LayoutAttributes",
    "/Unit/LayoutAttributeItem",
    "/Unit/LayoutFields",
    "/Unit/LayoutLinks",
    "/Unit/I18NLabels",
    "/Unit/SubmitLinkIds" };
    
  //----------------------------------------------------------------------------
  
  private static final XPath UNIT_SCRIPT_XPATH;
  static {
    // Joining with "|" builds one XPath union, "/Unit/OKLinkCodes|/Unit/KOLinkCodes|...", so a
    // single selectNodes call returns the matches for every path.
    String xpathText = StringUtils.join(UNIT_SCRIPT_PATHS, "|");
    // Compiled once in the static initializer and shared by every instance of the builder.
    UNIT_SCRIPT_XPATH = new DefaultXPath(xpathText);
  }
  
  //----------------------------------------------------------------------------

  @Override
  protected void cleanProject(IProject project, boolean removed, IProgressMonitor monitor) {
    // explicit cleanup of the builder specific markers of a project that was not removed
    if (! removed) {
      // Both kinds of marker are cleared because compileUnitType reports problems through both.
      // When removed is true, this method touches no markers.
      WRMarker.clearAllProblems(project);
      UnitsMarker.clearAllProblems(project);
    }
  }

  protected boolean isAffectedFile(IFile file) {
    // A file counts if its extension is "template" (for example "page.template") or its name is
    // exactly "Unit.xml". The same two tests route files in buildResource.
    if (TEMPLATE_FILE_EXT.equals(file.getFileExtension()) || UNIT_FILE.equals(file.getName())) {
      return true;
    }
    return false;
  }
  
  @Override
  protected void cleanResource(IFile file, boolean removed, IProgressMonitor monitor) {
    // Only template files are cleaned here; a Unit.xml file passes through with nothing done.
    if (TEMPLATE_FILE_EXT.equals(file.getFileExtension()) ) {
      if (! removed) {
        // Markers are cleared only on a file that still exists in the workspace, that is, when
        // removed is false.
        WRMarker.clearProblems(file);
      }
      try {
        // The template cached for this file's file-system location is flushed from the shared
        // registry. An IOException is logged as a warning and cleanup continues.
        GroovyHelper.REGISTRY.flushGroovyTemplate(file.getLocation().toFile(), GroovyHelper.CLASS_LOADER);
      } catch (IOException ex) {
        WRUIStartupPlugin.logException(ex, "Cannot clean removed template " + file.getFullPath().toString(), "com.cyderex.ide.units", IStatus.WARNING);        
      }
    } 
  }
  
  @Override
  protected boolean buildResource(IFile file, IProgressMonitor monitor) {
    if (TEMPLATE_FILE_EXT.equals(file.getFileExtension()) ) {
      compileTemplate(file);
    } else if (UNIT_FILE.equals(file.getName())) {
      compileUnitType(file);
    }    
    // Returns false for every file, whether or not anything was compiled.
    return false;
  }
  
  private void compileTemplate(IFile templateFile) {
    // Markers are cleared before the existence check, so a template that no longer exists keeps no
    // stale problems.
    WRMarker.clearProblems(templateFile);
    if (templateFile.exists()) {
      try {
        // Problems from a successful compile and problems carried by a TransformException both
        // become template markers, so a failed compile still shows up on the file.
        GroovyTemplate t = GroovyHelper.REGISTRY.getGroovyTemplate(templateFile.getLocation().toFile(), null, GroovyHelper.CLASS_LOADER);
        WRMarker.addTemplateProblems(templateFile, t.getProblems());
      } catch (TransformException e) {
        WRMarker.addTemplateProblems(templateFile, e.getProblems());
      }
    }
  }
   
  private void compileUnitType(IFile unitTypeFile) {
    WRMarker.clearProblems(unitTypeFile);
    // Both marker types are cleared: a read failure is recorded through UnitsMarker, script
    // problems through WRMarker.
    UnitsMarker.clearProblems(unitTypeFile);
    
    Document unitType;
    try {
      SAXReader xmlReader = new SAXReader();
      InputStream inStream = unitTypeFile.getContents();
      unitType = xmlReader.read(inStream);
    } catch (Throwable e) {
      UnitsMarker.addProblem(unitTypeFile, IMarker.SEVERITY_ERROR, "Error reading Unit Type file");
      return;
    }
    
    // If none of the paths match, the list is empty and nothing is verified.
    List<Node> scriptNodes = UNIT_SCRIPT_XPATH.selectNodes(unitType);
    for (Node scriptNode : scriptNodes) {
      try {
        List<GroovyProblem> problems = GroovyHelper.COMPILER.verifyScript(scriptNode.getText(), null, null, null, null);
        // Each node is verified on its own. NodeSlot ties that node's problems to its place in the
        // file.
        WRMarker.addScriptProblems(unitTypeFile, new NodeSlot(scriptNode), problems);
      } catch (IOException e) {
        // An IOException for one script is logged, and the loop goes on to the next node.
        WRUIStartupPlugin.logException(e, "Error reading file to compile", "com.cyderex.ide.units");
      }
    }
  }
  
  //----------------------------------------------------------------------------
  
  public static void cleanRemoved(IProject project, IProgressMonitor monitor)
  throws CoreException {
    // Delegates to the inherited static cleanup, passing this builder's class.
    cleanRemoved(project, monitor, UnitsBuilder.class);
  }
  
  public static boolean addBuilder(IProjectDescription description) {
    ICommand[] commands = description.getBuildSpec();
    boolean found = findBuilder(ID, commands) >= 0;
    if (! found) {
      ICommand unitsBuilderCommand = description.newCommand();
      unitsBuilderCommand.setBuilderName(ID);
      // The command is inserted at index 0, so this builder comes first in the spec.
      // ArrayUtils.add returns a new array, which is why setBuildSpec must store it. The method
      // returns true only when it added the command.
      description.setBuildSpec((ICommand[])ArrayUtils.add(commands, 0, unitsBuilderCommand));
    } 
    return ! found;
  }
  
  public static void removeBuilder(IProjectDescription description) {
    ICommand[] commands = description.getBuildSpec();
    int foundPos = findBuilder(ID, commands);
    if (foundPos >= 0) {
      // Removes the single position that findBuilder returned. If the builder is absent, the
      // description is left unchanged.
      description.setBuildSpec((ICommand[])ArrayUtils.remove(commands, foundPos));
    } 
  }

  public static boolean isBuilderPresent(IProjectDescription description) {
      ICommand[] commands = description.getBuildSpec();
      if (findBuilder(ID, commands) >= 0) {
          return true;
      }
      return false;
  }
}
