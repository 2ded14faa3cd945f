/*
 * Shows one boolean attribute of the selected model elements as a three-state checkbox hyperlink,
 * optionally followed by a read-only text that describes the current state. refresh works out a
 * state shared by all selected elements and pushes it into the widget through setSelected. A click
 * on the hyperlink reads the widget's new state and sends it to the property section as an
 * attribute change. Subclasses can invert the meaning through isNegative, replace how one
 * element's state is read through getSingleState, and hook in before and after each refresh.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class NewBooleanPropertyItem extends AbstractMFPropertyItem {
	private PropertyBoolean3StateHyperlink btn;
	private Text text;
	protected final String attrName;
	protected final boolean hasText;
	/**
	 * Holds all three state texts or nothing at all; the constructor decides which, and hasText
	 * records the result.
	 */
	protected final Map<State, String> textByState = new HashMap<State, String>();

	/**
	 * Label is retrieved from the given attribute descriptor.
	 */
	public NewBooleanPropertyItem(
			IClipboardAttributeDescriptor attributeDescriptor,
			int externalEditorsCount) {
		this(attributeDescriptor.getAttributeName(), attributeDescriptor
				.getLabel(), externalEditorsCount, null, null, null);
	}

	public NewBooleanPropertyItem(final String attrName, String labelText,
			int externalEditorsCount) {
		this(attrName, labelText, externalEditorsCount, null, null, null);
	}

	public NewBooleanPropertyItem(final String attrName, String labelText,
			int externalEditorsCount, String checkedText, String uncheckedText,
			String unknownText) {
		super(labelText, externalEditorsCount);
		this.attrName = attrName;
		checkedText = StringUtils.defaultString(checkedText);
		uncheckedText = StringUtils.defaultString(uncheckedText);
		unknownText = StringUtils.defaultString(unknownText);
		// The texts are used only when at least one of the three is non-empty; for example checked
		// "On" with the other two null still stores all three, with "" for unchecked and unknown,
		// so those states clear the label.
		if (!checkedText.equals("") || !uncheckedText.equals("")
				|| !unknownText.equals("")) {
			textByState.put(State.CHECKED, checkedText);
			textByState.put(State.UNCHECKED, uncheckedText);
			textByState.put(State.UNKNOWN, unknownText);
		}
		this.hasText = !textByState.isEmpty();
	}

	public final String getAttributeName() {
		return attrName;
	}

	@Override
	protected final Control createPropertyControl(Composite parent,
			final MFPropertySection propSection) {
		// using fake composite to change background color
		Composite panel = new Composite(parent, SWT.NONE);
		// Copies the parent's background and font so the wrapper panel looks like part of the
		// parent.
		panel.setBackground(panel.getParent().getBackground());
		panel.setFont(panel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
				.grab(true, true).span(1, 1).applyTo(panel);
		// A second column is made only when there is state text to show beside the checkbox.
		GridLayoutFactory.swtDefaults().numColumns(hasText ? 2 : 1)
				.equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(panel);

		this.btn = propSection.getWidgetFactory()
				.createBoolean3StateHyperlink(panel, "",
						MFImages.CHECKBOX_TRUE.get(),
						MFImages.CHECKBOX_FALSE.get(),
						MFImages.CHECKBOX_UNKNOWN.get(),
						MFImages.CHECKBOX_TRUE.getDisabled(),
						MFImages.CHECKBOX_FALSE.getDisabled(),
						MFImages.CHECKBOX_UNKNOWN.getDisabled());
		this.btn.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				try {
					// The widget has already changed its state when this runs, so the new value is
					// read from it, and UNKNOWN counts as false.
					boolean newValue = State.CHECKED == NewBooleanPropertyItem.this.btn
							.getState();
					// Inverting here matches the inversion in _getSingleState, so a negative item
					// stores the opposite of what it displays.
					if (isNegative()) {
						newValue = !newValue;
					}
					applyChanges(newValue, propSection);
				} catch (Throwable exception) {
					Logs.logError(exception, MFUIPlugin.getDefault()
							.getBundle());
				}
			}

		});
		if (hasText) {
			// The state text is read-only and disabled, so it can't be edited or focused, and its
			// background is matched to the panel.
			this.text = new Text(panel, SWT.READ_ONLY);
			this.text.setEnabled(false);
			this.text.setBackground(this.text.getParent().getBackground());
			GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER)
					.grab(true, false).applyTo(text);
		}
		// The hyperlink itself is returned, not the wrapper panel that holds it.
		return btn;
	}

	protected void applyChanges(boolean newValue,
			final MFPropertySection propSection) {
		propSection.valueChanged(attrName, newValue, "Set " + getLabelText());
	}

	protected boolean isNegative() {
		return false;
	}

	@Override
	protected final GridData createControlGridData() {
		// Without text the checkbox is centred and takes spare width; with text it keeps its
		// natural size at the start of the cell.
		if (hasText) {
			return GridDataFactory.swtDefaults().align(SWT.BEGINNING,
					SWT.CENTER).grab(false, false).create();
		} else {
			return GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER)
					.grab(true, false).create();
		}
	}

	protected final void setSelected(State state) {
		this.btn.setState(state);
		if (hasText) {
			// A state with no entry in the map shows as an empty text.
			this.text.setText(StringUtils.defaultString(textByState.get(state)));
		}
	}

	public final State getState() {
		return this.btn.getState();
	}

	public final void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		// The steps run in this order: pre hook, then the common state is computed and shown, then
		// the post hook.
		handlePreRefresh(models, model, commonParent, data);
		State commonState = getCommonState(models, model, data);
		setSelected(commonState);
		handlePostRefresh(models, model, commonParent, data);
	}

	protected void handlePreRefresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
	}

	protected void handlePostRefresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
	}

	private final State getCommonState(List<IMFElement> models,
			IMFElement model, Object data) {
		// With a single model only its state counts and models is ignored. Otherwise all states
		// must match: CHECKED, CHECKED gives CHECKED, while CHECKED, UNCHECKED returns UNKNOWN as
		// soon as the second differs. With no model and a null or empty list the result stays
		// null.
		State state = null;
		if (model != null) {
			state = _getSingleState(model, data);
		} else {
			if (models != null && !models.isEmpty()) {
				State commonState = null;
				for (IMFElement m : models) {
					state = _getSingleState(m, data);
					if (commonState == null) {
						commonState = state;
					} else {
						if (commonState != state) {
							return State.UNKNOWN;
						}
					}
				}
				// Null here means every element yielded a null state, and that case is shown as
				// UNKNOWN.
				if (commonState == null) {
					return State.UNKNOWN;
				} else {
					state = commonState;
				}
			}
		}
		return state;
	}

	private State _getSingleState(IMFElement model, Object data) {
		State state = getSingleState(model, data);
		if (isNegative()) {
			// For negative items CHECKED and UNCHECKED are swapped through State.getNegative
			// before they reach the widget.
			state = state.getNegative();
		}
		return state;
	}

	protected State getSingleState(IMFElement model, Object data) {
		// Subclasses may override this to read other data; the default never returns null.
		return getModelValue(model) ? State.CHECKED : State.UNCHECKED;
	}

	private final boolean getModelValue(IMFElement elem) {
		// Only the exact string "true" counts as set; a null element or any other value, including
		// "TRUE", gives false.
		if (elem != null
				&& "true".equals(elem.valueOf("@" + attrName)))
			return true;
		else
			return false;
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent,
			MFPropertySection propSection, int externalEditorId) {
		return null;
	}

	public final Object getValue() {
		// Returns a boxed Boolean that is true only for CHECKED, so UNKNOWN reads as false.
		return getState() == State.CHECKED;
	}

}
