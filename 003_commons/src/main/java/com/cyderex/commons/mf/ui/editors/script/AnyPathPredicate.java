/*
 * Path predicate that accepts every path by always answering true.
 */
package com.cyderex.commons.mf.ui.editors.script;

import org.eclipse.core.runtime.IPath;

/**
 * Any {@code IPath}.
 */
public class AnyPathPredicate implements IPathPredicate {
    public boolean apply(IPath p) {
	return true;
    }
}
