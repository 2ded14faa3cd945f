package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.compare.comparators.IMFComparatorFactory;
import com.cyderex.commons.mf.ui.compare.properties.IMFPropertyDescriptorFactory;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;

import java.util.List;
import java.util.Map;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 * Configures the compare editor
 *
 * @param <E>
 */
@SuppressWarnings("rawtypes")
public interface IMFCompareManager<E extends IMFElement> {

	/**
	 * Get the comparator type
	 * 
	 * @return
	 */
	public String getType();

	/**
	 * Get the id of the model persister
	 * 
	 * @return
	 */
	public String getModelId();

	/**
	 * Get the file extension of the resource associated to the editor
	 * 
	 * @return
	 */
	public String getResourceExtension();

	/**
	 * Get the label provider for the editing elements
	 * 
	 * @return
	 */
	public IMFCompareLabelProvider<E> getCompareLabelProvider();

	/**
	 * Get the {@link IMFComparatorFactory}
	 * 
	 * @return
	 */
	public IMFComparatorFactory getComparatorFactory();

	/**
	 * Create the structure creator
	 * 
	 * @return
	 */
	public MFStructureCreator createStructureCreator(CompareConfiguration compareConfiguration);

	/**
	 * Get the viewer sorter
	 * @return
	 */
	public ViewerComparator getStructureDiffViewerComparator();

	/**
	 * This method is used to get the string to use as key for elements being diffed
	 * @param element
	 * @return
	 */
	public String getKeyComposite(IMFElement element);

	/**
	 * Title of compare editor
	 * 
	 * @return
	 */
	public String getTitle();

	/**
	 *  get the {@link IMFPropertyDescriptorFactory}
	 * @return
	 */
	public  IMFPropertyDescriptorFactory getPropertyDescriptorFactory();

	/**
	 * Perform some checks or fix on the readed mf model before doing a compare
	 * @param root
	 * @return
	 */
	public boolean handleReadModel(IMFRootElement root);

	/**
	 * Get configuration of tree nodes
	 * 
	 * @return
	 */
	public Map<Class<? extends IMFElement>, List<IMFTreeNodeConfig<? extends IMFElement>>> getTreeNodeConfigs();

	/**
	 * Get the label sorter of the children of a node
	 * @return
	 */
	public ViewerComparator getTreeViewerComparator();

	/**
	 * Create the import context
	 * 
	 * @param leftRoot
	 * @param rightRoot
	 * @param compareOperation
	 * @param project
	 * @return
	 */
	public default MFImportContext createImportContext(IMFRootElement leftRoot, IMFRootElement rightRoot, UndoManager.CompoundOperation compareOperation, IProject project) {
		return createImportContext(leftRoot, rightRoot, compareOperation);
	}

	/** Create the import context; the form the managers implement. */
	public MFImportContext createImportContext(IMFRootElement leftRoot, IMFRootElement rightRoot, UndoManager.CompoundOperation compareOperation);

	/**
	 * create the MFContentMergeViewer to use in the tree viewers
	 * 
	 * @param parent
	 * @param config
	 * @return
	 */
	public MFContentMergeViewer createContentMergeViewer(Composite parent, CompareConfiguration config);

	/**
	 * create the MFStructureDiffViewer to view diff tree structure
	 * 
	 * @param parent
	 * @param config
	 * @return
	 */
	public MFStructureDiffViewer createStructureDiffViewer(Composite parent, CompareConfiguration config);

}
