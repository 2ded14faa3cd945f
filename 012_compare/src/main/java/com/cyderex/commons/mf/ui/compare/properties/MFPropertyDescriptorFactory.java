/*
 * Creates the property descriptors of a compare view, each bound to the single compare manager
 * given at construction. createAttributeDescriptor picks the class from the clipboard descriptor.
 * Id-reference attributes become order or id-refs descriptors, custom attributes go through the
 * overridable createCustomAttributeDescriptor hook, and everything else becomes a plain attribute
 * descriptor. Each call builds a new instance, including the id and name descriptors.
 */
package com.cyderex.commons.mf.ui.compare.properties;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ICustomClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFComparePlugin;

import org.eclipse.core.runtime.Assert;

@SuppressWarnings("deprecation")
public class MFPropertyDescriptorFactory implements IMFPropertyDescriptorFactory {

	protected final IMFCompareManager compareManager;
	
	public MFPropertyDescriptorFactory(IMFCompareManager compareManager) {
		this.compareManager = compareManager;
		// A null manager fails here with an Eclipse assertion error rather than later inside a
		// descriptor.
		Assert.isNotNull(compareManager);
	}

	@Override
	public final IPropertyDescriptor createAttributeDescriptor(IClipboardAttributeDescriptor attributeDescriptor, boolean enabled) {
		String id = attributeDescriptor.getAttributeName();
		String labelText = attributeDescriptor.getLabel();
		if (attributeDescriptor.isIdRefsType()) {
			// An order attribute gets its own descriptor only when it is also of id-refs type.
			if (attributeDescriptor instanceof ClipboardOrderAttributeDescriptor) {
				return createOrderDescriptor((ClipboardOrderAttributeDescriptor) attributeDescriptor, enabled);
			} else {
				return createIdRefsDescriptor(id, labelText, enabled);
			}
		} else {
			IPropertyDescriptor propertyDescriptor = null;
			if (attributeDescriptor instanceof ICustomClipboardAttributeDescriptor) {
				propertyDescriptor = createCustomAttributeDescriptor((ICustomClipboardAttributeDescriptor) attributeDescriptor, enabled);
				// A null result is logged as an error but not thrown, and is then handled like a
				// plain attribute below.
				if (propertyDescriptor == null) {
					Logs.logError(new Exception("Cannot create " + IPropertyDescriptor.class + " for " + attributeDescriptor), 
							MFComparePlugin.getDefault().getBundle());
				}
			}
			if (propertyDescriptor == null) {
				// This branch is also reached for every non-custom attribute, and the clipboard
				// default value is kept for display.
				propertyDescriptor = createAttributeDescriptor(id, labelText, enabled, attributeDescriptor.getDefaultValue());
			}
			return propertyDescriptor;
		}
	}
	
	@Override
	public final IPropertyDescriptor createPasswordDescriptor(IClipboardAttributeDescriptor attributeDescriptor, boolean enabled) {
		String id = attributeDescriptor.getAttributeName();
		String labelText = attributeDescriptor.getLabel();
		return new PasswordPropertyDescriptor(id, labelText, enabled, null, compareManager);
	}
	
	@Override
	public final IPropertyDescriptor createTextDescriptor(String id, String labelText, boolean enabled) {
		return new TextPropertyDescriptor(id, labelText, enabled, compareManager);
	}

	/**
	 * textElemPublicType is handed to the descriptor unchanged. This method is not part of the
	 * factory interface.
	 */
	public final IPropertyDescriptor createTextElementDescriptor(String id,
			Class<? extends IMFElement> textElemPublicType, String labelText, boolean enabled) {
		return new TextElementPropertyDescriptor(id, textElemPublicType, labelText, enabled, compareManager);
	}

	public final IPropertyDescriptor createAttributeDescriptor(String id,
			String labelText, boolean enabled, String defaultValue) {
		return new AttributePropertyDescriptor(id, labelText, enabled, defaultValue, compareManager);
	}

	public final IPropertyDescriptor createIdRefsDescriptor(String id,
			String labelText, boolean enabled) {
		return new IdRefsPropertyDescriptor(id, labelText, enabled, compareManager);
	}
	
	public final IPropertyDescriptor createOrderDescriptor(ClipboardOrderAttributeDescriptor attributeDescriptor, boolean enabled) {
		String id = attributeDescriptor.getAttributeName();
		String labelText = attributeDescriptor.getLabel();
		// A structured layout gets its own descriptor; otherwise the order is shown as plain id
		// references.
		if (attributeDescriptor.useStructuredCompareLayout()) {
			return new OrderPropertyDescriptor(id, labelText, enabled, compareManager);
		} else {
			return new IdRefsPropertyDescriptor(id, labelText, enabled, compareManager);
		}
	}
	
	@Override
	public IPropertyDescriptor createCustomAttributeDescriptor(ICustomClipboardAttributeDescriptor attributeDescriptor, boolean enabled) {
		// Hook for subclasses. Here it returns null, so each custom attribute is logged and falls
		// back to a plain attribute descriptor.
		return null;
	}
	
	@Override
	public final IPropertyDescriptor getIdDescriptor() {
		// The id is shown disabled, while the name below is enabled.
		return createAttributeDescriptor("id", "Id:", false, null);
	}

	@Override
	public final IPropertyDescriptor getNameDescriptor() {
		return createAttributeDescriptor("name", "Name:", true, null);
	}



}
