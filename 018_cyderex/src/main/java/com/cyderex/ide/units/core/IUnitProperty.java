/*
 * Read-only view of one property of a unit type, sub-unit type or service data provider type,
 * backed by an XML element whose raw attributes get exposes. The nested Type enum maps each
 * property element name to an image key, an external editor count and a separator string. The two
 * static tables are built by UnitProperty and keyed by element names.
 */
package com.cyderex.ide.units.core;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.internal.core.UnitProperty;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The base read only interface of all the other read only interfaces in the
 * package "UnitProperty".
 * 
 * @model abstract
 */
public interface IUnitProperty extends IUnitModelElement {

    /**
     * Each constant is picked by its XML element name, given as the first constructor argument,
     * and carries the data that kind of property needs in the editor.
     */
    enum Type {
        ATTRIBUTE("AttributeProperty", UnitsImages.Key.ATTRIBUTE_TYPE, 1, " ."), //
        ATTRIBUTES("AttributesProperty", UnitsImages.Key.ATTRIBUTES_TYPE, 1, "(). "),//
        BOOLEAN("BooleanProperty", UnitsImages.Key.BOOLEAN_TYPE, 0, null), //
        CONTENT_TYPE("ContentTypeProperty", UnitsImages.Key.CONTENT_TYPE_TYPE, 0, null), //
        CONTEXT_PARAMETERS("ContextParametersProperty", UnitsImages.Key.CONTEXT_PARAMETERS_TYPE, 1, " "), //
        COLLECTOR_URL_FRAGMENT("CollectorURLFragment", UnitsImages.Key.COLLECTOR_URL_FRAGMENT_TYPE, 1, " "), //
        DB("DBProperty", UnitsImages.Key.DB_TYPE, 1, " "), //
        PARAMETER_COLLECTOR_TYPE("ParameterCollectorProperty", UnitsImages.Key.PARAMETER_COLLECTOR_TYPE, 2, " "), //
        ENTITY("EntityProperty", UnitsImages.Key.ENTITY_TYPE, 1, " "), //
        ENUM("EnumProperty", UnitsImages.Key.ENUM_TYPE, 0, null), //
        FILE("FileProperty", UnitsImages.Key.FILE_TYPE, 3, null), //
        FLOAT("FloatProperty", UnitsImages.Key.FLOAT_TYPE, 0, null), //
        INTEGER("IntegerProperty", UnitsImages.Key.INTEGER_TYPE, 0, null), //
        JOB("JobProperty", UnitsImages.Key.JOB_TYPE, 2, " "), //
        LIST("ListProperty", UnitsImages.Key.LIST_TYPE, 1, null), //
        MODULE("ModuleProperty", UnitsImages.Key.MODULE_TYPE, 2, " "), //
        ORDERING("OrderingProperty", UnitsImages.Key.ORDERING_TYPE, 1, " "), //
        PASSWORD("PasswordProperty", UnitsImages.Key.PASSWORD_TYPE, 0, null), //
        REL_ROLE_CHAIN("RelationshipRoleChainProperty", UnitsImages.Key.REL_ROLE_CHAIN_TYPE, 1, " ."), //
        REL_ROLE("RelationshipRoleProperty", UnitsImages.Key.REL_ROLE_TYPE, 1, " "), //
        SELECTION_EXPRESSION("SelectionExpressionProperty", UnitsImages.Key.SELECTION_EXPRESSION_TYPE, 2, null), //
        SITE_VIEW("SiteViewProperty", UnitsImages.Key.SITE_VIEW_TYPE, 2, " "), //
        SMTP_SERVER("SMTPServerProperty", UnitsImages.Key.SMTP_SERVER_TYPE, 0, " "), //
        SORT_ATTRIBUTES("SortAttributesProperty", UnitsImages.Key.SORT_ATTRIBUTES_TYPE, 1, " ."), //
        STORE_PROCEDURE("StoreProcedureProperty", UnitsImages.Key.STORE_PROCEDURE_TYPE, 0, null), //
        STRING("StringProperty", UnitsImages.Key.STRING_TYPE, 0, null), //
        TEXT("TextProperty", UnitsImages.Key.TEXT_TYPE, 2, null), //
        TYPE("TypeProperty", UnitsImages.Key.TYPE_TYPE, 0, null), //
        UNKNOWN("UnknownProperty", UnitsImages.Key.UNKNOWN_TYPE, 0, null), //
        WEB_SERVICE_PROVIDER("WebServiceProviderProperty", UnitsImages.Key.WEB_SERVICE_PROVIDER_TYPE, 0, " "), //
        XSD_TYPE("XSDTypeProperty", UnitsImages.Key.XSD_TYPE, 2, null);//

        public final String elemName;
        public final UnitsImages.Key imageKey;
        /**
         * Ranges from 0 to 3 across the constants; FILE is the only one with 3.
         */
        public final int externalEditorsCount;
        /**
         * Examples: " ." for ATTRIBUTE and REL_ROLE_CHAIN, "(). " for ATTRIBUTES, a single space
         * for ENTITY.
         */
        public final String separatorChars;

        private Type(final String elemName, final UnitsImages.Key imageKey, final int externalEditorsCount,
                final String separatorChars) {
            this.elemName = elemName;
            this.imageKey = imageKey;
            this.externalEditorsCount = externalEditorsCount;
            // A null argument is stored as the empty string, so BOOLEAN, ENUM and the other
            // constants given null hold "" and never null.
            this.separatorChars = StringUtils.defaultString(separatorChars);
        }

        public String getElementName() {
            return elemName;
        }
    }

    /**
     * Both tables are filled once, when this interface is initialised, by static factory methods
     * of UnitProperty, and their contents come from that class.
     */
    public static final Set<String> KNOWN_ELEMENTS = UnitProperty.createKnownElements();
    public static final Map<String, Type> TYPES_BY_ELEMENT_NAMES = UnitProperty.createTypeMap();

    String getType();

    /**
     * @return label or null
     */
    String getLabel();

    /**
     * @return description or null
     */
    String getDescription();

    /**
     * Returns a value not smaller than <code>0</code>.
     */
    int getFigureDisplayOrder();

    /**
     * @return value of the xml attribute of this unit property or null
     */
    String get(String attributeName);

    /**
     * @return true if all not degenerate execution envs are flagged as root.
     */
    boolean isEnabled(Collection<IMFElement> execEnvs);

    int getExternalEditorsCount();
}
