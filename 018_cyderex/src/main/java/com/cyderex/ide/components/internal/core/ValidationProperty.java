/*
 * Turns the property tags of a rule descriptor into typed model elements. create maps the exact
 * tag name to a final nested subclass whose only job is to carry one marker interface, and
 * getPublicType recovers that interface by reflection. The text getters read child elements of the
 * property with XPath string(), so an absent child gives an empty string. Enum properties and
 * their items are linked only through the document registry: readChildren creates EnumItem objects
 * under a property, and getEnumItemList finds them again through children.
 */
package com.cyderex.ide.components.internal.core;

import com.cyderex.ide.components.core.model.validation.IAttributeProperty;
import com.cyderex.ide.components.core.model.validation.IAttributesProperty;
import com.cyderex.ide.components.core.model.validation.IBooleanProperty;
import com.cyderex.ide.components.core.model.validation.IDatabaseProperty;
import com.cyderex.ide.components.core.model.validation.IEntityProperty;
import com.cyderex.ide.components.core.model.validation.IEnumItem;
import com.cyderex.ide.components.core.model.validation.IEnumProperty;
import com.cyderex.ide.components.core.model.validation.IFieldProperty;
import com.cyderex.ide.components.core.model.validation.IFileProperty;
import com.cyderex.ide.components.core.model.validation.IFloatProperty;
import com.cyderex.ide.components.core.model.validation.IIntegerProperty;
import com.cyderex.ide.components.core.model.validation.IListProperty;
import com.cyderex.ide.components.core.model.validation.IOrderingProperty;
import com.cyderex.ide.components.core.model.validation.IRelationshipRoleChainProperty;
import com.cyderex.ide.components.core.model.validation.ISelectionExpressionProperty;
import com.cyderex.ide.components.core.model.validation.IStoredProcedureProperty;
import com.cyderex.ide.components.core.model.validation.IStringProperty;
import com.cyderex.ide.components.core.model.validation.ITextProperty;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.mf.core.IModelElement;

import java.util.List;

import org.dom4j.Element;

/**
 * A property of a validation rule or sub element. Its kind is its tag, named as the properties of
 * unit types (AttributeProperty, DBProperty, EnumProperty, StoreProcedureProperty, ...); a tag of
 * no known kind gives a plain property.
 */
class ValidationProperty extends ValidationModelElement implements IValidationProperty {

	ValidationProperty(Element elem, ValidationModelElement parent) {
		// A property takes its parent's document, so it is registered in the same identity map as
		// the rule and can be reached by select and children from any element of that rule.
		super(elem, parent, parent.document);
	}

	static ValidationProperty create(Element elem, ValidationModelElement parent) {
		String name = elem.getName();
		// Matching is exact and case-sensitive. readChildren sends only tags ending in "Property"
		// here, and any such tag not listed below falls through to the plain ValidationProperty at
		// the end. Example: "StoreProcedureProperty" gives StoredProcedure, while
		// "StoredProcedureProperty" gives a plain property.
		if ("AttributeProperty".equals(name)) {
			return new Attribute(elem, parent);
		} else if ("AttributesProperty".equals(name)) {
			return new Attributes(elem, parent);
		} else if ("BooleanProperty".equals(name)) {
			return new Boolean(elem, parent);
		} else if ("DBProperty".equals(name)) {
			return new Database(elem, parent);
		} else if ("EntityProperty".equals(name)) {
			return new Entity(elem, parent);
		} else if ("EnumProperty".equals(name)) {
			return new Enum(elem, parent);
		} else if ("FieldProperty".equals(name)) {
			return new Field(elem, parent);
		} else if ("FileProperty".equals(name)) {
			return new File(elem, parent);
		} else if ("FloatProperty".equals(name)) {
			return new Float(elem, parent);
		} else if ("IntegerProperty".equals(name)) {
			return new Integer(elem, parent);
		} else if ("ListProperty".equals(name)) {
			return new ListProp(elem, parent);
		} else if ("OrderingProperty".equals(name)) {
			return new Ordering(elem, parent);
		} else if ("RelationshipRoleChainProperty".equals(name)) {
			return new RelationshipRoleChain(elem, parent);
		} else if ("SelectionExpressionProperty".equals(name)) {
			return new SelectionExpression(elem, parent);
		} else if ("StoreProcedureProperty".equals(name)) {
			return new StoredProcedure(elem, parent);
		} else if ("StringProperty".equals(name)) {
			return new StringProp(elem, parent);
		} else if ("TextProperty".equals(name)) {
			return new Text(elem, parent);
		}
		return new ValidationProperty(elem, parent);
	}

	public Class<? extends IModelElement> getPublicType() {
		// getInterfaces lists only the interfaces the concrete class declares itself, in
		// declaration order; each nested subclass declares exactly one, so Enum gives
		// IEnumProperty. The base class itself declares IValidationProperty, so a plain property
		// also gets it from this loop.
		for (Class<?> type : getClass().getInterfaces()) {
			if (IValidationProperty.class.isAssignableFrom(type)) {
				return type.asSubclass(IModelElement.class);
			}
		}
		return IValidationProperty.class;
	}

	public String getDescriptionText() {
		// string(Description[1]) reads the text of the first Description child only; later ones
		// are ignored, and a missing one gives "".
		return elem.valueOf("string(Description[1])");
	}

	/** The script (IsEnabled) that tells whether the property can be edited; empty if always. */
	public String getEnabledConditionText() {
		return elem.valueOf("string(IsEnabled[1])");
	}

	/**
	 * Each nested class below adds nothing but its interface, so callers can tell a property's
	 * kind with instanceof or getPublicType. Adding a new kind needs a class here and a branch in
	 * create.
	 */
	static final class Attribute extends ValidationProperty implements IAttributeProperty {
		Attribute(Element elem, ValidationModelElement parent) { super(elem, parent); }
	}

	static final class Attributes extends ValidationProperty implements IAttributesProperty {
		Attributes(Element elem, ValidationModelElement parent) { super(elem, parent); }
	}

	/**
	 * Inside ValidationProperty the nested Boolean, Enum, Float and Integer shadow the java.lang
	 * types of the same name, so code here that needs those types must qualify them. ListProp and
	 * StringProp avoid a clash with the imported List and with String.
	 */
	static final class Boolean extends ValidationProperty implements IBooleanProperty {
		Boolean(Element elem, ValidationModelElement parent) { super(elem, parent); }
	}

	static final class Database extends ValidationProperty implements IDatabaseProperty {
		Database(Element elem, ValidationModelElement parent) { super(elem, parent); }
	}

	static final class Entity extends ValidationProperty implements IEntityProperty {
		Entity(Element elem, ValidationModelElement parent) { super(elem, parent); }
	}

	static final class Enum extends ValidationProperty implements IEnumProperty {
		Enum(Element elem, ValidationModelElement parent) { super(elem, parent); }

		/**
		 * Items are found through the document map, so only EnumItem children that readChildren
		 * created under this property appear, in document order. An enum property with no items
		 * gives an empty list.
		 */
		public List<IEnumItem> getEnumItemList() {
			return children(IEnumItem.class);
		}
	}

	static final class Field extends ValidationProperty implements IFieldProperty {
		Field(Element elem, ValidationModelElement parent) { super(elem, parent); }
	}

	static final class File extends ValidationProperty implements IFileProperty {
		File(Element elem, ValidationModelElement parent) { super(elem, parent); }
	}

	static final class Float extends ValidationProperty implements IFloatProperty {
		Float(Element elem, ValidationModelElement parent) { super(elem, parent); }
	}

	static final class Integer extends ValidationProperty implements IIntegerProperty {
		Integer(Element elem, ValidationModelElement parent) { super(elem, parent); }
	}

	static final class ListProp extends ValidationProperty implements IListProperty {
		ListProp(Element elem, ValidationModelElement parent) { super(elem, parent); }
	}

	static final class Ordering extends ValidationProperty implements IOrderingProperty {
		Ordering(Element elem, ValidationModelElement parent) { super(elem, parent); }
	}

	static final class RelationshipRoleChain extends ValidationProperty implements IRelationshipRoleChainProperty {
		RelationshipRoleChain(Element elem, ValidationModelElement parent) { super(elem, parent); }
	}

	static final class SelectionExpression extends ValidationProperty implements ISelectionExpressionProperty {
		SelectionExpression(Element elem, ValidationModelElement parent) { super(elem, parent); }
	}

	static final class StoredProcedure extends ValidationProperty implements IStoredProcedureProperty {
		StoredProcedure(Element elem, ValidationModelElement parent) { super(elem, parent); }
	}

	static final class StringProp extends ValidationProperty implements IStringProperty {
		StringProp(Element elem, ValidationModelElement parent) { super(elem, parent); }

		/** The script (Proposals) that computes the values offered for the property. */
		public String getProposalsScriptText() {
			// Only the first Proposals child is read; "" when there is none.
			return elem.valueOf("string(Proposals[1])");
		}
	}

	static final class Text extends ValidationProperty implements ITextProperty {
		Text(Element elem, ValidationModelElement parent) { super(elem, parent); }
	}

	/** An item (EnumItem) of an enumeration property: its value and label. */
	static final class EnumItem extends ValidationModelElement implements IEnumItem {
		/**
		 * EnumItem extends ValidationModelElement directly, not ValidationProperty. It therefore
		 * has no description or enabled-condition getters, and its public type is fixed here
		 * instead of found by reflection.
		 */
		EnumItem(Element elem, ValidationModelElement parent) {
			super(elem, parent, parent.document);
		}

		public Class<? extends IModelElement> getPublicType() {
			return IEnumItem.class;
		}
	}
}
