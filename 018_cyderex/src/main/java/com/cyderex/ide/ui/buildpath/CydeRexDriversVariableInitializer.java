/*
 * Resolves a classpath variable to the database plugin's driver location: when JDT asks for the
 * variable, initialize reads the path from DBPlugin and binds the variable to it, passing no
 * progress monitor.
 */
package com.cyderex.ide.ui.buildpath;

import com.cyderex.commons.db.DBPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.ClasspathVariableInitializer;
import org.eclipse.jdt.core.JavaCore;

public class CydeRexDriversVariableInitializer extends ClasspathVariableInitializer {

    public CydeRexDriversVariableInitializer() {
    }

    public void initialize(String variable) {
        try {
            IPath path = new Path(DBPlugin.getDefault().getDriverLocationPath());
            JavaCore.setClasspathVariable(variable, path, null);
        } catch (CoreException e) {
        }
    }

}
