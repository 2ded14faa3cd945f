package com.cyderex.units.bpm.services;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXLinkService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXPermissionException;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.beans.SessionBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.units.bpm.IProcessController;
import com.cyderex.units.bpm.core.ProcessBean;
import com.cyderex.units.bpm.core.ProcessTransition;
import com.cyderex.units.bpm.exceptions.BPPermissionException;
import com.cyderex.units.bpm.model.Activity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Session;

/**
 * The process unit s service. This is responsible for performing the actual
 * unit lookup.
 */
public class ProcessUnitService extends AbstractBPUnitService {
	/**
	 * mode of operation of step
	 */
	private final String mode;
	/**
	 * flag controlling if the task OID should be removed on failure.
	 */
	private final boolean onFailRemoveTaskOid;
	/**
	 * the start event (if any) to be started.
	 */
	private String startEventUUID;
	/**
	 * the parameters to be initialized.
	 */
	private Map processParameters;
	
	/**
	 * A new process unit service.
	 * 
	 * @param id
	 *            the bean id.
	 * @param rtx
	 *            the runtime manager.
	 * @param descr
	 *            the unit descriptor.
	 * @throws RTXException
	 *             on errors.
	 */
	public ProcessUnitService(final String id, final RTXManager rtx,
			final Element descr) throws RTXException {
		super(id, rtx, descr);
		// Mode must be startProcess, normalFlow, resumeActivity, saveActivity, cancelActivity or
		// error. Any other value is accepted here and rejected on each createUnitBean call.
		this.mode = DescriptorHelper.getChildValue(descr, "Mode", true, this);
		this.onFailRemoveTaskOid = "true".equals( //$NON-NLS-1$
				DescriptorHelper.getChildValue(descr, "OnFailRemoveTaskOid", true, this)); //$NON-NLS-1$
		// Optional. When set, the start event is resolved from the model by this UUID and takes
		// precedence over a start activity type OID in the context.
		this.startEventUUID = DescriptorHelper.getChildValue(descr, "StartEvent", false, this);
		this.processParameters = new HashMap();
		// Maps each parameter's id attribute to its text. The id is the local context key read at
		// run time; the text is the name the value is passed under. A repeated id keeps the last
		// element's text.
		List parametersList = descr.selectNodes("ProcessParameter");
		Iterator iterator = parametersList.iterator();
		while (iterator.hasNext()) {
			Element parameter = (Element) iterator.next();
			this.processParameters.put(parameter.valueOf("@id"), 
					parameter.getText());
		}
	}

	/**
	 * Overriden method.
	 * 
	 * @param localContext
	 *            the local context.
	 * @param sessionContext
	 *            the session context.
	 * @return the unit bean.
	 * @throws RTXException
	 *             on errors.
	 */
	public Object createUnitBean(final Map localContext,
			final Map sessionContext) throws RTXException {
		// Runs for every mode, so the final forward target is in the session before the controller
		// handles the transition.
		this.setUserFinalForward(localContext, sessionContext);
		ProcessTransition transition = null;
		if ("startProcess".equals(this.mode)) { //$NON-NLS-1$
			try {
				Object startActivityTypeOid = this.getStartEventOid(localContext, sessionContext);
				Map parameters = this.getInitParameters(localContext, sessionContext);
				transition = ProcessTransition.createStartProcessTransition(
						startActivityTypeOid,
						parameters); 
			} catch(Exception e) {
				// Errors while preparing a start or resume transition become an "error" bean
				// rather than an exception.
				return this.handleError(new ExtendedOperationUnitBean(), localContext, sessionContext, e);
			}
		} else if ("normalFlow".equals(this.mode)) { //$NON-NLS-1$
			Object activityInstanceOid = this.getTaskOid(localContext, false);
			Object[] activityTypeOids = BeanHelper.asStringArray(
					localContext.get( 
							this.getId() + '.' + "activityTypesOids")); //$NON-NLS-1$
			// Context values are read as strings and passed through getTypedValue for the named
			// attribute before the transition is built.
			activityInstanceOid = this.bpHelper.getTypedValue(
					activityInstanceOid, "activityInstanceOid");
			activityTypeOids = (Object[]) this.bpHelper.getTypedValue(
					activityTypeOids, "activityTypeOid");
			transition = ProcessTransition.createNormalFlowTransition(
					activityInstanceOid,
					activityTypeOids); 
		} else if ("resumeActivity".equals(this.mode)) { //$NON-NLS-1$
				try {
				Map parameters = this.getInitParameters(localContext, sessionContext);
				// Unlike the other activity modes, resume reads the instance OID only from this
				// unit's own input, not from the task OID.
				Object activityInstanceOid = BeanHelper.asString(localContext.get( 
						this.getId() + '.' + "activityInstanceOid")); //$NON-NLS-1$
				activityInstanceOid = this.bpHelper.getTypedValue(
						activityInstanceOid, "activityInstanceOid");
				transition = ProcessTransition.createResumeActivityTransition(
						activityInstanceOid,
						parameters); 
			} catch(Exception e) {
				return this.handleError(new ExtendedOperationUnitBean(), localContext, sessionContext, e);
			}
		} else if ("saveActivity".equals(this.mode)) { //$NON-NLS-1$
			Object activityInstanceOid = this.getTaskOid(localContext, false);
			activityInstanceOid = this.bpHelper.getTypedValue(activityInstanceOid, "activityInstanceOid");
			transition = ProcessTransition.createSaveActivityTransition(
					activityInstanceOid);
		} else if ("cancelActivity".equals(this.mode)) { //$NON-NLS-1$
			Object activityInstanceOid = this.getTaskOid(localContext, false);
			activityInstanceOid = this.bpHelper.getTypedValue(activityInstanceOid, "activityInstanceOid");
			transition = ProcessTransition.createLeaveActivityTransition(
					activityInstanceOid);
		} else if ("error".equals(this.mode)) { //$NON-NLS-1$
			Object activityInstanceOid = this.getTaskOid(localContext, false);
			activityInstanceOid = this.bpHelper.getTypedValue(activityInstanceOid, "activityInstanceOid");
			transition = ProcessTransition.createErrorTransition(
					activityInstanceOid,
					null,
					null);
		} else {
			throw new RTXException("Unsupported mode '" + this.mode + "'");
		}
		// Every transition is marked "success" before it is returned or handed to the controller.
		transition.setResultCode("success"); //$NON-NLS-1$
		if (this.getLog().isDebugEnabled()) {
			this.logDebug("Next process transition:'" + //$NON-NLS-1$
					transition + "'"); //$NON-NLS-1$
		}
		// Inside a service activity module, the transition itself is returned and is not handed to
		// the process controller here.
		if (Boolean.TRUE.equals(localContext.get( 
				"com.cyderex.bpm.IN_SERVICE_ACTIVITY_MODULE"))) {
			return transition;
		} else {
			ExtendedOperationUnitBean unitBean = new ExtendedOperationUnitBean();
			try {
				IProcessController controller = this.bpManager.getProcessController();
				ProcessBean processBean = controller.handleProcessTransition(transition, 
						localContext, sessionContext);
				unitBean.setResultCode(StringUtils.defaultIfEmpty(
						processBean.resultCode, "success"));
				// When the process sends the user home, the stored final forward is removed from
				// the session, so it is used once. A target id of "page5" gives the result code
				// "forward.page5".
				if (processBean.goToHome) {
					String finalForward = BeanHelper.asString(
							sessionContext.remove("com.cyderex.bpm.FINAL_FORWARD"));
					if (!StringUtils.isBlank(finalForward)) {
						unitBean.setResultCode("forward." + finalForward); //$NON-NLS-1$
					}
				}
				// "task.oid" tracks the next activity instance and is removed when there is none.
				if ((processBean != null) && (processBean.nextActivityInstanceOid == null)) {
					localContext.remove("task.oid");
				} else {
					localContext.put("task.oid",
							BeanHelper.asString(processBean.nextActivityInstanceOid));
				}
				localContext.put("mc", ModuleContext.provideEmpty());
				unitBean.put("managedProcessOids", 
						this.getManagedProcessOIDs(localContext, sessionContext));
				unitBean.put("managedProcessUUIDs", 
						this.getManagedProcessUUIDs());

				// A configured home page replaces the start page, and its module context is reset
				// to empty.
				if(sessionContext.get("com.cyderex.bpm.HOME_PAGE_ID") != null) {
					localContext.put("sp", sessionContext.get("com.cyderex.bpm.HOME_PAGE_ID"));
					localContext.put("smc", ModuleContext.provideEmpty());
				}

				return unitBean;
			} catch(RTXPermissionException e) {
				throw new RTXException(e);
			} catch(Exception e) {
				return this.handleError(unitBean, localContext, sessionContext, e);
			}
		}
	}

	/**
	 * Handles unit exception.
	 *
	 * @param bean the failure bean.
	 * @param localContext the local context.
	 * @param sessionContext the session context.
	 * @param e the original exception.
	 * @return the operation unit bean.
	 */
	private Object handleError(ExtendedOperationUnitBean bean, Map localContext, 
			Map sessionContext, Exception e) {
		bean.setResultCode("error"); //$NON-NLS-1$
		// The error session bean is named by the current time in milliseconds. The properties of a
		// BPPermissionException are copied into it as well.
		SessionBean error = new SessionBean("error" + System.currentTimeMillis(), //$NON-NLS-1$
				sessionContext);
		error.setPageDuration(true);
		error.put("errorMessage", e.getMessage()); //$NON-NLS-1$
		error.put("exception", e); //$NON-NLS-1$
		if (e instanceof BPPermissionException) {
			error.putAll(((BPPermissionException)e).getProperties());
		}
		bean.put("errorInfo", error); //$NON-NLS-1$
		// Unless configured otherwise, the failed task OID stays in the context.
		if (this.onFailRemoveTaskOid) {
			this.setTaskOid(null, localContext);
		}
		return bean;
	}

	/**
	 * Prepares the user final forward page. If available, this is lookup from
	 * the OK link of the unit.
	 * 
	 * @param localContext
	 *            the local context.
	 * @param sessionContext
	 *            the session context.
	 * @throws RTXException
	 *             on errors.
	 */
	private void setUserFinalForward(final Map localContext,
			final Map sessionContext) throws RTXException {
		// Applies only inside an operation module. The start page service is placed in the local
		// context before the link info is read.
		if (Boolean.TRUE.equals(localContext
				.get("com.cyderex.rtx.IN_OPERATION_MODULE"))) {
			String okLinkId = this.getManager().getOperationContextService(
					this.getId()).getPrimaryOutgoingLink("success"); //$NON-NLS-1$
			if (!StringUtils.isBlank(okLinkId)) {
				RTXLinkService linkService = this.getManager().getLinkService(
						okLinkId);
				localContext.put("com.cyderex.rtx.PAGE_SERVICE",
						this.getStartPageService(localContext));
				RTXLinkInfo linkInfo = linkService.getLinkInfo(localContext);
				if (linkInfo != null) {
					sessionContext.put("com.cyderex.bpm.FINAL_FORWARD",
							linkInfo.getTargetId());
				}
			}
		}
	}

	/**
	 * Returns the start page service.
	 * 
	 * @param localContext
	 *            the local context.
	 * @return the start page service (may be null).
	 */
	private RTXPageService getStartPageService(final Map localContext) {
		String startPage = BeanHelper.asString(localContext.get("sp")); //$NON-NLS-1$
		try {
			// A blank start page and a failed lookup both give null; the failure is logged, not
			// thrown.
			return StringUtils.isBlank(startPage) ? null : this.getManager()
					.getPageService(startPage);
		} catch(Exception e) {
			this.logError("Invalid service for '" + startPage + "'", e); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
	}
	
	/**
	 * Returns the id of the start event (high precedence)/
	 * @param localContext
	 *            the local context.
	 * @param sessionContext 
	 *            the session context.
	 * @return returns the start event id
	 * @throws RTXException 
	 *             on errors.
	 */
	private Object getStartEventOid(Map localContext, Map sessionContext) throws RTXException {
		Object startActivityTypeOid = null;
		// Without a configured start event, the OID comes from the unit input; a blank input is
		// still passed to getTypedValue.
		if (StringUtils.isBlank(this.startEventUUID)) {
			startActivityTypeOid = BeanHelper.asString(localContext.get(this.getId() + '.' + "startActivityTypeOid")); //$NON-NLS-1$
			return this.bpHelper.getTypedValue(
					startActivityTypeOid, 
					"activityTypeOid");
		} else {
			Activity starteventModel = (Activity) this.bpManager.getBPModel().getBPMNode(this.startEventUUID);
			if (starteventModel == null) {
				throw new RTXException(
						"Unable to locate the start event model for uuid '" + //$NON-NLS-1$
						this.startEventUUID + "'"); //$NON-NLS-1$
			}
			// A session from an enclosing transaction is reused. Only a session opened here gets
			// true as the second argument of commitAndClose.
			boolean inTransaction = false;
			Session session = null;
			try {
				try {
					session = this.locateTransactionSession(this.hbService, localContext);
					if (session != null) {
						inTransaction = true;
					} else {
						session = this.openSession(this.hbService, localContext, sessionContext);
					}
					com.cyderex.units.bpm.model.Process processModel = starteventModel.getProcess();
					Object process = this.bpManager.getProcess(processModel, session);
					if (process == null) {
						throw new RTXException(
								"Unable to locate the process persistent object for '" + //$NON-NLS-1$
								processModel + "'"); //$NON-NLS-1$
					}
					Object activityType = this.bpManager.getActivityType(starteventModel, session);
					if (activityType == null) {
						throw new RTXException(
								"Unable to locate the start event persistent object for '" + //$NON-NLS-1$
								starteventModel + "'"); //$NON-NLS-1$
					}
					return this.bpHelper.getActivityTypeOid(activityType);
				} finally {
					this.commitAndClose(session, !inTransaction);
				}
			} catch(Throwable e) {
				throw new RTXException(e);
			}
		}
	}
	
	/**
	 * Returns the parameter map for process initialization.
	 * @param localContext 
	 *            the local context.
	 * @param sessionContext 
	 *            the session context.
	 * @return the parameter map.
	 */
	private Map getInitParameters(Map localContext, Map sessionContext) {
		// Returns null, not an empty map, when no parameters are configured. A parameter missing
		// from the context is still put, mapped to null.
		if ((this.processParameters != null) && !this.processParameters.isEmpty()) {
			Map parameters = new HashMap();
			Iterator iterator = this.processParameters.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				Object value = localContext.get(entry.getKey());
				parameters.put(entry.getValue(), value);
			}
			return parameters;
		}
		return null;
	}
	
}
