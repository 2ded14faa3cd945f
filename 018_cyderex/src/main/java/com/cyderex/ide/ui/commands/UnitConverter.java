/*
 * Converts a model unit or sub-unit into an element of another unit type, and scores which target
 * types such a conversion may use. convert drives the copy. createNewSubUnit pairs the properties
 * and sub-unit types of the old and new types and copies attributes and sub-elements. It recurses
 * through copySubUnits for nested sub-units and hands the remaining children to their clipboard
 * handlers. Ids pass through the shared UnitConverterContext. The scoring side combines the
 * ConversionInfo tables, filled in the static initializer, with a recursive property and sub-unit
 * matching score. getAvailableUnitsFor and getAvailableSubUnitsFor filter candidates by that
 * score, and printOutBestMachings prints the whole score matrix.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.AbstractSubUnitClipboardHandler;
import com.cyderex.ide.core.operations.WRClipboardContext;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IUnitSubElement;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.commands.units.AddSubUnitCommand;
import com.cyderex.ide.ui.properties.items.AttributesPropertyItem;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IAttributesCondition;
import com.cyderex.ide.units.core.IRelationshipRoleCondition;
import com.cyderex.ide.units.core.ISelector;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitPropertyHolder;
import com.cyderex.ide.units.core.IUnitType;
import com.cyderex.ide.units.core.UnitPropertyEvaluator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

@SuppressWarnings("restriction")
public class UnitConverter {

	/**
	 * Set of property type names handed to every UnitPropertyEvaluator.evaluate call in this
	 * class; it is filled once by the static initializer below.
	 */
	static final Set<String> PRIMITIVE_TYPES = new HashSet<String>();
	static {
		PRIMITIVE_TYPES.add("BooleanProperty");
		PRIMITIVE_TYPES.add("ContentTypeProperty");
		PRIMITIVE_TYPES.add("EnumProperty");
		PRIMITIVE_TYPES.add("FileProperty");
		PRIMITIVE_TYPES.add("FloatProperty");
		PRIMITIVE_TYPES.add("IntegerProperty");
		PRIMITIVE_TYPES.add("ListProperty");
		PRIMITIVE_TYPES.add("PasswordProperty");
		PRIMITIVE_TYPES.add("StringProperty");
		PRIMITIVE_TYPES.add("TextProperty");
		PRIMITIVE_TYPES.add("XSDTypeProperty");
		
		/*
		 * Conversions that are not possible ever.
		 */
		ConversionInfo.addInvalidConversion(new String[] {"LoginUnit", "ErrorResponseUnit", "TimeUnit", "ChangeGroupUnit"});
		// Pairing a unit name with ALL records both (name, ALL) and (ALL, name), so converting
		// from or to that unit is rejected whatever the other side is.
		ConversionInfo.addInvalidConversion(new String[] {"ModuleInstanceUnit", ConversionInfo.ALL});
		ConversionInfo.addInvalidConversion(new String[] {"InputCollectorUnit", ConversionInfo.ALL});
		ConversionInfo.addInvalidConversion(new String[] {"OutputCollectorUnit", ConversionInfo.ALL});
		ConversionInfo.addInvalidConversion(new String[] {"OKCollectorUnit", ConversionInfo.ALL});
		ConversionInfo.addInvalidConversion(new String[] {"KOCollectorUnit", ConversionInfo.ALL});
		
		/*
		 * Extra conversions that are possible but that need additional information
		 * (not available via UnitPropertyEvaluator).
		 */
		ConversionInfo.addExtraConversion(new String[] {"OKCollectorUnit", "KOCollectorUnit"});
		ConversionInfo.addExtraConversion(new String[] {"EntryUnit", "MultiEntryUnit"});
		ConversionInfo.addExtraConversion(new String[] {"PowerIndexUnit", "IndexUnit"});
		ConversionInfo.addExtraConversion(new String[] {"PowerIndexUnit", "AlphabetUnit"});
		ConversionInfo.addExtraConversion(new String[] {"PowerIndexUnit", "DataUnit"});
		ConversionInfo.addExtraConversion(new String[] {"PowerIndexUnit", "EventCalendarUnit"});
		ConversionInfo.addExtraConversion(new String[] {"PowerIndexUnit", "HierarchicalIndexUnit"});
		ConversionInfo.addExtraConversion(new String[] {"PowerIndexUnit", "MultiDataUnit"});
		ConversionInfo.addExtraConversion(new String[] {"PowerIndexUnit", "ScrollerUnit"});
		ConversionInfo.addExtraConversion(new String[] {"PowerIndexUnit", "SelectorUnit"});
		// ALL here lets the no-op units convert to and from any unit as extra conversions. This
		// also outweighs invalid entries such as (ALL, MODULEINSTANCEUNIT).
		ConversionInfo.addExtraConversion(new String[] {"NoOpOperationUnit", "NoOpContentUnit", ConversionInfo.ALL});
		ConversionInfo.addExtraConversion(new String[] {"CreateUnit", "DeleteUnit", "ModifyUnit"});
		ConversionInfo.addExtraConversion(new String[] {"ParameterCollectorUnit", "InputCollectorUnit"});
		// Registered in one direction only: SwitchUnit to IsNotNullUnit gets no extra entry.
		ConversionInfo.addSingleExtraConversion("IsNotNullUnit", "SwitchUnit");
	}
	
	/**
	 * Looks up the model factory for modelId on each call; every caller in this class passes
	 * "webml".
	 */
	private static final IMFElement createGenericElement(Class<? extends IMFElement> publicType, String elemName, String modelId) {
		return MFRegistry.getModelFactory(modelId).createGenericElement(publicType, elemName);
	}

	/**
	 * Returns null without touching the model when the context carries no public type. The
	 * sub-unit path starts empty unless the old parent is itself a unit or sub-unit.
	 */
	public static final IMFElement convert(UnitConverterContext ctx) {
		Class<? extends IMFElement> publicType = ctx.used.publicType;
		if (publicType == null) {
			return null;
		}
		String subUnitPath = "";
		if ((ctx.oldParent instanceof IUnit) || ctx.oldParent instanceof ISubUnit) {
			subUnitPath = UnitHelper.getNamePath(ctx.oldParent);
		}
		MFElement oldElem = (MFElement)ctx.oldElement;
		IUnitPropertyHolder newType = ctx.tgElementType;
		IUnitPropertyHolder oldType = UnitHelper.getUnitPropertyHolder(oldElem);
		String newQualifiedName = UnitHelper.getQualifiedName(newType);
		IMFElement parentElement = oldElem.getParentElement();
		// When the unit sits inside a ContentUnits or OperationUnits container, the id is taken
		// from the container's parent rather than from the container.
		String parentId = ((parentElement instanceof IContentUnits) || (parentElement instanceof IOperationUnits)) ?
			parentElement.getParentElement().valueOf("@id") :
			parentElement.valueOf("@id");
		MFElement newElem = createNewSubUnit(
				ctx,
				oldElem,
				publicType,
				subUnitPath,
				newType,
				oldType,
				newQualifiedName,
				parentId,
				null);
		// Runs after the full copy, so selectors that already received conditions from the old
		// element are left alone.
		addRequiredChildren(ctx, newElem, oldElem, subUnitPath);
		// Id references are rewritten last, so the pass also covers the selector and KeyCondition
		// elements that addRequiredChildren just added.
		ctx.replaceLocalIdRefs(newElem, newElem);
		return newElem;
	}

	/**
	 * Builds one converted element and is re-entered by copySubUnits for every nested sub-unit, so
	 * the whole subtree is rebuilt top-down with the same context. monitor is null when the call
	 * comes from convert.
	 */
	private static final MFElement createNewSubUnit(
			UnitConverterContext ctx, 
			MFElement oldElem, Class<? extends IMFElement> publicType, String subUnitPath,
			IUnitPropertyHolder newType, IUnitPropertyHolder oldType, String newQualifiedName, 
			String parentId,
			IProgressMonitor monitor) {
		MFElement newElem = (MFElement) createGenericElement(publicType, newQualifiedName, "webml");
		subUnitPath = WRClipboardContext.updatePathToUnit(subUnitPath, newElem.getDOMElement());
		// Registered before any child is copied, because the children below receive the new
		// element's @id as their parent id.
		ctx.registerId(oldElem, newElem, subUnitPath, parentId);
		Set<String> copiedAttributes = new HashSet<String>();
		// Seeding "id" means copyRemainingAttributes never carries the old element's id across.
		copiedAttributes.add("id");
		// Must run before copyRemainingAttributes: it fills copiedAttributes, and every attribute
		// name recorded there is skipped by the generic copy.
		copyProperties(newElem, oldElem, newType, oldType, copiedAttributes);
		copyRemainingAttributes(newElem, oldElem, copiedAttributes);
		copySubUnits(ctx, newElem, oldElem, newType, oldType, subUnitPath, newElem.valueOf("@id"), monitor);
		copyRemainingChildren(ctx, newElem, oldElem, subUnitPath, newElem.valueOf("@id"), monitor);
		fixCustomSettings(ctx, newElem, oldElem, newType, oldType, subUnitPath);
		return newElem;
	}
	
	/**
	 * For each automatic selector of the new type that ends up without a KeyCondition,
	 * AttributesCondition or RelationshipRoleCondition child, it ensures that a selector element
	 * exists and adds a KeyCondition to it.
	 */
	private static final void addRequiredChildren(
			UnitConverterContext ctx,
			MFElement newElem,
			MFElement oldElem,
			String subUnitPath) {		
		List<ISubUnitType> suTypes = getSubUnitTypes(UnitHelper.getUnitPropertyHolder(newElem));
		for (ISubUnitType subUnitType : suTypes) {
			if (subUnitType instanceof ISelector) {
				ISelector selector = (ISelector)subUnitType;
				if (selector.isAutomatic()) {
					String xPath = selector.getElementName() + "/*[self::KeyCondition or self::AttributesCondition or self::RelationshipRoleCondition]";
					List<IMFElement> cdns = newElem.selectElements(xPath);
					if (cdns.isEmpty()) {
						MFElement selectorElement = (MFElement) newElem.selectSingleElement(selector.getElementName());
						if (selectorElement == null) {
							selectorElement = (MFElement) createGenericElement(ISubUnit.class, selector.getElementName(), "webml");
							// A missing selector element is created with the first free id under
							// the new element, using the selector type's id prefix, and gets a
							// fill policy with an "and" operator.
							Pair<String, Integer>selectorId = ctx.idProvider.getFirstFreeId(newElem.valueOf("@id"), subUnitType.getIdPrefix(), null, true);							
							selectorElement.setAttribute("id", selectorId.first);
							selectorElement.setAttribute("defaultPolicy", "fill");
							selectorElement.setAttribute("booleanOperator", "and");
							newElem.addChild(selectorElement, null);
						}
						MFElement keyCondition = (MFElement) createGenericElement(ISubUnit.class, "KeyCondition", "webml");
						// If the selector type declares no KeyCondition sub-unit type, the
						// KeyCondition element is still added, but it carries no id, name or
						// predicate.
						ISubUnitType type = subUnitType.getSubUnitType("KeyCondition");
						if (type != null) {
							Pair<String, Integer>conditionId = ctx.idProvider.getFirstFreeId(selectorElement.valueOf("@id"), type.getIdPrefix(), null, true);
							keyCondition.setAttribute("id", conditionId.first);
							// The name is the type's name prefix followed by the number returned
							// with the id. For example, a prefix P and a number 3 give "P3".
							keyCondition.setAttribute("name", type.getNamePrefix() + conditionId.second);
							keyCondition.setAttribute("predicate", "in");
							keyCondition.setAttribute("implied", "false");
						}
						selectorElement.addChild(keyCondition, null);
					}
				}
			}
		}
	}
		
	
	private static final void copyRemainingChildren(
			UnitConverterContext ctx,
			MFElement newElem,
			MFElement oldElem,
			String subUnitPath,
			String parentId,
			IProgressMonitor monitor) {
		// Sorting the child type names fixes the order in which children are appended, independent
		// of the key set's iteration order.
		List<String> names = new ArrayList<String>(AbstractSubUnitClipboardHandler.CHILD_NODE_TYPES.keySet());
		Collections.sort(names);
		for (String name : names) {
			List<IMFElement> ch = oldElem.selectElements(name);		
			for (IMFElement child : ch) {
				Element copy = ((MFElement)child).getDOMElement();
				// Each old child is rebuilt by its own clipboard handler as if pasted under the
				// new element. A null pair or null element means the child is dropped.
				Pair<IMFElement, IMFElement> pair = child.getClipboardHandler()
						.getElementToPaste(copy, ctx, subUnitPath, newElem, parentId, monitor);
				IMFElement newChild = (pair != null) ? pair.first : null;
				if (newChild != null) {
					newElem.addChild(newChild, null);
				}
			}			
		}
	}

	/**
	 * Applies adjustments that the property matching cannot derive. Converting
	 * MultiChoiceIndexUnit to PowerIndexUnit forces checkable="true".
	 */
	private static final void fixCustomSettings(
			UnitConverterContext ctx, 
			MFElement newElem, MFElement oldElem, 
			IUnitPropertyHolder newType, IUnitPropertyHolder oldType, 
			String subUnitPath) {
		String oldTag = oldElem.getQName().getQualifiedName();
		String newTag = newElem.getQName().getQualifiedName();
		if ("MultiChoiceIndexUnit".equals(oldTag) && "PowerIndexUnit".equals(newTag)) {
			newElem.setAttribute("checkable", "true");
		}
		
		/*
		 * Fix AttributesCondition and RelationshipRoleCondition filters.
		 */
		if (newType instanceof IAttributesCondition && (oldElem != null)) {
			// Runs only for condition elements directly under the converted parent, which is why
			// nested copies deeper in the tree are skipped.
			if (oldElem.getParentElement() == ctx.oldParent) {
				// Each property with a non-blank attribute name is refreshed against the old
				// parent through AddSubUnitCommand.
				for (IUnitProperty prop : newType.getProperties()) {
					String attrName = prop.get("attributeName");
					if (StringUtils.isBlank(attrName)) {
						continue;
					}
					AddSubUnitCommand.updateAttributesCondition((ISubUnit)newElem, (ISubUnitType)newType, ctx.oldParent, attrName);
				}
			}
		}
		if (newType instanceof IRelationshipRoleCondition && (oldElem != null)) {
			if (oldElem.getParentElement() == ctx.oldParent) {
				for (IUnitProperty prop : newType.getProperties()) {
					String attrName = prop.get("attributeName");
					if (StringUtils.isBlank(attrName)) {
						continue;
					}
					AddSubUnitCommand.updateRelationshipRoleCondition((ISubUnit)newElem, (ISubUnitType)newType, ctx.oldParent, attrName);
				}
			}
		}
	}
	
	/**
	 * Only sub-unit types matched on both sides are copied. Every old sub-unit with the old
	 * element name is recreated recursively under the new element name, with the new element's id
	 * as its parent id.
	 */
	private static final void copySubUnits(
			UnitConverterContext ctx,
			MFElement newElem, MFElement oldElem, 
			IUnitPropertyHolder newType, IUnitPropertyHolder oldType, 
			String subUnitPath,
			String parentId,
			IProgressMonitor monitor) {
		List<Pair<ISubUnitType, ISubUnitType>> suPair = matchSubUnits(newType, oldType);
		for (Pair<ISubUnitType, ISubUnitType> p : suPair) {
			ISubUnitType p1 = p.first;
			ISubUnitType p2 = p.second;
			if ((p1 == null) || (p2 == null)) {
				continue;
			}
			String newSubUnitName = p1.getElementName();
			String oldSubUnitName = p2.getElementName();
			List<IMFElement> ch = oldElem.selectElements(oldSubUnitName);
			for (IMFElement oldSubUnit : ch) {
				MFElement newSubUnit = createNewSubUnit(
						ctx,
						(MFElement)oldSubUnit, 
						ISubUnit.class, 
						subUnitPath, 
						p1, p2, 
						newSubUnitName, 
						parentId,
						monitor);
				newElem.addChild(newSubUnit, null);
			}
		}
	}

	/**
	 * Pairs are (old property, new property), and either side may be null. The attribute name
	 * prefers the old property's name and falls back to the new one's. It is recorded even when
	 * the new side is null, so an old attribute with no counterpart is excluded from the later
	 * generic copy.
	 */
	private static final void copyProperties(
			MFElement newElem, MFElement oldElem, 
			IUnitPropertyHolder newType, IUnitPropertyHolder oldType, 
			Set<String> copiedAttributes) {
		/*
		 * Copy properties.
		 */
		List<Pair<IUnitProperty, IUnitProperty>> propsPair = matchProperties(oldType, newType);
		for (Pair<IUnitProperty, IUnitProperty> p : propsPair) {
			IUnitProperty p1 = p.first;
			IUnitProperty p2 = p.second;
			String attrName1 = (p1 != null) ? p1.get("attributeName") : null;
			String attrName2 = (p2 != null) ? p2.get("attributeName") : null;
			String attrName = StringUtils.defaultIfEmpty(attrName1, attrName2);
			if (attrName != null) {
				copiedAttributes.add(attrName);
			}
			if (p2 == null) {
				continue;
			}
			String elemName1 = (p1 != null) ? p1.get("elementName") : null;
			String elemName2 = (p2 != null) ? p2.get("elementName") : null;
			// A property backed by child elements is carried over element by element: each old
			// child named by the old property becomes a new child named by the new property, with
			// the same attributes and text.
			if (!StringUtils.isBlank(elemName1) && !StringUtils.isBlank(elemName2)) {
				List<IMFElement> ch = oldElem.selectElements(elemName1);
				for (IMFElement oldSubElem : ch) {
					MFElement newSubElem = (MFElement)createGenericElement(IUnitSubElement.class, elemName2, "webml");					
					newElem.addChild(newSubElem, null);
					copyUnitSubElementAttributes((IUnitSubElement)newSubElem, (IUnitSubElement)oldSubElem);
				}
			}
			if (!StringUtils.isBlank(attrName)) {
				copyProperty(newElem, oldElem, p1, p2);
			}			
		}
	}

	/**
	 * Copies one attribute value from the old element to the new one. When the old value is empty
	 * or there is no old property, the new property's defaultValue is used; if that is empty too,
	 * nothing is set.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void copyProperty(
			MFElement newElem, 
			MFElement oldElem, 
			IUnitProperty p1, 
			IUnitProperty p2) {
		if (p2 == null) {
			return;
		}
		String oldValue = null;
		if (p1 != null) {
			String attrName1 = p1.get("attributeName");
			oldValue = oldElem.valueOf("@" + attrName1);				
			IUnitProperty.Type propertyType = IUnitProperty.TYPES_BY_ELEMENT_NAMES.get(p1.getType());
			switch (propertyType) {			
			case ATTRIBUTES:
				String allAttrName1 = p1.get("allAttributeName");
				// For attribute-list properties whose "all attributes" flag reads as true (Boolean
				// parsing accepts only "true", ignoring case), the flag is copied when the target
				// also has one. The attribute value itself is then copied unchanged.
				if ((allAttrName1 != null) && !allAttrName1.equals("")) {
					if (new Boolean(oldElem.valueOf("@" + allAttrName1))) {
						String allAttrName2 = p2.get("allAttributeName");
						if ((allAttrName2 != null) && !allAttrName2.equals("")) {
							String oldAllValue = oldElem.valueOf("@" + allAttrName1);
							if (!oldAllValue.equals("")) {
								newElem.setAttribute(allAttrName2, oldAllValue);
							}
							break;
						}
						// Without a target flag, "all" is expanded into the explicit list of
						// available attribute ids. For example, ids a1 and a2 produce "a1 a2 " and
						// then, after trimming, "a1 a2".
						oldValue = "";
						List<NavigationHelper.NavigatedAttributeInfo> navAttrs = AttributesPropertyItem.getInfo(
								(IWebMLElement)oldElem, 
								p1.get("attributeName"), 
								p1.get("entityIdExpr"), 
								"true".equals(p1.get("includeDerived")), 
								"true".equals(p1.get("enabledImportExtraAttributes")), 
								true).availableAttributes;
						for (NavigationHelper.NavigatedAttributeInfo navAttr : navAttrs) {
							oldValue = oldValue + navAttr.getId() + ' ';
						}
						oldValue = oldValue.trim();
					}
				}				
				break;
			// Every other property type copies the raw attribute value unchanged.
			case BOOLEAN:
			case CONTENT_TYPE:
			case ENUM:
			case FILE:
			case FLOAT:
			case INTEGER:				
			case LIST:
			case PASSWORD:
			case STRING:				
			case TEXT:				
			case XSD_TYPE:
			default:
				break;
			}
		}
		if (StringUtils.isEmpty(oldValue)) {
			oldValue = p2.get("defaultValue");
		}
		if (!StringUtils.isEmpty(oldValue)) {
			String attrName2 = p2.get("attributeName");
			newElem.setAttribute(attrName2, oldValue);
		}
	}

	/**
	 * Copies every attribute and any non-whitespace text of one sub-element onto another. Text
	 * also gets xml:space="preserve" so its spacing is kept.
	 */
	private static void copyUnitSubElementAttributes(IUnitSubElement newSubElem, IUnitSubElement oldSubElem) {
		Element source = ((MFElement)oldSubElem).getDOMElement();
		Element target = ((MFElement)newSubElem).getDOMElement();

		int size = source.attributeCount();
		for (int i = 0; i < size; i++) {
			Attribute attribute = source.attribute(i);
			// An attribute that can have a parent already belongs to the source element, so an
			// equal attribute is created instead of moving the object.
			if (attribute.supportsParent()) {
				target.addAttribute(attribute.getQName(), attribute.getValue());
			} else {
				target.add(attribute);
			}
		}
		String text = source.getText();
		if (!StringUtils.isWhitespace(text)) {
			target.addAttribute(DocumentHelper.createQName("space", Namespace.XML_NAMESPACE), "preserve");
			target.setText(text);
		}
	}

	/**
	 * Same copy as copyUnitSubElementAttributes, except that attributes whose qualified name is
	 * already in copiedAttributes are skipped, so the property mapping's results are not
	 * overwritten.
	 */
	private static final void copyRemainingAttributes(
			MFElement newElem, MFElement oldElem,
			Set<String> copiedAttributes) {		
		Element source = oldElem.getDOMElement();
		Element target = newElem.getDOMElement();

		int size = source.attributeCount();
		for (int i = 0; i < size; i++) {
			Attribute attribute = source.attribute(i);
			if (!copiedAttributes.contains(attribute.getQName().getQualifiedName())) {
				if (attribute.supportsParent()) {
					target.addAttribute(attribute.getQName(), attribute.getValue());
				} else {
					target.add(attribute);
				}
			}
		}
		String text = source.getText();
		if (!StringUtils.isWhitespace(text)) {
			target.addAttribute(DocumentHelper.createQName("space", Namespace.XML_NAMESPACE), "preserve");
			target.setText(text);
		}
	}

	/*
	 * Find the best association of properties between two given IUnitPropertyHolders.
	 */
	private static List<Pair<IUnitProperty, IUnitProperty>> matchProperties(IUnitPropertyHolder h1, IUnitPropertyHolder h2) {
		List<IUnitProperty> props1 = new ArrayList<IUnitProperty>();
		List<IUnitProperty> props2 = new ArrayList<IUnitProperty>();
		if (h1 != null) {
			props1.addAll(h1.getProperties());
		}
		if (h2 != null) {
			props2.addAll(h2.getProperties());
		}

		// Greedy matching in h1 order. Each h1 property takes the h2 property with the highest
		// score above 0.5, and ties keep the earlier one. A matched h2 property is removed, so it
		// is used at most once.
		List<Pair<IUnitProperty, IUnitProperty>> propsPair = new ArrayList<Pair<IUnitProperty,IUnitProperty>>();
		for (IUnitProperty prop1 : props1) {
			IUnitProperty p2 = null;
			float val = 0;
			for (IUnitProperty prop2 : props2) {
				float newVal = UnitPropertyEvaluator.evaluate(prop1, prop2, PRIMITIVE_TYPES);
				if (newVal > 0.5f && newVal > val) {
					val = newVal;
					p2 = prop2;
				}
			}
			Pair<IUnitProperty, IUnitProperty> pair = new Pair<IUnitProperty, IUnitProperty>(prop1, p2);
			propsPair.add(pair);
			if (p2 != null) {
				props2.remove(p2);
			}
		}
		// Unmatched h2 properties are appended as (null, property). Example: h1 {a, b}, h2 {x, y};
		// a scores x 0.7 and y 0.9, and b scores x 0.4. The result is (a, y), (b, null), (null,
		// x).
		for (IUnitProperty prop2 : props2) {
			Pair<IUnitProperty, IUnitProperty> pair = new Pair<IUnitProperty, IUnitProperty>(null, prop2);
			propsPair.add(pair);
		}
		return propsPair;
	}

	/**
	 * Returns an empty list for null or for any holder that is neither a unit type nor a sub-unit
	 * type.
	 */
	private static List<ISubUnitType> getSubUnitTypes(IUnitPropertyHolder h) {
		List<ISubUnitType> suTypes = new ArrayList<ISubUnitType>();
		if (h instanceof IUnitType) {
			suTypes.addAll(((IUnitType)h).getSubUnitTypes());
		} else if (h instanceof ISubUnitType) {
			suTypes.addAll(((ISubUnitType)h).getSubUnitTypes());
		}
		return suTypes;
	}

	/*
	 * Find the best association of sub-unit types between two given IUnitPropertyHolders.
	 */
	private static List<Pair<ISubUnitType, ISubUnitType>> matchSubUnits(IUnitPropertyHolder h1, IUnitPropertyHolder h2) {
		List<ISubUnitType> suTypes1 = getSubUnitTypes(h1);
		List<ISubUnitType> suTypes2 = getSubUnitTypes(h2);

		List<Pair<ISubUnitType, ISubUnitType>> suPair = new ArrayList<Pair<ISubUnitType,ISubUnitType>>();
		// Same greedy scheme as matchProperties, but scores are only 0 or 100. Identical element
		// names, or InputCollectorParameter paired with CollectorParameter in either order, score
		// 100, so the first such candidate wins.
		for (ISubUnitType su1 : suTypes1) {
			ISubUnitType p2 = null;
			int val = 0;
			for (ISubUnitType su2 : suTypes2) {
				String su1Name = su1.getElementName();
				String su2Name = su2.getElementName();
				int newVal = 0;
				if (su1Name.equals(su2Name)) {
					newVal = 100;
				} else if ("InputCollectorParameter".equals(su1Name) && "CollectorParameter".equals(su2Name)) {
					newVal = 100;
				} else if ("InputCollectorParameter".equals(su2Name) && "CollectorParameter".equals(su1Name)) {
					newVal = 100;
				}
				if (newVal > val) {
					val = newVal;
					p2 = su2;
				}
			}
			Pair<ISubUnitType, ISubUnitType> pair = new Pair<ISubUnitType, ISubUnitType>(su1, p2);
			suPair.add(pair);
			if (p2 != null) {
				suTypes2.remove(p2);
			}
		}
		for (ISubUnitType su2 : suTypes2) {
			Pair<ISubUnitType, ISubUnitType> pair = new Pair<ISubUnitType, ISubUnitType>(null, su2);
			suPair.add(pair);
		}
		return suPair;
	}

	/*
	 * Evaluate how two IUnitTypes can be associated. Just check if two types of units 
	 * can be used in the same points, and then evaluate how much they can be associated 
	 * by establishing which properties of the source unit can mapped in which properties
	 * of the target unit. The evaluation is based on UnitPropertyEvaluator and returns a
	 * value between 0.0 (it's impossible to map two units types, i.e. they can't be   
	 * supported both in the same points) and 1.0.  
	 * The returned value could be improved by additional information (not available through
	 * UnitPropertyEvaluator).
	 */
	private static final float evaluateUnitTypes(IUnitType type1, IUnitType type2, float minAvg) {
		// Return values: minAvg when there is no source type, so the candidate passes the caller's
		// >= test. Zero for the same type or an invalid pair. Exactly minAvg for an extra
		// conversion. Otherwise the recursive score from evaluate.
		float avg = 0;
		if (type1 == null) {
			return minAvg;
		}
		if (type1 == type2) {
			return avg;
		}
		String name1 = type1.getName();
		String name2 = type2.getName();
		ConversionInfo info = new ConversionInfo(name1, name2);
		if (info.isInvalidConversion()) {
			return 0;
		}
		boolean ct1 = type1.isContent();
		boolean ct2 = type2.isContent();
		boolean op1 = type1.isOperation();
		boolean op2 = type2.isOperation();
		boolean siv1 = type1.isEnabledForViewType("SiteView");
		boolean siv2 = type2.isEnabledForViewType("SiteView");
		boolean sew1 = type1.isEnabledForViewType("ServiceView");
		boolean sew2 = type2.isEnabledForViewType("ServiceView");
		boolean mow1 = type1.isEnabledForViewType("ModuleView");
		boolean mow2 = type2.isEnabledForViewType("ModuleView");
		// Both types must be content units or both operation units. They must also both be enabled
		// for at least one of SiteView, ServiceView or ModuleView, or the score is 0.
		if (!((ct1 && ct2) || (op1 && op2)) || !((siv1 && siv2) || (sew1 && sew2) || (mow1 && mow2))) {
			return avg;
		}
		if (info.isExtraConversion()) {
			return minAvg;
		}
		avg = evaluate(type1, type2);
		return avg;
	}

	/**
	 * Like evaluateUnitTypes, but keyed on element names and without the content/operation and
	 * view checks.
	 */
	private static final float evaluateSubUnitTypes(ISubUnitType type1, ISubUnitType type2, float minAvg) {
		float avg = 0;
		if (type1 == null) {
			return minAvg;
		}
		if (type1 == type2) {
			return avg;
		}
		String name1 = type1.getElementName();
		String name2 = type2.getElementName();
		ConversionInfo info = new ConversionInfo(name1, name2);
		if (info.isInvalidConversion()) {
			return 0;
		}
		if (info.isExtraConversion()) {
			return minAvg;
		}
		avg = evaluate(type1, type2);
		return avg;
	}

	/*
	 * Evaluate how much two IUnitPropertyHolders can be associated, by establishing 
	 * which properties and sub-units of the source can be mapped in which properties 
	 * and sub-units of the target. The evaluation is based on the UnitPropertyEvaluator 
	 * and returns a value between 0.0 and 1.0.  
	 */
	private static final float evaluate(IUnitPropertyHolder h1, IUnitPropertyHolder h2) {
		if ((h1 == null) || (h2 == null)) {
			return 0.0f;
		}

		List<Float> avgs = new ArrayList<Float>();

		/*
		 * Evaluate properties.
		 */
		List<Pair<IUnitProperty, IUnitProperty>> propsPair = matchProperties(h1, h2);
		// Unmatched pairs count in the divisor but add nothing unless the evaluator scores them at
		// least 0.5. Example: scores 0.9 and 0.8 plus one unmatched pair give 1.7 / 3 ≈ 0.57.
		if (!propsPair.isEmpty()) {
			float vTot = 0;
			int cnt = 0;
			for (Pair<IUnitProperty, IUnitProperty> pair : propsPair) {
				IUnitProperty p1 = pair.first;
				IUnitProperty p2 = pair.second;
				float v = UnitPropertyEvaluator.evaluate(p1, p2, PRIMITIVE_TYPES);
				if (v >= 0.5f) {
					vTot += v;
					++cnt;
				}
			}
			float a = vTot / propsPair.size();
			avgs.add(a);
		}

		/*
		 * Evaluate sub-units.
		 */
		List<Pair<ISubUnitType, ISubUnitType>> suPair = matchSubUnits(h1, h2);
		// Sub-unit pairs are scored recursively, and a pair with a missing side scores 0 because
		// evaluate returns 0 for null.
		if (!suPair.isEmpty()) {
			float vTot = 0;
			for (Pair<ISubUnitType, ISubUnitType> pair : suPair) {
				ISubUnitType p1 = pair.first;
				ISubUnitType p2 = pair.second;
				vTot += evaluate(p1, p2);
			}
			float a = vTot / suPair.size();
			avgs.add(a);
		}

		float cnt = 0;
		for (float a : avgs) {
			cnt += a;
		}
		
		int size = avgs.size();
		// The result is the mean of whichever averages exist. For example, properties 0.6 and
		// sub-units 0.4 give 0.5. A holder with neither properties nor sub-units scores 1.0.
		return (size > 0) ? cnt / size : 1.0f;
	}

	/*
	 * Convenience methods.
	 */
	public static final List<IUnitType> getAvailableUnitsFor(IUnit unit, float minAvg, IProject[] referencedProjects) {
		// Candidates come from every unit type in the given projects. The current type is always
		// excluded, and each candidate must suit the current placement before it is scored against
		// minAvg.
		List<IUnitType> units = new ArrayList<IUnitType>();
		IUnitType currentUnitType = UnitHelper.getUnitType(unit);
		IMFElement webView = WebModelHelper.getTopLevelWebView(unit);
		// An empty view name is passed on when the unit has no top-level web view.
		String topLevelWebViewQName = (webView != null) ?
				webView.getQName().getQualifiedName() :
				"";
		String parentQName = unit.getParentElement().getQName().getQualifiedName();
		// A unit under ContentUnits only accepts content types, and one under OperationUnits only
		// accepts operation types. Any other parent applies neither restriction.
		boolean isUsedAsContentUnit = parentQName.equals("ContentUnits");
		boolean isUsedAsOperationUnit = parentQName.equals("OperationUnits");

		List<IUnitProject> unitPrjs = UnitsPlugin.getUnitModel().getUnitProjects(referencedProjects);		

		for (IUnitProject unitPrj : unitPrjs) {
			List<IUnitType> unitTypes = unitPrj.getUnitTypes();
			for (IUnitType unitType : unitTypes) {
				boolean b = (currentUnitType != unitType);
				if (b && isUsedAsContentUnit && !unitType.isContent()) {
					b = false;
				}
				if (b && isUsedAsOperationUnit && !unitType.isOperation()) {
					b = false;
				}
				if (b && !unitType.isEnabledForViewType(topLevelWebViewQName)) {
					b = false;
				}
				if (b) {
					float avg = evaluateUnitTypes(currentUnitType, unitType, minAvg);
					if (avg  >= minAvg) {
						units.add(unitType);
					}
				}
			}
		}
		return units;
	}
	
	public static final Pair<List<ISubUnitType>, List<ISubUnitType>> getAvailableSubUnitsFor(ISubUnit subUnit, float minAvg, IProject[] referencedProjects) {
		// The first list holds the sub-unit types that score at least minAvg. The second holds the
		// single-cardinality types that the parent already contains. Both lists are empty when the
		// parent has no property holder.
		List<ISubUnitType> subUnits = new ArrayList<ISubUnitType>();
		List<ISubUnitType> subUnitsAlreadyPlaced = new ArrayList<ISubUnitType>();
		IMFElement parent = subUnit.getParentElement();
		IUnitPropertyHolder parentType = UnitHelper.getUnitPropertyHolder(parent);
		if (parentType == null) {
			return new Pair<List<ISubUnitType>, List<ISubUnitType>>(subUnits, subUnitsAlreadyPlaced);
		}
		ISubUnitType currentSubUnitType = UnitHelper.getSubUnitType(subUnit);
		List<ISubUnitType> suTypes = parentType.getSubUnitTypes();
		for (ISubUnitType subUnitType : suTypes) {
			boolean b = (currentSubUnitType != subUnitType);
			// An already placed type is only reported here; it is still scored and may also appear
			// in the first list.
			if (b && !subUnitType.isMultipleCardinality() && parent.selectSingleElement(subUnitType.getElementName()) != null) {
				subUnitsAlreadyPlaced.add(subUnitType);
			}
			if (b) {
				float avg = evaluateSubUnitTypes(currentSubUnitType, subUnitType, minAvg);
				if (avg  >= minAvg) {
					subUnits.add(subUnitType);
				}
			}
		}
		return new Pair<List<ISubUnitType>, List<ISubUnitType>>(subUnits, subUnitsAlreadyPlaced);
	}

	/**
	 * Prints a matrix of conversion scores between all unit types of all projects to standard
	 * output. Rows and columns are sorted by label.
	 */
	public static final void printOutBestMachings(final float MIN_VALUE, final boolean useUselessTypes) {
		final List<IUnitProject> unitPrjs = UnitsPlugin.getUnitModel().getUnitProjects(null);		
		final List<IUnitType> allTypes = new ArrayList<IUnitType>();
		for (final IUnitProject unitPrj : unitPrjs) {
			final List<IUnitType> unitTypes = unitPrj.getUnitTypes();
			allTypes.addAll(unitTypes);
		}
		Collections.sort(allTypes, new Comparator<IUnitType>() {
			@Override
			public int compare(IUnitType o1, IUnitType o2) {
				return o1.getLabel().compareTo(o2.getLabel());
			}
		});

		List<Pair<String, String>> avgs100 = new ArrayList<Pair<String,String>>();
		int k1, k2;
		float avg;
		Pair<String, String> key;
		int sizeMax = 0;
		Map<Pair<String, String>, Float> map = new HashMap<Pair<String, String>, Float>();
		Set<String> emptyUnits = new HashSet<String>();
		Set<IUnitType> useLessTypes = new HashSet<IUnitType>();
		// Scores below MIN_VALUE are stored as 0. A row without any score at or above MIN_VALUE
		// marks its type as useless, which drops it from the matrix when useUselessTypes is true.
		for (k1 = 0; k1 < allTypes.size(); k1++) {
			IUnitType type1 = allTypes.get(k1);
			if ((type1.getProperties().size() + type1.getSubUnitTypes().size()) == 0) {
				emptyUnits.add(type1.getName());
			}
			boolean flag = false;
			for (k2 = 0; k2 < allTypes.size(); k2++) {
				IUnitType type2 = allTypes.get(k2);
				key = new Pair<String, String>(type1.getName(), type2.getName());
				Pair<String, String> key2 = new Pair<String, String>(type2.getName(), type1.getName());
				avg = evaluateUnitTypes(type1, type2, MIN_VALUE);
				if (avg < MIN_VALUE) {
					avg = 0;
				} else {
					flag = true;
				}
				// Both key orders are written, so a pair ends up with the score computed when the
				// later-sorted type was type1.
				map.put(key, avg);
				map.put(key2, avg);
				// sizeMax becomes the longest type name, used as the width of the name column and
				// the height of the vertical header.
				sizeMax = Math.max(sizeMax, Math.max(key.first.length(), key2.first.length()));
				if (avg == 1) {
					avgs100.add(key);
				}
			}
			if (!flag && useUselessTypes) {
				useLessTypes.add(type1);
			}
		}

		String emptyTitle = getText("", sizeMax, " ");
		int cellWidth = 6;
		String[] titles = new String[allTypes.size() - useLessTypes.size()];
		k1 = 0;
		for (IUnitType type : allTypes) {
			if (!useLessTypes.contains(type)) {
				titles[k1] = getText(type.getName(), sizeMax, " ");
				++k1;
			}
		}

		// The header prints the right-aligned type names vertically, one character row at a time.
		// Each column shows character j in a six-wide cell. Three rows near the bottom carry the
		// caption and the threshold as a percentage.
		for (int j = 0; j < sizeMax; j++) {
			String s;
			if (j == sizeMax - 5) {
				s = getText("Conversion      ", sizeMax, " ");
				System.out.print(s + "|");
			} else if (j == sizeMax - 4) {
				s = getText("Evaluation      ", sizeMax, " ");
				System.out.print(s + "|");
			} else if (j == sizeMax - 3) {
				s = getText("MIN_VALUE=" + (int)(MIN_VALUE * 100) + "%    ", sizeMax, " ");
				System.out.print(s + "|");
			} else {
				System.out.print(emptyTitle + "|");
			}
			for (int i = 0; i < titles.length; i++) {
				s = getText(StringUtils.repeat(" ", cellWidth - 2) + titles[i].charAt(j) + StringUtils.repeat(" ", 1), cellWidth, " ");
				System.out.print(s + "|");
			}
			System.out.println();
		}

		String LINE = StringUtils.repeat("-", sizeMax) + "+" + StringUtils.repeat(StringUtils.repeat("-", cellWidth) + "+", allTypes.size() - useLessTypes.size());
		System.out.println(LINE);

		String s;
		int decimals = 2;
		final float p2 = (float)Math.pow(10, decimals);
		for (IUnitType type1 : allTypes) {
			if (useLessTypes.contains(type1)) {
				continue;
			}
			s = getText(type1.getName(), sizeMax, " ");
			System.out.print(s + "|");
			for (IUnitType type2 : allTypes) {
				if (useLessTypes.contains(type2)) {
					continue;
				}
				Pair<String, String> k = new Pair<String, String>(type1.getName(), type2.getName());
				s = StringUtils.repeat(" ", cellWidth);
				if (!k.first.equals(k.second)) {
					// Converts the score to a percentage with two decimals by truncation. For
					// example, 0.5 gives 5000, then 50.0, then integer part 50 and fraction 0,
					// printed as " 50.00".
					int avg0 = (int)(map.get(k) * 100 * p2);
					float avg00 = (float)avg0 / p2;
					int avg000 = (int)(avg00);
					int avg0000 = (int)((avg00 - avg000) * p2);
					String s2 = getText(avg000 + "", cellWidth - 1 - decimals, " ") + "." + getText(avg0000 + "", decimals, "0");
					// A zero score is left as a blank cell, and the diagonal is filled with
					// asterisks.
					if (Float.parseFloat(s2) > 0) {
						s = s2;
					}
				} else {
					s = StringUtils.repeat("*", cellWidth);
				}
				System.out.print(s + "|");
			}
			System.out.println();
			System.out.println(LINE);
		}
	}

	/**
	 * Left-pads to size and then keeps the rightmost size characters, so it both pads and
	 * truncates. For example, ("5", 2, "0") gives "05" and ("abcdef", 3, " ") gives "def".
	 */
	private static final String getText(String str, int size, String padStr) {
		str = StringUtils.leftPad(str, size, padStr);
		int index = str.length() - size;
		return StringUtils.substring(str, index, str.length());
	}
	
	/**
	 * An ordered pair of type names, used as a key in the invalid and extra conversion tables. The
	 * wildcard ALL on either side matches any name.
	 */
	private static final class ConversionInfo {

		public static final String ALL = "*";
		private static final Set<ConversionInfo> INVALID_CONVERSIONS = new HashSet<ConversionInfo>();
		private static final Set<ConversionInfo> EXTRA_CONVERSIONS = new HashSet<ConversionInfo>();

		private final String name1;
		private final String name2;

		private ConversionInfo(String name1, String name2) {
			// Names are upper-cased, so the table lookups ignore case.
			this.name1 = name1.toUpperCase();
			this.name2 = name2.toUpperCase();
		}

		@Override
		public int hashCode() {
			// Hashing the concatenation lets ("AB", "C") and ("A", "BC") collide, and equals then
			// tells them apart.
			return (name1 + name2).hashCode();
		}

		@Override
		public boolean equals(final Object obj) {
			if (!(obj instanceof ConversionInfo)) {
				return false;
			}
			final ConversionInfo other = (ConversionInfo)obj;
			if (!(other.name1.equals(this.name1) && other.name2.equals(this.name2))) {
				return false;
			}
			return true;
		}

		public static final void addInvalidConversion(String[] names) {
			addConversion(INVALID_CONVERSIONS, names);
		}

		public static final void addExtraConversion(String[] names) {
			addConversion(EXTRA_CONVERSIONS, names);
		}

		private static final void addConversion(final Set<ConversionInfo> conversions, final String[] names) {
			// Duplicates are removed first. Each unordered pair of distinct names is then stored
			// in both orders, so three names yield six entries.
			List<String> list = new ArrayList<String>(new HashSet<String>(Arrays.asList(names)));
			for (int i = 0; i < list.size(); i++) {
				for (int j = i + 1; j < list.size(); j++) {
					String name1 = list.get(i);
					String name2 = list.get(j);
					conversions.add(new ConversionInfo(name1, name2));
					conversions.add(new ConversionInfo(name2, name1));
				}
			}
		}

		public static final void addSingleInvalidConversion(String name1, String name2) {
			INVALID_CONVERSIONS.add(new ConversionInfo(name1, name2));
		}

		public static final void addSingleExtraConversion(String name1, String name2) {
			EXTRA_CONVERSIONS.add(new ConversionInfo(name1, name2));
		}

		public boolean isInvalidConversion() {
			// A pair that is also listed as an extra conversion is never reported as invalid.
			if (contains(INVALID_CONVERSIONS, this) && !contains(EXTRA_CONVERSIONS, this)) {
				return true;
			}
			return false;
		}

		public boolean isExtraConversion() {
			return contains(EXTRA_CONVERSIONS, this);
		}

		/**
		 * Tries the exact pair first, then the source with ALL, then ALL with the target.
		 */
		private static final boolean contains(final Set<ConversionInfo> availableConversions, final ConversionInfo info) {
			if (availableConversions.contains(info)) {
				return true;
			}
			if (availableConversions.contains(new ConversionInfo(info.name1, ALL))) {
				return true;
			}
			if (availableConversions.contains(new ConversionInfo(ALL, info.name2))) {
				return true;
			}
			return false;
		}
	}
	
}
