/*
 * Binds the clipboard to context parameters and refuses deletion or cutting for the parameters
 * whose ids are in a fixed reserved set; copy and paste use the base handler unchanged.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IContextParameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Clipboard handler of context parameters. The predefined ones of every project (UserCtxParam, GroupCtxParam, LanguageISOCtxParam, ...) can be neither deleted
 * nor cut; a paste gives copies new ids.
 */
public class ContextParameterClipboardHandler extends AbstractWebMLElementClipboardHandler {

	/** The ids of the predefined elements. */
	public static final Set<String> RESERVED_IDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("UserCtxParam", "GroupCtxParam", "LanguageISOCtxParam", "CountryISOCtxParam")));

	public ContextParameterClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers) {
		super(handlers, IContextParameter.class);
	}

	public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
		// The test looks at the @id value alone, so a copy, once pasted under a new id, may be
		// deleted.
		return !RESERVED_IDS.contains(elem.valueOf("@id"));
	}

	public boolean canCut(IMFElement elem, Set<IMFElement> selection) {
		// A cut removes the element, so it is allowed exactly when a delete is; the selection
		// plays no part.
		return canDelete(elem, selection);
	}
}
