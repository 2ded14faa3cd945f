/*
 * Holds named parameter values together with a subprocess index and a loop count. Parameters
 * marked as indexed hold arrays, and get returns the element at the current index.
 */
package com.cyderex.units.bpm.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

public final class ProcessParameters {

	/**
	 * Defaults to 0, so an indexed parameter yields its first element until the index is changed.
	 * A value of -1 makes get return indexed parameters whole.
	 */
	private int index;
	private Map parameterMap;
	private Set indexedParameters;
	private int loopCount;

	public static ProcessParameters createNew() {
		return new ProcessParameters();
	}

	private ProcessParameters() {
		this.parameterMap = new HashMap();
		this.indexedParameters = new HashSet();
	}

	public int getSubprocessIndex() {
		return index;
	}

	public void setSubprocessIndex(int index) {
		this.index = index;
	}

	public void setLoopCount(int loopCount) {
		this.loopCount = loopCount;
	}

	public int getLoopCount() {
		return loopCount;
	}

	public void set(String parameter, Object value) {
		parameterMap.put(parameter, value);
	}
	
	/**
	 * Passing false does not remove an earlier indexed mark, and the two-argument set leaves the
	 * mark as it is as well.
	 */
	public void set(String parameter, Object value, boolean indexed) {
		parameterMap.put(parameter, value);
		if (indexed) {
			indexedParameters.add(parameter);
		}
	}

	public Object get(String parameter) throws RTXException {
		// Take an indexed value {a, b, c}: index 1 gives b, index -1 gives the whole value, and
		// index 3 throws with the text 3 > 3. A one-element value returns that element for any
		// index, and an empty or null value returns null.
		if (!indexedParameters.contains(parameter) || index == -1) {
			return parameterMap.get(parameter);
		} else {
			Object[] values = BeanHelper.asObjectArray(parameterMap.get(parameter));
			if (ArrayUtils.isEmpty(values)) {
				return null;
			} else if (values.length == 1) {
				// no index is used in this case
				return values[0];
			} else if (index >= values.length) {
				throw new RTXException(
						new StringBuffer()
							.append("Invalid size for parameter '").append(parameter)
							.append("' ").append(index).append(" > ").append(values.length)
							.toString());
			}
			return values[index];
		}
	}

	/**
	 * Iterates over parameter names in HashMap order, not in insertion order.
	 */
	public Iterator iterator() {
		return parameterMap.keySet().iterator();
	}

	public boolean containsParameter(String parameter) {
		return parameterMap.containsKey(parameter);
	}

	public boolean isEmpty() {
		return parameterMap.isEmpty();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (Iterator it = iterator(); it.hasNext();) {
			String parameter = (String) it.next();
			String value = null;
			try {
				// Goes through get, so indexed parameters show only their current element. If get
				// throws, the value prints as null, for example name=null.
				String[] values = BeanHelper.asStringArray(get(parameter));
				if (values != null) {
					value = values.length == 1 ? values[0] : ArrayUtils.toString(values);
				}
			} catch (RTXException e) {
			}
			buf.append(new StringBuffer().append(parameter).append("=").append(value).toString());
			if (it.hasNext()) {
				buf.append(", ");
			}
		}
		return buf.toString();
	}

}
