/*
 * Listens for workspace resource changes and, just before a project is closed or deleted, has
 * UnitsBuilder clean up after it. Only accessible projects with the units nature are handled. A
 * CoreException from the nature check or from the cleanup is logged under the plugin id and not
 * rethrown.
 */
package com.cyderex.ide.units.internal.core.resources;

import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

public class UnitsBuildCleaner implements IResourceChangeListener {

	/**
	 * {@inheritDoc}
	 */
	public void resourceChanged(IResourceChangeEvent event) {
		try {
			switch (event.getType()) {
			// PRE_CLOSE and PRE_DELETE share this branch. Any other event type matches no case and
			// does nothing.
			case IResourceChangeEvent.PRE_CLOSE:
			case IResourceChangeEvent.PRE_DELETE:
				if (event.getResource() instanceof IProject) {
					IProject p = (IProject) event.getResource();
					// Just manage it if it has the correct nature set
					if (p.isAccessible()
							&& p.hasNature("com.cyderex.ide.units.wrunitsnature")) {
						UnitsBuilder.cleanRemoved((IProject) event
								.getResource(), new NullProgressMonitor());
					}
				}
			}
		} catch (CoreException e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.ide.units");
		}
	}
}
