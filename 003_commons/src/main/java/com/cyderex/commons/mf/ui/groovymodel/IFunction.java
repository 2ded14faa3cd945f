/*
 * A member function of a code unit, exposing its parameters as a list of strings.
 */
package com.cyderex.commons.mf.ui.groovymodel;

import java.util.List;

public interface IFunction extends IMember {
	public List<String> getParameters();
}
