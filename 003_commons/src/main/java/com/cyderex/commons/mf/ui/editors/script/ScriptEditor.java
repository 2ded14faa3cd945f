/*
 * Script editor that chooses a per-input configuration before each input is loaded. Registered
 * path predicates are tried in registration order, the first match wins, and
 * DefaultScriptEditorConfiguration is the fallback. The chosen configuration then decides the
 * script kind and the specialized proposal provider. A fresh ScriptConfiguration and
 * ScriptDocumentProvider are installed for every input, and bracket matching over BRACKETS is
 * added to the viewer decorations.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptPairMatcher;

import java.util.List;

import javax.annotation.Nullable;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;

public class ScriptEditor extends AbstractGroovyEditor {
	public static final char[] BRACKETS = { '{', '}', '(', ')', '[', ']' };
	protected ScriptPairMatcher	fBracketMatcher = new ScriptPairMatcher( BRACKETS );

	private final List<ConfigurationRegistryEntry> configurationRegistry = Lists.newArrayList();
	private IScriptEditorConfiguration scriptEditorConf;

	@Override
	protected void doSetInput( @Nullable final IEditorInput input ) throws CoreException {
		// The configuration is chosen before the superclass handles the input, so
		// createProposalProvider, which reads scriptEditorConf, sees the configuration for this
		// input whenever it runs after this point.
		IScriptEditorConfiguration conf = findRegisteredScriptEditorConfiguration(input);
		scriptEditorConf = conf != null ? conf : new DefaultScriptEditorConfiguration();
		
		ScriptConfiguration scriptConf = new ScriptConfiguration( this );
		setSourceViewerConfiguration( scriptConf );

		setDocumentProvider( new ScriptDocumentProvider() );
		super.doSetInput( input );
	}

	protected void registerConfiguration( final IPathPredicate pathPredicate, final IScriptEditorConfiguration scriptEditorConf ) {
		// Entries are only consulted in doSetInput, so a registration affects inputs set after it,
		// and the earliest registered matching entry takes precedence.
		configurationRegistry.add(new ConfigurationRegistryEntry(pathPredicate, scriptEditorConf));
	}

	@Nullable 
	private IScriptEditorConfiguration findRegisteredScriptEditorConfiguration( final IEditorInput input ) {
		IPath path = EditorUtils.getEditorInputPath( input );
		// An input with no resolvable path never matches a registered entry, so it falls back to
		// the default configuration.
		if (path == null) {
			return null;
		}
		for ( ConfigurationRegistryEntry entry : configurationRegistry ) {
			if (entry.pathPredicate.apply(path)) {
				return entry.scriptEditorConf;
			}
		}
		return null;
	}
	

	@Override
	public IClasspathInfo getClasspathInfo() {
		// Returns a new instance on each call; callers that need a stable instance must keep their
		// own reference.
		return new ScriptClasspathInfo( this );
	}

	// Narrow the return type to a more specific type, rather than the interface
	// type.
	@SuppressWarnings("cast")
	// force type check
	@Override
	public final IScriptProposalProvider getProposalProvider() {
		return (IScriptProposalProvider)super.getProposalProvider();
	}
	
	@Override
	protected final IScriptProposalProvider createProposalProvider() {
		return createSpecializedProposalProvider(scriptEditorConf);
	}
	
	private IScriptProposalProvider createSpecializedProposalProvider(IScriptEditorConfiguration conf) {
		IEditorInput editorInput = getEditorInput();
		if (editorInput != null) {
			String scriptKind = conf.getScriptKind(editorInput);
			IScriptProposalProvider provider = conf.createSpecializedProposalProvider(scriptKind);
			// When the configuration has no provider for the script kind, a generic script
			// proposal provider is used instead.
			return provider != null ? provider : new ScriptProposalProvider(ScriptKind.GENERIC);
		} else {
			// no input (?!)
			return null;
		}
	}

	@Override
	protected void configureSourceViewerDecorationSupport( final SourceViewerDecorationSupport support ) {

		support.setCharacterPairMatcher( fBracketMatcher );
		// The first key enables the matching-bracket painter and the second key supplies its
		// color.
		support.setMatchingCharacterPainterPreferenceKeys( "currentLine", "lineNumberColor" );

		super.configureSourceViewerDecorationSupport( support );
	}
	
	private static final class ConfigurationRegistryEntry {
		final IPathPredicate pathPredicate;
		final IScriptEditorConfiguration scriptEditorConf;
		ConfigurationRegistryEntry(final IPathPredicate pathPredicate, final IScriptEditorConfiguration scriptEditorConf) {
			this.pathPredicate = pathPredicate;
			this.scriptEditorConf = scriptEditorConf;
		}
	}
}
