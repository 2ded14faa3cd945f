package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.RunningMode;

import java.io.PrintStream;
import java.io.PrintWriter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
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

public class ExceptionDialog extends IconAndMessageDialog {

    /**
     * Carries a stack trace that is already text, for errors known only as strings. populateList
     * and copyToClipboard read the stackTrace field directly instead of formatting this
     * exception's own trace.
     */
    private static class FakeException extends Exception {

    	private static final long serialVersionUID = 1L;
		final String stackTrace;

        public FakeException(String message, String stackTrace) {
            super(message);
            this.stackTrace = stackTrace;
        }

        /**
         * Prints toString() and then the stored text, so any printed trace shows the given trace
         * rather than where this object was built.
         */
        @Override
        public void printStackTrace(PrintStream s) {
            s.println(this);
            s.print(stackTrace);
        }

        @Override
        public void printStackTrace(PrintWriter s) {
            s.println(this);
            s.print(stackTrace);
        }

    }

    private static final String DIALOG_ORIGIN_X = "DIALOG_X_ORIGIN"; //$NON-NLS-1$
    private static final String DIALOG_ORIGIN_Y = "DIALOG_Y_ORIGIN"; //$NON-NLS-1$
    private static final String DIALOG_WIDTH = "DIALOG_WIDTH"; //$NON-NLS-1$
    private static final String DIALOG_HEIGHT = "DIALOG_HEIGHT"; //$NON-NLS-1$
    private static final String DIALOG_DETAILS_SUFFIX = ".DETAILS"; //$NON-NLS-1$
	private static final int LIST_ITEM_COUNT = 10;
	private static final String NESTING_INDENT = "  ";

    private Button detailsButton;
    private boolean detailsShown;

    /**
     * StackTrace List
     */
    private List list;

    /**
     * True if the list has been created
     */
    private boolean listCreated = false;

    /**
     * The Status objects to display information for.
     */
    private IStatus status;

	private String title;

	private Clipboard clipboard;

    /**
     * Create an instance of this dialog to display the provided information.
     * 
     * @param parentShell
     *            the parent shell for the dialog
     * @param dialogTitle
     *            the title to use for the dialog, or <code>null</code> if a
     *            default title is to be used
     * @param message
     *            the message to be displayed by the dialog
     * @param status
     *            the status objects to be displayed by the dialog
     * @param displayMask
     *            the severity passed by the caller (not used)
     */
    private ExceptionDialog(Shell parentShell, String dialogTitle, String message,
            IStatus status, int displayMask) {
        super(parentShell);
		this.title = dialogTitle == null
		? JFaceResources.getString("Problem_Occurred")
		: dialogTitle;
        this.status = status;
        this.message = message;
        if (!StringUtils.isBlank(status.getMessage())) {
            this.message = JFaceResources.format("Reason", new Object[] { message, status.getMessage() }); 
        }
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    /**
     * Returning null turns off JFace's own bounds persistence; bounds are saved and restored
     * through getDialogDetailBoundsSettings instead.
     */
    protected IDialogSettings getDialogBoundsSettings() {
        return null;
    }

    /**
     * One settings section per concrete dialog class, so subclasses keep separate bounds.
     */
    protected IDialogSettings getDialogDetailBoundsSettings() {
		return MFUIPlugin.getDefault().retrieveDialogSettings("DialogBounds_" //$NON-NLS-1$
				+ getClass().getSimpleName());

    }

    /**
     * Keys get the ".DETAILS" suffix while the details list is shown, so the collapsed and
     * expanded dialogs remember their own size and position. The location is stored relative to
     * the parent shell: a dialog at (500, 300) over a parent at (100, 100) is saved as (400, 200).
     */
    private void saveDialogDetailBounds() {
        Shell shell = getShell();
        IDialogSettings settings = getDialogDetailBoundsSettings();

        if (settings != null) {
            Point shellLocation = shell.getLocation();
            Point shellSize = shell.getSize();
            Shell parent = getParentShell();
            if (parent != null) {
                Point parentLocation = parent.getLocation();
                shellLocation.x -= parentLocation.x;
                shellLocation.y -= parentLocation.y;
            }
            int strategy = getDialogBoundsStrategy();
            if ((strategy & DIALOG_PERSISTLOCATION) != 0) {
                settings.put(DIALOG_ORIGIN_X
                        + (detailsShown ? DIALOG_DETAILS_SUFFIX : ""), shellLocation.x); //$NON-NLS-1$
                settings.put(DIALOG_ORIGIN_Y
                        + (detailsShown ? DIALOG_DETAILS_SUFFIX : ""), shellLocation.y); //$NON-NLS-1$
            }
            if ((strategy & DIALOG_PERSISTSIZE) != 0) {
                settings.put(DIALOG_WIDTH
                        + (detailsShown ? DIALOG_DETAILS_SUFFIX : ""), shellSize.x); //$NON-NLS-1$
                settings.put(DIALOG_HEIGHT
                        + (detailsShown ? DIALOG_DETAILS_SUFFIX : ""), shellSize.y); //$NON-NLS-1$
            }
        }
    }

    @Override
	protected int getDialogBoundsStrategy() {
        return DIALOG_PERSISTLOCATION | DIALOG_PERSISTSIZE;
    }
    
    /**
     * Uses the saved origin for the current details state, moved back to absolute coordinates by
     * adding the parent's location. A missing or non-numeric saved value makes getInt throw
     * NumberFormatException, and the default location from super is kept.
     */
    @Override
	protected Point getInitialLocation(Point initialSize) {
        Point result = super.getInitialLocation(initialSize);
        if ((getDialogBoundsStrategy() & DIALOG_PERSISTLOCATION) != 0) {
            IDialogSettings settings = getDialogDetailBoundsSettings();
            if (settings != null) {
                try {
                    int x = settings.getInt(DIALOG_ORIGIN_X
                            + (detailsShown ? DIALOG_DETAILS_SUFFIX : ""));  //$NON-NLS-1$
                    int y = settings.getInt(DIALOG_ORIGIN_Y
                            + (detailsShown ? DIALOG_DETAILS_SUFFIX : ""));  //$NON-NLS-1$
                    result = new Point(x, y);
                    Shell parent = getParentShell();
                    if (parent != null) {
                        Point parentLocation = parent.getLocation();
                        result.x += parentLocation.x;
                        result.y += parentLocation.y;
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
        return result;
    }
	
    /**
     * Same fallback as getInitialLocation: with no saved width and height for the current details
     * state, the size computed by super is used.
     */
    @Override
	protected Point getInitialSize() {
        Point result = super.getInitialSize();
        if ((getDialogBoundsStrategy() & DIALOG_PERSISTSIZE) != 0) {
            IDialogSettings settings = getDialogDetailBoundsSettings();
            if (settings != null) {
                try {
                    int width = settings.getInt(DIALOG_WIDTH
                            + (detailsShown ? DIALOG_DETAILS_SUFFIX : ""));  //$NON-NLS-1$
                    int height = settings.getInt(DIALOG_HEIGHT
                            + (detailsShown ? DIALOG_DETAILS_SUFFIX : ""));  //$NON-NLS-1$
                    result = new Point(width, height);
                } catch (NumberFormatException e) {
                }
            }
        }
        return result;
    }
    /**
     * Opens an error dialog to display the given exception.
     * <p>
     * You may use the <code>message</code> parameter to explain the
     * circumstances under which the error occurred.
     * </p>
     * <p>
     * The dialog title defaults to a generic error message, unless a non-
     * <code>null</code> value is supplied.
     * </p>
     * 
     * @param parent
     *            the parent shell of the dialog, or <code>null</code> if none
     * @param title
     *            the title to use for this dialog, or <code>null</code> to
     *            indicate that the default title should be used
     * @param message
     *            the message to show in this dialog
     * @return the return code of the dialog, see {@link Dialog#open()}
     */
    public static int openException(Shell parent, String title,
            String message, Throwable exc) {
        return openException(parent, title, message, exc, false);
    }
    
    /**
     * Opens an error dialog to display the given exception.
     * <p>
     * You may use the <code>message</code> parameter to explain the
     * circumstances under which the error occurred.
     * </p>
     * <p>
     * The dialog title defaults to a generic error message, unless a non-
     * <code>null</code> value is supplied.
     * </p>
     * 
     * @param parent
     *            the parent shell of the dialog, or <code>null</code> if none
     * @param title
     *            the title to use for this dialog, or <code>null</code> to
     *            indicate that the default title should be used
     * @param message
     *            the message to show in this dialog
     * @param showDetails
     *            whether the dialog should initially have the stacktrace
     *            displayed
     * @return the return code of the dialog, see {@link Dialog#open()}
     */
    public static int openException(Shell parent, String title,
            String message, Throwable exc, boolean showDetails) {
        return openException(parent, title, message, exc, showDetails, IStatus.ERROR);
    }

    /**
     * Opens a dialog to display the given exception with the given severity.
     * <p>
     * You may use the <code>message</code> parameter to explain the
     * circumstances under which the error occurred.
     * </p>
     * <p>
     * The dialog title defaults to a generic error message, unless a non-
     * <code>null</code> value is supplied.
     * </p>
     * 
     * @param parent
     *            the parent shell of the dialog, or <code>null</code> if none
     * @param title
     *            the title to use for this dialog, or <code>null</code> to
     *            indicate that the default title should be used
     * @param message
     *            the message to show in this dialog
     * @param showDetails
     *            whether the dialog should initially have the stacktrace
     *            displayed
     * @param severity the severity of the displayed status
     * @return the return code of the dialog, see {@link Dialog#open()}
     */
    public static int openException(Shell parent, String title,
            String message, Throwable exc, boolean showDetails, final int severity) {
        // In tests mode nothing is shown; the exception is only logged as a warning and OK is
        // returned as if the user had closed the dialog.
        if (RunningMode.isTestsMode()) {
            Logs.logWarning(exc, null);
            return Dialog.OK;
        }
        // A null exception gives an empty status message. An exception with a null message is
        // described by its class name, so the status message is never null.
        String excMessage = exc != null ? exc.getMessage() : "";
        if (excMessage == null) {
            excMessage = exc.getClass().getName();
        }
        IStatus status = new Status(severity, "com.cyderex.commons.mf.ui", Status.OK, excMessage, exc);
        
        ExceptionDialog dialog = new ExceptionDialog(parent, title,
                message, status, severity);
        // The dialog must be created before toggling, because toggling needs the shell, the
        // contents and the details button.
        dialog.create();
        if (showDetails && dialog.detailsButton != null) {
            dialog.toggleDetailsArea();
        }
        return dialog.open();
    }

    /**
     * Opens an error dialog to display the given error message and
     * stacktrace.
     * <p>
     * You may use the <code>message</code> parameter to explain the
     * circumstances under which the error occurred. The dialog title
     * defaults to a generic error message, unless a non-
     * <code>null</code> value is supplied.
     * </p>
     * 
     * @param parent
     *            the parent shell of the dialog, or <code>null</code> if none
     * @param title
     *            the title to use for this dialog, or <code>null</code> to
     *            indicate that the default title should be used
     * @param message
     *            the message to show in this dialog
     * @param errorMessage the error message associated to the error
     * @param stackTrace the stackTrace to display
     * @return the return code of the dialog, see {@link Dialog#open()}
     */
    public static int openException(Shell parent, String title,
            String message, String errorMessage, String stackTrace) {
        return openException(parent, title, message, errorMessage, stackTrace, false);
    }
    
    /**
     * Opens an error dialog to display the given error message and
     * stacktrace.
     * <p>
     * You may use the <code>message</code> parameter to explain the
     * circumstances under which the error occurred. The dialog title
     * defaults to a generic error message, unless a non-
     * <code>null</code> value is supplied.
     * </p>
     * 
     * @param parent
     *            the parent shell of the dialog, or <code>null</code> if none
     * @param title
     *            the title to use for this dialog, or <code>null</code> to
     *            indicate that the default title should be used
     * @param message
     *            the message to show in this dialog
     * @param errorMessage the error message associated to the error
     * @param stackTrace the stackTrace to display
     * @param showDetails
     *            whether the dialog should initially have the stacktrace
     *            displayed
     * @return the return code of the dialog, see {@link Dialog#open()}
     */
    public static int openException(Shell parent, String title,
            String message, String errorMessage, String stackTrace, boolean showDetails) {
        // The text trace is wrapped so the rest of the dialog can treat both kinds of input as an
        // exception on the status.
        FakeException exc = new FakeException(errorMessage, stackTrace);
        return openException(parent, title, message, exc, showDetails);
    }
    
    /*
     * (non-Javadoc) Method declared on Dialog.
     */
    @Override
	protected void buttonPressed(int id) {
        // Details only toggles the stack trace list and leaves the dialog open.
        if (id == IDialogConstants.DETAILS_ID) {
            toggleDetailsArea();
        } else {
            super.buttonPressed(id);
        }
    }

    /*
     * (non-Javadoc) Method declared on Window.
     */
    @Override
	protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    /*
     * (non-Javadoc) Method declared on Dialog.
     */
    @Override
	protected void createButtonsForButtonBar(Composite parent) {
        // create OK button by default
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
                true);

        createDetailsButton(parent);

    }

    /**
     * Creates and returns the contents of the upper part of the dialog (above
     * the button bar).
     * 
     * @param parent
     *            The parent composite to contain the dialog area
     * @return the dialog area control
     */
    @Override
	protected Control createDialogArea(Composite parent) {
    	// The message area is added straight into the parent, and the parent is returned as the
    	// dialog area.
    	createMessageArea(parent);
        return parent;
    }
    
    @Override
	protected void createDialogAndButtonArea(Composite parent) {
        super.createDialogAndButtonArea(parent);
        // If the dialog area ends up with no children, an empty label is added so it is never
        // empty.
        if (dialogArea instanceof Composite) {
            Composite dialogComposite = (Composite) dialogArea;
            if (dialogComposite.getChildren().length == 0) {
                new Label(dialogComposite, SWT.NONE);
            }
        }
    }

    
    /*
     * (non-Javadoc) Method declared on IconAndMessageDialog.
     */
    @Override
	protected Image getImage() {
    	// Only WARNING and INFO get their own icon; every other severity, OK and CANCEL included,
    	// shows the error icon.
    	if (status != null) {
    		if (status.getSeverity() == IStatus.WARNING) {
    			return getWarningImage();
    		} else if (status.getSeverity() == IStatus.INFO) {
    			return getInfoImage();
    		}
    	}
    	return getErrorImage();
    }

    /**
     * The Details button has been pressed. Open a list showing the
     * stacktrace.
     * 
     * @param parent
     *            The Composite parent
     */
    protected List createDropDownList(Composite parent) {

        // create the list
        list = new List(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.MULTI);
        populateList(list);

        // lay out the list
        GridData data = new GridData(GridData.FILL_BOTH);
        data.heightHint = list.getItemHeight() * LIST_ITEM_COUNT;
        data.horizontalSpan = 2;
        data.widthHint = 700;
        data.heightHint = 450;
        list.setLayoutData(data);
        list.setFont(parent.getFont());
        // Context menu with a single item; both selection callbacks copy the full trace.
        Menu copyMenu = new Menu(list);
        MenuItem copyItem = new MenuItem(copyMenu, SWT.NONE);
        copyItem.addSelectionListener(new SelectionListener() {
        	public void widgetSelected(SelectionEvent e) {
				copyToClipboard();
			};

			public void widgetDefaultSelected(SelectionEvent e) {
				copyToClipboard();
			};
        });
        copyItem.setText(JFaceResources.getString("copy"));
        list.setMenu(copyMenu);
        // Tells doToggleDetailsArea and showDetailsArea that the list exists and must be disposed
        // on the next toggle.
        listCreated = true;
        return list;
    }
    
    /**
     * Adds the lines of the stacktrace of the status exception to the
     * supplied List.
     * @param listToPopulate
     */
    private void populateList(List listToPopulate) {        
    	// Nothing is added when the status has no exception.
    	if (status.getException() != null) {
    		String stackTrace = null;
    		if (status.getException() instanceof FakeException) {
    			stackTrace = ((FakeException) status.getException()).stackTrace;
    		} else {
    			stackTrace = ExceptionUtils.getFullStackTrace(status.getException());
    		}

    		// Every '\r' becomes '\n' and every '\n' the platform separator, so "\r\n", "\r" and
    		// "\n" endings all split. splitByWholeSeparator treats adjacent separators as one, so
    		// the doubled separator from "\r\n" and blank lines yield no empty items. Example: "at
    		// A\r\n\tat B" gives the items "at A" and "  at B".
    		stackTrace = StringUtils.replace(stackTrace, Character.toString('\r'), "\n");
    		stackTrace = StringUtils.replace(stackTrace, Character.toString('\n'), SystemUtils.LINE_SEPARATOR);
    		String[] st = StringUtils.splitByWholeSeparator(stackTrace, SystemUtils.LINE_SEPARATOR);
    		for (int i = 0; i < st.length; i++) {
    			listToPopulate.add(StringUtils.replace(st[i], "\t", NESTING_INDENT));
    		}
    	}
    }

    /**
     * Bounds are saved before detailsShown flips, so they go under the keys of the state being
     * left; the new state then reads its own keys.
     */
    private void toggleDetailsArea() {
        saveDialogDetailBounds();
        doToggleDetailsArea();
    }
    
    private void doToggleDetailsArea() {
		// Hiding disposes the list; showing builds a new one on the dialog contents, below the
		// button bar.
		if (listCreated) {
			list.dispose();
			listCreated = false;
			detailsButton.setText(IDialogConstants.SHOW_DETAILS_LABEL);
		} else {
			list = createDropDownList((Composite) getContents());
			detailsButton.setText(IDialogConstants.HIDE_DETAILS_LABEL);
		}

        // Must flip before getInitialSize and getInitialLocation, which choose their keys from
        // detailsShown.
        this.detailsShown=!detailsShown;
        
		Point newSize = getInitialSize();
		if (newSize == null)
			getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);

		Point newLocation = getInitialLocation(newSize);
		if (newLocation == null)
			newLocation = getShell().getLocation();

		// New bounds for the shell
		Rectangle start = new Rectangle(newLocation.x, newLocation.y, newSize.x, newSize.y);

		// The bounds are constrained so the resized shell stays on the display.
		getShell().setBounds(getConstrainedShellBounds(start));
    }

    /**
     * Any earlier clipboard is disposed before a new one is made, so only one is held at a time.
     * The text copied is the raw trace, not the reformatted list lines.
     */
    private void copyToClipboard() {
    	if (clipboard != null) {
    		clipboard.dispose();
    	}
		String stackTrace = "";
		if (status.getException() instanceof FakeException) {
			stackTrace = ((FakeException) status.getException()).stackTrace;
		} else if (status.getException() != null) {
			stackTrace = ExceptionUtils.getFullStackTrace(status.getException());
		}
    	clipboard = new Clipboard(list.getDisplay());
    	clipboard.setContents(new Object[] { stackTrace }, new Transfer[] { TextTransfer.getInstance() });
	}
    
    
    @Override
	public boolean close() {
        // Bounds are saved only while the shell still exists; the clipboard is released on every
        // close.
        if (getShell() != null && !getShell().isDisposed()) {
            saveDialogDetailBounds();
        }
    	if (clipboard != null) {
    		clipboard.dispose();
    	}
        return super.close();
    }
    
    /**
     * Shows the details area if it isn't already visible.
     * This method does nothing if the details area is already visible.
     * This method has no effect until the dialog contents have been created.
     */
    protected final void showDetailsArea() {
        // Does nothing when the list already exists or the contents are missing or disposed.
        if(!listCreated){
    		Control control = getContents();
			if (control != null && !control.isDisposed()) {
				toggleDetailsArea();
    		}
    	}
    }

    /**
     * Return whether the detail button be shown.
     * 
     * @return <code>true</code> if there are details
     */
    protected boolean shouldShowDetailsButton() {
        // Details are offered only for a multi-status or a status that carries an exception;
        // otherwise the button is never created and detailsButton stays null.
        if (status.isMultiStatus() || status.getException() != null) {
            return true;
        }
        return false;
    }

    /**
     * Create the detail button if details should be supported.
     * @param parent the parent composite
     */
    protected void createDetailsButton(Composite parent) {
        if (shouldShowDetailsButton()) {
            detailsButton = createButton(parent, IDialogConstants.DETAILS_ID,
                    IDialogConstants.SHOW_DETAILS_LABEL, false);
        }
    }

    /**
     * Lets callers build an exception whose printed trace is the given text, as the string
     * overloads of openException do.
     */
    public static Exception createFakeException(String errorMessage, String stackTrace) {
        return new FakeException(errorMessage, stackTrace);
    }
}
