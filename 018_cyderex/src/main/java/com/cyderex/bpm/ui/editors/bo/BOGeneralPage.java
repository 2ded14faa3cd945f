/*
 * Shows a business object as a single form page whose body is a master/details block holding only
 * a table section. The owning BOEditor supplies the root object and the file's project when the
 * page is initialized, and the table reads them back through this page. The block and its table
 * exist only after createFormContent, so refresh and the other calls that reach the table do
 * nothing or fail before then. Edits mark the page dirty through setDirty, which passes each real
 * change of the flag on to the editor.
 */
package com.cyderex.bpm.ui.editors.bo;

import com.cyderex.bpm.core.bo.BORoot;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IDetailsPageProvider;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class BOGeneralPage extends FormPage {

	private boolean dirty;

	private final boolean readOnly;

	private BORoot root;

	private IProject currentProject;

	private _MasterDetailsBlock block;

	public BOGeneralPage(FormEditor editor, boolean readOnly) {
		super(editor, "general", "General");
		this.readOnly = readOnly;
	}

	/**
	 * Must run before the form content is built, because the table created later reads the root
	 * and project from this page; the cast means the page only works inside a BOEditor.
	 */
	@Override
	public void initialize(FormEditor editor) {
		super.initialize(editor);
		this.root = ((BOEditor)editor).getBORoot();
		IFile file = ((BOEditor)editor).getFile();
		// An input with no workspace file leaves the project null, so callers of getCurrentProject
		// must handle null.
		this.currentProject = file != null ? file.getProject() : null;
	}
	
	public BORoot getBORoot() {
		return this.root;
	}
	
	public IProject getCurrentProject() {
		return this.currentProject;
	}

	public final boolean isReadOnly() {
		return this.readOnly;
	}

	/**
	 * Only a real change of the flag notifies the editor, so repeated calls with the same value do
	 * not make the editor refresh its dirty state again.
	 */
	protected final void setDirty(boolean dirty) {
		if (this.dirty == dirty)
			return;
		this.dirty = dirty;
		getEditor().editorDirtyStateChanged();
	}

	public final boolean isDirty() {
		return this.dirty;
	}

	/**
	 * Values are pushed into the widgets first and enabled states are worked out afterwards, so
	 * the enabled states can depend on the values just shown.
	 */
	public void refresh() {
		adjustValues();
		adjustEnabledStates();
	}

	/**
	 * Only valid after createFormContent has built the block; before that the block is null.
	 */
	public final BOGeneralPageTable getPageTable() {
		return block.pageTable;
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		form.setText("Business Object");
		fillBody(managedForm, toolkit);
		// Runs once the block exists, so the first refresh reaches the table instead of hitting
		// the null guards.
		refresh();
	}

	private void fillBody(IManagedForm managedForm, FormToolkit toolkit) {
		block = new _MasterDetailsBlock((BOEditor) getEditor(), this);
		block.createContent(managedForm);
	}

	private void adjustValues() {
		if (this.block != null) {
			this.block.adjustValues();
		}
	}

	private void adjustEnabledStates() {
		if (this.block != null) {
			this.block.adjustEnabledStates();
		}
	}

	private static final class _MasterDetailsBlock extends MasterDetailsBlock
			implements IDetailsPageProvider {

		private BOGeneralPage editorPage;
		private BOGeneralPageTable pageTable;
		private IDetailsPage pageDetails;

		public _MasterDetailsBlock(BOEditor editor, BOGeneralPage editorPage) {
			this.editorPage = editorPage;
			this.pageDetails = null;
		}

		@Override
		public void createContent(IManagedForm managedForm) {
			super.createContent(managedForm);
			// Maximizing the master section hides the details pane, so only the table is visible.
			sashForm.setMaximizedControl(pageTable.getSection());
		}

		protected void createMasterPart(IManagedForm managedForm,
				Composite parent) {
			FormToolkit toolkit = managedForm.getToolkit();
			pageTable = new BOGeneralPageTable(parent, toolkit, editorPage);
			managedForm.addPart(pageTable);
		}

		protected void createToolBarActions(IManagedForm managedForm) {
		}

		protected void registerPages(DetailsPart detailsPart) {
			// At most ten details pages are cached, and this block chooses them as the provider.
			detailsPart.setPageLimit(10);
			detailsPart.setPageProvider(this);
		}

		/**
		 * Only dom4j Element selections get a key; any other selection returns null, so no details
		 * page is looked up for it.
		 */
		public Object getPageKey(Object object) {
			if (object instanceof Element) {
				return "";
			}
			return null;
		}

		public IDetailsPage getPage(Object key) {
			if (key instanceof String) {
				return this.pageDetails;
			}
			return null;
		}

		public void adjustValues() {
			if (pageTable != null) {
				pageTable.adjustValues();
			}
		}

		public void adjustEnabledStates() {
			if (pageTable != null) {
				pageTable.adjustEnabledStates();
			}
		}
	}
}
