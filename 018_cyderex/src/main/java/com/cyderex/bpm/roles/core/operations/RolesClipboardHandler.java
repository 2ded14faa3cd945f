/*
 * Clipboard handler for the Roles element, which is treated as a top-level view and holds Role
 * children. Through UnmodifiableWithoutIdClipboardHandler it can be neither cut nor deleted. It
 * overrides that class's empty child map with a single Role entry. It also provides the doc sheet
 * for the standard sheet kind and reports that it has no diagram.
 */
package com.cyderex.bpm.roles.core.operations;

import com.cyderex.bpm.roles.core.modeldoc.sheets.RolesDocSheet;
import com.cyderex.bpm.roles.model.IRole;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Clipboard handler for the Roles element.
 * 
 */
public class RolesClipboardHandler extends
		UnmodifiableWithoutIdClipboardHandler implements ModelDocSheetProvider {

	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();
	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	static {
		// Besides "order" and "Order", this descriptor also receives "Role", the same key that is
		// registered below as the only child node type.
		ATTRIBUTES_TO_COPY.add(new ClipboardOrderAttributeDescriptor("order",
				"Order", "Role", ModelDocAttributeType.GENERAL, GENERAL_PROPERTY_TYPE));

		CHILD_NODE_TYPES.put("Role", IRole.class);
	}

	public RolesClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
			Class<? extends IMFElement> opBaseType) {
		super(clipboardHandlers, opBaseType);
	}

	protected boolean isTopLevelView(IMFElement elem) {
		return true;
	}

	/**
	 * Without this override, the inherited method returns an empty map and the handler reports no
	 * child node types at all.
	 */
	@Override
	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}

	public ModelDocSheet createModelDocSheet(IMFElement elem, String copyId,
			IModelDocContext context, DocSheetKind sheetKind) {
		// Only the standard sheet kind yields a RolesDocSheet; every other kind returns null, so
		// callers must handle the missing sheet.
		if (ModelDocSheet.STANDARD_SHEET_KIND.equals(sheetKind)) {
			return new RolesDocSheet(elem, copyId, context);
		}
		return null;
	}

	public final boolean canContainOtherMainModel() {
		return true;
	}

	public boolean hasDiagram() {
		return false;
	}

	public boolean showLinksInDiagram(IMFElement element) {
		return false;
	}

	public Collection<? extends IMFElement> getDiagramChildren(
			IMFElement diagramElem, IMFElement parent) {
		// Always an empty set, which matches hasDiagram returning false; both arguments are
		// ignored.
		return Collections.emptySet();
	}
}
