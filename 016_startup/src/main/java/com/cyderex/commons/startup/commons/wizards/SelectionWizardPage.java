/*
 * Wizard selection page that shows one radio button and a read-only description per WizardNode,
 * and makes the chosen node the page's selected node so JFace can move into that node's child
 * wizard. Each WizardNode builds its child wizard lazily by reflection on the first getWizard
 * call. It hands that wizard the context map and, for workbench wizards, the workbench and
 * selection from the shared provider. The constructor gives that provider to every node,
 * setWizardContext pushes the context to them, and createControl applies the stored preselect
 * index once the buttons exist.
 */
package com.cyderex.commons.startup.commons.wizards;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardNode;
import org.eclipse.jface.wizard.WizardSelectionPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

public abstract class SelectionWizardPage extends WizardSelectionPage {

	/**
	 * Describes one selectable child wizard by class, label and description; the wizard instance
	 * exists only between the first getWizard and dispose.
	 */
	public static final class WizardNode implements IWizardNode {

		private ISelectionableWizard wizard;

		private String label;
		private String description;
		private Class<? extends ISelectionableWizard> wizardClass;
		private Map<String, Object> wizardContext;
		private Object data;

		private IWorkbenchWizardInitInfoProvider fWorkbenchWizardInitInfoProvider;

		public WizardNode(final Class<? extends ISelectionableWizard> wizardClass, final String label, final String description) {
			this(wizardClass, label, description, null);
		}

		/**
		 * @param workbenchWizardInitInfoProvider
		 */
		private void setWorkbenchWizardInitInfoProvider(final IWorkbenchWizardInitInfoProvider workbenchWizardInitInfoProvider) {
			// Rejects null with a NullPointerException; a node needs a provider before getWizard
			// creates an IWorkbenchWizard.
			fWorkbenchWizardInitInfoProvider = Preconditions.checkNotNull(workbenchWizardInitInfoProvider);
		}

		public WizardNode(final Class<? extends ISelectionableWizard> wizardClass, final String label, final String description, final Object data) {
			super();
			this.wizardClass = wizardClass;
			this.label = label;
			this.description = description;
			this.data = data;
		}

		private void setWizardContext(final Map<String, Object> wizardContext) {
			this.wizardContext = wizardContext;
		}

		public String getLabel() {
			return label;
		}

		public String getDescription() {
			return description;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.wizard.IWizardNode#dispose()
		 */
		public void dispose() {
			// Only a JFace Wizard is disposed and forgotten; after that, getWizard builds a new
			// instance.
			if (wizard instanceof org.eclipse.jface.wizard.Wizard) {
				((org.eclipse.jface.wizard.Wizard) wizard).dispose();
				wizard = null;
			}
		}

		/**
		 * Ask for the exact size of the page. Return {-1,-1} to indicate that the page does not need an exact size
		 */
		public Point getExtent() {
			return new Point(-1, -1);
		}

		public IWizard getWizard() {
			if (wizard == null) {
				try {
					// Needs an accessible no-argument constructor. The context map is read now, so
					// a context set later does not reach this instance.
					wizard = (ISelectionableWizard) wizardClass.newInstance();
					wizard.setWizardContext(wizardContext);
					// Workbench and selection are fetched from the provider at this moment, not
					// when the node was made.
					if (wizard instanceof IWorkbenchWizard) {
						((IWorkbenchWizard) wizard).init(fWorkbenchWizardInitInfoProvider.getWorkbench(), fWorkbenchWizardInitInfoProvider.getSelection());
					}
				} catch (final Throwable e) {
					// Any failure, including one thrown by the wizard's constructor or init, is
					// rethrown unchecked with the class name.
					throw new RuntimeException("Could not create wizard: " + wizardClass.getName(), e);
				}
			}
			return wizard;
		}

		public boolean isContentCreated() {
			if (wizard != null)
				return true;
			return false;
		}

		@Override
		public String toString() {
			return label;
		}

		public Object getData() {
			return data;
		}

		public void setData(final Object data) {
			this.data = data;
		}

	}

	/**
	 * Helper interface to provide scoped access to data specific to the workbench.
	 * 
	 * An instance should be used for all {@link WizardNode}s in order to collect and pass static information to a dynamically created wizard using the {@link IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, IStructuredSelection)} CONTRACT.
	 * 
	 * @see WizardNode#setWorkbenchWizardInitInfoProvider(IWorkbenchWizardInitInfoProvider)
	 */
	public interface IWorkbenchWizardInitInfoProvider {

		IWorkbench getWorkbench();

		IStructuredSelection getSelection();

	}

	private final List<WizardNode> fWizards;
	private final List<Button> btns;
	private int preselectWizardIndex;

	/**
	 * The title becomes both the page name and its visible title.
	 */
	public SelectionWizardPage(final String title, final String description, final List<WizardNode> wizards, final int preselectWizardIndex,
			final IWorkbenchWizardInitInfoProvider workbenchWizardInitInfoProvider) {
		super(title);
		setTitle(getName());
		setDescription(description);
		// A null list throws here. Every node gets the same provider, which must not be null
		// unless the list is empty.
		fWizards = Preconditions.checkNotNull(wizards);
		for (final WizardNode wizardNode : wizards) {
			wizardNode.setWorkbenchWizardInitInfoProvider(workbenchWizardInitInfoProvider);
		}
		btns = new ArrayList<Button>();
		// Only stores the index; it takes effect when createControl runs.
		preselectWizard(preselectWizardIndex);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public final void createControl(final Composite parent) {
		initializeDialogUnits(parent);

		final Composite comp = new Composite(parent, SWT.NONE);
		final GridLayout gridLayout = new GridLayout();
		gridLayout.marginLeft = 10;
		gridLayout.marginRight = 10;
		comp.setLayout(gridLayout);

		// These layout data go on the parent, not on comp, and ask for a 700-pixel-wide area that
		// fills in both directions.
		final GridData gd = new GridData(GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL | GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
		gd.widthHint = 700;
		parent.setLayoutData(gd);

		fillFirstRow(comp);

		// Maps each radio button back to its node for the preselection below.
		final Map<Button, WizardNode> btnMap = new HashMap<Button, WizardNode>();
		for (final WizardNode node : fWizards) {
			final Button btn = fillRow(comp, node);
			btns.add(btn);
			btnMap.put(btn, node);
		}
		// An index outside the list, such as 2 with two nodes or -1, throws
		// IndexOutOfBoundsException. The exception is logged and no choice is selected.
		try {
			final Button btn = btns.get(preselectWizardIndex);
			btn.setSelection(true);
			final WizardNode node = btnMap.get(btn);
			setSelectedNode(node);
		} catch (final Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), WRUIStartupPlugin.getDefault().getBundle());
		}
		setErrorMessage(null);
		setMessage(null);

		setControl(comp);
	}

	/**
	 * @param wizardIndex
	 */
	public final void preselectWizard(final int wizardIndex) {
		preselectWizardIndex = wizardIndex;
	}

	protected void fillFirstRow(final Composite comp) {
	}

	private Button fillRow(final Composite comp, final WizardNode node) {
		final Button btn = DialogUtils.createRadioButton(comp, node.getLabel());
		btn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				// Radio buttons also fire on deselection, so only the button being turned on
				// changes the selected node.
				if (btn.getSelection()) {
					setSelectedNode(node);
				}
			}
		});
		// Double-clicking a choice tries to move on to the next page.
		btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(final MouseEvent e) {
				advanceToNextPageOrFinish();
			}
		});

		// The description is shown in a disabled, wrapped text that borrows the parent's font and
		// background, so it cannot be edited or focused.
		final StyledText styledText = new StyledText(comp, SWT.LEFT | SWT.MULTI | SWT.WRAP);
		styledText.setJustify(true);
		styledText.setFont(styledText.getParent().getFont());
		styledText.setBackground(styledText.getParent().getBackground());
		styledText.setEnabled(false);
		styledText.setText(node.getDescription());
		final GridData gd = new GridData(GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL | GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
		gd.horizontalIndent = 20;
		gd.heightHint = 40;
		// The 10-character width is only a hint; the grab flags let the text widen with the page,
		// and 40 pixels is its preferred height.
		gd.widthHint = DialogUtils.convertWidthInCharsToPixels(comp, 10);
		styledText.setLayoutData(gd);
		return btn;
	}

	public final void setWizardContext(final Map<String, Object> wizardContext) {
		// Only updates nodes; a child wizard that already exists keeps its old map.
		for (final WizardNode node : fWizards) {
			node.setWizardContext(wizardContext);
		}
	}

	/**
	 * Select next page
	 */
	public void advanceToNextPageOrFinish() {
		// Moves only when canFlipToNextPage is true, which in WizardSelectionPage needs a selected
		// node; otherwise nothing happens and nothing finishes.
		if (canFlipToNextPage()) {
			getContainer().showPage(getNextPage());
		}
	}

}
