/*
 * Wraps the RunningProfiles container and returns its direct RunningProfile children as typed
 * objects. The query uses only the child axis, so profiles nested deeper are not included.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.IRunningProfiles;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IRunningProfiles}.
 */
public class RunningProfiles extends WebMLElement implements IRunningProfiles {

	public static final QName QNAME = getQName("RunningProfiles");

	private static final Class<IRunningProfiles> PUBLIC_TYPE = IRunningProfiles.class;

	public RunningProfiles(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IRunningProfiles> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IRunningProfile> getRunningProfileList() {
		return selectElements("RunningProfile");
	}
}
