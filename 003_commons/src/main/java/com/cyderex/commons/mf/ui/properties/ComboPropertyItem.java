/*
 * A read-only combo editor for one string attribute of the selected model elements. setItems
 * stores the raw values and gives the combo its display labels, where labels[i] stands for
 * values[i]. setText then picks one of three cases: the element's own value, an inherited value,
 * or a placeholder. It sets the text color and a Status, and that Status chooses the icon and
 * tooltip shown through setErrorStatus. refresh reads the attribute from one or more models, and
 * the selection listener sends the value at the chosen index back through the property section.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.swt.CCombo2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class ComboPropertyItem extends AbstractMFPropertyItem {

    /**
     * Outcome of setText, also used as the key into the icon and tooltip maps.
     */
    public static enum Status {
        OK, INHERITED_OK, INHERITED_EMPTY, ERROR, INHERITED_ERROR;
    };

    /**
     * Text color for an inherited value that is not in the values list.
     */
    public static final Color INHERITED_ERROR_COLOR = new Color(null, 255, 100, 100);

    /**
     * Attribute name: read from models as "@" + id and passed as the key to valueChanged.
     */
    public final String id;
    /**
     * Raw values in the same order as the combo labels. This stays null until setItems is called,
     * and getSize returns 0 then.
     */
    protected String[] values;

    /**
     * When true, an empty current value counts as the element's own value instead of falling back
     * to the inherited value.
     */
    private final boolean acceptEmptyCurrentValue;
    /**
     * Filled by registerIconImage. A status with nothing registered yields null, and that null is
     * passed on to setErrorStatus.
     */
    protected final Map<Status, Image> iconImages = new EnumMap<Status, Image>(Status.class);
    protected final Map<Status, String> iconToolTipTexts = new EnumMap<Status, String>(Status.class);

    /**
     * Uses the descriptor's attribute name as id and its label as the label text.
     */
    public ComboPropertyItem(IClipboardAttributeDescriptor clipboardAttributeDescriptor, int externalEditorsCount) {
        this(clipboardAttributeDescriptor.getAttributeName(), clipboardAttributeDescriptor.getLabel(),
            externalEditorsCount);
    }

    public ComboPropertyItem(String id, String labelText, int externalEditorsCount) {
        this(id, labelText, externalEditorsCount, false);
    }

    public ComboPropertyItem(String id, String labelText, int externalEditorsCount, boolean acceptEmptyCurrentValue) {
        super(labelText, externalEditorsCount);
        this.id = id;
        this.acceptEmptyCurrentValue = acceptEmptyCurrentValue;
    }

    public void registerIconImage(Status status, Image image) {
        iconImages.put(status, image);
    }

    public void registerIconToolTipText(Status status, String text) {
        iconToolTipTexts.put(status, text);
    }

    /**
     * Shows the raw values themselves as the labels.
     */
    public void setItems(String[] values, String currentValue, String inheritedValue, String emptyInheritedLabel) {
        setItems(values, values, currentValue, inheritedValue, emptyInheritedLabel);
    }

    /**
     * The control must already exist, since it is cast to CCombo2. The selection listener maps the
     * combo index straight to values[index], so both arrays must keep the same order.
     */
    public void setItems(String[] values, String[] labels, String currentValue, String inheritedValue,
        String emptyInheritedLabel) {
        this.values = values;
        ((CCombo2) ctrl).setItems(labels);
        setText(currentValue, inheritedValue, emptyInheritedLabel);
    }

    public final int getSize() {
        return values != null ? values.length : 0;
    }

    @Deprecated
    public final void setText(String currentValue) {
        setText(currentValue, "", "");
    }

    @Deprecated
    public final void setText(String currentValue, String inheritedValue, String emptyInheritedLabel) {
        setText(currentValue, inheritedValue, emptyInheritedLabel, acceptEmptyCurrentValue);
    }

    /**
     * Example: values {"a","b"}, labels {"Alpha","Beta"}, current "", inherited "b",
     * acceptEmptyCurrentValue false. The first test fails and the inherited branch finds index 1.
     * It shows "Beta " in dark gray with status INHERITED_OK.
     */
    protected void setText(String currentValue, String inheritedValue, String emptyInheritedLabel,
        boolean acceptEmptyCurrentValue) {
        // Turns nulls into "" so the equals checks below cannot throw.
        currentValue = StringUtils.defaultString(currentValue);
        inheritedValue = StringUtils.defaultString(inheritedValue);
        emptyInheritedLabel = StringUtils.defaultString(emptyInheritedLabel);
        Status status = null;
        CCombo2 combo = (CCombo2) ctrl;
        // ArrayUtils.indexOf gives -1 for a null values array. So before setItems, any non-empty
        // current value ends up as ERROR.
        if (!currentValue.equals("") || acceptEmptyCurrentValue) {
            int index = ArrayUtils.indexOf(values, currentValue);
            if (index != -1) {
                // Shows the label at that index, not the raw value.
                combo.setText(combo.getItem(index));
                combo.setTextForeground(combo.getForeground());
                status = Status.OK;
            } else {
                combo.setText(currentValue);
                combo.setTextForeground(JFaceColors.getErrorText(combo.getDisplay()));
                status = Status.ERROR;
            }

        } else if (!inheritedValue.equals("")) {
            int index = ArrayUtils.indexOf(values, inheritedValue);
            if (index != -1) {
                // The trailing space makes the shown text differ from the plain label. getText
                // will therefore return "Beta " rather than "Beta".
                combo.setText(combo.getItem(index) + ' ');
                combo.setTextForeground(combo.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
                status = Status.INHERITED_OK;
            } else {
                combo.setText(inheritedValue + ' ');
                combo.setTextForeground(INHERITED_ERROR_COLOR);
                status = Status.INHERITED_ERROR;
            }
        } else {
            combo.setText(emptyInheritedLabel);
            combo.setTextForeground(combo.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
            status = Status.INHERITED_EMPTY;
        }
        // Every branch above sets status, so the lookups never use a null key.
        setErrorStatus(iconToolTipTexts.get(status), iconImages.get(status));
    }

    /**
     * Subclasses return true to keep error and inherited styling while the control is disabled.
     */
    protected boolean accectErrorStatusIfNotEditable() {
        return false;
    }

    /**
     * When disabled and not overridden, this resets the text to the normal color and shows the OK
     * icon and tooltip.
     */
    public void setEnabledCtrl(boolean ctrlEditable) {
        super.setEnabledCtrl(ctrlEditable);
        if (!accectErrorStatusIfNotEditable()) {
            CCombo2 combo = (CCombo2) ctrl;
            if (!ctrlEditable) {
                combo.setTextForeground(combo.getForeground());
                Status status = Status.OK;
                setErrorStatus(iconToolTipTexts.get(status), iconImages.get(status));
            }
        }
    }

    public String getText() {
        return ((CCombo2) ctrl).getText();
    }

    protected ImageHyperlink createImageHyperlink(Composite parent, MFPropertySection propSection, int index) {
        return null;
    }

    /**
     * Ignores selections with no matching value, such as index -1 or values not yet set.
     */
    protected SelectionListener createSelectionListener(final CCombo2 combo, final MFPropertySection propSection) {
        SelectionListener comboListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                if (values == null) {
                    return;
                }
                int index = combo.getSelectionIndex();
                if (index >= 0 && index < values.length) {
                    propSection.valueChanged(id, values[index], "Change " + getLabelText());
                }
            }
        };
        return comboListener;
    }

    @Override
    protected final Control createPropertyControl(Composite parent, final MFPropertySection propSection) {
        // The combo is read-only and not editable. The text listener below therefore calls
        // valueChanged only if something later makes the combo editable.
        final CCombo2 combo = CCombo2.createFormCCombo2(parent, SWT.READ_ONLY, propSection.getWidgetFactory());
        combo.setEditable(false);

        SelectionListener comboListener = createSelectionListener(combo, propSection);
        if (comboListener != null) {
            combo.addSelectionListener(comboListener);
        }

        TextChangeHelper textListener = new TextChangeHelper() {
            @Override
            public void textChanged(Control control) {
                if (combo.getEditable()) {
                    propSection.valueChanged(id, combo.getText(), "Change " + getLabelText());
                }
            }
        };
        // Both Enter and text changes go to textChanged, which checks getEditable each time.
        textListener.startListeningForEnter(combo.getTextWidget());
        textListener.startListeningTo(combo.getTextWidget());
        return combo;
    }

    /**
     * If the models disagree (null common value), acceptEmpty is forced false. The empty current
     * value then falls through to the placeholder branch, which shows "<Different Values>".
     */
    public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
        String commonValue = getCommonValue(models, model, data);
        if (commonValue == null) {
            setText("", "", "<Different Values>", false);
        } else {
            setText(commonValue, "", "", acceptEmptyCurrentValue);
        }
    }

    /**
     * A single model wins over the list. The method returns null when there are no models or when
     * two values differ. A leading null value is replaced by the next one: [null, "x", "x"] gives
     * "x", while ["x", null] gives null.
     */
    protected final String getCommonValue(List<IMFElement> models, IMFElement model, Object data) {
        if (model != null) {
            return getModelValue(model);
        } else if (models != null && !models.isEmpty()) {
            String commonValue = null;
            for (IMFElement m : models) {
                String value = getModelValue(m);
                if (commonValue == null) {
                    commonValue = value;
                } else if (!ObjectUtils.equals(commonValue, value)) {
                    return null;
                }
            }
            return commonValue;
        } else {
            return null;
        }
    }

    /**
     * If values differ, commonValue becomes "" and stays "". values collects the distinct non-null
     * values, sorted. Example: ["b", "a", "b"] gives commonValue "" and values ["a", "b"].
     */
    @Deprecated
    protected final ModelValues getModelValues(List<IMFElement> models, IMFElement model, Object data) {
        if (model != null) {
            String value = getModelValue(model);
            return new ModelValues(value);
        } else if (models != null && !models.isEmpty()) {
            List<String> values = new ArrayList<String>();
            String commonValue = null;
            for (IMFElement m : models) {
                String value = getModelValue(m);
                if (commonValue == null) {
                    commonValue = value;
                } else if (!ObjectUtils.equals(commonValue, value)) {
                    commonValue = "";
                }
                if (value != null && !values.contains(value)) {
                    values.add(value);
                }
            }
            Collections.sort(values);
            return new ModelValues(commonValue, values);
        } else {
            return null;
        }
    }

    /**
     * Reads attribute "@" + id. A null element gives "".
     */
    public String getModelValue(IMFElement elem) {
        return elem != null ? elem.valueOf(new StringBuilder().append('@').append(id).toString()) : "";
    }

    public Object getValue() {
        return getText();
    }

    /**
     * Result of getModelValues. commonValue is never null and values is unmodifiable.
     */
    public static final class ModelValues {

        public final String commonValue;
        public final List<String> values;

        private ModelValues(String commonValue) {
            // The one-element list holds the value, or "" when it is null.
            this(commonValue, Collections.singletonList(StringUtils.defaultString(commonValue)));
        }

        private ModelValues(String commonValue, List<String> values) {
            this.commonValue = StringUtils.defaultString(commonValue);
            this.values = values == null ? Collections.unmodifiableList(new ArrayList<String>())
                    : Collections.unmodifiableList(values);
        }
    }
}
