package com.cyderex.commons.eclipse.ui.dialogs;

import com.cyderex.commons.eclipse.ui.graphics.JFaceColor;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * Part that can report progress or the results of a long running operation. In
 * case of errors, the class makes error message clickable to open an error
 * details dialog.
 * 
 * 
 */
public final class ProgressResultPart extends Composite {

	private ProgressMonitorPart progressPart;
	private StackLayout layout;
	private StyledText text;
	private Throwable lastException;

	/**
	 * @param parent
	 *            Parent composite
	 * @param createStopButton
	 *            Whether the progress part should contain a stop button
	 */
	public ProgressResultPart(Composite parent, boolean createStopButton) {
		super(parent, SWT.NONE);
		initialize(createStopButton);
	}

	private void initialize(boolean createStopButton) {
		layout = new StackLayout();
		setLayout(layout);
		progressPart = new ProgressMonitorPart(this, null, createStopButton);
		// Forces the part's children to draw with this part's background.
		progressPart.setBackgroundMode(SWT.INHERIT_FORCE);
		text = new StyledText(this, SWT.LEFT | SWT.WRAP | SWT.READ_ONLY);
		text.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent event) {
				// Clicks matter only while an error is shown. showProgressPart clears the
				// exception.
				if (lastException != null) {
					try {
						// This throws IllegalArgumentException when the point is not over a
						// character, which the catch below swallows.
						int offset = text.getOffsetAtLocation(new Point(
								event.x, event.y));
						StyleRange range = text.getStyleRangeAtOffset(offset);
						if (range != null
								&& range.underlineStyle == SWT.UNDERLINE_LINK) {
							new ErrorDialogBuilder()
									.shell(event.display.getActiveShell())
									.title("Error Details").exception(
											lastException).build().open();
						}
					} catch (IllegalArgumentException e) {
						// ignore invalid locations
					}
				}
			}
		});
		// The progress monitor is the control shown first.
		layout.topControl = progressPart;
	}

	/**
	 * Shows this part as a progress monitoring component.
	 * 
	 * @return A progress monitor to use for the long running operation
	 */
	public IProgressMonitor showProgressPart() {
		lastException = null;
		layout.topControl = progressPart;
		layout();
		return progressPart;
	}

	/**
	 * Reports an error.
	 * 
	 * @param exception
	 *            The exception to report or <code>null</code> if none
	 */
	public void showErrorMessage(Throwable exception) {
		// An InvocationTargetException is unwrapped to its cause. If that cause is null, nothing
		// is clickable and the text is emptied.
		lastException = simplify(exception);
		if (lastException != null) {
			String msg = getMessage(lastException);
			text.setText(msg);
			StyleRange styleRange = new StyleRange();
			styleRange.start = 0;
			// The link style covers the whole message, so a click on any character opens the error
			// details.
			styleRange.length = msg.length();
			styleRange.underline = true;
			styleRange.underlineStyle = SWT.UNDERLINE_LINK;
			styleRange.foreground = JFaceColor.ERROR_TEXT.get();
			text.setStyleRange(styleRange);
		} else {
			text.setText("");
		}
		layout.topControl = text;
		layout();
	}

	private Throwable simplify(Throwable exception) {
		if (exception instanceof InvocationTargetException) {
			return ((InvocationTargetException) exception).getCause();
		}
		return exception;
	}

	private String getMessage(Throwable exception) {
		if (exception != null) {
			String message = exception.getLocalizedMessage();
			// exceptions without a message fall back to their description
			return message != null ? message : exception.toString();
		}
		return "";
	}

	@Override
	public void setBackground(Color color) {
		// The stacked children are recolored explicitly so both pages match this part.
		super.setBackground(color);
		progressPart.setBackground(color);
		text.setBackground(color);
	}
}
