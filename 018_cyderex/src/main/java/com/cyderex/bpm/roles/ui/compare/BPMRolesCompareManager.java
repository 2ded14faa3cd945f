/*
 * Configures the roles compare by supplying the parts the base compare manager asks for: a label
 * provider, a comparator factory, a property descriptor factory, an import context and a structure
 * diff viewer. Each call builds a new object, and most of them are bound to this manager. It also
 * describes the compare tree: the roles root holds roles, a role holds participants, and
 * participants are leaves. Children are sorted with the same comparator the tree itself uses.
 */
package com.cyderex.bpm.roles.ui.compare;

import com.cyderex.bpm.roles.model.IParticipant;
import com.cyderex.bpm.roles.model.IRole;
import com.cyderex.bpm.roles.model.IRoles;
import com.cyderex.bpm.roles.ui.compare.comparators.BPMRolesComparatorFactory;
import com.cyderex.bpm.roles.ui.compare.properties.BPMRolesPropertyDescriptorFactory;
import com.cyderex.bpm.roles.ui.viewers.BPMRolesTreeChildrenComparator;
import com.cyderex.bpm.roles.ui.viewers.BPMRolesTreePresentation;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.compare.AbstractCompareManager;
import com.cyderex.commons.mf.ui.compare.IMFCompareLabelProvider;
import com.cyderex.commons.mf.ui.compare.MFImportContext;
import com.cyderex.commons.mf.ui.compare.MFStructureDiffViewer;
import com.cyderex.commons.mf.ui.compare.UndoManager;
import com.cyderex.commons.mf.ui.compare.comparators.IMFComparatorFactory;
import com.cyderex.commons.mf.ui.compare.properties.IMFPropertyDescriptorFactory;
import com.cyderex.commons.mf.ui.editors.AbstractMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.viewers.IMFTreeChildrenComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.gef.EditPolicy;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 * A {@link IMFCompareManager} implementation for BPMRoles compare.
 */
class BPMRolesCompareManager extends AbstractCompareManager {

	/**
	 * Create an instance of {@link BPMRolesCompareManager}.
	 */
	public BPMRolesCompareManager() {
		// The four strings go unchanged to the base class, which defines their meaning.
		super("Roles Compare", "rlelement", "bpmroles", "rl");
	}

	public final IMFCompareLabelProvider createCompareLabelProvider() {
		return new BPMRolesCompareLabelProvider();
	}

	public final IMFComparatorFactory createComparatorFactory() {
		return new BPMRolesComparatorFactory(this);
	}

	public final IMFPropertyDescriptorFactory createPropertyDescriptorFactory() {
		return new BPMRolesPropertyDescriptorFactory(this);
	}

	public final Map<Class<? extends IMFElement>, ? extends List<IMFTreeNodeConfig>> createTreeNodeConfigs() {
		// A new map is built on each call, keyed by model interface. Each value is a one-element
		// list holding the config for that type. Types left out of the map get no config here.
		Map<Class<? extends IMFElement>, List<IMFTreeNodeConfig>> treeNodeConfig = new HashMap<Class<? extends IMFElement>, List<IMFTreeNodeConfig>>();

		treeNodeConfig.put(IRoles.class, new _MFTreeNodeConfig() {

			@SuppressWarnings("unchecked")
			public List getModelChildren(IMFElement modelElem) {
				IRoles parent = (IRoles) modelElem;
				List<IMFElement> elements = new ArrayList<IMFElement>();
				appendToList(elements, parent.getRoleList());
				// Sorting a fresh list on each call makes both compare sides list their children
				// in the comparator's order rather than in model order.
				Collections.sort(elements,
						BPMRolesTreeChildrenComparator.INSTANCE);
				return elements;
			}
		}.toList());

		treeNodeConfig.put(IRole.class, new _MFTreeNodeConfig() {

			@SuppressWarnings("unchecked")
			public List getModelChildren(IMFElement modelElem) {
				IRole parent = (IRole) modelElem;
				List<IMFElement> elements = new ArrayList<IMFElement>();
				appendToList(elements, parent.getParticipantList());
				Collections.sort(elements,
						BPMRolesTreeChildrenComparator.INSTANCE);
				return elements;
			}
		}.toList());

		treeNodeConfig.put(IParticipant.class, new _MFTreeNodeConfig() {

			@SuppressWarnings("unchecked")
			public List getModelChildren(IMFElement modelElem) {
				IParticipant parent = (IParticipant) modelElem;
				// A participant always yields a new empty list, so it shows as a leaf and the sort
				// below has nothing to reorder.
				List<IMFElement> elements = new ArrayList<IMFElement>();
				// No children
				Collections.sort(elements,
						BPMRolesTreeChildrenComparator.INSTANCE);
				return elements;
			}
		}.toList());

		return treeNodeConfig;
	}

	protected IMFTreeChildrenComparator getTreeChildrenComparator() {
		// This is the same instance used to sort the child lists above, so both orderings agree.
		return BPMRolesTreeChildrenComparator.INSTANCE;
	}

	public final MFImportContext createImportContext(
			IMFRootElement sourceRootElement, IMFRootElement targetRootElement,
			UndoManager.CompoundOperation compOp) {
		return new MFImportContext(sourceRootElement, targetRootElement, compOp);
	}

	public final MFStructureDiffViewer createStructureDiffViewer(
			Composite parent, CompareConfiguration configuration) {
		// The viewer receives this manager, which it later uses to look up the model id for
		// saving.
		return new BPMRolesStructureDiffViewer(parent, configuration, this);
	}

	/**
	 * Common base for the three configs above; it binds each of them to the roles tree
	 * presentation.
	 */
	private static abstract class _MFTreeNodeConfig extends
			AbstractMFTreeNodeConfig {
		public _MFTreeNodeConfig() {

			super(BPMRolesTreePresentation.INSTANCE);
		}

		public EditPolicy createTreeContainerEditPolicy() {

			// Any call to create a container edit policy on these configs fails at runtime, so
			// callers must not request one for compare-tree nodes.
			throw new RuntimeException("Unsupported method");
		}

		public final List<IMFTreeNodeConfig> toList() {
			// This config is wrapped in a new mutable one-element list, the value shape the map in
			// createTreeNodeConfigs expects.
			List<IMFTreeNodeConfig> list = new ArrayList<IMFTreeNodeConfig>();
			list.add(this);
			return list;
		}
	}

}
