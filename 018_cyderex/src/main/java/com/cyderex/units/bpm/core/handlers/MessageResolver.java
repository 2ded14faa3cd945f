/*
 * Produces display names for process and activity instances, and message texts, by filling ${...}
 * placeholders. A name is the stored instance name when set; otherwise the default instance name
 * template or the type name is localized and its placeholders are replaced. Fixed keys map to
 * model names and OIDs, and other keys are read as process parameters or "parameter.property"
 * business object values. Unknown keys render as "???key???", and empty values render as the
 * localized NULL_VALUE.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.localization.I18NUtils;
import com.cyderex.units.bpm.model.BusinessObject;
import com.cyderex.units.bpm.model.Parameter;
import com.cyderex.units.bpm.model.Process;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class MessageResolver extends BPHelper {
	
	/**
	 * Matches "${" followed by at least one character other than "}" and then "}". For example,
	 * "Order ${customer}" matches "${customer}", while "${}" and an unclosed "${x" are not
	 * matched.
	 */
	private static final Pattern WILDCARD_MATCHER = Pattern.compile("\\$\\{[^\\}]+\\}");
	private static final String NULL_VALUE = "N/D";
	private static final String PROCESS_NAME = "processName";
	private static final String PROCESS_ID = "processId";
	private static final String ACTIVITY_NAME = "activityName";
	private static final String ACTIVITY_ID = "activityId";
	private static final String PROCESS_INSTANCE_NAME = "processInstanceName";
	private static final String ACTIVITY_INSTANCE_NAME = "activityInstanceName";
	private static final String CONTROL_VIEW_URL = "controlViewURL";
	private final ExecutionContext executionCtx;
	
	protected MessageResolver(ExecutionContext executionCtx) throws RTXException {
		super(executionCtx.service);
		this.executionCtx = executionCtx;
	}
	
	/**
	 * Falls back through the stored instance name, the process's default instance name and the
	 * process name. A blank template or a blank filled-in result ends at the raw process name.
	 */
	public String getProcessInstanceName(Object processInstance, Locale locale) throws RTXException {
		String name = BeanHelper.asString(getAttributeValue(processInstance, "processInstanceName"));
		if(!StringUtils.isBlank(name))
			return name;
		Object process = getProcessByProcessInstance(processInstance);
		name = BeanHelper.asString(getAttributeValue(process, "processDefaultInstanceName"));
		if(StringUtils.isBlank(name))
			name = BeanHelper.asString(getAttributeValue(process, "processName"));
		name = I18NUtils.localize(name, locale, rtx);
		if(!StringUtils.isBlank(name)) {
			Matcher matcher = WILDCARD_MATCHER.matcher(name);
			boolean result = matcher.find();
			if(result) {
				Process processModel = bpManager.getProcessModel(process);
				StringBuffer sb = new StringBuffer();
				for(;result; result = matcher.find()) {
					String wildCard = StringUtils.substringBetween(matcher.group(), "${", "}");
					String value = null;
					if(wildCard.equals(PROCESS_NAME))
						value = I18NUtils.localize(getAttributeValue(process, "processName"), locale, rtx);
					else if(wildCard.equals(PROCESS_ID))
						value = BeanHelper.asString(getAttributeValue(processInstance, "processInstanceOid"));
					else
						value = getParameterValue(wildCard, processModel, processInstance, locale);
					// defaultIfEmpty substitutes the localized NULL_VALUE for a null or empty
					// value. defaultString then turns a null from localize into "", so
					// appendReplacement never receives null.
					value = StringUtils.defaultIfEmpty(value, I18NUtils.localize(NULL_VALUE, locale, rtx));
					value = StringUtils.defaultString(value);
					// appendReplacement treats "\" and "$" specially, so both are escaped.
					// Backslashes are escaped first so that the backslashes added for "$" are not
					// doubled; for example, "a$1" becomes "a\$1" and is inserted literally as
					// "a$1".
					value = StringUtils.replace(value, "\\", "\\\\");
					value = StringUtils.replace(value, "$", "\\$");
					matcher.appendReplacement(sb, value);
				}
				matcher.appendTail(sb);
				name = sb.toString();
				if(!StringUtils.isBlank(name))
					return name;
			} else
				return name;
		}
		// Also reached when the localized template or its filled-in result is blank, so such a
		// template is replaced by the raw process name.
		return BeanHelper.asString(getAttributeValue(process, "processName"));
	}
	
	/**
	 * Same fallback and fill-in scheme as getProcessInstanceName, using the activity type's
	 * default instance name and activityTypeName. The process instance and model are loaded only
	 * when the template contains a placeholder.
	 */
	public String getActivityInstanceName(Object activityInstance, Locale locale) throws RTXException {
		String name = BeanHelper.asString(getAttributeValue(activityInstance, "activityInstanceName"));
		if(!StringUtils.isBlank(name))
			return name;
		Object activityType = getActivityType(activityInstance);
		name = BeanHelper.asString(getAttributeValue(activityType, "activityTypeDefaultInstanceName"));
		if(StringUtils.isBlank(name))
			name = BeanHelper.asString(getAttributeValue(activityType, "activityTypeName"));
		name = I18NUtils.localize(name, locale, rtx);
		if(!StringUtils.isBlank(name)) {
			Matcher matcher = WILDCARD_MATCHER.matcher(name);
			boolean result = matcher.find();
			if(result) {
				Object processInstance = getProcessInstance(activityInstance);
				Object process = getProcessByProcessInstance(processInstance);
				Process processModel = bpManager.getProcessModel(process); 
				StringBuffer sb = new StringBuffer();
				for(;result; result = matcher.find()) {
					String wildCard = StringUtils.substringBetween(matcher.group(), "${", "}");
					String value = null;
					if(wildCard.equals(ACTIVITY_NAME))
						value = I18NUtils.localize(getAttributeValue(activityType, "activityTypeName"), locale, rtx);
					else if(wildCard.equals(ACTIVITY_ID))
						value = BeanHelper.asString(getAttributeValue(activityType, "activityTypeOid"));
					else if(wildCard.equals(PROCESS_NAME))
						value = I18NUtils.localize(getAttributeValue(process, "processName"), locale, rtx);
					else if(wildCard.equals(PROCESS_ID))
						value = BeanHelper.asString(getAttributeValue(processInstance, "processOid"));
					else
						value = getParameterValue(wildCard, processModel, processInstance, locale);
					
					value = StringUtils.defaultIfEmpty(value, I18NUtils.localize(NULL_VALUE, locale, rtx));
					value = StringUtils.defaultString(value);
					value = StringUtils.replace(value, "\\", "\\\\");
					value = StringUtils.replace(value, "$", "\\$");
					matcher.appendReplacement(sb, value);
				}
				matcher.appendTail(sb);
				name = sb.toString();
				if(!StringUtils.isBlank(name))
					return name;
			} else
				return name;
		}
		// Reached when the localized template is blank or its filled-in result is blank.
		return BeanHelper.asString(getAttributeValue(activityType, "activityTypeName"));
	}

	
	/**
	 * The message is localized first. Text without "${", or whose "${" never forms a complete
	 * placeholder, is returned without loading any process data.
	 */
	public String computeMessage(String msg, Object activityInstance, Locale locale, Map localContext) throws RTXException {
		msg = I18NUtils.localize(msg, locale, rtx);
		if(StringUtils.isBlank(msg) || msg.indexOf("${")==-1)
			return msg;
		Matcher matcher = WILDCARD_MATCHER.matcher(msg);
		boolean result = matcher.find();
		if(!result)
			return msg;
		Object activityType = getActivityType(activityInstance);
		Object processInstance = getProcessInstance(activityInstance);
		Object process = getProcessByProcessInstance(processInstance);
		Process processModel = bpManager.getProcessModel(process);
		StringBuffer sb = new StringBuffer();
		for(;result; result = matcher.find()) {
			String wildCard = StringUtils.substringBetween(matcher.group(), "${", "}");
			String value = null;
			if(wildCard.equals(ACTIVITY_NAME))
				value = I18NUtils.localize(getAttributeValue(activityType, "activityTypeName"), locale, rtx);
			else if(wildCard.equals(ACTIVITY_INSTANCE_NAME))
				value = getActivityInstanceName(activityInstance, locale);
			else if(wildCard.equals(ACTIVITY_ID))
				value = BeanHelper.asString(getAttributeValue(activityType, "activityTypeOid"));
			else if(wildCard.equals(PROCESS_NAME))
				value = I18NUtils.localize(getAttributeValue(process, "processName"), locale, rtx);
			else if(wildCard.equals(PROCESS_INSTANCE_NAME))
				value = getProcessInstanceName(processInstance, locale);
			else if(wildCard.equals(PROCESS_ID))
				value = BeanHelper.asString(getAttributeValue(process, "processOid"));
			else if(wildCard.equals(CONTROL_VIEW_URL))
				value = URLs.getControlViewURL(activityInstance , localContext, service);
			else
				value = getParameterValue(wildCard, processModel, processInstance, locale);
			
			value = StringUtils.defaultIfEmpty(value, I18NUtils.localize(NULL_VALUE, locale, rtx));
			value = StringUtils.defaultString(value);
			value = StringUtils.replace(value, "\\", "\\\\");
			value = StringUtils.replace(value, "$", "\\$");
			matcher.appendReplacement(sb, value);
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Resolves an unknown key as a parameter; for example, "order.amount" with no parameter of
	 * that exact name looks up parameter "order" and its business object property "amount". The
	 * split is at the last dot, so "a.b.c" means parameter "a.b" and property "c". A dotted
	 * parameter is expected to have a business object.
	 */
	private String getParameterValue(String wildCard, Process processModel, Object processInstance, Locale locale) throws RTXException {
		Parameter parameter = processModel.getParameterModel(wildCard);
		BusinessObject.Property boProperty = null;
		// "param.property" refers to a property of a business object parameter
		if(parameter==null && wildCard.indexOf(".")>0) {
			parameter = processModel.getParameterModel(StringUtils.substringBeforeLast(wildCard,"."));
			if(parameter!=null) {
				boProperty = parameter.getBusinessObject().getProperty(StringUtils.substringAfterLast(wildCard,"."));
			}
		}
		if(parameter!=null){
			ParametersHandler parametersHandler = executionCtx.getParametersHandler();
			Object paramValue = boProperty!=null?parametersHandler.getBOPropertyValue(processInstance, parameter, boProperty, false):parametersHandler.getParameterValue(processInstance, parameter);
			// The raw value, or the business object property value, is localized according to the
			// parameter's model before it is inserted.
			return I18NUtils.localizeParameterValue(parameter, paramValue, locale);
		}
		else
			return new StringBuffer("???").append(wildCard).append("???").toString();
	}

}
