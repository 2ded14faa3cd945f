/*
 * Wraps a Forms FormText in a ScrolledFormText and keeps its text in a field, so setText may run
 * before or after createControl. createControl builds the widgets, ties the toolkit's lifetime to
 * the scrolled control, and then replays the stored text. setText always stores the text and
 * pushes it to the widget only while that widget exists.
 */
package com.cyderex.commons.mf.ui.dialogs;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledFormText;

/**
 * Read-only, scrollable pane for a short rich text in the markup of the Forms FormText (paragraphs
 * "&lt;p&gt;", "&lt;b&gt;", "&lt;li&gt;"...). The text may be set before the control is created; it is shown
 * once the control exists.
 */
public class FormBrowser {

	private final int style;
	private FormToolkit toolkit;
	private ScrolledFormText scrolledText;
	private FormText formText;
	/**
	 * Starts empty, so createControl has something to show even if setText was never called.
	 */
	private String text = "";

	public FormBrowser(int style) {
		this.style = style;
	}

	public void createControl(Composite parent) {
		// The toolkit is created per control and is disposed through the dispose listener below
		// when the scrolled control goes away.
		toolkit = new FormToolkit(parent.getDisplay());
		scrolledText = new ScrolledFormText(parent, style, false);
		formText = toolkit.createFormText(scrolledText, false);
		scrolledText.setFormText(formText);
		// The background matches the toolkit's form colour, so no seam shows around the text.
		scrolledText.setBackground(toolkit.getColors().getBackground());
		scrolledText.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				toolkit.dispose();
			}
		});
		// Shows text that was set before the control existed. Without this call, an early setText
		// would be lost.
		setText(text);
	}

	public Control getControl() {
		return scrolledText;
	}

	public void setText(String text) {
		// Null becomes the empty string, so the markup wrapped below is always well formed.
		this.text = text == null ? "" : text;
		// Before createControl the widget is null, and after disposal it cannot be used. In both
		// cases the text is only stored.
		if (formText != null && !formText.isDisposed()) {
			// the markup must be a whole form; the given text is its body
			formText.setText("<form>" + this.text + "</form>", true, false);
			// Reflowing recomputes the wrapped layout and the scroll extent for the new text.
			scrolledText.reflow(true);
		}
	}
}
