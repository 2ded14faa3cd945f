/*
 * Adapts an ActionRegistry's action iterator to an Iterable so the actions can drive a for-each
 * loop.
 */
package com.cyderex.commons.eclipse.gef.actions;

import java.util.Iterator;

import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;

public final class ActionRegistries {

	private ActionRegistries() {
	}

	public static Iterable<IAction> actionIterable(final ActionRegistry registry) {
		return new Iterable<IAction>() {
			@Override
			public Iterator<IAction> iterator() {
				// Each iterator() call asks the registry afresh, so the Iterable can be looped
				// more than once.
				return registry.getActions();
			}
		};
	}

}
