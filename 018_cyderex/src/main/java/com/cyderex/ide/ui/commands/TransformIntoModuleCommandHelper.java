/*
 * Static helpers that turn a set of model elements into a module. They bundle undo and redo
 * operation lists, build paired do and undo operations for attribute changes and child insertion,
 * clone links with their parameters and properties under fresh ids, and rewrite id references in
 * the clones. They also place the module in the diagram, map collector units to sub-unit types,
 * and validate the result, showing bad link-parameter bindings in a tree-table dialog. Cloned
 * links and parameters carry originalLinkId and originalLinkParamId attributes and are recorded in
 * caller-supplied collections so those marks can be cleared later. The clone step must run before
 * replaceIds, which reads originalLinkParamId.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.CreateMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.dialogs.SimpleTreeTableViewer;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.MultiFileProjectChecker;
import com.cyderex.ide.model.MultiFileProjectConverterHelper;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.properties.LinkParameterPropertySection;
import com.cyderex.ide.ui.viewers.WebMLCaseInsensitiveLabelComparator;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;

/**
 * Helper class for {@code TransformIntoModuleCommand}.
 *
 */
public final class TransformIntoModuleCommandHelper {
	
	public static final boolean DEBUG = "".equals("2");
	
	/**
	 * Holds one redo list and one undo list for each of five phases: delete, create, paste into
	 * module, create collector links and post update. The fields are final but the lists are
	 * mutable and filled by the caller.
	 */
	public static class Operations {
		public final List<IMFOperation> redoDeleteOp = new ArrayList<IMFOperation>();
		public final List<IMFOperation> undoDeleteOp = new ArrayList<IMFOperation>();
		public final List<IMFOperation> redoCreateOp = new ArrayList<IMFOperation>();
		public final List<IMFOperation> undoCreateOp = new ArrayList<IMFOperation>();
		public final List<IMFOperation> redoPasteIntoModuleOp = new ArrayList<IMFOperation>();
		public final List<IMFOperation> undoPasteIntoModuleOp = new ArrayList<IMFOperation>();
		public final List<IMFOperation> redoCreateCollectorLinksOp = new ArrayList<IMFOperation>();
		public final List<IMFOperation> undoCreateCollectorLinksOp = new ArrayList<IMFOperation>();
		public final List<IMFOperation> redoPostUpdateOp = new ArrayList<IMFOperation>();
		public final List<IMFOperation> undoPostUpdateOp = new ArrayList<IMFOperation>();
		
		/**
		 * Returns true only when all five undo lists are empty. A single entry in any of them
		 * gives false.
		 */
		public boolean isUndoEmpty() {
			if (this.undoDeleteOp.isEmpty() &&
					this.undoCreateOp.isEmpty() &&
					this.undoCreateCollectorLinksOp.isEmpty() &&
					this.undoPasteIntoModuleOp.isEmpty() &&
					this.undoPostUpdateOp.isEmpty()) {
				return true;
			}
			return false;
		}
		
		/**
		 * Mirrors isUndoEmpty over the five redo lists.
		 */
		public boolean isRedoEmpty() {
			if (this.redoDeleteOp.isEmpty() &&
					this.redoCreateOp.isEmpty() &&
					this.redoCreateCollectorLinksOp.isEmpty() &&
					this.redoPasteIntoModuleOp.isEmpty() &&
					this.redoPostUpdateOp.isEmpty()) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Supplies cell text and icons for the error dialog built in checkResult. Rows are either
	 * links or link parameters, and a cell is matched to a column by comparing the column index
	 * with ColumnType positions.
	 */
	static final class ViewerLabelProvider extends LabelProvider implements ITableLabelProvider {

		/**
		 * Declaration order is the column order, and some widths are derived from earlier
		 * constants. For example, SOURCE_VALUE is 20 / 2 = 10 and TARGET_VARIABLE takes ID's width
		 * of 10. A constant may only refer to constants declared above it.
		 */
		public static enum ColumnType {
			NAME("Name", 40),
			ID("Id", 10),
			SOURCE("Source", 20),
			SOURCE_LINK_PARAMETER("S.LinkParam.", SOURCE.width),
			SOURCE_VALUE("S.Value", SOURCE.width / 2),
			TARGET("Target", SOURCE.width),
			TARGET_PASSING("T.Pass.", SOURCE.width / 2),
			TARGET_KEYWORD("T.Key.", SOURCE.width / 2),
			TARGET_VARIABLE("T.Var.", ID.width),
			;
			
			public final String title;
			public final int width;
			/**
			 * Scans a fresh values() array on every call, so the result equals the ordinal. For
			 * example, NAME is 0, SOURCE is 2, TARGET is 5 and TARGET_VARIABLE is 8.
			 */
			public int getPosition() {
				return ArrayUtils.indexOf(ColumnType.values(), this);
			}
			ColumnType(String title, int width) {
				this.title = title;
				this.width = width;
			}
		}

		/**
		 * NAME and ID apply to any row. The other columns give text only for links and link
		 * parameters, and null leaves a cell empty. SOURCE_VALUE, TARGET_PASSING and
		 * TARGET_KEYWORD never get text here; the last two show icons from getColumnImage instead.
		 */
		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (columnIndex == ColumnType.NAME.getPosition()) {
				return WebMLElementLabelProvider.INSTANCE.getText(element);
			}
			if (columnIndex == ColumnType.ID.getPosition() && element instanceof IMFElement) {
				// ID is shown only for IMFElement rows. For other rows the lookup falls through to
				// the link checks and usually ends in null.
				return ((IMFElement)element).valueOf("@id");
			}
			if (element instanceof IGenericLink) {
				IGenericLink link = (IGenericLink)element;
				if (columnIndex == ColumnType.SOURCE.getPosition()) {
					return WebMLElementLabelProvider.INSTANCE.getText(link.getParentElement());
				}
				if (columnIndex == ColumnType.TARGET.getPosition()) {
					return WebMLElementLabelProvider.INSTANCE.getText(link.getTargetElement());
				}
			} else if (element instanceof ILinkParameter) {
				ILinkParameter linkParameter = (ILinkParameter)element;
				if (columnIndex == ColumnType.SOURCE.getPosition()) {
					return LinkParameterPropertySection.getSourceText(linkParameter);
				}
				if (columnIndex == ColumnType.SOURCE_LINK_PARAMETER.getPosition()) {
					// The attribute holds an id. When it does not resolve, the raw id is returned,
					// so an unresolved reference still shows up in the table.
					String slpValue = linkParameter.valueOf("@sourceLinkParameter");
					IMFElement slp = linkParameter.getElementById(slpValue);
					if (slp == null) { 
						return slpValue;
					}
					return WebMLElementLabelProvider.INSTANCE.getText(slp);
				}
				if (columnIndex == ColumnType.TARGET.getPosition()) {
					return LinkParameterPropertySection.getTargetText(linkParameter);
				}
				if (columnIndex == ColumnType.TARGET_VARIABLE.getPosition()) {
					// Same fallback as the source link parameter column: an unresolved variable id
					// is shown as plain text.
					String tgxVarValue = linkParameter.valueOf("@targetVariable");
					IMFElement tgxVar = linkParameter.getElementById(tgxVarValue);
					if (tgxVar == null) { 
						return tgxVarValue;
					}
					return WebMLElementLabelProvider.INSTANCE.getText(tgxVar);
				}
			}
			return null;
		}

		/**
		 * Icons follow the same row and column rules as getColumnText. Passing and keyword are
		 * shown as icons only when the attribute is exactly "true".
		 */
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == ColumnType.NAME.getPosition()) {
				return WebMLElementLabelProvider.INSTANCE.getImage(element);
			}
			if (element instanceof IGenericLink) {
				IGenericLink link = (IGenericLink)element;
				if (columnIndex == ColumnType.SOURCE.getPosition()) {
					return WebMLElementLabelProvider.INSTANCE.getImage(link.getParentElement());
				}
				if (columnIndex == ColumnType.TARGET.getPosition()) {
					return WebMLElementLabelProvider.INSTANCE.getImage(link.getTargetElement());
				}
			} else if (element instanceof ILinkParameter) {
				ILinkParameter linkParameter = (ILinkParameter)element;
				if (columnIndex == ColumnType.SOURCE_LINK_PARAMETER.getPosition()) {
					// The lookup result, possibly null, goes straight to the label provider.
					IMFElement slp = linkParameter.getElementById(linkParameter.valueOf("@sourceLinkParameter"));
					return WebMLElementLabelProvider.INSTANCE.getImage(slp);
				}
				if (columnIndex == ColumnType.TARGET_PASSING.getPosition()) {
					if ("true".equals(linkParameter.valueOf("@passing"))) { 
						return WebMLImages.get(WebMLImages.Key.LAYOUT_PARAMETER);
					}
					return null;
				}
				if (columnIndex == ColumnType.TARGET_KEYWORD.getPosition()) {
					if ("true".equals(linkParameter.valueOf("@keyword"))) { 
						return WebMLImages.get(WebMLImages.Key.KEY);
					}
					return null;
				}
				if (columnIndex == ColumnType.TARGET_VARIABLE.getPosition()) {
					String tgxVarValue = linkParameter.valueOf("@targetVariable");
					IMFElement tgxVar = linkParameter.getElementById(tgxVarValue);
					return WebMLElementLabelProvider.INSTANCE.getImage(tgxVar);
				}
			}
			return null;
		}
		
	}
	
	/**
	 * Gets {@code Map} of {@code IUnit} with the relative {@code set} of {@code IVariables} to fix.
	 * 
	 * @param parentElement A {@code IWebMLElement} parent element
	 * @param elements A {@code Collection} of {@code IWebMLElements}
	 * @return A {@code Map} of {@code IUnit} with the relative {@code Set} of {@code IVariables} to fix
	 */
	public static Map<IUnit, Set<IVariable>> getVariableToFix(IWebMLElement parentElement, Collection<IWebMLElement> elements) {
		// Groups the variables visible from parentElement by the unit their @unitId names, keeping
		// only units that are among elements or their descendants. For example, if elements hold
		// unit "u1", a variable with unitId "u1" and a parameter lands in the set for u1, while
		// one pointing at "u9" outside the selection is skipped. The result is unmodifiable and is
		// empty when no variables are available.
		Map<IUnit, Set<IVariable>> map = new HashMap<IUnit, Set<IVariable>>();
		Collection<IVariable> vars = WebModelHelper.getAvailableVariables(parentElement);
		if (vars == null || vars.isEmpty()) {
			return Collections.unmodifiableMap(map);
		}
		Set<String> idSet = null;
		
		for (IVariable var : vars) {
			String unitId = var.valueOf("@unitId");
			String parameter = var.valueOf("@parameter");
			// Variables without both a unitId and a parameter never reach the id set.
			if (StringUtils.isBlank(unitId) || StringUtils.isBlank(parameter)) {
				continue;
			}
			// The id set is built lazily on the first variable that passes the blank check, so the
			// tree walk over elements is skipped when no variable qualifies.
			if (idSet == null) {
				idSet = new HashSet<String>();
				for (IMFElement elem : elements) {
					idSet.add(elem.valueOf("@id"));
					for (IMFElement elem2 : elem.selectElements(".//*")) {
						idSet.add(elem2.valueOf("@id"));
					}
				}
				idSet.remove(""); // just in case
			}
			if (!idSet.contains(unitId)) {
				continue;
			}
			// The id is resolved from parentElement. Only IUnit hits are kept; another element
			// type with a matching id is ignored.
			IMFElement obj = parentElement.getElementById(unitId);
			if (obj instanceof IUnit) {
				IUnit unit = (IUnit) obj;
				Set<IVariable> set = map.get(unit);
				if (set == null) {
					set = new HashSet<IVariable>();
					map.put(unit, set);
				}
				set.add(var);
			}
		}
		return Collections.unmodifiableMap(map);
	}
	
	/**
	 * Gets set attribute to change operation.
	 *
	 * @param elem An {@code IMFElement} on which apply the attribute change  
	 * @param attrName A {@code String} attribute name
	 * @param newValue A new {@code String} value
	 * @param targetRootElement A target {@code IWebProject} which is the root element.
	 * @return A {@code Pair<SetAttributeMFOperation, SetAttributeMFOperation>} as set attribute change operation
	 */
	public static Pair<SetAttributeMFOperation, SetAttributeMFOperation> getChangeAttributeOperation(final IMFElement elem,
			final String attrName, final String newValue, final IWebProject targetRootElement) {
		final Pair<SetAttributeMFOperation, SetAttributeMFOperation> res 
			= new Pair<SetAttributeMFOperation, SetAttributeMFOperation>(null, null);
		// The old value is captured when the pair is built, so this must be called before the new
		// value is applied, or the undo would restore the new value.
		String oldValue = elem.valueOf('@' + attrName); 
		if (StringUtils.isEmpty(oldValue)) {
			// An empty old value becomes null, so the undo sets null, the same value this file
			// uses to clear attributes, instead of writing an empty string.
			oldValue = null;
		}
		res.first = new SetAttributeMFOperation(elem, attrName, newValue, targetRootElement);
		res.second = new SetAttributeMFOperation(elem, attrName, oldValue, targetRootElement);
		return res;
	}
	
	/**
	 * Gets create operation (create and delete) 
	 *
	 * @param moduleToAdd An {@code IMFElement} to add to the parent
	 * @param moduleToAddParent A {@code IMFElement} parent
	 * @param targetRootElement A target {@code IWebProject} which is the root element.
	 * @return The create operation (create and delete) as {@code Pair<AddChildMFOperation, DeleteMFOperation>}
	 */
	public static Pair<AddChildMFOperation, DeleteMFOperation> getCreateOperation(final IMFElement moduleToAdd,
			final IMFElement moduleToAddParent, final IWebProject targetRootElement) {
		final Pair<AddChildMFOperation, DeleteMFOperation> res 
			= new Pair<AddChildMFOperation, DeleteMFOperation>(null, null);
		res.first = new AddChildMFOperation(moduleToAdd, moduleToAddParent, null, targetRootElement) {
			
			@Override
			public Object execute(){
				// The insert runs first so the descendants are already attached under rootElem
				// when they are announced.
				Object res = super.execute();
				MFOperationManager opMgr = MFRegistry.getOperationManager(getModelId());
				// notify the new elements
				for (IMFElement e : elem.selectElements(".//*")) {
					opMgr.added(e, rootElem);
				}
				return res;
			}
		};
		// inverse operation: delete the added element
		res.second = new DeleteMFOperation(moduleToAdd, targetRootElement) {
			@Override
			public Object execute(){
				MFOperationManager opMgr = MFRegistry.getOperationManager(getModelId());
				// notify before elements delete
				for (IMFElement e : elem.selectElements(".//*")) {
					opMgr.aboutToDelete(e, rootElem);
				}
				return super.execute();
			}
		};
		return res;
	}
	
	/**
	 * Represents {@code CollectorLinkInfo}.
	 *
	 */
	public static final class CollectorLinkInfo {
		public final IGenericLink link;
		public final String prefixKey;
		public final IMFElement parent;
		String[] oldIds;
		
		public CollectorLinkInfo(IGenericLink link, IMFElement parent, String prefixKey) {
			this(link, null, parent, prefixKey);
		}
		public CollectorLinkInfo(IGenericLink link, String[] oldIds, IMFElement parent, String prefixKey) {
			this.link = link;
			this.setOldIds(oldIds);
			this.parent = parent;
			this.prefixKey = prefixKey;
		}
		public String[] getOldIds() {
			return oldIds;
		}
		public void setOldIds(String[] oldIds) {
			this.oldIds = oldIds;
		}
	}
	
	/**
	 * Clones all attributes
	 *
	 * @param srcElem A source {@code IMFElement}
	 * @param tgxElem A target {@code IMFElement}
	 */
	public static void cloneAllAttributes(IMFElement srcElem, IMFElement tgxElem) {
		// Copies each attribute named by the source's clipboard handler. Empty source values are
		// skipped, so the target keeps whatever it already had for them, and attributes the
		// handler does not list are never copied. The cast fails with ClassCastException if the
		// handler is of another type.
		AbstractWebMLElementClipboardHandler handler = (AbstractWebMLElementClipboardHandler) srcElem.getClipboardHandler();
		for (String attrName : handler.getAttributeNamesToCopy()) {
			String value = srcElem.valueOf('@' + attrName);
			if (!StringUtils.isEmpty(value)) {
				((MFElement)tgxElem).setAttribute(attrName, value);
			}
		}
	}
	
	/**
	 * Creates new link parameter
	 *
	 * @param modelId A {@code String} model id 
	 * @param idProvider A {@code IMFIdProvider} id provider
	 * @param parentId A {@code String} parent id
	 * @return A new {@code ILinkParameter}
	 */
	public static ILinkParameter createLinkParameter(String modelId, IMFIdProvider idProvider, String parentId) {
		// Creates an empty link parameter with the first free id under parentId. It is not
		// attached anywhere, so the caller must add it to a link.
		final Class<? extends IMFElement> publicType = ILinkParameter.class;
		ILinkParameter newLinkParameter = (ILinkParameter) new CreateMFOperation(publicType, modelId).execute();
		((MFElement)newLinkParameter).setAttribute("id", idProvider.getFirstFreeId(parentId, publicType, null, true).first);
		return newLinkParameter;
	}
	
	/**
	 * Clones {@code ILinkParameter}.
	 *
	 * @param linkParam A {@code ILinkParameter} to clone
	 * @param modelId A {@code String} model id
	 * @param idProvider A {@code IMFIdProvider} id provider
	 * @param linkParametersToCleanOriginalLinkParamId A {@code Map<String, ILinkParameter>} link parameters to clean original link parameter id
	 * @param parentId A {@code String} parent id
	 * @return A new {@code ILinkParameter}
	 */
	public static ILinkParameter cloneLinkParameter(ILinkParameter linkParam, String modelId, IMFIdProvider idProvider, 
			Map<String, ILinkParameter> linkParametersToCleanOriginalLinkParamId,
			String parentId) {
		final Class<? extends IMFElement> publicType = linkParam.getPublicType();
		// Creates a parameter of the same public type and gives it a fresh id scoped to parentId.
		// It records the source id as originalLinkParamId, which replaceIds later reads for
		// chained collectors, then copies the attributes.
		ILinkParameter newLinkParam = (ILinkParameter) new CreateMFOperation(publicType, modelId).execute();
		String newLinkParamId = idProvider.getFirstFreeId(parentId, publicType, null, true).first;
		((MFElement)newLinkParam).setAttribute("id", newLinkParamId);
		((MFElement)newLinkParam).setAttribute("originalLinkParamId", linkParam.valueOf("@id"));
		// Keyed by the new id so the caller can later find every clone that still carries
		// originalLinkParamId.
		linkParametersToCleanOriginalLinkParamId.put(newLinkParamId, newLinkParam);
		
		cloneAllAttributes(linkParam, newLinkParam);
		return newLinkParam;
	}
	
	/**
	 * Clones {@code IProperty}.
	 *
	 * @param oldProperty The {@code IProperty} to clone
	 * @param modelId A {@code String} model id
	 * @param idProvider A {@code IMFIdProvider} id provider
	 * @param parentId A {@code String} parent id
	 * @return A new {@code IProperty}
	 */
	public static IProperty cloneProperty(IProperty oldProperty, String modelId, IMFIdProvider idProvider,
			String parentId) {
		final Class<? extends IMFElement> publicType = oldProperty.getPublicType();
		// Works like cloneLinkParameter, but records no original id and does not register the
		// clone anywhere.
		IProperty newProperty = (IProperty) new CreateMFOperation(publicType, modelId).execute();
		String newLinkParamId = idProvider.getFirstFreeId(parentId, publicType, null, true).first;
		((MFElement)newProperty).setAttribute("id", newLinkParamId);
		cloneAllAttributes(oldProperty, newProperty);

		return newProperty;
	}
	
	/**
	 * Clones {@code IGenericLink}.
	 *
	 * @param link A {@code IGenericLink} to clone
	 * @param publicType The public {@code IMFElement}'s {@code Class<? extends IMFElement>}
	 * @param modelId A {@code String} model id
	 * @param idProvider A {@code IMFIdProvider} id provider
	 * @param linksToCleanOriginalLinkId A {@code Set<IGenericLink> linksToCleanOriginalLinkId}
	 * @param linkParametersToCleanOriginalLinkParamId A {@code Map<String, ILinkParameter> linkParametersToCleanOriginalLinkParamId}
	 * @param helper A {@code TransformIntoModuleCouplingHelper}
	 * @param parentId A {@code String} parent id
	 * @return A new {@code IGenericLink}
	 */
	public static IGenericLink cloneLink(IGenericLink link, Class<? extends IMFElement> publicType,
			String modelId, IMFIdProvider idProvider,
			Set<IGenericLink> linksToCleanOriginalLinkId,
			Map<String, ILinkParameter> linkParametersToCleanOriginalLinkParamId,
			TransformIntoModuleCouplingHelper helper, String parentId) {
		// Builds a detached copy of a link with a fresh id under parentId. It copies the
		// attributes, then brings parameters over in one of two ways: plain links clone each
		// parameter under the new link's id, while automatically coupled links get expanded
		// parameters from the coupling helper. Properties are cloned last. The new link is added
		// to linksToCleanOriginalLinkId.
		IGenericLink newLink = (IGenericLink)new CreateMFOperation(publicType, modelId).execute();
		((MFElement)newLink).setAttribute("id", idProvider.getFirstFreeId(parentId, publicType, null, true).first);
		cloneAllAttributes(link, newLink);
		((MFElement)newLink).setAttribute("automaticCoupling", null); // reset automaticCoupling attribute
		((MFElement)newLink).setAttribute("gr:bendpoints", null); // not support bendpoints
		
		Set<ILinkParameter> newLinkParameters = new HashSet<ILinkParameter>();
		// The check reads the source link, because the clone's automaticCoupling was cleared just
		// above.
		if (!"true".equals(link.valueOf("@automaticCoupling"))) {
			// clone link parameters
			for (ILinkParameter linkParam : link.getLinkParameterList()) {
				ILinkParameter newLinkParam = cloneLinkParameter(linkParam, modelId, idProvider,
						linkParametersToCleanOriginalLinkParamId, newLink.valueOf("@id"));
				newLinkParameters.add(newLinkParam);
			}
		} else {
			// migrate bindings if this link is an automatic link
			newLinkParameters = helper.getExpandedLinkParameters(newLink.valueOf("@id"), link, modelId, idProvider);
		}
		// The helper's result may be null; in that case the clone gets no parameters.
		if (newLinkParameters != null) {
			for (ILinkParameter newLinkParam : newLinkParameters) {
				((MFElement)newLink).addChild(newLinkParam, null);
			}
		}
		// remember the original link
		((MFElement)newLink).setAttribute("originalLinkId", link.valueOf("@id"));
		
		// OK and KO link clones lose their type attribute, but only when they have one.
		if ((newLink instanceof IOKLink || newLink instanceof IKOLink) &&
				!Strings.isNullOrEmpty(newLink.valueOf("@type"))) {
			((MFElement)newLink).setAttribute("type", null);
		}
		linksToCleanOriginalLinkId.add(newLink);
		
		// clone the link properties
		for (IProperty oldProperty : link.getPropertyList()) {
			IProperty newProperty = cloneProperty(oldProperty, modelId, idProvider, newLink.valueOf("@id"));
			((MFElement)newLink).addChild(newProperty, null);
		}
		return newLink;
	}
	
	/**
	 * Creates new {@code IGenericLink}.
	 *
	 * @param publicType A public {@code IMFElement} type
	 * @param modelId A {@code String} model id
	 * @param idProvider A {@code IMFIdProvider} id provider
	 * @param parentId A {@code String} parent id
	 * @return A new {@code IGenericLink}
	 */
	public static IGenericLink createLink(Class<? extends IMFElement> publicType, 
			String modelId, IMFIdProvider idProvider,
			String parentId) {
		// Creates a bare link of the given type with a free id, with no other attributes,
		// parameters or parent.
		IGenericLink newLink = (IGenericLink)new CreateMFOperation(publicType, modelId).execute();
		((MFElement)newLink).setAttribute("id", idProvider.getFirstFreeId(parentId, publicType, null, true).first);
		return newLink;
	}

	/**
	 * Replace ids 
	 * 
	 * @param link A {@code IGenericLink} 
	 * @param oldIds A {@code String[]} of old ids
	 * @param paramName2subUnitId A map of prefixed parameter key -> sub-unit id
	 * @param replaceTargetLinkParameter whether the link parameter target is the real one to keep
	 * @param prefixKey A {@code String} prefix key
	 * @param oldId2newId A map of old -> new id
	 */
	public static void replaceIds(IGenericLink link, String[] oldIds, 
			Map<String, String> paramName2subUnitId, boolean replaceTargetLinkParameter,
			String prefixKey, Map<String, String> oldId2newId
			) {
		//A replacement item looks like: prefixKey/oldId -> newId
		if (StringUtils.isBlank(prefixKey)) {
			// A non-blank prefix gets a trailing '/'. For example, prefixKey "c1" with parameter
			// name "x" gives the lookup key "c1/x".
			prefixKey = "";
		} else {
			prefixKey = prefixKey + '/';
		}
		
		// On the link itself, only id-reference attributes with a value are remapped through
		// oldId2newId. These are set even when the value is unchanged, unlike the parameter loop
		// below.
		for (IClipboardAttributeDescriptor attrDescr : ((AbstractWebMLElementClipboardHandler)link.getClipboardHandler()).getAttributesToCopy()) {
			String attrName = attrDescr.getAttributeName();
			String oldValue = link.valueOf('@' + attrName);
			if (!StringUtils.isEmpty(oldValue) && attrDescr.isIdRefsType()) {
				String newValue = MFAbstractClipboardContext.computeNewValue(oldValue,
						ClipboardContext.GENERIC_IDREF_SEPERATORS,
						oldId2newId);
				((MFElement)link).setAttribute(attrName, newValue);
			}
		}
		
		// manage mapping for link parameter binding
		for (ILinkParameter linkParam : link.getLinkParameterList()) {
			// replace id references if any
			for (IClipboardAttributeDescriptor attrDescr : ((AbstractWebMLElementClipboardHandler)linkParam.getClipboardHandler()).getAttributesToCopy()) {
				String attrName = attrDescr.getAttributeName();
				String oldValue = linkParam.valueOf('@' + attrName);
				// Each id-reference attribute of a parameter is remapped, but written back only
				// when the mapping changed it.
				if (!StringUtils.isEmpty(oldValue) && 
						attrDescr.isIdRefsType() ) {
					String newValue = MFAbstractClipboardContext.computeNewValue(oldValue,
							ClipboardContext.GENERIC_IDREF_SEPERATORS,
							oldId2newId);
					if (!newValue.equals(oldValue)) {
						((MFElement)linkParam).setAttribute(attrName, newValue);
					}
				}
			}
			String attr1 = "";
			String attr2 = "";
			//if the first collector is the target is the sub-unit type
			//(this means that the attr1 will be the real target 
			//and the attr2 will be replaced with the first collector id)
			if (replaceTargetLinkParameter) {		
				attr1 = "target";
				attr2 = "source";
			} else {
				attr1 = "source";
				attr2 = "target";
			}
			String oldValue1 = linkParam.valueOf('@' + attr1);
			// store the name of the target sub-unit for the current link parameter
			String newValue1 = MFAbstractClipboardContext.computeNewValue(oldValue1, '.',
					oldId2newId, oldIds, false);
			if (!newValue1.equals(oldValue1)) {
				((MFElement)linkParam).setAttribute(attr1, newValue1);
			}
			String oldValue2 = linkParam.valueOf('@' + attr2);
			// The lookup uses attr1's value from before the rewrite. If that misses, it tries the
			// parameter's originalLinkParamId, and otherwise keeps the current value. For example,
			// with prefix "c1/", an old source "x" and a map {"c1/x" -> "su3"}, the target becomes
			// "su3".
			String newValue2 = StringUtils.defaultIfEmpty(paramName2subUnitId.get(prefixKey + oldValue1), 
						// for chained collectors
						StringUtils.defaultIfEmpty(
								paramName2subUnitId.get(prefixKey + linkParam.valueOf("@originalLinkParamId")),
								oldValue2));
			if (!newValue2.equals(oldValue2)) {
				((MFElement)linkParam).setAttribute(attr2, newValue2);
				// Once a non-blank binding is set on one side, the alternative forms of that side
				// are cleared. This keeps the one-source and one-target rule that checkResult
				// enforces.
				if (!StringUtils.isBlank(newValue2)) {
					if (replaceTargetLinkParameter) { 
						((MFElement)linkParam).setAttribute("sourceLinkParameter", null);
						((MFElement)linkParam).setAttribute("sourceValue", null);
						((MFElement)linkParam).setAttribute("blank", null);
					} else {
						((MFElement)linkParam).setAttribute("passing", null);
						((MFElement)linkParam).setAttribute("keyword", null);
						((MFElement)linkParam).setAttribute("targetVariable", null);
					}
				}
			}
		}
	}
	
	/**
	 * Computes module location
	 *
	 * @param element A {@link IMFElement}
	 * @param multiEditor A {@link MFMultiEditor}
	 * @return The computed module location
	 */
	public static final Point computeModuleLocation(IMFElement element, final MFMultiEditor multiEditor) {
		// Places the new module below the element's direct children as drawn in its diagram. Each
		// child with a figure contributes its left x and its bottom (gr:y plus figure height); the
		// result takes the smallest x and the largest bottom, plus 50. For example, children at
		// (100,40) height 60 and (30,200) height 20 give (30,220) and then (30,270).
		Point moduleLocation = null;
		if (element.getRootElement() != null) {
			// Activates the editor for the element's root diagram to reach its edit-part registry,
			// so the current editor changes as a side effect.
			Map<?, ?> editPartReg = multiEditor.activateEditor(
					multiEditor.getEditor(element.selectSingleElement(element.getRootXPath())))
				.getAdapter(EditPartViewer.class)
				.getEditPartRegistry();
			for (IMFElement m : element.selectElements("*")) {
				Object obj = editPartReg.get(m);
				if (obj instanceof GraphicalEditPart) {
					GraphicalEditPart gep = (GraphicalEditPart) obj;
					IFigure fig = gep.getFigure();
					if (fig != null) {
						int x = 0, y = 0;
						// The float is truncated, so "12.7" becomes 12. A missing or unparseable
						// value leaves 0.
						try {  x = (int)Float.parseFloat(m.valueOf("@gr:x")); } catch(Throwable ex) {}
						try {  y = (int)Float.parseFloat(m.valueOf("@gr:y")); } catch(Throwable ex) {}
						y += fig.getSize().height;
						if (moduleLocation == null) {
							moduleLocation = new Point(x, y);
						} else {
							moduleLocation.x = Math.min(moduleLocation.x, x);
							moduleLocation.y = Math.max(moduleLocation.y, y);
						}
					}
				}
			}
		}
		// With no root or no drawn child the result is (0,0), and no padding is added.
		if (moduleLocation == null) {
			moduleLocation = new Point(0, 0);
		} else {
			moduleLocation.y += 50; // final padding
		}
		return moduleLocation;
	}
	
	/**
	 * Gets {@code ISubUnitType} by the specified collector unit.
	 * 
	 * @param collectorUnit An {@code IUnit} collector unit
	 * @return The {@code ISubUnitType} 
	 */
	public static final ISubUnitType getSubUnitType(IUnit collectorUnit) {
		// Maps each of the four collector unit types to its sub-unit type by equality. Any other
		// unit type, including null, yields null.
		IUnitType unitType = UnitHelper.getUnitType(collectorUnit);
		if (AddInputCollectorUnitCommand.UNIT_TYPE.equals(unitType)) {
			return AddInputCollectorUnitCommand.SUBUNIT_TYPE;
		} 
		if (AddOutputCollectorUnitCommand.UNIT_TYPE.equals(unitType)) {
			return AddOutputCollectorUnitCommand.SUBUNIT_TYPE;
		}
		if (AddOKCollectorUnitCommand.UNIT_TYPE.equals(unitType)) {
			return AddOKCollectorUnitCommand.SUBUNIT_TYPE;
		}
		if (AddKOCollectorUnitCommand.UNIT_TYPE.equals(unitType)) {
			return AddKOCollectorUnitCommand.SUBUNIT_TYPE;
		}
		return null;
	}	
	
	/**
	 * Checks the result on transform into module process
	 * 
	 * @param moduleInstanceUnit A {@link IUnit} module instance
	 * @param module A {@link IMFElement} module
	 * @param projectDir A {@code String} project directory
	 */
	@SuppressWarnings("unchecked")
	public static void checkResult(IUnit moduleInstanceUnit, IMFElement module, String projectDir) {
		// Gathers the links into and out of both the module instance unit and the module, plus
		// every link nested in the module. For each link that has parameters, it checks every
		// binding against the link's input/output description and collects errors per parameter.
		// If any are found, it opens a dialog listing them. A link may be gathered more than once,
		// but the error sets remove duplicate messages.
		try {
			final Map<Object, Collection<Object>> errorMap = new HashMap<Object, Collection<Object>>();
			final List<IMFElement> links = new ArrayList<IMFElement>();
			Pair<List<IMFElement>, List<IMFElement>> p = getLinksFor(moduleInstanceUnit);
			links.addAll(p.first);
			links.addAll(p.second);
			p = getLinksFor(module);
			links.addAll(p.first);
			links.addAll(p.second);
			links.addAll(module.selectElements(".//*[self::Link|self::OKLink|self::KOLink]"));
			for (IMFElement elem : links) {
				IGenericLink link = (IGenericLink) elem;
				final List<ILinkParameter> linkParameters = link.getLinkParameterList();
				if (linkParameters.isEmpty()) {
					continue;
				}
				// A failure on one link is printed and only skips that link; the outer catch
				// swallows anything else.
				try {
					// The query runs on a copy of the link's input/output description.
					final Element inputOutput = LinkHelper.getLinkInputOutput(link, projectDir).createCopy();
					final Set<String> availableInput = new HashSet<String>();
					// Only parameters without hideCoupling="true" count. A parameter with no name
					// yields "", which is removed afterwards.
					for (Element param : new ArrayList<Element>(inputOutput.selectNodes(
							"InputParameters/InputParameter[string(@hideCoupling) != 'true']"))) {
						availableInput.add(param.attributeValue("name", ""));
					}
					availableInput.remove("");
					final Set<String> availableOutput = new HashSet<String>();
					for (Element param : new ArrayList<Element>(inputOutput.selectNodes(
							"OutputParameters/OutputParameter[string(@hideCoupling) != 'true']"))) {
						availableOutput.add(param.attributeValue("name", ""));
					}
					availableOutput.remove("");
					for (ILinkParameter linkParam : linkParameters) {
						String source = linkParam.valueOf("@source");
						boolean sourceValueBlank = "true".equals(linkParam.valueOf("@blank"));
						// sourceValue is null when the attribute is empty and blank is not "true",
						// but "" when blank is "true". A blank flag therefore counts as a source
						// value in the combination check.
						String sourceValue = StringUtils.defaultIfEmpty(linkParam.valueOf("@sourceValue"), 
								sourceValueBlank ? "" : null);
						String sourceLinkParameterId = linkParam.valueOf("@sourceLinkParameter");
						String target = linkParam.valueOf("@target");
						boolean sourceValuePassing = "true".equals(linkParam.valueOf("@passing"));
						boolean sourceValueKeyword = "true".equals(linkParam.valueOf("@keyword"));
						String targetVariable = linkParam.valueOf("@targetVariable");
						// A referenced source link parameter must resolve and must sit under the
						// same top-level view, the ancestor whose parent is WebModel. Views are
						// compared by identity.
						if (!StringUtils.isBlank(sourceLinkParameterId)) {
							IMFElement sourceLinkParameter = linkParam.getElementById(sourceLinkParameterId);
							if (sourceLinkParameter == null) {
								// invalid or missing link:parameter
								fillErrorMap(linkParam, "SourceLinkParameter not found", errorMap);
							} else {
								// get view = "ancestor::*[parent::WebModel]"
								IMFElement view1 = linkParam.selectSingleElement("ancestor::*[parent::WebModel]");
								IMFElement view2 = sourceLinkParameter.selectSingleElement("ancestor::*[parent::WebModel]");
								if (view1 != view2) {
									String view1id = view1 != null ? view1.valueOf("@id") : "?";
									String view2id = view2 != null ? view2.valueOf("@id") : "?";
									fillErrorMap(linkParam, "SourceLinkParameter belong to different view '" + view2id + "' instead of '" + view1id + "'", errorMap);
								}
							}
						}
						// A source must name a visible output parameter, and a target must name a
						// visible input parameter.
						if (!StringUtils.isBlank(source) && 
								!availableOutput.contains(source)) {
							// invalid or missing source
							fillErrorMap(linkParam, "invalid source", errorMap);
						}
						if (!StringUtils.isBlank(target) && 
								!availableInput.contains(target)) {
							// invalid or missing target
							fillErrorMap(linkParam, "invalid target", errorMap);
						}
						if (!StringUtils.isBlank(targetVariable)) {
							Set<String> varIds = new HashSet<String>();
							// The variable must be one of those available at the link's target
							// element, matched by id.
							for (IVariable var : WebModelHelper.getAvailableVariables(link.getTargetElement(), true)) {
								varIds.add(var.valueOf("@id"));
							}
							if (!varIds.contains(targetVariable)) {
								fillErrorMap(linkParam, "invalid target variable", errorMap);
							}
						}
						// Counts how many source forms and how many target forms are set; more
						// than one of either is an error. For example, source "x" together with
						// sourceValue "5" gives srcEval 2. tgxEval also counts keyword, although
						// the message does not mention it.
						final boolean[] srcFlags = new boolean[] {!StringUtils.isBlank(source) , !StringUtils.isBlank(sourceLinkParameterId), sourceValue != null};
						final boolean[] tgxFlags = new boolean[] {!StringUtils.isBlank(target), sourceValuePassing, sourceValueKeyword, !StringUtils.isBlank(targetVariable)};
						final int srcEval = (srcFlags[0] ? 1 : 0) + (srcFlags[1] ? 1 : 0) + (srcFlags[2] ? 1 : 0);
						final int tgxEval = (tgxFlags[0] ? 1 : 0) + (tgxFlags[1] ? 1 : 0) + (tgxFlags[2] ? 1 : 0) + (tgxFlags[3] ? 1 : 0);
						if (srcEval > 1) {
							// invalid combination
							fillErrorMap(linkParam, "invalid source combination (source XOR sourceLinkParameter XOR sourceValue)", errorMap);
						}
						if (tgxEval > 1) {
							// invalid combination
							fillErrorMap(linkParam, "invalid target combination (target XOR passing XOR targetVariable)", errorMap);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			// No errors means no dialog.
			if (errorMap.isEmpty()) {
				return;
			}
			// open dialog
			new Dialog(Workbenches.getActiveShell()) {
				protected void configureShell(Shell newShell) {
					super.configureShell(newShell);
					newShell.setText("Error");
				}
				public void create() {
					// The style is set before super.create(), because it is read when the shell is
					// built.
					setShellStyle(SWT.MAX | SWT.MIN | SWT.TITLE | SWT.RESIZE);
					super.create();
					Shell newShell = getShell();
					int width = Math.min(
						newShell.getSize().x,
						newShell.getSize().x);
					// Resizes the shell to a square whose side is its created width.
					newShell.setSize(width, width);
					Rectangle bounds = getParentShell().getBounds();
					// The offset uses only the parent shell's width and height.
					newShell.setLocation(
						(bounds.width - width) / 2,
						(bounds.height - width) / 2);
				}
				protected Control createDialogArea(Composite parent) {
					Composite composite = (Composite)super.createDialogArea(parent);
					// The viewer gets the erroneous links as roots, plus errorMap, which maps each
					// link to its faulty parameters and each parameter to its messages.
					final SimpleTreeTableViewer viewer = new SimpleTreeTableViewer(
						composite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
					List<IGenericLink> links = new ArrayList<IGenericLink>();
					for (Object obj : errorMap.keySet()) {
						if (obj instanceof IGenericLink) {
							links.add((IGenericLink) obj);
						}
					}
					// One column per ColumnType in declaration order, so titles and widths line up
					// with the positions ViewerLabelProvider compares against.
					ViewerLabelProvider.ColumnType[] columnTypes = ViewerLabelProvider.ColumnType.values();
					@SuppressWarnings("unchecked")
					Pair<String, Integer>[] columnTypePairs = new Pair[columnTypes.length];
					for (int i = 0; i < columnTypePairs.length; i++) {
						ViewerLabelProvider.ColumnType columnType = columnTypes[i];
						columnTypePairs[i] = new Pair<String, Integer>(columnType.title, columnType.width);
					}
					viewer.init(columnTypePairs, links, errorMap, WebMLCaseInsensitiveLabelComparator.INSTANCE, new ViewerLabelProvider(), true);
					viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
					viewer.addDoubleClickListener(new IDoubleClickListener() {
						
						@Override
						public void doubleClick(DoubleClickEvent event) {
							// A row that is not a model element, such as a message, is replaced by
							// its parent, so double-clicking a message goes to its parameter. The
							// target is opened in the active editor's project file, and failures
							// are logged.
							Object obj = ((IStructuredSelection) event.getSelection()).getFirstElement();
							SimpleTreeTableViewer.ViewerContentProvider viewerContentProvider = viewer.getViewerContentProvider();
							if (!(obj instanceof IWebMLElement) && viewerContentProvider != null) {
								obj = viewerContentProvider.getParent(obj);
							}
							if (obj instanceof IWebMLElement) {
								try {
									IWebMLElement elem = (IWebMLElement) obj;
									IEditorPart editor = Workbenches.getActiveWindow()
											.getActivePage().getActiveEditor();
									IEditorInput editorInput = editor.getEditorInput();
									if (editorInput instanceof IFileEditorInput) {
										IFile projectFile = ((IFileEditorInput)editorInput).getFile();
										final String graphEditorPath 
											= WebModelHelper.getTopLevelWebView(elem).getXPath();
										final String graphEditorInputPath = elem.getRootXPath();
										MFMultiEditor.gotoOpeningEditor(
											projectFile, 
											WebProjectEditor.class.getName(),
											elem.getXPath(), 
											graphEditorPath,
											graphEditorInputPath, 
											true);
									}
								} catch (Throwable e) {
									WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
								}
							}
						}
					});
					applyDialogFont(composite);
					return composite;
				}
			}.open();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a two-level map. The parameter's parent link maps to its faulty parameters, and each
	 * parameter maps to its messages, with sets removing duplicates. The parent must be an
	 * IGenericLink or the cast fails.
	 */
	private static final void fillErrorMap(ILinkParameter linkParameter, String msg, Map<Object, 
			Collection<Object>> errorMap) {
		IGenericLink link = (IGenericLink) linkParameter.getParentElement();
		Collection<Object> set = errorMap.get(link);
		if (set == null) {
			set = new HashSet<Object>();
			errorMap.put(link, set);
		}
		set.add(linkParameter);
		set = errorMap.get(linkParameter);
		if (set == null) {
			set = new HashSet<Object>();
			errorMap.put(linkParameter, set);
		}
		set.add(msg);
	}
	
	/**
	 * Incoming links come from three XPath keys looked up by the element's id. Outgoing links are
	 * the element's direct Link, OKLink and KOLink children. The id is inserted between single
	 * quotes in the key expression.
	 */
	private static Pair<List<IMFElement>, List<IMFElement>> getLinksFor(IMFElement elem) {
		final String elemId = elem.valueOf("@id");
		List<IMFElement> incomingLinks = new ArrayList<IMFElement>();
		incomingLinks.addAll(elem.selectElements("key('incomingLinks','" + elemId + "')"));
		incomingLinks.addAll(elem.selectElements("key('incomingOKLinks','" + elemId + "')"));
		incomingLinks.addAll(elem.selectElements("key('incomingKOLinks','" + elemId + "')"));
		List<IMFElement> outgoingLinks = new ArrayList<IMFElement>();
		outgoingLinks.addAll(elem.selectElements("*[self::Link|self::OKLink|self::KOLink]"));
		return new Pair<List<IMFElement>, List<IMFElement>>(incomingLinks, outgoingLinks);
	}

	/**
	 * Fixes syntax ids
	 * 
	 * @param module A {@link IMFElement} module
	 * @param moduleInstanceUnit A {@link IMFElement} module instance
	 */
	@SuppressWarnings("unchecked")
	public static final void fixSyntaxIds(IMFElement module, IMFElement moduleInstanceUnit) {
		// Runs the converter's id fix on the module within its project. It then checks the module,
		// the instance unit and the parents of links into the instance unit, printing any result.
		// Unlike checkResult, any failure is rethrown wrapped in RuntimeException.
		try {
			IProject project = MFPlugin.getDefault().getFile(module.getRootElement()).getProject();
			MultiFileProjectConverterHelper.fixSyntaxId(module, project, false, false, null);
			final Set<IWebMLElement> elemsToCheck = new HashSet<IWebMLElement>();
			final String elemId = moduleInstanceUnit.valueOf("@id");
			final List<IMFElement> incomingLinks = new ArrayList<IMFElement>();
			incomingLinks.addAll(moduleInstanceUnit.selectElements("key('incomingLinks','" + elemId + "')"));
			incomingLinks.addAll(moduleInstanceUnit.selectElements("key('incomingOKLinks','" + elemId + "')"));
			incomingLinks.addAll(moduleInstanceUnit.selectElements("key('incomingKOLinks','" + elemId + "')"));
			for (final IMFElement incLink : incomingLinks) {
				// The parent of each incoming link is the element it leaves from, and the set
				// counts each such element once.
				elemsToCheck.add((IWebMLElement) incLink.getParentElement());
			}
			elemsToCheck.add((IWebMLElement) module);
			elemsToCheck.add((IWebMLElement) moduleInstanceUnit);
			final List<IWebMLElement> elems = new ArrayList<IWebMLElement>(elemsToCheck);
			// Sorting by label gives the check output a repeatable order.
			Collections.sort(elems, WebMLCaseInsensitiveLabelComparator.INSTANCE);
			for (IWebMLElement elemToCheck : elems) {
				MultiFileProjectChecker.CheckInfo checkInfo = MultiFileProjectChecker.checkSyntaxId(elemToCheck);
				if (checkInfo != null) {
					checkInfo.printOutResult();
				}
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
}
