/*
 * Builds the grid view's picture of one page and checks where layout elements belong. A helper is
 * bound to one page and finds that page's master page once, at construction. Grid, cell and custom
 * location wrappers are created on first request and cached per model element for the helper's
 * lifetime, so a helper should not outlive edits to the layout. getChildren feeds the tree the
 * view shows, isValidHierarchy compares the page a layout element stands in with the page that
 * owns what it places, and getFirstFreeLocation finds a cell for new content.
 */
package com.cyderex.ide.core.grid;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.ide.core.LayoutHelper;
import com.cyderex.ide.core.WRElementRetriever;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The layout of a page as the grid view shows it: its grids as matrices, its custom locations with
 * those it inherits from its master page, and where each layout element may stand. A layout
 * element (a placed unit, attribute, field or link, a sub-page) belongs in the layout of the page
 * that holds what it places; inside a sub-page, the layout is that of the page the sub-page shows.
 */
public class GridHelper {

	private final IAbstractPage page;

	private final IMasterPage masterPage;

	private final Map<IWebMLElement, GridItem> items = new HashMap<IWebMLElement, GridItem>();

	public GridHelper(IAbstractPage page) {
		this.page = page;
		// A master page is given no master of its own, so it shows only its own custom locations.
		this.masterPage = page instanceof IMasterPage ? null : WebModelHelper.getMasterPage(page);
	}

	/**
	 * The names of the custom locations of the page's layout template, in template order (none
	 * when the template cannot be read).
	 */
	public static List<String> getOrderedCustomLocationNames(IAbstractPage page) {
		try {
			LayoutUtils layoutUtils = new LayoutUtils(new WRElementRetriever(page.getRootElement()));
			// The LinkedHashSet drops repeated names and keeps the first position of each.
			return new ArrayList<String>(new LinkedHashSet<String>(layoutUtils.getCustomLocations(((MFElement) page)
					.getDOMElement())));
		} catch (Throwable e) {
			return new ArrayList<String>();
		}
	}

	/**
	 * The grid item of a grid, a cell or a custom location of the layout (null for other elements).
	 */
	public GridItem getGridItem(IWebMLElement element) {
		// Only grids, cells and custom locations are cached; other elements get null and repeat
		// the type tests on every call.
		GridItem item = items.get(element);
		if (item == null) {
			if (element instanceof IGrid) {
				item = new Grid((IGrid) element);
			} else if (element instanceof ICell) {
				item = new GridCell((ICell) element);
			} else if (element instanceof ICustomLocation) {
				item = createCustomLocation((ICustomLocation) element);
			}
			if (item != null) {
				items.put(element, item);
			}
		}
		return item;
	}

	private GridCustomLocation createCustomLocation(ICustomLocation location) {
		String name = location.valueOf("@name");
		IMFElement owner = location.getParentElement();
		// Inherited means owned directly by the master page found at construction.
		boolean inherited = masterPage != null && owner == masterPage;
		boolean overridden = false;
		if (!inherited && masterPage != null) {
			for (ICustomLocation masterLocation : masterPage.getCustomLocationList()) {
				// Names are compared exactly, and the loop runs over all master locations, so
				// duplicate names give the same result.
				overridden |= masterLocation.valueOf("@name").equals(name);
			}
		}
		// Validity is checked against the owner's own template, so an inherited location is
		// checked against the master page's template; the template is read again for each
		// location.
		boolean valid = owner instanceof IAbstractPage
				&& getOrderedCustomLocationNames((IAbstractPage) owner).contains(name);
		return new GridCustomLocation(location, inherited, overridden, valid);
	}

	/**
	 * What the grid view shows inside a layout element: for the page, its grid and (as the group
	 * of its content units) its custom locations; for the group, the custom locations inherited
	 * from the master page, then the page's own; for a grid, its visible cells; for a cell or a
	 * custom location, what it places; for a sub-page, its grid; for a placed unit, its
	 * attributes, fields and links.
	 */
	public List<IWebMLElement> getChildren(IWebMLElement element) {
		List<IWebMLElement> children = new ArrayList<IWebMLElement>();
		// Identity test: only the helper's own page gets the page view, and its ContentUnits group
		// appears only when at least one custom location exists, own or inherited.
		if (element == page) {
			addIfNotNull(children, page.getGrid());
			IContentUnits group = page.selectSingleElement("ContentUnits");
			if (group != null && !getCustomLocations().isEmpty()) {
				children.add(group);
			}
		} else if (element instanceof IContentUnits) {
			children.addAll(getCustomLocations());
		} else if (element instanceof IGrid) {
			// The cast holds because getGridItem builds a Grid for every IGrid. Hidden and missing
			// positions are null and are left out, so a spanning cell is listed once.
			Grid grid = (Grid) getGridItem(element);
			for (int i = 0; i < grid.getRowCount(); i++) {
				for (int j = 0; j < grid.getColumnCount(); j++) {
					if (grid.get(i, j) != null) {
						children.add(grid.get(i, j).getModelCell());
					}
				}
			}
		} else if (element instanceof ICell || element instanceof ICustomLocation) {
			children.addAll(LayoutHelper.getCellChildren(element));
		} else if (element instanceof ISubPage) {
			addIfNotNull(children, ((ISubPage) element).getGrid());
		} else if (element instanceof ILayoutUnit) {
			children.addAll(((ILayoutUnit) element).getLayoutAttributeList());
			children.addAll(((ILayoutUnit) element).getLayoutFieldList());
			children.addAll(((ILayoutUnit) element).getLayoutLinkList());
		}
		return children;
	}

	/**
	 * Master page locations come first; overridden own locations are still listed, and their item
	 * marks them.
	 */
	private List<ICustomLocation> getCustomLocations() {
		List<ICustomLocation> locations = new ArrayList<ICustomLocation>();
		if (masterPage != null) {
			locations.addAll(masterPage.getCustomLocationList());
		}
		locations.addAll(page.getCustomLocationList());
		return locations;
	}

	private static void addIfNotNull(List<IWebMLElement> list, IWebMLElement elem) {
		if (elem != null) {
			list.add(elem);
		}
	}

	/**
	 * The page whose layout the layout element stands in: the page a sub-page around it shows, or
	 * the page (or master page) that holds the layout.
	 */
	private static IMFElement getLayoutOwner(IMFElement layoutElement) {
		// The walk starts above the element, and the first sub-page or page on the way decides. A
		// sub-page whose pageId resolves to nothing gives null.
		for (IMFElement elem = layoutElement.getParentElement(); elem != null; elem = elem.getParentElement()) {
			if (elem instanceof ISubPage) {
				return elem.getElementById(elem.valueOf("@pageId"));
			}
			if (elem instanceof IAbstractPage) {
				return elem;
			}
		}
		return null;
	}

	/**
	 * The page that must hold the layout element: the page of the unit it places, or the page
	 * around the page a sub-page shows (an alternative stands for its page).
	 */
	private static IMFElement getRequiredOwner(IMFElement layoutElement) {
		IMFElement placed;
		if (layoutElement instanceof ISubPage) {
			placed = layoutElement.getElementById(layoutElement.valueOf("@pageId"));
			IMFElement owner = placed != null ? placed.getParentElement() : null;
			// For example, a sub-page that shows page P inside an alternative of page Q requires Q
			// as its owner, and so does P placed directly under Q.
			return owner instanceof IAlternative ? owner.getParentElement() : owner;
		}
		if (layoutElement instanceof ILayoutUnit || layoutElement instanceof ILayoutAttribute
				|| layoutElement instanceof ILayoutField || layoutElement instanceof ILayoutLink) {
			// All four layout kinds read unitId from the layout element itself; the unit's parent
			// is its group, so the grandparent is the page that holds the unit.
			placed = layoutElement.getElementById(layoutElement.valueOf("@unitId"));
			IMFElement container = placed != null ? placed.getParentElement() : null;
			return container != null ? container.getParentElement() : null;
		}
		// Other layout elements compare their owner with itself, so they are valid unless no owner
		// is found.
		return getLayoutOwner(layoutElement);
	}

	/**
	 * Whether the layout element stands in the layout of the page that holds what it places, and
	 * that page.
	 */
	public Pair<Boolean, IMFElement> isValidHierarchy(IWebMLElement layoutElement) {
		IMFElement required = getRequiredOwner(layoutElement);
		IMFElement owner = getLayoutOwner(layoutElement);
		// Owners are compared by identity, and a null required owner is never valid. The required
		// page is returned even when the check fails.
		return new Pair<Boolean, IMFElement>(Boolean.valueOf(required != null && required == owner), required);
	}

	/**
	 * The first empty visible cell, row by row, of the layout that shows the given page: its own
	 * grid, or the grid of a sub-page that shows it (null when there is none).
	 */
	public IMFElement getFirstFreeLocation(IWebMLElement container) {
		IGrid grid = null;
		if (container == page) {
			grid = page.getGrid();
		} else {
			// For another page, the first sub-page anywhere in this helper's page whose pageId
			// equals the container's id supplies the grid.
			for (ISubPage subPage : page.<ISubPage> selectElements(".//layout:SubPage")) {
				if (subPage.valueOf("@pageId").equals(container.valueOf("@id"))) {
					grid = subPage.getGrid();
					break;
				}
			}
		}
		if (grid == null) {
			return null;
		}
		// The matrix shape is cached, but emptiness is read from the model on each call, so a
		// filled cell is noticed while new rows or cells are not.
		Grid matrix = (Grid) getGridItem(grid);
		for (int i = 0; i < matrix.getRowCount(); i++) {
			for (int j = 0; j < matrix.getColumnCount(); j++) {
				GridCell cell = matrix.get(i, j);
				// Search is row-major. In a 2x2 grid whose (0,0) spans both columns and is filled,
				// (0,1) is hidden and skipped, so the result is (1,0) if it is empty.
				if (cell != null && LayoutHelper.getCellChildren(cell.getModelCell()).isEmpty()) {
					return cell.getModelCell();
				}
			}
		}
		return null;
	}
}
