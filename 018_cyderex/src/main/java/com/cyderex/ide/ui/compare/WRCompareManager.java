/*
 * Supplies the web model's pieces to the generic compare framework through the base manager's
 * factory methods. These are labels and images from WebMLElementLabelProvider, one comparator
 * class for every public type of the model, the default property descriptors, no tree-node
 * configuration, a children sorter and a structure viewer that compares the root's own XML. The
 * constructor is private, so INSTANCE is the only manager there is.
 */
package com.cyderex.ide.ui.compare;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.ContentsHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.compare.AbstractCompareManager;
import com.cyderex.commons.mf.ui.compare.IMFCompareLabelProvider;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFImportContext;
import com.cyderex.commons.mf.ui.compare.MFStructureDiffViewer;
import com.cyderex.commons.mf.ui.compare.UndoManager;
import com.cyderex.commons.mf.ui.compare.comparators.AbstractComparatorFactory;
import com.cyderex.commons.mf.ui.compare.comparators.AbstractDynamicComparator;
import com.cyderex.commons.mf.ui.compare.comparators.IMFComparatorFactory;
import com.cyderex.commons.mf.ui.compare.comparators.IMFStructureComparator;
import com.cyderex.commons.mf.ui.compare.properties.IMFPropertyDescriptorFactory;
import com.cyderex.commons.mf.ui.compare.properties.MFPropertyDescriptorFactory;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.viewers.IMFTreeChildrenComparator;
import com.cyderex.commons.mf.ui.viewers.MFTreeChildrenComparator;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * Compare manager of the web project model ("webml", the *.wr files), shared by the web compare viewer creators:
 * elements are matched by their id, those without one by their place among the siblings of their kind; labels are
 * those of the web model's trees.
 */
public final class WRCompareManager extends AbstractCompareManager<IWebMLElement> {

	public static final WRCompareManager INSTANCE = new WRCompareManager();

	private WRCompareManager() {
		// Passes the compare title, the "webml" name, the model id and the "wr" file extension to
		// the base manager.
		super("Web Project Compare", "webml", IWebMLElement.MODEL_ID, "wr");
	}

	@Override
	public IMFCompareLabelProvider<IWebMLElement> createCompareLabelProvider() {
		return new IMFCompareLabelProvider<IWebMLElement>() {
			public Image getImage(IWebMLElement element, IProject project) {
				// A null element gets no image; otherwise the image depends on the public type
				// only, so all elements of one type show the same icon.
				return element == null ? null : WebMLElementLabelProvider.INSTANCE.getGenericImage(element.getPublicType());
			}

			public String getText(IWebMLElement element, IProject project) {
				return WebMLElementLabelProvider.INSTANCE.getText(element, project);
			}

			public String getTextByIdRef(IMFRootElement rootElement, String idRef, IProject project) {
				IMFElement element = rootElement.getElementById(idRef);
				// An id reference that no element of the root carries is shown as the raw id text
				// instead of a label.
				return element != null ? WebMLElementLabelProvider.INSTANCE.getText(element, project) : idRef;
			}

			public String getGenericText(Class<? extends IMFElement> publicType) {
				return WebMLElementLabelProvider.getGenericText(publicType);
			}

			public String getIdRefsValueAsText(IMFRootElement rootElement, String idRefs, IProject project) {
				return WebMLElementLabelProvider.getIdRefsValueAsText(rootElement, idRefs, project);
			}
		};
	}

	@Override
	public IMFComparatorFactory createComparatorFactory() {
		Map<Class<? extends IMFElement>, Class<? extends IMFStructureComparator>> comparators = new HashMap<Class<? extends IMFElement>, Class<? extends IMFStructureComparator>>();
		// Every public type the model's factory registers maps to WRElementComparator, so all
		// elements are matched by the same id-or-position rule.
		for (Class<? extends IMFElement> publicType : MFRegistry.getModelFactory(getModelId()).getPublicTypesByQualifiedName().values()) {
			comparators.put(publicType, WRElementComparator.class);
		}
		// The empty braces make an anonymous subclass with no overrides; the map above is all it
		// adds to the base factory.
		return new AbstractComparatorFactory(this, comparators) {
		};
	}

	@Override
	public IMFPropertyDescriptorFactory createPropertyDescriptorFactory() {
		return new MFPropertyDescriptorFactory(this);
	}

	@Override
	public Map<Class<? extends IMFElement>, ? extends List<IMFTreeNodeConfig<? extends IMFElement>>> createTreeNodeConfigs() {
		// An empty, immutable map: the compare trees use no per-type node configuration.
		return Collections.emptyMap();
	}

	@Override
	protected IMFTreeChildrenComparator getTreeChildrenComparator() {
		return new MFTreeChildrenComparator(getModelId()) {
			@Override
			protected ILabelProvider getLabelProvider() {
				return WebMLElementLabelProvider.INSTANCE;
			}

			// Left empty, so no per-type indices go into the map and the sort uses only what the
			// base comparator and the label provider give it.
			@Override
			protected void fillIndicesMap(Map<Class<? extends IMFElement>, Integer> indices, int startIndex, String modelId) {
			}
		};
	}

	@Override
	public MFImportContext createImportContext(IMFRootElement leftRoot, IMFRootElement rightRoot, UndoManager.CompoundOperation compareOperation) {
		return new MFImportContext(leftRoot, rightRoot, compareOperation);
	}

	@Override
	public MFStructureDiffViewer createStructureDiffViewer(Composite parent, CompareConfiguration config) {
		return new MFStructureDiffViewer(parent, config, this) {
			/** The model as its Model.wr holds it: the elements of the model folder's files left out. */
			@Override
			protected byte[] getContents(IMFRootElement rootElement) throws IOException {
				// The qualified names of the model's root constructors are the folder list passed
				// to ContentsHelper, both directly and through the clipboard handlers map built
				// from the same root.
				List<String> folders = MFRegistry.getModelFactory(getModelId()).getRootConstructorQualifiedNames();
				// The cast reaches the root's DOM element, so the root must be an MFElement; the
				// resulting XML string is turned into bytes by MFPlugin.getContents.
				return MFPlugin.getContents(new ContentsHelper(((MFElement) rootElement).getDOMElement(), folders,
						ContentsHelper.createClipboardHandlersMap(rootElement, folders), getModelId()).toXMLString());
			}
		};
	}

	/**
	 * A web model element is known by its id, or, without one, by its place among its siblings of the same kind (the
	 * root, which has no siblings, by nothing more).
	 */
	public static final class WRElementComparator extends AbstractDynamicComparator {

		public WRElementComparator(IMFCompareManager compareManager) {
			super(compareManager);
		}

		@Override
		public void setElement(IMFElement elem, IProject project) {
			// Example: an element with id "a1" is keyed by "id", one without an id but with a
			// parent by POSITION, and a root without an id by NOATTRIBUTE. The test relies on
			// valueOf returning a non-null string.
			String key = !elem.valueOf("@id").isEmpty() ? "id" : elem.getParentElement() != null ? POSITION : NOATTRIBUTE;
			setElement(elem, project, new String[] { key });
		}
	}
}
