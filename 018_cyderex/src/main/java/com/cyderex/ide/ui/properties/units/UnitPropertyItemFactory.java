/*
 * Builds property-editor items for unit property descriptors by picking an adapter class from the
 * descriptor's type name. The static initializer fills a map from type names to reflective
 * constructors once, when the class loads. createPropertyItem then looks up the descriptor's type
 * in that map and calls the constructor with the descriptor and an external editors count. Most
 * adapters read their settings from named keys of the descriptor and pass them to an editor base
 * class. Each adapter adds an isEnabled rule, and descriptors that report an error status get an
 * error item instead.
 */
package com.cyderex.ide.ui.properties.units;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.script.ScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.commons.mf.ui.properties.IntegerPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.PasswordPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.IUnitSubElement;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.properties.items.AttributePropertyItem;
import com.cyderex.ide.ui.properties.items.AttributesPropertyItem;
import com.cyderex.ide.ui.properties.items.CollectorURLFragmentPropertyItem;
import com.cyderex.ide.ui.properties.items.ContentTypePropertyItem;
import com.cyderex.ide.ui.properties.items.ContextParametersPropertyItem;
import com.cyderex.ide.ui.properties.items.DatabasePropertyItem;
import com.cyderex.ide.ui.properties.items.EntityPropertyItem;
import com.cyderex.ide.ui.properties.items.EnumPropertyItem;
import com.cyderex.ide.ui.properties.items.FloatPropertyItem;
import com.cyderex.ide.ui.properties.items.JobPropertyItem;
import com.cyderex.ide.ui.properties.items.ListPropertyItem;
import com.cyderex.ide.ui.properties.items.ModulePropertyItem;
import com.cyderex.ide.ui.properties.items.OrderingPropertyItem;
import com.cyderex.ide.ui.properties.items.ParameterCollectorPropertyItem;
import com.cyderex.ide.ui.properties.items.RelationshipRoleChainPropertyItem;
import com.cyderex.ide.ui.properties.items.RelationshipRolePropertyItem;
import com.cyderex.ide.ui.properties.items.SMTPServerPropertyItem;
import com.cyderex.ide.ui.properties.items.SelectionExpressionPropertyItem;
import com.cyderex.ide.ui.properties.items.SiteViewPropertyItem;
import com.cyderex.ide.ui.properties.items.SortAttributesPropertyItem;
import com.cyderex.ide.ui.properties.items.StoreProcedurePropertyItem;
import com.cyderex.ide.ui.properties.items.TextAreaPropertyItem;
import com.cyderex.ide.ui.properties.items.TypePropertyItem;
import com.cyderex.ide.ui.properties.items.WebServiceProviderPropertyItem;
import com.cyderex.ide.ui.properties.items.WorkspaceFilePropertyItem;
import com.cyderex.ide.ui.properties.items.XSDTypePropertyItem;
import com.cyderex.ide.units.core.IEnumProperty;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitProperty.Type;
import com.cyderex.ide.units.core.IUnitPropertyHolder;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public final class UnitPropertyItemFactory {

  /**
   * Keyed by a Type element name; each value is a public constructor taking (IUnitProperty, int).
   * Entries are written only during class initialization; after that the map is only read, by
   * createPropertyItem.
   */
  private static final Map<String, Constructor<? extends IUnitPropertyItem>> CONSTRUCTORS;

  static {
    // The map must exist before any registerConstructor call below, because each call puts into
    // it.
    CONSTRUCTORS = new HashMap<String, Constructor<? extends IUnitPropertyItem>>();

    // One class per type name; registering the same name twice would silently replace the earlier
    // entry, since HashMap.put overwrites. Note that FILE maps to the workspace-file adapter,
    // STRING to a text-field adapter and TEXT to a text-area adapter.
    registerConstructor(Type.ATTRIBUTE.getElementName(),
        AttributeUnitPropertyItem.class);
    registerConstructor(Type.ATTRIBUTES.getElementName(),
        AttributesUnitPropertyItem.class);
    registerConstructor(Type.BOOLEAN.getElementName(),
        BooleanUnitPropertyItem.class);
    registerConstructor(Type.COLLECTOR_URL_FRAGMENT.getElementName(),
        CollectorURLFragmentUnitPropertyItem.class);
    registerConstructor(Type.CONTENT_TYPE.getElementName(),
        ContentTypeUnitPropertyItem.class);
    registerConstructor(Type.CONTEXT_PARAMETERS.getElementName(),
        ContextParametersUnitPropertyItem.class);
    registerConstructor(Type.DB.getElementName(),
        DatabaseUnitPropertyItem.class);
    registerConstructor(Type.ENTITY.getElementName(),
        EntityUnitPropertyItem.class);
    registerConstructor(Type.ENUM.getElementName(),
        EnumUnitPropertyItem.class);
    registerConstructor(Type.FILE.getElementName(),
        WorkspaceFileUnitPropertyItem.class);
    registerConstructor(Type.FLOAT.getElementName(),
        FloatUnitPropertyItem.class);
    registerConstructor(Type.INTEGER.getElementName(),
        IntegerUnitPropertyItem.class);
    registerConstructor(Type.JOB.getElementName(),
        JobUnitPropertyItem.class);
    registerConstructor(Type.LIST.getElementName(),
        ListUnitPropertyItem.class);
    registerConstructor(Type.MODULE.getElementName(),
        ModuleUnitPropertyItem.class);
    registerConstructor(Type.ORDERING.getElementName(),
        OrderingUnitPropertyItem.class);
    registerConstructor(Type.PARAMETER_COLLECTOR_TYPE.getElementName(),
        ParameterCollectorUnitPropertyItem.class);
    registerConstructor(Type.PASSWORD.getElementName(),
        PasswordUnitPropertyItem.class);
    registerConstructor(Type.REL_ROLE.getElementName(),
        RelationshipRoleUnitPropertyItem.class);
    registerConstructor(Type.REL_ROLE_CHAIN.getElementName(),
        RelationshipRoleChainUnitPropertyItem.class);
    registerConstructor(Type.SELECTION_EXPRESSION.getElementName(),
        SelectionExpressionUnitPropertyItem.class);
    registerConstructor(Type.SITE_VIEW.getElementName(),
        SiteViewUnitPropertyItem.class);
    registerConstructor(Type.SMTP_SERVER.getElementName(),
        SMTPServerUnitPropertyItem.class);
    registerConstructor(Type.SORT_ATTRIBUTES.getElementName(),
        SortAttributesUnitPropertyItem.class);
    registerConstructor(Type.STORE_PROCEDURE.getElementName(),
        StoreProcedureUnitPropertyItem.class);
    registerConstructor(Type.STRING.getElementName(),
        StringUnitPropertyItem.class);
    registerConstructor(Type.TEXT.getElementName(),
        TextAreaUnitPropertyItem.class);
    registerConstructor(Type.TYPE.getElementName(),
        TypeUnitPropertyItem.class);
    registerConstructor(Type.WEB_SERVICE_PROVIDER.getElementName(),
        WebServiceProviderUnitPropertyItem.class);
    registerConstructor(Type.XSD_TYPE.getElementName(),
        XSDTypeUnitPropertyItem.class);
  }

  /**
   * Class.getConstructor only finds public constructors, so every adapter must declare a public
   * constructor with exactly the (IUnitProperty, int) signature to be usable here.
   */
  private static void registerConstructor(String type, Class<? extends IUnitPropertyItem> cl) {
    // On any failure the error is logged and the type is left out of the map, so
    // createPropertyItem later returns null for that type instead of class loading failing.
    try {
      Constructor<? extends IUnitPropertyItem> constr = cl.getConstructor(
          new Class<?>[]{IUnitProperty.class, int.class});
      CONSTRUCTORS.put(type, constr);
    } catch (Throwable e) {
      WRUIStartupPlugin.logException(e,
          new StringBuilder("Could not find a suitable public constructor for the class ").append(cl).toString(),
          "com.cyderex.ide.ui");
    }
  }

  /**
   * Stands in for a property whose descriptor reports an error status; it passes the type and
   * status text to the base error item.
   */
  private final static class ErrorPropertyItem extends com.cyderex.ide.ui.properties.items.ErrorPropertyItem
      implements IUnitPropertyItem {

    public ErrorPropertyItem(String type, String errorStatus,
        int externalEditorsCount) {
      super(type, errorStatus, externalEditorsCount);
    }

    /**
     * Enabled only when a commonElementParent is supplied; a null parent disables the item. Most
     * adapters below use this same rule.
     */
    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }

  /**
   * Reads attributeName, entityIdExpr and includeDerived from the descriptor and marks itself for
   * automatic preloading.
   */
  private final static class AttributeUnitPropertyItem extends AttributePropertyItem
      implements IAutoPreloadingElement, IUnitPropertyItem {

    public AttributeUnitPropertyItem(IUnitProperty prop,
        int externalEditorsCount) {
      // "true".equals(...) is null-safe: a missing key or any value other than exactly "true"
      // gives false.
      super(prop.get("attributeName"), prop.getLabel(),
          prop.get("entityIdExpr"), "true".equals(prop
              .get("includeDerived")),
          externalEditorsCount);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }

  /**
   * The literal "All" is handed to the base item together with allAttributeName, and the two flags
   * follow the same "true".equals rule.
   */
  private final static class AttributesUnitPropertyItem extends AttributesPropertyItem 
      implements IAutoPreloadingElement, IUnitPropertyItem {

    public AttributesUnitPropertyItem(IUnitProperty unitProp,
        int externalEditorsCount) {
      super(unitProp.getLabel(), unitProp.get("attributeName"), 
          unitProp.get("allAttributeName"), "All", "true".equals(unitProp
          .get("includeDerived")), unitProp.get("entityIdExpr"), 
          "true".equals(unitProp.get("enabledImportExtraAttributes")),
          externalEditorsCount);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }

  /**
   * Always enabled, even when no common parent is supplied.
   */
  private final static class BooleanUnitPropertyItem extends NewBooleanPropertyItem
      implements IUnitPropertyItem {

    public BooleanUnitPropertyItem(IUnitProperty unitProp,
        int externalEditorsCount) {
      super(unitProp.get("attributeName"),
          unitProp.getLabel(), externalEditorsCount);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return true;
    }

  }

  /**
   * The multiple flag comes from the descriptor's multiple key and is false unless that key is
   * exactly "true".
   */
  private final static class CollectorURLFragmentUnitPropertyItem extends
      CollectorURLFragmentPropertyItem 
      implements IUnitPropertyItem {

    public CollectorURLFragmentUnitPropertyItem(IUnitProperty prop,
        int externalEditorsCount) {
      super(prop.get("attributeName"), prop.getLabel(),
          "true".equals(prop.get("multiple")),
          externalEditorsCount);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }

 
  /**
   * Like the boolean, float, integer, string and type adapters, this one is always enabled.
   */
  private final static class ContentTypeUnitPropertyItem extends
      ContentTypePropertyItem implements IUnitPropertyItem {

    public ContentTypeUnitPropertyItem(IUnitProperty prop,
        int externalEditorsCount) {
      super(prop.get("attributeName"), prop
          .get("typeAttributeName"), prop.getLabel(),
          externalEditorsCount, true);
    }
    
    /**
     * Runs the base refresh first and then updates hyperlink state.
     */
    @Override
	public void refresh(List<IMFElement> currentElements,
	    IMFElement commonElementParent, IMFElement commonUsedParent,
			Object data) {
		super.refresh(currentElements, commonElementParent, commonUsedParent, data);
		// Passes the root of the common parent, or null when there is no common parent, so a
		// selection without one does not dereference null.
		updateHyperLinksStatus(commonElementParent == null ? null : commonElementParent.getRootElement());
	}

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return true;
    }

  }

  /**
   * Both the multiple and writeOnlyParameters flags default to false when their keys are absent.
   */
  private final static class ContextParametersUnitPropertyItem extends
      ContextParametersPropertyItem
      implements IUnitPropertyItem {

    public ContextParametersUnitPropertyItem(IUnitProperty prop,
        int externalEditorsCount) {
      super(prop.get("attributeName"), prop.getLabel(),
          "true".equals(prop.get("multiple")),
          "true".equals(prop.get("writeOnlyParameters")),
          externalEditorsCount);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }

  /**
   * Marked as an auto-preloading element and configured only by attributeName and label.
   */
  private final static class DatabaseUnitPropertyItem extends
      DatabasePropertyItem implements IAutoPreloadingElement, IUnitPropertyItem {

    public DatabaseUnitPropertyItem(IUnitProperty unitProp,
        int externalEditorsCount) {
      super(unitProp.get("attributeName"),
          unitProp.getLabel(), externalEditorsCount);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }

  /**
   * includeDerived and removable are each true only for the exact string "true".
   */
  private final static class EntityUnitPropertyItem extends EntityPropertyItem
      implements IUnitPropertyItem {

    public EntityUnitPropertyItem(IUnitProperty prop,
        int externalEditorsCount) {
      super(prop.get("attributeName"), prop.getLabel(),
          "true".equals(prop.get("includeDerived")),
          "true".equals(prop.get("removable")),
          externalEditorsCount);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }

  /**
   * Builds the choice list from the enum descriptor's items after the base item is constructed.
   */
  private final static class EnumUnitPropertyItem extends EnumPropertyItem
      implements IUnitPropertyItem {

    public EnumUnitPropertyItem(IUnitProperty unitProp,
        int externalEditorsCount) {
      // defaultString turns a missing emptyInheritedLabel into an empty string before it reaches
      // the base item.
      super(unitProp.get("attributeName"),
          unitProp.getLabel(),
          StringUtils.defaultString(unitProp
              .get("emptyInheritedLabel")),
          externalEditorsCount);
      // Assumes every descriptor registered under ENUM implements IEnumProperty. If one does not,
      // the cast throws inside the reflective call, and createPropertyItem logs the failure and
      // returns null.
      IEnumProperty enumProp = (IEnumProperty) unitProp;
      // values and labels are parallel arrays indexed the same way; for items (a,"A") and (b,"B")
      // the result is values {a,b} and labels {A,B}. No items gives two empty arrays.
      int count = enumProp.getItems().size();
      String[] values = new String[count];
      String[] labels = new String[count];
      for (int i = 0; i < count; i++) {
        values[i] = enumProp.getItems().get(i).getValue();
        labels[i] = enumProp.getItems().get(i).getLabel();
      }
      setLabels(labels);
      setValues(values);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }

  /**
   * Edits an attribute that names a workspace file, optionally limited to one extension.
   */
  private static final class WorkspaceFileUnitPropertyItem extends
      WorkspaceFilePropertyItem implements IUnitPropertyItem {

    public WorkspaceFileUnitPropertyItem(IUnitProperty unitProp, int externalEditorsCount) {
      // The base item gets null for the attribute name and extension; the real values are set just
      // below from getInfo.
      super(unitProp.getLabel(), null, null, externalEditorsCount);
      String[] info = getInfo(unitProp);
      setAttrName(info[0]);
      setExtension(info[1]);
    }

    /**
     * Returns a two-element array of attribute name and trimmed extension, which the text-area
     * adapter also uses. For example, " xml " becomes "xml", and a missing or empty extension
     * becomes "". The attribute name may be null.
     */
    public static final String[] getInfo(IUnitProperty unitProp) {
      String attrName = unitProp.get("attributeName");
      String extension = StringUtils.defaultIfEmpty(unitProp.get("extension"), "").trim();
      return new String[] { attrName, extension };
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }
  
  /**
   * The boolean false passed to the base item is fixed for this type, and the item is always
   * enabled.
   */
  private final static class FloatUnitPropertyItem extends FloatPropertyItem
      implements IUnitPropertyItem {

    public FloatUnitPropertyItem(IUnitProperty unitProp,
        int externalEditorsCount) {
      super(unitProp.get("attributeName"),
          unitProp.getLabel(), false, externalEditorsCount);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return true;
    }

  }

  /**
   * Same shape as the float adapter: a fixed false flag, and always enabled.
   */
  private final static class IntegerUnitPropertyItem extends IntegerPropertyItem
      implements IUnitPropertyItem {

    public IntegerUnitPropertyItem(IUnitProperty unitProp,
        int externalEditorsCount) {
      super(unitProp.get("attributeName"),
          unitProp.getLabel(), false, externalEditorsCount);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return true;
    }

  }

  /**
   * Auto-preloading item configured by attributeName and label.
   */
  private final static class JobUnitPropertyItem extends JobPropertyItem
      implements IAutoPreloadingElement, IUnitPropertyItem {

    public JobUnitPropertyItem(IUnitProperty unitProp,
        int externalEditorsCount) {
      super(unitProp.get("attributeName"),
          unitProp.getLabel(), externalEditorsCount);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }
  
  /**
   * List entries are created as elementName children with the public type IUnitSubElement.
   */
  private final static class ListUnitPropertyItem extends ListPropertyItem
      implements IUnitPropertyItem {

    public ListUnitPropertyItem(IUnitProperty unitProp,
        int externalEditorsCount) {
      super(unitProp.get("attributeName"),
          unitProp.getLabel(), unitProp.get("elementName"), IUnitSubElement.class, externalEditorsCount);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }

  /**
   * Auto-preloading item configured by attributeName and label.
   */
  private final static class ModuleUnitPropertyItem extends ModulePropertyItem
      implements IAutoPreloadingElement, IUnitPropertyItem {

    public ModuleUnitPropertyItem(IUnitProperty prop,
        int externalEditorsCount) {
      super(prop.get("attributeName"), prop.getLabel(),
          externalEditorsCount);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }

  /**
   * elementsExpr is passed through unchanged to the base ordering item.
   */
  private final static class OrderingUnitPropertyItem extends
      OrderingPropertyItem implements IUnitPropertyItem {

    public OrderingUnitPropertyItem(IUnitProperty unitProp,
        int externalEditorsCount) {
      super(unitProp.get("attributeName"),
          unitProp.getLabel(),
          unitProp.get("elementsExpr"),
          externalEditorsCount);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }

  /**
   * Auto-preloading item configured by attributeName and label.
   */
  private final static class ParameterCollectorUnitPropertyItem extends
      ParameterCollectorPropertyItem
      implements IAutoPreloadingElement, IUnitPropertyItem {

    public ParameterCollectorUnitPropertyItem(IUnitProperty unitProp,
        int externalEditorsCount) {
      super(unitProp.get("attributeName"),
          unitProp.getLabel(), externalEditorsCount);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }

  /**
   * Passes both attributeName and cryptedAttributeName to the base item, with a fixed false flag.
   */
  private final static class PasswordUnitPropertyItem extends
      PasswordPropertyItem implements IUnitPropertyItem {

    public PasswordUnitPropertyItem(IUnitProperty unitProp,
        int externalEditorsCount) {
      super(unitProp.get("attributeName"),
          unitProp.getLabel(), unitProp.get("cryptedAttributeName"),
          false, externalEditorsCount);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }

  /**
   * schemaExpr is passed through unchanged to the base item.
   */
  private final static class XSDTypeUnitPropertyItem extends XSDTypePropertyItem
      implements IUnitPropertyItem {

    public XSDTypeUnitPropertyItem(IUnitProperty unitProp,
        int externalEditorsCount) {
      super(unitProp.get("attributeName"),
          unitProp.getLabel(), unitProp.get("schemaExpr"),
          externalEditorsCount);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }

  /**
   * Keeps the descriptor so that the roles offered can depend on its settings, not just on the
   * model.
   */
  private final static class RelationshipRoleUnitPropertyItem extends
      RelationshipRolePropertyItem implements IAutoPreloadingElement,
      IUnitPropertyItem {

    /**
     * Set once in the constructor and read by getAvailableRoles.
     */
    private final IUnitProperty unitProp;

    public RelationshipRoleUnitPropertyItem(IUnitProperty unitProp,
        int externalEditorsCount) {
      super(unitProp.get("attributeName"),
          unitProp.getLabel(), "true".equals(unitProp
              .get("removable")), externalEditorsCount);
      this.unitProp = unitProp;
    }

    /**
     * Delegates to UnitHelper with both the model and this descriptor, overriding the base item's
     * own role lookup.
     */
    @Override
    protected List<IRelationshipRole> getAvailableRoles(IWebMLElement model) {
      return UnitHelper.getAvailableRoles(model, unitProp);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }

  /**
   * Passes both sourceEntityIdExpr and targetEntityIdExpr to the base item, along with a removable
   * flag.
   */
  private final static class RelationshipRoleChainUnitPropertyItem extends
      RelationshipRoleChainPropertyItem
      implements IUnitPropertyItem {

    public RelationshipRoleChainUnitPropertyItem(IUnitProperty unitProp,
        int externalEditorsCount) {
      super(unitProp.get("attributeName"),
          unitProp.get("sourceEntityIdExpr"),
          unitProp.get("targetEntityIdExpr"), unitProp.getLabel(),
          "true".equals(unitProp.get("removable")),
          externalEditorsCount);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }

  /**
   * Configured only by attributeName and label.
   */
  private final static class SelectionExpressionUnitPropertyItem extends
      SelectionExpressionPropertyItem
      implements IUnitPropertyItem {

    public SelectionExpressionUnitPropertyItem(IUnitProperty unitProp,
        int externalEditorsCount) {
      super(unitProp.get("attributeName"),
          unitProp.getLabel(), externalEditorsCount);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }
  
  /**
   * The descriptor's type key is passed to the base item as a third setting.
   */
  private final static class SiteViewUnitPropertyItem extends SiteViewPropertyItem
      implements IAutoPreloadingElement, IUnitPropertyItem {

    public SiteViewUnitPropertyItem(IUnitProperty unitProp,
        int externalEditorsCount) {
      super(unitProp.get("attributeName"), unitProp.getLabel(), 
          unitProp.get("type"), externalEditorsCount);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }

  /**
   * Auto-preloading item that can also fill in a default value.
   */
  private final static class SMTPServerUnitPropertyItem extends SMTPServerPropertyItem
      implements IAutoPreloadingElement, IUnitPropertyItem {

    public SMTPServerUnitPropertyItem(IUnitProperty prop,
        int externalEditorsCount) {
      super(prop.get("attributeName"), prop.getLabel(),
          externalEditorsCount);
    }

    // Selects the only available server when the attribute is still empty
    public void fill(IMFElement element) {
      // Builds an attribute query from '@' and the inherited id. A non-empty current value is
      // kept, so a user's earlier choice is never overwritten.
      if (!Strings.isNullOrEmpty(element.valueOf(new StringBuilder(String.valueOf('@')).append(id).toString()))) {
        return;
      }
      // A null list, an empty list or a list with two or more servers leaves the attribute empty;
      // only exactly one candidate is written.
      List<?> availableElements = getServers(element);
      if (availableElements != null && availableElements.size() == 1) {
        IMFElement singleElement = (IMFElement) availableElements.get(0);
        // Reads the candidate's own id. checkArgument throws IllegalArgumentException if that id
        // is empty, so nothing is written in that case. The write that follows casts the element
        // to MFElement.
        String value = singleElement.valueOf("@id");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
        ((MFElement) element).setAttribute(id, value);
      }
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }

  /**
   * Passes entityIdExpr, attributeIdsExpr and elementName to the base item unchanged.
   */
  private final static class SortAttributesUnitPropertyItem extends
      SortAttributesPropertyItem
      implements IUnitPropertyItem {

    public SortAttributesUnitPropertyItem(IUnitProperty unitProp,
        int externalEditorsCount) {
      super(unitProp.get("attributeName"),
          unitProp.getLabel(), unitProp.get("entityIdExpr"),
          unitProp.get("attributeIdsExpr"),
          unitProp.get("elementName"), externalEditorsCount);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }

  /**
   * databaseIdExpr is passed to the base item, and the final true is a fixed setting for this
   * type.
   */
  private final static class StoreProcedureUnitPropertyItem extends
      StoreProcedurePropertyItem
      implements IAutoPreloadingElement, IUnitPropertyItem {

    public StoreProcedureUnitPropertyItem(IUnitProperty prop,
        int externalEditorsCount) {
      super(prop.get("attributeName"),
          prop.get("databaseIdExpr"), prop.getLabel(),
          externalEditorsCount, true);
    }
    
    // Selects the only available procedure when the attribute is still empty
    public void fill(IMFElement element) {
      // Same guard as the SMTP adapter: an attribute that already has a value is left alone.
      if (!Strings.isNullOrEmpty(element.valueOf(new StringBuilder(String.valueOf('@')).append(id).toString()))) {
        return;
      }
      // Candidates come from computeItems; as above, only exactly one candidate is auto-selected,
      // and its id must be non-empty.
      List<?> availableElements = computeItems(element);
      if (availableElements != null && availableElements.size() == 1) {
        IMFElement singleElement = (IMFElement) availableElements.get(0);
        String value = singleElement.valueOf("@id");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
        ((MFElement) element).setAttribute(id, value);
      }
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }

  /**
   * A plain text field with a fixed false flag; it is always enabled.
   */
  private final static class StringUnitPropertyItem extends TextFieldPropertyItem
      implements IUnitPropertyItem {

    public StringUnitPropertyItem(IUnitProperty unitProp, int externalEditorsCount) {
      super(unitProp.get("attributeName"), unitProp.getLabel(), false,
          externalEditorsCount);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return true;
    }

  }

  /**
   * Edits a child text element and can move its content into a workspace file.
   */
  private final static class TextAreaUnitPropertyItem extends TextAreaPropertyItem
      implements IUnitPropertyItem {

    /**
     * Stays null unless the descriptor's contentType is exactly "script".
     */
    private IScriptProposalProvider proposalProvider;

    public TextAreaUnitPropertyItem(IUnitProperty unitProp,
        int externalEditorsCount) {
      super(unitProp.getLabel(),
          unitProp.get("elementName"), unitProp
              .get("contentType"), "true".equals(unitProp
              .get("canMoveToFile")), externalEditorsCount);
      // Only script content gets code-completion proposals; any other or missing content type
      // leaves the provider null.
      if ("script".equals(unitProp
          .get("contentType"))) {
        proposalProvider = new ScriptProposalProvider(ScriptKind.of("rtx", "unit"));
      }
    }

    /**
     * May return null, meaning no proposals are offered.
     */
    protected IScriptProposalProvider getScriptProposalProvider() {
      return proposalProvider;
    }
    
    /**
     * Uses the fixed "Move to File" tooltip only when the unit has exactly one file property;
     * otherwise it falls back to the base tooltip.
     */
    @Override
    protected String getMoveToFileLinkToolTip() {
      IUnitProperty wsFileProp = retrieveWorkspaceFileProperty();
      if (wsFileProp != null) {
        return "Move to File";
      }
      return super.getMoveToFileLinkToolTip();
    }
    
    // Returns the unit's file property, only if it has exactly one
    private final IUnitProperty retrieveWorkspaceFileProperty() {
      // elem is the inherited edited element; when no property holder is found for it, there is no
      // file property to use.
      IUnitPropertyHolder unitPropertyHolder = UnitHelper.getUnitPropertyHolder(elem);
      if (unitPropertyHolder == null) {
        return null;
      }
      List<IUnitProperty> filePropList = unitPropertyHolder.getProperties(IUnitProperty.Type.FILE);
      // Zero file properties, or more than one, both return null, because the target file would be
      // missing or ambiguous.
      if (filePropList == null || filePropList.size() != 1) {
        return null;
      }
      return filePropList.get(0);
    }
    
    /**
     * Hands the base move the attribute name and extension of the single file property, or two
     * nulls when there is not exactly one.
     */
    protected void moveToFileLinkRun(MFPropertySection propSection) {
      IUnitProperty wsFileProp = retrieveWorkspaceFileProperty();
      String fileAttrName = null;
      String fileExtension = null;
      if (wsFileProp != null) {
        String[] info = WorkspaceFileUnitPropertyItem.getInfo(wsFileProp);
        fileAttrName = info[0];
        fileExtension = info[1];
      }
      super.moveToFileLinkRun(propSection, fileAttrName, fileExtension);
    }

    /**
     * Text nodes created by this item get IUnitSubElement as their public type.
     */
    @Override
    protected Class<? extends IMFElement> getTextNodePublicType() {
      return IUnitSubElement.class;
    }
    
    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }

  /**
   * Adds a set of excluded types to the base type chooser.
   */
  private final static class TypeUnitPropertyItem extends TypePropertyItem
      implements IUnitPropertyItem {

    public TypeUnitPropertyItem(IUnitProperty unitProp,
        int externalEditorsCount) {
      super(unitProp.getLabel(),
          unitProp.get("typeAttributeName"),
          unitProp.get("subTypeAttributeName"),
          externalEditorsCount);
      // excludedTypes is split on '|'; for example "a|b" gives {a,b}. Commons Lang split treats
      // adjacent separators as one, so "a||b" gives the same set. defaultString turns a missing
      // key into "", which splits to an empty array, so the loop never sees null. Duplicates
      // collapse in the set.
      Set<String> excludedTypes = new HashSet<String>();
      for (String type : StringUtils.split(StringUtils.defaultString(unitProp
          .get("excludedTypes")), '|')) {
        excludedTypes.add(type);
      }
      setExcludedTypes(excludedTypes);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return true;
    }

  }

  /**
   * Auto-preloading item; each of the three optional attribute names becomes "" when its key is
   * missing.
   */
  private final static class WebServiceProviderUnitPropertyItem extends
      WebServiceProviderPropertyItem
      implements IAutoPreloadingElement, IUnitPropertyItem {

    public WebServiceProviderUnitPropertyItem(IUnitProperty unitProp,
        int externalEditorsCount) {
      super(unitProp.get("attributeName"),
          unitProp.getLabel(), StringUtils.defaultString(unitProp
              .get("endpointURLAttribute")),
          StringUtils.defaultString(unitProp
              .get("methodNameAttribute")), StringUtils
              .defaultString(unitProp
                  .get("methodNSURIAttribute")),
          externalEditorsCount);
    }

    public boolean isEnabled(List<IMFElement> elems,
        IMFElement commonElementParent, IMFElement commonUsedParent,
        boolean modelEditable) {
      return commonElementParent != null;
    }

  }

  /**
   * Returns a new item for the descriptor, or null when its type is unregistered or construction
   * fails, so callers must check for null.
   */
  public static final IUnitPropertyItem createPropertyItem(
      IUnitProperty unitProp, int externalEditorsCount) {
    // The error status is checked before the type lookup, so a descriptor with an error always
    // gets an error item, even when its type is registered.
    if (unitProp.getErrorStatus() != null) {
      return new ErrorPropertyItem(unitProp.getType(), unitProp.getErrorStatus(),
          externalEditorsCount);
    }
    String type = unitProp.getType();
    // Unknown types find no constructor and fall through to return null.
    Constructor<? extends IUnitPropertyItem> constr = CONSTRUCTORS.get(type);
    if (constr != null) {
      try {
        // The int is autoboxed for newInstance. An exception thrown inside an adapter constructor,
        // such as the enum cast, is caught here, logged with the adapter class and turned into
        // null.
        return constr.newInstance(unitProp, externalEditorsCount);
      } catch (Throwable e) {
        WRUIStartupPlugin.logException(e,
            new StringBuilder("Could not create an object of class ").append(constr.getDeclaringClass()).toString(), "com.cyderex.ide.ui");
      }
    }
    return null;
  }

  /**
   * Returns the largest external editors count among the holder's properties. Counts 1, 3 and 2
   * give 3. A null holder or no properties gives 0, and because res starts at 0 the result is
   * never negative.
   */
  public static final int getMaxExternalEditorsCount(
      IUnitPropertyHolder propHolder) {
    if(propHolder == null) {
      return 0;
    }
    int res = 0;
    for (IUnitProperty prop : propHolder.getProperties()) {
      res = Math.max(res, prop.getExternalEditorsCount());
    }
    return res;
  }

  /**
   * Private so the class cannot be instantiated; it is used only through its static methods.
   */
  private UnitPropertyItemFactory() {
    // empty constructor
  }

}
