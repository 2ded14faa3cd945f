/*
 * Runtime instance of a signal model. It records the signal's name and UUID, whether it is the
 * blank signal, the activity instance that raised it, and parameter values keyed by signal
 * parameter name. The three-argument factory reads those values from the parameters the raising
 * activity couples to each signal parameter. getProcessParameters maps them back onto the
 * parameters a receiving activity couples to the same names. Both directions convert values
 * through their string form to the declared type.
 */
package com.cyderex.units.bpm.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.handlers.ParametersHandler;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.Parameter;
import com.cyderex.units.bpm.model.Signal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;

public final class ProcessSignal {
	
	private final String name;
	private final String uuid;
	private final boolean blankSignal;
	private final Map parameters;

	private Object activityInstanceOid;
	
	public static ProcessSignal createNew(Signal signalModel) throws RTXException {
		return new ProcessSignal(signalModel);
	}
	
	public static ProcessSignal createNew(
			Activity activityModel, 
			Object activityInstance,
			ParametersHandler parametersHandler) throws RTXException {
		Signal signalModel = activityModel.getSignal();
		if (signalModel == null) {
			// An activity without an associated signal model throws RTXException.
			throw new RTXException(new StringBuffer().append("Unablt o find associated signal for '").append(activityModel).append("'").toString());
		}
		ProcessSignal newSignal = ProcessSignal.createNew(signalModel);
		newSignal.activityInstanceOid = parametersHandler.getActivityInstanceOid(activityInstance);
		// The process instance is looked up only when the signal defines parameters.
		if (!signalModel.getParameters().isEmpty()) {
			Object processInstance = parametersHandler.getProcessInstance(activityInstance);
			for (Iterator it = signalModel.getParameters().iterator(); it.hasNext();) {
				Signal.SignalParameter signalParameter = (Signal.SignalParameter) it.next();
				// Every coupled activity parameter writes to the same signal parameter name. When
				// several are coupled, the last non-null value wins, and a null value removes the
				// entry.
				List parameters = activityModel.getSignalParameterCoupling(signalParameter.name);
				for (Iterator it2 = parameters.iterator(); it2.hasNext();) {
					Parameter parameter = (Parameter) it2.next();
					Object value = parametersHandler.getParameterValue(processInstance, parameter);
					newSignal.setParameter(signalParameter, value);
				}
			}
		}
		return newSignal;
	}

	private ProcessSignal(Signal signalModel) {
		this.name = signalModel.getName();
		this.uuid = signalModel.getUUID();
		// The signal is blank when its UUID equals the UUID of Signal.BLANK.
		this.blankSignal = Signal.BLANK.getUUID().equals(uuid);
		this.parameters = new HashMap();
	}

	public void setParameter(Signal.SignalParameter parameter, Object value) {
		if (value != null) {
			// Converts to the Java type of the parameter's declared type: arrays go through a
			// string array, single values through one string.
			Class clazz = BPHelper.getJavaType(parameter.type);
			if (value.getClass().isArray()) {
				value = ConvertUtils.convert(BeanHelper.asStringArray(value), clazz);
			} else {
				value = ConvertUtils.convert(BeanHelper.asString(value), clazz);
			}
			parameters.put(parameter.name, value);
		} else {
			parameters.remove(parameter.name);
		}
	}
	
	public ProcessParameters getProcessParameters(Activity activityModel) throws RTXException {
		// When nothing is stored, the result is null, not an empty ProcessParameters.
		if (parameters.isEmpty()) {
			return null;
		}
		ProcessParameters processParameters = ProcessParameters.createNew();
		for (Iterator it = parameters.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String signalParameterName = (String) entry.getKey();
			Object value = entry.getValue();
			// Fan-out: one signal parameter can feed several parameters of the receiving activity,
			// each converted to its own type and set under its own name. If the coupling list is
			// empty, that signal parameter contributes nothing.
			List parameters = activityModel.getSignalParameterCoupling(signalParameterName);
			for (Iterator it2 = parameters.iterator(); it2.hasNext();) {
				Parameter parameter = (Parameter) it2.next();
				Class clazz = BPHelper.getJavaType(parameter.getType());
				Object value2 = null;
				if (value.getClass().isArray()) {
					value2 = ConvertUtils.convert(BeanHelper.asStringArray(value), clazz);
				} else {
					value2 = ConvertUtils.convert(BeanHelper.asString(value), clazz);
				}
				processParameters.set(parameter.getName(), value2);			
			}
		}
		return processParameters;
	}
	
	public String getUUID() {
		return uuid;
	}

	public boolean isBlankSignal() {
		return blankSignal;
	}

	public Object getActivityInstanceOid() {
		return activityInstanceOid;
	}
	
	/**
	 * For example, a signal's name followed by [activityInstanceOid:7][2 parameters coupled]; each
	 * bracketed part appears only when that value is present.
	 */
	public String toString() {
		String addedInfo = "";
		if (activityInstanceOid != null) {
			addedInfo = new StringBuffer().append("[activityInstanceOid:").append(activityInstanceOid).append("]").toString();
		}
		if (!parameters.isEmpty()) {
			addedInfo += new StringBuffer().append("[").append(parameters.size()).append(" parameters coupled]").toString();
		}
		return new StringBuffer().append(name).append(addedInfo).toString();
	}

}
