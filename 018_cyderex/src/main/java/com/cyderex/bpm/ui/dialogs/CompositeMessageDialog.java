/*
 * Shows a single-line text dialog whose content assist offers "${name}" parameter proposals, and
 * captures the text the user confirms. The constructor stores the title, message, help id, initial
 * text (null becomes "") and extra proposal names (null becomes an empty list). createDialogArea
 * builds the message label and a single-line source viewer whose proposal provider rebuilds its
 * list from getVariables on every request. The initial text is then loaded in
 * createButtonsForButtonBar, which JFace calls after the dialog area exists. buttonPressed copies
 * the text into value on OK or clears it on other buttons, and open disposes the viewer once the
 * blocking dialog returns.
 */
package com.cyderex.bpm.ui.dialogs;

import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.commons.mf.ui.editors.script.assistant.IProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.TextProposal;
import com.cyderex.commons.mf.ui.viewers.AbstractTextViewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class CompositeMessageDialog extends TrayDialog {
	/**
	 * Shown under the bare variable name; the existing note below describes what gets inserted.
	 */
	private static final class ParameterProposal extends TextProposal {

		public ParameterProposal(String varName, String descr, Image image) {
			// The name is inserted wrapped as "${name}", with the caret after the closing brace.
			super(varName, new StringBuilder("${").append(varName).append("}").toString(), descr, image);
		}

	}

	private String title;

	private String message;

	/**
	 * Before closing this holds the initial text; after a button press it holds the confirmed
	 * script on OK and null on any other button.
	 */
	private String value = "";

	private Button okButton;

	private AbstractTextViewer scriptViewer;

	/**
	 * Extra variable names offered after the built-in ones; never null after construction.
	 */
	private List<String> proposals;

	/**
	 * When true, activityName and activityId are offered alongside processName and processId.
	 */
	private boolean showActivityNameProposals;
	
	private final String helpId;

	public CompositeMessageDialog(Shell parentShell, String dialogTitle,
			String dialogMessage, String initialValue, List<String> proposals,
			boolean showActivityNameProposals, String helpId) {
		super(parentShell);
		this.helpId = helpId;
		this.proposals = proposals;
		if (proposals == null) {
			this.proposals = new ArrayList<String>();
		}
		// Adds resizing to the inherited shell style.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		title = dialogTitle;
		message = dialogMessage;
		value = StringUtils.defaultString(initialValue);
		this.showActivityNameProposals = showActivityNameProposals;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		// The text must be read before super.buttonPressed, because OK closes the dialog and
		// disposes the viewer's widgets.
		if (buttonId == IDialogConstants.OK_ID) {
			value = scriptViewer.getScript();
		} else {
			value = null;
		}
		super.buttonPressed(buttonId);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#open()
	 */
	@Override
	public int open() {
		// Dialogs block on open by default, so the viewer is disposed only after the user has
		// closed the window and value is already set.
		int result = super.open();
		scriptViewer.dispose();
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets
	 * .Shell)
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse
	 * .swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// Neither button is created as the default button.
		okButton = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		// The viewer was created in createDialogArea, which runs earlier, so setting focus and the
		// initial script here is safe to order this way.
		scriptViewer.setFocus();
		if (value != null) {
			scriptViewer.setScript(value);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets
	 * .Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		composite.setLayout(layout);
		Composite centerComposite = new Composite(composite, SWT.NONE);
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		centerComposite.setLayout(layout);
		centerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		if (message != null) {
			Label label = new Label(centerComposite, SWT.WRAP);
			label.setText(message);

			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			// A 180-character width hint makes the dialog open wide and lets longer messages wrap
			// within that width.
			data.widthHint = convertWidthInCharsToPixels(180);
			label.setLayoutData(data);
			label.setFont(parent.getFont());
		}
		scriptViewer = new AbstractTextViewer(true) {
			@Override
			protected TextViewer createTextViewer(Composite parent) {
				// No vertical ruler and a single line of text, so the value cannot contain line
				// breaks entered in the viewer.
				return new SourceViewer(parent, null, SWT.SINGLE);
			}
			
			@Override
			protected IProposalProvider getProposalProvider() {
				return new IProposalProvider() {
					// Additions are ignored; the list always comes from getVariables.
					public void addTextProposal(TextProposal proposal) {}
					public List<TextProposal> getTextProposals() {
						List<TextProposal> vars = 
							new ArrayList<TextProposal>();
						vars.addAll(CompositeMessageDialog.this.getVariables());
						Collections.sort(vars);
						return vars;
					}
					public void sortProposals() {
						//Not used
					}
				};
			}
		};
		Composite scriptComp = scriptViewer.createControl(centerComposite,
				SWT.BORDER);
		// Fills horizontally but does not grab extra vertical space, keeping the field one line
		// high when resized.
		scriptComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		applyDialogFont(composite);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, helpId);
		
		return composite;
	}

	private List<TextProposal> getVariables() {
		return getVariables(showActivityNameProposals, proposals);
	}

	/**
	 * Static so other code can build the same proposal list without a dialog. For example,
	 * showActivityNameProposals false and proposals ["orderId"] yields processName, processId and
	 * orderId, then sorted by TextProposal's ordering. Names are not de-duplicated, so a proposal
	 * named "processId" appears twice.
	 */
	public static final List<TextProposal> getVariables(
			boolean showActivityNameProposals, List<String> proposals) {
		List<TextProposal> result = new ArrayList<TextProposal>();

		TextProposal varProposal = new ParameterProposal("processName", null,
				BPMImages.get(BPMImages.Key.PARAMETER));
		result.add(varProposal);

		varProposal = new ParameterProposal("processId", null, BPMImages
				.get(BPMImages.Key.PARAMETER));
		result.add(varProposal);

		if (showActivityNameProposals) {
			varProposal = new ParameterProposal("activityName", null, BPMImages
					.get(BPMImages.Key.PARAMETER));
			result.add(varProposal);

			varProposal = new ParameterProposal("activityId", null, BPMImages
					.get(BPMImages.Key.PARAMETER));
			result.add(varProposal);
		}
		// A null list yields only the built-in names.
		if (proposals != null) {
			for (String proposal : proposals) {
				varProposal = new ParameterProposal(proposal, null, BPMImages
						.get(BPMImages.Key.PARAMETER));
				result.add(varProposal);
			}
		}
		Collections.sort(result);
		return result;
	}

	protected Button getOkButton() {
		return okButton;
	}

	public String getValue() {
		return value;
	}

}
