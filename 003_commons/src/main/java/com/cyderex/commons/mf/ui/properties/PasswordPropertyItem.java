/*
 * Edits a string attribute in a masked password field and, when a flag attribute name is given, a
 * checkbox that marks the stored string as encrypted. refresh reads both attributes and shows the
 * decrypted text when the flag is "true". valueChanged compares the stored values with the widgets
 * and issues one command that sets the text, or the text and the flag together, through the
 * property section. Encryption and decryption go through PasswordHelper, so the flag attribute
 * tells whether the stored string is ciphertext.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.PasswordHelper;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributePairCommand;
import com.cyderex.commons.mf.ui.swt.CheckBox2;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class PasswordPropertyItem extends TextFieldPropertyItem {

    private String booleanAttrName;
    private boolean needCheckBox;
    private CheckBox2 checkBox;

    /**
     * maps String attribute to a String property item; a <em>boolean</em> item
     * is typically associated to String property item via an additional
     * boolean attribute (<code>booleanAttrName</code>) to indicate if the
     * String attribute has to be encrypted.
     * 
     * @param stringAttrName
     * @param labelText
     * @param booleanAttrName
     *            if not given, no checkboxes appear in UI
     * @param isReadOnly
     */
    public PasswordPropertyItem(String stringAttrName, String labelText,
            String booleanAttrName, boolean isReadOnly, int externalEditorsCount) {
        super(stringAttrName, labelText, isReadOnly, externalEditorsCount);
        this.booleanAttrName = booleanAttrName;
        // An empty flag name turns the checkbox off, and the item then acts as a plain masked text
        // field.
        this.needCheckBox = !this.booleanAttrName.equals("");
    }

    @Override
    protected Control createPropertyControl(final Composite parent,
            final MFPropertySection propSection) {
        // Items with selection enabled get a read-only field; either way PASSWORD masks the input.
        final int textStyle = ((isEnableSelection() ? SWT.READ_ONLY : SWT.SINGLE) | SWT.PASSWORD);
        this.checkBox = CheckBox2.createCheckBox2(parent,
                propSection.getWidgetFactory(),this.needCheckBox, textStyle);

        if (this.needCheckBox) {
            SelectionListener checkboxListener = new SelectionAdapter() {
                @Override
                public void widgetSelected(final SelectionEvent event) {
                    // Toggling the checkbox commits at once through the same path as a text edit.
                    valueChanged(propSection);
                }
            };
            checkBox.getCheckbox().addSelectionListener(checkboxListener);
        }
        this.checkBox.setToolTipText("Crypt password");

        final Text text = this.checkBox.getText();
        text.setEchoChar('*');
        adjustTextControl(text, propSection);
        return this.checkBox;
    }

    @Override
    protected void valueChanged(AbstractGEFPropertySection<?> propSection) {
        IMFElement elem = (IMFElement) propSection.getSingleModel();
        if (elem == null) {
            return;
        }

        // Without a checkbox both flags are false, so only the text is compared and written.
        boolean oldFlagValue = needCheckBox
                && "true".equals(elem.valueOf("@"
                        + booleanAttrName));

        boolean newFlagValue = needCheckBox
                && Boolean.valueOf(checkBox.getCheckbox().getSelection());

        String oldText = elem.valueOf("@" + getAttrName());

        String newText = getText();

        // An unchecked box writes null for the flag, not "false".
        String booleanValue = newFlagValue ? "true" : null;

        // When encryption is turned on, the stored text is encrypted, not the typed one. With the
        // flag kept on, the stored value is decrypted and compared, and only a changed text is
        // re-encrypted. With the flag kept off, an unchanged text returns early. When encryption
        // is turned off this block is skipped, and the typed text, which refresh showed decrypted,
        // is written as plain text with the flag cleared.
        if (!oldFlagValue || newFlagValue) {
            if (!oldFlagValue && newFlagValue) {
                newText = PasswordHelper.encrypt(oldText);
            } else if (oldFlagValue != newFlagValue) {
                return;
            } else if (newFlagValue) { // encrypted text
                oldText = PasswordHelper.decrypt(oldText);
                if (newText.equals(oldText)) {
                    return;
                }
                // for text - encryption done here
                newText = PasswordHelper.encrypt(newText);
            } else if (newText.equals(oldText)) {
                return;
            }
        }

        Command cmd = null;
        // With a checkbox the text and the flag are set by one command, so they change together.
        if (needCheckBox) {
            cmd = new SetAttributePairCommand(elem, getAttrName(),
                    booleanAttrName, newText, booleanValue, elem.getModelId(),
                    propSection.getEditPartViewer());
        } else {
            cmd = new SetAttributeCommand(elem, getAttrName(), newText, elem
                    .getModelId(), propSection.getEditPartViewer());
        }
        propSection.valueChanged(getAttrName(), cmd, "Change "
                + getLabelText());
    }

    /**
     * If true, then the control can be edited.
     *
     */
    public void setEnabledCtrl(boolean ctrlEditable) {
        super.setEnabledCtrl(ctrlEditable);
        if (this.needCheckBox) {
            // The checkbox follows the same editable state as the text field.
            this.checkBox.getCheckbox().setEnabled(ctrlEditable);
        }
    }

    @Override
    public void refresh(List<IMFElement> models, IMFElement model,
            IMFElement input, Object data) {
        // Decryption applies only when a single model is given, the checkbox is in use and its
        // flag reads "true"; a flag of "false" shows the stored string as it is.
        boolean sel = (models != null) && (model != null) && needCheckBox
                && "true".equals(model.valueOf("@" + booleanAttrName));
        if ((getAttrName() != null) && !getAttrName().equals("")) {
            String value = model != null ? model.valueOf("@"
                    + getAttrName()) : null;
                    
            if (sel) {
                value = PasswordHelper.decrypt(value);
            }
            // A null value, as when there is no model, shows as an empty field.
            setText(StringUtils.defaultString(value));
        }
        if (this.needCheckBox) {
            this.checkBox.getCheckbox().setSelection(sel);
        }

    }

    @Override
    protected Text getTextControl() {
        // Returns the field inside the CheckBox2 composite, not a separate control.
        return this.checkBox.getText();
    }

}
