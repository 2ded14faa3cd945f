/*
 * Hosts a single SelectionWizardPage that lists child wizards as radio choices, and relays
 * workbench init data, a shared context map and visibility hooks to it. A caller builds it with a
 * title and calls init(subTitle, ...) to create the main page. Only after that may
 * setWizardContext, preselectWizard, getSelectedNode or the dialog's addPages run, since each of
 * them uses the main page. The workbench and selection from init(workbench, selection) are read
 * lazily through the page's provider, so they reach a child wizard whenever that wizard is later
 * created.
 */
package com.cyderex.commons.startup.commons.wizards;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardNode;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;

public class SelectionWizard extends Wizard implements ISelectionableWizard, IWorkbenchWizard {

	private IWorkbench fWorkbench;
	private IStructuredSelection fSelection;

	private SelectionWizardPage mainPage;

	private Map<String, Object> wizardContext;

	/**
	 * Next and Previous buttons are forced on, since the single page is a selection page whose
	 * next page comes from the chosen child wizard.
	 */
	public SelectionWizard(final String title) {
		setWindowTitle(title);
		setNeedsProgressMonitor(false);
		setForcePreviousAndNextButtons(true);
	}

	

	/**
	 * Called just before the wizard is shown to the user.
	 * 
	 * @param wizardContext
	 */
	public void aboutToShow(final Map<String, Object> wizardContext) {
	}

	/**
	 * Called just after the wizard is shown to the user.
	 * 
	 * @param wizardContext
	 */
	public void shown(final Map<String, Object> wizardContext) {
	}

	public final void init(final String subTitle, final String description, final List<SelectionWizardPage.WizardNode> wizards, final int preselectWizardIndex, final String contextId) {
		// The anonymous subclass ties the page to this wizard; its provider returns fWorkbench and
		// fSelection as they are at call time, not at construction.
		setMainPage(new SelectionWizardPage(subTitle, description, wizards, preselectWizardIndex, new SelectionWizardPage.IWorkbenchWizardInitInfoProvider() {
			public final IWorkbench getWorkbench() {
				return fWorkbench;
			}

			public final IStructuredSelection getSelection() {
				return fSelection;
			}
		}) {
			@Override
			public void setVisible(final boolean visible) {
				// On showing, help is bound to the dialog shell under the fixed prefix plus
				// contextId. aboutToShow runs before the page becomes visible, while shown runs
				// after.
				if (visible) {
					PlatformUI.getWorkbench().getHelpSystem().setHelp(getWizard().getContainer().getShell(), "com.cyderex.ide.ui." + contextId);
					aboutToShow(getWizardContext());
				}
				super.setVisible(visible);
				if (visible) {
					PlatformUI.getWorkbench().getHelpSystem().setHelp(getWizard().getContainer().getShell(), "com.cyderex.ide.ui." + contextId);
					shown(getWizardContext());
				}
			}

			@Override
			protected void fillFirstRow(final Composite comp) {
				SelectionWizard.this.fillFirstRow(comp);
			}
		});
	}

	/**
	 * @param wizardIndex
	 */
	public final void preselectWizard(final int wizardIndex) {
		mainPage.preselectWizard(wizardIndex);
	}

	public IWizardNode getSelectedNode() {
		return mainPage.getSelectedNode();
	}

	protected void fillFirstRow(final Composite comp) {
	}

	protected final void setMainPage(final SelectionWizardPage mainPage) {
		this.mainPage = mainPage;
	}
	
	final public SelectionWizardPage getSelectionWizardPage() {
		return mainPage;
	}

	public final void setWizardContext(final Map<String, Object> wizardContext) {
		this.wizardContext = wizardContext;
		// Forwards the map to every node of the main page; child wizards that already exist keep
		// the context they were given.
		mainPage.setWizardContext(wizardContext);
	}

	public final Map<String, Object> getWizardContext() {
		return wizardContext;
	}

	@Override
	public final void addPages() {
		super.addPages();
		addPage(mainPage);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	public boolean performFinish() {
		return true;
	}

	/**
	 * Base for pages of child wizards: performFinish reports whether updateResult found a change,
	 * and each button hook returns true or does nothing unless a subclass overrides it.
	 */
	public static abstract class Page extends WizardPage {

		protected Page(final String pageName) {
			super(pageName);
		}

		public Page(final String pageName, final String title, final ImageDescriptor titleImage) {
			super(pageName, title, titleImage);
		}

		public abstract boolean hasChanged(final String newPageId);

		/**
		 * Update the settings and return if any change detected.
		 */
		protected abstract boolean updateResult();

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.wizard.IWizard#performFinish()
		 */
		public final boolean performFinish() {
			return updateResult();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.wizard.DialogPage#setMessage(java.lang.String, int)
		 */
		public void setMessage(final String newMessage, final int newType) {
			// An ERROR message also becomes the error message, and any other type clears it. For
			// type NONE the page description is shown instead, so setMessage("x", NONE) displays
			// the description.
			if (IMessageProvider.ERROR == newType)
				super.setErrorMessage(newMessage);
			else
				super.setErrorMessage(null);
			final String message = newType == IMessageProvider.NONE? getDescription(): newMessage;
			super.setMessage(message, newType);
		}

		private void printOut() {
		}

		public boolean aboutToBackPressed() {
			printOut();
			return true;
		}

		public void backPressed() {
			printOut();
		}

		public boolean aboutToNextPressed() {
			printOut();
			return true;
		}

		public void nextPressed() {
			printOut();
		}

		public boolean aboutToCancelPressed() {
			printOut();
			return true;
		}

		public void cancelPressed() {
			printOut();
		}

		public boolean aboutToFinishPressed() {
			printOut();
			return true;
		}

		public void finishPressed() {
			printOut();
		}

		public boolean aboutToHelpPressed() {
			printOut();
			return true;
		}

		public void helpPressed() {
			printOut();
		}

		public void aboutToClose() {
			printOut();
		}

		public void wizardClosed() {
		}

	}

	/**
	 * Stores values that the page's provider hands to a child IWorkbenchWizard when it is created.
	 */
	public final void init(final IWorkbench workbench, final IStructuredSelection selection) {
		fWorkbench = workbench;
		fSelection = selection;
	}
}
