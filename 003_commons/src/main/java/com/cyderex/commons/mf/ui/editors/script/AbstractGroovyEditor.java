/*
 * Base text editor for Groovy scripts that wires up content assist, error-tick title images and a
 * lazily built proposal provider. On each input change the title image is refreshed through the
 * error tick updater for the input file. Subclasses supply the proposal provider; otherwise a
 * generic one is used, and it is sorted once. Whether the input is runtime code depends on its
 * project-relative path. Disposal releases the tick updater, then the color manager, then the
 * editor itself.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.ErrorTickUpdater;
import com.cyderex.commons.mf.ui.editors.IUpdatableTitleEditor;
import com.cyderex.commons.mf.ui.editors.script.assistant.IGroovyProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.texteditor.ContentAssistAction;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;

public abstract class AbstractGroovyEditor extends TextEditor implements IUpdatableTitleEditor {

	private static final ResourceBundle EMPTY_RESOURCE_BUNDLE = new EmptyResouceBundle();

	protected ColorManager colorManager = new ColorManager();

	private IGroovyProposalProvider proposalProvider;
	
	private ErrorTickUpdater errorTickUpdater = new ErrorTickUpdater(this);

	@Override
	protected void createActions() {
		super.createActions();
		// Bound to the standard content-assist command id so the usual key binding triggers it;
		// the bundle passed in holds no keys.
		ContentAssistAction action = new ContentAssistAction(EMPTY_RESOURCE_BUNDLE,
				"ContentAssistProposal.", this); //$NON-NLS-1$
		action.setActionDefinitionId(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS);
		setAction("ContentAssistProposal", action); //$NON-NLS-1$
	}

	@Override
	protected void doSetInput(IEditorInput input) throws CoreException {
		super.doSetInput(input);
		// Inputs that are not IFileEditorInput leave the title image unchanged.
		if (errorTickUpdater != null && input instanceof IFileEditorInput) {
			errorTickUpdater.updateEditorImage(((IFileEditorInput) input).getFile());
		}
	}

	public IGroovyProposalProvider getProposalProvider() {
		// Built on the first call only, from the subclass's provider or a GENERIC one when that
		// returns null. Sorting happens just here, so proposals added later are not re-sorted.
		if (proposalProvider == null) {
			proposalProvider = createProposalProvider();
			if (proposalProvider == null) {
				proposalProvider = createDefaultProposalProvider();
			}
			proposalProvider.sortProposals();
		}
		return proposalProvider;
	}

	public IClasspathInfo getClasspathInfo() {
		return null;
	}

	/**
	 * @return true if the input is a file inside {@code WebContent} directory
	 */
	public boolean isRuntimeInput() {
		// Example: WebContent/scripts/a.groovy gives true because its first project-relative
		// segment is "WebContent", while src/WebContent/a.groovy gives false. Inputs not adapting
		// to IFile give false.
		IFile file = getEditorInput().getAdapter(IFile.class);
		if (file == null) {
			return false;
		}
		return file.getProjectRelativePath().segment(0).equals("WebContent");
	}

	/**
	 * @return the {@code ColorManager} for this editor's text viewer
	 */
	public ColorManager getColorManager() {
		return colorManager;
	}

	/**
	 * Create the {@code IGroovyProposalProvider} for this editor.
	 * <p>
	 * If returns {@code null} a default {@code IGroovyProposalProvider} will
	 * be used.
	 * </p>
	 * 
	 * @return the {@code IGroovyProposalProvider} for this editor.
	 */
	protected abstract IGroovyProposalProvider createProposalProvider();

	private IGroovyProposalProvider createDefaultProposalProvider() {
		return new GroovyProposalProvider(ScriptKind.GENERIC);
	}

	public void updatedTitleImage(Image image) {
		setTitleImage(image);
	}
	
	@Override
	public void dispose() {
		if (errorTickUpdater != null) {
			errorTickUpdater.dispose();
		}
		colorManager.dispose();
		super.dispose();
	}

	/**
	 * With no keys and handleGetObject always answering null, getObject throws
	 * MissingResourceException for every key.
	 */
	private static final class EmptyResouceBundle extends ResourceBundle {
		@Override
		public Enumeration<String> getKeys() {
			return Collections.emptyEnumeration();
		}

		@Override
		protected Object handleGetObject(String key) {
			return null;
		}
	}
}
