/*
 * Builds the offline activation page, where the user copies a generated request code out and
 * pastes an activation code back in. Each time the page is shown, setVisible switches the
 * configuration to offline mode, installs a new WR8CRMServerHandler and fills srcText with a
 * freshly encoded activation request. When Next is pressed, aboutToNextPressed runs the superclass
 * check first and only then active(), which wraps the tgxText contents and hands them to the
 * configuration to be written as the activation file. The two text fields are the state shared
 * between widget creation and these later calls, so createControl must have run before the page is
 * shown or advanced.
 */
package com.cyderex.commons.startup.internal.wizards;

import com.google.common.base.Throwables;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.dialogs.AbstractStartupWizardEndingPagePart;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.commons.startup.internal.data.ActivationFileSavingResult;
import com.cyderex.commons.startup.internal.data.SerializedActionObject;
import com.cyderex.commons.startup.internal.helpers.PropertyHelper;
import com.cyderex.commons.startup.internal.server.ServerHandlerFactory;
import com.cyderex.commons.startup.internal.server.WR8CRMServerHandler;
import com.cyderex.services.licensing.client.ActivationRequest;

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

final class WR8CRMServerManualActivationWizardPage extends AbstractActivationWizardPage {
	
	/**
	 * Read-only area holding the encoded request code, filled by generateAndShowNewRequestCode; it
	 * exists only after createControl has built it.
	 */
	private Text srcText;
	
	/**
	 * Editable area where the user pastes the activation code; active() reads its raw text with no
	 * trimming or checking in this class.
	 */
	private Text tgxText;
	
	protected WR8CRMServerManualActivationWizardPage(String newTitle,
			String description, Map<String, Object> wizardContext) {
		super(newTitle, description, wizardContext);
	}

	/*
	 * (non-Javadoc) Method declared on IDialogPage.
	 */
	public void createControl(Composite parent) {
		// Read before any widget is built because the serial field below is filled from it.
		final CredentialsInfo credentialsInfo = getConfiguration()
				.getCredentialsInfo();
		initializeDialogUnits(parent);
		final Composite mainComp = DialogUtils.createComposite(parent, SWT.NONE);
		mainComp.setLayout(new GridLayout());
		mainComp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL));
		Label label = null;
		GridData gd = null;

		// Three-column grid: the instruction label and the link span all three columns, while the
		// Serial row puts its label in the first column and its text in the remaining two.
		final Group browserGroup = DialogUtils.createGroup(mainComp, "", SWT.NONE);
		final GridLayout browserLayout = new GridLayout(3, false);
		browserGroup.setLayout(browserLayout);
		browserGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL));

		label = DialogUtils.createLabel(browserGroup, "Point your browser to the following URL, and insert your name and serial number in the product activation page.",
						SWT.NONE);

		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		gd.horizontalSpan = browserLayout.numColumns;
		label.setLayoutData(gd);

		final Hyperlink link = new Hyperlink(browserGroup, SWT.NO_FOCUS);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		gd.horizontalSpan = browserLayout.numColumns;
		link.setLayoutData(gd);
		link.setText(ServerHandlerFactory.MANUAL_ACTIVATION_LOCATION);
		link.setUnderlined(true);
		link.setForeground(link.getDisplay().getSystemColor(SWT.COLOR_BLUE));
		// Activating the link delegates to
		// AbstractStartupWizardEndingPagePart.performManualActivation, passing the link's shell as
		// the parent.
		link.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				AbstractStartupWizardEndingPagePart.performManualActivation(link.getShell());
			}
		});
		

		label = DialogUtils.createLabel(browserGroup, "Serial:", SWT.NONE);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL);
		final Text serialText = DialogUtils.createText(browserGroup);
		// Shown read-only so the serial can be copied into the activation page but not changed
		// here.
		serialText.setEditable(false);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		// numColumns - 1 gives 3 - 1 = 2 columns, so the text fills the rest of the row next to
		// the Serial label.
		gd.horizontalSpan = browserLayout.numColumns - 1;
		serialText.setLayoutData(gd);
		serialText.setText(credentialsInfo.serial);
		
		Group srcGroup = DialogUtils.createGroup(mainComp, "", SWT.NONE);
		srcGroup.setLayout(new GridLayout());
		srcGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL));
		
		
		final Text infoLabel = DialogUtils.createTextArea(srcGroup, SWT.READ_ONLY | SWT.WRAP);
		// A read-only wrapping text area given the parent's background so it looks like a label
		// but can wrap the long instruction.
		infoLabel.setBackground(infoLabel.getParent().getBackground());
		infoLabel.setText("Copy the following Request Code and paste it in the product activation page.");
		infoLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		
		srcText = DialogUtils.createTextArea(srcGroup, SWT.WRAP | SWT.BORDER);
		srcText.setEditable(false);
		// Keeps the whole request code selected after every click or key release, so a partial
		// selection is not copied by mistake.
		setAlwaysSelectedAll(srcText);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
		// Gives each code area room for about five lines of text before the grid hands out extra
		// space.
		gd.heightHint = DialogUtils.convertHeightInCharsToPixels(parent, 5);
		srcText.setLayoutData(gd);

		Group tgxGroup = DialogUtils.createGroup(mainComp, "", SWT.NONE);
		tgxGroup.setLayout(new GridLayout());
		tgxGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL));
		
		label = DialogUtils.createLabel(tgxGroup, "Paste here the Activation Code obtained from the product activation page.", SWT.NONE);
		label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL|GridData.VERTICAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		
		tgxText = DialogUtils.createTextArea(tgxGroup, SWT.WRAP | SWT.BORDER);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
		gd.heightHint = DialogUtils.convertHeightInCharsToPixels(parent, 5);
		tgxText.setLayoutData(gd);
		
		// The page starts complete so Next is enabled at once; an empty or bad activation code is
		// only rejected when active() runs on Next.
		setPageComplete(true);
		setErrorMessage(null);
		setMessage(null);
		setControl(mainComp);
	}

	private void setAlwaysSelectedAll(final Text txt) {
		txt.addMouseListener(new MouseAdapter() {

			@Override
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
	
	@Override
	public boolean aboutToNextPressed() {
		// The && short-circuits, so the activation file is written only when the superclass check
		// passes; a false from either side blocks the move to the next page.
		if(super.aboutToNextPressed() && active()) {
			return true;
		}
		return false;
	}

	/*
	 * Activates the system with the given scrambled code
	 */
	public boolean active() {
		// Returns true only when writeActivationFile returns null, which this code treats as
		// success; any non-null result is a failure whose type label becomes the page error
		// message if it is non-empty, and false is returned even when that label is null or empty.
		final Configuration conf = getConfiguration();
		final String scrambledCode = tgxText.getText();
		SerializedActionObject serializedActionObject = new SerializedActionObject(
				scrambledCode);
		final ActivationFileSavingResult activationFileSavingResult = conf
				.writeActivationFile(serializedActionObject);
		if (activationFileSavingResult == null) {
			return true;
		}
		final String errorMsg = activationFileSavingResult.getType().getLabel();
		if (errorMsg != null && !errorMsg.equals("")) {
			setErrorMessage(errorMsg);
		}
		return false;
	}

	private void generateAndShowNewRequestCode(WR8CRMServerHandler serverHandler) {
		Configuration conf = getConfiguration();
		String requestText;
		try {
			// Any exception while building or encoding the request is logged and its stack trace
			// is written into the request area instead, so the user sees the failure text where
			// the code would be.
			ActivationRequest request = serverHandler.createActivationRequest(conf);
			requestText = request.toEncodedString();
		} catch (Exception e) {
			e.printStackTrace();
			Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());
			requestText = new StringBuilder("Internal error occurred\n\n").append(Throwables.getStackTraceAsString(e)).toString(); 
		}
		srcText.setText(requestText);
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			Configuration conf = getConfiguration();
			// Runs on every show, so going back and then forward again replaces the handler and
			// regenerates the request code shown.
			conf.resetWorkingMode();
			PropertyHelper.INSTANCE.setWorkingMode(Configuration.WorkingMode.Offline);
			// The handler is stored on the page through setServerHandler, where the approval page
			// later reaches it via getServerHandler; the returned value is cast back to
			// WR8CRMServerHandler to build the request code.
			WR8CRMServerHandler serverHandler = (WR8CRMServerHandler) setServerHandler(WR8CRMServerHandler.build());
			generateAndShowNewRequestCode(serverHandler);
		}
		// Called after the request code is set, so the area is already filled when the page
		// appears.
		super.setVisible(visible);
	}

}
