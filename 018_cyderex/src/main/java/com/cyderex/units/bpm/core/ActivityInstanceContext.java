/*
 * Keeps a string-keyed map read from an activity instance's "activityInstanceContext" attribute,
 * which the constructor parses once from "key=value|key=value" text. Callers read values, change
 * them with set, then call store to write the whole map back as one encoded string. store does
 * nothing unless set has run since construction. Timestamps are written as epoch milliseconds and
 * read back by getTimestampValue.
 */
package com.cyderex.units.bpm.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.handlers.ExecutionContext;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ActivityInstanceContext {

	private static final char ENTRY_SEP = '|';
	private static final char KEY_VALUE_SEP = '=';

	private final ExecutionContext executionContext;
	private final Object activityInstance;
	private final Map contextMap = new HashMap();
	/**
	 * Any call to set makes this true, even one that removes a key that is not there; store writes
	 * only when it is true.
	 */
	private boolean changed = false;

	public ActivityInstanceContext(Object activityInstance,
			ExecutionContext executionContext) throws RTXException {
		this.executionContext = executionContext;
		this.activityInstance = activityInstance;
		// the context is stored as "key=value|key=value"
		String contextValue = BeanHelper
				.asString(executionContext.getHelper().getAttributeValue(
						activityInstance, "activityInstanceContext"));
		if (StringUtils.isBlank(contextValue)) {
			return;
		}
		String[] entries = StringUtils.split(contextValue, ENTRY_SEP);
		for (int i = 0; i < entries.length; i++) {
			// Keys and values are stored with '%', '|' and '=' percent-encoded, so both splits meet only
			// real separators.
			String[] entry = StringUtils.split(entries[i], KEY_VALUE_SEP);
			// An entry with no text after the key, such as "a" or "a=", gets the empty string as
			// its value.
			contextMap.put(decode(entry[0]), entry.length > 1 ? decode(entry[1]) : "");
		}
	}

	public String getStringValue(String key) {
		return BeanHelper.asString(contextMap.get(key));
	}

	public Timestamp getTimestampValue(String key) {
		String value = BeanHelper.asString(contextMap.get(key));
		if (StringUtils.isBlank(value)) {
			return null;
		}
		try {
			// The stored form is epoch milliseconds, as store writes it; text that is not a long,
			// such as "abc", yields null rather than an exception.
			return new Timestamp(Long.parseLong(value));
		} catch (Exception e) {
			return null;
		}
	}

	public ActivityInstanceContext set(String key, Object value) {
		changed = true;
		if (value == null) {
			contextMap.remove(key);
		} else {
			contextMap.put(key, value);
		}
		return this;
	}

	public void store() throws RTXException {
		if (!changed) {
			return;
		}
		// An empty map leaves value null, so the attribute is cleared rather than set to an empty
		// string.
		String value = null;
		if (!contextMap.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			for (Iterator iterator = contextMap.entrySet().iterator(); iterator
					.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				sb.append(encode(entry.getKey()));
				sb.append(KEY_VALUE_SEP);
				if (entry.getValue() instanceof Timestamp) {
					sb.append(((Timestamp) entry.getValue()).getTime());
				} else {
					sb.append(encode(entry.getValue()));
				}
				if (iterator.hasNext()) {
					sb.append(ENTRY_SEP);
				}
			}
			value = sb.toString();
		}
		executionContext.getHelper().setAttributeValue(activityInstance,
				"activityInstanceContext", value);
	}

	/**
	 * Percent-encodes '%' and the two separators; text without them is stored as it is.
	 */
	private static String encode(Object text) {
		// '%' is replaced first so the escapes added for '|' and '=' are not escaped again.
		return StringUtils.replace(StringUtils.replace(StringUtils.replace(
				String.valueOf(text), "%", "%25"), "|", "%7C"), "=", "%3D");
	}

	private static String decode(String text) {
		// %25 is restored last because a stored "%257C" must decode to "%7C"; restoring it first
		// would turn that into "%7C" and then into "|".
		return StringUtils.replace(StringUtils.replace(StringUtils.replace(
				text, "%7C", "|"), "%3D", "="), "%25", "%");
	}

}
