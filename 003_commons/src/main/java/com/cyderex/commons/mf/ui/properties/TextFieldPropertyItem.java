/*
 * Binds one text attribute of model elements to a single-line SWT text field in a property
 * section. refresh reads the attribute from one model, or from several models that must all agree,
 * and shows it. User edits go back through valueChanged to the section under the item's id. A
 * read-only request turns the field into selection mode: the text can be selected but not edited,
 * and no change listener is attached. Validation errors recolour the text, and any later
 * modification clears them.
 */
package com.cyderex.commons.mf.ui.properties;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

@SuppressWarnings("javadoc")
public class TextFieldPropertyItem extends AbstractMFPropertyItem {
	private boolean readOnly;
	private TextChangeHelper textListener;

	private String attrName;

	private boolean enableSelection = false;

	private String id;

	private IPropertyValidator validator;

	private Color bkForegroundColor;

	public TextFieldPropertyItem(final IClipboardAttributeDescriptor attributeDescriptor, final boolean readOnly, final int externalEditorsCount) {
		this(attributeDescriptor.getAttributeName(), attributeDescriptor.getLabel(), readOnly, externalEditorsCount);
	}

	public TextFieldPropertyItem(String id, String labelText, boolean readOnly, int externalEditorsCount) {
		this(id, labelText, id, readOnly, externalEditorsCount);
	}
	
	/**
	 * A true readOnly argument sets selection mode and then clears the readOnly flag. From then
	 * on, the non-editable behaviour comes from isEnableSelection.
	 */
	private TextFieldPropertyItem(String id, String labelText, String attrName, boolean readOnly, int externalEditorsCount) {
		super(labelText, externalEditorsCount);
		this.attrName = attrName;
		this.id = id;
		this.readOnly = readOnly;
		if(readOnly){
			setEnableSelection(true);
			this.readOnly = false;
		}
	}
	
	/**
	 * Works like the constructor: true switches to selection mode and reapplies the enabled state.
	 * The current text is then written back unconditionally, bypassing the equality check.
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		if(readOnly){
			setEnableSelection(true);
			this.readOnly = false;
			setEnabled(isEnabled());
		}
		setText(getText(), false);
	}

	/**
	 * A single model takes priority over the list. For list values "a","a" the result is "a"; for
	 * "a","b" it is null, the same as for no models, so a mixed selection shows as empty.
	 */
	protected final String getCommonValue(List<IMFElement> models, IMFElement model, Object data) {
		if(model != null) {
			return getModelValue(model);
		}
		if(models != null && !models.isEmpty()) {
			String commonValue = null; 
			for (IMFElement m : models) {
				String value = getModelValue(m);
				if(commonValue == null) {
					commonValue = value;
				} else if(!ObjectUtils.equals(commonValue, value)){
					return null;
				}
			}
			return commonValue;
		}
		return null;
	}
	
	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		// A null common value empties the field and skips validation.
		String commonValue = getCommonValue(models, model, data);
		if(commonValue == null) {
			setText("");
			return;
		}
		// Text is set before validating because the modify listener clears the error status.
		// Reversing the order would wipe the validator's message straight away.
		setText(commonValue);
		if(validator != null) {
			String error = validator.validate(models, model, commonValue);
			doSetErrorStatus(error);
		}
	}
	
	/**
	 * The original foreground is captured once, on the first error, and restored when the error
	 * clears. If no error was ever shown, clearing just records the current colour.
	 */
	private void doSetErrorStatus(String error) {
		if(!StringUtils.isBlank(error)){
			setErrorStatus(error);
			if(bkForegroundColor == null){
				bkForegroundColor = ctrl.getForeground();
			}
			ctrl.setForeground(JFaceColors.getErrorText(ctrl.getDisplay()));
		} else {
			setErrorStatus(null);
    		if(bkForegroundColor != null){
    			ctrl.setForeground(bkForegroundColor);
    		} else {
    			bkForegroundColor = ctrl.getForeground();
    		}
		}
	}
	
	public String getModelValue(IMFElement model) {
		return model != null ? model.valueOf(new StringBuilder(String.valueOf('@'))
				.append(attrName).toString()) : "";
	}

	protected final String getAttrName() {
		return attrName;
	}
	
	public final void setText(String textValue) {
		setText(textValue, true);

	}

	/**
	 * With checkFlag set, an unchanged value is skipped. Programmatic writes are bracketed by
	 * startNonUserChange/finishNonUserChange, and the finally block closes the bracket even if
	 * setText throws.
	 */
	private void setText(String textValue, boolean checkFlag) {
		if (getTextControl() == null) {
			return;
		}
		if (checkFlag && getTextControl().getText().equals(textValue)) {
			return;
		}

		if (!readOnly && textListener != null) {
			textListener.startNonUserChange();
		}
		try {
			getTextControl().setText(textValue);
		} finally {
			if (!readOnly && textListener != null) {
				textListener.finishNonUserChange();
			}
		}
	}

	@Override
	public void setEnabledCtrl(boolean editable) {
		// The field is editable only when enabled, not read-only and not in selection mode.
		editable = editable && !readOnly;
		super.setEnabledCtrl(editable);
		getTextControl().setEditable(editable && !isEnableSelection());
	}

	public String getText() {
		return getTextControl().getText();
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent, MFPropertySection section, int mask) {
		// Text items provide no hyperlink.
		return null;
	}

	@Override
	protected Control createPropertyControl(Composite parent, final MFPropertySection section) {
		// Selection mode creates a READ_ONLY text; otherwise a SINGLE-line one.
		final Text text = section.getWidgetFactory().createText(parent, "",isEnableSelection() ? SWT.READ_ONLY : SWT.SINGLE);
		adjustTextControl(text, section);
		// While the text is empty, draws the subclass hint in dark gray at (3,0). Exceptions are
		// logged so painting never fails outright.
		text.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				try {
					if(Strings.isNullOrEmpty(text.getText())){
						String txt = getTextWhenEmpty(section.getSingleModel());
						if(!Strings.isNullOrEmpty(txt)){
							e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_DARK_GRAY));
							e.gc.drawText(txt, 3, 0, true);
						}
					}
				} catch(Exception e1) {
					Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
				}
			}
		});
		return text;
	}

	/**
	 * The default returns no hint, so nothing is painted.
	 */
	protected String getTextWhenEmpty(IMFElement model) {
		return null;
	}

	protected Text getTextControl() {
		return (Text) ctrl;
		
	}

	protected void adjustTextControl(Text text, final AbstractGEFPropertySection<?> propSection) {
		// The change helper exists only for editable fields. It reports changes through
		// valueChanged, including on Enter.
		if (!readOnly && !isEnableSelection()) {			
			textListener = new TextChangeHelper() {
				@Override
				public void textChanged(Control control) {
					valueChanged(propSection);
				}
			};
			
			textListener.startListeningForEnter(text);
			textListener.startListeningTo(text);
		}

		// Selection mode uses the shadow colour to show the text is not editable.
		Color bg = text.getDisplay().getSystemColor(
				isEnableSelection() ? SWT.COLOR_WIDGET_NORMAL_SHADOW : SWT.COLOR_WIDGET_FOREGROUND);
		text.setForeground(bg);
		TextListener listener = new TextListener(text);
		text.addMouseListener(listener);
		text.addFocusListener(listener);
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				doSetErrorStatus(null);
			}
		});
	}

	protected void valueChanged(AbstractGEFPropertySection<?> propSection) {
		// Reports the id, the current text and an undo label such as "Change Name".
		propSection.valueChanged(id, getText(), new StringBuilder(
				"Change ").append(getLabelText()).toString());
	}

	protected void setEnableSelection(boolean enableSelection) {
		this.enableSelection = enableSelection;
	}

	protected boolean isEnableSelection() {
		return enableSelection;
	}

	public void setPropertyValidator(IPropertyValidator validator) {
		this.validator = validator;
	}

	/**
	 * Selects all text on the first click after focus arrives, unless the user already made a
	 * selection. Later clicks leave the selection alone until focus is lost again.
	 */
	private class TextListener extends MouseAdapter implements
			FocusListener {
		private Text text;
	
		private boolean editing=false;
		
		public TextListener(Text text) {
			this.text = text;
		}
		
		public void mouseUp(MouseEvent e) {
			if (editing) {
				return;
			}
			editing = true;
			if (text.getSelectionCount() > 0) {
				return;
			}
			text.selectAll(); 
		}

		public void focusGained(FocusEvent e) {
			
		}

		public void focusLost(FocusEvent e) {
			editing=false;
		}
	}


	@Override
	public Object getValue() {
		return getText();
	}
}
