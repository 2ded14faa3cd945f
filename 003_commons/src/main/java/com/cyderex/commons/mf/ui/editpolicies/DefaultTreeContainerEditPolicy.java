/*
 * Gives an MF tree node's container policy a move command only: each dragged child becomes a
 * ReorderCommand that places its element before the element of the child at the drop point within
 * the same parent, while create and add requests get null and so are refused.
 */
package com.cyderex.commons.mf.ui.editpolicies;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.ReorderCommand;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;

import java.util.List;
import java.util.Map;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.TreeContainerEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;

/**
 * Container policy of the nodes of an MF tree: the children of a node shown in the tree can be
 * dragged to another position among their siblings. Creating children and moving them to
 * another parent are left to the diagram.
 */
public class DefaultTreeContainerEditPolicy extends TreeContainerEditPolicy {

	private final Map<Class<? extends IMFElement>, IMFTreeNodeConfig> treeNodeConfigs;

	public DefaultTreeContainerEditPolicy(
			Map<Class<? extends IMFElement>, IMFTreeNodeConfig> treeNodeConfigs) {
		this.treeNodeConfigs = treeNodeConfigs;
	}

	@Override
	protected Command getCreateCommand(CreateRequest request) {
		return null;
	}

	@Override
	protected Command getAddCommand(ChangeBoundsRequest request) {
		return null;
	}

	/**
	 * Moves the dragged children before the child at the drop location, or to the end when the
	 * drop is past the last child; null when the host's element has no tree node configuration
	 * or a child would not move.
	 */
	@Override
	protected Command getMoveChildrenCommand(ChangeBoundsRequest request) {
		IMFElement parent = (IMFElement) getHost().getModel();
		// Only hosts whose element's public type has a tree node configuration accept a reorder.
		if (parent == null || !treeNodeConfigs.containsKey(parent.getPublicType())) {
			return null;
		}
		List<?> children = getHost().getChildren();
		int index = findIndexOfTreeItemAt(request.getLocation());
		// findIndexOfTreeItemAt gives -1 when no item is under the point; that, like an index past
		// the last child, leaves no reference, so the elements go to the end.
		EditPart after = index >= 0 && index < children.size() ? (EditPart) children.get(index) : null;
		CompoundCommand command = new CompoundCommand();
		for (Object object : request.getEditParts()) {
			EditPart child = (EditPart) object;
			// A child dropped onto its own row stays where it is.
			if (child == after) {
				continue;
			}
			IMFElement element = (IMFElement) child.getModel();
			IMFElement nextElement = after != null ? (IMFElement) after.getModel() : null;
			command.add(new ReorderCommand(element, parent, nextElement, element.getModelId()));
		}
		// unwrap hands back a lone ReorderCommand by itself; an empty command becomes null so the
		// drop is refused.
		return command.isEmpty() ? null : command.unwrap();
	}
}
