/*
 * Builds a field-editor page that holds two identical sets of proxy editors, each on its own card
 * of a stack. FieldEditorPreferencePage calls createFieldEditors before initialize, and that order
 * matters because refreshFields needs the card helper and the parts' parents that creation sets
 * up. After values load, and again on every editor value change, refreshFields shows card 0 or
 * card 1 depending on whether Engine has a current configuration. It then enables or disables each
 * part's fields from its checkboxes. Both parts register their editors on this same page, which
 * acts as the shared property-change listener.
 */
package com.cyderex.commons.startup.preferences;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.ui.dialogs.StackLayoutHelper;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

@Deprecated
public final class StartupPreferencePage extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage {

    /**
     * Keeps the owning page and the composite passed to create; create must run before
     * refreshFields, because until then parent is null and is passed on as null.
     */
    private static abstract class AbstractPart {

	private final StartupPreferencePage startupPreferencePage;
	private Composite parent;

	AbstractPart(StartupPreferencePage startupPreferencePage) {
	    this.startupPreferencePage = Preconditions
		    .checkNotNull(startupPreferencePage);
	}

	public final void create(Composite parent) {
	    this.parent = Preconditions.checkNotNull(parent);
	    createFieldEditors(parent, startupPreferencePage);
	}

	abstract void createFieldEditors(Composite parent,
		StartupPreferencePage startupPreferencePage);

	public void refreshFields() {
	    refreshFields(parent, startupPreferencePage);
	}

	abstract void refreshFields(Composite parent,
		StartupPreferencePage startupPreferencePage);

	/**
	 * The span of 2 lets the heading fill a whole row of a label-plus-text grid instead of taking
	 * one cell.
	 */
	protected static void createSectionLabel(String text, Composite parent) {
	    Label label = new Label(parent, SWT.LEFT);
	    label.setFont(label.getParent().getFont());
	    label.setText(text);
	    GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
	    gd.horizontalSpan = 2;
	    label.setLayoutData(gd);
	}
    }

    /**
     * Two checkboxes gate four text fields: "Use Proxy" gates IP, port and the authentication box,
     * and both checkboxes together gate username and password.
     */
    private static final class ProxyPart extends AbstractPart {

	private BooleanFieldEditor useProxyField;
	private StringFieldEditor proxyIPField;
	private StringFieldEditor proxyPortField;
	private BooleanFieldEditor authProxyField;
	private StringFieldEditor usernameField;
	private StringFieldEditor passwordField;

	ProxyPart(StartupPreferencePage startupPreferencePage) {
	    super(startupPreferencePage);
	}

	@Override
	public void createFieldEditors(Composite parent,
		StartupPreferencePage startupPreferencePage) {
	    createSectionLabel("Proxy:", parent);
	    useProxyField = new BooleanFieldEditor(StartupPreferenceConstants.USE_PROXY, "Use Proxy", parent);
	    startupPreferencePage.addField(useProxyField);
	    // With the page as listener, ticking the box calls the page's propertyChange, which
	    // refreshes the enabled state at once.
	    useProxyField.setPropertyChangeListener(startupPreferencePage);

	    proxyIPField = new StringFieldEditor(StartupPreferenceConstants.PROXY_IP, "IP:", parent);
	    startupPreferencePage.addField(proxyIPField);
	    proxyPortField = new StringFieldEditor(StartupPreferenceConstants.PROXY_PORT, "Port:", parent);
	    startupPreferencePage.addField(proxyPortField);

	    authProxyField = new BooleanFieldEditor(StartupPreferenceConstants.USE_PROXY_AUTHENTICATION,
		    "Authentication", parent);
	    startupPreferencePage.addField(authProxyField);
	    authProxyField.setPropertyChangeListener(startupPreferencePage);

	    usernameField = new StringFieldEditor(StartupPreferenceConstants.PROXY_USERNAME, "Username:",
		    parent);
	    startupPreferencePage.addField(usernameField);
	    passwordField = new StringFieldEditor(StartupPreferenceConstants.PROXY_PASSWORD, "Password:",
		    parent);
	    startupPreferencePage.addField(passwordField);
	}

	/**
	 * Example: use proxy off and authentication on leaves IP, port, authentication, username and
	 * password all disabled; with both boxes on, every field is enabled.
	 */
	@Override
	void refreshFields(Composite parent,
		StartupPreferencePage startupPreferencePage) {
	    boolean useProxy = useProxyField.getBooleanValue();
	    proxyIPField.setEnabled(useProxy, parent);
	    proxyPortField.setEnabled(useProxy, parent);
	    authProxyField.setEnabled(useProxy, parent);
	    boolean authProxy = authProxyField.getBooleanValue();
	    usernameField.setEnabled(authProxy && useProxy, parent);
	    passwordField.setEnabled(authProxy && useProxy, parent);
	}
    }

    /**
     * One part per card, in the same order as the cards passed to the stack helper.
     */
    private final ProxyPart licenseServerProxyPart = new ProxyPart(this);
    private final ProxyPart onlineLicenseServerProxyPart = new ProxyPart(this);
    private StackLayoutHelper layoutHelper;

    public StartupPreferencePage() {
	super(GRID);
	setPreferenceStore(WRUIStartupPlugin.getDefault().getPreferenceStore());
    }

    @Override
    protected void createFieldEditors() {
	// The cast relies on GRID style giving the field-editor parent a GridLayout.
	GridLayout parentGridLayout = (GridLayout) getFieldEditorParent().getLayout();

	Composite parent=new Composite(getFieldEditorParent(), SWT.NONE);
	parent.setFont(parent.getParent().getFont());
	GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING)
		.grab(true, false).span(2, 1).applyTo(parent);

	Composite licenseServerCard = new Composite(parent, SWT.NONE);
	licenseServerCard.setFont(licenseServerCard.getParent().getFont());
	GridDataFactory.fillDefaults().grab(true, true).applyTo(parent);
	// Copying the page's grid lets the editors inside the card line up in the same columns they
	// would have on the page itself.
	licenseServerCard.setLayout(GridLayoutFactory.copyLayout(parentGridLayout));

	licenseServerProxyPart.create(licenseServerCard);

	Composite onlineLicenseServerCard = new Composite(parent, SWT.NONE);
	onlineLicenseServerCard.setFont(onlineLicenseServerCard.getParent().getFont());
	GridDataFactory.fillDefaults().grab(true, true).applyTo(parent);
	onlineLicenseServerCard.setLayout(GridLayoutFactory.copyLayout(parentGridLayout));

	onlineLicenseServerProxyPart.create(onlineLicenseServerCard);

	// Array position is the card index used by refreshFields: 0 is the license-server card and 1
	// is the online license-server card.
	layoutHelper = new StackLayoutHelper(new Composite[] {
		licenseServerCard, onlineLicenseServerCard });
	

	// The help id resolves to "com.cyderex.ide.ui.StartupPreferencePage".
	PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.cyderex.ide.ui."+getClass().getSimpleName());	
    }

    /**
     * Nothing to do here, because the constructor already binds the preference store.
     */
    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    protected void initialize() {
	// super.initialize loads stored values into the editors first, so the checkbox values that
	// refreshFields reads reflect the saved settings.
	super.initialize();
	refreshFields();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
	// Reacts only to value changes and ignores the other events the editors send.
	if (event.getProperty().equals(FieldEditor.VALUE)) {
	    refreshFields();
	}
    }

    private void refreshFields() {
	// A non-null configuration selects card 0 and null selects card 1; both parts are refreshed
	// whichever card is visible.
	Configuration conf = Engine.getCurrentConfiguration();
	if (conf != null) {
	    layoutHelper.turnCard(0);
	} else {
	    layoutHelper.turnCard(1);
	}
	licenseServerProxyPart.refreshFields();
	onlineLicenseServerProxyPart.refreshFields();
    }
}
