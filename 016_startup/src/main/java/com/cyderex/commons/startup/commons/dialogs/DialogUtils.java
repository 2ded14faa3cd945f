/*
 * Factory helpers that create SWT widgets with one grid-layout style. Most controls get
 * horizontal-fill GridData through the private fill helper, while composites, text areas and
 * tables fill both ways. The field methods add a label and then its control, so they need a
 * two-column GridLayout parent. The put methods copy widget values into a map and skip widgets
 * that are null. LoopFire turns a held mouse press into repeated runs driven by display timers.
 */
package com.cyderex.commons.startup.commons.dialogs;

import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * Builds the widgets of the dialogs and wizard pages in one style: controls fill their grid cell
 * horizontally, a "field" is a label followed by its control in a two-column grid.
 */
public final class DialogUtils {

	/** Style of composites that let the parent's background show through. */
	public static final int TRANSPARENT_STYLE = SWT.TRANSPARENT;

	private DialogUtils() {
	}

	/**
	 * Replaces any layout data already on the control and returns that same control, so creation
	 * and layout fit in one expression; GridData only takes effect when the parent uses a
	 * GridLayout.
	 */
	private static <C extends Control> C fill(C control) {
		control.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return control;
	}

	/** One column, no margins beyond SWT's defaults. */
	public static GridLayout createSimpleGridLayout() {
		return new GridLayout();
	}

	public static GridLayout createSimpleGridLayout(int numColumns, boolean makeColumnsEqualWidth) {
		return new GridLayout(numColumns, makeColumnsEqualWidth);
	}

	/** A composite with a one-column grid layout, filling its cell. */
	public static Composite createComposite(Composite parent, int style) {
		Composite composite = new Composite(parent, style);
		composite.setLayout(createSimpleGridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		return composite;
	}

	public static ScrolledComposite createScrolledComposite(Composite parent, int style) {
		ScrolledComposite scrolled = new ScrolledComposite(parent, style);
		// Expanding both ways lets the content stretch to the visible area; the caller still has
		// to set the content and its minimum size before anything scrolls.
		scrolled.setExpandHorizontal(true);
		scrolled.setExpandVertical(true);
		scrolled.setLayoutData(new GridData(GridData.FILL_BOTH));
		return scrolled;
	}

	/** A group with a one-column grid layout, filling its cell horizontally. */
	public static Group createGroup(Composite parent, String text, int style) {
		Group group = fill(new Group(parent, style));
		group.setText(text);
		group.setLayout(createSimpleGridLayout());
		return group;
	}

	public static Label createLabel(Composite parent, String text, int style) {
		Label label = new Label(parent, style);
		label.setText(text);
		return label;
	}

	public static Label createSeparator(Composite parent, int style) {
		// The caller's style bits are ORed with the separator bits, so SWT.NONE gives a plain
		// horizontal line.
		return fill(new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL | style));
	}

	/**
	 * Shared by the four public button factories, which differ only in the SWT style bit; no
	 * layout data is set here, so those buttons keep their preferred size.
	 */
	private static Button createButton(Composite parent, String text, int style) {
		Button button = new Button(parent, style);
		button.setText(text);
		return button;
	}

	public static Button createButton(Composite parent, String text) {
		return createButton(parent, text, SWT.PUSH);
	}

	public static Button createCheckButton(Composite parent, String text) {
		return createButton(parent, text, SWT.CHECK);
	}

	public static Button createRadioButton(Composite parent, String text) {
		return createButton(parent, text, SWT.RADIO);
	}

	public static Button createToggleButton(Composite parent, String text) {
		return createButton(parent, text, SWT.TOGGLE);
	}

	public static Text createText(Composite parent) {
		return fill(new Text(parent, SWT.SINGLE | SWT.BORDER));
	}

	public static Text createTextArea(Composite parent, int style) {
		Text text = new Text(parent, style);
		text.setLayoutData(new GridData(GridData.FILL_BOTH));
		return text;
	}

	public static Table createTable(Composite parent, int style) {
		Table table = new Table(parent, style);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		return table;
	}

	public static CCombo createCCombo(Composite parent, String[] items) {
		// Read-only means the user can only pick one of the given items and cannot type a value.
		CCombo combo = fill(new CCombo(parent, SWT.READ_ONLY | SWT.BORDER));
		combo.setItems(items);
		return combo;
	}

	/** Label, then a text: the parent should have a two-column grid. */
	public static Text createStringField(Composite parent, String label) {
		createLabel(parent, label, SWT.NONE);
		return createText(parent);
	}

	public static Button createCheckBoxField(Composite parent, String label) {
		createLabel(parent, label, SWT.NONE);
		// The text stays empty because the field's label is already placed in the first column;
		// fill lets the box take the whole second column.
		return fill(createCheckButton(parent, "")); //$NON-NLS-1$
	}

	public static Combo createComboField(Composite parent, String label, String[] items) {
		createLabel(parent, label, SWT.NONE);
		Combo combo = fill(new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN));
		combo.setItems(items);
		return combo;
	}

	/**
	 * A temporary GC measures the control's current font and is disposed in finally, because a GC
	 * holds a native resource.
	 */
	private static FontMetrics getFontMetrics(Control control) {
		GC gc = new GC(control);
		try {
			gc.setFont(control.getFont());
			return gc.getFontMetrics();
		} finally {
			gc.dispose();
		}
	}

	/**
	 * Each call creates and disposes a new GC, so sizing many controls measures the font once per
	 * call; the conversion uses JFace's average character width.
	 */
	public static int convertWidthInCharsToPixels(Control control, int chars) {
		return Dialog.convertWidthInCharsToPixels(getFontMetrics(control), chars);
	}

	public static int convertHeightInCharsToPixels(Control control, int chars) {
		return Dialog.convertHeightInCharsToPixels(getFontMetrics(control), chars);
	}

	/**
	 * The put methods take the value of a field of a page whose fields depend on its mode (as the database page's): a
	 * field the page did not create (null) puts nothing.
	 */
	public static void putStringValue(Text text, String key, Map<String, ? super String> values) {
		if (text != null) {
			values.put(key, text.getText());
		}
	}

	public static void putBooleanValue(Button button, String key, Map<String, Object> values) {
		if (button != null) {
			values.put(key, Boolean.valueOf(button.getSelection()));
		}
	}

	/** A text that is no integer gives the default. */
	public static void putIntegerValue(Text text, String key, Map<String, Object> values, int defaultValue) {
		if (text == null) {
			return;
		}
		int value;
		try {
			// Trimming lets " 42 " parse to 42; an empty text or an overflowing one such as
			// "99999999999" throws NumberFormatException and stores defaultValue.
			value = Integer.parseInt(text.getText().trim());
		} catch (NumberFormatException e) {
			value = defaultValue;
		}
		// A value is always stored once the text exists, so the key is present even when the input
		// was not a number.
		values.put(key, Integer.valueOf(value));
	}

	/**
	 * An action that runs once when its control is pressed and then again and again while the
	 * mouse button is held down (as the Up/Down buttons of lists).
	 */
	public static abstract class LoopFire implements Runnable {
		/**
		 * Milliseconds passed to Display.timerExec: 400 before the first repeat, then 80 between
		 * later repeats.
		 */
		private static final int FIRST_DELAY = 400;
		private static final int REPEAT_DELAY = 80;

		/**
		 * Set on a left-button press and cleared by any other listened event. fire checks it
		 * before every run, and that check is what ends the loop, since a timer already queued is
		 * not cancelled.
		 */
		private boolean pressed;

		/**
		 * One shared Runnable is queued again on each run, so at most one next timer follows each
		 * run.
		 */
		private final Runnable repeater = new Runnable() {
			@Override
			public void run() {
				fire(REPEAT_DELAY);
			}
		};

		/**
		 * Assigned by addListener before the listener is registered, so fire always finds it set.
		 */
		private Control control;

		/**
		 * Runs the action and then queues the next call after nextDelay. A press at 0 ms runs at
		 * once, then at 400, 480, 560 and so on until release. Nothing is queued once the press
		 * has ended or the control is disposed or disabled.
		 */
		private void fire(int nextDelay) {
			if (!pressed || control.isDisposed() || !control.isEnabled())
				return;
			LoopFire.this.run();
			control.getDisplay().timerExec(nextDelay, repeater);
		}

		public static void addListener(Control control, final LoopFire loopFire) {
			loopFire.control = control;
			Listener listener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					// Only button 1 starts the loop; a MouseDown from another button neither
					// starts nor stops it.
					if (event.type == SWT.MouseDown && event.button == 1) {
						loopFire.pressed = true;
						loopFire.fire(FIRST_DELAY);
					} else if (event.type != SWT.MouseDown) {
						loopFire.pressed = false;
					}
				}
			};
			control.addListener(SWT.MouseDown, listener);
			control.addListener(SWT.MouseUp, listener);
			control.addListener(SWT.MouseExit, listener);
			control.addListener(SWT.Dispose, listener);
		}
	}
}
