/*
 * Binds the clipboard to attributes and blocks deleting or cutting any attribute whose id is in a
 * fixed reserved set; copying and pasting are left to the base handler.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IAttribute;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Clipboard handler of attributes. The predefined ones of every project (userOID, userName, password, ...) can be neither deleted
 * nor cut; a paste gives copies new ids.
 */
public class AttributeClipboardHandler extends AbstractWebMLElementClipboardHandler {

	/** The ids of the predefined elements. */
	public static final Set<String> RESERVED_IDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("userOID", "userName", "password", "email", "groupOID", "groupName", "moduleOID", "moduleID", "moduleName")));

	public AttributeClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers) {
		super(handlers, IAttribute.class);
	}

	public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
		// Only the @id value is compared, so the name or other settings of a reserved attribute
		// play no part.
		return !RESERVED_IDS.contains(elem.valueOf("@id"));
	}

	public boolean canCut(IMFElement elem, Set<IMFElement> selection) {
		// Cutting removes the element, so it follows the same rule as deleting; both ignore the
		// selection.
		return canDelete(elem, selection);
	}
}
