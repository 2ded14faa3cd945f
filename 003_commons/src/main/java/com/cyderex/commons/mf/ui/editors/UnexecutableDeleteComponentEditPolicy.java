package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.editpolicies.RootComponentEditPolicy;

/**
 * Previene la cancellazione di elementi non figli diretti del RootComponentEditPart.
 */
public class UnexecutableDeleteComponentEditPolicy extends RootComponentEditPolicy {
}
