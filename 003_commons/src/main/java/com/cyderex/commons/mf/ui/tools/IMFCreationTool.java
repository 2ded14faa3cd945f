/*
 * Creation tool contract that reports whether the tool unloads when finished and builds its target
 * request.
 */
package com.cyderex.commons.mf.ui.tools;

import org.eclipse.gef.Request;
import org.eclipse.gef.Tool;

public interface IMFCreationTool extends Tool {

	public abstract boolean unloadWhenFinished2();

	public abstract Request createTargetRequest();

}
