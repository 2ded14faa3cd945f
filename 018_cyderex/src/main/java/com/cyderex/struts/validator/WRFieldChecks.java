/*
 * Provides Commons Validator routines for Struts form beans. Each routine reads one field's value
 * through WRValidatorHelper and tests it against variables from the field's configuration, such as
 * patterns, value lists, bounds or other fields. On failure it records a message through
 * WRValidatorHelper.addError, and it returns whether the field passes. Most routines treat a blank
 * or null value as a pass, which leaves required-ness to a separate rule. The typed routines parse
 * user-locale text with a ValueLocalizer and write the result back into the bean when the property
 * name contains "_locale". Several routines depend on the RTXManager and HttpRequestHelper stored
 * as servlet-context attributes.
 */
package com.cyderex.struts.validator;

import com.octo.captcha.service.image.ImageCaptchaService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.rtx.localization.ValueLocalizer;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.WRPageFormBean;
import com.cyderex.struts.validation.CaptchaSupport;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.KeyValue;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.validator.Field;
import org.apache.commons.validator.GenericTypeValidator;
import org.apache.commons.validator.GenericValidator;
import org.apache.commons.validator.Validator;
import org.apache.commons.validator.ValidatorAction;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.RequestUtils;

public class WRFieldChecks{
  /**
   * Parses a localized boolean text. Blank or null input passes and leaves the bean untouched. The
   * pattern is the field's "pattern" variable if set. Otherwise it comes from the localization
   * service for the "dataType" variable (default "boolean") in the user's locale. A null parse
   * result adds an error and fails. A non-null result is written back only into properties whose
   * name contains "_locale".
   */
  public static boolean validateBoolean(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    //get the value
    String value= WRValidatorHelper.getValueAsString(bean, field);

    //return if it's null or empty
    if(!GenericValidator.isBlankOrNull(value)){
      try{
        Locale locale = RequestUtils.getUserLocale(request,null);
        String pattern = field.getVarValue("pattern");
        if(StringUtils.isBlank(pattern)){
          // The RTXManager is read from the servlet context on every call. If it is not
          // registered, the null reference throws inside the try, and the catch below fails the
          // field.
          RTXManager mgr = (RTXManager) request.getSession().getServletContext().getAttribute("com.cyderex.struts.RTX");
          String type = StringUtils.defaultString(field.getVarValue("dataType"),"boolean");
          pattern = mgr.getLocalizationService().getPattern(type,locale);
        }
        ValueLocalizer localizer = LocalizationHelper.getLocalizer("boolean");
        Boolean booleanValue = (Boolean)localizer.delocalize(value, locale, pattern);
        if(booleanValue != null) {
          if(StringUtils.contains(field.getProperty(),"_locale")){
            WRValidatorHelper.setField(bean,field.getProperty(),booleanValue);
          }
          return true;
        } else {
          WRValidatorHelper.addError(va, field, errors, validator, request);
          return false;
        }
      } catch (Exception e){
        // Any lookup or parse failure adds an error and puts the raw text back into the property,
        // so the bean keeps what was submitted rather than a partial value.
        WRValidatorHelper.addError(va, field, errors, validator, request);
        WRValidatorHelper.setField(bean, field.getProperty(), value);
      }
      return false;
    }
    return true;
  }

  /**
   * Passes as soon as one of the properties listed in the "fields" variable, separated by "|", has
   * a non-blank value. For example, with "phone|email", a filled email alone passes. If none is
   * filled, a single error is added for this field.
   */
  public static boolean validateFormNotEmpty(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    //get fields
    String fields = field.getVarValue( "fields" );

    //parse the list of field identifiers
    StringTokenizer st = new StringTokenizer(fields, "|");

    //for each field, test to see if its value is filled in the form
    while(st.hasMoreTokens()){
      // Tokens are used as property names exactly as split, with no trimming, so "a | b" looks up
      // "a " and " b".
      String fieldId= st.nextToken();
      String value= WRValidatorHelper.getValueAsString(bean, fieldId);
      if(!GenericValidator.isBlankOrNull(value)){
        //we found a filled field, immediately return true
        return true;
      }
    }

    //none of the fields is filled, return false
    WRValidatorHelper.addError(va, field, errors, validator, request);
    return false;
  }

  /**
   * Compares this field's value with the property named by "secondFieldEqual". Null values become
   * "" first, so equals is never called on null. Apart from the both-blank case below, the strings
   * must match exactly, including case: "Pass1" against "pass1" fails.
   */
  public static boolean validateEqualToField(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    //get the first value
    String value= StringUtils.defaultString(
        WRValidatorHelper.getValueAsString(bean, field));

    //get the second value
    String field2 = field.getVarValue("secondFieldEqual");
    String value2= StringUtils.defaultString(
        WRValidatorHelper.getValueAsString(bean, field2));

    //if both are null or empty it's ok, we cannot say if it's equal
    if(GenericValidator.isBlankOrNull(value) && GenericValidator.isBlankOrNull(value2)){
      // isBlankOrNull trims, so whitespace-only values on both sides also pass here even when the
      // two strings differ, for example " " and "".
      return true;
    }

    if(value.equals(value2)){
      return true;
    } else {
      WRValidatorHelper.addError(va, field, errors, validator, request);
      return false;
    }
  }

  /**
   * Fails when this field's value equals the value of any property named in "secondFieldNotEqual",
   * which may be separated by comma, semicolon or "|". There is no blank check, and nulls become
   * "", so an empty field beside an empty compared field counts as equal and fails.
   */
  public static boolean validateNotEqualToField(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    //get the first value
    String value= StringUtils.defaultString(
        WRValidatorHelper.getValueAsString(bean, field));

    //get the other values
    String fieldsNotEqual = field.getVarValue("secondFieldNotEqual");
    // A set drops duplicate compared values. Only membership matters, so iteration order never
    // changes the result.
    Set values = new HashSet();

    StringTokenizer st = new StringTokenizer(fieldsNotEqual, ",;|");

    while(st.hasMoreTokens()){
       String token = st.nextToken();
       String compare = StringUtils.defaultString(WRValidatorHelper.getValueAsString(bean, token));
       values.add(compare);
    }

    for(Iterator i = values.iterator(); i.hasNext();) {
      String iValue = (String) i.next();
      if(value.equals(iValue)){
        //the values should be different
        WRValidatorHelper.addError(va, field, errors, validator, request);
        return false;
      }
    }

    return true;
  }

  /**
   * Reads every request parameter value named by "checkedProperty", as a checkbox group submits
   * them, and checks whether the bean's "keyProperty" value is among them. For example, checked
   * values {"3","7"} with key "7" pass. With no checked values the check passes at once.
   */
  public static boolean validateIfChecked(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    String keyProperty= field.getVarValue("keyProperty");
    String checkedProperty= field.getVarValue("checkedProperty");
    String[] checkedValues= request.getParameterValues(checkedProperty);
    if(ArrayUtils.isEmpty(checkedValues)){
      return true;
    }
    String keyValue= WRValidatorHelper.getValueAsString(bean, keyProperty);
    if( !ArrayUtils.contains(checkedValues, keyValue) ){
      // A missing key delocalizes the field and returns false without adding an error message
      // here.
      WRValidatorHelper.delocalizeField( bean, field, request );
      return false;
    }

    return true;
  }

  /**
   * Passes when the non-localized value appears among the strings of the bean array property named
   * by "fieldValues". A null bean or a blank value passes. With "caseInsensitive" equal to "true",
   * both sides are upper-cased before comparing, so "abc" matches {"ABC","x"}.
   */
  public static boolean validateIn(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    if(bean == null){
      return true;
    }
    String value= WRValidatorHelper.getNonLocalizedValueAsString(bean, field);
    if(GenericValidator.isBlankOrNull(value)){
      return true;
    }
    boolean caseInsensitive= "true".equals(field.getVarValue("caseInsensitive"));
    String fieldValues= field.getVarValue("fieldValues");
    String[] testValues= WRValidatorHelper.getArrayProperty(bean, fieldValues);
    boolean result= true;
    try{
      if(caseInsensitive){
        value= StringUtils.defaultString(value).toUpperCase();
        // In the case-insensitive branch the result starts false and turns true only on a match.
        // Null entries compare as "".
        result= false;
        for(int i=0; i<testValues.length; i++){
          if(value.equals(StringUtils.defaultString(testValues[i]).toUpperCase())){
            result= true;
            break;
          }           
        }
        if(!result){
          WRValidatorHelper.addError(va, field, errors, validator, request);
        }
      } else {
        // ArrayUtils.contains returns false for a null array, so in this branch a missing list
        // adds an error and fails.
        result= ArrayUtils.contains(testValues, value);
        if(!result){
          WRValidatorHelper.addError(va, field, errors, validator, request);
        }
      }
    } catch (Exception e){
      // Any exception thrown during the comparison sets result to true, so the field passes with
      // no error.
      result= true;
    }
    return result;
  }

  /**
   * A blank value passes. Otherwise the value must end with the "endsWith" variable exactly, for
   * example "report.pdf" with ".pdf". Any exception, such as one caused by a null suffix, also
   * passes.
   */
  public static boolean validateEndsWith(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    String s = field.getVarValue("endsWith");

    //get the value of the field
    String value = WRValidatorHelper.getValueAsString(bean, field);
    try{
      if(GenericValidator.isBlankOrNull(value) || value.endsWith(s)){
        return true;
      }
      WRValidatorHelper.addError(va, field, errors, validator, request);
      return false;    
    } catch (Exception e){
      return true;
    }
  }


  /**
   * Same shape as validateEndsWith, with the prefix taken from "beginsWith": "ABC-12" passes with
   * "ABC-" and "abc-12" fails. Blank values and exceptions pass.
   */
  public static boolean validateBeginsWith(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    String value= WRValidatorHelper.getValueAsString(bean, field);
    String s= field.getVarValue("beginsWith");
    try{
      if(GenericValidator.isBlankOrNull(value) || value.startsWith(s)){
        return true;
      }
      WRValidatorHelper.addError(va, field, errors, validator, request);
      return false;
    } catch (Exception e){
      return true;
    }
  }

  public static boolean validateContains(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){

    //retrieve the list of substrings to look for
    String testValue = field.getVarValue("contains");

    //get the value of the field
    String value= WRValidatorHelper.getValueAsString(bean, field);

    try{
      if(GenericValidator.isBlankOrNull(value)){
        return true;
      }

      //parse the list of substrings
      StringTokenizer st = new StringTokenizer(testValue, ",;|");

      //every token must be contained in the string
      while(st.hasMoreTokens()){
        // lastIndexOf serves only as a presence test. The position it finds is never used.
        if(value.lastIndexOf(st.nextToken()) == -1){
          //a token is missing, validation fails
          WRValidatorHelper.addError(va, field, errors, validator, request);
          return false;
        }
      }
    }catch(Exception e){
      return true;
    }
    return true;
  }

  /**
   * Unlike most routines here, a blank or whitespace-only value fails. A null bean passes. The
   * value is read by property name rather than through the Field overload.
   */
  public static boolean validateNotNull(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    if(bean == null){
      return true;
    } else {
      String value = WRValidatorHelper.getValueAsString(bean, field.getProperty());
      if (GenericValidator.isBlankOrNull(value)) {
        WRValidatorHelper.addError(va, field, errors, validator, request);
        return false;
      } else {
        return true;
      }
    }
  }

  /**
   * The inverse of validateContains. It fails at the first token from "notContains" found anywhere
   * in the value, so "<|>" rejects "a<b". Blank values and exceptions pass.
   */
  public static boolean validateNotContains(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){

    //retrieve the list of forbidden substrings
    String testValue = field.getVarValue("notContains");

    //get the value of the field
    String value= WRValidatorHelper.getValueAsString(bean, field);

    try{
      if(GenericValidator.isBlankOrNull(value)){
        return true;
      }

      //parse the list of substrings
      StringTokenizer st = new StringTokenizer(testValue, ",;|");

      //for each token, test to see if the string contains that token
      while(st.hasMoreTokens()){
        if(value.lastIndexOf(st.nextToken()) != -1){
          //we found a forbidden token, validation fails
          WRValidatorHelper.addError(va, field, errors, validator, request);
          return false;
        }
      }
    }catch(Exception e){
      return true;
    }
    return true;
  }

  /**
   * The inverse of validateIn. It fails when the value is found in the array property named by
   * "fieldValues", with the same "caseInsensitive" upper-casing. A null bean, a blank value or any
   * exception passes.
   */
  public static boolean validateNotIn(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    if(bean == null){
      return true;
    }
    String value= WRValidatorHelper.getNonLocalizedValueAsString(bean, field);
    if(GenericValidator.isBlankOrNull(value)){
      return true;
    }
    boolean caseInsensitive= "true".equals(field.getVarValue("caseInsensitive"));
    String fieldValues= field.getVarValue("fieldValues");
    String[] testValues= WRValidatorHelper.getArrayProperty(bean, fieldValues);

    try{
      if(caseInsensitive){
        value= StringUtils.defaultString(value).toUpperCase();
        for(int i=0; i<testValues.length; i++){
          if(value.equals(StringUtils.defaultString(testValues[i]).toUpperCase())){
            WRValidatorHelper.addError(va, field, errors, validator, request);
            return false;
          }           
        }
        return true;
      } 
      // Here a null list makes ArrayUtils.contains return false, so the field passes.
      if(ArrayUtils.contains(testValues, value)){
          WRValidatorHelper.addError(va, field, errors, validator, request);
          return false;
      } 
    } catch (Exception e){
      return true;
    }
    return true;
  }

  /**
   * Returns the card number as a Long from GenericTypeValidator.formatCreditCard. It returns null
   * both for blank input and for a rejected number. Only a rejection adds an error, so the return
   * value alone does not tell blank from invalid.
   */
  public static Long validateCreditCard(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    Long result = null;

    //get the value of the property
    String value = WRValidatorHelper.getValueAsString(bean, field);

    if(!GenericValidator.isBlankOrNull(value)){
      result = GenericTypeValidator.formatCreditCard(value);

      if(result == null){
        WRValidatorHelper.addError(va, field, errors, validator, request);
      }
    }

    return result;
  }
  
  public static boolean validateNavigatedLink(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    // The navigated link id comes from the HttpRequestHelper stored in the servlet context. With
    // no id, the rule passes before any other check runs.
    String linkId = getHttpRequestHelper(request).getNavigatedLinkId(request);
    // if no link identifier has been passed, the check is ok
    if (StringUtils.isBlank(linkId))
      return true;

    // verifies visibilityCondition
    String visibilityConditions = field.getVarValue("visibilityCondition");
    if (!StringUtils.isBlank(visibilityConditions)) {
      // The Struts mapping stored as a request attribute names the session form bean whose context
      // holds the condition flags. Both must exist once a visibility condition is configured. A
      // null form context skips the visibility check entirely.
      ActionMapping mapping = (ActionMapping) request.getAttribute("org.apache.struts.action.mapping.instance");
      WRPageFormBean formBean = (WRPageFormBean)
        request.getSession().getAttribute(mapping.getName());
      Map formContext = formBean.getFormContext();
      if (formContext != null) {
        // In the condition text, "|" separates alternatives, "*" joins conditions that must all
        // hold, and "not(x)" negates one. For example, "a*not(b)|c" holds when a is true and b is
        // not, or when c is true.
        String expressions[] = StringUtils.split(visibilityConditions, "|");
        boolean validate = false;
        for (int e = 0; e < expressions.length; e++) {
          String conditions[] = StringUtils.split(expressions[e], "*");
          boolean allTrue = true;
          for (int i = 0; i < conditions.length; i++) {
            String condName = conditions[i];
            boolean negated = false;
            if (condName.startsWith("not(") && condName.endsWith(")")) {
              negated = true;
              condName = condName.substring(4, condName.length() - 1);
            }
            Object condValue = formContext.get(condName);
            if (condValue instanceof KeyValue) {
              condValue = ((KeyValue) condValue).getValue();
            }
            // KeyValue entries are unwrapped first. The value then counts as true only when its
            // text is "true", ignoring case, so "yes" or 1 count as false.
            Boolean bValue = Boolean.valueOf(ObjectUtils.toString(condValue));
            // A name absent from the context (null) fails its condition even when negated, so
            // "not(b)" with no b in the context does not hold.
            if (condValue == null || (!bValue && !negated) || (bValue && negated)) {
              allTrue = false;
              break;
            }
          }
          if (allTrue) {
            validate = true;
            break;
          }
        }
        // When no alternative holds, the rule returns false without adding an error and without
        // delocalizing the field.
        if (!validate) {
          return false;
        }
      }
    }
        
    // verify that the link identifier is enabled for this page

    String validationLinks= field.getVarValue( "validationLinks" );
    // value is null, validation fails
    boolean valid = false;
    // The link id must equal one "|" separated entry of "validationLinks" exactly. For example,
    // "save|next" with id "next" passes, and a blank list always fails.
    if (!StringUtils.isBlank(validationLinks)) {
      StringTokenizer st= new StringTokenizer(validationLinks,"|");
      while (st.hasMoreTokens()) {
        String token= st.nextToken();
        if (token.equals(linkId)) {
          valid = true;
          break;
        }
      }      
    }
    
    
    if (!valid) {
      // On failure the field is only delocalized. No error message is added by this rule.
      WRValidatorHelper.delocalizeField( bean, field, request );
    }
    
    return valid;

  }  

  /**
   * Checks an inclusive integer range. With min 1 and max 10, "10" passes and "11" fails. Blank
   * passes. The value, "min" and "max" all go through Integer.parseInt, so grouped text like
   * "1,000", a decimal or a missing bound throws, and the catch adds an error.
   */
  public boolean validateIntRange(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){

    //get the value of the property
    String fieldValue= WRValidatorHelper.getNonLocalizedValueAsString(bean, field);

    if(!GenericValidator.isBlankOrNull(fieldValue)){
      try{
        //here's the real value of the property
        int intValue= Integer.parseInt(fieldValue);

        //get the min value of the range
        int min = Integer.parseInt(field.getVarValue("min"));

        //get the max value of the range
        int max= Integer.parseInt(field.getVarValue("max"));
        if (GenericValidator.isInRange(intValue, min, max)) {
          return true;
        }
        WRValidatorHelper.addError(va, field, errors, validator, request);
        return false;
      }
      catch(Exception e){
        WRValidatorHelper.addError(va, field, errors, validator, request);
        return false;
      }
    }
    return true;
  }

  /**
   * Checks an inclusive range with doubles. With min 0 and max 1, "0.5" passes and "1.01" fails.
   * As in validateIntRange, an unparsable value or bound adds an error and fails, while blank
   * passes.
   */
  public boolean validateFloatRange(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    //get the value of the property
    String fieldValue= WRValidatorHelper.getNonLocalizedValueAsString(bean, field);

    if(!GenericValidator.isBlankOrNull(fieldValue)){
      try{
        //here's the real value of the property
        double doubleValue= Double.parseDouble(fieldValue);

        //get the min value of the range
        double min= Double.parseDouble(field.getVarValue("min"));

        //get the max value of the range
        double max= Double.parseDouble(field.getVarValue("max"));
        
        if (GenericValidator.isInRange(doubleValue, min, max)) {
          return true;
        }
        WRValidatorHelper.addError(va, field, errors, validator, request);
        return false;
      }
      catch(Exception e){
        WRValidatorHelper.addError(va, field, errors, validator, request);
        return false;
      }
    }
    return true;
  }

  public boolean validateGreaterOrEqual(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    // The comparison rules differ only in the variable name and the accepted signs of
    // value-versus-reference. "gteq" accepts 1 or 0, "gt" only 1 (given twice), "lt" only -1, and
    // "lteq" -1 or 0.
    return compare("gteq",1, 0, bean,va,field,errors,validator,request);
  }

  public boolean validateGreater(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    return compare("gt",1, 1, bean,va,field,errors,validator,request);
  }

  public boolean validateLess(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    return compare("lt",-1, -1, bean,va,field,errors,validator,request);
  }

  public boolean validateLessOrEqual(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    return compare("lteq", -1, 0, bean,va,field,errors,validator,request);
  }

  /**
   * Compares the non-localized field value with a reference and passes when the sign of the
   * comparison is result1 or result2. With "gteq", value "5" against reference "3" gives 1 and
   * passes, while "2" gives -1 and adds an error. A blank value passes.
   */
  private static boolean compare(String varName, int result1, int result2,
      Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    //get the value of the property
    String fieldValue= WRValidatorHelper.getNonLocalizedValueAsString(bean, field);
    boolean validationFailed= false;

    if(!GenericValidator.isBlankOrNull(fieldValue)){
      //get the property value to evaluate
      String compareValue = field.getVarValue(varName);
      // The reference is resolved in order. If the variable names a field configuration, that
      // field's non-localized value is used, delocalized first when its property contains
      // "_locale". Otherwise, if it names a bean property, that property's value is used.
      // Otherwise the text itself is used, so "0" compares with zero.
      Field compareField= WRValidatorHelper.getFieldConfig(validator, compareValue);
      if(compareField!=null){
        if(compareField.getProperty().indexOf("_locale")!=-1){
          WRValidatorHelper.delocalizeField(bean, compareField, request);
        }
        compareValue= WRValidatorHelper.getNonLocalizedValueAsString(bean, compareField);
      } else {
        Map beanMap= WRValidatorHelper.describe(bean);
        if(beanMap!=null && beanMap.containsKey(compareValue)){
          compareValue= ObjectUtils.toString(beanMap.get(compareValue));
        }
      }
      String dataType= field.getVarValue("dataType");
      // The generic type from getType picks date comparison or numeric comparison. Dates are
      // compared in milliseconds, numbers as doubles.
      if(LocalizationHelper.isDateTimeType(getType(dataType,request))) {
        try {
          Date dTest= LocalizationHelper.getDateFor(dataType, compareValue);
          Date dValue= LocalizationHelper.getDateFor(dataType, fieldValue);
          int signum= NumberUtils.compare(dValue.getTime(), dTest.getTime());
          if(signum==result1 || signum==result2){
            return true; 
          } else {
            validationFailed= true;
          }         
        } catch (Exception e) {}
      } else {
        try{
          //get the property value to compare with
          double testValue = Double.parseDouble(compareValue);

          //here's the real value of the property
          double value= Double.parseDouble(fieldValue);

          int signum= NumberUtils.compare(value, testValue);
          if(signum==result1 || signum==result2){
            return true; 
          } else {
            validationFailed= true;
          }  
        }catch(Exception e){}
      }
      if(validationFailed) {
        WRValidatorHelper.addError(va, field, errors, validator, request);
        return false;
      }
    }
    return true;
  }

  /**
   * Maps a data type name to its generic type through the localization service. Any failure,
   * including a missing RTXManager, returns the input unchanged, so null stays null.
   */
  private static String getType(String dataType, HttpServletRequest request){
		try{
			RTXManager mgr = (RTXManager)request.getSession().getServletContext().getAttribute("com.cyderex.struts.RTX");
			dataType = mgr.getLocalizationService().getGenericType(dataType);
		} catch(Exception e){}
		return dataType;
  }
  
  /**
   * Passes for blank input or an exact, case-sensitive match with the "eq" variable, so "Yes"
   * fails against "yes". A mismatch adds an error.
   */
  public boolean validateEqual(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    String value= WRValidatorHelper.getValueAsString(bean, field);
    String compare= field.getVarValue("eq");
    try{
      if(GenericValidator.isBlankOrNull(value) || value.equals(compare)){
        return true;
      }
      WRValidatorHelper.addError(va, field, errors, validator, request);
      return false;
    } catch (Exception e){
      return true;
    }
  }

  /**
   * Fails when the value equals one of the "neq" tokens, split on comma, semicolon or "|". For
   * example, "n/a,none" rejects "none" but accepts "None". Blank values and exceptions pass.
   */
  public boolean validateNotEqual(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    //retrieve the list of forbidden values
    String compare= field.getVarValue("neq");

    //get the value of the field
    String value= WRValidatorHelper.getValueAsString(bean, field);

    try{
      if(GenericValidator.isBlankOrNull(value)){
        return true;
      }

      //parse the list of forbidden values
      StringTokenizer st = new StringTokenizer(compare, ",;|");

      //for each token, test to see if the string equals that token
      while(st.hasMoreTokens()){
        if(value.equals(st.nextToken())){
          WRValidatorHelper.addError(va, field, errors, validator, request);
          return false;
        }
      }
    } catch (Exception e){
      return true;
    }
    return true;
  }

  /**
   * Returns the parsed Long, or null for blank or unparsable input. Only unparsable input adds an
   * error.
   */
  public Long validateLong(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    Long result = null;

    //get the value of the property
    String value= WRValidatorHelper.getValueAsString(bean, field);

    if(!GenericValidator.isBlankOrNull(value)){
      result = GenericTypeValidator.formatLong(value);

      if(result == null){
        WRValidatorHelper.addError(va, field, errors, validator, request);
      }
    }

    return result;
  }

  /**
   * Same contract as validateLong for Short. Text outside the short range, such as "40000", yields
   * null and an error.
   */
  public Short validateShort(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    Short result = null;

    //get the value of the property
    String value= WRValidatorHelper.getValueAsString(bean, field);

    if(!GenericValidator.isBlankOrNull(value)){
      result = GenericTypeValidator.formatShort(value);

      if(result == null){
        WRValidatorHelper.addError(va, field, errors, validator, request);
      }
    }

    return result;
  }

  /**
   * Same contract for Byte, so "200", being beyond the byte range, yields null and an error.
   */
  public Byte validateByte(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    Byte result = null;

    //get the value of the property
    String value= WRValidatorHelper.getValueAsString(bean, field);

    if(!GenericValidator.isBlankOrNull(value)){
      result = GenericTypeValidator.formatByte(value);

      if(result == null){
        WRValidatorHelper.addError(va, field, errors, validator, request);
      }
    }

    return result;
  }

  /**
   * Parses a localized date using the same pattern lookup as validateBoolean, with default type
   * "date". A parsed value is written back only into "_locale" properties. Any exception adds an
   * error. Blank input clears the property to null whatever its name, and a null parse result is
   * still treated as success.
   */
  public static boolean validateDate(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    //get the value of the field
    String value= WRValidatorHelper.getValueAsString(bean, field);
    if(!GenericValidator.isBlankOrNull(value)){
      //validate the date
      try{
        Locale locale = RequestUtils.getUserLocale(request,null);
        String pattern = field.getVarValue("pattern");
        if(StringUtils.isBlank(pattern)){
          RTXManager mgr = (RTXManager) request.getSession().getServletContext().getAttribute("com.cyderex.struts.RTX");
          String type = StringUtils.defaultString(field.getVarValue("dataType"),"date");
          pattern = mgr.getLocalizationService().getPattern(type,locale);
        }
        ValueLocalizer localizer = LocalizationHelper.getLocalizer("date");
        // The cast expects java.sql.Date. Any other type throws ClassCastException, which the
        // catch turns into a failure.
        java.sql.Date date = (java.sql.Date)localizer.delocalize(value, locale, pattern);
        if(StringUtils.contains(field.getProperty(),"_locale")){
          WRValidatorHelper.setField(bean,field.getProperty(),date);
        }
        return true;
      } catch (Exception e){
        WRValidatorHelper.addError(va, field, errors, validator, request);
        return false;
      }
    }
    WRValidatorHelper.setField(bean,field.getProperty(),null);
    return true;
  }

  /**
   * Same flow as validateDate for timestamps, with default type "timestamp". Blank input clears
   * the property to null, and a parse failure or a non-Timestamp result adds an error.
   */
  public static boolean validateTimestamp(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    //get the value of the field
    String value= WRValidatorHelper.getValueAsString(bean, field);
    if(!GenericValidator.isBlankOrNull(value)){
      //validate the timestamp
      try{
        Locale locale = RequestUtils.getUserLocale(request,null);
        String pattern = field.getVarValue("pattern");
        if(StringUtils.isBlank(pattern)){
          RTXManager mgr = (RTXManager) request.getSession().getServletContext().getAttribute("com.cyderex.struts.RTX");
          String type = StringUtils.defaultString(field.getVarValue("dataType"),"timestamp");
          pattern = mgr.getLocalizationService().getPattern(type,locale);
        }
        ValueLocalizer localizer = LocalizationHelper.getLocalizer("timestamp");
        Timestamp timestamp = (Timestamp)localizer.delocalize(value, locale, pattern);
        if(StringUtils.contains(field.getProperty(),"_locale")){
          WRValidatorHelper.setField(bean,field.getProperty(),timestamp);
        }
        return true;
      } catch (Exception e){
        WRValidatorHelper.addError(va, field, errors, validator, request);
        return false;
      }
    }
    WRValidatorHelper.setField(bean,field.getProperty(),null);
    return true;
  }

  /**
   * Same flow for times, with default type "time" and a java.sql.Time result.
   */
  public static boolean validateTime(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    //get the value of the field
    String value= WRValidatorHelper.getValueAsString(bean, field);
    if(!GenericValidator.isBlankOrNull(value)){
      //validate the time
      try{
        Locale locale = RequestUtils.getUserLocale(request,null);
        String pattern = field.getVarValue("pattern");
        if(StringUtils.isBlank(pattern)){
          RTXManager mgr = (RTXManager) request.getSession().getServletContext().getAttribute("com.cyderex.struts.RTX");
          String type = StringUtils.defaultString(field.getVarValue("dataType"),"time");
          pattern = mgr.getLocalizationService().getPattern(type,locale);
        }
        ValueLocalizer localizer = LocalizationHelper.getLocalizer("time");
        Time time = (Time)localizer.delocalize(value, locale, pattern);
        if(StringUtils.contains(field.getProperty(),"_locale")){
          WRValidatorHelper.setField(bean,field.getProperty(),time);
        }
        return true;
      } catch (Exception e){
        WRValidatorHelper.addError(va, field, errors, validator, request);
        return false;
      }
    }
    WRValidatorHelper.setField(bean,field.getProperty(),null);
    return true;
  }

  /**
   * Same flow for floats, with default type "float". The result is cast to Number only, so the
   * localizer may return any Number subclass.
   */
  public static boolean validateFloat(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    //get the value of the field
    String value= WRValidatorHelper.getValueAsString(bean, field);
    if(!GenericValidator.isBlankOrNull(value)){
      //validate the float
      try{
        Locale locale = RequestUtils.getUserLocale(request,null);
        String pattern = field.getVarValue("pattern");
        if(StringUtils.isBlank(pattern)){
          RTXManager mgr = (RTXManager) request.getSession().getServletContext().getAttribute("com.cyderex.struts.RTX");
          String type = StringUtils.defaultString(field.getVarValue("dataType"),"float");
          pattern = mgr.getLocalizationService().getPattern(type,locale);
        }
        ValueLocalizer localizer = LocalizationHelper.getLocalizer("float");
        Number floatValue = (Number)localizer.delocalize(value, locale, pattern);
        if(StringUtils.contains(field.getProperty(),"_locale")){
          WRValidatorHelper.setField(bean,field.getProperty(),floatValue);
        }
        return true;
      } catch (Exception e){
        WRValidatorHelper.addError(va, field, errors, validator, request);
        return false;
      }
    }
    WRValidatorHelper.setField(bean,field.getProperty(),null);
    return true;
  }

  /**
   * Same flow for integers, with default type "integer". Blank input clears the property, and a
   * parse failure adds an error.
   */
  public static boolean validateInteger(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    //get the value of the field
    String value= WRValidatorHelper.getValueAsString(bean, field);
    if(!GenericValidator.isBlankOrNull(value)){
      //validate the integer
      try{
        Locale locale = RequestUtils.getUserLocale(request,null);
        String pattern = field.getVarValue("pattern");
        if(StringUtils.isBlank(pattern)){
          RTXManager mgr = (RTXManager) request.getSession().getServletContext().getAttribute("com.cyderex.struts.RTX");
          String type = StringUtils.defaultString(field.getVarValue("dataType"),"integer");
          pattern = mgr.getLocalizationService().getPattern(type,locale);
        }
        ValueLocalizer localizer = LocalizationHelper.getLocalizer("integer");
        Number intValue = (Number)localizer.delocalize(value, locale, pattern);
        if(StringUtils.contains(field.getProperty(),"_locale")){
          WRValidatorHelper.setField(bean,field.getProperty(),intValue);
        }
        return true;
      } catch (Exception e){
        WRValidatorHelper.addError(va, field, errors, validator, request);
        return false;
      }
    }
    WRValidatorHelper.setField(bean,field.getProperty(),null);
    return true;
  }

  /**
   * Same flow for decimals, with default type "decimal". The else branch performs the same null
   * clearing that the sibling routines do after their if block.
   */
  public static boolean validateDecimal(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    //get the value of the field
    String value= WRValidatorHelper.getValueAsString(bean, field);
    if(!GenericValidator.isBlankOrNull(value)){
      //validate the decimal
      try{
        Locale locale = RequestUtils.getUserLocale(request,null);
        String pattern = field.getVarValue("pattern");
        if(StringUtils.isBlank(pattern)){
          RTXManager mgr = (RTXManager) request.getSession().getServletContext().getAttribute("com.cyderex.struts.RTX");
          String type = StringUtils.defaultString(field.getVarValue("dataType"),"decimal");
          pattern = mgr.getLocalizationService().getPattern(type,locale);
        }
        ValueLocalizer localizer = LocalizationHelper.getLocalizer("decimal");
        Number decimalValue = (Number)localizer.delocalize(value, locale, pattern);
        if(StringUtils.contains(field.getProperty(),"_locale")){
          WRValidatorHelper.setField(bean,field.getProperty(),decimalValue);
        }
        return true;
      } catch (Exception e){
        WRValidatorHelper.addError(va, field, errors, validator, request);
        return false;
      }
    } else {
      WRValidatorHelper.setField(bean,field.getProperty(),null);
    }
    return true;
  }

  /**
   * Checks a minimum length. With "minlength" 8, "abc123" fails. Blank passes, so a minimum length
   * never makes a field required. A missing or non-numeric "minlength" adds an error.
   */
  public static boolean validateMinLength(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    //get the value of the field
    String value= WRValidatorHelper.getValueAsString(bean, field);
    if(!GenericValidator.isBlankOrNull(value)){
      try{
        // get the minimum  length from the Field object
        int min= Integer.parseInt(field.getVarValue("minlength"));
        if(GenericValidator.minLength(value, min)){
          return true;
        } else {
          WRValidatorHelper.addError(va, field, errors, validator, request);
          return false;
        }
      } catch (Exception e){
        WRValidatorHelper.addError(va, field, errors, validator, request);
        return false;
      }
    }
    return true;
  }

  /**
   * Checks a captcha response through the RTXService named by "unitId", which must implement
   * ICaptchaAwareFormUnit to supply the ImageCaptchaService. Blank input, a service of another
   * type, or any Throwable leaves the result false. Every failure adds an error and then generates
   * a fresh image in the session.
   */
  public static boolean validateCaptcha(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    HttpSession session= request.getSession();
    RTXManager mgr= (RTXManager) session.getServletContext().getAttribute("com.cyderex.struts.RTX");
    //get the value of the field
    String value= WRValidatorHelper.getValueAsString(bean, field);
    boolean result= false;
    if(!GenericValidator.isBlankOrNull(value)){
      try {
        String fieldId= field.getProperty();
        RTXService service= mgr.getService(field.getVarValue("unitId"));
        if(service instanceof ICaptchaAwareFormUnit) {
          // The response is checked under the session id joined to the property name. For example,
          // session "S1" and property "code" give "S1.code".
          String captchaId= new StringBuffer(String.valueOf(session.getId())).append('.').append(fieldId).toString();
          ImageCaptchaService imageCaptchaService = ((ICaptchaAwareFormUnit)service).getCaptchaService(fieldId);
          result = CaptchaSupport.validateResponse(imageCaptchaService, captchaId, value);
        }
      } catch (Throwable e) {
      }
    }
    if(!result) {
      WRValidatorHelper.addError(va, field, errors, validator, request);
      // regenerate the captcha image after a failed attempt
      try {
        String fieldId= field.getProperty();
        RTXService service= mgr.getService(field.getVarValue("unitId"));
        if(service instanceof ICaptchaAwareFormUnit) {
          ImageCaptchaService ics = ((ICaptchaAwareFormUnit)service).getCaptchaService(fieldId);
          // Regeneration runs after every failure, including blank input. Its own errors are
          // swallowed, so it never changes the returned false.
          CaptchaSupport.generateCaptchaImage(fieldId, ics, request.getSession());
        }
      } catch (Throwable e) {
      }
    }
    return result;
  }

  /**
   * Passes for blank input or when the value matches the regular expression in "match". A mismatch
   * adds an error, and any exception during matching passes.
   */
  public static boolean validateMatch(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    //get the value of the field
    String value= WRValidatorHelper.getValueAsString(bean, field);
      //get the pattern for validation
    String mask= field.getVarValue("match");
    try{
      //if the input is null or empty, we don't validate anything
      if(GenericValidator.isBlankOrNull(value) || GenericValidator.matchRegexp(value, mask)){
        return true;
      }
      WRValidatorHelper.addError(va, field, errors, validator, request);
      return false;
    } catch (Exception e){
      return true;
    }
  }
  
  /**
   * Passes only when the value is null, empty or whitespace-only. Any other content adds an error.
   */
  public static boolean validateIsNull(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    //get the value of the field
    String value= WRValidatorHelper.getValueAsString(bean, field);

    try{
      //if the input is empty it's ok
      if(GenericValidator.isBlankOrNull(value)) {
        return true;
      }
      WRValidatorHelper.addError(va, field, errors, validator, request);
      return false;
    } catch (Exception e){
      return true;
    }
  }

  /**
   * Unlike the minimum check, any non-null value is measured, including blank ones. With
   * "maxlength" 5, "abcdef" fails. A missing or non-numeric "maxlength" adds an error.
   */
  public static boolean validateMaxLength(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    //get the value of the field
    String value= WRValidatorHelper.getValueAsString(bean, field);
    if(value != null){
      try{
        // get the maximum length from the Field object
        int max= Integer.parseInt(field.getVarValue("maxlength"));
        if(GenericValidator.maxLength(value, max)){
          return true;
        } else {
          WRValidatorHelper.addError(va, field, errors, validator, request);
          return false;
        }
      } catch (Exception e){
        WRValidatorHelper.addError(va, field, errors, validator, request);
        return false;
      }
    }
    return true;
  }

  public static boolean validateEmail(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    //get the value of the field
    String value= WRValidatorHelper.getValueAsString(bean, field);
    if(GenericValidator.isBlankOrNull(value)){
      return true;
    }
    if( !value.startsWith(" ") && !value.endsWith(" ") ){
      if( GenericValidator.isEmail(value) ){
        return true;
      }
    }
    WRValidatorHelper.addError(va, field, errors, validator, request);
    return false;
  }
  
  private static HttpRequestHelper getHttpRequestHelper(HttpServletRequest request) {
    // Returns null if no helper was registered under this context attribute.
    return (HttpRequestHelper) request.getSession().getServletContext().getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
  }  

  /**
   * Counts the selected entries of an array property, taken from the "CheckedProperty" variable or
   * else the field's own property. With "minChecked" 2, {"a"} fails. A null array fails whatever
   * the minimum. A non-numeric minimum throws NumberFormatException out of the method.
   */
  public static boolean validateMinChecked(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    int minChecked= Integer.parseInt(field.getVarValue( "minChecked" ));
    String property = StringUtils.defaultIfEmpty(field.getVarValue("CheckedProperty"), field.getProperty());
    String[] checked = WRValidatorHelper.getArrayProperty(bean, property);
    if(checked==null || checked.length<minChecked){
      WRValidatorHelper.addError(va, field, errors, validator, request);
      return false;
    }
    return true;
  }

  /**
   * A null array passes. Otherwise more than "maxChecked" entries fails, so with 3 allowed, four
   * selections add an error.
   */
  public static boolean validateMaxChecked(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    int maxChecked= Integer.parseInt(field.getVarValue( "maxChecked" ));
    String property = StringUtils.defaultIfEmpty(field.getVarValue("CheckedProperty"), field.getProperty());
    String[] checked = WRValidatorHelper.getArrayProperty(bean, property);
    if(checked!=null){
      if(checked.length>maxChecked){
        WRValidatorHelper.addError(va, field, errors, validator, request);
        return false;
      }
      return true;
    }
    return true;
  }

  /**
   * Requires exactly "eqChecked" entries. With 2, both {"a"} and {"a","b","c"} fail. A null array
   * fails even when eqChecked is 0.
   */
  public static boolean validateEqChecked(Object bean, ValidatorAction va, Field field, ActionMessages errors,
      Validator validator, HttpServletRequest request){
    int eqChecked= Integer.parseInt(field.getVarValue( "eqChecked" ));
    String property = StringUtils.defaultIfEmpty(field.getVarValue("CheckedProperty"), field.getProperty());
    String[] checked = WRValidatorHelper.getArrayProperty(bean, property);
    if(checked==null || checked.length!=eqChecked){
      WRValidatorHelper.addError(va, field, errors, validator, request);
      return false;
    }
    return true;
  }
}
