package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.mf.IMFElement;

/**
 * The type label of {@link IMFCompareLabelProvider}. It stands in a non-generic interface so that a
 * class implementing the raw label provider still implements it with the typed parameter.
 */
public interface IMFCompareGenericTextProvider {

	/**
	 * Labels a type rather than an instance, so it needs no root or project.
	 */
	public String getGenericText(Class<? extends IMFElement> type);
}
