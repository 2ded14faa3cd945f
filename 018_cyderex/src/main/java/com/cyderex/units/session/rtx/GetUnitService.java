package com.cyderex.units.session.rtx;

import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * RTXOperationUnitService which represents the runtime behavior of the <code>Get</code>
 * unit.
 */
public class GetUnitService extends AbstractService implements
		RTXOperationUnitService, RTXContentUnitService {

	/**
	 * The context parameters names.
	 */
	protected String[] contextParameters;

	/**
	 * Constructor
	 * 
	 * @param id the service id
	 * @param mgr the Manager
	 * @param descr the service descriptor
	 * @throws RTXException
	 */
	public GetUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		// Splits on "|" and skips empty tokens, so "a||b" gives {"a", "b"}. A missing value gives
		// null, which is why execute and computeParameterValue check for null.
		contextParameters = StringUtils.split(DescriptorHelper.getChildValue(
				descr, "ContextParameters", true, this), "|");
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.cyderex.rtx.RTXOperationUnitService#execute(java.util.Map, java.util.Map)
	 */
	public Object execute(Map operationContext, Map sessionContext)
			throws RTXException {
		// Leave context parameters in the operation context.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.cyderex.rtx.RTXContentUnitService#computeParameterValue(java.lang.String,
	 * java.util.Map, java.util.Map)
	 */
	public Object computeParameterValue(String outputParamName,
			Map pageContext, Map sessionContext) throws RTXException {
		// copy context parameters values in the page context
		// to make their values available to output links and values in
		// the current page.
		if (contextParameters != null) {
			for (int i = 0; i < contextParameters.length; i++) {
				Object value = sessionContext.get(contextParameters[i]);
				if (value != null) {
					pageContext.put(new StringBuffer(String.valueOf(
							getId())).append(".").append(
							contextParameters[i]).toString(), value);
				}
			}
		}
		// Read after the copy so output names like "gu1.UserCtxParam" resolve; an unknown name
		// returns null.
		return pageContext.get(outputParamName);
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.rtx.RTXService#dispose()
	 */
	public void dispose() {
	}
}
