/*
 * Fixes the common base type for roles appendix pages, adding nothing beyond what the framework
 * base class does.
 */
package com.cyderex.bpm.roles.core.modeldoc;

import com.cyderex.commons.mf.modeldoc.AppendixInfoKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.model.AbstractAppendixPage;

/**
 * Base of the appendix pages of the roles documentation; the links to the appendix pages
 * (appendAppendixRefs) are the framework's.
 */
public abstract class BPMRolesDocAppendixPage extends AbstractAppendixPage {

	protected BPMRolesDocAppendixPage(AppendixInfoKind appendixInfoKind, IModelDocContext modelDocContext) {
		// Passes both arguments unchanged to the framework constructor.
		super(appendixInfoKind, modelDocContext);
	}
}
