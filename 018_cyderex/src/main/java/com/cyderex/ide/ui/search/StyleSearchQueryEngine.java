/*
 * Searches one Eclipse project's model for elements that refer to any of the query's style
 * projects, element layouts or style pages. A depth-first walk starts at the IWebProject root and
 * looks up a processor in PROCESSORS by each element's public type. The processor decides whether
 * that element matches and which children the walk visits next. Matches are gathered into a set,
 * sorted, and stored on a SearchResultProject, which search() passes to the query's
 * StyleSearchResult. An element whose type has no processor is neither matched nor descended into,
 * so the map also bounds how deep the walk goes.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IConditionalAttributeLayout;
import com.cyderex.ide.model.IConditionalFieldLayout;
import com.cyderex.ide.model.IConditionalLinkLayout;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IUnitConfiguration;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class StyleSearchQueryEngine {

	/**
	 * Both defaults return null, so a subclass that overrides only getChildren is walked through
	 * but never reported as a match. Matching is switched on by extending
	 * GenericLayoutElementProcessor, which routes getResultElement to getResult.
	 */
	private static abstract class ElementProcessor {
		
		public AbstractSearchResultElement getResultElement(IProject project, List<IStyleProject> styleProjects, IWebMLElement elem, List<IElementLayout> layouts, List<IStylePage> stylePages, SearchResultElementsContainer searchResultElementsContainer) {
			return null;
		}
		
		/**
		 * Checks three kinds of reference in a fixed order: the layout:style attribute against
		 * each style project name, then each element layout, then each style page. The first hit
		 * returns a new SearchResultElement, so an element that matches several entries still
		 * yields one result. Returns null when nothing matches.
		 */
		protected final AbstractSearchResultElement getResult(IProject project, List<IStyleProject> styleProjects, IWebMLElement elem, List<IElementLayout> layouts, List<IStylePage> stylePages, SearchResultElementsContainer searchResultElementsContainer) {
			for (IStyleProject styleProject : styleProjects) {
				String style = styleProject.getName();
				// Compares against the style project's bare name, e.g. "MyStyle", with no layout
				// suffix.
				if (elem.valueOf("@layout:style").equals(style)) { //$NON-NLS-1$
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
			}
			for (IElementLayout layout : layouts) {
				if (searchAttribute(elem, layout)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
			}
			for (IStylePage stylePage : stylePages) {
				if (searchAttribute(elem, stylePage)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
			}
			return null;
		}
		
		public List<? extends IWebMLElement> getChildren(IWebMLElement elem) {
			return null;
		}
		
		/**
		 * Matches when the element names the layout as "<style project>/<layout>", e.g. style
		 * project "MyStyle" with layout "Table" gives "MyStyle/Table". Unit layouts also require
		 * the element's unit type to equal the folder that holds the layout file. An ILayoutUnit
		 * whose unit or unit type cannot be resolved never matches. Elements of other types under
		 * a unit layout fall through to the generic attribute check below.
		 */
		protected boolean searchAttribute(IWebMLElement elem, IElementLayout layout) {
			String layoutName = new StringBuilder(String.valueOf(layout.getStyleProject().getName())).append('/').append(layout.getName()).toString();
			if (layout.getType().equals(IElementLayout.Type.UNIT)) {
				File layoutFile = layout.getFileSystemFile();
				// The unit type comes from the parent folder of the layout file, e.g. a layout
				// stored in a folder "dataUnit" belongs to unit type "dataUnit". The file-system
				// file is preferred, and the workspace file's parent folder is used when it is
				// absent.
				String unitTypeName = layoutFile != null ? layoutFile.getParentFile().getName() : layout.getWorkspaceFile().getParent().getName();
				if (elem instanceof ILayoutUnit) {
					// A layout unit only refers to its unit by id, so the unit is looked up
					// through @unitId. Its type is then resolved by qualified name across the
					// projects the model references.
					IUnit unit = (IUnit)elem.getElementById(elem.valueOf("@unitId")); //$NON-NLS-1$
					IUnitType unitType = null;
					if(unit == null) return false;
					unitType = UnitsPlugin.getUnitModel().getUnitType(unit.getQName().getName(),
							MFPlugin.getDefault().getReferencedProjects(elem.getRootElement()));
					if(unitType == null) return false;
					if (unitType.getName().equals(unitTypeName)) {
						return elem.valueOf("@layout:unitLayout").equals(layoutName); //$NON-NLS-1$
					} else {
						return false;
					}
				} else if (elem instanceof IUnitConfiguration) {
					// A unit configuration stores its unit type name directly, so no unit lookup
					// is needed.
					String unitType = elem.valueOf("@unitType"); //$NON-NLS-1$
					if (unitType.equals(unitTypeName)) {
						return elem.valueOf("@layout:unitLayout").equals(layoutName); //$NON-NLS-1$
					} else {
						return false;
					}
				}
			}
			// The namespaced attribute layout:<name> wins; the plain <name> attribute is used only
			// when the namespaced one is empty. For example, an empty layout:<name> and a plain
			// <name> of "MyStyle/Table" still matches layout "Table" of "MyStyle".
			String attrValue = StringUtils.defaultIfEmpty(
					elem.valueOf("@layout:" + layout.getType().getAttributeName()), //$NON-NLS-1$
					elem.valueOf("@" + layout.getType().getAttributeName())); //$NON-NLS-1$
			return attrValue.equals(layoutName);
		}
		
		/**
		 * Style pages use the same "<style project>/<page>" form but read only the namespaced
		 * attribute. There is no plain-attribute fallback and no unit-type check.
		 */
		private boolean searchAttribute(IWebMLElement elem, IStylePage stylePage) {
			String layoutName = new StringBuilder(String.valueOf(stylePage.getStyleProject().getName())).append('/').append(stylePage.getName()).toString();
			String attrValue = elem.valueOf("@layout:" + stylePage.getType().getAttributeName()); //$NON-NLS-1$
			return attrValue.equals(layoutName);
		}
	}
	
	/**
	 * The final override makes getResult the only matching rule for every subclass; subclasses
	 * only supply children. Plain instances serve leaf types (conditional layouts, unit
	 * configurations), whose getChildren stays null and ends the walk there.
	 */
	private static class GenericLayoutElementProcessor extends ElementProcessor {
		@Override
		public final AbstractSearchResultElement getResultElement(IProject project, List<IStyleProject> styleProjects, IWebMLElement elem, List<IElementLayout> layouts, List<IStylePage> stylePages, SearchResultElementsContainer searchResultElementsContainer) {
			return getResult(project, styleProjects, elem, layouts, stylePages, searchResultElementsContainer);
		}
	}

	/**
	 * The project root is never reported itself; its single child is the web model.
	 */
	private static final class WebProjectProcessor extends ElementProcessor {
		@Override
		public List<? extends IWebMLElement> getChildren(IWebMLElement elem) {
			IWebProject webProject = (IWebProject)elem;
			List<IWebMLElement> children = new ArrayList<IWebMLElement>(1);
			children.add(webProject.getWebModel());
			return children;
		}
	}

	private static final class WebModelProcessor extends GenericLayoutElementProcessor {
		@Override
		public List<? extends IWebMLElement> getChildren(IWebMLElement elem) {
			IWebModel webModel = (IWebModel)elem;
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			children.addAll(webModel.getSiteViewList());
			children.addAll(webModel.getModuleViewList());
			return children;
		}
	}

	/**
	 * Module views, module packages, content modules, hybrid modules, alternatives and sub-pages
	 * are walked through but never matched, because their processors do not extend
	 * GenericLayoutElementProcessor.
	 */
	private static final class ModuleViewProcessor extends ElementProcessor {
		@Override
		public List<? extends IWebMLElement> getChildren(IWebMLElement elem) {
			IModuleView mv = (IModuleView)elem;
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			children.addAll(mv.getModulePackageList());
			children.addAll(mv.getContentModuleList());
			children.addAll(mv.getHybridModuleList());
			return children;
		}
	}

	private static final class ModulePackageProcessor extends ElementProcessor {
		@Override
		public List<? extends IWebMLElement> getChildren(IWebMLElement elem) {
			IModulePackage mv = (IModulePackage)elem;
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			children.addAll(mv.getModulePackageList());
			children.addAll(mv.getContentModuleList());
			children.addAll(mv.getHybridModuleList());
			return children;
		}
	}

	private static final class ContentModuleProcessor extends ElementProcessor {
		@Override
		public List<? extends IWebMLElement> getChildren(IWebMLElement elem) {
			IContentModule contentModule = (IContentModule)elem;
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			children.addAll(contentModule.getAlternativeList());
			children.addAll(contentModule.getContentUnitList());
			// If getGrid returns null, doSearch skips that entry because it ignores null elements.
			// The same holds for the other single-grid children below.
			children.add(contentModule.getGrid());
			children.addAll(contentModule.getPageList());
			return children;
		}
	}

	private static final class HybridModuleProcessor extends ElementProcessor {
		@Override
		public List<? extends IWebMLElement> getChildren(IWebMLElement elem) {
			IHybridModule hybridModule = (IHybridModule)elem;
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			children.addAll(hybridModule.getAreaList());
			children.addAll(hybridModule.getPageList());
			children.addAll(hybridModule.getMasterPageList());
			return children;
		}
	}

	private static final class SiteViewProcessor extends GenericLayoutElementProcessor {
		@Override
		public List<? extends IWebMLElement> getChildren(IWebMLElement elem) {
			ISiteView sv = (ISiteView)elem;
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			children.addAll(sv.getAreaList());
			children.addAll(sv.getPageList());
			children.addAll(sv.getMasterPageList());
			children.addAll(sv.getUnitConfigurationList());
			return children;
		}
	}

	private static final class AreaProcessor extends GenericLayoutElementProcessor {
		@Override
		public List<? extends IWebMLElement> getChildren(IWebMLElement elem) {
			IArea area = (IArea)elem;
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			children.addAll(area.getAreaList());
			children.addAll(area.getPageList());
			children.addAll(area.getMasterPageList());
			children.addAll(area.getUnitConfigurationList());
			return children;
		}
	}

	private static final class PageProcessor extends GenericLayoutElementProcessor {
		@Override
		public List<? extends IWebMLElement> getChildren(IWebMLElement elem) {
			IPage page = (IPage)elem;
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			children.addAll(page.getAlternativeList());
			children.addAll(page.getContentUnitList());
			children.addAll(page.getCustomLocationList());
			children.add(page.getGrid());
			children.addAll(page.getPageList());
			children.addAll(page.getOutgoingLinkList());
			children.addAll(page.getUnitConfigurationList());
			return children;
		}
	}

	private static final class MasterPageProcessor extends GenericLayoutElementProcessor {
		@Override
		public List<? extends IWebMLElement> getChildren(IWebMLElement elem) {
			IMasterPage page = (IMasterPage)elem;
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			children.addAll(page.getAlternativeList());
			children.addAll(page.getContentUnitList());
			children.addAll(page.getCustomLocationList());
			children.addAll(page.getPageList());
			return children;
		}
	}

	private static final class AlternativeProcessor extends ElementProcessor {
		@Override
		public List<? extends IWebMLElement> getChildren(IWebMLElement elem) {
			IAlternative alternative = (IAlternative)elem;
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			children.addAll(alternative.getPageList());
			return children;
		}
	}

	private static final class CustomLocationProcessor extends GenericLayoutElementProcessor {
		@Override
		public List<? extends IWebMLElement> getChildren(IWebMLElement elem) {
			ICustomLocation location = (ICustomLocation)elem;
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			children.addAll(location.getLayoutAttributeList());
			children.addAll(location.getLayoutFieldList());
			children.addAll(location.getLayoutLinkList());
			children.addAll(location.getLayoutUnitList());
			children.addAll(location.getSubPageList());
			children.add(location.getGrid());
			return children;
		}
	}

	private static final class GridProcessor extends GenericLayoutElementProcessor {
		@Override
		public List<? extends IWebMLElement> getChildren(IWebMLElement elem) {
			IGrid grid = (IGrid)elem;
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			// Rows are flattened away: only cells are visited, so a row itself is never checked
			// for a match.
			for (IRow row : grid.getRowList()) {
				children.addAll(row.getCellList());
			}
			return children;
		}
	}

	private static final class CellProcessor extends GenericLayoutElementProcessor {
		@Override
		public List<? extends IWebMLElement> getChildren(IWebMLElement elem) {
			ICell cell = (ICell)elem;
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			children.addAll(cell.getLayoutAttributeList());
			children.addAll(cell.getLayoutFieldList());
			children.addAll(cell.getLayoutLinkList());
			children.addAll(cell.getLayoutUnitList());
			children.addAll(cell.getSubPageList());
			children.add(cell.getGrid());
			return children;
		}
	}

	private static final class SubPageProcessor extends ElementProcessor {
		@Override
		public List<? extends IWebMLElement> getChildren(IWebMLElement elem) {
			ISubPage subPage = (ISubPage)elem;
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			children.addAll(subPage.getSubPageList());
			children.add(subPage.getGrid());
			return children;
		}
	}

	private static final class LayoutUnitProcessor extends GenericLayoutElementProcessor {
		@Override
		public List<? extends IWebMLElement> getChildren(IWebMLElement elem) {
			ILayoutUnit unit = (ILayoutUnit)elem;
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			children.addAll(unit.getLayoutAttributeList());
			children.addAll(unit.getLayoutFieldList());
			children.addAll(unit.getLayoutLinkList());
			// Conditional layouts have no typed list accessor, so they are gathered by element
			// name through selectElements.
			children.addAll(unit.selectElements("layout:ConditionalAttributeLayout")); //$NON-NLS-1$
			children.addAll(unit.selectElements("layout:ConditionalFieldLayout")); //$NON-NLS-1$
			children.addAll(unit.selectElements("layout:ConditionalLinkLayout")); //$NON-NLS-1$
			return children;
		}
	}

	private static final class LayoutAttributeProcessor extends GenericLayoutElementProcessor {
		@Override
		public List<? extends IWebMLElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			children.addAll(elem.selectElements("layout:ConditionalAttributeLayout")); //$NON-NLS-1$
			return children;
		}
	}

	private static final class LayoutFieldProcessor extends GenericLayoutElementProcessor {
		@Override
		public List<? extends IWebMLElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			children.addAll(elem.selectElements("layout:ConditionalFieldLayout")); //$NON-NLS-1$
			return children;
		}
	}

	private static final class LayoutLinkProcessor extends GenericLayoutElementProcessor {
		@Override
		public List<? extends IWebMLElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			children.addAll(elem.selectElements("layout:ConditionalLinkLayout")); //$NON-NLS-1$
			return children;
		}
	}

	/**
	 * The key is the exact public type returned by getPublicType, not an instanceof test. A model
	 * type missing from this map stops the walk at that element.
	 */
	private static final Map<Class<? extends IMFElement>, ElementProcessor> PROCESSORS = new HashMap<Class<? extends IMFElement>, ElementProcessor>();
	static {
		PROCESSORS.put(IAlternative.class, new AlternativeProcessor());
		PROCESSORS.put(IArea.class, new AreaProcessor());
		PROCESSORS.put(ICell.class, new CellProcessor());
		PROCESSORS.put(ICustomLocation.class, new CustomLocationProcessor());
		PROCESSORS.put(IGrid.class, new GridProcessor());
		PROCESSORS.put(ILayoutAttribute.class, new LayoutAttributeProcessor());
		PROCESSORS.put(ILayoutField.class, new LayoutFieldProcessor());
		PROCESSORS.put(ILayoutLink.class, new LayoutLinkProcessor());
		PROCESSORS.put(ILayoutUnit.class, new LayoutUnitProcessor());
		PROCESSORS.put(ISubPage.class, new SubPageProcessor());

		PROCESSORS.put(IConditionalAttributeLayout.class, new GenericLayoutElementProcessor());
		PROCESSORS.put(IConditionalFieldLayout.class, new GenericLayoutElementProcessor());
		PROCESSORS.put(IConditionalLinkLayout.class, new GenericLayoutElementProcessor());
		PROCESSORS.put(IMasterPage.class, new MasterPageProcessor());
		PROCESSORS.put(IPage.class, new PageProcessor());
		PROCESSORS.put(ISiteView.class, new SiteViewProcessor());

		PROCESSORS.put(IContentModule.class, new ContentModuleProcessor());
		PROCESSORS.put(IHybridModule.class, new HybridModuleProcessor());
		PROCESSORS.put(IModulePackage.class, new ModulePackageProcessor());
		PROCESSORS.put(IModuleView.class, new ModuleViewProcessor());

		PROCESSORS.put(IUnitConfiguration.class, new GenericLayoutElementProcessor());

		PROCESSORS.put(IWebModel.class, new WebModelProcessor());
		PROCESSORS.put(IWebProject.class, new WebProjectProcessor());
	}
	
	/**
	 * Supplies the project to search plus the style projects, layouts and style pages each element
	 * is compared against.
	 */
	private StyleSearchQuery query;
	/**
	 * Assigned only when the last project searched produced at least one match; otherwise it keeps
	 * its previous value, null on a fresh engine.
	 */
	private SearchResultProject resultProject;
	
	public StyleSearchQueryEngine(StyleSearchQuery query) {
		this.query = query;
	}

	/**
	 * The result project is always handed to the result, even when it is null because the project
	 * was skipped or nothing matched. In that case StyleSearchResult shows an empty label.
	 */
	public void search() throws CoreException {
		IProject project = this.query.getProject();
		search(project);
		StyleSearchResult result = (StyleSearchResult)this.query.getSearchResult();
		result.setResultProject(resultProject);
	}

	/**
	 * A project that is closed, lacks the CydeRex nature or has no accessible Model.wr yields no
	 * result and no error.
	 */
	private void search(IProject project) throws CoreException {
		if (!project.isAccessible()) {
			return;
		}
		if (!project.hasNature("com.cyderex.ide.wrprojectnature")) { //$NON-NLS-1$
			return;
		}
		IFile projectFile = project.getFile("Model.wr"); //$NON-NLS-1$
		if (!projectFile.isAccessible()) {
			return;
		}
		// The model already loaded by MFPlugin is preferred. Reading the file with the "webml"
		// persister is the fallback, and its MFException is rethrown as a CoreException so callers
		// handle a single exception type.
		IMFRootElement root = MFPlugin.getDefault().getModel(projectFile);
		if (!(root instanceof IWebProject)) {
			// Fall back to reading the model directly from the file
			try {
				root = MFRegistry.getModelPersister("webml").readModel(projectFile, null).rootElement; //$NON-NLS-1$
			} catch (MFException e) {
				throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.ide.ui", 0, "Search Problems", e)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
		// A local shadows the field so a search that finds nothing leaves the field untouched.
		SearchResultProject resultProject = new SearchResultProject(project);
		// Matches are gathered in a set, then copied to a list and sorted with
		// SEARCH_RESULT_COMPARATOR, so the display order does not depend on hash order.
		Set<AbstractSearchResultElement> resultElements = new HashSet<AbstractSearchResultElement>();
		doSearch(project, (IWebProject)root, resultElements, resultProject);
		if (!resultElements.isEmpty()) {
			List<AbstractSearchResultElement> results = new ArrayList<AbstractSearchResultElement>(resultElements);
			Collections.sort(results, AbstractSearchResultElement.SEARCH_RESULT_COMPARATOR);
			resultProject.setResultElements(new ArrayList<ISearchResultElement>(results));
			this.resultProject = resultProject; 
		}
	}

	/**
	 * Pre-order depth-first walk: each element is tested before its children. Every match is
	 * attached to the same container, the project node, so results form a flat list rather than
	 * mirroring the model tree.
	 */
	private void doSearch(IProject project, IWebMLElement elem, Set<AbstractSearchResultElement> resultElements, SearchResultElementsContainer searchResultElementsContainer) {
		ElementProcessor processor = null;
		if (elem != null) {
			processor = PROCESSORS.get(elem.getPublicType());
		}
		if (processor != null) {
			AbstractSearchResultElement resultElem = processor.getResultElement(
					project, query.getStyleProjects(), elem, query.getLayouts(), query.getStylePages(), searchResultElementsContainer);
			if (resultElem != null) {
				// Tags each match with the "layout" property tab id.
				resultElem.setPropertyTabId("layout"); //$NON-NLS-1$
				resultElements.add(resultElem);
			}
			List<? extends IWebMLElement> children = processor.getChildren(elem);
			if (children != null) {
				for (IWebMLElement child : children) {
					doSearch(project, child, resultElements, searchResultElementsContainer);
				}
			}
		}
	}
}
