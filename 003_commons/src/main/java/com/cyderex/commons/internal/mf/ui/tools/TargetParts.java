/*
 * Groups child edit parts by target edit part, keeping one entry per distinct target with its
 * children in the order they were added.
 */
package com.cyderex.commons.internal.mf.ui.tools;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.EditPart;

final class TargetParts {
	
	static final class TargetPart {
		private final EditPart editPart;
		private final List<EditPart> childParts = Lists.newArrayList();
		
		private TargetPart(EditPart editPart) {
			this.editPart = Preconditions.checkNotNull(editPart);
		}

		public EditPart getEditPart() {
			return editPart;
		}

		public List<EditPart> getChildParts() {
			return childParts;
		}
	}

	private final Map<EditPart, TargetPart> targetParts = Maps.newHashMap();
	
	/**
	 * Creates and stores the entry on first use of a target; a null target fails the entry's
	 * not-null check.
	 */
	private TargetPart getInfo(EditPart targetPart) {
		TargetPart info = targetParts.get(targetPart);
		if (info == null) {
			targetParts.put(targetPart, info = new TargetPart(targetPart));
		}
		return info;
	}
	
	public Iterable<TargetPart> getTargetParts() {
		// Read-only view over the live map values, in hash-map order, so later additions show
		// through.
		return Collections.unmodifiableCollection(targetParts.values());
	}

	public void addChildTo(EditPart targetPart, EditPart childPart) {
		TargetPart info = getInfo(targetPart);
		// A null child is rejected; a child added twice appears twice, since the list keeps
		// duplicates.
		info.childParts.add(Preconditions.checkNotNull(childPart));
	}
}
