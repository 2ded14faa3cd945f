/*
 * One named, typed parameter of a Signal, with a fixed uuid and owner; copyFor and sameContent let
 * Signal clone and compare its parameters.
 */
package com.cyderex.bpm.core.signal;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A parameter that a signal carries from the process that throws it to those that catch it;
 * couplings refer to it by "signal uuid.parameter uuid".
 */
public final class SignalParameter implements ISignalElement {

	private final Signal signal;
	private final String uuid;
	/**
	 * Name and type start as "" and the setters turn null into "", so sameContent can compare them
	 * with plain equals.
	 */
	private String name = ""; //$NON-NLS-1$
	private String type = ""; //$NON-NLS-1$

	SignalParameter(Signal signal, String uuid) {
		this.signal = signal;
		this.uuid = uuid;
	}

	public String getUUID() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = StringUtils.defaultString(name);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = StringUtils.defaultString(type);
	}

	/**
	 * The parameter's uuid.
	 */
	public String getLocation() {
		return uuid;
	}

	public Signal getSignal() {
		return signal;
	}

	SignalParameter copyFor(Signal newSignal) {
		// Same uuid, name and type, bound to newSignal so that it passes that signal's ownership
		// check.
		SignalParameter copy = new SignalParameter(newSignal, uuid);
		copy.name = name;
		copy.type = type;
		return copy;
	}

	boolean sameContent(SignalParameter other) {
		return ObjectUtils.equals(uuid, other.uuid) && name.equals(other.name) && type.equals(other.type);
	}
}
