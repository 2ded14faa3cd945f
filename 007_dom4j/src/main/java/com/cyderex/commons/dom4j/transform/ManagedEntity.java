package com.cyderex.commons.dom4j.transform;

import org.dom4j.Entity;

/**
 * A managed entity.
 * 
 */
final class ManagedEntity extends ManagedNode<Entity> implements Entity {

	/**
	 * Encapsulates the specified entity such that its changes can be managed.
	 * 
	 * @param entity
	 *            The entity to wrap.
	 * @param manager
	 *            The change manager.
	 */
	ManagedEntity(Entity entity, ChangeManager manager) {
		// An entity adds nothing of its own; all tracking comes from the managed node.
		super(entity, manager);
	}

}
