/*
 * Rolls back an activity instance by passing a rollback transition to the process controller, then
 * chooses the result code. If the operation has a primary outgoing "success" link, the code is
 * "success". Otherwise, inside an activity module where the returned process bean asks to go home,
 * it is that bean's result code, defaulting to "success". Runtime permission failures are rethrown
 * wrapped in RTXException; other exceptions become an "error" result carrying a page-scoped error
 * bean.
 */
package com.cyderex.units.bpm.services;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPermissionException;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.beans.SessionBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.IProcessController;
import com.cyderex.units.bpm.core.ProcessBean;
import com.cyderex.units.bpm.core.ProcessTransition;
import com.cyderex.units.bpm.exceptions.BPPermissionException;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class RollbackUnitService extends AbstractBPUnitService {

	
	public RollbackUnitService(String id, RTXManager manager, Element descr) throws RTXException {
		super(id, manager, descr);
	}

	@Override
	public Object createUnitBean(Map localContext, Map sessionContext) throws RTXException {
		// The unit counts as inside an activity module exactly when a task OID can be found in the
		// local context.
		boolean inActivityModule = getTaskOid(localContext, false) != null;
		Object activityInstanceOid = BeanHelper.asObject(localContext.get(getId() + ".activityInstanceOid"));
		// The raw context value is converted to the declared type of the activityInstanceOid
		// attribute before the transition is built.
		activityInstanceOid = bpHelper.getTypedValue(activityInstanceOid, "activityInstanceOid");

		ExtendedOperationUnitBean unitBean = new ExtendedOperationUnitBean();
		try {
			IProcessController pc = this.bpManager.getProcessController();
			ProcessTransition transition = ProcessTransition.createRollbackActivityTransition(activityInstanceOid);
			ProcessBean processBean = pc.handleProcessTransition(transition, localContext, sessionContext);

			if (this.getManager().getOperationContextService(getId()).getPrimaryOutgoingLink("success") != null) {
				unitBean.setResultCode("success");
			} else if (inActivityModule && processBean.goToHome) {
				unitBean.setResultCode(StringUtils.defaultIfEmpty(processBean.resultCode, "success"));
			}
			return unitBean;
		} catch (RTXPermissionException pe) {
			throw new RTXException(pe);
		} catch (Exception e) {
			return handleError(unitBean, localContext, sessionContext, e);
		}
	}

	private Object handleError(ExtendedOperationUnitBean unitBean, Map localContext, Map sessionContext, Exception e) {
		unitBean.setResultCode("error");
		// This error bean lasts for the page, while ProcessUtilsUnitService's lasts for the
		// request.
		SessionBean errorOid = new SessionBean("error" + System.currentTimeMillis(), sessionContext);
		errorOid.setPageDuration(true);
		errorOid.put("errorMessage", e.getMessage());
		errorOid.put("exception", e);
		// A BPPermissionException's properties are copied into the error bean next to the message
		// and the exception.
		if (e instanceof BPPermissionException)
			errorOid.putAll(((BPPermissionException)e).getProperties());
		unitBean.put("errorInfo", errorOid);
		return unitBean;
	}
}
