/*
 * Clipboard handler for the signal root type. It copies only a uuid and an order attribute,
 * declares Parameter and the comment node types as the children it handles, and supplies a
 * SignalDocSheet for the standard documentation sheet. The two static collections are filled once
 * in the static initializer and shared by every instance, and the getters hand out those same
 * objects rather than copies. Deleting and cutting stay disabled through the parent class. The
 * overrides here report a top-level view with no diagram, no diagram children and no links.
 */
package com.cyderex.bpm.signal.core.operations;

import com.cyderex.bpm.signal.core.modeldoc.sheets.SignalDocSheet;
import com.cyderex.bpm.signal.model.IParameter;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SignalClipboardHandler extends UnmodifiableWithoutIdClipboardHandler
		implements ModelDocSheetProvider {

	/**
	 * Insertion-ordered, so Parameter comes before whatever addBPMCommentNodeTypes puts into the
	 * same map afterwards.
	 */
	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<>();
	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<>();
	public static final IClipboardAttributeDescriptor UUID_ATTRIBUTE_TO_COPY = new ClipboardAttributeDescriptor(
			"uuid", "UUID", ModelDocAttributeType.GENERAL, GENERAL_PROPERTY_TYPE);

	static {
		ATTRIBUTES_TO_COPY.add(UUID_ATTRIBUTE_TO_COPY);
		ATTRIBUTES_TO_COPY.add(new ClipboardOrderAttributeDescriptor("order", "Order", "Role",
				ModelDocAttributeType.GENERAL, GENERAL_PROPERTY_TYPE));
		CHILD_NODE_TYPES.put("Parameter", IParameter.class);
		
		addBPMCommentNodeTypes(CHILD_NODE_TYPES);
	}

	public SignalClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	protected boolean isTopLevelView(IMFElement element) {
		return true;
	}

	/**
	 * Replaces the parent's empty map with this shared static one; callers receive the live map
	 * itself.
	 */
	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}

	public ModelDocSheet createModelDocSheet(IMFElement model, String id, IModelDocContext modelDocContext, DocSheetKind sheetKind) {
		// Any sheet kind other than the standard one yields null, so a signal offers only this
		// single documentation sheet.
		if (!ModelDocSheet.STANDARD_SHEET_KIND.equals(sheetKind)) 
			return null;

		return new SignalDocSheet(model, id, modelDocContext);
	}

	public final boolean canContainOtherMainModel() { 
		return true;
	}

    public Collection<? extends IMFElement> getDiagramChildren(IMFElement diagramElem, IMFElement elem) {
        return Collections.emptySet();
    }
    
    public boolean hasDiagram() {
        return false;
    }

    public boolean showLinksInDiagram(IMFElement element) {
        return false;
    }
	
}
