/*
 * Shows a notification popup near the bottom-right corner of its parent shell or of the display,
 * with caller-supplied FormText markup as its body. Unlike a plain PopupDialog, it does not close
 * when it loses focus, and it has a close button in the title row. A link in the body whose href
 * equals LAUNCH_UPDATE starts a p2 update; any other href is opened in the external web browser.
 * launchUpdate can also be called on its own. It finds the product's units in the running profile,
 * resolves an UpdateOperation synchronously and passes it to the update wizard. If resolution
 * fails, it logs a warning instead.
 */
package com.cyderex.commons.startup.commons.dialogs;

import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.WRUIStartupImages;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.net.URL;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;

/**
 * A notification popup shown in the lower right corner of the parent shell (or of the display).
 */
public final class CydeRexUpgradePopup extends PopupDialog {

	/**
	 * Gap in pixels between the popup and the bottom-right corner it is placed against.
	 */
	private static final int POPUP_OFFSET = 20;
	/**
	 * Href value that a link in the description can use to start launchUpdate instead of opening a
	 * browser.
	 */
	private static final String LAUNCH_UPDATE = "cyderex:launchUpdate";
	private final String fTitle;
	private final String fDescription;
	
	public CydeRexUpgradePopup(Shell parent, String title,
			String description) {
		super(parent, SWT.RESIZE, false, true, true, false, false, title,  null);
		fTitle = title;
		// Wrapped in a form root so FormText can parse it. Callers pass raw markup, so any < or &
		// that is not part of a tag must already be escaped.
		fDescription="<form><p>"+description+"</p></form>"; 
	}

	/**
	 * Returns the wrapped form markup, not the string passed to the constructor.
	 */
	public final String getDescription(){
		return fDescription;
	}

	private Composite dialogArea;

	@Override
	protected Control createDialogArea(Composite parent) {
		dialogArea = new Composite(parent, SWT.NONE);
		dialogArea.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		dialogArea.setLayout(layout);
		try {
			FormText label = new FormText(dialogArea, SWT.WRAP);
			label.setFont(parent.getFont());
			label.setText(fDescription, true, true);
			label.marginHeight = 2;
			label.marginWidth = 0;
			label.setBackground(null);
			label.setLayoutData(new GridData(GridData.FILL_BOTH));
			// Any failure while handling a link is logged, including a missing href or one that is
			// not a valid URL.
			label.addHyperlinkListener(new HyperlinkAdapter() {

			@Override
			public void linkActivated(HyperlinkEvent e) {
				try {
					String href = e.getHref().toString();
					if(LAUNCH_UPDATE.equals(href)){
						launchUpdate();
					}else{
						URL url = new URL(href);
						IWorkbenchBrowserSupport browserSupport = PlatformUI
								.getWorkbench().getBrowserSupport();
						IWebBrowser browser = browserSupport.getExternalBrowser();
						browser.openURL(url);
					}
				} catch (Throwable exception) {
					Logs.logError(exception, WRUIStartupPlugin.getDefault()
							.getBundle());
				}
			}
				
			});
		} catch (Throwable t) {
			Logs.logError(t, WRUIStartupPlugin.getDefault().getBundle());
		}

		return dialogArea;
	}
	
	/**
	 * Builds an update for the installable units with ids "cyderex" and
	 * "com.cyderex.ide.feature.group" in the running profile.
	 */
	public static void launchUpdate() {
		ProvisioningUI ui = ProvisioningUI.getDefaultUI();
		ProvisioningSession session = ui.getSession();
		IProvisioningAgent agent = session.getProvisioningAgent();
		IProfile profile = ((IProfileRegistry) agent
				.getService(IProfileRegistry.SERVICE_NAME))
				.getProfile(IProfileRegistry.SELF);
		// Both queries run against the running (SELF) profile, and either one may match nothing.
		IQueryResult<IInstallableUnit> query = profile.query(
				QueryUtil.createIUQuery("cyderex"),
				null);
		IQueryResult<IInstallableUnit> qfg = profile.query(
				QueryUtil.createIUQuery("com.cyderex.ide.feature.group"),
				null);
		// The hash set merges both results, so a unit matched by both ids appears once. If neither
		// id is installed, the operation is built over an empty set.
		Set<IInstallableUnit> ius = Sets.newHashSet();
		ius.addAll(query.toUnmodifiableSet());
		ius.addAll(qfg.toUnmodifiableSet());
		UpdateOperation updateOp = new UpdateOperation(session, ius);
		// resolveModal blocks the calling thread until the update is resolved, and no progress is
		// reported.
		IStatus status = updateOp.resolveModal(new NullProgressMonitor());
		if (status.isOK()) {
			// Passing false keeps the wizard's selection page, and null passes no repository
			// loading job.
			ProvisioningUI.getDefaultUI().openUpdateWizard(false, updateOp, null);
		} else {
			// When the status is not OK, no wizard opens and the status message and exception are
			// logged as a warning.
			Logs.logWarning(status.getException(), status.getMessage(),
					WRUIStartupPlugin.getDefault().getBundle());
		}
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(fTitle);
		// Keep the popup open when the shell is deactivated
		Listener[] listeners = shell.getListeners(SWT.Deactivate);
		for(Listener l : listeners){
			// Only Deactivate listeners whose class is declared inside PopupDialog are removed;
			// listeners added by any other class stay attached.
			if(l.getClass().getEnclosingClass()==PopupDialog.class){
				shell.removeListener(SWT.Deactivate, l);
			}
		}
		// Stores this popup on its shell under the class name, so code that holds only the shell
		// can reach the dialog.
		shell.setData(CydeRexUpgradePopup.class.getName(), this);
	}
	
	@Override
	protected Point getInitialLocation(Point initialSize) {
		final Point location;
		Shell shell = getParentShell();
		final Point pt;
		if (shell != null) {
			pt = shell.getSize();
			location = shell.getLocation();
		} else {
			final Rectangle displayBounds = 
				getShell().getDisplay().getBounds();
			pt = new Point(displayBounds.width, displayBounds.height);
			location = new Point(0, 0);
		}
		// For example, with no parent, a 1920 x 1080 display and a 400 x 120 popup, the location
		// is (1920 - 400 - 20, 1080 - 120 - 20) = (1500, 940).
		return new Point(pt.x - initialSize.x + location.x - POPUP_OFFSET, pt.y
				- initialSize.y + location.y - POPUP_OFFSET);
	}

	@Override
	protected Control createTitleMenuArea(Composite parent) {
		Composite titleComposite = (Composite) super
				.createTitleMenuArea(parent);
		ToolBar toolBar = new ToolBar(titleComposite, SWT.FLAT);
		ToolItem closeItem = new ToolItem(toolBar, SWT.PUSH, 0);
		GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER)
				.applyTo(toolBar);
		closeItem.setImage(WRUIStartupImages.get(WRUIStartupImages.Key.CLOSE));
		closeItem.setHotImage(WRUIStartupImages.get(WRUIStartupImages.Key.CLOSE_HOT));
		// The popup closes when the close item is selected or when the mouse is pressed anywhere
		// on its toolbar.
		closeItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				close();
			}
		});
		toolBar.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				close();
			}
		});
		return titleComposite;
	}
	
	@Override
	protected Control createTitleControl(Composite parent) {
		Control titleControl = super.createTitleControl(parent);
		Object data = titleControl.getLayoutData();
		// One grid column for the title leaves room for the close toolbar in the same row.
		if (data instanceof GridData) {
			((GridData) data).horizontalSpan = 1;
		}
		return titleControl;
	}

}
