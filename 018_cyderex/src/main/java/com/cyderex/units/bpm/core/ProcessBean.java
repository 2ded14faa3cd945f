/*
 * Holds the outcome of a process step as an immutable, serializable value with read-only sets of
 * process instance oids. The first constructor builds a "success" result that also carries user
 * activity oids. The second builds a forward result toward a next activity module, with an
 * optional instance oid and a go-home flag.
 */
package com.cyderex.units.bpm.core;

import java.io.Serializable;
import java.util.Set;

import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang.StringUtils;

public final class ProcessBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public final String resultCode;
	public final Object nextActivityInstanceOid;
	public final boolean goToHome;
	public final Set processInstanceOids;
	public final Set userActivityOids;

	protected ProcessBean(Set processInstanceOids, Set userActivityOids) {
		this.processInstanceOids = SetUtils.unmodifiableSet(processInstanceOids);
		// A null user activity set becomes the shared empty set, so this field is never null.
		this.userActivityOids = userActivityOids != null ? SetUtils.unmodifiableSet(userActivityOids) : SetUtils.EMPTY_SET;
		this.resultCode = "success";
		this.nextActivityInstanceOid = null;
		this.goToHome = false;
	}

	protected ProcessBean(String nextActivityModuleId, Object nextActivityInstanceOid, boolean goToHome, Set processInstanceOids) {
		this.processInstanceOids = SetUtils.unmodifiableSet(processInstanceOids);
		this.userActivityOids = SetUtils.EMPTY_SET;
		// A blank or null module id leaves resultCode null; a module id "edit" gives
		// "forward.edit".
		if (!StringUtils.isBlank(nextActivityModuleId)) {
			this.resultCode = new StringBuffer("forward.").append(
					nextActivityModuleId).toString();
		} else {
			this.resultCode = null;
		}
		
		this.nextActivityInstanceOid = nextActivityInstanceOid;
		this.goToHome = goToHome;
	}

	public String toString() {
		// For example, "forward.edit[activityInstanceOid:7][processInstanceOids:[3]]"; the oid
		// part is dropped when it is null.
		return new StringBuffer().append(resultCode)
				.append((nextActivityInstanceOid != null ? 
						new StringBuffer("[activityInstanceOid:").append(nextActivityInstanceOid).append("]").toString() :
						"")).append("[processInstanceOids:").append(processInstanceOids).append("]").toString();
	}
}
