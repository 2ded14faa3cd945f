/*
 * Property item that decides whether it applies to a given property section.
 */
package com.cyderex.commons.mf.ui.properties;

public interface IPluginPropertyItemActivator extends IPropertyItem {

    boolean canBeActivatedOn(MFPropertySection propSection);

}
