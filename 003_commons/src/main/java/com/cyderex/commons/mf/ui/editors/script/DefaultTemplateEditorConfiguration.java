/*
 * Default template editor configuration with no template type, no specialized proposal provider
 * and no runtime tag support. It returns null for every prefix set and input descriptor. Its only
 * state is the contributor class name, which getContributor turns into a fresh action bar
 * contributor through reflection.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.script.assistant.ITemplateProposalProvider;

import java.util.Set;

import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorInput;

//
// A default implementation of ITemplateEditorConfiguration that does
// not specialize the proposal provider.
//
public class DefaultTemplateEditorConfiguration<K> implements ITemplateEditorConfiguration<K> {

	/**
	 * Set by the first setContributorClass call that finds it still null; later calls are ignored.
	 */
	private String contributorClassName = null;

	public K getTemplateType(IEditorInput input) {
		// returns no specialized template
		return null;
	}

	public ITemplateProposalProvider createSpecializedProposalProvider(K templateType) {
		// not specialized
		return null;
	}

	public Set<String> getGenerationTagPrefixes() {
		return null;
	}

	public Set<String> getDSLTagPrefixes() {
		return null;
	}

		public boolean supportRuntimeTags() {
		return false;
	}

	public Set<String> getRuntimeTagPrefixes() {
		return null;
	}

	@Override
	public Set<String> getRuntimeAttributePrefixes() {
		return null;
	}

	@Override
	public <T> T getInputDescriptor(IEditorInput input, Class<T> type) {
		return null;
	}

	@Override
	public void setContributorClass(String contributor) {
		// store it
		if (this.contributorClassName == null) {
			this.contributorClassName = contributor;
		}
	}

	@Override
	public IEditorActionBarContributor getContributor() {
		// Each call creates a new instance through the no-argument constructor. A class that is
		// not an IEditorActionBarContributor yields null, and any failure, including an unset
		// name, is logged and yields null.
		try {
			// this must have been called at least once before now
			Class<?> contributorClass = Class.forName(contributorClassName);
			if (contributorClass != null && IEditorActionBarContributor.class.isAssignableFrom(contributorClass)) {
				return (IEditorActionBarContributor) contributorClass.newInstance();
			}
			return null;
		} catch (Throwable e) {
			Logs.logError(e, "Error creating action bar contributor", MFUIPlugin.getDefault().getBundle());
			return null;
		}
	}
}
