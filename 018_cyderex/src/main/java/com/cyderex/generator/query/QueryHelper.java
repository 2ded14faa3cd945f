/*
 * Builds the pieces a generated query needs from dom4j data-model elements: query attributes
 * (select, sort and output names plus any extra join path) and HQL-style condition fragments.
 * Attribute expressions are routed by their shape to a plain, an imported (dotted or aggregate) or
 * an external (underscore-separated) builder; each builder computes its result once per
 * alias-and-expression key under the "queryAttributes" entry of wr and hands the caller a clone.
 * Condition builders return property maps whose "text" wraps the fragment as "{[id]...}" with "?"
 * for the parameter, next to keys such as "param", "type", "implied", "impliedText" and
 * "expandStyle". Join paths gathered from attributes or role chains are deduplicated and folded
 * into one join clause by mergeJoinFragments.
 */
package com.cyderex.generator.query;

import com.cyderex.generator.WRCache;
import com.cyderex.generator.helpers.DataModelUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public class QueryHelper {

    /**
     * Predicates that test the attribute without a parameter; getHQLAttributeConditionProperties
     * emits their text without the "{[id]" wrapper and with "input" false, and isUnaryHQLPredicate
     * answers membership in this set.
     */
    public static final Set<String> UNARY_PREDICATES = new HashSet<String>();
    /**
     * Predicates for which getHQLExternalAttributesConditionProperties joins the role chains with
     * left joins instead of inner joins; an inner join keeps only master rows that have a related
     * row, and these predicates are the ones given the wider left join.
     */
    public static final Set<String> LEFT_JOIN_PREDICATES = new HashSet<String>();
    /**
     * Predicates that gain an "IgnoreCase" suffix when the condition carries ignoreCase="true", so
     * "contains" is matched as "containsIgnoreCase" before the predicate branches are chosen.
     */
    public static final Set<String> CASE_AWARE_PREDICATES = new HashSet<String>();

    static {
        UNARY_PREDICATES.add("null");
        UNARY_PREDICATES.add("notNull");
        UNARY_PREDICATES.add("empty");
        UNARY_PREDICATES.add("notEmpty");

        LEFT_JOIN_PREDICATES.add("null");
        LEFT_JOIN_PREDICATES.add("empty");
        LEFT_JOIN_PREDICATES.add("notEmpty");
        LEFT_JOIN_PREDICATES.add("notBeginsWith");
        LEFT_JOIN_PREDICATES.add("notBeginsWithIgnoreCase");
        LEFT_JOIN_PREDICATES.add("notContains");
        LEFT_JOIN_PREDICATES.add("notContainsIgnoreCase");
        LEFT_JOIN_PREDICATES.add("notEndsWith");
        LEFT_JOIN_PREDICATES.add("notEndsWithIgnoreCase");
        LEFT_JOIN_PREDICATES.add("neq");
        LEFT_JOIN_PREDICATES.add("neqIgnoreCase");

        CASE_AWARE_PREDICATES.add("beginsWith");
        CASE_AWARE_PREDICATES.add("contains");
        CASE_AWARE_PREDICATES.add("endsWith");
        CASE_AWARE_PREDICATES.add("eq");
        CASE_AWARE_PREDICATES.add("notBeginsWith");
        CASE_AWARE_PREDICATES.add("notContains");
        CASE_AWARE_PREDICATES.add("notEndsWith");
        CASE_AWARE_PREDICATES.add("neq");
    }

    private QueryHelper() {
    }

    /**
     * Accepts only an element named "Entity"; a null element or one with another name raises an
     * Exception, and the Query is built from the element's "id" attribute rather than from the
     * element itself.
     */
    public static Query prepareQuery(Element entity, WRCache wr) throws Exception {
        if (entity == null) {
            throw new Exception("Unable to prepare query for a null entity element");
        }
        if (!"Entity".equals(entity.getName())) {
            throw new Exception(new StringBuilder("Unable to prepare query for an invalid entity element '").append(
                    entity.getName()).append("'").toString());
        }
        return new Query(entity.attributeValue("id"), wr);
    }

    /**
     * Resolves the id through DataModelUtils.getById and checks that it names an "Entity" element
     * before building the Query from the same id; a blank id, an id that finds nothing and an id
     * of some other element each raise an Exception.
     */
    public static Query prepareQuery(String entityId, WRCache wr) throws Exception {
        if (StringUtils.isBlank(entityId)) {
            throw new Exception("Unable to prepare query for a null entity id");
        }
        Element entity = DataModelUtils.getById(entityId, wr);
        if (entity == null) {
            throw new Exception(new StringBuilder("Unable to prepare query for an invalid entity id '")
                    .append(entityId).append("'").toString());
        }
        if (!"Entity".equals(entity.getName())) {
            throw new Exception(new StringBuilder("Unable to prepare query for an invalid entity id '")
                    .append(entityId).append("'").toString());
        }
        return new Query(entityId, wr);
    }

    /**
     * Forwards its arguments to the Selector constructor and passes on whatever that constructor
     * throws, hence the Throwable clause.
     */
    public static final Selector createQuerySelector(Element entity, String entityAlias, Element selector, WRCache wr)
            throws Throwable {
        return new Selector(entity, entityAlias, selector, wr);
    }

    // dealing with QueryAttributes
    public static final QueryAttribute getQueryAttribute(String entityAlias, String attributeExpression,
            WRCache wr) throws Exception {
        // A null, empty or whitespace-only expression gives null, which getQueryAttributes then
        // drops.
        if (StringUtils.isBlank(attributeExpression)) {
            return null;
        }
        // With no "." and no "(", an underscore that is neither first nor last marks an external
        // path such as "r1_r2_att"; any other such text is an attribute id. Anything holding "."
        // or "(", such as "r1.att" or "sum(r1.att)", goes to getImportedQueryAttribute.
        if (attributeExpression.indexOf(".") == -1 && attributeExpression.indexOf("(") == -1) {
            if (attributeExpression.indexOf("_") != -1 && !attributeExpression.startsWith("_")
                    && !attributeExpression.endsWith("_")) {
                return getExternalQueryAttribute(entityAlias, attributeExpression, wr);
            } else {
                // If the id lookup gives null, the element overload returns null at once.
                return getQueryAttribute(entityAlias, DataModelUtils.getAttributeById(attributeExpression, wr), wr);
            }
        } else {
            return getImportedQueryAttribute(entityAlias, attributeExpression, wr);
        }
    }

    /**
     * Keeps the input order and drops expressions that resolve to null; a null or empty collection
     * gives a new empty list rather than null.
     */
    public static final List<QueryAttribute> getQueryAttributes(String entityAlias, Collection<String> attributeExpressions,
            WRCache wr) throws Exception {
        List<QueryAttribute> queryAttributes = new ArrayList<QueryAttribute>();
        if (attributeExpressions == null || attributeExpressions.isEmpty()) {
            return queryAttributes;
        }
        for (String attributeExpression : attributeExpressions) {
            QueryAttribute queryAtt = QueryHelper.getQueryAttribute(entityAlias, attributeExpression, wr);
            if (queryAtt != null) {
                queryAttributes.add(queryAtt);
            }
        }
        return queryAttributes;
    }

    /**
     * The cache key joins alias and attribute id with "_", so alias "e" and id "att1" give
     * "e_att1" and the same attribute under another alias is built separately; a null alias is
     * written as the text "null" by String.valueOf. The caller receives clone() of the shared
     * entry, never the entry itself.
     */
    public static final QueryAttribute getQueryAttribute(final String entityAlias, final Element attribute,
            final WRCache wr) throws Exception {
        if (attribute == null) {
            return null;
        }
        String key = new StringBuilder(String.valueOf(entityAlias)).append("_").append(
                attribute.valueOf("@id")).toString();
        QueryAttribute queryAttribute = wr.getObjectByObject("queryAttributes", key,
                new WRCache.Init<QueryAttribute>() {

                    @Override
                    public QueryAttribute initValue() throws Exception {
                        Map<String, Object> props = null;
                        // A simple-derived attribute is resolved through the path after "Self." in
                        // its derivationQuery, so "Self.r1.att2" is processed as "r1.att2"; any
                        // other attribute uses its own id.
                        if (DataModelUtils.isSimpleDerived(attribute)) {
                            String derivationQuery = attribute.valueOf("@derivationQuery");
                            props = computeQueryProperties(StringUtils.substringAfter(derivationQuery, "Self."), wr);
                        } else {
                            props = computeQueryProperties(attribute.attributeValue("id"), wr);
                        }
                        // computeQueryProperties gives no alias for a non-derived attribute
                        // reached without roles, so the caller's alias is used: field "name" under
                        // alias "e" selects "e.name".
                        String selectAlias = StringUtils.defaultIfEmpty((String) props.get("queryAlias"), entityAlias);
                        String queryFieldName = (String) props.get("queryFieldName");
                        QueryAttribute queryAtt = new QueryAttribute();
                        queryAtt.setId(attribute.attributeValue("id"));
                        // The model type goes through getQueryAttributeType with no aggregate, so
                        // "password", "text" and "url" become "string".
                        queryAtt.setType(getQueryAttributeType(attribute.attributeValue("type"), null, wr));
                        // The output name comes from the attribute's own field name even when the
                        // value is read through a derivation path.
                        queryAtt.setOutput(DataModelUtils.toValidFieldName(DataModelUtils.getFieldName(attribute, wr)));
                        // Select and sort names are the same "alias.field" string; with a derived
                        // target the field is "value", e.g. "d_total.value".
                        queryAtt.setSelectName(new StringBuilder(String.valueOf(selectAlias)).append(".").append(
                                queryFieldName).toString());
                        queryAtt.setSortName(new StringBuilder(String.valueOf(selectAlias)).append(".").append(
                                queryFieldName).toString());
                        queryAtt.setAlias(selectAlias);
                        // extraJoin stays null unless roles or a derived bean step are involved,
                        // and getExtraJoins skips null joins; extraAttributes is only put into
                        // props for blobs stored in the database.
                        queryAtt.setExtraJoin((String) props.get("extraJoin"));
                        queryAtt.addExtraAttributes((List<String>) props.get("extraAttributes"));
                        return queryAtt;
                    }
                });
        return queryAttribute.clone();
    }

    /**
     * Turns a dotted attribute path into the alias, field name and join path needed to select it,
     * returned as a map with "queryAlias", "queryFieldName", "extraJoin" and, for database blobs,
     * "extraAttributes". It returns null when the final attribute id finds no element.
     */
    private static final Map<String, Object> computeQueryProperties(String attributePath, WRCache wr) throws Exception {
        // Expansion first replaces a simple-derived final attribute by the path in its derivation,
        // so aliases and joins are computed for the attribute that holds the data.
        attributePath = getExpandedAttributePath(attributePath, wr);
        String[] roleIds = ArrayUtils.EMPTY_STRING_ARRAY;
        String targetAttributeId = null;
        // "r1.r2.att" gives roles [r1, r2] and target "att"; a path without "." has no roles and
        // is the target id itself.
        if (attributePath.indexOf(".") > 0) {
            roleIds = StringUtils.split(StringUtils.substringBeforeLast(attributePath, "."), ".");
            targetAttributeId = StringUtils.substringAfterLast(attributePath, ".");
        } else {
            targetAttributeId = attributePath;
        }
        Element targetAttribute = DataModelUtils.getById(targetAttributeId, wr);
        if (targetAttribute == null) {
            return null;
        }
        // With roles, the target entity is the target of the last role; without roles it is the
        // element that contains the attribute.
        Element targetEntity = (!ArrayUtils.isEmpty(roleIds)) ? DataModelUtils.getTargetEntity(DataModelUtils
                .getById(roleIds[roleIds.length - 1], wr), wr) : targetAttribute.getParent();
        boolean derivedTargetAttribute = DataModelUtils.isDerived(targetAttribute);
        List<String> roleNames = new ArrayList<String>();
        List<String> roleChain = new ArrayList<String>();
        for (int i = 0; i < roleIds.length; i++) {
            String id = roleIds[i];
            roleChain.add(id);
            Element role = DataModelUtils.getById(id, wr);
            String roleFieldName = DataModelUtils.getFieldName(role, wr);
            // Every role except the last gets an alias, and the last one too when the target is
            // derived, because a "<field>Bean" step follows it. The alias is "a_" plus the
            // uncapitalised class of the role's target plus the role ids so far: role r1 with
            // field "items" and target class "Order" gives segment "items a_order_r1 left join
            // a_order_r1".
            if (i < roleIds.length - 1 || derivedTargetAttribute) {
                String roleAlias = new StringBuilder("a_").append(StringUtils.uncapitalize(DataModelUtils
                        .getClassName(DataModelUtils.getTargetEntity(role, wr), wr))).toString();
                roleAlias = new StringBuilder(String.valueOf(roleAlias)).append("_").append(
                        StringUtils.join(roleChain, "_")).toString();
                roleFieldName = new StringBuilder(String.valueOf(roleFieldName)).append(" ").append(roleAlias).append(
                        " left join ").append(roleAlias).toString();
            }
            // Segments are later joined with ".", so "items a_order_r1 left join a_order_r1"
            // followed by "lines" becomes "items a_order_r1 left join a_order_r1.lines", which
            // getExtraJoins prefixes with the entity alias and closes with this attribute's alias.
            roleNames.add(roleFieldName);
        }
        String selectAlias = null;
        String queryFieldName = DataModelUtils.getFieldName(targetAttribute, wr);
        String extraJoin = null;
        // A derived target is read through a join to "<field>Bean" aliased "d_<field>" and
        // selected as its "value" field: field "total" adds step "totalBean", alias "d_total" and
        // select "d_total.value".
        if (derivedTargetAttribute) {
            roleNames.add(new StringBuilder(String.valueOf(queryFieldName)).append("Bean").toString());
            selectAlias = new StringBuilder("d_").append(queryFieldName).toString();
            queryFieldName = "value";
        } else if (!roleChain.isEmpty()) {
            selectAlias = new StringBuilder("a_").append(StringUtils.uncapitalize(DataModelUtils.getClassName(
                    targetEntity, wr))).toString();
        }
        // BLOB attributes select "<field>Ref"; this runs after the derived rewrite, so a derived
        // BLOB would select "valueRef".
        if (DataModelUtils.isBLOB(targetAttribute)) {
            queryFieldName = new StringBuilder(String.valueOf(queryFieldName)).append("Ref").toString();
        }
        // The role suffix keeps aliases distinct when one class is reached by different chains:
        // "a_customer" via r1.r2 becomes "a_customer_r1_r2". This alias names the last join step
        // once getExtraJoins appends it after the join path.
        if (!roleChain.isEmpty()) {
            selectAlias = new StringBuilder(String.valueOf(selectAlias)).append("_").append(
                    StringUtils.join(roleChain, "_")).toString();
        }
        // With neither roles nor a derived target, extraJoin stays null and the attribute is
        // selected straight from the entity alias.
        if (!roleNames.isEmpty()) {
            extraJoin = StringUtils.join(roleNames, ".");
        }
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("queryAlias", selectAlias);
        props.put("queryFieldName", queryFieldName);
        props.put("extraJoin", extraJoin);
        // Database-stored blobs also request the target entity's key attributes, prefixed with the
        // role chain so they resolve from the same root: roles r1, r2 and key k1 give "r1.r2.k1",
        // and with no roles just "k1".
        if ("blob".equals(targetAttribute.attributeValue("type"))
                && "database".equals(targetAttribute.attributeValue("storageType"))) {
            String roleChainPrefix = StringUtils.join(roleChain, ".");
            if (!StringUtils.isBlank(roleChainPrefix)) {
                roleChainPrefix = new StringBuilder(String.valueOf(roleChainPrefix)).append(".").toString();
            }
            List<String> extraAttributes = new ArrayList<String>();
            for (Element keyAttribute : DataModelUtils.getKeyAttributes(targetEntity, wr)) {
                extraAttributes.add(new StringBuilder(String.valueOf(roleChainPrefix)).append(
                        keyAttribute.attributeValue("id")).toString());
            }
            props.put("extraAttributes", extraAttributes);
        }
        return props;
    }

    /**
     * Follows simple-derived attributes at the end of a dotted path and splices in each
     * derivation's roles: "r1.att" where att's derivationQuery is "Self.r2.b" and b is not
     * simple-derived gives "r1.r2.b". Blank paths and paths without "." come back unchanged, and
     * an unknown final attribute gives null.
     */
    private static String getExpandedAttributePath(String attributePath, WRCache wr) throws Exception {
        if (StringUtils.isBlank(attributePath) || attributePath.indexOf(".") == -1) {
            return attributePath;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(StringUtils.substringBeforeLast(attributePath, "."));
        sb.append(".");
        String attributeId = StringUtils.substringAfterLast(attributePath, ".");
        Element attribute = DataModelUtils.getById(attributeId, wr);
        if (attribute == null) {
            return null;
        }
        // Ids reached through derivations are recorded; a cycle such as a to b to a raises an
        // Exception once a derived id is reached a second time.
        Set<String> visitedAttributes = new HashSet<String>();
        while (DataModelUtils.isSimpleDerived(attribute)) {
            if (DataModelUtils.isSimpleDerived(attribute)) {
                attributePath = StringUtils.substringAfter(attribute.attributeValue("derivationQuery"), "Self.");
                // Each derivation must name at least one role and an attribute after "Self."; one
                // without "." raises an Exception naming the attribute, its id and the bad text.
                if (StringUtils.isBlank(attributePath) || attributePath.indexOf(".") == -1) {
                    throw new Exception(new StringBuilder("The attribute '").append(attribute.valueOf("@name"))
                            .append("[").append(attribute.valueOf("@id")).append("]' has an invalid derivation query '")
                            .append(attributePath).append("'").toString());
                }
                sb.append(StringUtils.substringBeforeLast(attributePath, "."));
                sb.append(".");
                attributeId = StringUtils.substringAfterLast(attributePath, ".");
                attribute = DataModelUtils.getById(attributeId, wr);
                if (visitedAttributes.contains(attributeId)) {
                    throw new Exception(new StringBuilder("Circular dependency detected for attribute ").append(
                            attribute.valueOf("@name")).append("[").append(attributeId).append("]").toString());
                }
                visitedAttributes.add(attributeId);
            }
        }
        sb.append(attributeId);
        return sb.toString();
    }

    /**
     * Handles dotted and aggregate expressions, cached under "<alias>_<expression>". An expression
     * whose final attribute id finds nothing gives null, and the nullable cache lookup lets that
     * null through instead of a clone.
     */
    protected static final QueryAttribute getImportedQueryAttribute(final String entityAlias, final String expression,
            final WRCache wr) {
        if (expression == null) {
            return null;
        }
        String key = new StringBuilder(String.valueOf(entityAlias)).append("_").append(expression).toString();
        QueryAttribute queryAttribute = wr.getNullableObjectByObject("queryAttributes", key,
                new WRCache.Init<QueryAttribute>() {

                    @Override
                    public QueryAttribute initValue() throws Exception {
                        String attributePath = expression;
                        String aggregateOp = null;
                        // Aggregate syntax is "op(path)": "sum(r1.amount)" gives op "sum" and path
                        // "r1.amount"; only the text between the first "(" and the next ")" is
                        // kept.
                        if (attributePath.indexOf("(") != -1) {
                            aggregateOp = StringUtils.substringBefore(attributePath, "(");
                            attributePath = StringUtils.substringBetween(attributePath, "(", ")");
                        }
                        // The last dotted step is the attribute id; a path without "." is the id
                        // itself.
                        String extAttrId = StringUtils.defaultIfEmpty(StringUtils
                                .substringAfterLast(attributePath, "."), attributePath);
                        Element extAttribute = DataModelUtils.getById(extAttrId, wr);
                        if (extAttribute == null) {
                            return null;
                        }
                        String[] roleChain = ArrayUtils.EMPTY_STRING_ARRAY;
                        // Role ids are replaced by their field names here only to build the output
                        // name; joins and aliases still come from the ids in
                        // computeQueryProperties.
                        if (attributePath.indexOf(".") > 0) {
                            roleChain = StringUtils.split(StringUtils.substringBeforeLast(attributePath, "."), ".");
                            for (int i = 0; i < roleChain.length; i++) {
                                roleChain[i] = DataModelUtils.getFieldName(DataModelUtils
                                        .getById(roleChain[i], wr), wr);
                            }
                        }
                        // Alias, field name and join come from computeQueryProperties exactly as
                        // for plain attributes, so "r1.att" and the same attribute reached as a
                        // simple-derived one follow one alias scheme.
                        Map<String, Object> props = computeQueryProperties(attributePath, wr);
                        String queryAlias = StringUtils.defaultIfEmpty((String) props.get("queryAlias"), entityAlias);
                        String queryFieldName = (String) props.get("queryFieldName");
                        String extraJoin = (String) props.get("extraJoin");
                        QueryAttribute queryAtt = new QueryAttribute();
                        queryAtt.setExpression(expression);
                        queryAtt.setId(DataModelUtils.getAttributeExpressionId(expression, wr));
                        queryAtt.setUseIdAsOuput(true);
                        queryAtt.setAlias(queryAlias);
                        queryAtt.setExtraJoin(extraJoin);
                        String extAttrFieldName = DataModelUtils.getFieldName(extAttribute, wr);
                        String output = StringUtils.join(roleChain, "_");
                        String selectName = new StringBuilder(String.valueOf(queryAlias)).append(".").append(
                                queryFieldName).toString();
                        String sortName = new StringBuilder(String.valueOf(queryAlias)).append(".").append(
                                queryFieldName).toString();
                        // The aggregate op takes part in the type, so any op starting with "count"
                        // gives "long" and "avg" over "integer" gives "float".
                        String type = getQueryAttributeType(extAttribute.attributeValue("type"), aggregateOp, wr);
                        // The output joins op, role field names and attribute field with "_":
                        // "sum(r1.amount)" with r1's field "orders" gives "sum_orders_amount",
                        // "r1.amount" gives "orders_amount", and "sum(amount)" gives "sum_amount".
                        if (aggregateOp != null) {
                            output = new StringBuilder(String.valueOf(aggregateOp)).append(
                                    StringUtils.isBlank(output) ? "" : new StringBuilder("_").append(output)
                                            .toString()).toString();
                            output = new StringBuilder(String.valueOf(output)).append("_").append(extAttrFieldName)
                                    .toString();
                            // "countDistinct" becomes "count(distinct a_order_r1.total)"; any
                            // other op wraps the name directly, as in "max(a_order_r1.total)".
                            // Sort and select names get the same wrapper.
                            if ("countDistinct".equals(aggregateOp)) {
                                selectName = new StringBuilder("count(distinct ").append(selectName).append(")")
                                        .toString();
                                sortName = new StringBuilder("count(distinct ").append(sortName).append(")")
                                        .toString();
                            } else {
                                selectName = new StringBuilder(String.valueOf(aggregateOp)).append("(").append(
                                        selectName).append(")").toString();
                                sortName = new StringBuilder(String.valueOf(aggregateOp)).append("(").append(sortName)
                                        .append(")").toString();
                            }
                            queryAtt.setAggregateOp(aggregateOp);
                        } else {
                            output = new StringBuilder(String.valueOf(output)).append("_").append(extAttrFieldName)
                                    .toString();
                        }
                        queryAtt.setType(type);
                        queryAtt.setOutput(output);
                        queryAtt.setSelectName(selectName);
                        queryAtt.setSortName(sortName);
                        queryAtt.addExtraAttributes((List<String>) props.get("extraAttributes"));
                        return queryAtt;
                    }
                });

        return queryAttribute != null ? queryAttribute.clone() : null;
    }

    /**
     * Handles underscore paths such as "r1_r2_att", cached under "<alias>_<path>". The part after
     * the last "_" is the attribute id and the rest is split on every "_" into role ids; an
     * unknown attribute or role id gives null.
     */
    public static final QueryAttribute getExternalQueryAttribute(final String entityAlias, final String attributePath,
            final WRCache wr) {
        if (attributePath == null) {
            return null;
        }
        String key = new StringBuilder(String.valueOf(entityAlias)).append("_").append(attributePath).toString();
        QueryAttribute queryAttribute = wr.getNullableObjectByObject("queryAttributes", key,
                new WRCache.Init<QueryAttribute>() {

                    @Override
                    public QueryAttribute initValue() throws Exception {
                        String extAttrId = StringUtils.substringAfterLast(attributePath, "_");
                        Element extAttribute = DataModelUtils.getById(extAttrId, wr);
                        if (extAttribute == null) {
                            return null;
                        }
                        QueryAttribute queryAtt = new QueryAttribute();
                        queryAtt.setId(attributePath);
                        queryAtt.setUseIdAsOuput(true);
                        queryAtt.setExpression(attributePath);
                        queryAtt.setType(getQueryAttributeType(extAttribute.attributeValue("type"), null, wr));
                        String extAttrFieldName = DataModelUtils.getFieldName(extAttribute, wr);

                        String[] roleIds = StringUtils.split(StringUtils.substringBeforeLast(attributePath, "_"), "_");
                        boolean extraJoin = false;
                        // With useOptimizedRelQuery on, one role that supports implicit join and a
                        // target entity with more than one key attribute, the value is read from a
                        // flattened "Rel_" property on the entity itself: alias "e", role field
                        // "owner" and attribute field "name" give "e.Rel_owner_name" and output
                        // "owner_name". In every other case the code below runs.
                        boolean optimizedQuery = DataModelUtils.useOptimizedRelQuery(wr);
                        if (optimizedQuery && roleIds.length == 1
                                && supportsImplicitJoin(DataModelUtils.getById(roleIds[0], wr), wr)) {
                            Element role = DataModelUtils.getById(roleIds[0], wr);
                            if (DataModelUtils.getKeyAttributes(DataModelUtils.getTargetEntity(role, wr), wr).size() > 1) {
                                queryAtt.setSelectName(new StringBuilder(String.valueOf(entityAlias)).append(".Rel_")
                                        .append(DataModelUtils.getFieldName(role, wr)).append("_").append(
                                                extAttrFieldName).toString());
                                queryAtt.setSortName(new StringBuilder(String.valueOf(entityAlias)).append(".Rel_")
                                        .append(DataModelUtils.getFieldName(role, wr)).append("_").append(
                                                extAttrFieldName).toString());
                                queryAtt.setOutput(new StringBuilder(String.valueOf(DataModelUtils.getFieldName(role,
                                        wr))).append("_").append(extAttrFieldName).toString());
                                return queryAtt;
                            }
                        }
                        // A single role that cannot be joined implicitly switches the whole path
                        // to explicit joins.
                        Element[] roles = new Element[roleIds.length];
                        for (int i = 0; i < roleIds.length; i++) {
                            String roleId = roleIds[i];
                            Element role = DataModelUtils.getById(roleId, wr);
                            if (role == null) {
                                return null;
                            }
                            if (!supportsImplicitJoin(role, wr)) {
                                extraJoin = true;
                            }
                            roles[i] = role;
                        }
                        List<String> joins = new ArrayList<String>();
                        List<String> tempRoles = new ArrayList<String>();
                        List<String> roleFieldNames = new ArrayList<String>();
                        for (int i = 0; i < roles.length; i++) {
                            Element role = roles[i];
                            String roleId = role.valueOf("@id");
                            tempRoles.add(roleId);
                            String roleFieldName = DataModelUtils.getFieldName(role, wr);
                            roleFieldNames.add(roleFieldName);
                            // With explicit joins, every role but the last gets an alias "r_" plus
                            // the uncapitalised target class plus the role ids so far, e.g. "owner
                            // r_person_r1 left join r_person_r1"; the last role stays a bare field
                            // name.
                            if (extraJoin && i < roles.length - 1) {
                                String roleAlias = new StringBuilder("r_").append(
                                        StringUtils.uncapitalize(DataModelUtils.getClassName(DataModelUtils
                                                .getTargetEntity(role, wr), wr))).toString();
                                roleAlias = new StringBuilder(String.valueOf(roleAlias)).append("_").append(
                                        StringUtils.join(tempRoles, "_")).toString();
                                roleFieldName = new StringBuilder(String.valueOf(roleFieldName)).append(" ").append(
                                        roleAlias).append(" left join ").append(roleAlias).toString();
                            }
                            joins.add(roleFieldName);
                        }
                        // Output joins the role field names and the attribute field with "_", e.g.
                        // "owner_address_city".
                        queryAtt.setOutput(new StringBuilder(String.valueOf(StringUtils.join(roleFieldNames, "_")))
                                .append("_").append(extAttrFieldName).toString());
                        // The last join step is aliased "a_" plus the target class name, not
                        // uncapitalised, plus all role ids; getExtraJoins appends it. Roles r1
                        // (field "owner", target Person) and r2 (field "address", target Address)
                        // with attribute "city" give join "owner r_person_r1 left join
                        // r_person_r1.address", alias "a_Address_r1_r2" and select
                        // "a_Address_r1_r2.city".
                        if (extraJoin) {
                            String roleAlias = new StringBuilder("a_").append(
                                    DataModelUtils.getClassName(DataModelUtils.getTargetEntity(roles[roles.length - 1],
                                            wr), wr)).append("_").append(StringUtils.join(tempRoles, "_")).toString();
                            queryAtt.setSelectName(new StringBuilder(String.valueOf(roleAlias)).append(".").append(
                                    extAttrFieldName).toString());
                            queryAtt.setSortName(new StringBuilder(String.valueOf(roleAlias)).append(".").append(
                                    extAttrFieldName).toString());
                            queryAtt.setAlias(roleAlias);
                            queryAtt.setExtraJoin(StringUtils.join(joins, "."));
                        } else {
                            // When every role joins implicitly, a plain dotted path such as
                            // "e.owner.address.city" is selected and no extra join is recorded.
                            queryAtt.setSelectName(new StringBuilder(String.valueOf(entityAlias)).append(".").append(
                                    StringUtils.join(joins, ".")).append(".").append(extAttrFieldName).toString());
                            queryAtt.setSortName(new StringBuilder(String.valueOf(entityAlias)).append(".").append(
                                    StringUtils.join(joins, ".")).append(".").append(extAttrFieldName).toString());
                        }
                        return queryAtt;
                    }
                });
        return queryAttribute != null ? queryAttribute.clone() : null;
    }

    // dealing with HQL fragments
    public static final Map<String, Object> getHQLKeyConditionProperties(final String id, Element condition,
                                                                         final Element entity, final String entityAlias, final WRCache wr) {
        // Builds an "in(?)" condition on the entity's own key attributes: id "k", alias "e" and
        // one key field "id" give "{[k]e.id in(?)}", and predicate "notIn" gives "not in(?)"
        // instead.
        Map<String, Object> props = new HashMap<String, Object>();
        final List<Element> keyAtts = DataModelUtils.getKeyAttributes(entity, wr);
        props.put("id", id);

        // The parameter names join the condition id with each key id, separated by "|": condition
        // "c1" with keys k1 and k2 gives "c1.k1|c1.k2".
        List<String> paramIds = new ArrayList<String>();
        for (Element keyAtt : keyAtts) {
            paramIds.add(new StringBuilder(String.valueOf(condition.attributeValue("id", ""))).append(".").append(
                    keyAtt.attributeValue("id", "")).toString());
        }
        props.put("param", StringUtils.join(paramIds.iterator(), '|'));

        // Composite keys also carry each key's @db:charLength, "-1" where absent, in key order and
        // joined with "|".
        if (keyAtts.size() > 1) {
            List<String> fixedCharLengths = new ArrayList<String>();
            for (Element keyAtt : keyAtts) {
                fixedCharLengths.add(StringUtils.defaultIfEmpty(keyAtt.valueOf("@db:charLength"), "-1"));
            }
            props.put("fixedCharLengths", StringUtils.join(fixedCharLengths.iterator(), '|'));
        }

        boolean implied = condition.attributeValue("implied", "").equals("true");
        props.put("implied", implied);

        // An implied condition gets a constant text: impliedOperator "IFNULLTRUE" gives "1 = 1",
        // "IFNULLFALSE" gives "1 = 0", and otherwise the parent selector's booleanOperator
        // decides, "or" giving "1 = 0" and anything else, including none, "1 = 1".
        if (implied) {
            String selBoolOp = (condition.valueOf("../@booleanOperator").equals("or")) ? "or" : "and";
            if ("IFNULLTRUE".equals(condition.valueOf("@impliedOperator"))) {
                props.put("impliedText", "1 = 1");
            } else if ("IFNULLFALSE".equals(condition.valueOf("@impliedOperator"))) {
                props.put("impliedText", "1 = 0");
            } else {
                props.put("impliedText", (selBoolOp.equals("and")) ? "1 = 1" : "1 = 0");
            }
        }

        props.put("input", true);

        // NB: Like parameters, all the conditions of the requested key
        // attributes must be associated to
        // the same input parameter!!!
        if (keyAtts.size() == 1) {
            // A single key passes its own type; a composite key compares against concatenated
            // text, so the parameter is typed "string" with function "concat"; no keys leaves the
            // marker "?UnknownKeys?".
            props.put("type", keyAtts.get(0).attributeValue("type", ""));
        } else if (keyAtts.size() > 1) {
            props.put("type", "string");
            props.put("function", "concat");
        } else {
            props.put("type", "?UnknownKeys?");
        }
        // The separator defaults to "_$$_" unless a concatSeparator Property child sets one; it
        // goes out as "functionArgs" and also into concatMultipleAttributes so both sides of the
        // comparison are built alike.
        String concatSep = StringUtils.defaultIfEmpty(condition.valueOf("Property[@name = 'concatSeparator']/@value"), "_$$_");
        props.put("functionArgs", concatSep);

        String text = new StringBuilder("{[").append(id).append("]").toString();
        if (keyAtts.size() == 1) {
            text = new StringBuilder(String.valueOf(text)).append(entityAlias).append(".").append(
                    DataModelUtils.getFieldName(keyAtts.get(0), wr)).toString();
        } else if (keyAtts.size() > 1) {
            text = new StringBuilder(String.valueOf(text)).append(
                    concatMultipleAttributes(keyAtts, entityAlias, concatSep, "", wr)).toString();
        }
        if (condition.attributeValue("predicate", "").equals("notIn")) {
            text = new StringBuilder(String.valueOf(text)).append(" not in(?)}").toString();
        } else {
            text = new StringBuilder(String.valueOf(text)).append(" in(?)}").toString();
        }
        props.put("text", text);
        props.put("expandStyle", "in");
        return props;
    }

    public static final Map<String, Object> getHQLAttributeConditionProperties(final String id, Element condition,
            Element attr, final String entityAlias, final WRCache wr) throws Exception {
        return getHQLAttributeConditionProperties(id, condition, attr.attributeValue("id"), entityAlias, wr);
    }

    /**
     * The id goes through the expression overload of getQueryAttribute, so plain ids, dotted paths
     * and underscore paths are all accepted; the fragment is then chosen by predicate and by the
     * condition's own booleanOperator.
     */
    public static final Map<String, Object> getHQLAttributeConditionProperties(final String id, Element condition,
            String attrId, final String entityAlias, final WRCache wr) throws Exception {
        QueryAttribute queryAttr = getQueryAttribute(entityAlias, attrId, wr);
        String selectName = queryAttr.getSelectName();
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("id", id);
        props.put("param", condition.attributeValue("id", ""));
        props.put("value", condition.attributeValue("value", ""));
        props.put("attr", queryAttr.getId());

        // Implied only when implied="true" and the value attribute is empty; an absent value
        // counts as empty through the "" default.
        boolean implied = condition.attributeValue("implied", "").equals("true")
                && props.get("value").equals("");
        props.put("implied", implied);

        if (implied) // implied parameter
        {
            // the value is "", not null!
            if ("IFNULLTRUE".equals(condition.valueOf("@impliedOperator"))) {
                props.put("impliedText", "1 = 1");
            } else if ("IFNULLFALSE".equals(condition.valueOf("@impliedOperator"))) {
                props.put("impliedText", "1 = 0");
            } else {
                // in a purely conjunctive selector, this condition is a
                // tautology, and is skipped
                // in a purely disjunctive selector, this condition is a
                // contradiction, triggering the expansion of the whole
                // selector
                String selBoolOp = (condition.valueOf("../@booleanOperator").equals("or")) ? "or" : "and";
                props.put("impliedText", (selBoolOp.equals("and")) ? "1 = 1" : "1 = 0");
            }
        }

        props.put("input", true); // parameter
        props.put("type", queryAttr.getType());

        // The condition's own booleanOperator is "and" only when it says so; absent or any other
        // value gives "or". This differs from the selector-level operator read for impliedText,
        // where the default is "and".
        String boolOp = (condition.valueOf("@booleanOperator").equals("and")) ? "and" : "or";
        String predicate = condition.attributeValue("predicate", "");
        // ignoreCase only changes predicates in CASE_AWARE_PREDICATES, so a "lt" condition with
        // ignoreCase="true" stays "lt".
        if (CASE_AWARE_PREDICATES.contains(predicate) && "true".equals(condition.attributeValue("ignoreCase"))) {
            predicate = new StringBuilder(String.valueOf(predicate)).append("IgnoreCase").toString();
        }
        // Under "or", equal-to-any-value collapses into one "in(?)" list; under "and" each value
        // keeps its own "= ?". A string attribute "e.name" with id "c" gives
        // "{[c]safe_cast(e.name) in(?)}".
        if (predicate.equals("eq")) {
            if (boolOp.equals("or")) {
                props.put("text", new StringBuilder("{[").append(id).append("]").append(safeCast(queryAttr, selectName)).append(
                        " in(?)}").toString());
                props.put("expandStyle", "in");
            } else {
                props.put("text", new StringBuilder("{[").append(id).append("]").append(safeCast(queryAttr, selectName)).append(
                        " = ").append(safeCast(queryAttr, "?")).append("}").toString());
                props.put("expandStyle", "and");
            }
        } else if (predicate.equals("eqIgnoreCase")) {
            // The upper() form for "or" also records function "upper" so the listed values are
            // upper-cased like the column.
            if (boolOp.equals("or")) {
                props.put("text", new StringBuilder("{[").append(id).append("]upper(").append(
                        safeCast(queryAttr, selectName)).append(") in(?)}").toString());
                props.put("expandStyle", "in");
                props.put("function", "upper");
            } else {
                props.put("text", new StringBuilder("{[").append(id).append("]upper(").append(
                        safeCast(queryAttr, selectName)).append(") = upper(").append(safeCast(queryAttr, "?")).append(
                        ")}").toString());
                props.put("expandStyle", "and");
            }
        } else if (predicate.equals("neq")) {
            // neq reverses eq: values joined by "and" mean "not in" one list, while under "or"
            // each "!=" stays separate with expandStyle "or".
            if (boolOp.equals("or")) {
                props.put("text", new StringBuilder("{[").append(id).append("]").append(
                        safeCast(queryAttr, selectName)).append(" != ").append(safeCast(queryAttr, "?")).append("}").toString());
                props.put("expandStyle", "or");
            } else {
                props.put("text", new StringBuilder("{[").append(id).append("]").append(
                        safeCast(queryAttr, selectName)).append(" not in(?)}").toString());
                props.put("expandStyle", "in");
            }
        } else if (predicate.equals("neqIgnoreCase")) {
            if (boolOp.equals("or")) {
                props.put("text", new StringBuilder("{[").append(id).append("]upper(").append(
                        safeCast(queryAttr, selectName)).append(") != upper(").append(safeCast(queryAttr, "?")).append(
                        ")}").toString());
                props.put("expandStyle", "or");
            } else {
                props.put("text", new StringBuilder("{[").append(id).append("]upper(").append(
                        safeCast(queryAttr, selectName)).append(") not in(?)}").toString());
                props.put("expandStyle", "in");
                props.put("function", "upper");
            }
        } else if (predicate.equals("lt")) {
            props.put("text", new StringBuilder("{[").append(id).append("]").append(decorate(queryAttr, selectName)).append(
                    " < ").append(decorate(queryAttr, "?")).append("}").toString());
            props.put("expandStyle", "aggregate");
            props.put("function", (boolOp.equals("or")) ? "max" : "min");
        } else if (predicate.equals("lteq")) {
            props.put("text", new StringBuilder("{[").append(id).append("]").append(decorate(queryAttr, selectName)).append(
                    " <= ").append(decorate(queryAttr, "?")).append("}").toString());
            props.put("expandStyle", "aggregate");
            props.put("function", (boolOp.equals("or")) ? "max" : "min");
        } else if (predicate.equals("gt")) {
            props.put("text", new StringBuilder("{[").append(id).append("]").append(decorate(queryAttr, selectName)).append(
                    " > ").append(decorate(queryAttr, "?")).append("}").toString());
            props.put("expandStyle", "aggregate");
            props.put("function", (boolOp.equals("or")) ? "min" : "max");
        } else if (predicate.equals("gteq")) {
            props.put("text", new StringBuilder("{[").append(id).append("]").append(decorate(queryAttr, selectName)).append(
                    " >= ").append(decorate(queryAttr, "?")).append("}").toString());
            props.put("expandStyle", "aggregate");
            props.put("function", (boolOp.equals("or")) ? "min" : "max");
        } else if (predicate.equals("beginsWith")) {
            // Like-patterns are completed by the wildcard keys: beginsWith adds suffix "%", so
            // value "ab" matches as "ab%"; the endsWith branches add a prefix and the contains
            // branches add both. Case-sensitive forms use the plain select name, while IgnoreCase
            // forms wrap both sides in upper(safe_cast(...)) for string attributes.
            props.put("text", new StringBuilder("{[").append(id).append("]").append(selectName).append(" like ?}").toString());
            props.put("expandStyle", StringUtils.defaultIfEmpty(boolOp, "and"));
            props.put("suffixValue", "%");
        } else if (predicate.equals("notBeginsWith")) {
            props.put("text", new StringBuilder("{[").append(id).append("]").append(selectName).append(" not like ?}").toString());
            props.put("expandStyle", StringUtils.defaultIfEmpty(boolOp, "and"));
            props.put("suffixValue", "%");
        } else if (predicate.equals("beginsWithIgnoreCase")) {
            props.put("text", new StringBuilder("{[").append(id).append("]upper(").append(
                    safeCast(queryAttr, selectName)).append(") like upper(").append(safeCast(queryAttr, "?")).append(
                    ")}").toString());
            props.put("expandStyle", StringUtils.defaultIfEmpty(boolOp, "and"));
            props.put("suffixValue", "%");
        } else if (predicate.equals("notBeginsWithIgnoreCase")) {
            props.put("text", new StringBuilder("{[").append(id).append("]upper(").append(
                    safeCast(queryAttr, selectName)).append(") not like upper(").append(safeCast(queryAttr, "?")).append(
                    ")}").toString());
            props.put("expandStyle", StringUtils.defaultIfEmpty(boolOp, "and"));
            props.put("suffixValue", "%");
        } else if (predicate.equals("endsWith")) {
            props.put("text", new StringBuilder("{[").append(id).append("]").append(selectName).append(" like ?}").toString());
            props.put("expandStyle", StringUtils.defaultIfEmpty(boolOp, "and"));
            props.put("prefixValue", "%");
        } else if (predicate.equals("notEndsWith")) {
            props.put("text", new StringBuilder("{[").append(id).append("]").append(selectName).append(" not like ?}").toString());
            props.put("expandStyle", StringUtils.defaultIfEmpty(boolOp, "and"));
            props.put("prefixValue", "%");
        } else if (predicate.equals("endsWithIgnoreCase")) {
            props.put("text", new StringBuilder("{[").append(id).append("]upper(").append(
                    safeCast(queryAttr, selectName)).append(") like upper(").append(safeCast(queryAttr, "?")).append(
                    ")}").toString());
            props.put("expandStyle", StringUtils.defaultIfEmpty(boolOp, "and"));
            props.put("prefixValue", "%");
        } else if (predicate.equals("notEndsWithIgnoreCase")) {
            props.put("text", new StringBuilder("{[").append(id).append("]upper(").append(
                    safeCast(queryAttr, selectName)).append(") not like upper(").append(safeCast(queryAttr, "?")).append(
                    ")}").toString());
            props.put("expandStyle", StringUtils.defaultIfEmpty(boolOp, "and"));
            props.put("prefixValue", "%");
        } else if (predicate.equals("contains")) {
            props.put("text", new StringBuilder("{[").append(id).append("]").append(selectName).append(" like ?}").toString());
            props.put("expandStyle", StringUtils.defaultIfEmpty(boolOp, "and"));
            props.put("suffixValue", "%");
            props.put("prefixValue", "%");
        } else if (predicate.equals("notContains")) {
            props.put("text", new StringBuilder("{[").append(id).append("]").append(selectName).append(" not like ?}").toString());
            props.put("expandStyle", StringUtils.defaultIfEmpty(boolOp, "and"));
            props.put("suffixValue", "%");
            props.put("prefixValue", "%");
        } else if (predicate.equals("containsIgnoreCase")) {
            props.put("text", new StringBuilder("{[").append(id).append("]upper(").append(
                    safeCast(queryAttr, selectName)).append(") like upper(").append(safeCast(queryAttr, "?")).append(
                    ")}").toString());
            props.put("expandStyle", StringUtils.defaultIfEmpty(boolOp, "and"));
            props.put("suffixValue", "%");
            props.put("prefixValue", "%");
        } else if (predicate.equals("notContainsIgnoreCase")) {
            props.put("text", new StringBuilder("{[").append(id).append("]upper(").append(
                    safeCast(queryAttr, selectName)).append(") not like upper(").append(safeCast(queryAttr, "?")).append(
                    ")}").toString());
            props.put("expandStyle", StringUtils.defaultIfEmpty(boolOp, "and"));
            props.put("suffixValue", "%");
            props.put("prefixValue", "%");
        } else if (predicate.equals("null")) {
            // Unary predicates have no parameter, so the text has no "{[id]" wrapper and "input"
            // is set to false.
            props.put("text", new StringBuilder(String.valueOf(selectName)).append(" is null").toString());
            props.put("input", false);
        } else if (predicate.equals("notNull")) {
            props.put("text", new StringBuilder(String.valueOf(selectName)).append(" is not null").toString());
            props.put("input", false);
        } else if (predicate.equals("empty")) // nullif operator: morphs
        // '' to null!
        {
            // nullif turns '' into null, so "empty" is true for both null and empty strings and
            // "notEmpty" for neither.
            props.put("text", new StringBuilder("nullif(").append(selectName).append(", '') is null").toString());
            props.put("input", false);
        } else if (predicate.equals("notEmpty")) {
            props.put("text", new StringBuilder("nullif(").append(selectName).append(", '') is not null").toString());
            props.put("input", false);
        }
        // A predicate matched by no branch leaves the map without "text"; getConditionFragment
        // skips such entries.
        return props;
    }

    /**
     * String and text attributes, and their "?", are wrapped as "safe_cast(...)", so "e.name"
     * becomes "safe_cast(e.name)"; other types and a null attribute pass through unchanged.
     */
    private static String safeCast(QueryAttribute attr, String arg) {
        if (attr != null) {
            String type = attr.getType();
            if ("string".equals(type) || "text".equals(type)) {
                return new StringBuilder("safe_cast(").append(arg).append(")").toString();
            }
        }
        return arg;
    }

    /**
     * Only the ordering predicates use this; time attributes compare through "extract_time(...)"
     * on both column and parameter.
     */
    private static String decorate(QueryAttribute attr, String arg) {
        if (attr != null && "time".equals(attr.getType())) {
            return new StringBuilder("extract_time(").append(arg).append(")").toString();
        }
        return arg;
    }

    /**
     * Builds one subquery that ties several attributes reached through role chains to the master
     * entity. Each entry of extAttributes is a dotted id such as "r1.r2.att"; each gets its own
     * condition map, but only the first map carries the full subquery text, so the list must not
     * be empty.
     */
    protected static List<Map<String, Object>> getHQLExternalAttributesConditionProperties(final String id, Element condition,
            List<String> extAttributes, Element masterEntity, final String entityAlias, final WRCache wr)
            throws Exception {
        List<Map<String, Object>> conditions = new ArrayList<Map<String, Object>>();
        List<Element> attributes = new ArrayList<Element>();
        Set<String> roleChainSet = new HashSet<String>();
        for (String attrId : extAttributes) {
            // The alias "s_" plus the target class of the last role plus the chain with "_" must
            // match the alias the join loop below gives that chain's last step, so each attribute
            // condition reads from the right join.
            String roleChain = StringUtils.substringBeforeLast(attrId, ".");
            roleChainSet.add(roleChain);
            attrId = StringUtils.substringAfterLast(attrId, ".");
            Element attr = DataModelUtils.getById(attrId, wr);
            attributes.add(attr);
            String lastRole = (roleChain.indexOf(".") != -1) ? StringUtils.substringAfterLast(roleChain, ".") : roleChain;
            Element role = DataModelUtils.getById(lastRole, wr);
            String extEntAlias = new StringBuilder("s_").append(
                    DataModelUtils.getClassName(DataModelUtils.getTargetEntity(role, wr), wr)).append("_").append(
                    StringUtils.replace(roleChain, ".", "_")).toString();
            conditions.add(getHQLAttributeConditionProperties(id, condition, attr, extEntAlias, wr));
        }
        String concatSep = StringUtils.defaultIfEmpty(condition.valueOf("Property[@name = 'concatSeparator']/@value"), "_$$_");
        StringBuffer text = new StringBuffer();
        List<Element> keyAtts = DataModelUtils.getKeyAttributes(masterEntity, wr);
        // The outer side compares the master entity's key, one field or a concat of all key
        // fields, with the key selected by the subquery.
        if (keyAtts.size() == 1) {
            text.append(new StringBuilder(String.valueOf(entityAlias)).append(".").toString());
            text.append(DataModelUtils.getFieldName(keyAtts.get(0), wr));
        } else if (keyAtts.size() > 1) {
            text.append(concatMultipleAttributes(keyAtts, entityAlias, concatSep, "", wr));
        }
        text.append(" in(");
        // The subquery's own alias is "<alias>_2", kept apart from the outer alias it is compared
        // with.
        String entityAlias2 = new StringBuilder(String.valueOf(entityAlias)).append("_2").toString();
        text.append(" select ");
        if (keyAtts.size() == 1) {
            text.append(new StringBuilder(String.valueOf(entityAlias2)).append(".").toString());
            text.append(DataModelUtils.getFieldName(keyAtts.get(0), wr));
        } else if (keyAtts.size() > 1) {
            text.append(concatMultipleAttributes(keyAtts, entityAlias2, concatSep, "", wr));
        }
        text.append(new StringBuilder(" from ").append(DataModelUtils.getClassName(masterEntity, wr)).append(" ").append(
                entityAlias2).toString());
        boolean useLeftJoin = LEFT_JOIN_PREDICATES.contains(condition.attributeValue("predicate"));
        String joinFragment = (useLeftJoin) ? " left join " : " inner join ";
        List<String> temp = new ArrayList<String>();
        // Each distinct chain becomes one join path: chain "r1.r2" gives "e_2.f1 s_A_r1 inner join
        // s_A_r1.f2 s_B_r1_r2". The HashSet has no order, but mergeJoinFragments sorts the paths
        // and removes a shared leading step, so two chains starting with r1 join it once.
        for (String roleChain : roleChainSet) {
            StringBuffer buf = new StringBuffer();
            String[] roles = StringUtils.split(roleChain, ".");
            String currentAlias = entityAlias2;
            List<String> rTemp = new ArrayList<String>();
            for (int i = 0; i < roles.length; i++) {
                rTemp.add(roles[i]);
                if (i > 0) {
                    // The first step of each chain has no join keyword because mergeJoinFragments
                    // puts one before every fragment.
                    buf.append(joinFragment);
                }
                buf.append(new StringBuilder(String.valueOf(currentAlias)).append(".").toString());
                Element role = DataModelUtils.getById(roles[i], wr);
                Element targetEntity = DataModelUtils.getTargetEntity(role, wr);
                buf.append(DataModelUtils.getFieldName(role, wr));
                currentAlias = new StringBuilder("s_").append(DataModelUtils.getClassName(targetEntity, wr)).append("_")
                        .append(StringUtils.join(rTemp, "_")).toString();
                buf.append(new StringBuilder(" ").append(currentAlias).toString());
            }
            temp.add(buf.toString());
        }
        text.append(mergeJoinFragments(temp, useLeftJoin));

        for (String attrId : extAttributes) {
            String roleChain = StringUtils.substringBeforeLast(attrId, ".");
            Element attribute = DataModelUtils.getById(StringUtils.substringAfterLast(attrId, "."), wr);
            // Derived attributes that are not simple-derived are read through a left join to
            // "<field>Bean" aliased "d_<field>", the alias computeQueryProperties gives derived
            // targets.
            if (DataModelUtils.isDerived(attribute) && !DataModelUtils.isSimpleDerived(attribute)) {
                String lastRole = (roleChain.indexOf(".") != -1) ? StringUtils.substringAfterLast(roleChain, ".") : roleChain;
                Element role = DataModelUtils.getById(lastRole, wr);
                String joinAlias = new StringBuilder("s_").append(
                        DataModelUtils.getClassName(DataModelUtils.getTargetEntity(role, wr), wr)).append("_").append(
                        StringUtils.replace(roleChain, ".", "_")).toString();
                text.append(new StringBuilder(" left join ").append(joinAlias).append(".").append(
                        DataModelUtils.getFieldName(attribute, wr)).append("Bean").toString());
                text.append(new StringBuilder(" d_").append(DataModelUtils.getFieldName(attribute, wr)).toString());
            }
        }
        // The attribute conditions are ORed in the where clause, giving text such as "e.id in(
        // select e_2.id from Master e_2 inner join e_2.f1 s_A_r1 where (...) or (...))".
        text.append(new StringBuilder(" where ").append(getConditionFragment(conditions)).toString());
        text.append(')');

        // Every condition keeps its param, type and implied data for parameter binding but loses
        // its own text and is flagged "extAttr"; the first one then carries the whole subquery.
        for (Map<String, Object> condProps : conditions) {
            condProps.remove("text");
            condProps.put("extAttr", Boolean.TRUE);
        }

        conditions.get(0).put("text", text.toString());
        return conditions;
    }

    /**
     * ORs the non-blank texts, each in parentheses: texts "a = ?", "" and "b = ?" give "(a = ?) or
     * (b = ?)"; a null list, an empty list or only blank texts give "".
     */
    protected static String getConditionFragment(List<Map<String, Object>> condition) {
        if (condition == null || condition.isEmpty()) {
            return "";
        }
        List<String> conds = new ArrayList<String>();
        Iterator<Map<String, Object>> iter = condition.iterator();
        while (iter.hasNext()) {
            Map<String, Object> subcond = iter.next();
            String text = (String) subcond.get("text");
            if (!StringUtils.isBlank(text)) {
                conds.add(text);
            }
        }
        if (conds.isEmpty()) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        buf.append('(');
        buf.append(StringUtils.join(conds, ") or ("));
        buf.append(')');
        return buf.toString();
    }

    public static final Map<String, Object> getHQLRoleChainConditionProperties(final String id, Element condition,
            final Element entity, final String entityAlias, final WRCache wr) {
        boolean roleChain = condition.valueOf("@role").indexOf(".") != -1;
        if (!roleChain && DataModelUtils.useOptimizedRelQuery(wr)) {
            Element role = DataModelUtils.getById(condition.valueOf("@role"), wr);
            return getHQLOptimizedRoleConditionProperties(id, condition, role, entity, entityAlias, wr);
        } else {
            return _getHQLRoleChainConditionProperties(id, condition, entity, entityAlias, wr);
        }
    }

    private static final Map<String, Object> _getHQLRoleChainConditionProperties(final String id, Element selCond,
            final Element entity, final String entityAlias, final WRCache wr) {
        boolean notIn = selCond.attributeValue("predicate", "").equals("notIn");
        String[] roleIds = StringUtils.split(selCond.valueOf("@role"), ".");
        Element[] roles = new Element[roleIds.length];
        for (int i = 0; i < roles.length; i++) {
            roles[i] = DataModelUtils.getById(roleIds[i], wr);
        }
        final List<Element> sourceKeyAtts = DataModelUtils.getKeyAttributes(DataModelUtils.getSourceEntity(roles[0],
                wr), wr);
        final List<Element> targetKeyAtts = DataModelUtils.getKeyAttributes(DataModelUtils.getTargetEntity(
                roles[roles.length - 1], wr), wr);
        // The navigation form is used only with a single key at both ends and every role's inverse
        // joinable implicitly; otherwise an explicit subquery is built.
        if (sourceKeyAtts.size() == 1 && targetKeyAtts.size() == 1 && supportsImplicitJoin(roles, wr)) {
            return getHQLImplicitJoinRoleChainConditionProperties(sourceKeyAtts, targetKeyAtts, id, selCond, roles,
                    entity, entityAlias, wr);
        }
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("id", id);

        List<String> sourceParamIds = new ArrayList<String>();
        for (Element keyAtt : sourceKeyAtts) {
            sourceParamIds.add(new StringBuilder(String.valueOf(selCond.attributeValue("id", ""))).append(".").append(
                    keyAtt.attributeValue("id", "")).toString());
        }
        props.put("param", StringUtils.join(sourceParamIds.iterator(), '|'));

        boolean implied = selCond.attributeValue("implied", "").equals("true");
        props.put("implied", implied);

        if (implied) {
            if ("IFNULLTRUE".equals(selCond.valueOf("@impliedOperator"))) {
                props.put("impliedText", "1 = 1");
            } else if ("IFNULLFALSE".equals(selCond.valueOf("@impliedOperator"))) {
                props.put("impliedText", "1 = 0");
            } else {
                // unique parameter:
                // - in a conjunctive selector, an implied condition is a
                // tautology,
                // and is skipped
                // - in a disjunctive selector, an implied condition
                // is a contradiction, triggering the expansion of
                // the whole selector
                String selBoolOp = (selCond.valueOf("../@booleanOperator").equals("or")) ? "or" : "and";
                props.put("impliedText", (selBoolOp.equals("and")) ? "1 = 1" : "1 = 0");
            }
        }

        props.put("input", true); // parameter

        // NB: Like parameters, all the conditions of the requested key
        // attributes must be associated to
        // the same input parameter!!!
        if (sourceKeyAtts.size() == 1) {
            props.put("type", sourceKeyAtts.get(0).attributeValue("type", ""));
        } else if (sourceKeyAtts.size() > 1) {
            props.put("type", "string");
            props.put("function", "concat");
        } else {
            props.put("type", "?UnknownKeys?");
        }
        String concatSep = selCond.valueOf("Property[@name = 'concatSeparator']/@value");
        if (concatSep.equals("")) {
            concatSep = "_$$_";
        }
        props.put("functionArgs", concatSep);

        String text = new StringBuilder("{[").append(id).append("]").toString();

        // The outer side compares the entity's target key, a field or a concat, with the same key
        // selected inside the subquery.
        if (targetKeyAtts.size() == 1) {
            text = new StringBuilder(String.valueOf(text)).append(entityAlias).append(".").append(
                    DataModelUtils.getFieldName(targetKeyAtts.get(0), wr)).toString();
        } else if (targetKeyAtts.size() > 1) {
            text = new StringBuilder(String.valueOf(text)).append(
                    concatMultipleAttributes(targetKeyAtts, entityAlias, concatSep, "", wr)).toString();
        }

        if (notIn) {
            text = new StringBuilder(String.valueOf(text)).append(" not in(select ").toString();
        } else {
            text = new StringBuilder(String.valueOf(text)).append(" in(select ").toString();
        }

        // The subquery alias "<alias>_<id>" differs per condition, so several role conditions in
        // one selector don't clash.
        String entityAlias2 = new StringBuilder(String.valueOf(entityAlias)).append("_").append(id).toString();
        if (targetKeyAtts.size() == 1) {
            text = new StringBuilder(String.valueOf(text)).append(entityAlias2).append(".").append(
                    DataModelUtils.getFieldName(targetKeyAtts.get(0), wr)).toString();
        } else if (targetKeyAtts.size() > 1) {
            text = new StringBuilder(String.valueOf(text)).append(
                    concatMultipleAttributes(targetKeyAtts, entityAlias2, concatSep, "", wr)).toString();
        }
        text = new StringBuilder(String.valueOf(text)).append(" from ").append(DataModelUtils.getClassName(entity, wr))
                .append(" ").append(entityAlias2).toString();

        // Roles are walked backwards through their inverse roles, from the outer entity toward the
        // source: roles r1, r2, id "c1" and alias "e" give "from Cls e_c1 left join e_c1.inv2
        // beta_c1_1 left join beta_c1_1.inv1 alpha_c1_0", where inv2 is the inverse field of r2
        // and beta is the uncapitalised source class of r2.
        String lastAlias = entityAlias2;
        // Inner joins are used when useOptimizedRelQuery is on, left joins otherwise.
        String joinType = (DataModelUtils.useOptimizedRelQuery(wr)) ? " inner" : " left";
        for (int i = roles.length - 1; i > -1; i--) {
            String inverseRoleField = DataModelUtils.getFieldName(DataModelUtils.getInverseRole(roles[i]), wr);
            String entityAlias3 = new StringBuilder(String.valueOf(StringUtils.uncapitalize(DataModelUtils.getClassName(
                    DataModelUtils.getSourceEntity(roles[i], wr), wr)))).append("_").append(id).append("_").append(i)
                    .toString();
            text = new StringBuilder(String.valueOf(text)).append(joinType).append(" join ").append(lastAlias).append(
                    ".").append(inverseRoleField).append(" ").append(entityAlias3).append("\n").toString();
            lastAlias = entityAlias3;
        }
        text = new StringBuilder(String.valueOf(text)).append(" where ").toString();

        // The last alias sits on the first role's source entity, whose key is compared with the
        // parameter; with no source keys the marker "?UnknownKey?" is written.
        if (sourceKeyAtts.size() == 1) {
            text = new StringBuilder(String.valueOf(text)).append(lastAlias).append(".").append(
                    DataModelUtils.getFieldName(sourceKeyAtts.get(0), wr)).toString();
        } else if (sourceKeyAtts.size() > 1) {
            text = new StringBuilder(String.valueOf(text)).append(
                    concatMultipleAttributes(sourceKeyAtts, lastAlias, concatSep, "", wr)).toString();
        } else {
            text = new StringBuilder(String.valueOf(text)).append("?UnknownKey?").toString();
        }

        // The three closing characters end "in(?)", the "in(select" subquery and the "{["
        // placeholder, in that order.
        text = new StringBuilder(String.valueOf(text)).append(" in(?))}").toString();
        props.put("text", text);
        props.put("expandStyle", "in");
        return props;
    }

    /**
     * Navigates from the outer entity through each inverse role to the source key: alias "e",
     * roles r1 and r2 with inverse fields "p1" and "p2" and key field "id" give "{[c](e.p2.p1.id
     * in(?))}".
     */
    private static final Map<String, Object> getHQLImplicitJoinRoleChainConditionProperties(final List<Element> sourceKeyAtts,
            final List<Element> targetKeyAtts, final String id, Element selCond, Element[] roles, final Element entity,
            final String entityAlias, final WRCache wr) {
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("id", id);

        List<String> sourceParamIds = new ArrayList<String>();
        for (Element keyAtt : sourceKeyAtts) {
            sourceParamIds.add(new StringBuilder(String.valueOf(selCond.attributeValue("id", ""))).append(".").append(
                    keyAtt.attributeValue("id", "")).toString());
        }
        props.put("param", StringUtils.join(sourceParamIds.iterator(), '|'));

        boolean implied = selCond.attributeValue("implied", "").equals("true");
        props.put("implied", implied);

        if (implied) {
            if ("IFNULLTRUE".equals(selCond.valueOf("@impliedOperator"))) {
                props.put("impliedText", "1 = 1");
            } else if ("IFNULLFALSE".equals(selCond.valueOf("@impliedOperator"))) {
                props.put("impliedText", "1 = 0");
            } else {
                // unique parameter:
                // - in a conjunctive selector, an implied condition is a
                // tautology,
                // and is skipped
                // - in a disjunctive selector, an implied condition
                // is a contradiction, triggering the expansion of
                // the whole selector
                String selBoolOp = (selCond.valueOf("../@booleanOperator").equals("or")) ? "or" : "and";
                props.put("impliedText", (selBoolOp.equals("and")) ? "1 = 1" : "1 = 0");
            }
        }

        props.put("input", true); // parameter

        // The type comes from the first source key; the only caller reaches this with exactly one
        // key at each end.
        props.put("type", sourceKeyAtts.get(0).attributeValue("type", ""));
        String text = new StringBuilder("{[").append(id).append("](").toString();
        String path = entityAlias;
        for (int i = roles.length - 1; i > -1; i--) {
            path = new StringBuilder(String.valueOf(path)).append(".").append(
                    DataModelUtils.getFieldName(DataModelUtils.getInverseRole(roles[i]), wr)).toString();
        }
        path = new StringBuilder(String.valueOf(path)).append(".").append(DataModelUtils.getFieldName(sourceKeyAtts
                .get(0), wr)).toString();
        text = new StringBuilder(String.valueOf(text)).append(path).toString();
        // "not in" is never true when the path is null, so "notIn" adds "or (path is null)" to
        // keep entities that reach no related object.
        if (selCond.attributeValue("predicate", "").equals("notIn")) {
            text = new StringBuilder(String.valueOf(text)).append(" not in(?)) or (").toString();
            text = new StringBuilder(String.valueOf(text)).append(path).toString();
            text = new StringBuilder(String.valueOf(text)).append(" is null)}").toString();
        } else {
            text = new StringBuilder(String.valueOf(text)).append(" in(?))}").toString();
        }
        props.put("text", text);
        props.put("expandStyle", "in");
        return props;
    }

    /**
     * Same contract as the role-chain builder for a single role: the relation-table form when
     * useOptimizedRelQuery is on, navigation when both ends have one key and the inverse role
     * joins implicitly, and an explicit subquery otherwise.
     */
    public static final Map<String, Object> getHQLRoleConditionProperties(final String id, Element selCond,
            final Element role, final Element entity, final String entityAlias, final WRCache wr) {
        if (DataModelUtils.useOptimizedRelQuery(wr)) {
            return getHQLOptimizedRoleConditionProperties(id, selCond, role, entity, entityAlias, wr);
        }
        boolean notIn = selCond.attributeValue("predicate", "").equals("notIn");
        final List<Element> sourceKeyAtts = DataModelUtils.getKeyAttributes(DataModelUtils.getSourceEntity(role, wr),
                wr);
        final List<Element> targetKeyAtts = DataModelUtils.getKeyAttributes(DataModelUtils.getTargetEntity(role, wr),
                wr);
        if (sourceKeyAtts.size() == 1 && targetKeyAtts.size() == 1
                && supportsImplicitJoin(DataModelUtils.getInverseRole(role), wr)) {
            return getHQLImplicitJoinRoleConditionProperties(sourceKeyAtts, targetKeyAtts, id, selCond, role, entity,
                    entityAlias, wr);
        }
        String inverseRoleField = DataModelUtils.getFieldName(DataModelUtils.getInverseRole(role), wr);
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("id", id);

        List<String> sourceParamIds = new ArrayList<String>();
        for (Element keyAtt : sourceKeyAtts) {
            sourceParamIds.add(new StringBuilder(String.valueOf(selCond.attributeValue("id", ""))).append(".").append(
                    keyAtt.attributeValue("id", "")).toString());
        }
        props.put("param", StringUtils.join(sourceParamIds.iterator(), '|'));

        boolean implied = selCond.attributeValue("implied", "").equals("true");
        props.put("implied", implied);

        if (implied) {
            if ("IFNULLTRUE".equals(selCond.valueOf("@impliedOperator"))) {
                props.put("impliedText", "1 = 1");
            } else if ("IFNULLFALSE".equals(selCond.valueOf("@impliedOperator"))) {
                props.put("impliedText", "1 = 0");
            } else {
                // unique parameter:
                // - in a conjunctive selector, an implied condition is a
                // tautology,
                // and is skipped
                // - in a disjunctive selector, an implied condition
                // is a contradiction, triggering the expansion of
                // the whole selector
                String selBoolOp = (selCond.valueOf("../@booleanOperator").equals("or")) ? "or" : "and";
                props.put("impliedText", (selBoolOp.equals("and")) ? "1 = 1" : "1 = 0");
            }
        }

        props.put("input", true); // parameter

        // NB: Like parameters, all the conditions of the requested
        // source key attributes must be associated to
        // the same input parameter!!!
        if (sourceKeyAtts.size() == 1) {
            props.put("type", sourceKeyAtts.get(0).attributeValue("type", ""));
        } else if (sourceKeyAtts.size() > 1) {
            props.put("type", "string");
            props.put("function", "concat");
        } else {
            props.put("type", "?UnknownKeys?");
        }
        String concatSep = selCond.valueOf("Property[@name = 'concatSeparator']/@value");
        if (concatSep.equals("")) {
            concatSep = "_$$_";
        }
        props.put("functionArgs", concatSep);

        String text = new StringBuilder("{[").append(id).append("]").toString();
        if (targetKeyAtts.size() == 1) {
            text = new StringBuilder(String.valueOf(text)).append(entityAlias).append(".").append(
                    DataModelUtils.getFieldName(targetKeyAtts.get(0), wr)).toString();
        } else if (targetKeyAtts.size() > 1) {
            text = new StringBuilder(String.valueOf(text)).append(
                    concatMultipleAttributes(targetKeyAtts, entityAlias, concatSep, "", wr)).toString();
        }

        if (notIn) {
            text = new StringBuilder(String.valueOf(text)).append(" not in(select ").toString();
        } else {
            text = new StringBuilder(String.valueOf(text)).append(" in(select ").toString();
        }

        String entityAlias2 = new StringBuilder(String.valueOf(entityAlias)).append("_").append(id).toString();
        // The joined source side is aliased "<uncapitalised source class>_<id>_target", e.g.
        // "customer_c1_target".
        String entityAlias3 = new StringBuilder(String.valueOf(StringUtils.uncapitalize(DataModelUtils.getClassName(
                DataModelUtils.getSourceEntity(role, wr), wr)))).append("_").append(id).append("_target").toString();

        if (targetKeyAtts.size() == 1) {
            text = new StringBuilder(String.valueOf(text)).append(entityAlias2).append(".").append(
                    DataModelUtils.getFieldName(targetKeyAtts.get(0), wr)).toString();
        } else if (targetKeyAtts.size() > 1) {
            text = new StringBuilder(String.valueOf(text)).append(
                    concatMultipleAttributes(targetKeyAtts, entityAlias2, concatSep, "", wr)).toString();
        }

        String joinType = (DataModelUtils.useOptimizedRelQuery(wr)) ? " inner" : " left";
        text = new StringBuilder(String.valueOf(text)).append(" from ").append(DataModelUtils.getClassName(entity, wr))
                .append(" ").append(entityAlias2).toString();
        // The subquery reads like "from Order e_c1 left join e_c1.customer customer_c1_target
        // where customer_c1_target.id in(?))}", with the entity's class after "from".
        text = new StringBuilder(String.valueOf(text)).append(joinType).append(" join ").append(entityAlias2).append(".")
                .append(inverseRoleField).append(" ").append(entityAlias3).toString();
        text = new StringBuilder(String.valueOf(text)).append(" where ").toString();

        if (sourceKeyAtts.size() == 1) {
            text = new StringBuilder(String.valueOf(text)).append(entityAlias3).append(".").append(
                    DataModelUtils.getFieldName(sourceKeyAtts.get(0), wr)).toString();
        } else if (sourceKeyAtts.size() > 1) {
            text = new StringBuilder(String.valueOf(text)).append(
                    concatMultipleAttributes(sourceKeyAtts, entityAlias3, concatSep, "", wr)).toString();
        } else {
            text = new StringBuilder(String.valueOf(text)).append("?UnknownKey?").toString();
        }
        text = new StringBuilder(String.valueOf(text)).append(" in(?))}").toString();

        props.put("text", text);
        props.put("expandStyle", "in");
        return props;
    }

    /**
     * Uses navigation whenever the inverse role joins implicitly and some key exists; otherwise it
     * queries the relation class "Rel_<TargetClass>_to_<inverseField>" through its "source_" and
     * "target_" columns. Alias "e", id "c1", target class "Order", inverse field "customer" and
     * key fields "id" give "{[c1]e.id in(select e_c1.source_id from Rel_Order_to_customer e_c1
     * where e_c1.target_id in(?))}".
     */
    private static final Map<String, Object> getHQLOptimizedRoleConditionProperties(final String id, Element selCond,
            final Element role, final Element entity, final String entityAlias, final WRCache wr) {
        boolean notIn = selCond.attributeValue("predicate", "").equals("notIn");
        final List<Element> sourceKeyAtts = DataModelUtils.getKeyAttributes(DataModelUtils.getSourceEntity(role, wr),
                wr);
        final List<Element> targetKeyAtts = DataModelUtils.getKeyAttributes(DataModelUtils.getTargetEntity(role, wr),
                wr);
        // Both inner branches delegate to the same builder, so together they cover every case
        // except both key lists being empty.
        if (supportsImplicitJoin(DataModelUtils.getInverseRole(role), wr)) {
            if (sourceKeyAtts.size() == 1 && targetKeyAtts.size() == 1) {
                return getHQLImplicitJoinRoleConditionProperties(sourceKeyAtts, targetKeyAtts, id, selCond, role,
                        entity, entityAlias, wr);
            } else if (sourceKeyAtts.size() > 1 || targetKeyAtts.size() > 1) {
                return getHQLImplicitJoinRoleConditionProperties(sourceKeyAtts, targetKeyAtts, id, selCond, role,
                        entity, entityAlias, wr);
            }
        }
        String selBoolOp = (selCond.valueOf("../@booleanOperator").equals("or")) ? "or" : "and";
        String inverseRoleField = DataModelUtils.getFieldName(DataModelUtils.getInverseRole(role), wr);
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("id", id);

        List<String> sourceParamIds = new ArrayList<String>();
        for (Element keyAtt : sourceKeyAtts) {
            sourceParamIds.add(new StringBuilder(String.valueOf(selCond.attributeValue("id", ""))).append(".").append(
                    keyAtt.attributeValue("id", "")).toString());
        }
        props.put("param", StringUtils.join(sourceParamIds.iterator(), '|'));

        boolean implied = selCond.attributeValue("implied", "").equals("true");
        props.put("implied", implied);

        if (implied) {
            if ("IFNULLTRUE".equals(selCond.valueOf("@impliedOperator"))) {
                props.put("impliedText", "1 = 1");
            } else if ("IFNULLFALSE".equals(selCond.valueOf("@impliedOperator"))) {
                props.put("impliedText", "1 = 0");
            } else {
                props.put("impliedText", (selBoolOp.equals("and")) ? "1 = 1" : "1 = 0");
            }
        }

        props.put("input", true); // parameter

        // NB: Like parameters, all the conditions of the requested
        // source key attributes must be associated to
        // the same input parameter!!!
        if (sourceKeyAtts.size() == 1) {
            props.put("type", sourceKeyAtts.get(0).attributeValue("type", ""));
        } else if (sourceKeyAtts.size() > 1) {
            props.put("type", "string");
            props.put("function", "concat");
        } else {
            props.put("type", "?UnknownKeys?");
        }
        String concatSep = selCond.valueOf("Property[@name = 'concatSeparator']/@value");
        if (concatSep.equals("")) {
            concatSep = "_$$_";
        }
        props.put("functionArgs", concatSep);

        String text = new StringBuilder("{[").append(id).append("]").toString();
        if (targetKeyAtts.size() == 1) {
            text = new StringBuilder(String.valueOf(text)).append(entityAlias).append(".").append(
                    DataModelUtils.getFieldName(targetKeyAtts.get(0), wr)).toString();
        } else if (targetKeyAtts.size() > 1) {
            text = new StringBuilder(String.valueOf(text)).append(
                    concatMultipleAttributes(targetKeyAtts, entityAlias, concatSep, "", wr)).toString();
        }

        if (notIn) {
            text = new StringBuilder(String.valueOf(text)).append(" not in(select ").toString();
        } else {
            text = new StringBuilder(String.valueOf(text)).append(" in(select ").toString();
        }

        String entityAlias2 = new StringBuilder(String.valueOf(entityAlias)).append("_").append(id).toString();
        if (targetKeyAtts.size() == 1) {
            text = new StringBuilder(String.valueOf(text)).append(entityAlias2).append(".source_").append(
                    DataModelUtils.getFieldName(targetKeyAtts.get(0), wr)).toString();
        } else if (targetKeyAtts.size() > 1) {
            text = new StringBuilder(String.valueOf(text)).append(
                    concatMultipleAttributes(targetKeyAtts, entityAlias2, concatSep, "source_", wr)).toString();
        }
        Element ent = DataModelUtils.getTargetEntity(role, wr);
        text = new StringBuilder(String.valueOf(text)).append(" from Rel_").append(DataModelUtils.getClassName(ent, wr))
                .append("_to_").append(inverseRoleField).append(" ").append(entityAlias2).toString();
        text = new StringBuilder(String.valueOf(text)).append(" where ").toString();
        if (sourceKeyAtts.size() == 1) {
            text = new StringBuilder(String.valueOf(text)).append(entityAlias2).append(".target_").append(
                    DataModelUtils.getFieldName(sourceKeyAtts.get(0), wr)).toString();
        } else if (sourceKeyAtts.size() > 1) {
            text = new StringBuilder(String.valueOf(text)).append(
                    concatMultipleAttributes(sourceKeyAtts, entityAlias2, concatSep, "target_", wr)).toString();
        } else {
            text = new StringBuilder(String.valueOf(text)).append("?UnknownKey?").toString();
        }
        text = new StringBuilder(String.valueOf(text)).append(" in(?))}").toString();

        props.put("text", text);
        props.put("expandStyle", "in");
        return props;
    }

    /**
     * One source key gives the path "e.<inverseField>.<keyField>"; a composite key concatenates
     * the flattened fields "e.Rel_<inverseField>_<keyField>", e.g. "concat(e.Rel_owner_code,
     * '_$$_', e.Rel_owner_region)" for string keys. "notIn" adds the same "is null" alternative as
     * the chain form.
     */
    private static final Map<String, Object> getHQLImplicitJoinRoleConditionProperties(final List<Element> sourceKeyAtts,
            final List<Element> targetKeyAtts, final String id, Element selCond, final Element role,
            final Element entity, final String entityAlias, final WRCache wr) {
        String selBoolOp = (selCond.valueOf("../@booleanOperator").equals("or")) ? "or" : "and";
        String inverseRoleField = DataModelUtils.getFieldName(DataModelUtils.getInverseRole(role), wr);
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("id", id);

        List<String> sourceParamIds = new ArrayList<String>();
        for (Element keyAtt : sourceKeyAtts) {
            sourceParamIds.add(new StringBuilder(String.valueOf(selCond.attributeValue("id", ""))).append(".").append(
                    keyAtt.attributeValue("id", "")).toString());
        }
        props.put("param", StringUtils.join(sourceParamIds.iterator(), '|'));

        boolean implied = selCond.attributeValue("implied", "").equals("true");
        props.put("implied", implied);

        if (implied) {
            if ("IFNULLTRUE".equals(selCond.valueOf("@impliedOperator"))) {
                props.put("impliedText", "1 = 1");
            } else if ("IFNULLFALSE".equals(selCond.valueOf("@impliedOperator"))) {
                props.put("impliedText", "1 = 0");
            } else {
                props.put("impliedText", (selBoolOp.equals("and")) ? "1 = 1" : "1 = 0");
            }
        }

        props.put("input", true); // parameter

        // NB: Like parameters, all the conditions of the requested
        // source key attributes must be associated to
        // the same input parameter!!!
        if (sourceKeyAtts.size() == 1) {
            props.put("type", sourceKeyAtts.get(0).attributeValue("type", ""));
        } else if (sourceKeyAtts.size() > 1) {
            props.put("type", "string");
            props.put("function", "concat");
        } else {
            props.put("type", "?UnknownKeys?");
        }
        String concatSep = selCond.valueOf("Property[@name = 'concatSeparator']/@value");
        if (concatSep.equals("")) {
            concatSep = "_$$_";
        }
        props.put("functionArgs", concatSep);

        String text = new StringBuilder("{[").append(id).append("](").toString();
        String path = null;
        if (sourceKeyAtts.size() == 1) {
            path = new StringBuilder(String.valueOf(entityAlias)).append(".").append(inverseRoleField).append(".")
                    .append(DataModelUtils.getFieldName(sourceKeyAtts.get(0), wr)).toString();
        } else if (sourceKeyAtts.size() > 1) {
            String prefix = new StringBuilder("Rel_").append(inverseRoleField).append("_").toString();
            path = concatMultipleAttributes(sourceKeyAtts, entityAlias, concatSep, prefix, wr);
        }
        text = new StringBuilder(String.valueOf(text)).append(path).toString();
        if (selCond.attributeValue("predicate", "").equals("notIn")) {
            text = new StringBuilder(String.valueOf(text)).append(" not in(?)) or (").toString();
            text = new StringBuilder(String.valueOf(text)).append(path).toString();
            text = new StringBuilder(String.valueOf(text)).append(" is null)}").toString();
        } else {
            text = new StringBuilder(String.valueOf(text)).append(" in(?))}").toString();
        }
        props.put("text", text);
        props.put("expandStyle", "in");
        return props;
    }

    /**
     * True only when the inverse of every role supports implicit join; an empty array gives true.
     */
    private static boolean supportsImplicitJoin(Element[] roles, WRCache wr) {
        for (Element role : roles) {
            if (!supportsImplicitJoin(DataModelUtils.getInverseRole(role), wr)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether a role can be followed as a plain dotted path.
     */
    private static boolean supportsImplicitJoin(final Element role, final WRCache wr) {
        // The "noImplicitJoins" option read from wr turns implicit joins off everywhere.
        if (Boolean.TRUE.equals(wr.getOptional("noImplicitJoins"))) {
            return false;
        }
        // A many-valued role can't be followed as one dotted step.
        if (DataModelUtils.isMany(role)) {
            return false;
        }
        // For a derived role, or when the inverse is single-valued too, the source entity and the
        // relation element containing the role must share @db:table; a missing source entity gives
        // false. A non-derived single role whose inverse is many passes without the table check.
        if (DataModelUtils.isDerived(role) || !DataModelUtils.isMany(DataModelUtils.getInverseRole(role))) {
            Element sourceEntity = DataModelUtils.getSourceEntity(role, wr);
            if (sourceEntity == null) {
                return false;
            }
            String sourceTable = sourceEntity.valueOf("@db:table");
            String relTable = role.getParent().valueOf("@db:table");
            if (!sourceTable.equals(relTable)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Concatenates key fields into one comparable string: fields "id" of a type
     * DataModelUtils.isNumericType accepts and "code" of type string, alias "e", separator "_$$_"
     * and no prefix give "concat(format_number(e.id), '_$$_', e.code)".
     */
    private static final String concatMultipleAttributes(List<Element> atts, String entityAlias, String concatSep,
            String prefix, WRCache wr) {
        // With the "oldConcatStyle" option the fields are concatenated without the format
        // wrappers.
        boolean oldConcatStyle = Boolean.TRUE.equals(wr.getOptional("oldConcatStyle"));
        StringBuffer text = new StringBuffer();
        text.append("concat(");
        List<String> fields = new ArrayList<String>();
        for (Element att : atts) {
            if (!oldConcatStyle) {
                // The prefix goes between alias and field name, giving "e.source_id" or
                // "e.Rel_owner_id" for the relation-table and flattened forms.
                fields.add(new StringBuilder(String.valueOf(openFormatType(att))).append(entityAlias).append(".").append(
                        prefix).append(DataModelUtils.getFieldName(att, wr)).append(closeFormatType(att)).toString());
            } else {
                fields.add(new StringBuilder(String.valueOf(entityAlias)).append(".").append(prefix).append(
                        DataModelUtils.getFieldName(att, wr)).toString());
            }
        }
        text.append(StringUtils.join(fields.iterator(), new StringBuilder(", '").append(concatSep).append("', ")
                .toString()));
        text.append(')');
        return text.toString();
    }

    /**
     * Must stay in step with closeFormatType: each wrapper opened here is closed by one ")" there,
     * and types outside the four groups get neither.
     */
    private static String openFormatType(Element att) {
        if (att == null) {
            return "";
        }
        String type = att.attributeValue("type", "");
        if (DataModelUtils.isNumericType(type)) {
            return "format_number(";
        } else if (type.equals("date")) {
            return "format_date(";
        } else if (type.equals("time")) {
            return "format_time(";
        } else if (type.equals("timestamp")) {
            return "format_timestamp(";
        } else {
            return "";
        }
    }

    private static String closeFormatType(Element att) {
        if (att == null) {
            return "";
        }
        String type = att.attributeValue("type", "");
        if (DataModelUtils.isNumericType(type)) {
            return ")";
        } else if (type.equals("date")) {
            return ")";
        } else if (type.equals("time")) {
            return ")";
        } else if (type.equals("timestamp")) {
            return ")";
        } else {
            return "";
        }
    }

    /**
     * Collects the join paths of the given attributes as "<alias>.<extraJoin> <attribute alias>",
     * drops exact duplicates while keeping first-seen order, and merges them with left joins. An
     * attribute with extraJoin "totalBean" and alias "d_total" under "e" gives " left join
     * e.totalBean d_total"; a null collection or no joins give "".
     */
    public static final String getExtraJoins(String entityAlias, Collection<QueryAttribute> attributes, WRCache wr) {
        if (attributes == null) {
            return "";
        }
        Set<String> extraJoins = new HashSet<String>();
        List<String> temp = new ArrayList<String>();
        Iterator<QueryAttribute> iter = attributes.iterator();
        while (iter.hasNext()) {
            QueryAttribute queryAtt = iter.next();
            String extraJoin = queryAtt.getExtraJoin();
            if (extraJoin != null) {
                extraJoin = new StringBuilder(String.valueOf(entityAlias)).append(".").append(extraJoin).append(" ")
                        .append(queryAtt.getAlias()).toString();
                if (!extraJoins.contains(extraJoin)) {
                    temp.add(extraJoin);
                    extraJoins.add(extraJoin);
                }
            }
        }
        if (temp.isEmpty()) {
            return "";
        }
        return mergeJoinFragments(temp, true);
    }

    /**
     * Folds join paths that share leading steps into one clause, putting " left join " or " inner
     * join " before each remaining fragment.
     */
    private static String mergeJoinFragments(List<String> joinFragmentList, boolean useLeftJoin) {
        String joinTypeString = (useLeftJoin) ? "left" : "inner";
        // Sorting places a fragment that is a prefix of another before it, so the shorter shared
        // path is written whole first and then cut from the longer ones.
        Collections.sort(joinFragmentList);
        StringBuffer buf = new StringBuffer();
        String[] joinFragments = joinFragmentList.toArray(ArrayUtils.EMPTY_STRING_ARRAY);

        for (int i = 0; i < joinFragments.length; i++) {
            // Each fragment is split on the join keyword into its steps; later fragments are
            // stripped of leading steps they share with it and of the keyword that follows.
            String[] subJoinFragments = StringUtils.splitByWholeSeparator(joinFragments[i],
                    new StringBuilder(String.valueOf(joinTypeString)).append(" join").toString());
            for (int e = i + 1; e < joinFragments.length; e++) {
                for (int j = 0; j < subJoinFragments.length; j++) {
                    // For fragments "e.f1 a_x_r1" and "e.f1 a_x_r1 left join a_x_r1.f2 a_y", the
                    // second loses "e.f1 a_x_r1" and "left join", leaving "a_x_r1.f2 a_y", and the
                    // result is " left join e.f1 a_x_r1 left join a_x_r1.f2 a_y".
                    joinFragments[e] = StringUtils.removeStart(joinFragments[e], subJoinFragments[j]).trim();
                    joinFragments[e] = StringUtils
                            .removeStart(joinFragments[e],
                                    new StringBuilder(String.valueOf(joinTypeString)).append(" join").toString()).trim();
                }
            }
            buf.append(new StringBuilder(" ").append(joinTypeString).append(" join ").toString());
            buf.append(joinFragments[i]);
        }
        return buf.toString();
    }

    /**
     * Maps a model type to the query type: a null type gives null; an aggregate starting with
     * "count" gives "long" whatever the type; "password", "text" and "url" give "string"; "avg"
     * over "integer" gives "float"; anything else keeps its type, so "avg" over "long" stays
     * "long".
     */
    public static String getQueryAttributeType(String type, String aggregateOp, WRCache wr) {
        if (type == null) {
            return null;
        }
        aggregateOp = StringUtils.defaultString(aggregateOp);
        if (aggregateOp.startsWith("count")) {
            return "long";
        } else if (type.equals("password") || type.equals("text") || type.equals("url")) {
            return "string";
        } else if (aggregateOp.equals("avg") && "integer".equals(type)) {
            return "float";
        } else {
            return type;
        }
    }

    /**
     * True only for the four predicates in UNARY_PREDICATES, the ones emitted with "input" false.
     */
    public static boolean isUnaryHQLPredicate(String predicate) {
        return UNARY_PREDICATES.contains(predicate);
    }

}
