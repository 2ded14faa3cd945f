/*
 * Checks a property value as a Java regular expression. It returns an error message when
 * Pattern.compile fails, and null for a null value, a blank value or a valid pattern.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class RegExpValidator implements IPropertyValidator {

	
	public RegExpValidator() {
	}


	
	/*
	 * (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.properties.IPropertyValidator#validate(java.util.List, com.cyderex.commons.mf.IMFElement, java.lang.Object)
	 */
	public String validate(List<IMFElement> ignore, IMFElement model, Object commonValue) {
		// The value is converted with toString, so a non-String value is checked by its string
		// form.
		if(commonValue!=null){
			String regExp = commonValue.toString();
			if(StringUtils.isBlank(regExp)) return null; // ignore blank expressions
			try {
				Pattern.compile(regExp);
			} catch (Exception e) {
				return "Invalid regular expression: "+e.getMessage();
			}
		}
		return null;
	}

}
