/*
 * Groovy-based editor for template files that picks a configuration object when an input is set,
 * then hands tag-prefix queries, input descriptors and proposal-provider creation to it.
 * doSetInput first tries extension-registry contributions matched by the sub-extension before
 * ".template" and an optional path filter. It then tries entries added through
 * registerConfiguration, matched by path predicate, and finally falls back to a default
 * configuration. Next it installs a fresh TemplateConfiguration and TemplateDocumentProvider
 * before delegating to the base class. The delegating getters therefore rely on an input having
 * been set first.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.script.assistant.ITemplateProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IEditorInput;

public class TemplateEditor extends AbstractGroovyEditor {

	// ==============================
	// Constants
	// ==============================

	public static final String TEMPLATE_FILE_EXTENSION = "template";

	// ==============================
	// Static Attributes
	// ==============================

	private static Map<Class, Cache> CACHES = new HashMap<Class, Cache>();

	// ==============================
	// Private Static Constants
	// ==============================

	private static final String TEMPLATE_TYPES_EP = "com.cyderex.commons.mf.ui.templateTypes"; //$NON-NLS-1$

	// ==============================
	// Private Attributes
	// ==============================

	private final List<ConfigurationRegistryEntry> configurationRegistry = Lists.newArrayList();

	/**
	 * Chosen in doSetInput and null until then, so the prefix getters, supportRuntimeTags and
	 * getInputDescriptor may only be called once an input has been set.
	 */
	private ITemplateEditorConfiguration<?> templateEditorConf;

	private TemplateConfiguration templateConf;

	// ==============================
	// Public Constructors
	// ==============================

	public TemplateEditor() {
		super();
	}

	// ==============================
	// Public Methods
	// ==============================

	protected void registerConfiguration(IPathPredicate pathPredicate, ITemplateEditorConfiguration<?> templateEditorConf) {
		// Entries are consulted in insertion order, and only when no extension contribution
		// matched; selection happens in doSetInput, so registration has to happen before the input
		// is set to take effect.
		configurationRegistry.add(new ConfigurationRegistryEntry(pathPredicate, templateEditorConf));
	}
	
	/**
	 * Selects the template editor configuration for the input (contributed first, then registered, then the default)
	 * before setting the input.
	 */
	@Override
	protected void doSetInput(IEditorInput input) throws CoreException {
		ITemplateEditorConfiguration<?> conf = findContributedTemplateEditorConfiguration(input);
		if (conf == null) {
			conf = findRegisteredTemplateEditorConfiguration(input);
		}
		templateEditorConf = conf != null ? conf : new DefaultTemplateEditorConfiguration<Object>();
		// Both objects receive this editor and are built after templateEditorConf is assigned;
		// they are installed before super.doSetInput so the base editor uses them for this input.
		templateConf = new TemplateConfiguration(this);
		setSourceViewerConfiguration(templateConf);
		setDocumentProvider(new TemplateDocumentProvider(this));
		super.doSetInput(input);
	}

	@Nullable
	private ITemplateEditorConfiguration<?> findContributedTemplateEditorConfiguration(IEditorInput input) {
		IPath path = EditorUtils.getEditorInputPath(input);
		if (path == null) {
			return null;
		}
		// The last segment is the file name, e.g. "report.html.template" gives the sub-extension
		// "html".
		String subExt = getFileSubExtension(path.lastSegment());
		if (subExt == null) {
			return null;
		}
		// Elements are scanned in registry order; the first whose comma-separated "extensions"
		// list holds the sub-extension (entries trimmed), whose optional path filter accepts the
		// path, and whose configuration can be instantiated wins.
		for (IConfigurationElement tType : getTemplateTypes()) {
			String subExts = tType.getAttribute("extensions");
			if (subExts == null) {
				continue;
			}
			boolean subExtFound = false;
			for (String boundExt : subExts.split(",")) {
				if (subExt.equals(boundExt.trim())) {
					subExtFound = true;
					break;
				}
			}
			if (!subExtFound) {
				continue;
			}
			IPathPredicate pathFilter = null;
			if (tType.getAttribute("pathFilter") != null) {
				try {
					// If the filter cannot be created, the error is logged and pathFilter stays
					// null, so the element is then treated as having no filter.
					pathFilter = (IPathPredicate) tType.createExecutableExtension("pathFilter");
				} catch (CoreException e) {
					Logs.logError(e, "Error creating path filter", MFUIPlugin.getDefault().getBundle());
				}
			}
			if (pathFilter != null && !pathFilter.apply(path)) {
				continue;
			}
			try {
				// A creation failure is logged and the scan moves on to the next matching element
				// instead of giving up.
				return (ITemplateEditorConfiguration<?>) tType.createExecutableExtension("editorConfiguration");
			} catch (CoreException e) {
				Logs.logError(e, "Error creating Template Editor configuration", MFUIPlugin.getDefault().getBundle());
			}
		}
		return null;
	}

	@Nullable
	private ITemplateEditorConfiguration<?> findRegisteredTemplateEditorConfiguration(IEditorInput input) {
		IPath path = EditorUtils.getEditorInputPath(input);
		if (path == null) {
			return null;
		}
		for (ConfigurationRegistryEntry entry: configurationRegistry) {
			// First matching predicate wins, so an earlier, broader registration shadows later
			// ones.
			if (entry.pathPredicate.apply(path)) {
				return entry.templateEditorConf;
			}
		}
		return null;
	}

	/**
	 * Returns null if no input has been set yet
	 */
	protected final TemplateConfiguration getTemplateConfiguration() {
		return templateConf;
	}

	/**
	 * Fully qualified class name of the selected configuration, or null before any input.
	 */
	protected final String getConfigurationName() {
		if (templateEditorConf != null) {
			return templateEditorConf.getClass().getName();
		}
		return null;
	}

	@Override
	public IClasspathInfo getClasspathInfo() {
		return new TemplateClasspathInfo(this);
	}

	public final Set<String> getGenerationTagPrefixes() {
		return templateEditorConf.getGenerationTagPrefixes();
	}

	public final boolean supportRuntimeTags() {
		return templateEditorConf.supportRuntimeTags();
	}

	public final Set<String> getRuntimeAttributePrefixes() {
		return templateEditorConf.getRuntimeAttributePrefixes();
	}

	public final Set<String> getRuntimeTagPrefixes() {
		return templateEditorConf.getRuntimeTagPrefixes();
	}

	public final Set<String> getDSLTagPrefixes() {
		return templateEditorConf.getDSLTagPrefixes();
	}

	@Override
	public final ITemplateProposalProvider getProposalProvider() {
		return (ITemplateProposalProvider)super.getProposalProvider();
	}
	

	@Override
	protected final ITemplateProposalProvider createProposalProvider() {
		return createSpecializedProposalProvider(templateEditorConf);
	}
	
	private <K> ITemplateProposalProvider createSpecializedProposalProvider(ITemplateEditorConfiguration<K> conf) {
		// CACHES is a static plain map shared by every editor instance, with one Cache per
		// concrete editor class, so subclasses keep separate entries.
		Cache cache = CACHES.get(getClass());
		if (cache == null) {
			cache = new Cache();
			CACHES.put(getClass(), cache);
		}
		// Without an input no provider is built and null is returned.
		if (getEditorInput() != null) {
			// The configuration maps the input to a key; a cached provider for that key is used,
			// otherwise a non-null key lets the configuration build a specialized provider, and if
			// both yield null a generic TemplateProposalProvider is returned.
			K key = conf.getTemplateType(getEditorInput());
			ITemplateProposalProvider provider = cache.proposalProviders.get(key);
			if (provider == null && key != null) {
				provider = conf.createSpecializedProposalProvider(key);
			}
			return provider != null ? provider : new TemplateProposalProvider(ScriptKind.GENERIC);
		} else {
			return null;
		}
	}

	public <T> T getInputDescriptor(Class<T> type) {
		// Passes the current input to the configuration, which decides what descriptor of the
		// requested type to return.
		return templateEditorConf.getInputDescriptor(getEditorInput(), type);
	}

	// ==============================
	// Public Static Methods
	// ==============================

	public static final String getFileSubExtension(String path) {
		if (path == null) {
			return null;
		}
		// "report.html.template" becomes "report.html" and then "html"; a name with no further
		// dot, like "report.template", yields an empty string, and only a null name yields null.
		return StringUtils.substringAfterLast(StringUtils.substringBeforeLast(path, "." + TEMPLATE_FILE_EXTENSION), ".");
	}

	public static final IConfigurationElement[] getTemplateTypes() {
		// Every element contributed to the templateTypes extension point, read from the registry
		// on each call.
		return Platform.getExtensionRegistry().getConfigurationElementsFor(TEMPLATE_TYPES_EP);
	}


	// ==============================
	// Private Classes
	// ==============================

	private static final class ConfigurationRegistryEntry {

		final IPathPredicate pathPredicate;
		final ITemplateEditorConfiguration<?> templateEditorConf;

		ConfigurationRegistryEntry(IPathPredicate pathPredicate, ITemplateEditorConfiguration<?> templateEditorConf) {
			this.pathPredicate = pathPredicate;
			this.templateEditorConf = templateEditorConf;
		}

	}

	private static class Cache {

		/**
		 * Keyed by whatever value the configuration's getTemplateType returns for an input.
		 */
		public Map<Object, ITemplateProposalProvider> proposalProviders = new HashMap<Object, ITemplateProposalProvider>();
	}

}
