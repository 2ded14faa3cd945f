package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * An extension of {@link TextFieldPropertyItem} to display integer properties.
 * 
 */
public class IntegerPropertyItem extends TextFieldPropertyItem {
  /**
   * The default integer validator.
   * 
   */
  private static final IPropertyValidator VALIDATOR = new IPropertyValidator() {
    // Null and blank values pass, and "${...}" placeholders pass unparsed. " 42 " passes after
    // trimming, while "4.2" and "3000000000" fail because they do not parse as an int.
    @Override
    public String validate(List<IMFElement> models, IMFElement model, Object commonValue) {
      if (commonValue != null) {
        String txt = commonValue.toString().trim();
        if (StringUtils.isBlank(txt)) {
          return null;
        }
        if (txt != null && txt.startsWith("${") && txt.endsWith("}")) {
          return null;
        }
        try {
          Integer.parseInt(txt);
        } catch (Throwable e) {
          return "The entered value does not contain a parsable integer";
        }
      }
      return null;
    }
  };

  /**
   * @param clipboardAttributeDescriptor The clipboard attribute descriptor.
   * @param readOnly If true, the text field will not be editable as default.
   * @param externalEditorsCount
   */
  public IntegerPropertyItem(IClipboardAttributeDescriptor clipboardAttributeDescriptor, boolean readOnly,
      int externalEditorsCount) {
    this(clipboardAttributeDescriptor.getAttributeName(), clipboardAttributeDescriptor.getLabel(), readOnly,
        externalEditorsCount);
  }

  /**
   * @param id The property item id.
   * @param labelText The property item label.
   * @param readOnly If true, the text field will not be editable as default.
   * @param externalEditorsCount
   */
  public IntegerPropertyItem(String id, String labelText, boolean readOnly, int externalEditorsCount) {
    super(id, labelText, readOnly, externalEditorsCount);
    // One stateless validator instance is shared by every integer item.
    setPropertyValidator(VALIDATOR);
  }
}
