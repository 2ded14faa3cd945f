/*
 * Wraps a RunningProfile element that has no accessors of its own. RunningProfiles lists these
 * from its RunningProfile children, and IRunningProfile is the key for its clipboard handler.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IRunningProfile;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IRunningProfile}.
 */
public class RunningProfile extends WebMLElement implements IRunningProfile {

	public static final QName QNAME = getQName("RunningProfile");

	private static final Class<IRunningProfile> PUBLIC_TYPE = IRunningProfile.class;

	public RunningProfile(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IRunningProfile> getPublicType() {
		return PUBLIC_TYPE;
	}
}
