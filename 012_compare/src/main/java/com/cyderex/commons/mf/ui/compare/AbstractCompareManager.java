/*
 * Base for compare managers: it keeps four descriptive strings fixed at construction and builds
 * its helpers lazily from abstract factory methods that subclasses implement. Those helpers are
 * the label provider, the comparator factory, the property descriptor factory, the tree node
 * configuration map and the structure diff comparator. Each getter checks its field for null,
 * calls the matching create method on first use and returns the stored object on later calls. Both
 * viewer comparators derive from the single tree children comparator a subclass supplies. The
 * structure creator and the content merge viewer each receive this manager when they are built.
 */
package com.cyderex.commons.mf.ui.compare;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.compare.comparators.IMFComparatorFactory;
import com.cyderex.commons.mf.ui.compare.properties.IMFPropertyDescriptorFactory;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.viewers.IMFTreeChildrenComparator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.compare.CompareConfiguration;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings("rawtypes")
public abstract class AbstractCompareManager<E extends IMFElement> implements
		IMFCompareManager<E> {

	private IMFCompareLabelProvider<E> compareLabelProvider;
	private IMFComparatorFactory comparatorFactory;
	private IMFPropertyDescriptorFactory propertyDescriptorFactory;
	/**
	 * Holds a read-only view of what createTreeNodeConfigs returned, keyed by element class, with
	 * each key mapping to its list of node configs.
	 */
	private Map<Class<? extends IMFElement>, List<IMFTreeNodeConfig<? extends IMFElement>>> treeNodeConfigs;
	private ViewerComparator structureDiffViewerComparator;
	private final String title;
	private final String comparatorType;
	private final String modelId;
	private final String resourceExtension;

	protected AbstractCompareManager(String title, String comparatorType,
			String modelId, String resourceExtension) {
		// defaultString turns a null argument into an empty string, so none of the four string
		// getters can return null.
		this.title = StringUtils.defaultString(title);
		this.comparatorType = StringUtils.defaultString(comparatorType);
		this.modelId = StringUtils.defaultString(modelId);
		this.resourceExtension = StringUtils.defaultString(resourceExtension);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.cyderex.commons.mf.ui.compare.IMFCompareManager#getTitle()
	 */
	public final String getTitle() {
		return title;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.cyderex.commons.mf.ui.compare.IMFCompareManager#getType()
	 */
	public final String getType() {
		return comparatorType;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.cyderex.commons.mf.ui.compare.IMFCompareManager#getModelId()
	 */
	public final String getModelId() {
		return modelId;
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.compare.IMFCompareManager#
	 * getResourceExtension()
	 */
	public final String getResourceExtension() {
		return resourceExtension;
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.compare.IMFCompareManager#
	 * createStructureCreator (org.eclipse.compare.CompareConfiguration)
	 */
	public final MFStructureCreator createStructureCreator(
			CompareConfiguration compareConfiguration) {
		return new MFStructureCreator(compareConfiguration, this);
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.compare.IMFCompareManager#
	 * getCompareLabelProvider ()
	 */
	public final IMFCompareLabelProvider<E> getCompareLabelProvider() {
		if (compareLabelProvider == null) {
			compareLabelProvider = createCompareLabelProvider();
		}
		return compareLabelProvider;
	}

	/**
	 * Called by getCompareLabelProvider on first use; a null return leaves the cache empty, so the
	 * next get calls this again.
	 */
	public abstract IMFCompareLabelProvider<E> createCompareLabelProvider();

	/*
	 * (non-Javadoc)
	 * @see
	 * com.cyderex.commons.mf.ui.compare.IMFCompareManager#getComparatorFactory
	 * ()
	 */
	public final IMFComparatorFactory getComparatorFactory() {
		if (comparatorFactory == null) {
			comparatorFactory = createComparatorFactory();
		}
		return comparatorFactory;
	}

	public abstract IMFComparatorFactory createComparatorFactory();

	/**
	 * Unlike the neighbouring getters this one is not final, so a subclass may replace the lazy
	 * caching.
	 */
	public IMFPropertyDescriptorFactory getPropertyDescriptorFactory() {
		if (propertyDescriptorFactory == null) {
			propertyDescriptorFactory = createPropertyDescriptorFactory();
		}
		return propertyDescriptorFactory;
	}

	public abstract IMFPropertyDescriptorFactory createPropertyDescriptorFactory();

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.compare.IMFCompareManager#
	 * getTreeNodeConfigs ()
	 */
	public final Map<Class<? extends IMFElement>, List<IMFTreeNodeConfig<? extends IMFElement>>> getTreeNodeConfigs() {
		if (treeNodeConfigs == null) {
			// Wrapping widens the declared value type from a wildcard list to List, as the field
			// requires, and makes the map read-only; a null result from createTreeNodeConfigs
			// makes unmodifiableMap throw NullPointerException and nothing is cached.
			treeNodeConfigs = Collections
					.unmodifiableMap(createTreeNodeConfigs());
		}
		return treeNodeConfigs;
	}

	public abstract Map<Class<? extends IMFElement>, ? extends List<IMFTreeNodeConfig<? extends IMFElement>>> createTreeNodeConfigs();

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.compare.IMFCompareManager#
	 * getStructureDiffViewerComparator()
	 */
	public final ViewerComparator getStructureDiffViewerComparator() {
		if (structureDiffViewerComparator == null) {
			// Built once around the tree children comparator returned at that moment, so later
			// calls keep using that same instance.
			structureDiffViewerComparator = new MFStructureDiffViewerComparator(
					getTreeChildrenComparator());
		}
		return structureDiffViewerComparator;
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.compare.IMFCompareManager#
	 * getTreeViewerComparator()
	 */
	public final ViewerComparator getTreeViewerComparator() {
		// Not cached: getTreeChildrenComparator and asViewerComparator run on every call.
		return getTreeChildrenComparator().asViewerComparator();
	}

	protected abstract IMFTreeChildrenComparator getTreeChildrenComparator();

	/**
	 * Merges single configs into per-class lists: for each source key it appends that key's config
	 * to the target list, creating the list first when it is absent. Example: target {A=[c1]}
	 * merged with source {A=c2, B=c3} gives {A=[c1, c2], B=[c3]}. The target map must be
	 * modifiable.
	 */
	protected static final void fillMap(
			Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> source,
			Map<Class<? extends IMFElement>, List<IMFTreeNodeConfig<? extends IMFElement>>> target) {
		for (Class<? extends IMFElement> key : source.keySet()) {
			List<IMFTreeNodeConfig<? extends IMFElement>> list = target
					.get(key);
			if (list == null) {
				list = Lists
						.<IMFTreeNodeConfig<? extends IMFElement>> newArrayList();
				target.put(key, list);
			}
			list.add(source.get(key));
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.compare.IMFCompareManager#
	 * getKeyComposite(com.cyderex.commons.mf.IMFElement)
	 */
	public String getKeyComposite(IMFElement element) {
		// By default the key is the element's public type as a string, so all elements of one
		// public type share a key.
		return element.getPublicType().toString();
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.compare.IMFCompareManager#
	 * handleReadModel(com.cyderex.commons.mf.IMFRootElement)
	 */
	public boolean handleReadModel(IMFRootElement root) {
		// The default accepts every model unchanged.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.compare.IMFCompareManager#
	 * createContentMergeViewer (org.eclipse.swt.widgets.Composite,
	 * org.eclipse.compare.CompareConfiguration)
	 */
	public MFContentMergeViewer createContentMergeViewer(Composite parent,
			CompareConfiguration config) {
		return new MFContentMergeViewer(parent, config, this);
	}

}
