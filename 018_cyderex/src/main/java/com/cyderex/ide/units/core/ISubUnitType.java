/*
 * Read-only description of a sub-unit kind inside a unit type: id and name prefixes, icon,
 * cardinality, feature flags, figure and tree display orders, and references to nested sub-unit
 * kinds.
 */
package com.cyderex.ide.units.core;

import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The read only interface of the model element SubUnitType.
 * 
 * @model
 */
public interface ISubUnitType extends IUnitPropertyHolder {

    String getElementName();

    String getIdPrefix();

    String getNamePrefix();

    ImageDescriptor getIconDescriptor();

    List<ISubUnitTypeReference> getSubUnitTypeReferences();

    /**
     * Looks up one of the references from getSubUnitTypeReferences by its element name.
     */
    ISubUnitTypeReference getSubUnitTypeReference(String elementName);

    String getDescription();

    boolean isMultipleCardinality();

    boolean isEnableAjaxEvents();

    boolean isEnableAjaxAutocomplete();

    boolean ignoreI18N();

    boolean isEnableAjaxUpload();

    boolean isEnableValidationRules();

    String getPreferredIcon();

    int getFigureDisplayOrder();

    int getTreeDisplayOrder();
}
