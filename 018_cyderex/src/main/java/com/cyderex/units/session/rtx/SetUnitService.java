package com.cyderex.units.session.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.BasicOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;

import java.util.Map;

import org.dom4j.Element;

/**
 * Service for the set WebML operation.
 */
public class SetUnitService extends AbstractService implements RTXOperationUnitService {

	/**
	 * Default constructor.
	 * 
	 * @param id The service id
	 * @param mgr The service manager
	 * @param descr The service descriptor that is used to extract required
	 *            parameters
	 */
	public SetUnitService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.rtx.RTXOperationUnitService#execute(java.util.Map,
	 *      java.util.Map)
	 */
	public Object execute(Map operationContext, Map sessionContext) throws RTXException {
		// Neither context is touched; the only effect is the fixed "success" result code.
		BasicOperationUnitBean result = new BasicOperationUnitBean();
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
