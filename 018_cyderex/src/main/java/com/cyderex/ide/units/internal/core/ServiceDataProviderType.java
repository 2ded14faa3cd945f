/*
 * Model node for a service data provider declared by an XML element under a unit type. The
 * constructor reads the type, derives the label from it, reads the multiple-instances flag, loads
 * the properties through loadProperties and takes the first Description text. Icons are looked up
 * by name in the owning unit type, with a generic unknown-provider image as the fallback. The
 * provider never has sub-unit types.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitModel;
import com.cyderex.ide.units.core.IUnitModelElement;
import com.cyderex.ide.units.core.IUnitType;
import com.cyderex.ide.units.core.UnitTypeConfigurationHelper;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class ServiceDataProviderType extends AbstractPropertyHolderType
		implements IServiceDataProviderType {
	private IUnitType unitType;
	protected String description;
	protected final String type;
	protected final String label;
	protected final boolean multipleInstances;

	public ServiceDataProviderType(Element elem, IUnitType unitType,
			IUnitModel unitModel, IUnitModelElement parent) {
		super(unitModel, parent);
		this.unitType = unitType;
		type = UnitTypeConfigurationHelper.getAttribute(elem, "type");
		// For type "Foo" the label is "Foo Data Provider"; toString returns it, so it also sets
		// the sort order used by compareTo.
		label = type + " Data Provider";
		// Only the exact string true enables multiple instances; a missing attribute gives false.
		multipleInstances = "true".equals(elem.attributeValue("multipleInstances"));
		loadProperties(elem);
		// string(Description[1]) gives the first Description child's text, or an empty string when
		// there is none.
		this.description = elem.valueOf("string(Description[1])");
	}

	public Image getIcon() {
		Image img = unitType.getImage(type);
		if (img != null) {
			return img;
		}
		return UnitsImages.get(UnitsImages.Key.UNKNOWN_SERVICE_DATA_PROVIDER);
	}

	/**
	 * Uses the named image when name is non-blank and the unit type has one; otherwise it falls
	 * back to the type's icon, then to the generic image.
	 */
	public Image getIcon(String name) {
		if (!StringUtils.isBlank(name)) {
			Image img = unitType.getImage(name);
			if (img != null) {
				return img;
			}
		}
		return getIcon();
	}

	public ImageDescriptor getIconDescriptor() {
		// Same lookup as getIcon: the unit type's descriptor for this type first, then the generic
		// unknown-provider descriptor.
		ImageDescriptor descr = unitType.getImageDescriptor(type);
		if (descr != null) {
			return descr;
		}
		return UnitsImages.getDescriptor(UnitsImages.Key.UNKNOWN_SERVICE_DATA_PROVIDER);
	}

	public List<ISubUnitType> getSubUnitTypes() {
		// A provider has no sub-unit types: this list is always empty and getSubUnitType always
		// returns null.
		return Collections.emptyList();
	}

	@Override
	public String toString() {
		return getLabel();
	}

	public ISubUnitType getSubUnitType(String name) {
		return null;
	}

	public String getDescription() {
		return description;
	}

	public String getLabel() {
		return label;
	}

	public String getType() {
		return type;
	}

	public boolean canHaveMultipleInstances() {
		return multipleInstances;
	}
	
	public IUnitType getUnitType() {
		return unitType;
	}
}
