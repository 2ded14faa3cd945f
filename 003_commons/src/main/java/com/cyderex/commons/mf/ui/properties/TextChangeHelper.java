/*
 * One listener instance takes focus-out, modify and key-down events from any number of controls,
 * all sharing one changed flag. Modify events set the flag unless a program change is under way;
 * focus-out reports the change and clears the flag, and Enter reports at once. startNonUserChange
 * and finishNonUserChange must alternate: starting twice, or finishing without a start, throws.
 */
package com.cyderex.commons.mf.ui.properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Tells when the user has finished changing a text field: when the field loses the focus after
 * the user changed it, or when Enter is typed in a single-line field. Text set by the program
 * between {@link #startNonUserChange()} and {@link #finishNonUserChange()} does not count as a
 * change.
 */
public abstract class TextChangeHelper implements Listener {

	/**
	 * True between startNonUserChange and finishNonUserChange.
	 */
	private boolean nonUserChange;

	private boolean changed;

	/**
	 * Called with the field once its new text is final.
	 */
	public abstract void textChanged(Control control);

	/**
	 * Reports the user's changes of the field when it loses the focus.
	 */
	public void startListeningTo(Control control) {
		control.addListener(SWT.FocusOut, this);
		control.addListener(SWT.Modify, this);
	}

	/**
	 * Reports the field's text when Enter is typed in it, unless it holds several lines.
	 */
	public void startListeningForEnter(Control control) {
		control.addListener(SWT.KeyDown, this);
	}

	public void handleEvent(Event event) {
		switch (event.type) {
		case SWT.KeyDown:
			if ((event.character == SWT.CR || event.keyCode == SWT.KEYPAD_CR)
					&& (event.widget.getStyle() & SWT.MULTI) == 0) {
				// Cleared so that a focus-out coming after the Enter does not report the same edit
				// again.
				changed = false;
				textChanged((Control) event.widget);
			}
			break;
		case SWT.Modify:
			if (!nonUserChange) {
				changed = true;
			}
			break;
		case SWT.FocusOut:
			if (changed) {
				// Reset before the call, so text that textChanged sets outside a program change
				// counts as a new edit.
				changed = false;
				textChanged((Control) event.widget);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The text set from now on comes from the program, not the user.
	 */
	public void startNonUserChange() {
		if (nonUserChange) {
			throw new IllegalStateException("Non-user change already started");
		}
		nonUserChange = true;
	}

	public void finishNonUserChange() {
		if (!nonUserChange) {
			throw new IllegalStateException("No non-user change started");
		}
		nonUserChange = false;
	}
}
