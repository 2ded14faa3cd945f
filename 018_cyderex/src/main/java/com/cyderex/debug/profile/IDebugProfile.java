/*
 * Root of the debug profile tree: location types, each with step groups made of steps.
 */
package com.cyderex.debug.profile;

import java.util.List;

/**
 * What a debugged web application lets the model debugger stop at.
 */
public interface IDebugProfile {

	List<? extends ILocationType> getLocationTypes();
}
