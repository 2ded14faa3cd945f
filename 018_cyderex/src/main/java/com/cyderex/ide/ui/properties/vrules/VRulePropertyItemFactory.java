/*
 * Maps each kind of V-rule validation property to a property-sheet editor item and builds those
 * items on demand. A static block registers, for each property interface, the public
 * (IValidationProperty, int) constructor of a nested adapter class along with an external-editors
 * count. createPropertyItem finds the constructor by the property's public type and calls it by
 * reflection. getMaxExternalEditorsCount scans a container's properties for the largest registered
 * count. Each adapter reads its settings from the property's string values and its label from
 * ComponentsViewers.LABEL_PROVIDER, then hands them to a generic item superclass.
 */
package com.cyderex.ide.ui.properties.vrules;

import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.script.ScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;
import com.cyderex.commons.mf.ui.properties.IntegerPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.eclipse.ui.graphics.SystemColor;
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
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.IAbstractVRuleElement;
import com.cyderex.ide.model.IUnitSubElement;
import com.cyderex.ide.model.IVRuleSubElement;
import com.cyderex.ide.ui.properties.items.AttributePropertyItem;
import com.cyderex.ide.ui.properties.items.AttributesPropertyItem;
import com.cyderex.ide.ui.properties.items.DatabasePropertyItem;
import com.cyderex.ide.ui.properties.items.EntityPropertyItem;
import com.cyderex.ide.ui.properties.items.EnumPropertyItem;
import com.cyderex.ide.ui.properties.items.FieldPropertyItem;
import com.cyderex.ide.ui.properties.items.FloatPropertyItem;
import com.cyderex.ide.ui.properties.items.ListPropertyItem;
import com.cyderex.ide.ui.properties.items.OrderingPropertyItem;
import com.cyderex.ide.ui.properties.items.RelationshipRoleChainPropertyItem;
import com.cyderex.ide.ui.properties.items.SelectionExpressionPropertyItem;
import com.cyderex.ide.ui.properties.items.StoreProcedurePropertyItem;
import com.cyderex.ide.ui.properties.items.TextAreaPropertyItem;
import com.cyderex.ide.ui.properties.items.WorkspaceFilePropertyItem;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.Script;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * Factory class for building property items for V-rules.
 *
 */
public final class VRulePropertyItemFactory {

	/**
	 * Keyed by the exact property interface that getPublicType returns. Only registerConstructor
	 * writes to this map, and only the static block calls it, so the map is filled once during
	 * class initialization.
	 */
	private static final Map<Class<? extends IValidationProperty>, Constructor<? extends IPropertyItem>> CONSTRUCTORS = new HashMap<Class<? extends IValidationProperty>, Constructor<? extends IPropertyItem>>();

	/**
	 * Read only by getMaxExternalEditorsCount. createPropertyItem ignores these stored counts and
	 * passes the caller's count to each item.
	 */
	private static final Map<Class<? extends IValidationProperty>, Integer> EXTERNAL_EDITORS_COUNT = new HashMap<Class<? extends IValidationProperty>, Integer>();

	static {
		// The cast goes through the raw Class type, so the compiler does not check the pairing
		// here. A class is accepted only if reflection finds its (IValidationProperty, int)
		// constructor at registration.
		registerConstructor(IAttributeProperty.class,
				(Class<? extends IPropertyItem>) (Class) AttributeVRulePropertyItem.class, 1);
		registerConstructor(IAttributesProperty.class, AttributesVRulePropertyItem.class, 1);
		registerConstructor(IBooleanProperty.class,
				(Class<? extends IPropertyItem>) (Class) BooleanVRulePropertyItem.class, 0);
		registerConstructor(IDatabaseProperty.class,
				(Class<? extends IPropertyItem>) (Class) DatabaseVRulePropertyItem.class, 1);
		registerConstructor(IEntityProperty.class,
				(Class<? extends IPropertyItem>) (Class) EntityVRulePropertyItem.class, 2);
		registerConstructor(IEnumProperty.class,
				(Class<? extends IPropertyItem>) (Class) EnumVRulePropertyItem.class, 1);
		registerConstructor(IFieldProperty.class,
				(Class<? extends IPropertyItem>) (Class) FieldVRulePropertyItem.class, 2);
		// File properties register the largest count, 3. Any container that holds one therefore
		// makes getMaxExternalEditorsCount return 3.
		registerConstructor(IFileProperty.class, WorkspaceFileVRulePropertyItem.class, 3);
		registerConstructor(IFloatProperty.class,
				(Class<? extends IPropertyItem>) (Class) FloatVRulePropertyItem.class, 0);
		registerConstructor(IIntegerProperty.class,
				(Class<? extends IPropertyItem>) (Class) IntegerVRulePropertyItem.class, 0);
		registerConstructor(IListProperty.class,
				(Class<? extends IPropertyItem>) (Class) ListVRulePropertyItem.class, 1);
		registerConstructor(IOrderingProperty.class,
				(Class<? extends IPropertyItem>) (Class) OrderingVRulePropertyItem.class, 2);
		registerConstructor(IRelationshipRoleChainProperty.class,
				(Class<? extends IPropertyItem>) (Class) RelationshipRoleChainVRulePropertyItem.class, 1);
		registerConstructor(ISelectionExpressionProperty.class,
				SelectionExpressionVRulePropertyItem.class, 2);
		registerConstructor(IStoredProcedureProperty.class,
				(Class<? extends IPropertyItem>) (Class) StoreProcedureVRulePropertyItem.class, 0);
		registerConstructor(IStringProperty.class,
				(Class<? extends IPropertyItem>) (Class) StringVRulePropertyItem.class, 0);
		registerConstructor(ITextProperty.class,
				(Class<? extends IPropertyItem>) (Class) TextAreaVRulePropertyItem.class, 2);
	}

	/**
	 * getConstructor matches parameter types exactly, so each adapter must declare a public
	 * constructor taking (IValidationProperty, int). A constructor with other or wider parameters
	 * is not found.
	 */
	private static void registerConstructor(Class<? extends IValidationProperty> valPropClazz,
			Class<? extends IPropertyItem> cl, int externalEditorsCoute) {
		try {
			Constructor<? extends IPropertyItem> constr = cl.getConstructor(IValidationProperty.class,
					int.class);
			CONSTRUCTORS.put(valPropClazz, constr);
			EXTERNAL_EDITORS_COUNT.put(valPropClazz, externalEditorsCoute);
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "Could not find a suitable public constructor for the class "
					+ cl, "com.cyderex.ide.ui");
		}
	}

	/**
	 * Holds only static members and is never instantiated.
	 */
	private VRulePropertyItemFactory() {
	}

	static final class AttributeVRulePropertyItem extends AttributePropertyItem {

		public AttributeVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
			// Flags are true only when the stored string equals "true" exactly, so null, "TRUE" or
			// "yes" all give false. The same test is used by every adapter below.
			super(prop.getStringValue(IAttributeProperty.AttributeName.class),
					ComponentsViewers.LABEL_PROVIDER.getText(prop),
					prop.getStringValue(IAttributeProperty.EntityIdExpr.class),
					"true".equals(prop.getStringValue(IAttributeProperty.IncludeDerived.class)),
					externalEditorsCount);
		}
	}

	private static final class AttributesVRulePropertyItem extends AttributesPropertyItem {

		public AttributesVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
			// Unlike the other adapters, the superclass takes the label first and the attribute
			// name second.
			super(ComponentsViewers.LABEL_PROVIDER.getText(prop),
					prop.getStringValue(IAttributesProperty.AttributeName.class), null, null,
					"true".equals(prop.getStringValue(IAttributesProperty.IncludeDerived.class)),
					prop.getStringValue(IAttributesProperty.EntityIdExpr.class),
					"true".equals(prop.getStringValue(IAttributesProperty.EnabledImportExtraAttributes.class)),
					externalEditorsCount);
		}
	}

	private static final class BooleanVRulePropertyItem extends NewBooleanPropertyItem {

		public BooleanVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
			super(prop.getStringValue(IBooleanProperty.AttributeName.class),
					ComponentsViewers.LABEL_PROVIDER.getText(prop), externalEditorsCount);
		}
	}

	private static final class DatabaseVRulePropertyItem extends DatabasePropertyItem {

		public DatabaseVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
			super(prop.getStringValue(IDatabaseProperty.AttributeName.class),
					ComponentsViewers.LABEL_PROVIDER.getText(prop), externalEditorsCount);
		}
	}

	private static final class EntityVRulePropertyItem extends EntityPropertyItem {

		public EntityVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
			super(prop.getStringValue(IEntityProperty.AttributeName.class),
					ComponentsViewers.LABEL_PROVIDER.getText(prop),
					"true".equals(prop.getStringValue(IEntityProperty.IncludeDerived.class)),
					"true".equals(prop.getStringValue(IEntityProperty.Removable.class)), externalEditorsCount);
		}
	}

	private static final class EnumVRulePropertyItem extends EnumPropertyItem {

		public EnumVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
			super(prop.getStringValue(IEnumProperty.AttributeName.class),
					ComponentsViewers.LABEL_PROVIDER.getText(prop),
					prop.getStringValue(IEnumProperty.EmptyInheritedLabel.class), externalEditorsCount);
			
			// The cast depends on the registration pairing IEnumProperty with this class. Any
			// other property type would throw here; createPropertyItem would then log the error
			// and return null.
			IEnumProperty enumProp = (IEnumProperty) prop;
			List<IEnumItem> enumItems = enumProp.getEnumItemList();
			int count = enumItems.size();
			String[] values = new String[count];
			String[] labels = new String[count];
			int i = 0;
			// The shared index keeps the two arrays aligned. Items with values "a" and "b" give
			// values {"a","b"} and labels holding each item's display text in the same order. An
			// empty list gives two empty arrays.
			for (IEnumItem enumItem : enumItems) {
				values[i] = enumItem.getStringValue(IEnumItem.Value.class);
				labels[i] = ComponentsViewers.LABEL_PROVIDER.getText(enumItem);
				i++;
			}
			setLabels(labels);
			setValues(values);
		}
	}

	private static final class FieldVRulePropertyItem extends FieldPropertyItem {

		public FieldVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
			super(prop.getStringValue(IFieldProperty.AttributeName.class),
					ComponentsViewers.LABEL_PROVIDER.getText(prop), externalEditorsCount);
		}
	}

	private static final class WorkspaceFileVRulePropertyItem extends WorkspaceFilePropertyItem {

		public WorkspaceFileVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
			// Attribute name and extension go to the superclass as null and are set just after,
			// from getInfo, which the text-area item also uses.
			super(ComponentsViewers.LABEL_PROVIDER.getText(prop), null, null, externalEditorsCount);
			String[] info = getInfo(prop);
			setAttrName(info[0]);
			setExtension(info[1]);
		}

		public final static String[] getInfo(IValidationProperty prop) {
			String attrName = prop.getStringValue(IFileProperty.AttributeName.class);
			// A null or empty extension becomes "" and is then trimmed, so " xml " gives "xml".
			// The attribute name is passed through unchanged and may be null.
			String extension = StringUtils.defaultIfEmpty(prop.getStringValue(IFileProperty.Extension.class), "")
					.trim();
			return new String[] { attrName, extension };
		}
	}

	private static final class FloatVRulePropertyItem extends FloatPropertyItem {

		public FloatVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
			super(prop.getStringValue(IFloatProperty.AttributeName.class),
					ComponentsViewers.LABEL_PROVIDER.getText(prop), false, externalEditorsCount);
		}
	}

	private static final class IntegerVRulePropertyItem extends IntegerPropertyItem {

		public IntegerVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
			super(prop.getStringValue(IIntegerProperty.AttributeName.class),
					ComponentsViewers.LABEL_PROVIDER.getText(prop), false, externalEditorsCount);
		}
	}

	private static final class ListVRulePropertyItem extends ListPropertyItem {

		public ListVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
			super(prop.getStringValue(IListProperty.AttributeName.class),
					ComponentsViewers.LABEL_PROVIDER.getText(prop),
					prop.getStringValue(IListProperty.ElementName.class), IVRuleSubElement.class,
					externalEditorsCount);
		}
	}

	private static final class OrderingVRulePropertyItem extends OrderingPropertyItem {

		public OrderingVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
			super(prop.getStringValue(IOrderingProperty.AttributeName.class),
					ComponentsViewers.LABEL_PROVIDER.getText(prop),
					prop.getStringValue(IOrderingProperty.ElementsExpr.class), externalEditorsCount);
		}
	}

	private static final class RelationshipRoleChainVRulePropertyItem extends RelationshipRoleChainPropertyItem {

		public RelationshipRoleChainVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
			super(prop.getStringValue(IRelationshipRoleChainProperty.AttributeName.class),
					prop.getStringValue(IRelationshipRoleChainProperty.SourceEntityIdExpr.class),
					prop.getStringValue(IRelationshipRoleChainProperty.TargetEntityIdExpr.class),
					ComponentsViewers.LABEL_PROVIDER.getText(prop),
					"true".equals(prop.getStringValue(IRelationshipRoleChainProperty.Removable.class)),
					externalEditorsCount);
		}
	}

	private static final class SelectionExpressionVRulePropertyItem extends SelectionExpressionPropertyItem {

		public SelectionExpressionVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
			super(prop.getStringValue(ISelectionExpressionProperty.AttributeName.class),
					ComponentsViewers.LABEL_PROVIDER.getText(prop), externalEditorsCount);
		}
	}

	private static final class StoreProcedureVRulePropertyItem extends StoreProcedurePropertyItem {

		public StoreProcedureVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
			super(prop.getStringValue(IStoredProcedureProperty.AttributeName.class),
					prop.getStringValue(IStoredProcedureProperty.DatabaseIdExpr.class),
					ComponentsViewers.LABEL_PROVIDER.getText(prop), externalEditorsCount, true);
		}
	}

	/**
	 * A combo item whose drop-down proposals are computed by the property's Groovy script. Missing
	 * script text is stored as "".
	 */
	final static class StringVRulePropertyItem extends ComboPropertyItem {

		private final String fProposalScript;

		public StringVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
			super(prop.getStringValue(IStringProperty.AttributeName.class),
					ComponentsViewers.LABEL_PROVIDER.getText(prop), externalEditorsCount, true);
			// set proposal script
			fProposalScript = Strings.nullToEmpty(((IStringProperty) prop).getProposalsScriptText());
		}

		/**
		 * Runs the proposal script again on every refresh against the selected model. Only a List
		 * result is used to fill the drop-down.
		 */
		@Override
		public void refresh(List<IMFElement> models, final IMFElement model, IMFElement commonParent,
				Object data) {
			// Assumes the control created by ComboPropertyItem is a CCombo2; text can always be
			// typed freely, with or without proposals.
			CCombo2 combo = (CCombo2) ctrl;
			combo.setEditable(true);
			List<?> values = null;
			// With no model, no script runs and the combo shows no proposals.
			if (model != null) {
				try {
					Class<?> script = GroovyHelper.REGISTRY
							.getGroovyScript(fProposalScript, GroovyHelper.CLASS_LOADER, null)
							.getScriptClass();
					Binding binding = new Binding();
					// The script sees the model's DOM element as "element". A model that is not an
					// MFElement throws here, is caught below and leaves no proposals.
					binding.setVariable("element", ((MFElement) model).getDOMElement());
					// getById converts its argument with ObjectUtils.toString, so null becomes "",
					// and resolves it through the selected model.
					binding.setVariable("getById", new Closure(script) {

						public Object doCall(Object obj) {
							return model.getElementById(ObjectUtils.toString(obj));
						}
					});
					Script scriptObject = InvokerHelper.createScript(script, binding);
					Object result = scriptObject.run();
					// Results that are not a List, such as a single string or an array, are
					// dropped.
					if (result instanceof List<?>) {
						values = (List<?>) result;
					}
				} catch (Throwable e) {
					/*
					 * script failures are ignored and leave no proposals
					 */
				}
			}
			String[] items = new String[0];
			if (values != null && !values.isEmpty()) {
				items = new String[values.size()];
				for (int i = 0; i < items.length; i++) {
					// Each value becomes its toString, but null entries stay null. For example,
					// [1, null, "x"] gives {"1", null, "x"}.
					items[i] = ObjectUtils.toString(values.get(i), null);
				}
			}
			// The arrow is shown only when there is at least one proposal.
			combo.setArrowVisibility(items != null && items.length > 0);
			// The value shared by the selected models is turned from null to "" before it becomes
			// the combo text.
			String commonValue = Strings.nullToEmpty(getCommonValue(models, model, data));
			setItems(items, commonValue, null, null);
			// The text colour is reset to black on every refresh.
			combo.setTextForeground(SystemColor.BLACK.get());
		}
	}

	private static final class TextAreaVRulePropertyItem extends TextAreaPropertyItem {

		/**
		 * Set only for script content. For any other content type it stays null, and
		 * getScriptProposalProvider returns null.
		 */
		private IScriptProposalProvider proposalProvider;

		public TextAreaVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
			super(ComponentsViewers.LABEL_PROVIDER.getText(prop), prop
					.getStringValue(ITextProperty.ElementName.class), prop
					.getStringValue(ITextProperty.ContentType.class), "true".equals(prop
					.getStringValue(ITextProperty.CanMoveToFile.class)), externalEditorsCount);
			if ("script".equals(prop.getStringValue(ITextProperty.ContentType.class))) {
				proposalProvider = new ScriptProposalProvider(ScriptKind.of("rtx", "vrule"));
			}
		}

		@Override
		protected String getMoveToFileLinkToolTip() {
			// The "Move to File" tooltip applies only when the rule's container holds a file
			// property; otherwise the superclass tooltip is used.
			IValidationProperty wsFileProp = retrieveWorkspaceFileProperty();
			if (wsFileProp != null) {
				return "Move to File";
			}
			return super.getMoveToFileLinkToolTip();
		}

		private final IValidationProperty retrieveWorkspaceFileProperty() {
			// Only V-rule elements have a validation container, so the link finds no file property
			// for any other element.
			if (!(elem instanceof IAbstractVRuleElement)) {
				return null;
			}
			IValidationContainer holder = VRuleHelper.getValidationContainer((IAbstractVRuleElement) elem);
			if (holder == null) {
				return null;
			}
			// Returns the first file property in the container's list order, or null when there is
			// none.
			return Iterables.find(holder.getPropertyList(), Predicates.instanceOf(IFileProperty.class), null);
		}

		/**
		 * Moves the text using the file property's attribute name and trimmed extension, or two
		 * nulls when the container has no file property.
		 */
		protected void moveToFileLinkRun(MFPropertySection propSection) {
			IValidationProperty wsFileProp = retrieveWorkspaceFileProperty();
			String fileAttrName = null;
			String fileExtension = null;
			if (wsFileProp != null) {
				String[] info = WorkspaceFileVRulePropertyItem.getInfo(wsFileProp);
				fileAttrName = info[0];
				fileExtension = info[1];
			}
			super.moveToFileLinkRun(propSection, fileAttrName, fileExtension);
		}

		@Override
		protected Class<? extends IMFElement> getTextNodePublicType() {
			return IUnitSubElement.class;
		}

		protected IScriptProposalProvider getScriptProposalProvider() {
			return proposalProvider;
		}
	}

	/**
	 * Returns null for a null property or for a public type not registered above. Lookup is by
	 * exact public type, so a type that is not itself a key is not matched through its
	 * super-interfaces.
	 */
	public static final IPropertyItem createPropertyItem(IValidationProperty prop, int externalEditorsCount) {
		Constructor<? extends IPropertyItem> constr = prop != null ? CONSTRUCTORS.get(prop.getPublicType())
				: null;
		if (constr != null) {
			try {
				// newInstance wraps any exception thrown by the adapter constructor, such as the
				// enum cast failing. The exception is logged with the adapter class, and the
				// method returns null instead of throwing.
				return constr.newInstance(prop, externalEditorsCount);
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e, "Could not create an object of class "
						+ constr.getDeclaringClass(), "com.cyderex.ide.ui");
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns the largest registered count among the container's properties. For example, string
	 * (0), entity (2) and file (3) give 3. A null container or an empty list gives 0, and
	 * unregistered types count as 0.
	 */
	public static final int getMaxExternalEditorsCount(IValidationContainer validationContainer) {
		if (validationContainer == null) {
			return 0;
		}
		int res = 0;
		for (IValidationProperty prop : validationContainer.getPropertyList()) {
			Integer v = EXTERNAL_EDITORS_COUNT.get(prop.getPublicType());
			if (v == null) {
				v = 0;
			}
			res = Math.max(res, v);
		}
		return res;
	}
}
