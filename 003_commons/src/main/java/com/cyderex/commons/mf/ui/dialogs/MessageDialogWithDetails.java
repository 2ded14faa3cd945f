package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.mf.ui.MFUIPlugin;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * Message dialog with caller-supplied button labels and an optional details list below the
 * message. Dialog bounds are persisted only for the expanded form, that is, while the details list
 * is shown.
 */
public class MessageDialogWithDetails extends IconAndMessageDialog {
	
	private static final String DIALOG_ORIGIN_X = "DIALOG_X_ORIGIN"; //$NON-NLS-1$

	private static final String DIALOG_ORIGIN_Y = "DIALOG_Y_ORIGIN"; //$NON-NLS-1$

	private static final String DIALOG_WIDTH = "DIALOG_WIDTH"; //$NON-NLS-1$

	private static final String DIALOG_HEIGHT = "DIALOG_HEIGHT"; //$NON-NLS-1$
	
    /**
     * Number of list items shown in the details drop down list.
     */
    private static final int LIST_ITEM_COUNT = 10;

    /**
     * Indentation spaces.
     */
    private static final String NESTING_INDENT = "  "; //$NON-NLS-1$

    private String[] buttonLabels;

    private Button[] buttons;

    private final int defaultButtonIndex;
    
    private Button detailsButton;
    
    private boolean detailsButtonStatus;
    
    private String title;

    private Image image;

    private List list;

    private boolean listCreated = false;
    
    private Clipboard clipboard;

    private final boolean shouldShowDetails;

    private final String detailsMsg;    
    
    /**
	 * @param parentShell
	 * @param dialogTitle
	 * @param message
	 * @param dialogImageType
	 * @param shouldShowDetails
	 * @param detailsMsg
	 * @param dialogButtonLabels
	 * @param defaultIndex
	 */
	private MessageDialogWithDetails(Shell parentShell, String dialogTitle, String message,
			int dialogImageType, boolean shouldShowDetails,
			String detailsMsg, String[] dialogButtonLabels, int defaultIndex) {
		super(parentShell);
		this.title = StringUtils.defaultString(dialogTitle);
		this.detailsMsg = StringUtils.defaultString(detailsMsg);
		this.message = StringUtils.defaultString(message);
		this.shouldShowDetails = shouldShowDetails;
		this.buttonLabels = dialogButtonLabels;
		this.defaultButtonIndex = defaultIndex;
		
        switch(dialogImageType) {
        case MessageDialog.ERROR:
            this.image = getErrorImage();
            break;
        case MessageDialog.INFORMATION:
            this.image = getInfoImage();
            break;
        case MessageDialog.QUESTION:
            this.image = getQuestionImage();
            break;
        case MessageDialog.WARNING:
            this.image = getWarningImage();
            break;
        }
		
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}
	
	/**
	 * Returning null turns off JFace's own bounds persistence. Bounds are stored instead by
	 * saveDialogDetailBounds and read back by getInitialLocation and computeDetailBoundSize.
	 */
	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		return null;
	}
	
	protected IDialogSettings getDialogDetailBoundsSettings() {
		// The section is keyed by the runtime class's simple name, so each subclass keeps separate
		// bounds.
		return MFUIPlugin.getDefault().retrieveDialogSettings("DialogBounds_" + this.getClass().getSimpleName()); //$NON-NLS-1$
	}
	
	/**
	 * @see org.eclipse.jface.window.Window#close()
	 */
	@Override
	public boolean close() {
		// Bounds can only be read while the shell exists. The clipboard from the last copy is
		// released here.
		if (getShell()!=null && !getShell().isDisposed()) {
			saveDialogDetailBounds();
		}
		if (clipboard != null) {
            clipboard.dispose();
        }
		return super.close();
	}
	
	private void saveDialogDetailBounds() {
		// The flag is true only while the details list is shown, so the saved size is always that
		// of the expanded dialog.
		if (!detailsButtonStatus) return;
		
		Shell shell = this.getShell();
		
    	IDialogSettings dialogDetailBoundsSettings = this.getDialogDetailBoundsSettings();
    	if(dialogDetailBoundsSettings!=null) {
    		Point location = shell.getLocation();
    		Point size = shell.getSize();
    			// The location is stored relative to the parent shell. Example: dialog at
    			// (500,300) and parent at (100,50) store (400,250), so the dialog keeps its offset
    			// if the parent moves.
    			Shell parentShell = getParentShell();
    			if(parentShell!=null) {
    				Point parentLocation = parentShell.getLocation();
    				location.x-=parentLocation.x;
    				location.y-=parentLocation.y;
    			}
    		int dialogBoundsStrategy = getDialogBoundsStrategy();
            if ((dialogBoundsStrategy & DIALOG_PERSISTLOCATION) != 0) {
    			dialogDetailBoundsSettings.put(DIALOG_ORIGIN_X, location.x);
    			dialogDetailBoundsSettings.put(DIALOG_ORIGIN_Y, location.y);
            }
            if ((dialogBoundsStrategy & DIALOG_PERSISTSIZE) != 0) {
    			dialogDetailBoundsSettings.put(DIALOG_WIDTH, size.x);
    			dialogDetailBoundsSettings.put(DIALOG_HEIGHT, size.y);
            }
    	}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#getInitialLocation(org.eclipse.swt.graphics.Point)
	 */
	@Override
	protected Point getInitialLocation(Point initialSize) {
		Point point = super.getInitialLocation(initialSize);
		
		// The stored location is applied whether the dialog opens collapsed or expanded.
		int dialogBoundsStrategy = getDialogBoundsStrategy();
		if ((dialogBoundsStrategy & DIALOG_PERSISTLOCATION) != 0) {
			IDialogSettings dialogDetailBoundsSettings = this.getDialogDetailBoundsSettings();
			if(dialogDetailBoundsSettings!=null) {
				// getInt throws NumberFormatException when a key was never stored, so the location
				// from super is kept on first use.
				try {
					int x = dialogDetailBoundsSettings.getInt(DIALOG_ORIGIN_X);
					int y = dialogDetailBoundsSettings.getInt(DIALOG_ORIGIN_Y);
					point = new Point(x, y);
						Shell parentShell = getParentShell();
						if(parentShell!=null) {
						Point parentLocation = parentShell.getLocation();
							// Reverses the offset taken in saveDialogDetailBounds.
							point.x+=parentLocation.x;
							point.y+=parentLocation.y;
						}
				} catch (NumberFormatException e) {
					// do nothing
				}
			}
		}
		return point;
	}
	
	/**
	 * 
	 * @param parentShell
	 * @param dialogTitle
	 * @param message
	 * @param dialogImageType
	 * @param dialogButtonLabels
	 * @param defaultIndex
	 * @param showDetails
	 * @param shouldShowDetails
	 * @param detailsMsg
	 * @return the return code of the dialog
	 */
	public static int open(Shell parentShell, final String dialogTitle, final String message,
			int dialogImageType, String[] dialogButtonLabels, int defaultIndex, boolean showDetails, boolean shouldShowDetails, String detailsMsg) {
		MessageDialogWithDetails messageDialog = new MessageDialogWithDetails(parentShell, dialogTitle, message, 
				dialogImageType, shouldShowDetails, detailsMsg, dialogButtonLabels, defaultIndex);
		// Toggling needs the shell and its contents, so create() must run first. Expanding sets
		// the details button label, so showDetails relies on shouldShowDetails being true.
		messageDialog.create();
		if (showDetails)
			messageDialog.toggleDetailsArea();
		return messageDialog.open();
	}
	
    /**
     * Notifies that a button has been pressed.
     * 
     * @param buttonId the id of the button that was pressed (see
     *            <code>IDialogConstants.*_ID</code> constants)
     */
    protected void buttonPressed(int buttonId) {
        // The details button only toggles the list and does not end the dialog. Any other button
        // ends it with its index as the return code, as MessageDialog does.
        if (buttonId == IDialogConstants.DETAILS_ID) {
            toggleDetailsArea();
        } else {
            setReturnCode(buttonId);
            close();
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
     */
    protected void configureShell(Shell shell) {
    	super.configureShell(shell);
        shell.setText(this.title);
    }

    /**
     * This implementation of the <code>Dialog</code> method creates and lays
     * out the buttons defined on it. It maps the occurrence of the
     * <code>IDialogConstants.DETAILS_ID</code> button to the
     * <code>toggleDetailsArea</code> method in order that the details area
     * can be shown or hidden as requested.
     */
    protected void createButtonsForButtonBar(Composite parent) {
    	// Each labelled button gets its array index as id. The details button is kept in
    	// detailsButton, not in this array.
    	this.buttons = new Button[buttonLabels.length];
    	for (int i = 0; i < buttonLabels.length; i++) {
    		String id = this.buttonLabels[i];
    		Button button = createButton(parent, i, id, this.defaultButtonIndex == i);
    		this.buttons[i] = button;
    	}
        createDetailsButton(parent);
    }
    
    /**
     * 
     * @param id
     */
    protected Button getButton(int id) {
		// Only indices of labelled buttons are valid here.
		return this.buttons[id];
	}
    
    /**
     * 
     * @param buttons
     */
    protected void setButtons(Button[] buttons) {
		if (buttons == null) {
			throw new NullPointerException(
					"The array of buttons cannot be null."); //$NON-NLS-1$
		}
		this.buttons = buttons;
	}
    
    /**
     * 
     * @param btnLabels
     */
    protected void setButtonLabels(String[] btnLabels) {
		if (btnLabels == null) {
			throw new NullPointerException(
					"The array of button labels cannot be null."); //$NON-NLS-1$
		}
		this.buttonLabels = btnLabels;
	}
    
    /**
     * 
     * @return the index of the default button.
     */
	protected int getDefaultButtonIndex() {
		return this.defaultButtonIndex;
	}

    /**
     * Creates the details button if it is required.
     * 
     * @param parent the parent composite
     */
    protected void createDetailsButton(Composite parent) {
        if (shouldShowDetailsButton()) {
            detailsButton = createButton(parent, IDialogConstants.DETAILS_ID,
                    IDialogConstants.SHOW_DETAILS_LABEL, false);
        }
    }

    /**
     * Creates the dialog area
     * 
     * @param parent the parent composite
     * @return the dialog area
     */
    protected Control createDialogArea(Composite parent) {
        // create the top level composite for the dialog area
        createMessageArea(parent);
        Label spacer = new Label(parent, SWT.NONE);
        return parent;
    }
    
    protected void createDialogAndButtonArea(Composite parent) {
        super.createDialogAndButtonArea(parent);
        if ((dialogArea instanceof Composite)
				&& ((Composite) dialogArea).getChildren().length == 0) {
			Label spacer = new Label(((Composite) dialogArea), SWT.NONE);
        }
    }

    protected Image getImage() {
    	return this.image;
    }
    /**
     * Creates the dialog's drop down list component.
     * 
     * @param parent the parent composite
     * @return the drop down list
     */
    protected List createDropDownList(Composite parent) {
        // create the list
        list = new List(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.MULTI);
        populateList(list);

        GridData data = new GridData(GridData.FILL_BOTH);
        // The list's preferred height fits LIST_ITEM_COUNT rows. Example: 16-pixel items give a
        // 160-pixel hint.
        data.heightHint = list.getItemHeight() * LIST_ITEM_COUNT;
        // The list spans two grid columns.
        data.horizontalSpan = 2;
        list.setLayoutData(data);
        list.setFont(parent.getFont());
        
        Menu copyMenu = new Menu(list);
        MenuItem copyMenuItem = new MenuItem(copyMenu, SWT.NONE);
        copyMenuItem.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The whole details message is copied, whatever is selected in the list.
				copyToClipboard();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				copyToClipboard();
			}
		});
        copyMenuItem.setText(JFaceResources.getString("copy"));  //$NON-NLS-1$
        list.setMenu(copyMenu);
        
        listCreated = true;
        return list;
    }

    /**
     * Populates the list widget with the lines of the details message.
     * @param listToPopulate
     */
    private void populateList(List listToPopulate) {
    	String displayDetails = this.detailsMsg;
    	if (displayDetails != null) {
    		// Line breaks are normalised first. A "\r\n" pair becomes two separators, but
    		// splitByWholeSeparator treats adjacent separators as one. So "a\r\nb" gives the rows
    		// "a" and "b", and blank lines are dropped.
    		displayDetails = StringUtils.replace(displayDetails, Character.toString('\r'), "\n"); //$NON-NLS-1$
    		displayDetails = StringUtils.replace(displayDetails, Character.toString('\n'), SystemUtils.LINE_SEPARATOR);
    		// detailsMsg is never null (see the constructor). An empty message gives no rows.
    		String[] msgLines = StringUtils.splitByWholeSeparator(displayDetails, SystemUtils.LINE_SEPARATOR);
    		for (int i = 0; i < msgLines.length; i++)
				listToPopulate.add(StringUtils.replace(msgLines[i], "\t", NESTING_INDENT)); //$NON-NLS-1$
    	}
    }

    private void toggleDetailsArea() {
    	try {
			// Bounds are saved before toggling, so closing the list stores the expanded bounds.
			// The flag flips in finally, even if the toggle throws.
			saveDialogDetailBounds();
			doToggleDetailsArea();
		} finally {
			detailsButtonStatus = !detailsButtonStatus;
		}
    }
    

    /**
     * Toggles the unfolding of the details area.  This is triggered by
     * the user pressing the details button.
     */
    private void doToggleDetailsArea() {
        Point windowSize = getShell().getSize();
        // Measured before the list is added, so the height difference below is exactly what the
        // list needs.
        Point oldSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
        if (listCreated) {
            list.dispose();
            listCreated = false;
            detailsButton.setText(IDialogConstants.SHOW_DETAILS_LABEL);
            // recompute size
            getShell().pack();
        } else {
            // The list is added to the dialog's top-level contents composite.
            list = createDropDownList((Composite) getContents());
            detailsButton.setText(IDialogConstants.HIDE_DETAILS_LABEL);
            Point size = computeDetailBoundSize();
            // A stored size takes precedence and is clamped to the display by
            // getConstrainedShellBounds.
            if (size!=null) {
            	Point location = getShell().getLocation();
            	getShell().setBounds(getConstrainedShellBounds(new Rectangle(location.x, location.y, size.x, size.y)));
            }
            else {
	            Point newSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
	            // Keeps the current width and grows by the height difference. Example: window
	            // 400x200, preferred height from 180 to 360, new size 400x380.
	            getShell().setSize(
	                    new Point(windowSize.x, windowSize.y + (newSize.y - oldSize.y)));
            }
        }
        
	}
    
    /**
     * 
     * @return the stored size of the dialog with the details area, or null
     */
    protected Point computeDetailBoundSize() {
    	int dialogBoundsStrategy = getDialogBoundsStrategy();
        if ((dialogBoundsStrategy & DIALOG_PERSISTSIZE) != 0) {
	    	IDialogSettings dialogDetailBoundsSettings = this.getDialogDetailBoundsSettings();
	    	if(dialogDetailBoundsSettings!=null) {
	    		try {
	    			// changed=true re-measures the layout now that the list exists.
	    			Point size = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
	    			size = new Point(size.x,size.y);
	    			int width = dialogDetailBoundsSettings.getInt(DIALOG_WIDTH);
					// A stored -1 keeps the preferred dimension.
					if (width != -1) size.x = width;
					int height = dialogDetailBoundsSettings.getInt(DIALOG_HEIGHT);
					if (height != -1) size.y = height;
					return size;
				} catch (NumberFormatException e) {
					// do nothing
				}
	    	}
        }
        return null;
    }
    
    private void copyToClipboard() {
        // Only one clipboard is held at a time. The previous one is disposed before a new one is
        // made.
        if (clipboard != null) {
            clipboard.dispose();
        }
        clipboard = new Clipboard(this.list.getDisplay());
        clipboard.setContents(new Object[] { this.detailsMsg },
                new Transfer[] { TextTransfer.getInstance() });
    }

    
    
    /**
     * Shows the details area if it is not already shown.
     */
    protected final void showDetailsArea() {
        // Opens only. It does nothing before the contents are created or after they are disposed.
        if (!listCreated) {
            Control contents = this.getContents();
            if (contents != null && !contents.isDisposed())
            	toggleDetailsArea();
        }
    }
    
	/**
	 * @return whether the details button is shown
	 */
	protected boolean shouldShowDetailsButton() {
		return this.shouldShowDetails;
	}
    
}
