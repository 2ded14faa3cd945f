/*
 * Gathers dialog helpers. They fetch a named section of a plugin's dialog settings, convert sizes
 * in characters and lines to pixels through a control's font metrics, and map each standard button
 * id to its standard label.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Dialog helpers.
 */
public final class Dialogs {

	/** Width in characters of {@link #defaultSize(Viewer)}. */
	private static final int DEFAULT_WIDTH_CHARS = 60;
	/** Height in lines of {@link #defaultSize(Viewer)}. */
	private static final int DEFAULT_HEIGHT_LINES = 15;

	private Dialogs() {
	}

	/**
	 * Returns the section {@code key} of the dialog settings of the plugin, created when missing.
	 */
	public static IDialogSettings getDialogSettings(AbstractUIPlugin plugin, String key) {
		IDialogSettings settings = plugin.getDialogSettings();
		IDialogSettings section = settings.getSection(key);
		// The section is created on first use and found on later calls, so the same key always
		// yields the same section.
		if (section == null) {
			section = settings.addNewSection(key);
		}
		return section;
	}

	/**
	 * Converts a size in average characters and lines of the font of the control to pixels.
	 */
	public static Point charsToPixels(Control control, int chars, int lines) {
		// A GC is needed to read font metrics; it holds a native resource, so it is disposed in
		// finally even when measuring fails.
		GC gc = new GC(control);
		try {
			// The control's font is set on the GC so the metrics match the text the control draws.
			gc.setFont(control.getFont());
			FontMetrics fm = gc.getFontMetrics();
			// Width is the average character width times chars, and height is the line height
			// times lines. For example, metrics of 7 and 15 pixels give 420 by 225 for 60 by 15.
			return new Point(Dialog.convertWidthInCharsToPixels(fm, chars),
					Dialog.convertHeightInCharsToPixels(fm, lines));
		} finally {
			gc.dispose();
		}
	}

	/**
	 * Returns the default size hint of a viewer in a dialog: 60 characters by 15 lines.
	 */
	public static Point defaultSize(Viewer viewer) {
		// The size is measured on the viewer's control, so it follows that control's font.
		return charsToPixels(viewer.getControl(), DEFAULT_WIDTH_CHARS, DEFAULT_HEIGHT_LINES);
	}

	/**
	 * Returns the standard label of a button id of {@link IDialogConstants}.
	 *
	 * @throws IllegalArgumentException for an id without a standard label
	 */
	public static String getButtonLabel(int buttonId) {
		switch (buttonId) {
		case IDialogConstants.OK_ID:
			return IDialogConstants.OK_LABEL;
		case IDialogConstants.CANCEL_ID:
			return IDialogConstants.CANCEL_LABEL;
		case IDialogConstants.YES_ID:
			return IDialogConstants.YES_LABEL;
		case IDialogConstants.NO_ID:
			return IDialogConstants.NO_LABEL;
		case IDialogConstants.YES_TO_ALL_ID:
			return IDialogConstants.YES_TO_ALL_LABEL;
		case IDialogConstants.NO_TO_ALL_ID:
			return IDialogConstants.NO_TO_ALL_LABEL;
		case IDialogConstants.SKIP_ID:
			return IDialogConstants.SKIP_LABEL;
		case IDialogConstants.STOP_ID:
			return IDialogConstants.STOP_LABEL;
		case IDialogConstants.ABORT_ID:
			return IDialogConstants.ABORT_LABEL;
		case IDialogConstants.RETRY_ID:
			return IDialogConstants.RETRY_LABEL;
		case IDialogConstants.IGNORE_ID:
			return IDialogConstants.IGNORE_LABEL;
		case IDialogConstants.PROCEED_ID:
			return IDialogConstants.PROCEED_LABEL;
		case IDialogConstants.OPEN_ID:
			return IDialogConstants.OPEN_LABEL;
		case IDialogConstants.CLOSE_ID:
			return IDialogConstants.CLOSE_LABEL;
		case IDialogConstants.BACK_ID:
			return IDialogConstants.BACK_LABEL;
		case IDialogConstants.NEXT_ID:
			return IDialogConstants.NEXT_LABEL;
		case IDialogConstants.FINISH_ID:
			return IDialogConstants.FINISH_LABEL;
		case IDialogConstants.HELP_ID:
			return IDialogConstants.HELP_LABEL;
		// DETAILS_ID maps to the show-details label, not to a plain details label.
		case IDialogConstants.DETAILS_ID:
			return IDialogConstants.SHOW_DETAILS_LABEL;
		default:
			// Ids outside this list, custom button ids included, have no label here and are
			// rejected.
			throw new IllegalArgumentException("No standard label for button id " + buttonId);
		}
	}
}
