package com.cyderex.bpm.roles.ui.viewers;

import com.cyderex.bpm.roles.model.IAnalystNote;
import com.cyderex.bpm.roles.model.IAnalystNotes;
import com.cyderex.bpm.roles.model.IDocumentation;
import com.cyderex.bpm.roles.model.IParticipant;
import com.cyderex.bpm.roles.model.IProjectDocumentation;
import com.cyderex.bpm.roles.model.IRole;
import com.cyderex.bpm.roles.model.IRoles;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.MFTreeChildrenComparator;

import java.util.Map;

import org.eclipse.jface.viewers.ILabelProvider;

/**
 * The children comparator used for the tree used in the outline page.
 * 
 */
public class BPMRolesTreeChildrenComparator extends
		MFTreeChildrenComparator {
 
	/**
	 * The unique instance.
	 */
	public static final BPMRolesTreeChildrenComparator INSTANCE = new BPMRolesTreeChildrenComparator();

	private final ILabelProvider labelProvider;

	@Override
	protected ILabelProvider getLabelProvider() {
		return labelProvider;
	}

	/**
	 * Creates a new instance of the comparator.
	 */
	public BPMRolesTreeChildrenComparator() {
		// By default children are compared using the labels of the shared roles label provider.
		this(BPMRolesElementLabelProvider.INSTANCE);
	}

	/**
	 * Creates a new instance of the comparator.
	 * 
	 * @param labelProvider
	 *            the label provider to be used to compare the children
	 */
	protected BPMRolesTreeChildrenComparator(ILabelProvider labelProvider) {
		super("bpmroles");
		this.labelProvider = labelProvider;
	}

	@Override
	protected void fillIndicesMap(
			Map<Class<? extends IMFElement>, Integer> indices, int index,
			String modelId) {
		// Consecutive indices starting at the given one set the outline order: Roles first,
		// Documentation last. Reordering these lines changes the sort order. The increments stay
		// local and the caller does not see them.
		indices.put(IRoles.class, index++);
		indices.put(IRole.class, index++);
		indices.put(IParticipant.class, index++);
		indices.put(IAnalystNotes.class, index++);
		indices.put(IAnalystNote.class, index++);
		indices.put(IProjectDocumentation.class, index++);
		indices.put(IDocumentation.class, index++);
	}
}
