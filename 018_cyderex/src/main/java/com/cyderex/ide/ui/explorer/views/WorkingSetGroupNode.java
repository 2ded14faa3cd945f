/*
 * Models one fixed tree node named "CydeRex Defaults". Its children are collected once, at
 * construction: first the style projects that are not workspace projects, then the non-workspace
 * unit projects whose external name is not in the hidden list. Equality and hashing use only the
 * name, so all instances compare equal whatever their children.
 */
package com.cyderex.ide.ui.explorer.views;

import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.ui.editors.AbstractWebViewEditorPaletteHandler;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

public class WorkingSetGroupNode {

  private String name = "CydeRex Defaults";

  private Object[] children;

  /**
   * The children are a snapshot. Projects added or hidden later show up only in a newly built
   * node.
   */
  public WorkingSetGroupNode() {
    List<Object> childrenList = new ArrayList<Object>();
    childrenList.addAll(getDefaultStyles());
    childrenList.addAll(getDefaultUnitProjects());
    this.children = childrenList.toArray();
  }

  public Object[] getChildren() {
    return this.children;
  }

  @Override
  public String toString() {
    return this.name;
  }

  @Override
  public boolean equals(Object obj) {
    // Subclasses also pass this check, and only the name is compared.
    if (!(obj instanceof WorkingSetGroupNode)) {
      return false;
    } else {
      WorkingSetGroupNode node = (WorkingSetGroupNode) obj;
      return this.name.equals(node.name);
    }
  }

  @Override
  public int hashCode() {
    return ObjectUtils.hashCode(this.name);
  }

  private static List<IStyleProject> getDefaultStyles() {
    List<IStyleProject> pluginProjects = new ArrayList<IStyleProject>();
    List<IStyleProject> projects = StylesPlugin.getAllStyleProjects();
    for (IStyleProject project : projects) {
      if (!project.isWorkspaceProject()) {
        pluginProjects.add(project);
      }
    }
    return pluginProjects;
  }

  private static List<IUnitProject> getDefaultUnitProjects() {
    List<IUnitProject> pluginProjects = new ArrayList<IUnitProject>();
    List<IUnitProject> projects = UnitsPlugin.getUnitModel()
        .getUnitProjects(null);
    for (IUnitProject project : projects) {
      // Workspace projects are left out, and so are projects that the palette handler lists as
      // hidden by external name.
      if (!project.isWorkspaceProject()
          && !AbstractWebViewEditorPaletteHandler.getHiddenUnitProjects()
              .contains(project.getExternalName())) {
        pluginProjects.add(project);
      }
    }
    return pluginProjects;
  }
}
