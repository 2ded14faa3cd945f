/*
 * Restricts clipboard actions on relationships: the four predefined relationship ids are refused
 * for delete and cut. Everything else comes from the shared web model handler base.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IRelationship;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Clipboard handler of relationships. The predefined ones of every project (User2Group_Group2User, User2DefaultGroup_DefaultGroup2User, Group2Module_Module2Group, ...) can be neither deleted
 * nor cut; a paste gives copies new ids.
 */
public class RelationshipClipboardHandler extends AbstractWebMLElementClipboardHandler {

	/** The ids of the predefined elements. */
	public static final Set<String> RESERVED_IDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("User2Group_Group2User", "User2DefaultGroup_DefaultGroup2User", "Group2Module_Module2Group", "Group2DefaultModule_DefaultModule2Group")));

	public RelationshipClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers) {
		super(handlers, IRelationship.class);
	}

	public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
		// Only the element's id attribute is matched, so any relationship whose id equals a
		// reserved one is protected, whatever its other attributes. The selection is not
		// consulted.
		return !RESERVED_IDS.contains(elem.valueOf("@id"));
	}

	public boolean canCut(IMFElement elem, Set<IMFElement> selection) {
		// A cut removes the original, so it follows the delete rule, and changing canDelete
		// changes both.
		return canDelete(elem, selection);
	}
}
