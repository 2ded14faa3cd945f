/*
 * Wizard page with one check button per available adapter template style; a style whose dependsOn
 * style is not selected starts disabled. The selected set starts with the default style. Each
 * button's listener updates that set and enables or disables the styles that depend on the toggled
 * one. The page is complete whenever at least one style is selected, and setVisible re-evaluates
 * this because createControl leaves the page incomplete.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.wizards.AdapterTemplateWizard.AdapterTemplateStyle;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

public class ChooseStyleWizardPage extends WizardPage {
	private final AdapterTemplateStyle[] availableStyles;
	private Set<AdapterTemplateStyle> adapterTemplateStyles;
	private Map<AdapterTemplateStyle, Button> styleCheckButtons;
	private final String helpId;
	
	public ChooseStyleWizardPage(AdapterTemplateStyle[] availableStyles,
			AdapterTemplateStyle defaultStyle, IWizard wizard, String helpId) {
		super(ChooseStyleWizardPage.class.getSimpleName());
		this.availableStyles = availableStyles;
		this.adapterTemplateStyles = new HashSet<AdapterTemplateStyle>();
		this.adapterTemplateStyles.add(defaultStyle);
		// Lets a listener look up the button of a dependent style.
		this.styleCheckButtons = new EnumMap<AdapterTemplateStyle, Button>(AdapterTemplateStyle.class);
		this.helpId = helpId;
		setTitle("Template Style Selection");
		setDescription("Choose what to include in the generated template");
	}
	
	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		
		Composite topLevel = DialogUtils.createComposite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL + GridData.VERTICAL_ALIGN_FILL));

		for (final AdapterTemplateStyle style: availableStyles) {
			final Button btn = DialogUtils.createCheckButton(topLevel, style.label);
			btn.setSelection(adapterTemplateStyles.contains(style));
			// Uses the selection at creation time: with only the default selected, a style
			// depending on the default starts enabled and one depending on any other style starts
			// disabled.
			btn.setEnabled(style.dependsOn==null || adapterTemplateStyles.contains(style.dependsOn));
			
			final GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
			btn.setLayoutData(gd);

			btn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					boolean selected = btn.getSelection();
					if (selected) {
						adapterTemplateStyles.add(style);
					} else {
						adapterTemplateStyles.remove(style);
					}
					for (AdapterTemplateStyle s: availableStyles) {
						// Only direct dependents change. Unchecking a style disables its
						// dependents but leaves them checked and in the selected set.
						if (s!=style && s.dependsOn==style) {
							// Each button is in the map before any click can arrive, since the
							// loop finishes inside createControl.
							styleCheckButtons.get(s).setEnabled(selected);
						}
					}
					setPageComplete(!adapterTemplateStyles.isEmpty());
				}
			});
			styleCheckButtons.put(style, btn);
		}
		
		setPageComplete(false);
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel, helpId);
	}

	@Override
	public void setVisible(boolean visible) {
		// Reapplied on each show, because createControl sets the page incomplete even when the
		// default style is selected.
		setPageComplete(!adapterTemplateStyles.isEmpty());
		super.setVisible(visible);
	}
	public Set<AdapterTemplateStyle> getAdapterTemplateStyles() {
		// Returns the live set, which later clicks keep changing.
		return adapterTemplateStyles;
	}
	
}
