/*
 * Provides the "General" form page of the global task editor. It caches the GTRoot and the file's
 * project from the owning GTEditor in initialize. It builds a master-details block whose master
 * part is a GTGeneralPageTable, and that section is maximized so only the table shows. refresh
 * passes value and enablement updates through the block to the table. Before createFormContent has
 * run, the block is null and refresh does nothing.
 */
package com.cyderex.bpm.ui.editors.gt;

import com.cyderex.bpm.core.gt.GTRoot;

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

public class GTGeneralPage extends FormPage {

	/**
	 * Tracks unsaved changes. setDirty notifies the editor only when the value actually flips.
	 */
	private boolean dirty;
	private final boolean readOnly;
	private GTRoot root;
	private IProject currentProject;
	
	public GTGeneralPage(FormEditor editor, boolean readOnly) {
		super(editor, "general", "General");
		this.readOnly = readOnly;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.FormPage#initialize(org.eclipse.ui.forms.editor.FormEditor)
	 */
	@Override
	public void initialize(FormEditor editor) {
		super.initialize(editor);
		// The editor must be a GTEditor, or this cast throws. A null file leaves currentProject
		// null.
		root = ((GTEditor)editor).getGTRoot();
		IFile file = ((GTEditor)editor).getFile();
		currentProject = file != null ? file.getProject() : null;
	}

	public GTRoot getGTRoot() {
		return root;
	}

	public IProject getCurrentProject() {
		return currentProject;
	}

	public final boolean isReadOnly() {
		return readOnly;
	}

	protected final void setDirty(boolean newValue) {
		if (dirty == newValue) {
			return;
		}
		dirty = newValue;
		getEditor().editorDirtyStateChanged();
	}

	public final boolean isDirty() {
		return dirty;
	}

	public void refresh() {
		adjustValues();
		adjustEnabledStates();
	}

	public final GTGeneralPageTable getPageTable() {
		// Must be called only after createFormContent, because block is null until fillBody runs.
		return block.pageTable;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.FormPage#createFormContent(org.eclipse.ui.forms.IManagedForm)
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		form.setText("Global Task");
		fillBody(managedForm, toolkit);
		// Runs after the block exists, so the first refresh reaches the table.
		refresh();
	}

	private _MasterDetailsBlock block;
	private void fillBody(IManagedForm managedForm, FormToolkit toolkit) {
		block = new _MasterDetailsBlock((GTEditor)getEditor(), this);
		block.createContent(managedForm);
	}

	private void adjustValues() {
		if (block != null) {
			block.adjustValues();
		}
	}

	private void adjustEnabledStates() {
		if (block != null) {
			block.adjustEnabledStates();
		}
	}

	private static final class _MasterDetailsBlock extends MasterDetailsBlock implements IDetailsPageProvider {
		
		private GTGeneralPage editorPage;
		private GTGeneralPageTable pageTable;
		private IDetailsPage pageDetails;
		
		public _MasterDetailsBlock(GTEditor editor, GTGeneralPage editorPage) {
			this.editorPage = editorPage;
			this.pageDetails = null;
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.ui.forms.MasterDetailsBlock#createContent(org.eclipse.ui.forms.IManagedForm)
		 */
		@Override
		public void createContent(IManagedForm managedForm) {
			super.createContent(managedForm);
			// Maximizing the master section fills the sash with the table and hides the details
			// pane.
			sashForm.setMaximizedControl(pageTable.getSection());
		}

		protected void createMasterPart(IManagedForm managedForm, Composite parent) {
			FormToolkit toolkit = managedForm.getToolkit();
			pageTable = new GTGeneralPageTable(parent, toolkit, editorPage);
			managedForm.addPart(pageTable);
		}

		protected void createToolBarActions(IManagedForm managedForm) {
		}

		protected void registerPages(DetailsPart detailsPart) {
			// DetailsPart caches up to 10 pages, and page lookups go to this block through
			// getPageKey and getPage.
			detailsPart.setPageLimit(10);
			detailsPart.setPageProvider(this);
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.ui.forms.IDetailsPageProvider#getPageKey(java.lang.Object)
		 */
		public Object getPageKey(Object object) {
			if (object instanceof Element) {
				// Every dom4j Element shares the same empty-string key, and any other selection
				// gets no key.
				return "";
			}
			return null;
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.ui.forms.IDetailsPageProvider#getPage(java.lang.Object)
		 */
		public IDetailsPage getPage(Object key) {
			if (key instanceof String) {
				// Any String key is answered with the pageDetails field.
				return pageDetails;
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
