/*
 * A code-unit member that also exposes its parameter names.
 */
package com.cyderex.commons.mf.model.groovymodel;

import java.util.List;

public interface IFunction extends IMember {
	List<String> getParameters();
}
