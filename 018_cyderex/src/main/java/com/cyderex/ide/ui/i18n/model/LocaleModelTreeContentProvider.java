package com.cyderex.ide.ui.i18n.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class LocaleModelTreeContentProvider implements ITreeContentProvider {
	public Object[] getChildren(Object parentElement) {
		List<Object> children =new ArrayList<Object>();
		// The project node always shows exactly two children, the data model and the web model,
		// even when either is empty.
		if (parentElement instanceof IWebProject){
			IWebProject webProject = (IWebProject)parentElement;
			children.add(webProject.getDataModel());
			children.add(webProject.getWebModel());
		} 
		else if (parentElement instanceof IDataModel){
			IDataModel dataModel = (IDataModel)parentElement;
			children.addAll(dataModel.getPackageList());
			children.addAll(dataModel.getEntityList());
			children.addAll(dataModel.getSubTypeList());
		} 
		else if (parentElement instanceof IPackage){
			IPackage pkg = (IPackage)parentElement;
			children.addAll(pkg.getPackageList());
			children.addAll(pkg.getEntityList());
		} 
		else if (parentElement instanceof IEntity){
			IEntity entity = (IEntity)parentElement;
			children.addAll(entity.getAttributeList());
		} 
		else if (parentElement instanceof IWebModel){
			IWebModel webModel = (IWebModel)parentElement;
			children.addAll(webModel.getSiteViewList());
			children.addAll(webModel.getModuleViewList());
		} 
		else if (parentElement instanceof ISiteView){
			ISiteView sv = (ISiteView)parentElement;
			children.addAll(sv.getAreaList());
			children.addAll(sv.getPageList());
			children.addAll(sv.getMasterPageList());
			// Only operations marked as landmarks, or groups that contain one somewhere below, are
			// shown. Groups and units go through the same filter.
			children.addAll(getLandmarkOperationUnits(sv.getOperationGroupList()));
			children.addAll(getLandmarkOperationUnits(sv.getOperationUnitList()));
		} 
		else if (parentElement instanceof IModuleView){
			IModuleView moduleView = (IModuleView)parentElement;
			children.addAll(moduleView.getModulePackageList());
			children.addAll(moduleView.getContentModuleList());
			children.addAll(moduleView.getHybridModuleList());
		} 
		else if (parentElement instanceof IModulePackage){
			IModulePackage modulePackage = (IModulePackage)parentElement;
			children.addAll(modulePackage.getModulePackageList());
			children.addAll(modulePackage.getContentModuleList());
			children.addAll(modulePackage.getHybridModuleList());
		} 
		else if (parentElement instanceof IContentModule){
			IContentModule contentModule = (IContentModule)parentElement;
			children.addAll(contentModule.getAlternativeList());
			children.addAll(contentModule.getPageList());
			// Only units whose unit type can place layout units are kept. A unit whose type cannot
			// be resolved (null) is dropped.
			for (IUnit unit : contentModule.getContentUnitList()) {
				IUnitType unitType = UnitHelper.getUnitType(unit);
				if (unitType!=null && unitType.canPlaceLayoutUnit()){
					children.add(unit);
				}
			}
			// A grid is added last and only if one exists. Its own rows are filtered by label when
			// the grid is expanded.
			if (contentModule.getGrid()!=null){
				children.add(contentModule.getGrid());
			}
		} 
		else if (parentElement instanceof IHybridModule){
			IHybridModule hybridModule = (IHybridModule)parentElement;
			children.addAll(hybridModule.getPageList());
			children.addAll(hybridModule.getAreaList());
			children.addAll(hybridModule.getMasterPageList());
			children.addAll(getLandmarkOperationUnits(hybridModule.getOperationGroupList()));
			children.addAll(getLandmarkOperationUnits(hybridModule.getOperationUnitList()));
		} 
		else if (parentElement instanceof IArea){
			IArea area = (IArea)parentElement;
			children.addAll(area.getAreaList());
			children.addAll(area.getPageList());
			children.addAll(area.getMasterPageList());
			children.addAll(getLandmarkOperationUnits(area.getOperationGroupList()));
			children.addAll(getLandmarkOperationUnits(area.getOperationUnitList()));
		} 
		else if (parentElement instanceof IPage){
			IPage page = (IPage)parentElement;
			children.addAll(page.getAlternativeList());
			children.addAll(page.getPageList());
			for (IUnit unit : page.getContentUnitList()) {
				IUnitType unitType = UnitHelper.getUnitType(unit);
				if (unitType!=null && unitType.canPlaceLayoutUnit()){
					children.add(unit);
				}
			}
			children.addAll(page.getOutgoingLinkList());
			children.addAll(getLabeledElements(page.getCustomLocationList()));
			if (page.getGrid()!=null){
				children.add(page.getGrid());
			}
		} 
		else if (parentElement instanceof IAlternative){
			IAlternative alt = (IAlternative)parentElement;
			children.addAll(alt.getPageList());
		} 
		else if (parentElement instanceof IMasterPage){
			IMasterPage page = (IMasterPage)parentElement;
			children.addAll(page.getAlternativeList());
			children.addAll(page.getPageList());
			for (IUnit unit : page.getContentUnitList()) {
				IUnitType unitType = UnitHelper.getUnitType(unit);
				if (unitType!=null && unitType.canPlaceLayoutUnit()){
					children.add(unit);
				}
			}
			children.addAll(getLabeledElements(page.getCustomLocationList()));
		} 
		else if (parentElement instanceof IOperationGroup){
			IOperationGroup group = (IOperationGroup)parentElement;
			children.addAll(getLandmarkOperationUnits(group.getOperationUnitList()));
		} 
		else if (parentElement instanceof IContentUnit){
			IContentUnit unit = (IContentUnit)parentElement;
			// Sub-units are shown only when they or a descendant carry something to translate (see
			// hasLocalizableChildren).
			for (ISubUnit subUnit : unit.getSubUnitList()) {
				if (hasLocalizableChildren(subUnit)){
					children.add(subUnit);
				}
			}
			for (IGenericLink link : unit.getOutgoingLinkList()) {
				// Links whose "@type" is "transport" are left out. Every other outgoing link of
				// the unit is listed.
				if (!link.valueOf("@type").equals("transport")){
					children.add(link);
				}
			}
		} 
		else if (parentElement instanceof ISubUnit){
			ISubUnit subUnit = (ISubUnit)parentElement;
			for (ISubUnit subSubUnit : subUnit.getSubUnitList()) {
				if (hasLocalizableChildren(subSubUnit)){
					children.add(subSubUnit);
				}
			}
		} 
		else if (parentElement instanceof IGrid){
			// Rows are fetched with the "layout:Row" path, then kept only if they or something
			// below them carries a label.
			List<?> rows = ((IGrid)parentElement).selectElements("layout:Row");
			children.addAll(getLabeledElements(rows));
		} 
		else if (parentElement instanceof IRow){
			IRow row = (IRow)parentElement;
			children.addAll(getLabeledElements(getLabeledElements(row.getCellList())));
		} 
		else if (parentElement instanceof ICell){
			ICell cell = (ICell)parentElement;
			children.addAll(getLabeledElements(cell.getSubPageList()));
			children.addAll(getLabeledElements(cell.getLayoutUnitList()));
			children.addAll(getLabeledElements(cell.getLayoutAttributeList()));
			children.addAll(getLabeledElements(cell.getLayoutFieldList()));
			children.addAll(getLabeledElements(cell.getLayoutLinkList()));
			if (cell.getGrid()!=null){
				children.add(cell.getGrid());
			}
		} 
		else if (parentElement instanceof ISubPage){
			ISubPage page = (ISubPage)parentElement;
			if (page.getGrid()!=null){
				children.add(page.getGrid());
			}
		} 
		else if (parentElement instanceof ILayoutUnit){
			ILayoutUnit layoutUnit = (ILayoutUnit)parentElement;
			children.addAll(getLabeledElements(layoutUnit.getLayoutAttributeList()));
			children.addAll(getLabeledElements(layoutUnit.getLayoutFieldList()));
			children.addAll(getLabeledElements(layoutUnit.getLayoutLinkList()));
		} 
		else if (parentElement instanceof ICustomLocation){
			ICustomLocation cell = (ICustomLocation)parentElement;
			children.addAll(getLabeledElements(cell.getSubPageList()));
			children.addAll(getLabeledElements(cell.getLayoutUnitList()));
			children.addAll(getLabeledElements(cell.getLayoutAttributeList()));
			children.addAll(getLabeledElements(cell.getLayoutFieldList()));
			children.addAll(getLabeledElements(cell.getLayoutLinkList()));
			if (cell.getGrid()!=null){
				children.add(cell.getGrid());
			}
		} 
		else if (parentElement instanceof I18NObjectInfo){
			children.addAll(((I18NObjectInfo)parentElement).getChildren());
		} 
		// This is a separate if, not part of the chain: it adds validation rules to any model
		// element, including ones already handled above, and these always come last.
		if (parentElement instanceof IMFElement){
			children.addAll(((IMFElement)parentElement).selectElements("VRules/*"));
		}
		
		return children.toArray();
	}

	/**
	 * Checks, in this order, for a validation rule, for a sub-unit type that does not ignore i18n,
	 * and then recursively for any nested sub-unit. The first hit returns true, so a deep tree is
	 * walked only when the shallower checks fail. A sub-unit whose type is null counts only
	 * through rules or children.
	 */
	private boolean hasLocalizableChildren(ISubUnit subUnit) {
		if (subUnit.selectSingleElement("VRules/*")!=null){
			return true;
		}
		ISubUnitType type = UnitHelper.getSubUnitType(subUnit);
		if (type!=null && !type.ignoreI18N()){
			return true;
		}
		for (ISubUnit child : subUnit.getSubUnitList()) {
			if (hasLocalizableChildren(child)){
				return true;
			}
		}
		return false;
	}

	private List<Object> getLabeledElements(List<?> elemList) {
		List<Object> children = new ArrayList<Object>();
		for (Object element : elemList) {
			if (!((IWebMLElement)element).valueOf("@label").equals("") || 
					StringUtils.containsAny(((IWebMLElement)element).valueOf("@attribute"), ".(")){
				children.add(element);
			}
			else if (!getLabeledElements(Arrays.asList(getChildren(element))).isEmpty()){
				children.add(element);
			}
		}
		return children;
	}

	private List<Object> getLandmarkOperationUnits(List<?> operationList) {
		List<Object> operations = new ArrayList<Object>();
		for (Object element : operationList) {
			if (element instanceof IOperationGroup) {
				IOperationGroup group = (IOperationGroup) element;
				List<Object> groups = getLandmarkOperationUnits(group.getOperationUnitList());
				if (!groups.isEmpty()) {
					operations.add(group);
				}
			} 
			else if (element instanceof IOperationUnit) {
				IOperationUnit unit = (IOperationUnit) element;
				if (unit.valueOf("@landmark").equals("true")) {
					operations.add(unit);
				}
			}
		}
		return operations;
	}

	/**
	 * I18NObjectInfo nodes store their parent directly. Model elements report their model parent.
	 */
	public Object getParent(Object element) {
		if (element instanceof I18NObjectInfo){
			return ((I18NObjectInfo)element).parent;
		}
		if (element instanceof IMFElement){
			IMFElement parent = ((IMFElement)element).getParentElement();
			// Units sit inside IContentUnits or IOperationUnits containers in the model, but
			// getChildren lists them directly under the page or view. The container is therefore
			// skipped so that the parent matches the tree.
			if (parent instanceof IContentUnits || parent instanceof IOperationUnits){
				return parent.getParentElement();
			}
			return parent;
		}
		return null;
	}

	/**
	 * Builds the whole filtered child array just to test whether it is empty, so this costs as
	 * much as expanding the node.
	 */
	public boolean hasChildren(Object element) {
		if (getChildren(element).length>0){
			return true;
		}
		return false;
	}

	/**
	 * The viewer input itself is not shown. Its filtered children become the top-level nodes.
	 */
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	public void dispose() {

	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

}
