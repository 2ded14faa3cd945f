/*
 * Performs a login by reading the username, the password and a remember flag from
 * operation-context keys prefixed with the service id, then asking the manager's authentication
 * service to log in. The returned value picks the outcome. Null restores the previous user and
 * group session values and gives error, and ___nodefault___ gives success. Any other value is a
 * module id that gives forward.<id> plus a link to its home or default page. Exceptions are logged
 * and turned into an error result code.
 */
package com.cyderex.units.session.rtx.db;

import com.cyderex.rtx.RTXAuthenticationService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.QuartzService;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Service for the login WebML operation.
 */
public class LoginUnitService extends AbstractService implements
		RTXOperationUnitService {

	/**
	 * The AuthenticationService used to perform the login.
	 */
	protected RTXAuthenticationService authService;
	
	/**
	 * The ModelService used to access the application model informations
	 */
	protected ModelService modelService;

	/**
	 * Default constructor.
	 * 
	 * @param id The service id
	 * @param mgr The service manager
	 * @param descr The service descriptor that is used to extract required
	 *            parameters
	 * @throws RTXException
	 */
	public LoginUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		authService = mgr.getAuthenticationService();
		modelService = (ModelService) mgr.getService("_model");
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.rtx.RTXOperationUnitService#execute(java.util.Map,
	 *      java.util.Map)
	 */
	public Object execute(Map operationContext, Map sessionContext)
			throws RTXException {
		LoginUnitBean bean = new LoginUnitBean();
		try {
			// Read before the attempt so that a failed login can write these values back.
			Object oldUid = sessionContext.get("UserCtxParam");
			Object oldGid = sessionContext.get("GroupCtxParam");
			String username = BeanHelper.asString(operationContext
					.get(new StringBuffer(String.valueOf(getId())).append(
							".username").toString()));
			String password = BeanHelper.asString(operationContext
					.get(new StringBuffer(String.valueOf(getId())).append(
							".password").toString()));
			// Only the exact string true enables remembering credentials.
			boolean rememberCredentials = "true".equals(BeanHelper.asString(operationContext
					.get(new StringBuffer(String.valueOf(getId())).append(
							".rememberCredentials").toString())));

			// A blank username skips authentication and returns error, with the submitted values
			// echoed in the bean.
			if (StringUtils.isBlank(username)) {
				bean.setUsername(username);
				bean.setPassword(password);
				bean.setResultCode("error");
				return bean;
			}
			
			String protectedModuleId = authService.performLogin(username,
					password, operationContext, sessionContext);
			// The scheduler service is told of the login only when authentication returned a
			// value.
			if (protectedModuleId != null) {
				((QuartzService) getManager().getService("_quartz")).userLogin(sessionContext);
			}
			if (protectedModuleId == null) {
				bean.setResultCode("error");
				sessionContext.put("UserCtxParam", oldUid);
				sessionContext.put("GroupCtxParam", oldGid);
			} else if ("___nodefault___".equals(protectedModuleId)) {
				bean.setResultCode("success");
				if (rememberCredentials) {
					operationContext
							.put("com.cyderex.rtx.REMEMBER_CREDENTIAL",
									Boolean.TRUE);
				}
			} else {
				bean.setResultCode(new StringBuffer("forward.").append(
						protectedModuleId).toString());
				// For a returned module sv2 with home page p5, the link becomes p5.link, and with
				// neither a home page nor a default page no link is set.
				String page = modelService.getHomePageBySiteView(protectedModuleId);
				if (page == null) {
					page = modelService.getDefaultPageByArea(protectedModuleId);
				}
				if (page != null) {
					operationContext.put("link",
							new StringBuffer(String.valueOf(page)).append(
									".link").toString());
				}
				if (rememberCredentials) {
					operationContext
							.put("com.cyderex.rtx.REMEMBER_CREDENTIAL",
									Boolean.TRUE);
				}

				// if the context changes, set a new empty context
				ModuleContext mc = (ModuleContext) operationContext.get("mc");
				// The module context is reset to empty only when a page was found and its service
				// reports a context change.
				if (mc != null && !StringUtils.isBlank(page)
						&& !StringUtils.isBlank(page)
						&& mc.contextChanged(getManager().getService(page))) {
					operationContext.put("mc",
							ModuleContext.provideEmpty());
				}
			}

			bean.setUsername(username);
			bean.setPassword(password);
		} catch (Exception e) {
			logError("Could not execute service", e);
			// This specific code is kept only when the unit has a primary outgoing link for it;
			// otherwise the plain error code is used.
			String code = "error.Internal Error";
			RTXOperationContextService contextService = getManager()
					.getOperationContextService(getId());
			if (StringUtils.isBlank(contextService
					.getPrimaryOutgoingLink(code))) {
				code = "error";
			}
			bean.setResultCode(code);
		}
		return bean;
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.rtx.RTXService#dispose()
	 */
	public void dispose() {
	}
}
