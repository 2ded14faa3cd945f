/*
 * Filters the styles tree so that it shows only the styles, templates and style pages that a web
 * project's model references. The constructor walks the project's model once, through site views,
 * module views, areas, pages, grids, cells and layout elements. From each element's layout
 * attributes it records three kinds of strings: style names, template file names and style page
 * file names. getChildren then uses these sets. At the model level it keeps the style projects
 * that are referenced or still have children, and at the style project level it builds group nodes
 * limited to the recorded templates and style pages.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.ICell;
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
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.IStyleUnitType;
import com.cyderex.ide.styles.ui.viewers.ElementLayoutGroupNode;
import com.cyderex.ide.styles.ui.viewers.StylePageGroupNode;
import com.cyderex.ide.styles.ui.viewers.StylesContentProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class SearchStylesContentProvider extends StylesContentProvider {

	/**
	 * Style page file names of the form value.suffix.page, built by getStylePageValue.
	 */
	private Set<String> projectStylePages = new HashSet<String>();
	/**
	 * Template file names ending in .template, built by getValue.
	 */
	private Set<String> projectTemplates = new HashSet<String>();
	private Set<String> projectStyles = new HashSet<String>();
	private IWebProject project;

	public SearchStylesContentProvider(IWebProject project) {
		this.project = project;
		// The three sets are filled only here, so the filter reflects the model as it was when the
		// provider was created.
		getProjectTemplates(this.project);
	}

	/**
	 * Checks the element's model type and collects the child elements that can carry layout
	 * attributes, then passes them to the list overload. That overload records their values and
	 * calls back here for each child, so the two overloads recurse through the model tree
	 * together. An element type that matches no branch ends the descent, but the caller has
	 * already recorded its own attributes.
	 */
	private void getProjectTemplates(IMFElement elem) {
		if (elem instanceof IWebProject) {
			IWebProject project = (IWebProject) elem;
			List<IMFElement> children = new ArrayList<IMFElement>();
			// The web model itself goes into the list so that its own attributes are recorded
			// before the IWebModel branch descends into it.
			children.add(project.getWebModel());
			children.addAll(project.getWebModel().getUnitConfigurationList());
			getProjectTemplates(children);
		} else if (elem instanceof IWebModel) {
			IWebModel webModel = (IWebModel) elem;
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(webModel.getSiteViewList());
			children.addAll(webModel.getModuleViewList());
			getProjectTemplates(children);
			children.addAll(webModel.getWebProject().getWebModel().getUnitConfigurationList());
		} else if (elem instanceof ISiteView) {
			ISiteView sv = (ISiteView) elem;
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(sv.getAreaList());
			children.addAll(sv.getPageList());
			children.addAll(sv.getMasterPageList());
			children.addAll(sv.getUnitConfigurationList());
			getProjectTemplates(children);
		} else if (elem instanceof IModuleView) {
			IModuleView mv = (IModuleView) elem;
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(mv.getContentModuleList());
			children.addAll(mv.getHybridModuleList());
			children.addAll(mv.getModulePackageList());
			getProjectTemplates(children);
		} else if (elem instanceof IModulePackage) {
			IModulePackage mp = (IModulePackage) elem;
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(mp.getContentModuleList());
			children.addAll(mp.getHybridModuleList());
			children.addAll(mp.getModulePackageList());
			getProjectTemplates(children);
		} else if (elem instanceof IContentModule) {
			IContentModule cm = (IContentModule) elem;
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(cm.getAlternativeList());
			children.addAll(cm.getContentUnitList());
			// getGrid results are added without a null check; the list overload skips null
			// entries.
			children.add(cm.getGrid());
			children.addAll(cm.getPageList());
			getProjectTemplates(children);
		} else if (elem instanceof IHybridModule) {
			IHybridModule hm = (IHybridModule) elem;
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(hm.getAreaList());
			children.addAll(hm.getPageList());
			children.addAll(hm.getMasterPageList());
			getProjectTemplates(children);
		} else if (elem instanceof IArea) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			IArea area = (IArea) elem;
			children.addAll(area.getAreaList());
			children.addAll(area.getPageList());
			children.addAll(area.getMasterPageList());
			children.addAll(area.getUnitConfigurationList());
			getProjectTemplates(children);
		} else if (elem instanceof IPage) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			IPage page = (IPage) elem;
			children.addAll(page.getAlternativeList());
			children.addAll(page.getContentUnitList());
			children.addAll(page.getCustomLocationList());
			children.add(page.getGrid());
			children.addAll(page.getPageList());
			children.addAll(page.getOutgoingLinkList());
			children.addAll(page.getUnitConfigurationList());
			getProjectTemplates(children);
		} else if (elem instanceof IMasterPage) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			IMasterPage page = (IMasterPage) elem;
			children.addAll(page.getAlternativeList());
			children.addAll(page.getContentUnitList());
			children.addAll(page.getCustomLocationList());
			children.addAll(page.getPageList());
			// Master pages, custom locations, grids and cells find nested unit configurations
			// through an element query rather than a typed list.
			children.addAll(page.selectElements("layout:UnitConfiguration"));
			getProjectTemplates(children);
		} else if (elem instanceof IAlternative) {
			IAlternative alt = (IAlternative) elem;
			// Alternatives contribute only their pages, which go straight to the list overload.
			getProjectTemplates(alt.getPageList());
		} else if (elem instanceof ICustomLocation) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			ICustomLocation location = (ICustomLocation) elem;
			children.addAll(location.getLayoutAttributeList());
			children.addAll(location.getLayoutFieldList());
			children.addAll(location.getLayoutLinkList());
			children.addAll(location.getLayoutUnitList());
			children.addAll(location.getSubPageList());
			children.add(location.getGrid());
			children.addAll(location.selectElements("layout:UnitConfiguration"));
			getProjectTemplates(children);
		} else if (elem instanceof IGrid) {
			IGrid grid = (IGrid) elem;
			List<IMFElement> children = new ArrayList<IMFElement>();
			// Rows are flattened into their cells, and the rows themselves are never checked for
			// attributes.
			for (IRow row : grid.getRowList()) {
				children.addAll(row.getCellList());
			}
			children.addAll(grid.selectElements("layout:UnitConfiguration"));
			getProjectTemplates(children);
		} else if (elem instanceof ICell) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			ICell cell = (ICell) elem;
			children.addAll(cell.getLayoutAttributeList());
			children.addAll(cell.getLayoutFieldList());
			children.addAll(cell.getLayoutLinkList());
			children.addAll(cell.getLayoutUnitList());
			children.addAll(cell.getSubPageList());
			children.add(cell.getGrid());
			children.addAll(cell.selectElements("layout:UnitConfiguration"));
			getProjectTemplates(children);
		} else if (elem instanceof ISubPage) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			ISubPage subPage = (ISubPage) elem;
			
			children.addAll(subPage.getSubPageList());
			
			children.add(subPage.getGrid());
			getProjectTemplates(children);
		} else if (elem instanceof ILayoutUnit) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			ILayoutUnit layoutUnit = (ILayoutUnit) elem;
			children.addAll(layoutUnit.getLayoutAttributeList());
			children.addAll(layoutUnit.getLayoutFieldList());
			children.addAll(layoutUnit.getLayoutLinkList());
			// Conditional layouts are collected here and again under each attribute, field and
			// link layout; the sets keep each value only once.
			children.addAll(layoutUnit.selectElements("layout:ConditionalAttributeLayout"));
			children.addAll(layoutUnit.selectElements("layout:ConditionalFieldLayout"));
			children.addAll(layoutUnit.selectElements("layout:ConditionalLinkLayout"));
			getProjectTemplates(children);
		} else if (elem instanceof ILayoutAttribute) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			ILayoutAttribute layoutAttribute = (ILayoutAttribute) elem;
			children.addAll(layoutAttribute.selectElements("layout:ConditionalAttributeLayout"));
			getProjectTemplates(children);
		} else if (elem instanceof ILayoutField) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			ILayoutField layoutField = (ILayoutField) elem;
			children.addAll(layoutField.selectElements("layout:ConditionalFieldLayout"));
			getProjectTemplates(children);
		} else if (elem instanceof ILayoutLink) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			ILayoutLink layoutLink = (ILayoutLink) elem;
			children.addAll(layoutLink.selectElements("layout:ConditionalLinkLayout"));
			getProjectTemplates(children);
		}
	}

	/**
	 * For each non-null child, records its style, every element layout template and every style
	 * page it names, then recurses through the element overload. A parent's values are therefore
	 * recorded before those of its descendants.
	 */
	private void getProjectTemplates(List<? extends IMFElement> children) {

		for (IMFElement child : children) {
			if (child != null) {
				String styleValue = getStyleValue(child);
				if (styleValue != null) {
					projectStyles.add(styleValue);
				}
				// Every element layout type is tried on every element, so one element can add
				// several templates.
				for (IElementLayout.Type type : IElementLayout.Type.values()) {
					String value = getValue(type, child);
					if (value != null) {
						projectTemplates.add(value);
					}
				}
				for (IStylePage.Type type : IStylePage.Type.values()) {
					String value = getStylePageValue(type, child);
					if (value != null) {
						projectStylePages.add(value);
					}
				}
				getProjectTemplates(child);
			}
		}
	}

	private String getStyleValue(IMFElement child) {
		String value = child.valueOf("@layout:style");
		if (!value.equals("")) {
			return value;
		}
		return null;
	}

	/**
	 * Builds a template file name from the attribute that belongs to the given layout type, or
	 * returns null when the element leaves that attribute empty.
	 */
	private String getValue(IElementLayout.Type type, IMFElement child) {
		switch (type) {
		case UNIT:
			String value = child.valueOf("@layout:unitLayout");
			if (!value.equals("")) {
				String unitType = null;
				// The unit layout value is split on slashes, and its first two parts are placed
				// around the unit type. For example, Default/Table on a unit of type DataUnit
				// gives Default/DataUnit/Table.unit.template.
				String[] templates = StringUtils.split(value, "/");
				// Unit configurations store the unit type as an attribute, while layout units
				// refer to a unit by id and take the type from that unit's qualified name.
				if (child instanceof IUnitConfiguration) {
					unitType = child.valueOf("@unitType");
				} else if (child instanceof ILayoutUnit) {
					IUnit unit = (IUnit) child.getElementById(child.valueOf("@unitId"));
					if(unit != null){
						unitType = unit.getQName().getName();	
					}
				}

				return new StringBuilder(templates[0]).append("/").append(unitType).append("/").append(templates[1]).append(".unit.template").toString();
			}
			break;

		default:
			// Prefers the layout-prefixed attribute and falls back to the unprefixed one when the
			// prefixed value is empty. For example, a value Main gives Main.<suffix>.template,
			// using the type's suffix.
			value = StringUtils.defaultIfEmpty(child.valueOf(new StringBuilder("@layout:").append(type.getAttributeName()).toString()), child.valueOf(new StringBuilder("@").append(type.getAttributeName()).toString()));
			if (!value.equals("")) {
				return new StringBuilder(value).append(".").append(type.getSuffix()).append(".template").toString();
			}
			break;
		}
		return null;
	}

	/**
	 * Works like the default branch of getValue but reads only the layout-prefixed attribute; a
	 * value Home gives Home.<suffix>.page.
	 */
	private String getStylePageValue(IStylePage.Type type, IMFElement child) {

		String value = child.valueOf(new StringBuilder("@layout:").append(type.getAttributeName()).toString());
		if (!value.equals("")) {
			return new StringBuilder(value).append(".").append(type.getSuffix()).append(".page").toString();
		}
		return null;
	}

	/**
	 * Narrows the inherited tree at its two top levels and passes deeper levels to the superclass
	 * unchanged.
	 */
	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof IStyleModel) {
			Object[] styles = super.getChildren(parentElement);
			List<Object> filteredStyles = new ArrayList<Object>(styles.length);
			for (Object obj : styles) {
				if (obj instanceof IStyleProject) {
					// Entries that are not style projects are dropped. A style project stays when
					// hasChildren reports true for it or its string form equals a recorded style.
					if (hasChildren(obj) || projectStyles.contains(obj.toString())) {
						filteredStyles.add(obj);
					}
				}
			}
			return filteredStyles.toArray();
		} else if (parentElement instanceof IStyleProject) {
			IStyleProject project = (IStyleProject) parentElement;
			List<Object> nodes = new ArrayList<Object>(8);
			for (IElementLayout.Type type : IElementLayout.Type.values()) {
				// Each group is limited to the recorded templates and shown only when at least one
				// child remains.
				ElementLayoutGroupNode groupNode = new ElementLayoutGroupNode(type, project, 1, projectTemplates, true);
				if (groupNode.getChildren().length > 0) {
					nodes.add(groupNode);
				}
			}
			for (IStylePage.Type type : IStylePage.Type.values()) {
				StylePageGroupNode groupNode = new StylePageGroupNode(type, project, 2, projectStylePages);
				// A style page group is kept only when referenceGivenStylePages reports true for
				// the recorded style pages.
				if (groupNode.referenceGivenStylePages()) {
					nodes.add(groupNode);
				}
			}
			return nodes.toArray();
		} else if (parentElement instanceof IStyleUnitType) {
			return super.getChildren(parentElement);
		} else if (parentElement instanceof ElementLayoutGroupNode) {
			return super.getChildren(parentElement);
		} else if (parentElement instanceof ElementLayoutGroupNode.ElementUnitLayoutGroupNode) {
			return super.getChildren(parentElement);
		} else if (parentElement instanceof StylePageGroupNode) {
			return super.getChildren(parentElement);
		}
		// Any other element type has no children in this view.
		return ArrayUtils.EMPTY_OBJECT_ARRAY;
	}
}
