/*
 * Presents a wizard page for manual activation: the user opens the activation page in a browser,
 * copies a request code shown here, and pastes back the activation code that page returns.
 * createControl builds the widgets once, and each time the page becomes visible, setVisible asks
 * the current server handler for a fresh request code to fill the read-only area. active() then
 * turns the pasted text into an activation file, so it needs createControl to have run first.
 */
package com.cyderex.commons.startup.internal.wizards;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.commons.dialogs.BrowserDialog;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.commons.startup.internal.data.ActivationFileSavingResult;
import com.cyderex.commons.startup.internal.data.SerializedActionObject;
import com.cyderex.commons.startup.internal.server.ServerHandler;
import com.cyderex.commons.startup.internal.server.ServerHandlerFactory;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class CRMServerManualActivationWizardPage extends AbstractActivationWizardPage {


    /**
     * Read-only area for the request code; filled by generateNewRequestCode, not by createControl.
     */
    private Text srcText;
    /**
     * Editable area where the user pastes the activation code; read only by active().
     */
    private Text tgxText;

	protected CRMServerManualActivationWizardPage(String newTitle, String description, Map<String, Object> wizardContext) {
		super(newTitle, description, wizardContext);
	}

	// Method to create the SWT Content
	@Override
	public void createControl(Composite parent) {
		final Configuration conf = getConfiguration();
		Label label = null;
		GridData gd = null;

		initializeDialogUnits(parent);

		//MainComposite
		Composite mainComp = DialogUtils.createComposite(parent, SWT.NONE);
		mainComp.setLayout(new GridLayout());
		mainComp.setLayoutData(new GridData(GridData.FILL_BOTH));

		//Description
		Group browserGroup = DialogUtils.createGroup(mainComp, "", SWT.NONE);
		// Three columns: the instruction label and the link span all of them, while each "Name:"
		// or "Serial:" label takes one column and its text field the remaining two.
		GridLayout browserGroup_gl = new GridLayout(3, false);
		browserGroup.setLayout(browserGroup_gl);
		browserGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		label = DialogUtils.createLabel(browserGroup, "Point your browser to the following URL, " +
				"and insert your name and serial number in the product activation page.", SWT.NONE);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = browserGroup_gl.numColumns;
		label.setLayoutData(gd);

		// Set URL
		Hyperlink link = new Hyperlink(browserGroup, SWT.NO_FOCUS);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = browserGroup_gl.numColumns;
		link.setLayoutData(gd);
		link.setText(ServerHandlerFactory.MANUAL_ACTIVATION_LOCATION);
		link.setUnderlined(true);
		link.setForeground(link.getDisplay().getSystemColor(SWT.COLOR_BLUE));
		link.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				// Opens the activation location in a browser dialog of 600 by 450 pixels, parented
				// to the link's shell.
				BrowserDialog.openBrowserDialog(link.getShell(),
						ServerHandlerFactory.MANUAL_ACTIVATION_LOCATION, 600, 450);
			}
		});

		// SET USER
		label = DialogUtils.createLabel(browserGroup, "Name:", SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		Text userText = DialogUtils.createText(browserGroup);
		userText.setEditable(false);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = browserGroup_gl.numColumns - 1;
		userText.setLayoutData(gd);
		// Filled from the configuration and not editable, so the user can copy the value into the
		// activation page but not change it here.
		userText.setText(conf.getUser());

		// SET SERIAL
		label = DialogUtils.createLabel(browserGroup, "Serial:", SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		Text serialText = DialogUtils.createText(browserGroup);
		serialText.setEditable(false);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = browserGroup_gl.numColumns - 1;
		serialText.setLayoutData(gd);
		serialText.setText(conf.getSerial());

		// REQUEST CODE
		Group srcGroup = DialogUtils.createGroup(mainComp, "", SWT.NONE);
		srcGroup.setLayout(new GridLayout());
		srcGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		Text infoLabel = DialogUtils.createTextArea(srcGroup, SWT.READ_ONLY|SWT.WRAP);
		// Takes the parent's background so the wrapping read-only text area looks like a plain
		// label.
		infoLabel.setBackground(infoLabel.getParent().getBackground());
		infoLabel.setText("Copy the following Request Code and paste it in the product activation page.");
		infoLabel.setLayoutData(new GridData(GridData.FILL_BOTH));

		srcText = DialogUtils.createTextArea(srcGroup, SWT.BORDER|SWT.WRAP);
		srcText.setEditable(false);
		// Reselecting everything after each mouse or key release means one copy always takes the
		// whole request code.
		setAlwaysSelectedAll(srcText);
		
		gd = new GridData(GridData.FILL_BOTH);
		// Height of five text lines, measured with the parent's font.
		gd.heightHint = DialogUtils.convertHeightInCharsToPixels(parent, 5);
		srcText.setLayoutData(gd);

		// .TGX CODE
		Group tgxGroup = DialogUtils.createGroup(mainComp, "", SWT.NONE);
		tgxGroup.setLayout(new GridLayout());
		tgxGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		label = DialogUtils.createLabel(tgxGroup, "Paste here the Activation Code obtained from the product activation page.", SWT.NONE);
		label.setLayoutData(new GridData(GridData.FILL_BOTH));
		tgxText = DialogUtils.createTextArea(tgxGroup, SWT.BORDER|SWT.WRAP);
		gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = DialogUtils.convertHeightInCharsToPixels(parent, 5);
		tgxText.setLayoutData(gd);

		// The page starts complete and nothing here checks the pasted text; the only check is when
		// active() writes the activation file.
		setPageComplete(true);
		setErrorMessage(null);
		setMessage(null);
		setControl(mainComp);
	}
	
	private void setAlwaysSelectedAll(final Text txt){
		txt.addMouseListener(new MouseAdapter(){
			public void mouseUp(MouseEvent e) {
				txt.selectAll();
			}
		});
		txt.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				txt.selectAll();
			}
		});
	}

	public boolean active() {
		final Configuration conf = getConfiguration();
		boolean activated = false;

		// The pasted text is handed to the configuration as typed, without trimming.
		final String scrambledCode = tgxText.getText();
		ActivationFileSavingResult activationFileSavingResult =  conf.writeActivationFile(new SerializedActionObject(scrambledCode));
		// A null saving result means the file was written and activation succeeded; any other
		// result has a type whose label becomes the page's error message, unless that label is
		// null or empty, in which case false is returned with no message.
		if (activationFileSavingResult == null) {
			activated = true;
		} else {
			String errorMsg = activationFileSavingResult.getType().getLabel();
			if(errorMsg != null && !errorMsg.equals("")){
				setErrorMessage(errorMsg);
			}
		} 
		

		return activated; 
	}

	private void generateNewRequestCode() {
		Configuration conf = getConfiguration();

		ServerHandler serverHandler = (ServerHandler) getServerHandler();

		// The installed handler must return a String array with at least two entries here; only
		// the second entry is displayed.
		String[] requestCodes = (String[]) serverHandler.generateRequestCode(conf, null);
		String criptedRq = requestCodes[1];
		srcText.setText(criptedRq);
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Generating before super.setVisible puts the code in place before the page appears,
			// and a new one is made every time the page is shown again.
			generateNewRequestCode();
		}
		super.setVisible(visible);
	}

}
