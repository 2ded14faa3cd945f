package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;

import java.util.Map;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * Base class for derived element wizard pages that use a navigable
 * derivation tree panel.
 */
public abstract class AbstractNavigatedDerivedElementWizardPage extends
		AbstractDerivedElementWizardPage {

	private DerivationTreeManager treeMgr;

	private NavigatedDerivedElementComposite mainPanel;

	public AbstractNavigatedDerivedElementWizardPage(String newTitle,
			String description, Map<String, Object> wizardContext) {
		super(newTitle, description, wizardContext);
		// Both getters read the context during construction. WEBMLELEMENT must already be in the
		// map, and the alias map is created here if it is absent.
		this.treeMgr = new DerivationTreeManager(getWebMLElement(), getAliasMap());
	}

	protected final TreeViewer getTreeViewer() {
		return mainPanel.getTreeViewer();
	}

	protected final DerivationTreeManager getDerivationTreeManager() {
		return this.treeMgr;
	}

	protected abstract DerivationTreeManager.AbstractRootTreeNode createRootTreeNode();

	/**
	 * Indicates root entity is sufficient for this derivation (by default this
	 * method returns false)
	 * @return
	 */
	protected boolean canBeCompleteAlways() {
		return false;
	}

	/**
	 * @param parent
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public final void createControl(Composite parent) {

		initializeDialogUnits(parent);
		// The page starts complete only when the root entity alone is a valid derivation.
		setPageComplete(this.canBeCompleteAlways());
		setErrorMessage(null);
		setMessage(null);

		mainPanel = addMainPanel(parent);

		// This must follow addMainPanel, because updateCurrentResult reads mainPanel and fails
		// while it is null.
		updateCurrentResult();

		setControl(mainPanel);
	}


	/**
	 * Override method must extend NavigatedDerivedElementComposite and fill top
	 * part with relative content.
	 * @param parent
	 * @return
	 */
	protected abstract NavigatedDerivedElementComposite addMainPanel(Composite parent);


	/**
	 * Init the tree with the values found in the 'prequery' field.
	 * 
	 */
	private void initControls() {
		mainPanel.initControls(this.getPreQuery());
	}

	/**
	 * Refreshes current result based on confirmed selections. Will NOT update
	 * the result.
	 * 
	 */
	protected final void updateCurrentResult() {
		Pair<String, Object> result = mainPanel.getResult();
		String value =  result.first;
		Object extraData = result.second;
		// A null value leaves the pre-query, the extra data and the current result unchanged.
		if (value != null) {
			this.setPreQuery(value);
			this.setExtraData(extraData);
			this.recomputeCurrentResult();
		}
	}

	public void setVisible(boolean visible) {
		if (visible) {
			// Runs on every show, so the tree is re-synced with the pre-query left by other pages
			// before the page appears.
			initControls();
		}
		super.setVisible(visible);
	}

	@Override
	public boolean aboutToFinishPressed() {
		boolean proceed = super.aboutToFinishPressed();
		// done() must run before updateCurrentResult so the result reflects the confirmed
		// selections.
		mainPanel.done();
		updateCurrentResult();
		return proceed;
	}

	@Override
	public boolean aboutToNextPressed() {
		boolean proceed = super.aboutToNextPressed();
		mainPanel.done();
		updateCurrentResult();
		return proceed;
	}

	@Override
	public boolean aboutToBackPressed() {
		boolean proceed = super.aboutToBackPressed();
		// Going back discards the aliases created on this page but does not recompute the current
		// result.
		mainPanel.cleanUpCreatedAliasList();
		return proceed;
	}

}
