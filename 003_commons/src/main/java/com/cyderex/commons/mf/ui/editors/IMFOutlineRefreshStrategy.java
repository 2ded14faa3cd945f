/*
 * Refresh strategy for outline views, over plain edit parts.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.EditPart;

public interface IMFOutlineRefreshStrategy extends IMFRefreshStrategy<Object, EditPart> {}
