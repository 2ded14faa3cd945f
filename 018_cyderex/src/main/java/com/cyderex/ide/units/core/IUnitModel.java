/*
 * Root of the read-only unit model, resolving unit projects, unit types, sub-unit types and
 * service data provider types. Most lookups take an array of context projects, the same argument
 * IUnitProject.isAvailable accepts, so results can depend on which projects are in scope. Other
 * lookups start from a workspace resource or an absolute path.
 */
package com.cyderex.ide.units.core;

import com.cyderex.ide.units.UnitsImages;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * The read only interface of the model element UnitModel.
 * 
 * @model
 */
public interface IUnitModel extends IUnitModelElement {

    List<IUnitProject> getUnitProjects(IProject[] contextProjects);

    List<IServiceDataProviderType> getServiceDataProviderTypes(IProject[] contextProjects);

    IUnitProject getUnitProject(String internalName, IProject[] contextProjects);

    IUnitType getUnitType(String typeName, IProject[] contextProjects);

    IServiceDataProviderType getServiceDataProviderType(String type, IProject[] contextProjects);

    IUnitType getUnitTypeByResource(IResource resource);

    ISubUnitType getSubUnitTypeByNamePath(String namePath, IProject[] contextProjects);

    IUnitModelElement getElementByResource(IResource resource);

    String[] getAbsolutePaths(IProject[] contextProjects);

    IUnitType getUnitTypeByAbsolutePath(String absolutePath, IProject[] contextProjects);

    /**
     * Takes a default descriptor as well as image keys and a preference key.
     */
    Image getIcon(IUnitType unitType, String prefKey, UnitsImages.Key[] imageKeys, ImageDescriptor defaultImageDescriptor);
}
