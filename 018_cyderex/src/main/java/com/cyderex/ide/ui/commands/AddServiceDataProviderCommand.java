/*
 * Adds a service data provider through the generic add-element command, then stamps it with the
 * provider type's identifier and with the default values that its property descriptors declare. No
 * name is generated for the new element.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.core.IUnitProperty;

import org.apache.commons.lang.StringUtils;

public class AddServiceDataProviderCommand extends AddGenericElementCommand {

	/**
	 * Supplies the value for the type attribute and the property list used to pre-fill each new
	 * element.
	 */
	protected final IServiceDataProviderType serviceDataProviderType;

	@SuppressWarnings("unchecked")
	public AddServiceDataProviderCommand(IServiceDataProviders element,
			IServiceDataProviderType serviceDataProviderType) {
		super(element, IServiceDataProvider.class);
		this.serviceDataProviderType = serviceDataProviderType;
	}

	/**
	 * Generates no name for the new service data provider.
	 * @return always null
	 */
	@Override
	protected String generateName(IMFElement newElement, int index) {
		return null;
	}

	@Override
	protected void fillNewElement(IMFElement newElement) {
		// Base filling runs first, so the type and defaults below are written after it.
		super.fillNewElement(newElement);
		((MFElement) newElement).setAttribute("type",
				serviceDataProviderType.getType());
		// Each property pairs an attributeName with a defaultValue. Properties with a blank
		// attribute name are skipped, and an empty default leaves the attribute unset.
		for (IUnitProperty prop : serviceDataProviderType.getProperties()) {
			String attrName = prop.get("attributeName");
			if (StringUtils.isBlank(attrName)) {
				continue;
			}
			String defaultValue = prop.get("defaultValue");
			if (!defaultValue.equals("")) {
				setAttribute(newElement, attrName, defaultValue);
			}
		}

	}

}
