/*
 * Rejects a property value that URL-encoding would change, so only text with no characters
 * URLCodec escapes passes; null and blank values pass. The single shared instance comes from
 * getDefault.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;

import java.util.List;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringUtils;

public class CustomURLValidator implements IPropertyValidator {

  private static final URLCodec URL_CODEC = new URLCodec();
  private static final CustomURLValidator validator = new CustomURLValidator();

  public static CustomURLValidator getDefault() {
    return validator;
  }

  private CustomURLValidator() {
  }

  @Override
  public String validate(List<IMFElement> models, IMFElement model,
      Object commonValue) {
    if (commonValue != null) {
      String customURLName = commonValue.toString();
      // Blank or null values raise no error; null means valid.
      if (StringUtils.isBlank(customURLName)) {
        return null;
      }
      try {
        // "my-page" encodes to itself and passes, while "my page" becomes "my+page" and "a/b"
        // becomes "a%2Fb", so both are rejected.
        if (customURLName.equals(URL_CODEC.encode(customURLName))) {
          return null;
        } else {
          return "The entered value contains reserved characters";
        }
      } catch (Throwable e) {
        // Any encoding failure is reported with the same message as a changed value.
        return "The entered value contains reserved characters";
      }
    }
    return null;
  }

}
