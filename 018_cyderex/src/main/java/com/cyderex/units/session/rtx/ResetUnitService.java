package com.cyderex.units.session.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Service for the reset WebML operation.
 */
public class ResetUnitService extends AbstractService implements RTXOperationUnitService {

	/**
	 * The list of the parameters to reset.
	 */
	protected String[] contextParameters;

	/**
	 * Default constructor.
	 * 
	 * @param id The service id
	 * @param mgr The service manager
	 * @param descr The service descriptor that is used to extract required
	 *            parameters
	 * @throws RTXException
	 */
	public ResetUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		// Same parsing as the Get unit: "|"-separated, empty tokens skipped.
		contextParameters = StringUtils.split(DescriptorHelper
				.getChildValue(descr, "ContextParameters",
						true, this), "|");
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.cyderex.rtx.RTXOperationUnitService#execute(java.util.Map,
	 * java.util.Map)
	 */
	public Object execute(Map operationContext, Map sessionContext) throws RTXException {
		// Set context parameter values from the operation
		// context to the session context
		ExtendedOperationUnitBean result = new ExtendedOperationUnitBean();
		for (int i = 0; i < contextParameters.length; i++) {
			String paramName = contextParameters[i];
			Object value = operationContext.get(new StringBuffer(String.valueOf(getId()))
					.append(".").append(paramName).toString());
			// The marker string "$$NULL$$" counts as an explicit null, so it removes the session
			// entry.
			if ("$$NULL$$".equals(BeanHelper.asString(value))) {
				value = null;
			}
			if (value != null) {
				sessionContext.put(paramName, value);
			} else {
				sessionContext.remove(paramName);
			}
			// Dots become underscores in the result key, e.g. "user.name" becomes "user_name".
			// Null values are recorded as well.
			result.put(StringUtils.replace(paramName, ".", "_"), value);
		}
		// Always "success": missing inputs just clear their session entries.
		result.setResultCode("success");
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.rtx.RTXService#dispose()
	 */
	public void dispose() {
	}
}
