/*
 * A yes-or-no test on a path that callers may pass as null.
 */
package com.cyderex.commons.mf.ui.editors.script;

import javax.annotation.Nullable;

import org.eclipse.core.runtime.IPath;

public abstract interface IPathPredicate
{
  public abstract boolean apply(@Nullable IPath path);
}
