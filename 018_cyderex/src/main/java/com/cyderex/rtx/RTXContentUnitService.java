/*
 * Content unit contract: execute builds the unit's result from the page and session contexts, and
 * each output parameter is computed by name from the same contexts.
 */
package com.cyderex.rtx;

import java.util.Map;

/**
 * A unit shown in a page: it computes its bean in the page context and the values of its
 * output parameters.
 */
public interface RTXContentUnitService extends RTXService {

	Object execute(Map pageContext, Map sessionContext) throws RTXException;

	Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException;
}
