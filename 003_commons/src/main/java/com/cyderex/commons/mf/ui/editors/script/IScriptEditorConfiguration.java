/*
 * Lets a script editor ask which script kind an editor input holds and get a proposal provider for
 * that kind; either result may be null.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;

import javax.annotation.Nullable;

import org.eclipse.ui.IEditorInput;

public abstract interface IScriptEditorConfiguration
{
  @Nullable
  public abstract String getScriptKind(IEditorInput input);

  @Nullable
  public abstract IScriptProposalProvider createSpecializedProposalProvider(@Nullable String scriptKind);
}
