/*
 * Shows the name and serial form of the startup wizard and decides when its Finish, Back and
 * Cancel buttons may be used. notifyTurnedOn fills both fields from the name and serial the wizard
 * already holds, blanking them for a runtime serial, and moves focus to the name. updateFormStatus
 * checks the current field text with SerialTypeHelper, shows the returned message and enables
 * Finish only for a valid, non-blank pair. getName and getSerial read the live widget text, so
 * they work only after createForm has built the fields.
 */
package com.cyderex.commons.startup.commons.dialogs;

import com.cyderex.commons.startup.SerialType;
import com.cyderex.commons.startup.SerialTypeHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

public final class StartupWizardNameSerialPagePart extends AbstractStartupWizardEndingPagePart {

	private Text fNameTextField;
	private Text fSerialTextField;
	
	StartupWizardNameSerialPagePart(StartupWizardPart startupWizardPart) {
		super(startupWizardPart);
	}

	// -------------------------------------------------------------------------
	//
	// Attribute Methods
	//
	// -------------------------------------------------------------------------
	
	@Override
	void notifyTurnedOn() {
		super.notifyTurnedOn();
		
		String oldName = getStartupWizardPart().getOldName();
		String oldSerial = getStartupWizardPart().getOldSerial();
		// A stored runtime serial is not offered for reuse: both fields then start empty instead
		// of showing that name and serial.
		if ( SerialType.RUNTIME == SerialTypeHelper.getSerialType(oldSerial) ) {
			oldName = ""; //$NON-NLS-1$
			oldSerial = ""; //$NON-NLS-1$
		}
		
		fNameTextField.setText(oldName);
		fSerialTextField.setText(oldSerial);
		fNameTextField.setFocus();
	}
	
	public String getName() {
		return fNameTextField.getText();
	}
	
	public String getSerial() {
		return fSerialTextField.getText();
	}
	
	@Override
	void updateFormStatus() {
		// While canLoadPlugins is true, Back, Cancel and Finish are all disabled, whatever the
		// fields hold.
		final boolean canLoadPlugins = getStartupWizardPart().canLoadPlugins();
		final String errorMessage = SerialTypeHelper.validateSerial(getName(), getSerial());
		
		setErrorMessage(errorMessage);
		
		getBackButton().setEnabled(!canLoadPlugins);
		// Finish needs all four conditions: no validation message, plugins not yet loadable, and
		// neither field blank. For example, a name of spaces only keeps it disabled even when
		// validateSerial returns null.
		getFinishButton().setEnabled(errorMessage == null && ! canLoadPlugins && !StringUtils.isBlank(getName()) && !StringUtils.isBlank(getSerial()));
		getCancelButton().setEnabled(!canLoadPlugins);
	}
	
	// -------------------------------------------------------------------------
	//
	// Control Creation Methods
	//
	// -------------------------------------------------------------------------
	
	@Override
	protected Composite createForm(final Composite parent) {

		final Composite formPanel = new Composite(parent, SWT.NONE);
		formPanel.setFont(formPanel.getParent().getFont());
		final GridData formPanelGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		formPanel.setLayoutData(formPanelGridData);
		final GridLayout formPanelGridLayout = new GridLayout();
		formPanelGridLayout.verticalSpacing = 5;
		formPanelGridLayout.horizontalSpacing = 5;
		formPanelGridLayout.marginHeight = 0;
		formPanelGridLayout.marginWidth = 0;
		formPanel.setLayout(formPanelGridLayout);

		{
			// setupSectionTopLabel

			final Label label = createLabel(formPanel, ("Please provide Name and Serial associated with your License to activate the product:")); //$NON-NLS-1$
			final GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1);
			label.setLayoutData(gridData);
		}

		{
			// createFieldsPanel

			final Composite fieldsPanel = new Composite(formPanel, SWT.NONE);
			fieldsPanel.setFont(fieldsPanel.getParent().getFont());
			final GridData fieldsPanelGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
			fieldsPanel.setLayoutData(fieldsPanelGridData);
			final GridLayout fieldsPanelGridLayout = new GridLayout(2, false);
			fieldsPanelGridLayout.verticalSpacing = 5;
			fieldsPanelGridLayout.horizontalSpacing = 5;
			fieldsPanelGridLayout.marginHeight = 0;
			fieldsPanelGridLayout.marginWidth = 0;
			fieldsPanel.setLayout(fieldsPanelGridLayout);

			{
				// setupNameLabel

				{
					// add label
					final Label label = createLabel(fieldsPanel, "Name:"); //$NON-NLS-1$
					final GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, true);
					label.setLayoutData(gridData);
				}

				{
					// add text field
					fNameTextField = createTextField(fieldsPanel);
				}
			}

			{
				// setupSerialLabel

				{
					// add label
					final Label label = createLabel(fieldsPanel, "Serial:"); //$NON-NLS-1$
					final GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, true);
					label.setLayoutData(gridData);
				}

				{
					// add text field
					fSerialTextField = createTextField(fieldsPanel);
				}
			}
		}
		
		{
			// createBottomPanel
			
			final Composite bottomPanel = new Composite(formPanel, SWT.NONE);
			bottomPanel.setFont(bottomPanel.getParent().getFont());
			final GridData bottomPanelGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
			bottomPanel.setLayoutData(bottomPanelGridData);
			// Two columns: the spacer grabs all spare width, pushing the Reset Fields link to the
			// right edge.
			final GridLayout bottomPanelGridLayout = new GridLayout(2, false);
			bottomPanelGridLayout.verticalSpacing = 5;
			bottomPanelGridLayout.horizontalSpacing = 5;
			bottomPanelGridLayout.marginHeight = 0;
			bottomPanelGridLayout.marginWidth = 0;
			bottomPanel.setLayout(bottomPanelGridLayout);
			
			{
				// createEmptySpacer
				
				final Label label  = createLabel(bottomPanel, null);			 
				final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
				label.setLayoutData(gridData);
			}

			{
				// setupResetFieldsHyperlink
				
				// add hyperlink itself
				final Hyperlink hyperlink = createHyperlink(bottomPanel, "Reset Fields"); //$NON-NLS-1$
				final GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, false, true, 1, 1);
				hyperlink.setLayoutData(gridData);
				
				// add behavior to hyperlink itself
				hyperlink.addHyperlinkListener(new HyperlinkAdapter() {	
					public void linkActivated(HyperlinkEvent event) {
						try {	
							// Only the widget text is cleared; the wizard's stored old name and
							// serial are untouched, so notifyTurnedOn refills the fields on a
							// later visit.
							fNameTextField.setText(""); //$NON-NLS-1$
							fSerialTextField.setText(""); //$NON-NLS-1$
						} catch ( final Throwable e ) {
							WRUIStartupPlugin.logException(e, "com.cyderex.commons.startup");
						}
					}
				});
			}
		}

		return formPanel;
	}
}
