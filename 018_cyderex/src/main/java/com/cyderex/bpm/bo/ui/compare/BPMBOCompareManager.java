/*
 * Configures the generic compare framework for business-object models by supplying the label
 * provider, comparator factory, property descriptor factory, structure viewer and import context.
 * The tree node configs define the compared hierarchy: a business object lists its properties,
 * each property lists its case values, and case values are leaves. Each child list is sorted with
 * the comparator that getTreeChildrenComparator also returns.
 */
package com.cyderex.bpm.bo.ui.compare;

import com.cyderex.bpm.bo.model.IBO;
import com.cyderex.bpm.bo.model.ICaseValue;
import com.cyderex.bpm.bo.model.IProperty;
import com.cyderex.bpm.bo.ui.compare.comparators.BPMBOComparatorFactory;
import com.cyderex.bpm.bo.ui.compare.properties.BPMBOPropertyDescriptorFactory;
import com.cyderex.bpm.bo.ui.viewers.BPMBOTreeChildrenComparator;
import com.cyderex.bpm.bo.ui.viewers.BPMBOTreePresentation;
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

class BPMBOCompareManager extends AbstractCompareManager {

	public BPMBOCompareManager() {
		// Passes the dialog title and the model identifiers to AbstractCompareManager, which
		// decides how they are used.
		super("Business Object Compare", "boelement", "bpmbo", "bo");
	}

	@Override
	public final IMFCompareLabelProvider createCompareLabelProvider() {
		return new BPMBOCompareLabelProvider();
	}

	@Override
	public final IMFComparatorFactory createComparatorFactory() {
		return new BPMBOComparatorFactory(this);
	}

	@Override
	public final IMFPropertyDescriptorFactory createPropertyDescriptorFactory() {
		return new BPMBOPropertyDescriptorFactory(this);
	}

	@Override
	public final Map<Class<? extends IMFElement>, ? extends List<IMFTreeNodeConfig>> createTreeNodeConfigs() {
		// Each model type maps to a one-element list built by toList. The map has exactly three
		// keys, so types without an entry get no configuration from here.
		Map<Class<? extends IMFElement>, List<IMFTreeNodeConfig>> treeNodeConfigs = new HashMap<Class<? extends IMFElement>, List<IMFTreeNodeConfig>>();

		treeNodeConfigs.put(IBO.class, new _MFTreeNodeConfig() {
			@Override
			public List getModelChildren(IMFElement modelElem) {
				IBO bo = (IBO) modelElem;
				List<IMFElement> children = new ArrayList<IMFElement>();
				// Only the property list is gathered, so no other content of a business object is
				// listed as a child by this config.
				appendToList(children, bo.getPropertyList());
				// Sorting with the shared tree comparator makes the child order independent of the
				// order of the model's list.
				Collections.sort(children, BPMBOTreeChildrenComparator.INSTANCE);
				return children;
			}
		}.toList());

		treeNodeConfigs.put(IProperty.class, new _MFTreeNodeConfig() {
			@Override
			public List getModelChildren(IMFElement modelElem) {
				IProperty property = (IProperty) modelElem;
				List<IMFElement> children = new ArrayList<IMFElement>();
				appendToList(children, property.getCaseValueList());
				Collections.sort(children, BPMBOTreeChildrenComparator.INSTANCE);
				return children;
			}
		}.toList());

		treeNodeConfigs.put(ICaseValue.class, new _MFTreeNodeConfig() {
			@Override
			public List getModelChildren(IMFElement modelElem) {
				ICaseValue value = (ICaseValue) modelElem;
				List<IMFElement> children = new ArrayList<IMFElement>();
				// The list is created empty, so the sort has no effect and case values always come
				// back with no children.
				Collections.sort(children, BPMBOTreeChildrenComparator.INSTANCE);
				return children;
			}
		}.toList());

		return treeNodeConfigs;
	}

	@Override
	protected IMFTreeChildrenComparator getTreeChildrenComparator() {
		return BPMBOTreeChildrenComparator.INSTANCE;
	}

	public final MFImportContext createImportContext(IMFRootElement sourceRootElement, IMFRootElement targetRootElement,
			UndoManager.CompoundOperation compOp) {
		// Builds a plain MFImportContext over both roots and the compound undo operation, with no
		// business-object-specific import behaviour.
		return new MFImportContext(sourceRootElement, targetRootElement, compOp);
	}

	public final MFStructureDiffViewer createStructureDiffViewer(Composite parent, CompareConfiguration config) {
		// The viewer receives this manager so its getContents can look up the model id.
		return new BPMBOStructureDiffViewer(parent, config, this);
	}

	/**
	 * Shared base for the three anonymous configs: it binds each one to
	 * BPMBOTreePresentation.INSTANCE, so only getModelChildren differs between them.
	 */
	private abstract static class _MFTreeNodeConfig extends AbstractMFTreeNodeConfig {

		public _MFTreeNodeConfig() {
			super(BPMBOTreePresentation.INSTANCE);
		}

		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			// Any call throws, so these configs must not be used where a container edit policy is
			// requested.
			throw new RuntimeException("Unsupported method");
		}

		public final List<IMFTreeNodeConfig> toList() {
			// Returns a new list holding only this config, matching the list-valued entries of the
			// config map.
			List<IMFTreeNodeConfig> list = new ArrayList<IMFTreeNodeConfig>();
			list.add(this);
			return list;
		}

	}

}
