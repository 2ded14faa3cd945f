package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;

import javax.annotation.Nullable;

import org.eclipse.ui.IEditorInput;

//
// A default implementation of IScriptEditorConfiguration that does
// not specialize the proposal provider.
//
public class DefaultScriptEditorConfiguration implements IScriptEditorConfiguration {

	/**
	 * Null means no script kind.
	 */
	@Nullable
	public String getScriptKind( IEditorInput input) {
		// no specific script kind
		return null;
	}

	/**
	 * Always returns a new generic provider, whatever kind is passed.
	 */
	@Nullable
	public IScriptProposalProvider createSpecializedProposalProvider(String scriptKind) {
		// not specialized, return a generic one
		return new ScriptProposalProvider( ScriptKind.GENERIC );
	}
	
}
