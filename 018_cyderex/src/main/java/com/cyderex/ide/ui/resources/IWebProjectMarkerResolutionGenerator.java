/*
 * Contract for marker resolution generators: setId and setIndex are called first, then
 * getResolution builds a resolution for a marker and its command stack.
 */
package com.cyderex.ide.ui.resources;

import org.eclipse.core.resources.IMarker;
import org.eclipse.gef.commands.CommandStack;

public interface IWebProjectMarkerResolutionGenerator {

	public void setId(String id);

	public void setIndex(String index);
	
	public WRWorkbenchMarkerResolution getResolution(IMarker inputMarker, CommandStack cmdStack);

}
