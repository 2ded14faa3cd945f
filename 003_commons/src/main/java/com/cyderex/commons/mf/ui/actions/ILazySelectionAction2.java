/*
 * Extends JFace's IAction without adding any members.
 */
package com.cyderex.commons.mf.ui.actions;

import org.eclipse.jface.action.IAction;

public interface ILazySelectionAction2 extends IAction {
}
