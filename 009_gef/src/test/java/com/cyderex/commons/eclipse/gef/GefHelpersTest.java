/*
 * Checks that the action iterable of a registry reflects the registry's current actions each time
 * it is looped over, not a snapshot.
 */
package com.cyderex.commons.eclipse.gef;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.junit.Test;

import com.cyderex.commons.eclipse.gef.actions.ActionRegistries;

public class GefHelpersTest {

	private static List<String> ids(Iterable<IAction> actions) {
		List<String> ids = new ArrayList<String>();
		for (IAction action: actions) {
			ids.add(action.getId());
		}
		return ids;
	}

	private static IAction action(String id) {
		// Action is abstract, hence the empty subclass; the id is set explicitly so that ids reads
		// it back.
		IAction action = new Action(id) {
		};
		action.setId(id);
		return action;
	}

	@Test
	public void actionIterableSeesTheRegistryAsItIsOnEveryLoop() {
		ActionRegistry registry = new ActionRegistry();
		// The iterable is taken before any action is registered, so later registrations show only
		// if it reads the registry on each loop.
		Iterable<IAction> actions = ActionRegistries.actionIterable(registry);
		registry.registerAction(action("undo"));
		assertEquals(List.of("undo"), ids(actions));
		registry.registerAction(action("redo"));
		assertEquals(2, ids(actions).size());
		assertEquals(ids(actions), ids(actions));
	}
}
