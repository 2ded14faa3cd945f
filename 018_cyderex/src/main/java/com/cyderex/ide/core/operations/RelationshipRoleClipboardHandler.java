/*
 * Does for relationship roles what the relationship handler does for relationships: eight
 * predefined role ids are protected from delete and cut. The role type the handler serves is
 * chosen by the caller.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IRelationshipRole;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Clipboard handler of relationship roles. The predefined ones of every project (User2Group, Group2User, User2DefaultGroup, ...) can be neither deleted
 * nor cut; a paste gives copies new ids.
 */
public class RelationshipRoleClipboardHandler extends AbstractWebMLElementClipboardHandler {

	/** The ids of the predefined elements. */
	public static final Set<String> RESERVED_IDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("User2Group", "Group2User", "User2DefaultGroup", "DefaultGroup2User", "Group2Module", "Module2Group", "Group2DefaultModule", "DefaultModule2Group")));

	/**
	 * @param publicType the type of role 1 or of role 2
	 */
	public RelationshipRoleClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IRelationshipRole> publicType) {
		// publicType is handed to the base as the type this handler serves, so the same class can
		// serve either role's interface.
		super(handlers, publicType);
	}

	public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
		// Only the id attribute is compared with the reserved set; the selection plays no part.
		return !RESERVED_IDS.contains(elem.valueOf("@id"));
	}

	public boolean canCut(IMFElement elem, Set<IMFElement> selection) {
		// Kept in step with delete because a cut removes the source element.
		return canDelete(elem, selection);
	}
}
