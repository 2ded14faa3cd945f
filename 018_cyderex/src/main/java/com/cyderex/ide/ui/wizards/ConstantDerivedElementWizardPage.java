/*
 * Wizard page where the user types a constant value. Each time it is shown, it loads the current
 * pre-query, strips one surrounding quote from each end and fills the text field. On Next or
 * Finish it wraps the text in single quotes, stores it back as the pre-query and recomputes the
 * result. The page is complete only while the field is non-empty, and this is rechecked on every
 * key release.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class ConstantDerivedElementWizardPage extends
		AbstractDerivedElementWizardPage {

	/** Page UI component. */
	private Text text;

	public ConstantDerivedElementWizardPage(Map<String, Object> wizardContext) {
		super("Constant Attribute",
				"Attribute Derivation - Step 2 - Constant attribute: Enter the value "
						+ "of the constant attribute", wizardContext);
	}

	/** 
	 * This method is called by the wizard framework
	 * and creates the SWT widgets of the page.
	 * 
	 * @param parent the parent Composite.
	 */
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(2, false));


		text = DialogUtils.createStringField(comp, "Constant value:");
		text.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				constantFieldChanged();
			}
		});

		/* Page starts incomplete, with no messages shown */
		setPageComplete(false);
		setErrorMessage(null);
		setMessage(null);

		setControl(comp);		
	}

	private void initControls() {
		String preQuery = StringUtils.defaultIfEmpty(getPreQuery(), "").trim();
		// At most one quote is stripped from each end, and the length checks keep a lone quote:
		// "'abc'" becomes "abc", while "''" becomes "'".
		if (preQuery.startsWith("'") && preQuery.length() > 1 ) {
			preQuery = preQuery.substring(1);
		}
		if (preQuery.endsWith("'") && preQuery.length() > 1) {
			preQuery = preQuery.substring(0, preQuery.length() - 1);
		}
		
		text.setText(preQuery);
		// setText raises no key event, so completeness is rechecked here.
		constantFieldChanged();
	}
	
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			initControls();
		}
		super.setVisible(visible);
	}
	
	protected void updateCurrentResult() {
		setPreQuery(new StringBuilder("'").append(text.getText()).append("'").toString());
		recomputeCurrentResult();
	}
		
	private void constantFieldChanged() {
		setPageComplete(!text.getText().equals(""));
	}

	public boolean aboutToFinishPressed() {
		boolean proceed = super.aboutToFinishPressed();
		// The pre-query is rewritten whatever the superclass returned, so the quoted text is
		// stored before the wizard moves on.
		updateCurrentResult();
		return proceed;
	}	
	
	public boolean aboutToNextPressed() {
		boolean proceed = super.aboutToNextPressed();
		updateCurrentResult();
		return proceed;
	}

}
