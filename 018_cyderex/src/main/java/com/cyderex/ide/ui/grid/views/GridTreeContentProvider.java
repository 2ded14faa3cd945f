/*
 * Supplies the tree of items that can be dragged into a page grid. For a page, content module or
 * master page it lists alternatives, sub-pages and placeable content units (wrapped as nodes),
 * sorted together, followed by the custom locations still unused; each unit expands into its
 * available attribute, field and link ids, and each attribute or field expands into its display
 * modes. Whether a unit is placeable is decided in one place, canPlaceLayoutUnitFromPool, which
 * getChildren and hasChildren both use. getElements returns the same as getChildren, and the
 * provider keeps no state, so inputChanged and dispose do nothing.
 */
package com.cyderex.ide.ui.grid.views;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.core.LayoutHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class GridTreeContentProvider implements ITreeContentProvider {

    /**
     * Input that shows an empty tree; getChildren compares against it by reference and returns no
     * children.
     */
    public static final String NO_INPUT_NODE = "";
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
     */
    public Object[] getChildren(Object parentElement) {
        // Reference comparison: only this constant object is treated as the empty input.
        if ( NO_INPUT_NODE == parentElement ) {
            return ArrayUtils.EMPTY_OBJECT_ARRAY;
        }
        // Pages and content modules share one path and are both read as IAbstractPage; page stays
        // null for a module because custom locations are listed only for top-level pages.
        if ( parentElement instanceof IPage
                || parentElement instanceof IContentModule ) {
            IAbstractPage abstractPage = (IAbstractPage) parentElement;
            IPage page = (parentElement instanceof IPage) ? (IPage) parentElement
                    : null;

            List<Object> children = new ArrayList<Object>();
            children.addAll(abstractPage.getAlternativeList());
            children.addAll(abstractPage.getPageList());
            List<IContentUnit> units = abstractPage.getContentUnitList();
            List<GridTreeNodes.ContentUnit> unitNodes = new ArrayList<GridTreeNodes.ContentUnit>(
                    units.size());
            // Units with an unknown type, or that fail canPlaceLayoutUnitFromPool (for example a
            // ModuleInstanceUnit that points to an operation module), are left out of the tree.
            for (IContentUnit unit : units) {
                IUnitType unitType = UnitHelper.getUnitType(unit);
                if (unitType != null && canPlaceLayoutUnitFromPool(unit)) {
                    unitNodes.add(new GridTreeNodes.ContentUnit(unit));
                }
            }
            children.addAll(unitNodes);
            // The sort covers alternatives, pages and unit nodes together; custom locations are
            // appended after sorting, so they always come last, in the order GridHelper returns.
            Collections.sort(children, GridPageChildrenComparator.INSTANCE);

            if (page != null && page.isTopLevelPage()) {
                // Names of locations the page already has are collected so that each custom
                // location is offered only while unused; seeding the set with "" keeps a blank
                // name from becoming a node. Example: page already has "header", ordered names
                // ["header", "footer"], so only a "footer" node is added.
                Set<String> usedLocationNames = new HashSet<String>(1);
                usedLocationNames.add("");
                for (ICustomLocation location : page.getCustomLocationList()) {
                    usedLocationNames.add(location.valueOf("@name"));
                }

                List<String> locationNames = GridHelper
                        .getOrderedCustomLocationNames(page);
                for (String name : locationNames) {
                    if (!usedLocationNames.contains(name)) {
                        children.add(new GridTreeNodes.CustomLocation(name));
                    }
                }
            }
            return children.toArray();
        }
        else if ( parentElement instanceof IMasterPage ) {
        	// A master page follows the same steps as a page, but its custom locations are offered
        	// with no top-level check.
        	IMasterPage masterPage = (IMasterPage) parentElement;
        	
        	List<Object> children = new ArrayList<Object>();
        	children.addAll(masterPage.getAlternativeList());
        	children.addAll(masterPage.getPageList());
        	List<IContentUnit> units = masterPage.getContentUnitList();
        	List<GridTreeNodes.ContentUnit> unitNodes = new ArrayList<GridTreeNodes.ContentUnit>(
        			units.size());
        	for (IContentUnit unit : units) {
        		IUnitType unitType = UnitHelper.getUnitType(unit);
        		if (unitType != null && canPlaceLayoutUnitFromPool(unit)) {
        			unitNodes.add(new GridTreeNodes.ContentUnit(unit));
        		}
        	}
        	children.addAll(unitNodes);
        	Collections.sort(children, GridPageChildrenComparator.INSTANCE);

        	Set<String> usedLocationNames = new HashSet<String>(1);
        	usedLocationNames.add("");
        	for (ICustomLocation location : masterPage.getCustomLocationList()) {
        		usedLocationNames.add(location.valueOf("@name"));
        	}

        	List<String> locationNames = GridHelper
			.getOrderedCustomLocationNames(masterPage);
        	for (String name : locationNames) {
        		if (!usedLocationNames.contains(name)) {
        			children.add(new GridTreeNodes.CustomLocation(name));
        		}
        	}
              return children.toArray();
        }
        else if ( parentElement instanceof IAlternative ) {
        	// An alternative shows only its pages, sorted with WebMLTreeChildrenComparator
        	// directly because no wrapper nodes are involved.
        	IAlternative alt = (IAlternative) parentElement;
        	List<IWebMLElement> children = new ArrayList<IWebMLElement>();
        	children.addAll(alt.getPageList());
        	Collections.sort(children, WebMLTreeChildrenComparator.INSTANCE);
        	return children.toArray();
        }
        else if ( parentElement instanceof GridTreeNodes.ContentUnit ) {
            IContentUnit unit = ((GridTreeNodes.ContentUnit) parentElement)
                    .getContentUnit();
            IUnitType unitType = UnitHelper.getUnitType(unit);
            List<Object> children = new ArrayList<Object>();
            // Repeats the placeability check, so a unit that can no longer be placed expands to
            // nothing.
            if (unitType != null && canPlaceLayoutUnitFromPool(unit)) {
                if (unitType.canPlaceLayoutAttributes()) {
                    // Each of the three id lists is computed in its own try block, so when one
                    // fails it is logged with the unit's @id and the other groups still appear.
                    try {
                        List<String> ids = LayoutHelper
                                .getAvailableLayoutAttributeIds(unit);
                        List<GridTreeNodes.Attribute> attrNodes = new ArrayList<GridTreeNodes.Attribute>();
                        for (String id : ids) {
                            attrNodes
                                    .add(new GridTreeNodes.Attribute(id, unit));
                        }
                        // Ids are sorted within each group; the groups always come in the order
                        // attributes, fields, links.
                        Collections
                                .sort(attrNodes, GridTreeNodes.IdRef.COMPARATOR);
                        children.addAll(attrNodes);
                    }
                    catch (Throwable e) {
                        WRUIStartupPlugin
                                .logException(
                                        e,
                                        new StringBuilder(
                                                "Unable to compute layout attributes for unit id='")
                                                .append(
                                                        unit
                                                                .valueOf("@id"))
                                                .append("'").toString(),
                                        "com.cyderex.ide.ui");
                    }
                }
                if (unitType.canPlaceLayoutFields()) {
                    try {
                        List<String> ids = LayoutHelper
                                .getAvailableLayoutFieldIds(unit);
                        List<GridTreeNodes.Field> fieldNodes = new ArrayList<GridTreeNodes.Field>();
                        for (String id : ids) {
                            fieldNodes.add(new GridTreeNodes.Field(id, unit));
                        }
                        Collections
                                .sort(fieldNodes, GridTreeNodes.IdRef.COMPARATOR);
                        children.addAll(fieldNodes);
                    }
                    catch (Throwable e) {
                        WRUIStartupPlugin
                                .logException(
                                        e,
                                        new StringBuilder(
                                                "Unable to compute layout fields for unit id='")
                                                .append(
                                                        unit
                                                                .valueOf("@id"))
                                                .append("'").toString(),
                                        "com.cyderex.ide.ui");
                    }
                }
                if (unitType.canPlaceLayoutLinks()) {
                    try {
                        List<String> ids = LayoutHelper
                                .getAvailableLayoutLinkIds(unit);
                        List<GridTreeNodes.Link> linkNodes = new ArrayList<GridTreeNodes.Link>();
                        for (String id : ids) {
                            linkNodes.add(new GridTreeNodes.Link(id, unit));
                        }
                        Collections
                                .sort(linkNodes, GridTreeNodes.IdRef.COMPARATOR);
                        children.addAll(linkNodes);
                    }
                    catch (Throwable e) {
                        WRUIStartupPlugin
                                .logException(
                                        e,
                                        new StringBuilder(
                                                "Unable to compute layout links for unit id='")
                                                .append(
                                                        unit
                                                                .valueOf("@id"))
                                                .append("'").toString(),
                                        "com.cyderex.ide.ui");
                    }
                }
            }
            return children.toArray();
        }
        // An attribute without a mode is the parent node and expands into LABEL and VALUE
        // children; the mode children themselves are leaves.
        if ( parentElement instanceof GridTreeNodes.Attribute ) {
            GridTreeNodes.Attribute attr = (GridTreeNodes.Attribute) parentElement;
            if ( attr.getMode() == null ) {
                return new Object[] {
                        new GridTreeNodes.Attribute(attr, GridTreeNodes.Mode.LABEL),
                        new GridTreeNodes.Attribute(attr, GridTreeNodes.Mode.VALUE) };
            }
        }
        else if ( parentElement instanceof GridTreeNodes.Field ) {
            GridTreeNodes.Field field = (GridTreeNodes.Field) parentElement;
            // Field nodes add an ERROR child next to LABEL and VALUE.
            if ( field.getMode() == null ) {
                return new Object[] {
                        new GridTreeNodes.Field(field, GridTreeNodes.Mode.LABEL),
                        new GridTreeNodes.Field(field, GridTreeNodes.Mode.VALUE),
                        new GridTreeNodes.Field(field, GridTreeNodes.Mode.ERROR) };
            }
        }
        // Every other element, including mode children and link nodes, is a leaf.
        return ArrayUtils.EMPTY_OBJECT_ARRAY;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
     */
    public Object getParent(Object element) {
        if (element == null) {
            return null;
        }
        // Content modules and top-level pages are roots of the tree, so the upward walk stops at
        // them.
        if (element instanceof IContentModule) {
            return null;
        }
        else if (element instanceof IPage && ((IPage) element).isTopLevelPage()) {
            // Skip top level pages
            return null;
        }
        else if (element instanceof IPage || element instanceof IAlternative) {
            // Nested pages and alternatives report their parent in the model, which is the page or
            // alternative that lists them.
            return ((IMFElement) element).getParentElement();
        }
        else if (element instanceof GridTreeNodes.GenericGridTreeNode) {
            // Tree nodes return the parent stored in the node.
            return ((GridTreeNodes.GenericGridTreeNode) element).getParent();
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
     */
    public boolean hasChildren(Object element) {
        // For unit nodes the answer comes from the unit type alone, without computing id lists, so
        // a unit may show as expandable and then turn out to have no children.
        if ( element instanceof GridTreeNodes.ContentUnit ) {
            IContentUnit unit = ((GridTreeNodes.ContentUnit) element)
                    .getContentUnit();
            IUnitType unitType = UnitHelper.getUnitType(unit);
            if ( unitType == null ) {
                // Unknown unit type
                return false;
            }
            if ( !canPlaceLayoutUnitFromPool(unit) ) {
                return false;
            }
            if ( !(unitType.canPlaceLayoutAttributes()
                || unitType.canPlaceLayoutFields() || 
                unitType.canPlaceLayoutLinks()) ) {
                return false;
            }
            return true;
        }
        // Every other element builds its full child list only to test whether it is empty.
        if (getChildren(element).length > 0) {
            return true;
        }
        return false;
    }

    private static final boolean canPlaceLayoutUnitFromPool(IUnit unit) {
        IUnitType unitType = UnitHelper.getUnitType(unit);
        if (unitType == null) {
            // Unknown unit type
            return false;
        }
        if (!unitType.canPlaceLayoutUnit()) {
            return false;
        }
        if (unit.getQName().getQualifiedName()
                .equals("ModuleInstanceUnit")) {
            // The module is looked up by the id held in the unit's @moduleId attribute.
            IMFElement module = unit.getElementById(unit
                    .valueOf("@moduleId"));
            if (module instanceof IOperationModule) {
                return false;
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getElements(java.lang.Object)
     */
    public Object[] getElements(Object inputElement) {
        // The input's children become the top-level items, so the input is expected to be a page,
        // module, master page or NO_INPUT_NODE.
        return this.getChildren(inputElement);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IContentProvider#dispose()
     */
    public void dispose() {
        // NOP
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
     *      java.lang.Object, java.lang.Object)
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // NOP
    }

}
