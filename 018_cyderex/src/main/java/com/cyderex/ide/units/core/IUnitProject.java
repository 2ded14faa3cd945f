/*
 * Read-only view of one project that contributes unit types, listed raw, sorted or grouped, with a
 * priority, names, warning preferences and an availability check.
 */
package com.cyderex.ide.units.core;

import java.util.List;

import org.eclipse.core.resources.IProject;

/**
 * The read only interface of the model element UnitProject.
 * 
 * @model
 */
public interface IUnitProject extends IUnitModelElement {

    int getPriority();

    List<IUnitType> getUnitTypes();

    List<IUnitType> getSortedUnitTypes();

    List<UnitTypeGroup> getSortedUnitTypeGroups();

    boolean isWorkspaceProject();

    String getAbsolutePath();

    String getInternalName();

    String getExternalName();

    List<UnitWarningPreference> getWarningPreferences();

    boolean isAvailable(IProject[] contextProjects);
}
