package com.cyderex.units.session.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.BasicOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.QuartzService;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Service for the logout WebML operation.
 */
public class LogoutUnitService extends AbstractService implements
		RTXOperationUnitService {

	/**
	 * The siteview name where to redirect when the logout is complete.
	 */
	private String siteView;

	/**
	 * Default constructor.
	 * 
	 * @param id The service id
	 * @param mgr The service manager
	 * @param descr The service descriptor that is used to extract required
	 *            parameters
	 * @throws RTXException If the SiteView name is not specified
	 */
	public LogoutUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		// The constructor rejects a blank siteview, so execute always has a target result code.
		siteView = descr.valueOf("Unit/@siteView");
		if (StringUtils.isBlank(siteView)) {
			throw new RTXException("Invalid target siteview id specified '"
					+ siteView + "'");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.cyderex.rtx.RTXOperationUnitService#execute(java.util.Map,
	 * java.util.Map)
	 */
	public Object execute(Map operationContext, Map sessionContext)
			throws RTXException {
		// Runs first, while the session context still holds the user and group values cleared
		// below.
		QuartzService ts = ((QuartzService) getManager().getService(
				"_quartz"));
		ts.userAboutToLogout(sessionContext);

		BasicOperationUnitBean result = new BasicOperationUnitBean();
		result.setResultCode(siteView);
		// User and group are set to "0" rather than removed. The accessible-module maps filled by
		// ChangeGroupUnitService are dropped.
		sessionContext.put("UserCtxParam", "0");
		sessionContext.put("GroupCtxParam", "0");
		sessionContext.remove("com.cyderex.rtx.USER_ACCESSIBLE_MODULES");
		sessionContext.remove("com.cyderex.rtx.GROUP_ACCESSIBLE_MODULES");

		// if the context changes, set a new empty context
		ModuleContext mc = (ModuleContext) operationContext.get("mc");
		if (mc != null && !StringUtils.isBlank(siteView)) {
			String targetPageId = getManager().getModelService()
					.getHomePageBySiteView(siteView);
			// The module context is replaced only when the target siteview's home page lies in a
			// different context.
			if (!StringUtils.isBlank(targetPageId)
					&& mc.contextChanged(getManager().getService(targetPageId))) {
				operationContext.put("mc", ModuleContext.provideEmpty());
			}
		}

		// Set on every logout that gets this far, after the session reset above.
		operationContext
				.put("CLEAR_SESSION", Boolean.TRUE.booleanValue());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.rtx.RTXService#dispose()
	 */
	public void dispose() {
	}
}
