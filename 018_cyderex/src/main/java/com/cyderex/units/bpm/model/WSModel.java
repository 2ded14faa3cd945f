/*
 * Builds the lookup tables that expose BPM processes, activities and signals to REST and SOAP
 * services under names made class-safe by ClassHelper. The constructor reads the enable, protect
 * and secure flags, then indexes the model's signals and each process's web-invocable start event,
 * start message and catch message activities. Lookups rebuild the same "version:process" and
 * "version:process/activity" keys, so callers must pass the normalized names.
 */
package com.cyderex.units.bpm.model;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.units.bpm.core.BPManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Provides access to Web Service-facing model objects
 */
public class WSModel {

	/**
	 * A flag is true only when its services child exists and the attribute is exactly "true".
	 */
	public final boolean enableREST;
	public final boolean protectREST;
	public final boolean secureREST;
	public final boolean enableSOAP;
	public final boolean protectSOAP;
	public final boolean secureSOAP;

	/**
	 * Holds both key forms: "version:process" maps to a Process and "version:process/activity"
	 * maps to an Activity.
	 */
	private final Map mapping = new HashMap();
	/**
	 * Reverse tables from each registered object to its normalized name, read by
	 * getNormalizedName.
	 */
	private final Map processNames = new HashMap();
	private final Map activityNames = new HashMap();

	/**
	 * Maps each signal to its name, and getKey maps back; a DualHashBidiMap drops the older key
	 * when a value repeats, so of two signals with the same normalized name only the last is kept.
	 */
	private final BidiMap signalsMap = new DualHashBidiMap();

	public WSModel(Element descr, BPManager bpManager) throws RTXException {
		Element restService = DescriptorHelper.getChild(descr, "RESTServices", false, bpManager);
		this.enableREST = (restService != null && "true".equals(restService.valueOf("@enable")));
		this.protectREST = (restService != null && "true".equals(restService.valueOf("@protect")));
		this.secureREST = (restService != null && "true".equals(restService.valueOf("@secure")));
		Element soapService = DescriptorHelper.getChild(descr, "SOAPServices", false, bpManager);
		this.enableSOAP = (soapService != null && "true".equals(soapService.valueOf("@enable")));
		this.protectSOAP = (soapService != null && "true".equals(soapService.valueOf("@protect")));
		this.secureSOAP = (soapService != null && "true".equals(soapService.valueOf("@secure")));
		for (Iterator it_ = bpManager.getBPModel().getSignals().iterator(); it_.hasNext();) {
			Signal next_ = (Signal)it_.next();
			signalsMap.put(next_, ClassHelper.toValidClassName(next_.getName()));
		}
		for (Iterator it_ = bpManager.getBPModel().getProcesses().iterator(); it_.hasNext();) {
			Process p = (Process)it_.next();
			String pName = ClassHelper.toValidClassName(p.getName());
			// A null version becomes "", so an unversioned process is keyed ":Name".
			String processVersionKey = new StringBuffer(String.valueOf(StringUtils.defaultString(p.getVersionName()))).append(":").toString();
			boolean hasWs = false;
			// The set merges the three lists and keeps only one copy of an activity that appears
			// in more than one.
			Set activities = new HashSet();
			activities.addAll(p.getActivitiesByType("startevent"));
			activities.addAll(p.getActivitiesByType("startmessage"));
			activities.addAll(p.getActivitiesByType("catchmessage"));
			for (Iterator it = activities.iterator(); it.hasNext();) {
				Activity a = (Activity)it.next();
				// Activities that support neither SOAP nor REST invocation are left out of every
				// table.
				if (a.supportSOAPInvocation() || a.supportRESTInvocation()) {
					String aName = ClassHelper.toValidClassName(a.getName());
					mapping.put(new StringBuffer(String.valueOf(processVersionKey)).append(pName).append("/").append(aName).toString(), a);
					activityNames.put(a, aName);
					hasWs = true;
				}
			}
			// A process is registered only if at least one of its activities qualified.
			if (hasWs) {
				mapping.put(new StringBuffer(String.valueOf(processVersionKey)).append(pName).toString(), p);
				processNames.put(p, pName);
			}
		}
	}

	public Process getProcess(String processName, String versionName) {
		// getProcess("Order", null) looks up ":Order".
		return (Process)mapping.get(new StringBuffer(String.valueOf(StringUtils.defaultString(versionName))).append(":").append(processName).toString());
	}

	public Activity getActivity(String processName, String activityName, String versionName) {
		return (Activity)mapping.get(new StringBuffer(String.valueOf(StringUtils.defaultString(versionName))).append(":").append(processName).append("/").append(activityName).toString());
	}

	/**
	 * Processes and activities return null unless registered; parameter names are computed each
	 * call; any other type gives null.
	 */
	public String getNormalizedName(Object o) {
		if (o instanceof Process) {
			return (String)processNames.get(o);
		}
		if (o instanceof Activity) {
			return (String)activityNames.get(o);
		}
		if (o instanceof Parameter) {
			return ClassHelper.toValidFieldName(((Parameter)o).getName());
		}
		if (o instanceof Signal) {
			return (String)signalsMap.get(o);
		}
		if (o instanceof Signal.SignalParameter) {
			return ClassHelper.toValidFieldName(((Signal.SignalParameter)o).name);
		}
		return null;
	}

	public Signal getSignal(String signalName) {
		return (Signal)signalsMap.getKey(signalName);
	}

}
