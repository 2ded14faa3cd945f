/*
 * Common view of a signal and its parameters, so the signal editor can treat both alike through
 * uuid, location and owning signal.
 */
package com.cyderex.bpm.core.signal;

/**
 * An element of a signal file as the signal editor edits it: the signal or one of its parameters.
 */
public interface ISignalElement {

	String getUUID();

	/**
	 * Where the element is in its file, as problem markers and the editor's selection name it.
	 */
	String getLocation();

	Signal getSignal();
}
