/*
 * Holds one signal file's contents: its uuid, analyst note and ordered parameters; the signal's
 * name comes from the file. Parameters are made with createParameter and join only through
 * setParameterList, which rejects parameters of another signal. getElement maps locations back to
 * elements. getClone and equals give the editor a snapshot to compare against for unsaved changes.
 */
package com.cyderex.bpm.core.signal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;

/**
 * The contents of a signal file (*.signal) as the signal editor edits them: the signal's uuid and
 * its parameters in order. The signal is named after its file. Two signals of the same file are
 * equal when their contents are (the editor's dirty check).
 */
public final class Signal implements ISignalElement {

	private final String version;
	private final IFile file;
	/**
	 * Not final: setUUID may change it, and equals compares it.
	 */
	private String uuid;
	private String analystNote;
	private List<SignalParameter> parameterList = new ArrayList<SignalParameter>();

	public Signal(String version, IFile file, String uuid, String analystNote) {
		this.version = version;
		this.file = file;
		this.uuid = uuid;
		this.analystNote = StringUtils.defaultString(analystNote);
	}

	/**
	 * The model version written in the file's processing instruction.
	 */
	public String getVersion() {
		return version;
	}

	public IFile getFile() {
		return file;
	}

	public String getUUID() {
		return uuid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public String getAnalystNote() {
		return analystNote;
	}

	public void setAnalystNote(String analystNote) {
		this.analystNote = StringUtils.defaultString(analystNote);
	}

	/**
	 * The name of the file without its extension ("" without a file).
	 */
	public String getSignalName() {
		// The split is at the last dot only: "Order.Paid.signal" gives "Order.Paid", and a name
		// with no dot is returned whole.
		return file != null ? StringUtils.substringBeforeLast(file.getName(), ".") : ""; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public List<SignalParameter> getParameterList() {
		return Collections.unmodifiableList(parameterList);
	}

	/**
	 * The parameters must have been created by this signal.
	 */
	public void setParameterList(List<SignalParameter> parameterList) throws SignalException {
		for (SignalParameter parameter : parameterList) {
			if (parameter.getSignal() != this) {
				throw new SignalException("The parameter " + parameter.getName() + " is not of this signal", null); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		this.parameterList = new ArrayList<SignalParameter>(parameterList);
	}

	/**
	 * A new parameter of this signal; it joins the signal through setParameterList.
	 */
	public SignalParameter createParameter(String uuid) {
		return new SignalParameter(this, uuid);
	}

	public SignalParameter getParameterByUUID(String uuid) {
		for (SignalParameter parameter : parameterList) {
			// Linear search that returns the first parameter with an equal uuid, or null when
			// there is none.
			if (parameter.getUUID().equals(uuid)) {
				return parameter;
			}
		}
		return null;
	}

	/**
	 * The location of the file's root.
	 */
	public String getLocation() {
		return "/"; //$NON-NLS-1$
	}

	public Signal getSignal() {
		return this;
	}

	/**
	 * The element at the location: the signal for the root location, else the parameter with that
	 * uuid.
	 */
	public ISignalElement getElement(String location) {
		// The root location "/" is tested first, so only other strings are looked up as parameter
		// uuids.
		return getLocation().equals(location) ? this : getParameterByUUID(location);
	}

	public Signal getClone() {
		// Parameters are copied with copyFor(clone), so they belong to the clone and pass its
		// setParameterList check; their order is kept for equals.
		Signal clone = new Signal(version, file, uuid, analystNote);
		for (SignalParameter parameter : parameterList) {
			clone.parameterList.add(parameter.copyFor(clone));
		}
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Signal)) {
			return false;
		}
		Signal other = (Signal) obj;
		// The analyst note is never null, so plain equals is enough for it. Parameters must match
		// index by index, so reordering them makes two signals unequal.
		if (!ObjectUtils.equals(file, other.file) || !ObjectUtils.equals(version, other.version)
				|| !ObjectUtils.equals(uuid, other.uuid) || !analystNote.equals(other.analystNote)
				|| parameterList.size() != other.parameterList.size()) {
			return false;
		}
		for (int i = 0; i < parameterList.size(); i++) {
			if (!parameterList.get(i).sameContent(other.parameterList.get(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Only the file is hashed, so editing the contents keeps the hash stable, and equal
		// signals, which always share a file, hash alike.
		return file != null ? file.hashCode() : 0;
	}
}
