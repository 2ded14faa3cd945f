/*
 * Turns a sub unit into newElement and rewrites every reference to the old element.
 * internalExecute scans the ancestor unit and its layout units for attributes whose id lists
 * contain the old sub unit id, and queues paired redo and undo set-attribute operations. It does
 * the same for layout fields, for link parameters on the ancestor unit's incoming and outgoing
 * links, and for variables bound to the ancestor unit on the top-level page. Attach operations run
 * before the link and variable scans, and the queued reference operations run last, before finish.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.core.operations.WRClipboardContext;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAbstractVRuleElement;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitPropertyHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public final class ConvertSubUnitCommand extends AbstractConvertUnitCommand {

	public ConvertSubUnitCommand(UnitConverterContext ctx,
			IMFElement newElement, String label) {
		super(ctx, newElement, label);
	}

	/**
	 * Order matters: reference pairs are collected from the old model, then attach runs, then link
	 * and variable parameters are examined, and the queued reference changes are applied last.
	 */
	protected void internalExecute(Operations operations, MFUpdater updater) {
		String newElementId = this.newElement.valueOf("@id");
		String oldElementId = this.ctx.oldElement.valueOf("@id");
		IUnit ancestorUnit = UnitHelper
				.getAncestorUnit((ISubUnit) ctx.oldElement);
		String ancestorUnitId = ancestorUnit.valueOf("@id");

		// Fix other elem id/ref
		Set<Pair<IMFElement, String>> elemIdRefAttrNameSet = new HashSet<Pair<IMFElement, String>>();
		fillElemIdRefAttrNameSet(ancestorUnit, elemIdRefAttrNameSet,
				(ISubUnit) ctx.oldElement);
		for (IMFElement layoutUnit : this.ctx.oldElement
				.selectElements("key('layoutUnits', '" + ancestorUnitId + "')")) {
			fillElemIdRefAttrNameSet(layoutUnit, elemIdRefAttrNameSet,
					(ISubUnit) ctx.oldElement);
		}
		IAbstractPage topLevelPage = WebModelHelper
				.getTopLevelAbstractPage(ctx.oldElement);
		// Without a top-level page, no variables are examined.
		List<IMFElement> variables = topLevelPage != null ? topLevelPage
				.selectElements("Variable[@unitId = '"
						+ ancestorUnitId + "']") : new ArrayList<IMFElement>();

		// Create attach operations and fix other elem id/ref
		createAttachOperations(operations);
		for (Pair<IMFElement, String> p : elemIdRefAttrNameSet) {
			IMFElement node = p.first;
			String attrName = p.second;
			String oldValue = node
					.valueOf(new StringBuilder().append('@')
							.append(attrName).toString());
			// The old value is passed with a space separator, the old-to-new id map and the old
			// sub unit id to the shared clipboard value computation.
			String newValue = MFAbstractClipboardContext.computeNewValue(
					oldValue, ' ', this.ctx.oldId2newIdMap,
					new String[] { oldElementId }, true);
			// Unchanged values queue nothing, and every change adds a redo and an undo operation
			// together, so the two lists stay paired.
			if (!oldValue.equals(newValue)) {
				operations.redoAdjustExtIdRefOp
				.add(new SetAttributeMFOperation(node, attrName, newValue,
								ctx.rootElement));
				operations.undoAdjustExtIdRefOp
				.add(new SetAttributeMFOperation(node, attrName, oldValue,
								ctx.rootElement));
			}
		}

		// Fix layout
		List<IMFElement> layoutFields = this.ctx.oldElement
				.selectElements("key('layoutFields', '" + oldElementId + "')");
		// Each layout field keyed to the old id gets its "field" attribute pointed at the new id,
		// and undo points it back.
		for (IMFElement layoutField : layoutFields) {
			operations.redoAdjustExtIdRefOp.add(new SetAttributeMFOperation(
					layoutField, "field",
					newElementId, ctx.rootElement));
			operations.undoAdjustExtIdRefOp.add(new SetAttributeMFOperation(
					layoutField, "field",
					oldElementId, ctx.rootElement));
		}

		// Execute attach
		executeOperations(operations.redoAttachOp);

		// Fix link parameter
		IParameterConversionHelper parameterConversionHelper = new ParameterConversionHelper(
				ancestorUnit, newElementId);
		List<LinkParameterIdRefConversion> idRefFixLinks = new ArrayList<LinkParameterIdRefConversion>();
		// The three incoming link lists are merged into a set, so a link found in more than one
		// list is handled once; true marks these links as incoming.
		for (IGenericLink link : new HashSet<IGenericLink>(CollectionUtils
				.union(ancestorUnit.getIncomingLinkList(), CollectionUtils
						.union(ancestorUnit.getIncomingOKLinkList(),
								ancestorUnit.getIncomingKOLinkList())))) {
			fillLinkParameterIdRefToFix(parameterConversionHelper, true,
					this.ctx, link, idRefFixLinks, null);
		}
		// Same merge for outgoing links, passed with false.
		for (IGenericLink link : new HashSet<IGenericLink>(CollectionUtils
				.union(ancestorUnit.getOutgoingLinkList(), CollectionUtils
						.union(ancestorUnit.getOutgoingOKLinkList(),
								ancestorUnit.getOutgoingKOLinkList())))) {
			fillLinkParameterIdRefToFix(parameterConversionHelper, false,
					this.ctx, link, idRefFixLinks, null);
		}
		for (LinkParameterIdRefConversion idRefConv : idRefFixLinks) {
			ILinkParameter param = idRefConv.param;
			String oldValue = idRefConv.oldValue;
			String newValue = idRefConv.newValue;
			String idRefAttrName = idRefConv.attrName;
			if (!oldValue.equals(newValue)) {
				operations.redoAdjustExtIdRefOp
						.add(new SetAttributeMFOperation(param, idRefAttrName,
								newValue, ctx.rootElement));
				operations.undoAdjustExtIdRefOp
						.add(new SetAttributeMFOperation(param, idRefAttrName,
								oldValue, ctx.rootElement));
			}
		}

		// Fix variable parameter
		List<VariableParameterIdRefConversion> idRefFixVarParams = getVariableParameterConversion(
				ctx, variables, parameterConversionHelper);
		for (VariableParameterIdRefConversion idRefConv : idRefFixVarParams) {
			IVariable var = idRefConv.var;
			String oldValue = idRefConv.oldValue;
			String newValue = idRefConv.newValue;
			String idRefAttrName = idRefConv.attrName;
			// As with link parameters, only changed variable values queue an operation pair.
			if (!oldValue.equals(newValue)) {
				operations.redoAdjustExtIdRefOp
						.add(new SetAttributeMFOperation(var, idRefAttrName,
								newValue, ctx.rootElement));
				operations.undoAdjustExtIdRefOp
						.add(new SetAttributeMFOperation(var, idRefAttrName,
								oldValue, ctx.rootElement));
			}
		}

		// Adjust id/ref
		executeOperations(operations.redoAdjustExtIdRefOp);

		// Finish
		finish(operations, updater);
	}

	/**
	 * Walks elem and its descendants, collecting each element and attribute pair whose value lists
	 * subUnitId. Null, the sub unit itself and links are skipped with their subtrees. Clipboard
	 * id-ref attributes are split on spaces, so the value "a b" with id "b" gives ["a","b"] and a
	 * match. Rule elements are read through their validation container; other elements through
	 * their unit property holder.
	 */
	private static final void fillElemIdRefAttrNameSet(IMFElement elem,
			Set<Pair<IMFElement, String>> elemIdRefAttrNameSet, ISubUnit subUnit) {
		if (elem == null || elem == subUnit || elem instanceof IGenericLink)
			return;

		// The element itself
		String subUnitId = subUnit.valueOf("@id");
		// The cast assumes every scanned element has this clipboard handler type.
		AbstractWebMLElementClipboardHandler clipboardHandler = (AbstractWebMLElementClipboardHandler) elem
				.getClipboardHandler();
		for (IClipboardAttributeDescriptor descriptor : clipboardHandler
				.getAttributesToCopy()) {
			// Only descriptors that report id-refs and also have the id-refs descriptor type are
			// checked.
			if (descriptor.isIdRefsType()
					&& descriptor instanceof ClipboardIdRefsAttributeDescriptor) {
				String xmlAttrId = descriptor.getAttributeName();
				String[] idRefs = StringUtils.split(elem.valueOf(new StringBuilder().append('@')
						.append(xmlAttrId).toString()), ' ');
				if (ArrayUtils.contains(idRefs, subUnitId))
					elemIdRefAttrNameSet.add(new Pair<IMFElement, String>(elem,
							xmlAttrId));
			}
		}
		Set<IMFElement> alreadyVisitedChildren = new HashSet<IMFElement>();
		if (elem instanceof IAbstractVRuleElement) {
			IValidationContainer validationContainer = VRuleHelper
					.getValidationContainer((IAbstractVRuleElement) elem);
			if (validationContainer != null) {
				for (IValidationProperty prop : validationContainer
						.getPropertyList()) {
					String xmlAttrId = prop.valueOf("@attributeName");
					String separatorChars = VRuleHelper.getSeparatorChars(prop);
					// Only properties with separator characters are checked on the element itself;
					// StringUtils.split breaks on any one of those characters.
					if (!StringUtils.isEmpty(separatorChars)) {
						String[] idRefs = StringUtils.split(elem.valueOf(new StringBuilder().append('@')
								.append(xmlAttrId).toString()), separatorChars);
						if (ArrayUtils.contains(idRefs, subUnitId))
							elemIdRefAttrNameSet
							.add(new Pair<IMFElement, String>(elem,
									xmlAttrId));
					}
					// Sub elements named by the property are always split on spaces, not on the
					// property's separators.
					String subElemName = prop.valueOf("@elementName");
					if (!StringUtils.isEmpty(subElemName)) {
						for (IMFElement subElem : elem
								.selectElements(subElemName)) {
							// Children scanned here are recorded so the recursion below does not
							// scan them a second time.
							alreadyVisitedChildren.add(subElem);
							String[] idRefs = StringUtils.split(subElem.valueOf(new StringBuilder().append('@')
									.append(xmlAttrId).toString()), ' ');
							if (ArrayUtils.contains(idRefs, subUnitId))
								elemIdRefAttrNameSet
								.add(new Pair<IMFElement, String>(
										subElem, xmlAttrId));
						}
					}
				}
			}
		} else {
			IUnitPropertyHolder propertyHolder = UnitHelper
					.getUnitPropertyHolder(elem);
			if (propertyHolder != null) {
				for (IUnitProperty prop : propertyHolder.getProperties()) {
					String xmlAttrId = prop.get("attributeName");
					// A blank attribute name skips the whole property, including its sub element
					// scan.
					if (StringUtils.isBlank(xmlAttrId)) continue;
					String[] idRefs = StringUtils.split(elem.valueOf(new StringBuilder().append('@')
							.append(xmlAttrId).toString()), ' ');
					if (ArrayUtils.contains(idRefs, subUnitId))
						elemIdRefAttrNameSet.add(new Pair<IMFElement, String>(
								elem, xmlAttrId));
					String subElemName = prop.get("elementName");
					if (!StringUtils.isBlank(subElemName)) {
						for (IMFElement subElem : elem
								.selectElements(subElemName)) {
							alreadyVisitedChildren.add(subElem);
							idRefs = StringUtils.split(subElem.valueOf(new StringBuilder().append('@')
									.append(xmlAttrId).toString()), ' ');
							if (ArrayUtils.contains(idRefs, subUnitId))
								elemIdRefAttrNameSet
								.add(new Pair<IMFElement, String>(
										subElem, xmlAttrId));
						}
					}
				}
			}
		}

		// Iterate over children
		List<IMFElement> children = new ArrayList<IMFElement>(
				elem.selectElements("*"));
		// Only children that no property scan has visited are recursed into.
		children.removeAll(alreadyVisitedChildren);
		for (IMFElement child : children) {
			fillElemIdRefAttrNameSet(child, elemIdRefAttrNameSet, subUnit);
		}

	}

	/**
	 * Gives link and variable parameter conversion the ancestor unit's id list, taken from its DOM
	 * element, without blanks and without the new element's id.
	 */
	private static class ParameterConversionHelper implements
	IParameterConversionHelper {

		private final String[] oldIdsToUseForParamConversion;

		public ParameterConversionHelper(IUnit ancestorUnit, String idToSkip) {
			String[] idsArray = WRClipboardContext
					.getIdsArrayForLinkParamReplace(((MFElement) ancestorUnit)
							.getDOMElement());
			List<String> list = new ArrayList<String>();
			for (String id : idsArray) {
				if (StringUtils.isBlank(id)) continue;
				if (id.equals(idToSkip)) continue;
				list.add(id);
			}
			this.oldIdsToUseForParamConversion = list
					.toArray(new String[0]);
		}

		/**
		 * Converts a parameter name with '.' as the separator and the filtered id list, passing
		 * false where the element id scan passes true.
		 */
		public String convert(String oldName, Map<String, String> oldId2newIdMap) {
			return MFAbstractClipboardContext.computeNewValue(oldName,
					'.', oldId2newIdMap, this.oldIdsToUseForParamConversion,
					false);
		}

	}

}
