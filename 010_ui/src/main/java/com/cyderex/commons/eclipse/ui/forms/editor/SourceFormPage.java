/*
 * Adapts a text editor so it can sit as a page inside a form editor and show bytes that a subclass
 * supplies through asByteSource. createEditorInput wraps those bytes and the title into a storage
 * editor input, which the StorageDocumentProvider set in the constructor can load. Each time the
 * page becomes active, the document is rebuilt from the current input. The page keeps its owner
 * editor, id, index and top control so the form editor can manage it.
 */
package com.cyderex.commons.eclipse.ui.forms.editor;

import com.google.common.io.ByteSource;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.eclipse.ui.editors.EditorInputs;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.StorageDocumentProvider;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;

public abstract class SourceFormPage extends TextEditor implements IFormPage {

	private final String id;
	private final String title;
	private FormEditor editor;
	private Control partControl;
	private int index;

	public SourceFormPage(FormEditor editor, String id, String title) {
		// Goes through the same method the form editor calls, so both paths set the one editor
		// field.
		initialize(editor);
		this.id = id;
		this.title = title;
		setDocumentProvider(new StorageDocumentProvider());
	}

	/**
	 * Page content, read again on each call to createEditorInput.
	 */
	protected abstract ByteSource asByteSource();
	
	@Override
	public final void initialize(FormEditor editor) {
		this.editor = editor;
	}

	@Override
	public final FormEditor getEditor() {
		return editor;
	}

	@Override
	public final IManagedForm getManagedForm() {
		return null;
	}

	@Override
	public final void setActive(boolean active) {
		if (active) {
			try {
				// Reloads the document from the current editor input on every activation;
				// deactivation does nothing. A failure is logged against the subclass's bundle,
				// and the old content stays.
				getDocumentProvider().resetDocument(getEditorInput());
			} catch (CoreException e) {
				Logs.logError(e, "Unable to reset the document", Bundles.getDeclaringBundle(getClass()));
			}
		}
	}

	@Override
	public final boolean isActive() {
		// True only when the form editor's active page is this very instance.
		return equals(getEditor().getActivePageInstance());
	}

	@Override
	public final boolean canLeaveThePage() {
		return true;
	}
	
	@Override
	public final void createPartControl(Composite parent) {
		super.createPartControl(parent);
		Control[] children = parent.getChildren();
		// TextEditor does not return its top control, so the last child of parent is taken as it;
		// this needs super to add its control last.
		partControl = children[children.length - 1];
	}

	@Override
	public final Control getPartControl() {
		return partControl;
	}

	@Override
	public final String getId() {
		return id;
	}

	@Override
	public final int getIndex() {
		return index;
	}

	@Override
	public final void setIndex(int index) {
		this.index = index;
	}

	@Override
	public final boolean isEditor() {
		return true;
	}

	@Override
	public final boolean selectReveal(Object object) {
		return false;
	}

	public final IEditorInput createEditorInput() {
		// Builds a new input on each call, with a fresh read of asByteSource.
		return EditorInputs.inputStreamStorageEditorInput(title, asByteSource());
	}
}
