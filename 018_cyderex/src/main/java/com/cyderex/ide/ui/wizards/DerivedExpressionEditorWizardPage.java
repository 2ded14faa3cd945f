/*
 * Hosts an expression editor on a wizard page. createControl builds an ExpressionEditorDesktop
 * wired to a DerivationTreeManager for the page's element and alias map, a token factory that
 * hands parsing to DerivationQueryParser, and an item factory whose items show a label. The
 * desktop is started with the subclass's getInputValue each time the page is shown and stopped
 * when it is hidden, so createControl must run before setVisible. The listener forwards item
 * changes to setChanged and messages to the page's message area. Both Next and Finish refresh the
 * current result after the superclass decides whether to proceed.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;
import com.cyderex.ide.ui.expressioneditor.DefaultTokenExpInfo;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;
import com.cyderex.ide.ui.expressioneditor.ExpressionItemDescriptor;
import com.cyderex.ide.ui.expressioneditor.actions.DefaultActionFactory;
import com.cyderex.ide.ui.expressioneditor.items.AbstractDefaultItemFactory;
import com.cyderex.ide.ui.expressioneditor.items.AbstractExpressionItem;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Simple wizard page
 */
public abstract class DerivedExpressionEditorWizardPage extends AbstractDerivedElementWizardPage {

	/**
	 * Assigned only in createControl; getTempValue and setVisible dereference it, so both need the
	 * control to exist first.
	 */
	private ExpressionEditorDesktop desktop;
	private ExpressionItemDescriptor expressionDescriptor;
	
	/**
	 * 
	 * @param newTitle the title of the wizard page
	 * @param description the description of the wizard page
	 * @param wizardContext the context of the wizard
	 * @param expressionDescriptor the epression descriptor
	 */
	public DerivedExpressionEditorWizardPage(String newTitle,
			String description, Map<String, Object> wizardContext, ExpressionItemDescriptor expressionDescriptor) {
		super(newTitle, description, wizardContext);
		this.expressionDescriptor = expressionDescriptor;
	}

	/**
	 * Passed to the DerivationTreeManager in createControl; null here, and subclasses may override
	 * it to request a mode.
	 */
	protected DerivationTreeManager.Mode getPreferredMode() {
		return null;
	}

	/**
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 * 
	 * Creates a WR expression
	 */
	public final void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout());
		
		// A new tree manager is built on each createControl call from the element and alias map
		// supplied by the superclass.
		DerivationTreeManager treeMgr = new DerivationTreeManager(getWebMLElement(), getAliasMap(), getPreferredMode());
		ExpressionEditorDesktop.ExpressionItemListener expressionItemListener = 
			new ExpressionEditorDesktop.ExpressionItemListener() {
				public void itemChanged(boolean changed) {
					setChanged(changed);
				}
				public void setMessage(String newMessage, int newType) {
					DerivedExpressionEditorWizardPage.this.setMessage(newMessage, newType);
				} 
				};
		
		desktop = new ExpressionEditorDesktop(comp, expressionDescriptor, expressionItemListener, treeMgr, 
				new DerivationTokenExpFactory(), new DefaultActionFactory(), new DerivationItemFactory(), false);
		
		// The page counts as complete from the start, so problems reach the user only through
		// messages the listener forwards.
		setPageComplete(true);
		setErrorMessage(null);
		setMessage(null);
		setControl(comp);
	}

	public static class DerivationTokenExpFactory implements ExpressionEditorDesktop.TokenExpFactory {
		public List<ExpressionEditorDesktop.ITokenExpInfo> getExpressionList(
				String inputValue, Pair[] inputOps, String[] opLabels, String[] opValues) 
		{
			return DerivationQueryParser.getExpressionList(
					inputValue, inputOps, opLabels, opValues);
		}
		public ExpressionEditorDesktop.ITokenExpInfo getEmptyTokenExpInfo(String[] opLabels, String[] opValues) {
			return new DefaultTokenExpInfo("", opLabels, opValues);
		}
	}

	protected final String getTempValue() {
		return desktop.getTempValue();
	}
	
	public final void setVisible(boolean visible) {
		super.setVisible(visible);
		// Failures in start, stop or the layout are logged rather than thrown, so the superclass
		// visibility change above still stands.
		try {
			if (visible) {
				// Each time the page is shown, the desktop starts again from the subclass's
				// current input value.
				desktop.start(getInputValue());
			}
			else {
				desktop.stop();
			}
			getShell().layout();
		}
		catch(Throwable e) {
			WRUIStartupPlugin.logException(e, null, "com.cyderex.ide.ui");
		}
	}

	protected abstract String getInputValue();

	@Override
	public boolean aboutToFinishPressed() {
		// The superclass decision is taken first and returned unchanged, and updateCurrentResult
		// runs even when proceed is false.
		boolean proceed = super.aboutToFinishPressed();
		
		updateCurrentResult();
		return proceed;
	}

	@Override
	public boolean aboutToNextPressed() {
		boolean proceed = super.aboutToNextPressed();
		
		updateCurrentResult();
		return proceed;
	}
	
	private static class DerivationItemFactory extends AbstractDefaultItemFactory {
		public final AbstractExpressionItem appendExpressionItem(ExpressionEditorDesktop desktop, String newInputValue) {
			return new DerivationExpressionItem(desktop, newInputValue);
		}
		
		private static class DerivationExpressionItem extends AbstractExpressionItem {
			
			private Label textComp;

			public DerivationExpressionItem(ExpressionEditorDesktop desktop, String newItemValue) {
				super(desktop, newItemValue);
			}
			
			protected void initialize(Composite mainComposite) {
				Composite centerComp = createCenterComposite(mainComposite);
				
				GridData gd_textComp = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL);
				textComp = new Label(centerComp, SWT.NONE);
				textComp.setFont(textComp.getParent().getFont());
				textComp.setLayoutData(gd_textComp);
				
				getDesktop().addListenersForHighlight(textComp, this);
			}
			
			protected void updateTextLabel() {
				// dialog is inherited; the label changes only once both the widget and a dialog
				// exist, and index 1 of the dialog result must hold a String.
				if (textComp != null && dialog != null) {
					Object[] result = dialog.getResult();
					String newLabel = (String) result[1];
					textComp.setText(newLabel);
				}
			}
			public String getLabel() {
				// Before initialize creates the label this returns an empty string.
				return textComp != null ? textComp.getText().trim() : "";
			}
			
			protected Control getEditorControl() {
				return textComp;
			}

			/**
			 * Returns ERROR when there is no dialog or it is invalid, and WARNING when it is valid
			 * but the value is blank (for example "  " trims to ""). Otherwise it returns NONE.
			 */
			protected int getValidationMessageType() {
				if (dialog != null && dialog.isValid()) {
					if (getValue().trim().equals(""))
						return IMessageProvider.WARNING;
					else
						return IMessageProvider.NONE;
				}
				else {
					return IMessageProvider.ERROR;
				}
			}
		}
	}

}
