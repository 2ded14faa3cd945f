/*
 * Collects per-process comparison outcomes and derives one global status from all of them. Each
 * addProcessStatus call records the process, its details and its status under the model UUID, and
 * also under the runtime oid when one is given. It then recomputes the global value, so the global
 * value always reflects every entry added so far. Callers read the results through accessors that
 * return unmodifiable views.
 */
package com.cyderex.units.bpm.metadata;

import com.cyderex.units.bpm.model.Process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.SetUtils;

/**
 * Represents metadata status.
 */
public final class MetadataStatus {

	public static final String STATUS_UPDATED = "updated";
	public static final String STATUS_CHANGED = "outdated";
	public static final String STATUS_NEW = "new";
	public static final String STATUS_INVALID = "invalid";
	
	private String globalStatus;
	private Map statusMap = new HashMap();
	private Map processMap = new HashMap();
	private Map metadataDetails = new HashMap();
	private List newProcesses = new ArrayList();
	private Set processOids = new HashSet();

	protected MetadataStatus() {
	}
	
	/**
	 * The same status is stored under two keys when an oid is given, so getProcessStatus accepts
	 * either key.
	 */
	protected void addProcessStatus(Object processOid, Process process, String status, List metadataDiffs) {
		processMap.put(process.getUUID(), process);
		metadataDetails.put(process.getUUID(), metadataDiffs);
		statusMap.put(process.getUUID(), status);
		if(processOid != null) {
			statusMap.put(processOid, status);
			processOids.add(processOid);
		}
		if(STATUS_NEW.equals(status)) {
			newProcesses.add(process);
			statusMap.put(process.getUUID(), STATUS_NEW);
		} 

		// Precedence is invalid, then new or outdated, then updated. For example, statuses
		// {updated, new} give "outdated".
		if(statusMap.containsValue(STATUS_INVALID)) {
			globalStatus = STATUS_INVALID;
		}
		else if(statusMap.containsValue(STATUS_NEW)) {
			// Handle new processes as changed
			globalStatus = STATUS_CHANGED;
		} else if (statusMap.containsValue(STATUS_CHANGED)) {
			globalStatus = STATUS_CHANGED;
		} else {
			globalStatus = STATUS_UPDATED;
		}
	}

	public boolean isUpdated() {
		return STATUS_UPDATED.equals(globalStatus);
	}
	
	/**
	 * Null until the first process status is added.
	 */
	public String getValue() {
		return globalStatus;
	}
	
	public String getProcessStatus(Object key) {
		return (String) statusMap.get(key);
	}
	
	public Map getStatusMap() {
		return MapUtils.unmodifiableMap(statusMap);
	}
	
	public Set getProcessOids() {
		return SetUtils.unmodifiableSet(processOids);
	}
	
	public List getNewProcesses() {
		return ListUtils.unmodifiableList(newProcesses);
	}
	
	/**
	 * Details are stored only under the model UUID, so an oid key returns the empty list.
	 */
	public List getMetadataDetails(Object key) {
		if(metadataDetails.containsKey(key)) {
			return ListUtils.unmodifiableList((List) metadataDetails.get(key));
		}
		return ListUtils.EMPTY_LIST;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Global Status: " + globalStatus + "\n");
		// Only model UUID keys are walked, so each process appears once even when an oid is also
		// recorded.
		for (Iterator iterator = processMap.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			Process p = (Process) processMap.get(key);
			buf.append(p.getName() + " = " + statusMap.get(key) + "\n");
		}
		return buf.toString();
	}
}
