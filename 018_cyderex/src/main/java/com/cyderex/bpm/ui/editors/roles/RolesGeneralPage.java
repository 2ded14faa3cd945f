/*
 * Provides the single "General" form page of the roles editor, which shows the roles in a
 * master/details block whose master part is a RolesGeneralPageTable and whose details area is kept
 * hidden. The page takes its RolesRoot from the owning RolesEditor in initialize, builds the block
 * in createFormContent, and then forwards refresh and location selection to the table through the
 * block. Dirty state is held on the page and pushed to the editor only when it flips.
 */
package com.cyderex.bpm.ui.editors.roles;

import com.cyderex.bpm.core.roles.RolesRoot;

import org.dom4j.Element;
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

public class RolesGeneralPage extends FormPage {
	private boolean dirty;
	private final boolean readOnly;
	private RolesRoot root;
	private _MasterDetailsBlock block;
	
	public RolesGeneralPage(FormEditor editor, boolean readOnly) {
		super(editor, "general", "General");
		this.readOnly = readOnly;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.FormPage#initialize(org.eclipse.ui.forms.editor.FormEditor)
	 */
	@Override
	public void initialize(FormEditor editor) {
		super.initialize(editor);
		// The owning editor must be a RolesEditor; any other FormEditor fails this cast.
		root = ((RolesEditor) editor).getRolesRoot();
    }
	
	public RolesRoot getRolesRoot() {
		return root;
	}

	public final boolean isReadOnly() {
		return readOnly;
	}

	protected final void setDirty(boolean newValue) {
		// Returning early on an unchanged value keeps the editor from receiving redundant
		// dirty-state notifications.
		if(dirty == newValue) return;
		dirty = newValue;
		getEditor().editorDirtyStateChanged();
	}
	
	public final boolean isDirty() {
		return dirty;
	}
	
	public void refresh() {
		// Values are updated before enabled states, so enablement is computed against the freshly
		// shown data. Both steps do nothing until createFormContent has built the block.
		adjustValues();
		adjustEnabledStates();
	}

	public final RolesGeneralPageTable getPageTable() {
		// Valid only after createFormContent; before that the block is null and this throws.
		return block.pageTable;
	}
	
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		form.setText("Roles");

		fillBody(managedForm, toolkit);
		// Refreshing right after building the block fills the table with the current data.
		refresh();
	}
	
	private void fillBody(IManagedForm managedForm, FormToolkit toolkit) {
		block = new _MasterDetailsBlock((RolesEditor) getEditor(), this);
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

	public void selectLocations(String locationsAsString) {
		if (block != null) {
			block.selectLocations(locationsAsString);
		}		
	}

	/**
	 * Master/details block whose master part is the roles table; it also serves as its own details
	 * page provider.
	 */
	private static final class _MasterDetailsBlock extends MasterDetailsBlock implements IDetailsPageProvider {

		private RolesGeneralPage editorPage;
		private RolesGeneralPageTable pageTable;
		private IDetailsPage pageDetails;
		
		public _MasterDetailsBlock(RolesEditor editor, RolesGeneralPage editorPage) {
			this.editorPage = editorPage;
			pageDetails = null;
		}

		public void selectLocations(String locationsAsString) {
			if (pageTable != null) {
				pageTable.selectLocations(locationsAsString);
			}
		}

		@Override
		public void createContent(IManagedForm managedForm) {
			super.createContent(managedForm);
			// Maximizing the table section lets it fill the sash form, so the details area is not
			// shown.
			sashForm.setMaximizedControl(this.pageTable.getSection());
		}
		
		/**
		 * @see org.eclipse.ui.forms.MasterDetailsBlock#createMasterPart(org.eclipse.ui.forms.IManagedForm,
		 *      org.eclipse.swt.widgets.Composite)
		 */
		protected void createMasterPart(IManagedForm managedForm, Composite parent) {
			FormToolkit toolkit = managedForm.getToolkit();
			pageTable = new RolesGeneralPageTable(parent, toolkit, editorPage);
			// Registering the table as a form part lets the managed form drive its lifecycle, such
			// as refresh and commit.
			managedForm.addPart(pageTable);
		}

		/**
		 * @see org.eclipse.ui.forms.MasterDetailsBlock#createToolBarActions(org.eclipse.ui.forms.IManagedForm)
		 */
		protected void createToolBarActions(IManagedForm managedForm) {
		}

		/**
		 * @see org.eclipse.ui.forms.MasterDetailsBlock#registerPages(org.eclipse.ui.forms.DetailsPart)
		 */
		protected void registerPages(DetailsPart detailsPart) {
			// The details part caches at most ten detail pages.
			detailsPart.setPageLimit(10);
			detailsPart.setPageProvider(this);
		}

		/**
		 * @see org.eclipse.ui.forms.IDetailsPageProvider#getPageKey(java.lang.Object)
		 */
		public Object getPageKey(Object object) {
			// Every dom4j Element maps to the same String key, and anything else to null, meaning
			// no page.
			if (object instanceof Element) {
				return "";
			}
			return null;
		}

		/**
		 * @see org.eclipse.ui.forms.IDetailsPageProvider#getPage(java.lang.Object)
		 */
		public IDetailsPage getPage(Object key) {
			// Any String key, which getPageKey produces only for Elements, returns the block's
			// single stored details page.
			if (key instanceof String) {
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
