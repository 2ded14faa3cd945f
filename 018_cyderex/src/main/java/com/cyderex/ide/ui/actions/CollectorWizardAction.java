package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.wizards.InputCollectorWizard;
import com.cyderex.ide.ui.wizards.OutputCollectorWizard;
import com.cyderex.ide.ui.wizards.ParameterCollectorWizard;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Implementation of action used to launch collector unit wizards.
 */
public class CollectorWizardAction extends PluginSelectionAction {
	
	@Override
	public String getModelId() {
		return "webml";
	}

	@Override
	public void run() {
		// The wizard opens asynchronously on the UI thread, so this method returns before any
		// dialog appears. The selection is read when the runnable executes, not when the action is
		// invoked.
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				IUnit unit = getSelectedUnit();
				IWizard wizard = getWizard(unit);
				if (wizard != null) {
					Shell shell = display.getActiveShell();
					WizardDialog wizardDialog = new WizardDialog(shell, wizard) {
						@Override
						protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
							// Every button is created as non-default, so pressing Enter inside a
							// wizard field does not trigger Next or Finish.
							return super.createButton(parent, id, label, false);
						}
					};
					wizardDialog.setMinimumPageSize(400, 300);
					wizardDialog.create();
					// This must follow create(), which builds the shell; it clears any default
					// button the dialog set on its own.
					wizardDialog.getShell().setDefaultButton(null);
					wizardDialog.open();
				}
			}
		});
	}

	/**
	 * Returns the unit type related to this action.
	 * 
	 * @return the unit type related to this action
	 */
	private String getWizardUnitType() {
		// For example, an id ending in ".InputCollectorUnitWizard" yields "InputCollectorUnit".
		// getSelectedUnit compares this with the selected unit's type name.
		String unitType = StringUtils.substringAfterLast(getId(), ".");
		return StringUtils.removeEnd(unitType, "Wizard");
	}
	
	/**
	 * Returns the wizard corresponding to the given unit.
	 * 
	 * @param unit
	 *            a unit
	 * @return the wizard corresponding to the given unit
	 */
	private IWizard getWizard(IUnit unit) {
		IStructuredSelection selection = new StructuredSelection(unit);
		String unitName = unit.getQName().getName();
		if (unitName.equals("InputCollectorUnit")) {
			InputCollectorWizard wizard = new InputCollectorWizard();
			wizard.init(PlatformUI.getWorkbench(), selection);
			return wizard;
		} else if (unitName.equals("ParameterCollectorUnit")) {
			// A parameter collector wizard needs a source page. If none is found, or the user
			// cancels the choice, no wizard is built and run() does nothing.
			IMFElement page = getSourcePage(unit);
			if (page != null) {
				ParameterCollectorWizard wizard = new ParameterCollectorWizard(page);
				wizard.init(PlatformUI.getWorkbench(), selection);
				return wizard;
			}
		} else if (unitName.equals("OutputCollectorUnit") || unitName.equals("OKCollectorUnit") || unitName.equals("KOCollectorUnit")) {
			OutputCollectorWizard wizard = new OutputCollectorWizard();
			wizard.init(PlatformUI.getWorkbench(), selection);
			return wizard;
		}
		// Any other unit type gets no wizard.
		return null;
	}

	/**
	 * Returns the source page by incoming links analysis. If more than
	 * one source page exists the user is asked to choose one of them.
	 * 
	 * @param unit
	 *            a Parameter Collector Unit
	 * @return the source page
	 */
	private static IMFElement getSourcePage(IUnit unit) {
		List<ILink> links = unit.getIncomingLinkList();
		final List<IMFElement> pages = new ArrayList<IMFElement>();
		for (ILink link : links) {
			// Prefer the outermost Page that is not nested in another Page or in a MasterPage.
			// Fall back to an enclosing MasterPage only when the link has no such ancestor.
			IMFElement page = link.selectSingleElement("ancestor::Page[not (ancestor::Page)][not (ancestor::MasterPage)]");
			if (page == null) {
				page = link.selectSingleElement("ancestor::MasterPage");
			}
			// Several links from the same page add it once, so a single page never triggers the
			// choice dialog.
			if (page != null && !pages.contains(page)) {
				pages.add(page);
			}
		}
		final Display display = PlatformUI.getWorkbench().getDisplay();
		if (pages.isEmpty()) {
			// syncExec waits until the warning is closed before the method returns null.
			display.syncExec(new Runnable() {
				@Override
				public void run() {
					String title = "Parameter Collector Wizard";
					String message = "The selected Parameter Collector Unit has no incoming manual links.\nThe source page cannot be identified.";
					MessageDialog.openWarning(display.getActiveShell(), title, message);
				}
			});
		} else if (pages.size() > 1) {
			display.syncExec(new Runnable() {
				@Override
				@SuppressWarnings("unchecked")
				public void run() {
					Shell shell = display.getActiveShell();
					ListSelectionDialog dialog = new ListSelectionDialog(shell, pages, true);
					dialog.setTitle("Parameter Collector Wizard");
					dialog.setDescription("Select the source page:");
					dialog.setLabelProvider(WebMLElementLabelProvider.INSTANCE);				
					dialog.setHelpContextId("com.cyderex.ide.ui.ParameterCollectorWizard");
					if (dialog.open() == Window.OK) {
						IMFElement page = (IMFElement)dialog.getFirstResult(); 
						// The final list also holds the result, since the anonymous runnable can
						// only reach final locals. Afterwards it holds the chosen page, or nothing
						// if the dialog was cancelled.
						pages.clear();
						pages.add(page);
					} else {
						pages.clear();
					}
				}
			});
		}
		// An empty list, from no incoming links or a cancelled choice, yields null.
		return pages.isEmpty() ? null : pages.iterator().next();
	}

	@Override
	protected boolean calculateEnabled() {
		if (getSelectedUnit() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the unit corresponding to the singe selected model element. If
	 * a single model element is selected but it not a unit of the wizard
	 * unit type then it returns <code>null</code>. If multiple model elements
	 * are selected it returns <code>null</code>.
	 * 
	 * @return the unit corresponding to the singe selected model element
	 */
	private IUnit getSelectedUnit() {
		List<?> selection = getSelectedObjects();
		// Both an empty selection and a multiple selection disable the action.
		if (selection.isEmpty() || selection.size() > 1) {
			return null;
		}
		if (selection.get(0) instanceof EditPart) {
			Object element = ((EditPart)selection.get(0)).getModel();
			if (element instanceof IUnit) {
				IUnit unit = (IUnit)element;
				// The unit must match the type derived from the action id, so each action instance
				// is enabled only for its own collector type.
				if (unit.getQName().getName().equals(getWizardUnitType())) {
					return unit;
				}
			}
		}
		return null;
	}
	
}
