/*
 * Holds one editable parameter coupling row: an id, a named source or a literal source value, a
 * target and an indexed flag. Its public fields are edited directly by the coupling dialog.
 * createCouplingInfo builds rows from model elements, and compareTo orders rows by target.
 */
package com.cyderex.bpm.ui.dialogs;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.commons.mf.IMFElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ParametersCouplingInfo implements Comparable<ParametersCouplingInfo> {
	public String id;

	public String source;
	
	public String sourceValue;

	public String target;

	public boolean indexed;

	public ParametersCouplingInfo(String idTag, String source, String sourceValue, String target) {
		this(idTag, source, sourceValue, target, false);
	}

	public ParametersCouplingInfo(String idTag, String source, String sourceValue, String target, boolean indexed) {
		this.id = idTag;
		this.source = source;
		this.sourceValue = sourceValue;
		this.target = target;
		this.indexed = indexed;
	}

	/**
	 * Returns false only when source is blank and sourceValue is empty; a whitespace literal such
	 * as a single space still counts as a source.
	 */
	public boolean hasSource(){
		if (StringUtils.isBlank(source) && StringUtils.isEmpty(sourceValue)) {
			return false;
		}
		return true;
	}
	
	public String toString() {
		return source + " ; " + sourceValue + " -> " + target;
	}

	public static List<ParametersCouplingInfo> createCouplingInfo(IBPMElement parent,
			List<? extends IMFElement> coupling) {
		List<ParametersCouplingInfo> infos = new ArrayList<ParametersCouplingInfo>();
		for (Iterator<? extends IMFElement> iterator = coupling.iterator(); iterator.hasNext();) {
			IMFElement element = iterator.next();
			// Signal attributes take precedence: a non-empty @sourceSignalParameter wins over
			// @source, and the same holds for targets; every row starts unindexed.
			String source = StringUtils.defaultIfEmpty(element.valueOf("@sourceSignalParameter"),
					element.valueOf("@source"));
			String target = StringUtils.defaultIfEmpty(element.valueOf("@targetSignalParameter"),
					element.valueOf("@target"));
			infos.add(new ParametersCouplingInfo(element.valueOf("@id"), source, element.valueOf("@sourceValue"),
					target));
		}
		return infos;
	}

	public int compareTo(ParametersCouplingInfo o) {
		// The comparison ignores case, so targets Amount and amount compare as equal.
		return target.compareToIgnoreCase(o.target);
	}

}
