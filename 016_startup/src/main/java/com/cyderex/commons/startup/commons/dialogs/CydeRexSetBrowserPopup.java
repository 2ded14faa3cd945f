/*
 * Shows a small resizable popup near the bottom-right corner of the parent shell, or of the whole
 * display when there is no parent. Its body is caller-supplied FormText markup, and its title row
 * has a close button. Releasing the mouse over the body opens a message dialog with steps for
 * setting up a web browser in the workbench. Clicking the link in that dialog opens the Web
 * Browser preference page. The widgets are built in the PopupDialog callbacks, so the fields set
 * in the constructor are read only once open() runs.
 */
package com.cyderex.commons.startup.commons.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.startup.WRUIStartupImages;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.widgets.FormText;

public class CydeRexSetBrowserPopup extends PopupDialog {

	/**
	 * Gap in pixels between the popup and the bottom-right corner of the area it is placed
	 * against.
	 */
	private static final int POPUP_OFFSET = 20;
	private final String fTitle;
	private final String fDescription;
	/**
	 * Kept so that the instructions dialog opened from the body uses the same parent shell as this
	 * popup.
	 */
	private Shell parentShell;

	public CydeRexSetBrowserPopup(Shell parent, String title,
			String description) {
		// PopupDialog arguments: a resizable shell that does not take focus on open and remembers
		// its size and location, with no dialog menu, no persist actions, the given title and no
		// info text.
		super(parent, SWT.RESIZE, false, true, true, false, false, title,  null);
		this.parentShell = parent;
		fTitle = title;
		// FormText parses tags only inside a form root, so the description is wrapped in a single
		// paragraph. It is inserted without escaping, so it must itself be valid FormText markup.
		fDescription="<form><p>"+description+"</p></form>";
	}

	private Composite dialogArea;
	
	@Override
	protected Control createDialogArea(Composite parent) {
		dialogArea = new Composite(parent, SWT.NONE);
		dialogArea.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		dialogArea.setLayout(layout);
		
		// Any failure while building the body, such as markup that does not parse, is logged, and
		// the area is still returned so the popup opens anyway.
		try {
			FormText label = new FormText(parent, SWT.WRAP);
			label.setFont(parent.getFont());
			label.setText(fDescription, true, true);
			label.marginHeight = 2;
			label.marginWidth = 0;
			label.setBackground(null);
			label.setLayoutData(new GridData(GridData.FILL_BOTH));
			// Only mouseUp does anything: pressing and releasing anywhere on the body text opens
			// the instructions dialog.
			label.addMouseListener(new MouseListener() {
				
				@Override
				public void mouseUp(MouseEvent e) {
					// Create message
					String anchor = "CydeRex "+WRUIStartupPlugin.EDITION_ID.label+" -> Preferences -> General -> Web Browser";
					// The anchor text is wrapped in <a> here and compared again in the selection
					// listener, so both places must use the same string.
					String message = "" +
							"Google Chrome is the required Web Browser in order to perform a Generate and Run on Mobile Project.\n" +
							"Follow these steps to configure Google Chrome as default browser for CydeRex "+WRUIStartupPlugin.EDITION_ID.label+":\n\n" +
							"1. Download and Install Google Chrome\n" +
							"2. Select <a>"+anchor+"</a>\n" +
							"3. Press New\n" +
							"4. Locate in the Applications folder the Google Chrome application and select it\n" +
							"5. Write a name for the browser in the Name field\n" +
							"6. Confirm and Apply Changes";
					MessageDialogWithLink dlg = new MessageDialogWithLink(
						parentShell, 
						"Actions Required", 
						message, 
						MessageDialog.NONE, 
						new String[] { "OK" }, 0);
					
					dlg.setSelectionListener(new Listener() {
						@Override
						public void handleEvent(Event event) {
							try {
								// Events whose text is not the anchor are ignored, so only that
								// one link opens the preferences.
								if (!anchor.equals(event.text))
									return;
									// Open the Web Browser preference page
									PreferenceDialog preferenceDialog = PreferencesUtil.createPreferenceDialogOn(Workbenches.getActiveShell(),"org.eclipse.ui.browser.preferencePage",null, null);
									preferenceDialog.open();
								} catch (Exception e) {
								Logs.logError(e,null);
							}
						}	
					});
					dlg.create();
					// The shell exists only after create(), so the fixed 620 x 260 size is set
					// between create() and open().
					dlg.getShell().setSize(620, 260);
					dlg.open();
				}
				
				@Override
				public void mouseDown(MouseEvent e) {
				}
				
				@Override
				public void mouseDoubleClick(MouseEvent e) {
				}
			});
			
			
		} catch (Throwable t) {
			Logs.logError(t, WRUIStartupPlugin.getDefault().getBundle());
		}

		return dialogArea;
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(fTitle);
	}
	
	@Override
	protected Point getInitialLocation(Point initialSize) {
		final Point location;
		Shell shell = getParentShell();
		final Point pt;
		// With no parent shell, the whole display, starting at (0, 0), is the reference area.
		if (shell != null) {
			pt = shell.getSize();
			location = shell.getLocation();
		} else {
			final Rectangle displayBounds = 
				getShell().getDisplay().getBounds();
			pt = new Point(displayBounds.width, displayBounds.height);
			location = new Point(0, 0);
		}
		// Places the popup's bottom-right corner POPUP_OFFSET pixels inside the reference area's
		// bottom-right corner. For example, a parent at (100, 50) sized 800 x 600 with a 300 x 150
		// popup gives x = 800 - 300 + 100 - 20 = 580 and y = 600 - 150 + 50 - 20 = 480.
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
		// on the toolbar.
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
		// Limits the title to one grid column so that it and the close toolbar can share the title
		// row.
		if (data instanceof GridData) {
			((GridData) data).horizontalSpan = 1;
		}
		return titleControl;
	}

}
