/*
 * Configures a template editor for template types of type K. It maps an editor input to its
 * template type and to a descriptor of a requested class, and creates a proposal provider for a
 * type. It names the prefixes that mark generation, runtime and DSL tags and runtime attributes,
 * and says whether runtime tags are supported. It also accepts a contributor class name and
 * exposes the action-bar contributor.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.assistant.ITemplateProposalProvider;

import java.util.Set;

import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorInput;

public abstract interface ITemplateEditorConfiguration<K>
{
  public abstract K getTemplateType(IEditorInput input);

  public abstract ITemplateProposalProvider createSpecializedProposalProvider(K templateType);

  public abstract Set<String> getGenerationTagPrefixes();

  public abstract boolean supportRuntimeTags();

  public abstract Set<String> getRuntimeAttributePrefixes();

  public abstract Set<String> getRuntimeTagPrefixes();

  public abstract Set<String> getDSLTagPrefixes();

  public abstract <T> T getInputDescriptor(IEditorInput input, Class<T> type);

  public abstract void setContributorClass(String contributorClass);

  public abstract IEditorActionBarContributor getContributor();
}
