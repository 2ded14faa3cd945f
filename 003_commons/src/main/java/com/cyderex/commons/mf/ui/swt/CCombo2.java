/*
 * Reaches the text field and arrow that CCombo keeps private by reading its declared fields
 * through reflection, and builds every extra on them: text colour, a hidden arrow and drop-down
 * notices. A hidden arrow stays hidden in the layout because the text is stretched over the whole
 * client area after every resize and every layout. Drop-down listeners hear twice for each opening
 * click. A mouse-down filter on the display calls aboutToDropDown before the combo handles the
 * click, and a listener on the arrow calls droppedDown once the list is visible. The filter and
 * the arrow listener are added once, on the first addDropDownListener, and the filter is removed
 * when the combo is disposed.
 */
package com.cyderex.commons.mf.ui.swt;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * SWT's custom combo with access to its text field, a colour for the text alone, an arrow that
 * can be hidden, and listeners told just before and just after the list drops down.
 */
public class CCombo2 extends CCombo {

	/**
	 * Told when the user opens the combo's list.
	 */
	public interface DropDownListener {

		/** Before the list opens. */
		void aboutToDropDown();

		/** Once the list is open. */
		void droppedDown();
	}

	/**
	 * Listeners in the order added; each notice runs over a copy, so a listener may register
	 * another during it.
	 */
	private final List<DropDownListener> dropDownListeners = new ArrayList<DropDownListener>();

	/**
	 * Null until the first drop-down listener is added, and used as the flag that the hooks are in
	 * place.
	 */
	private Listener arrowFilter;

	public CCombo2(Composite parent, int style) {
		super(parent, style);
		// Runs after the base combo's own resize layout, so the text keeps the hidden arrow's room.
		addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				if (!getArrow().getVisible()) {
					getTextWidget().setBounds(getClientArea());
				}
			}
		});
	}

	/**
	 * CCombo refuses subclasses outside SWT's package; this one and its subclasses are meant.
	 */
	@Override
	protected void checkSubclass() {
	}

	/**
	 * A combo in the style of a form: flat, coloured and bordered by the toolkit.
	 */
	public static CCombo2 createFormCCombo2(Composite parent, int style, FormToolkit toolkit) {
		// The toolkit's border style is added to the given style, and adapt then applies the
		// toolkit's colours and listeners.
		CCombo2 combo = new CCombo2(parent, style | SWT.FLAT | toolkit.getBorderStyle());
		toolkit.adapt(combo);
		return combo;
	}

	/**
	 * A bordered read-only combo holding the given items.
	 */
	public static CCombo2 createCCombo2(Composite parent, String[] items) {
		CCombo2 combo = new CCombo2(parent, SWT.BORDER | SWT.READ_ONLY);
		combo.setItems(items);
		return combo;
	}

	/**
	 * The text field showing the value.
	 */
	public Text getTextWidget() {
		// parts() puts the text first; the type test keeps this method from depending on that
		// order.
		for (Control child : parts()) {
			if (child instanceof Text) {
				return (Text) child;
			}
		}
		throw new IllegalStateException("No text in " + this);
	}

	/**
	 * The text and the arrow: CCombo hides them from getChildren(), so they are read from its fields.
	 */
	private Control[] parts() {
		try {
			// Looked up on CCombo itself, because getDeclaredField does not search superclasses
			// and the runtime class may be a subclass; the lookup is repeated on every call.
			Field text = CCombo.class.getDeclaredField("text"), arrow = CCombo.class.getDeclaredField("arrow");
			text.setAccessible(true);
			arrow.setAccessible(true);
			return new Control[] { (Control) text.get(this), (Control) arrow.get(this) };
		} catch (ReflectiveOperationException e) {
			// A missing field or denied access becomes an unchecked exception, so callers need no
			// handling.
			throw new IllegalStateException(e);
		}
	}

	private Button getArrow() {
		for (Control child : parts()) {
			if (child instanceof Button) {
				return (Button) child;
			}
		}
		throw new IllegalStateException("No arrow in " + this);
	}

	/**
	 * Colours the text of the value only, not the list.
	 */
	public void setTextForeground(Color color) {
		getTextWidget().setForeground(color);
	}

	/**
	 * Shows or hides the arrow that opens the list; the text takes its room when hidden.
	 */
	public void setArrowVisibility(boolean visible) {
		Button arrow = getArrow();
		if (arrow.getVisible() != visible) {
			arrow.setVisible(visible);
			// Disabled while hidden and enabled again when shown.
			arrow.setEnabled(visible);
			// The layout that follows lets the override below stretch the text over the arrow's
			// space.
			layout(true);
		}
	}

	@Override
	public void layout(boolean changed) {
		super.layout(changed);
		Button arrow = getArrow();
		if (!arrow.getVisible()) {
			// After CCombo has placed text and arrow side by side, the text is widened over the
			// arrow's space while the arrow is hidden.
			getTextWidget().setBounds(getClientArea());
		}
	}

	public void addDropDownListener(DropDownListener listener) {
		if (arrowFilter == null) {
			final Button arrow = getArrow();
			// A display filter runs before the combo's own arrow listener opens the list.
			arrowFilter = new Listener() {
				public void handleEvent(Event event) {
					// The filter sees every mouse-down on the display, so it checks that the
					// widget is this combo's arrow and that the list is still closed.
					if (event.widget == arrow && !isDisposed() && !getListVisible()) {
						for (DropDownListener l : new ArrayList<DropDownListener>(dropDownListeners)) {
							l.aboutToDropDown();
						}
					}
				}
			};
			getDisplay().addFilter(SWT.MouseDown, arrowFilter);
			arrow.addListener(SWT.MouseDown, new Listener() {
				public void handleEvent(Event event) {
					// SWT runs listeners in the order they were added, so the combo's own arrow
					// handler has already toggled the list; listeners are told only when the click
					// opened it.
					if (getListVisible()) {
						for (DropDownListener l : new ArrayList<DropDownListener>(dropDownListeners)) {
							l.droppedDown();
						}
					}
				}
			});
			addListener(SWT.Dispose, new Listener() {
				public void handleEvent(Event event) {
					// A display filter outlives the widget, so it is removed when the combo is
					// disposed.
					getDisplay().removeFilter(SWT.MouseDown, arrowFilter);
				}
			});
		}
		dropDownListeners.add(listener);
	}
}
