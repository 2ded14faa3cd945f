/*
 * Turns an element's attribute descriptors into documentation properties and writes their values
 * into table cells. createModelDocPropertyList reads the descriptors from the element's clipboard
 * handler, keeps those of the requested group, and picks a property class for each descriptor
 * kind. addModelDocPropertyValue then writes a value either as plain text or, for id-reference
 * kinds, by resolving each referenced id through the context. The single instance holds no state.
 */
package com.cyderex.ide.core.modeldoc;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocPropertyFactory;
import com.cyderex.commons.mf.modeldoc.ModelDocPropertyValue;
import com.cyderex.commons.mf.modeldoc.model.Cell;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardPasswordDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The properties of the WebML documentation: one per attribute that the element's clipboard
 * handler documents under the given attribute type (booleans, passwords, references by id, the
 * others as text). References are shown as links to the referenced elements, or their paths.
 */
public final class WebMLDocPropertyFactory extends ModelDocPropertyFactory {

	public static final WebMLDocPropertyFactory INSTANCE = new WebMLDocPropertyFactory();

	/**
	 * Private, so INSTANCE is the only instance.
	 */
	private WebMLDocPropertyFactory() {
	}

	@Override
	public ConstantIdRefsModelDocProperty createConstantIdRefsModelDocProperty(String attrName, String label,
			IModelDocProperty.IdRefType idRefType) {
		return new ConstantIdRefsModelDocProperty(attrName, label, idRefType);
	}

	@Override
	public List<IModelDocProperty> createModelDocPropertyList(IMFElement element, ModelDocAttributeType modelDocSheetType,
			IModelDocContext modelDocContext) {
		// An element whose handler is not an AbstractMFClipboardHandler, including a null handler,
		// gets the immutable empty list.
		IMFClipboardHandler handler = element.getClipboardHandler();
		if (!(handler instanceof AbstractMFClipboardHandler)) {
			return Collections.emptyList();
		}
		List<IModelDocProperty> list = new ArrayList<IModelDocProperty>();
		for (IClipboardAttributeDescriptor descriptor : ((AbstractMFClipboardHandler) handler).getModelDocAttributeDescriptors()) {
			// Groups are matched by identity, so the descriptor must return the very
			// WebMLDocAttributeType constant that was asked for.
			if (descriptor.getDocAttributeType() == modelDocSheetType) {
				IModelDocProperty property = createModelDocProperty(descriptor);
				property.setModelDocContext(modelDocContext);
				list.add(property);
			}
		}
		return list;
	}

	private static IModelDocProperty createModelDocProperty(IClipboardAttributeDescriptor descriptor) {
		String name = descriptor.getAttributeName();
		String label = descriptor.getLabel();
		String defaultValue = descriptor.getDefaultValue();
		// The tests run in a fixed order and the first match wins. An order descriptor becomes a
		// SINGLE_PATH property that carries the descriptor, even if it also reports id references.
		if (descriptor instanceof ClipboardOrderAttributeDescriptor) {
			IdRefsModelDocProperty property = new IdRefsModelDocProperty(name, label, IModelDocProperty.IdRefType.SINGLE_PATH);
			property.setOrderAttributeDescriptor((ClipboardOrderAttributeDescriptor) descriptor);
			return property;
		}
		if (descriptor instanceof ClipboardBooleanAttributeDescriptor) {
			return new BooleanModelDocProperty(name, label, defaultValue);
		}
		if (descriptor instanceof ClipboardPasswordDescriptor) {
			return new PasswordModelDocProperty(name, label, defaultValue);
		}
		// Plain id-reference attributes show each referenced element with its full path.
		if (descriptor.isIdRefsType()) {
			return new IdRefsModelDocProperty(name, label, IModelDocProperty.IdRefType.FULL_PATH);
		}
		// Any other descriptor is shown as text with no id resolution. The empty braces create an
		// anonymous subclass.
		return new AttributeModelDocProperty(name, label, defaultValue, IModelDocProperty.IdRefType.NONE) {
		};
	}

	@Override
	public void addModelDocPropertyValue(ModelDocPropertyValue val, IModelDocProperty.IdRefType docIdRefType, Cell cell,
			IModelDocContext modelDocContext, IMFRootElement modelRoot, IMFElement element, IMFElement mainModel,
			String invalidIdRefChar) {
		// The value is written as it is when the kind resolves no ids (null or NONE) or the value
		// is blank, so a blank value never reaches getIdRefs.
		if (docIdRefType == null || docIdRefType == IModelDocProperty.IdRefType.NONE || StringUtils.isBlank(val.value)) {
			cell.addLabel(val.value);
			return;
		}
		// Each pair holds the id text and the element found for it, or null when the id resolves
		// to nothing.
		for (Pair<String, IMFElement> ref : modelDocContext.getIdRefs(modelRoot, val.value, invalidIdRefChar)) {
			IMFElement refElement = ref.second;
			// An unresolved id is shown as its text. FULL_PATH writes the element's path through
			// addPathElements with mainModel. Any other kind, such as SINGLE_PATH from order
			// attributes, writes a single element link.
			if (refElement == null) {
				cell.addLabel(ref.first);
			} else if (docIdRefType == IModelDocProperty.IdRefType.FULL_PATH) {
				cell.addPathElements(refElement, true, mainModel);
			} else {
				cell.addElementRef(refElement, false);
			}
		}
	}
}
