package com.cyderex.units.utility.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.units.utility.rtx.db.HQLQueryComposerHelper.HQLCondition;
import com.cyderex.units.utility.rtx.db.HQLQueryComposerHelper.HQLFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.CharSetUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.jdbc.util.BasicFormatterImpl;

/**
 * <p>
 * This class helps to compose HQL query from runtime context. This class used
 * by QueryUnit.
 * </p>
 * Performs next steps:
 * <ul>
 * <li>get service configuration</li>
 * <li>compose select query and select clauses</li>
 * <li>set parameters values</li>
 * <li>update blob fields by data</li>
 * </ul>
 */
public class HQLQueryComposer {

	/**
	 * Logger.
	 */
	private static final Log LOG = LogFactory.getLog(HQLQueryComposer.class);

	/**
	 * Prefix for query aliases.
	 */
	private static final String ALIAS_PREFIX = "AL";

	/**
	 * Prefix for query conditions.
	 */
	private static final String CONDITION_PREFIX = "cond";
	
	/**
	 * Suffix for entity private field related to derived attribute.
	 */
	private static final String DER_ATTR_FIELD_SUFFIX = "Bean";
	
	/**
	 * Default separator for HQL concat function.
	 */
	private static final String CONCAT_SEPARATOR = "_$$_";

	/**
	 * IN operator values separator.
	 */
	private static final String VALUE_SEPARATOR = "|";
	
	private Map localContext;

	private ModelService ms;

	private RTXService service;

	private String[] displayAttributes;

	private String[] agrOps;

	private String[] condAttributes;

	private String[] condPredicates;

	private String[] sortCriteria;

	private String[] groupBy;

	private String queryText;

	private List outputNames;

	private List outputLabels;
	
	private Set blobFields;

	private List outputAttributeIds;

	/**
	 * Map where keys are path to entity (actually a role concatenation) and
	 * values are assigned aliases.
	 */
	private Map aliases;

	/**
	 * Index for composing unique aliases. Increases by one at every new alias
	 * creating.
	 */
	private int aliasIndex;

	/**
	 * Set of derived attributes that present in query context.
	 */
	private Set derivedAttributes;

	/**
	 * Keys of wrong configuration messages.
	 */
	private List errorKeys;
	
	/**
	 * Constructor for composing the Query from context.
	 * 
	 * @param service
	 *            the RTX service
	 * @param localContext
	 *            the service local context
	 * @throws RTXException
	 */
	public HQLQueryComposer(RTXService service, Map localContext) throws RTXException {
		this.service = service;
		this.localContext = localContext;
		this.ms = service.getManager().getModelService();
		this.errorKeys = new ArrayList();
		// Get service configuration from local context. For syntax reason -
		// note trailing dot (fieldPrefix)
		final String prefix = service.getId() + ".";
		// Each setting is read under the service id plus a dot. Attribute ids are dotted paths: a
		// role chain followed by the attribute id as the last segment.
		displayAttributes = BeanHelper.asStringArray(localContext.get(prefix + "displayAttrIds"));
		condAttributes = BeanHelper.asStringArray(localContext.get(prefix + "condAttrIds"));
		condPredicates = BeanHelper.asStringArray(localContext.get(prefix + "condAttrPredicates"));
		sortCriteria = BeanHelper.asStringArray(localContext.get(prefix + "sortCriteria"));
		groupBy = BeanHelper.asStringArray(localContext.get(prefix + "groupBy"));
		agrOps = BeanHelper.asStringArray(localContext.get(prefix + "agrOps"));

		// validate service output configuration
		if (!canComposeQuery())
			return;
		// Prepare Service outputs
		computeOutputs();
		// Compose the Query and its where clause
		computeQuery();
	}

	private boolean canComposeQuery() {
		// check for presence of display attributes
		if (ArrayUtils.isEmpty(displayAttributes)) {
			errorKeys.add(ErrorKeys.NO_DISPLAY_ATTRIBUTES_KEY);
			return false;
		}
		return true;
	}

	/**
	 * Prepares outputs of the service that correspond to the select fields of
	 * the Query. The prepared outputs are query printable names (not real
	 * entity fields). For example if select query fields are
	 * "P.name, R.name, P.nr" the outputs will be "name, name_2, nr". Also
	 * outputs labels are prepared if were specified.
	 */
	private void computeOutputs() {
		outputNames = new ArrayList();
		outputLabels = new ArrayList();
		blobFields = new HashSet();
		outputAttributeIds = new ArrayList();
		for (int i = 0; i < displayAttributes.length; i++) {
			// get attribute id
			String attrId = StringUtils.substringAfterLast(displayAttributes[i], ".");
			// Find output name corresponding to the display attribute id.
			String outName = ms.getAttributeFieldName(attrId);
			// Prepare unique output name
			int index = 2;
			String name = outName;
			// Repeated field names get numeric suffixes. For example, three attributes with field
			// "name" give "name", "name_2" and "name_3".
			while (outputNames.contains(name)) {
				// Find new unique name.
				name = outName + "_" + index;
				index++;
			}
			outputNames.add(name);
			// get attribute name
			outputLabels.add(ms.getAttributeProperty(attrId, "name"));
			// assign attribute id
			outputAttributeIds.add(attrId);
			// Collect BLOB field outputs for the later data update.
			// See updateBLOBData().
			String typeId = ms.getAttributeProperty(attrId, "type");
			if ("blob".equals(typeId)) {
				// BLOB outputs are keyed by the unique output name, because that is the row bean
				// property that updateBLOBData() reads and overwrites.
				blobFields.add(name);
			}
		}

		// Prepare output labels (if such exist)
		String[] labels = BeanHelper.asStringArray(localContext.get(service.getId() + ".displayAttrLabels"));
		if (ArrayUtils.isEmpty(labels))
			return;
		// skip blank labels and set the others
		for (int i = 0; i < labels.length; i++) {
			// Labels match display attributes by position. A blank label keeps the model attribute
			// name; any other label replaces it at the same index.
			if (!StringUtils.isBlank(labels[i])) {
				outputLabels.remove(i);
				outputLabels.add(i, labels[i]);
			}
		}
	}
	
	/**
	 * Converts a label into a camel-case Java identifier.
	 */
	public static final String toValidFieldName(String label) {
    	// Every character that is not an ASCII letter or digit becomes a split separator. For
    	// example, "order date-2" gives "Order", "Date" and "2", which join to "orderDate2".
    	String sep = CharSetUtils.delete(label, "a-zA-Z0-9");
    	String[] words = StringUtils.split(label, sep);
    	String[] capWords = new String[words.length];
    	for (int i = 0; i < words.length; i++) {
    		capWords[i] = StringUtils.capitalize(words[i]);
    	}
    	String name = StringUtils.join(capWords);
    	// A name starting with a digit is prefixed with "_", for example "2nd" becomes "_2nd".
    	if(name.length() > 0 && !Character.isJavaIdentifierStart(name.charAt(0))){
    		name = "_" + name;
    	}
    	// A name whose second character is upper case is returned unchanged, so "URL id" gives
    	// "URLId" rather than "uRLId".
    	if(name.length() > 1 && Character.isUpperCase(name.charAt(1))){
    		return name;
    	}
    	return StringUtils.uncapitalize(name);
    }
	

	/**
	 * Composes HQL Query for the service.
	 * 
	 * @throws RTXException
	 */
	private void computeQuery() throws RTXException {
		// Prepare query aliases
		this.derivedAttributes = new HashSet();
		this.aliases = new HashMap();
		for (int i = 0; i < displayAttributes.length; i++) {
			final String attrId = displayAttributes[i];
			final String[] chain = StringUtils.split(StringUtils.substringBeforeLast(attrId, "."), ".");

			// Prepare alias for each role
			List chainPart = new ArrayList();
			// Every prefix of a role chain gets its own alias, and displays sharing a prefix share
			// that alias. For example, "E.r1.a" and "E.r2.b" give "E" AL1, "E.r1" AL2 and "E.r2"
			// AL3.
			for (int j = 0; j < chain.length; j++) {
				chainPart.add(chain[j]);
				// like persona.conto2 as key after adding of "AL2"
				final String key = StringUtils.join(chainPart, ".");
				if (!aliases.containsKey(key)) {
					aliasIndex++;
					aliases.put(key, ALIAS_PREFIX + aliasIndex);
				}
			}
			// Get the target attribute (last element of attribute chain).
			String targetAttr = StringUtils.substringAfterLast(attrId, ".");
			// If target is derived (have "in" Key) then additional alias is
			// needed for it.
			if ("true".equals(ms.getAttributeProperty(targetAttr, "derived"))) {
				// A derived attribute is aliased by its full path, not by its chain. The select,
				// group by and order by clauses therefore reference it as "<alias>.value".
				derivedAttributes.add(targetAttr);
				// Another alias for derived attributes
				aliasIndex++;
				// Derived attribute should have it;s own alias
				aliases.put(attrId, ALIAS_PREFIX + aliasIndex);
			}
		}
		// Condition attributes are only remembered as derived here and get no aliases. A condition
		// whose chain is not aliased is filtered through a subquery instead.
		for (int i = 0; i < condAttributes.length; i++) {
			// Get the target attribute (last element of attribute chain).
			String targetAttr = StringUtils.substringAfterLast(condAttributes[i], ".");
			// If target is derived (have "in" Key) then we remember it.
			if ("true".equals(ms.getAttributeProperty(targetAttr, "derived")))
				derivedAttributes.add(targetAttr);
		}

		// Compose Query
		StringBuffer query = new StringBuffer();
		// The select clause is built only after all aliases exist. It may record a grouping error
		// key while the query text is still produced.
		query.append(computeSelectClause());
		// We need roleChains not role but concatenated (like "pers.conto2")
		List roleChains = new ArrayList(new HashSet(aliases.keySet()));
		query.append(computeFromClause(roleChains));
		query.append(computeWhereClause());
		query.append(computeGroupByClause());
		query.append(computeOrderByClause());
		this.queryText = query.toString();

		// Formatting is cosmetic. On any failure the unformatted text is kept.
		try {
			// formatted queryText
			this.queryText = new BasicFormatterImpl().format(queryText);
		} catch (Throwable t) {
			// ignore
		}

		logDebug("Composed Query: " + queryText);
	}

	/**
	 * Composes select clause of the query. Applies aggregation functions where
	 * defined.
	 * 
	 * @throws RTXException
	 */
	private String computeSelectClause() throws RTXException {
		List selectAttributes = new ArrayList();
		for (int i = 0; i < displayAttributes.length; i++) {
			String attrId = displayAttributes[i];
			// get role chain (blank string if only attribute id givven)
			String rolesChain = StringUtils.substringBeforeLast(attrId, ".");
			// get attribute id
			attrId = StringUtils.substringAfterLast(attrId, ".");
			// compose field full name
			String field = "";
			if ("true".equals(ms.getAttributeProperty(attrId, "derived"))) {
				// compose field using only id
				field = aliases.get(displayAttributes[i]) + ".value";
			} else {
				// compose field using role chain
				String fieldName = ms.getAttributeFieldName(attrId);
				field = aliases.get(rolesChain) + "." + fieldName;
				// For BLOB fields we use the reference instead of the actual
				// data; the data is loaded later by updateBLOBData().
				String typeId = ms.getAttributeProperty(attrId, "type");
				// A BLOB attribute selects its "Ref" field, which holds a reference;
				// updateBLOBData() later replaces it with the data.
				if ("blob".equals(typeId))
					field += "Ref";
			}
			// When present, agrOps, groupBy and sortCriteria are indexed in parallel with
			// displayAttributes. An empty array means none is set.
			String agrOp = !ArrayUtils.isEmpty(agrOps) ? agrOps[i] : null;
			HQLFunction function = HQLQueryComposerHelper.getHQLFunction(agrOp);
			selectAttributes.add(function.decorateField(field));
		}

		// check for not mixed grouping
		boolean trueFound = false;
		boolean falseFound = false;
		// Either every display attribute is aggregated or grouped, or none is. A groupBy value of
		// "false" counts as not grouped. A mix only adds WRONG_GROUPING; the clause is still
		// returned.
		for (int i = 0; i < displayAttributes.length; i++) {
			String agrOp = !ArrayUtils.isEmpty(agrOps) ? agrOps[i] : null;
			String gb = !ArrayUtils.isEmpty(groupBy) ? groupBy[i] : null;
			boolean aggrDefined = !StringUtils.isBlank(agrOp);
			boolean groupByDefined = !StringUtils.isBlank(gb) && !"false".equals(gb);
			if (!aggrDefined && !groupByDefined) {
				falseFound = true;
			} else {
				trueFound = true;
			}
		}
		if (trueFound && falseFound) {
			errorKeys.add(ErrorKeys.WRONG_GROUPING);
		}

		return "SELECT " + StringUtils.join(selectAttributes, ", ");
	}

	/**
	 * Composes From clause of the query.
	 */
	private String computeFromClause(List roleChains) {
		StringBuffer buf = new StringBuffer(" FROM ");

		// Sort the chains so that each parent chain comes before the chains
		// nested in it.
		Collections.sort(roleChains);

		// in array is easy to decompose roles
		String[] fullChain;
		String[] chain = (String[]) roleChains.toArray(new String[0]);
		fullChain = (String[]) roleChains.toArray(new String[0]);
		for (int i = 0; i < chain.length; i++) {
			// A chain reduced to blank by the stripping below has already been fully joined.
			if (StringUtils.isBlank(chain[i]) || chain[i].equals("."))
				continue;
			
			// extracting chain holds first role in chain
			String[] chainParts = StringUtils.split(chain[i], ".");
			for (int j = 0; j < chainParts.length; j++) {
				// A segment that is an entity id starts a root "Class alias" entry, with roots
				// separated by commas. Any other segment is a role joined from its parent.
				if(ms.getEntityIds().contains(chainParts[j])){
					// the chain part is an entity
					if (i > 0)
						buf.append(", ");
					buf.append(ms.getEntityClassName(chainParts[j]));
					buf.append(" " + aliases.get(chainParts[j]));
				} else {
					// The parent key is the full chain minus the remaining chain and its dot. For
					// example, full "E.r1" with remaining "r1" gives parent "E".
					String key = fullChain[i].substring(0, fullChain[i].length() - chain[i].length() - 1);
					buf.append(" LEFT JOIN " + aliases.get(key) + ".");
					// A derived attribute in the path is joined through its "<field>Bean"
					// association rather than a role field.
					if(derivedAttributes.contains(chainParts[j])){
						buf.append(ms.getAttributeFieldName(chainParts[j]) + DER_ATTR_FIELD_SUFFIX);
					} else {
						buf.append(ms.getRoleFieldName(chainParts[j]));
					}
					buf.append(" " + aliases.get(key + "." + chainParts[j]));
				}
				// Remove already added entity from chain(name)
				for (int e = 0; e < chain.length; e++) {
					if (chain[e].equals(chainParts[j]) || chain[e].startsWith(chainParts[j] + ".")) {
						chain[e] = StringUtils.removeStart(chain[e], chainParts[j]);
						chain[e] = StringUtils.removeStart(chain[e], ".");
					}
				}
			}
		}
		return buf.toString();
	}
	
	private String computeWhereClause() throws RTXException {
		if(ArrayUtils.isEmpty(condAttributes))
			return "";
		// Get selected boolean operator
		String booleanOp = BeanHelper.asString(localContext.get(service.getId() + ".booleanOperator"));
		// if no boolean operator is selected - use default (and)
		booleanOp = StringUtils.defaultIfEmpty(booleanOp, "and");
		List conditions = new ArrayList();
		// Prepare each condition
		for (int i = 0; i < condAttributes.length; i++) {
			// Predicates are indexed in parallel with condition attributes. The placeholder "cond"
			// + i must match the name bound in setParametersValues().
			conditions.add(getConditionFragment(condAttributes[i], condPredicates[i], CONDITION_PREFIX + i));
		}
		StringBuffer buf = new StringBuffer(" WHERE (");
		// Each condition is parenthesised. For example, two conditions with "or" give " WHERE (c0)
		// or (c1)".
		buf.append(StringUtils.join(conditions, ") " + booleanOp + " ("));
		buf.append(')');
		return buf.toString();
	}

	/**
	 * Returns query fragments that corresponds to the condition description.
	 * 
	 * @param attrId
	 *            the id of condition attribute
	 * @param predicate
	 *            the condition predicate
	 * @param placeholder
	 *            the placeholder name for condition field
	 * @return the fragment
	 * @throws RTXException
	 */
	private String getConditionFragment(String attrId, String predicate, String placeholder) throws RTXException {
		StringBuffer cond = new StringBuffer("");
		// get attribute full chain
		String prefix = StringUtils.substringBeforeLast(attrId, ".");

		// get attribute id
		String condAttrId = StringUtils.substringAfterLast(attrId, ".");

		// Process derived attributes if that is the target.
		// If target attribute is derived we saved it as 'aliased' with its id
		// (along with roles chain). By this reason it shold have prefix to be
		// the same but updated.
		boolean derivedAttribute = "true".equals(ms.getAttributeProperty(condAttrId, "derived"));
		// A derived condition uses its full path as the alias key, so it gets an alias only if the
		// same path is also displayed.
		if (derivedAttribute)
			prefix = attrId;

		// get predicate helper
		HQLCondition condition = HQLQueryComposerHelper.getHQLCondition(predicate);

		// if we have alias, we need to reference it
		if (aliases.containsKey(prefix)) {
			String fieldName = derivedAttribute ? "value" : ms.getAttributeFieldName(condAttrId);
			// get HQL datatype
			String type = ms.getAttributeProperty(condAttrId, "type");
			// decorate field
			cond.append(condition.decorateField(aliases.get(prefix) + "." + fieldName, type));
			// prepare condition expression
			cond.append(" " + condition.getCondition(placeholder));
		} else {
			cond.append(getExternalAttributeCondition(attrId, condition, placeholder));
		}
		return cond.toString();
	}

	/**
	 * Composes external attribute filter condition. This element is the most
	 * inner part of condition like "AL1.prop IN (...)".
	 * 
	 * @param attrId
	 * @param condition
	 * @param placeholder
	 * @return
	 * @throws RTXException
	 */
	private String getExternalAttributeCondition(String attrId, HQLCondition condition, String placeholder) throws RTXException {
		// get attribute id
		String targetAttr = StringUtils.substringAfterLast(attrId, ".");
		// get entities chain to filter field
		String[] path = StringUtils.split(StringUtils.substringBeforeLast(attrId, "."), ".");

		// Only the root entity of the path must already be aliased. Otherwise an error key is
		// recorded and the fragment is empty.
		if (!aliases.containsKey(path[0])) {
			errorKeys.add(ErrorKeys.EXTERNAL_ATTRIBUTE_ERROR_KEY);
			return "";
		}

		List keyAtts = ms.getKeyAttributeIds(path[0]);
		String sourceAlias = (String) aliases.get(path[0]);
		StringBuffer buf = new StringBuffer();
		// The outer root key must be in the set of root keys reached through the path. For
		// example, path "E.r1.r2" gives E1 for E, E2 via r1 and E3 via r2, and the field is tested
		// on E3.
		buf.append(getKey(keyAtts, sourceAlias + ".", path[0]));
		buf.append(" in(SELECT ");
		buf.append(getKey(keyAtts, "E1.", path[0]));
		buf.append(" FROM ");
		buf.append(ms.getEntityClassName(path[0]) + " E1");
		for (int i = 1; i < path.length; i++) {
			buf.append(" INNER JOIN ");
			buf.append("E" + i + "." + ms.getRoleFieldName(path[i]));
			buf.append(" E" + (i + 1));
		}
		boolean derivedAttribute = derivedAttributes.contains(targetAttr);
		String alias = "E" + path.length;
		if (derivedAttribute) {
			buf.append(" LEFT JOIN ");
			buf.append("E" + path.length + "." + ms.getAttributeFieldName(targetAttr) + DER_ATTR_FIELD_SUFFIX);
			alias = "E" + (path.length + 1);
			buf.append(" " + alias);
		}
		buf.append(" WHERE ");
		String fieldName = derivedAttribute ? "value" : ms.getAttributeFieldName(targetAttr);
		// get HQL datatype
		String type = ms.getAttributeProperty(targetAttr, "type");
		// decorate field
		buf.append(condition.decorateField(alias + "." + fieldName, type));
		buf.append(" " + condition.getCondition(placeholder));
		buf.append(')');
		return buf.toString();
	}

	private String getKey(List keyAtts, String prefix, String entity) throws RTXException {
		if (keyAtts.size() == 1)
			return prefix + ms.getAttributeFieldName((String) keyAtts.get(0));
		// process composite keys
		else {
			// Composite keys are concatenated with CONCAT_SEPARATOR into a single string so both
			// sides of the IN compare alike, for example concat(k1, '_$$_', k2). Each part is
			// decorated according to its type.
			if (keyAtts.size() > 1) {
				StringBuffer text = new StringBuffer();
				text.append("concat(");
				List fields = new ArrayList();
				for (Iterator iterator = keyAtts.iterator(); iterator.hasNext();) {
					String attrId = (String) iterator.next();
					HQLFunction function = HQLQueryComposerHelper.getHQLFunction(ms.getAttributeProperty(attrId, "type"));
					fields.add(function.decorateField(prefix + ms.getAttributeFieldName(attrId)));
				}
				text.append(StringUtils.join(fields.iterator(), ", '" + CONCAT_SEPARATOR + "', "));
				text.append(')');
				return text.toString();
			}
		}
		// An entity with no key attributes cannot be used as a subquery root.
		throw new RTXException("The entity '" + ms.getEntityClassName(entity) + "[" + entity + "]' has no key attributes");
	}

	private String computeGroupByClause() {
		if (ArrayUtils.isEmpty(groupBy))
			return "";
		// assemble group by fields
		List gbFields = new ArrayList();
		for (int i = 0; i < displayAttributes.length; i++) {
			String prefix = StringUtils.substringBeforeLast(displayAttributes[i], ".");
			String attrId = StringUtils.substringAfterLast(displayAttributes[i], ".");
			// Only the literal "true" adds a group by field.
			if ("true".equals(groupBy[i])) {
				if (derivedAttributes.contains(attrId)) {
					gbFields.add(aliases.get(displayAttributes[i]) + ".value");
				} else {
					gbFields.add(aliases.get(prefix) + "." + ms.getAttributeFieldName(attrId));
				}
			}
		}

		if (gbFields.isEmpty())
			return "";

		return " GROUP BY " + StringUtils.join(gbFields, ", ");
	}

	private String computeOrderByClause() throws RTXException {
		if (ArrayUtils.isEmpty(sortCriteria))
			return "";
		// use fields if sort criteria exists for the index
		List obFields = new ArrayList();
		for (int i = 0; i < displayAttributes.length; i++) {
			String prefix = StringUtils.substringBeforeLast(displayAttributes[i], ".");
			String attrId = StringUtils.substringAfterLast(displayAttributes[i], ".");
			// get sort criteria
			String criteria = sortCriteria.length == 1 ? sortCriteria[0] : sortCriteria[i];
			if (!StringUtils.isBlank(criteria)) {
				criteria = criteria.toUpperCase();

				// field
				String field = null;
				if (derivedAttributes.contains(attrId)) {
					field = aliases.get(displayAttributes[i]) + ".value";
				} else {
					field = aliases.get(prefix) + "." + ms.getAttributeFieldName(attrId);
				}

				// add aggregation function
				String agrOp = !ArrayUtils.isEmpty(agrOps) ? agrOps[i] : null;
				HQLFunction function = HQLQueryComposerHelper.getHQLFunction(agrOp);
				// The same aggregation as in the select is applied, so ordering follows the
				// selected expression. The criterion is upper-cased, so "asc" becomes "ASC".
				obFields.add(function.decorateField(field) + " " + criteria);
			}
		}

		if (obFields.isEmpty())
			return "";

		return " ORDER BY " + StringUtils.join(obFields, ", ");
	}

	/**
	 * Returns query text.
	 * 
	 * @return the HQL query for calculated fields
	 */
	public String getQueryText() {
		return queryText;
	}

	/**
	 * Outputs names are printable query names that corespond to the composed
	 * query fields and also are used as output names.
	 * 
	 * @return list of output names.
	 */
	public List getQueryOutputs() {
		return outputNames;
	}
	
	/**
	 * Outputs labels are labels specified for query attributes.
	 * 
	 * @return list of output names.
	 */
	public List getOutputLabels() {
		return outputLabels;
	}
	
	/**
	 * Attribute ids corresponding to query selects.
	 * 
	 * @return
	 */
	public List getOutputAttributeIds(){
		return outputAttributeIds;
	}

	/**
	 * Sets values for parameters filled in HQL query based on setted context
	 * contitions values.
	 * 
	 * @param query
	 *            the query
	 * @param localContext
	 *            the local context
	 * @throws HibernateException
	 * @throws RTXException
	 */
	public void setParametersValues(Query query, Map localContext) throws HibernateException, RTXException {
		// get runtime provided values
		String[] values = BeanHelper.asStringArray(localContext.get(service.getId() + ".condValues"));
		logDebug("Setting query conditions values:");
		// condValues are indexed in parallel with condAttributes. Unary predicates bind nothing,
		// and a missing value binds null.
		for (int i = 0; i < condAttributes.length; i++) {
			// get attribute id
			String attrId = StringUtils.substringAfterLast(condAttributes[i], ".");
			HQLCondition condHelper = HQLQueryComposerHelper.getHQLCondition(condPredicates[i]);
			// Set value for parameterized statement. If predicate is unary (is
			// null) we dont set values for it.
			if (!condHelper.isUnaryOperator()) {
				Object typedValue = getTypedValue(values, i, attrId, condHelper.supportsArrayValue());
				Object decoratedValue = condHelper.decorateValue(typedValue);
				// An array value is bound as a parameter list, as multi-value predicates need. The
				// test uses the typed value, while the decorated value is what gets bound.
				if (typedValue != null && typedValue.getClass().isArray()) {
					query.setParameterList(CONDITION_PREFIX + i, (Object[])decoratedValue);
					
				} else
					query.setParameter(CONDITION_PREFIX + i, decoratedValue);
				// if is debugs logged set the conditions values
				if (LOG.isDebugEnabled())
					logDebug(CONDITION_PREFIX + i + "= " + ArrayUtils.toString(decoratedValue));
			}
		}
	}

	/**
	 * Returns typed value. Uses apache beans BeanUtils converter to guess
	 * primitive or special datatypes (depending of attribute); Used in
	 * setParametersValues() for arranging input(string) data into Date,
	 * Boolean, etc. Accept NULL array for null values. Can convert in both
	 * simple properties or array of properties.
	 * 
	 * @param values
	 *            the string values incoming
	 * @param index
	 *            the index for data that should be taken
	 * @param attrId
	 *            attribute id (for retreiving of buisness type that convertion
	 *            will use)
	 * @param splitSubValues
	 *            is value defined as array type
	 * @return converted values (result should be single or array)
	 * @throws RTXException
	 */
	private Object getTypedValue(String[] values, int index, String attrId, boolean splitSubValues) throws RTXException {
		if (!ArrayUtils.isEmpty(values) && index < values.length) {
			// get business type
			Class javaType = ms.getAttributeJavaType(attrId);
			// convert
			String value = values[index];
			// convert as array or single depending of operation support
			if (splitSubValues) {
				// Sub-values are split on "|" and empty tokens are dropped. For example, "1||2"
				// gives two values, each converted to the attribute's Java type.
				String[] subValues = StringUtils.split(value, VALUE_SEPARATOR);
				// convert - should return array because we have array passed in
				// optional argument
				return ConvertUtils.convert(subValues, javaType);
			} else {
				// one value
				return ConvertUtils.convert(value, javaType);
			}
		}
		// if size of array is zero
		return null;
	}
	
	/**
	 * Replaces the BLOB reference values of the given row with the actual
	 * BLOB data. Errors are ignored.
	 * 
	 * @param rowBean
	 *            - query row object result.
	 */
	public void updateBLOBData(Object rowBean){
		// Each BLOB output first holds a reference and is overwritten with the data. A blank
		// reference or any failure while loading leaves the property set to null; failures while
		// setting it are ignored.
		Iterator iterator = blobFields.iterator();
		while (iterator.hasNext()) {
			String blobField = (String) iterator.next();
			Object blobData = null;
			try {
				String blobRef = BeanHelper.asString(BeanHelper.getBeanProperty(rowBean, blobField, service));
				if (!StringUtils.isBlank(blobRef))
					blobData = BLOBHelper.getRTXBLOBData(blobRef, service.getManager());
			} catch (Throwable t) {
				// ignore
			} finally {
				try {
					BeanHelper.setBeanProperty(rowBean, blobField, blobData, service);	
				} catch (Throwable t) {
					// ignore
				}
			}
		}
	}
	
	/**
	 * Puts debug message into log.
	 * 
	 * @param msg
	 *            the message
	 */
	private void logDebug(String msg) {
		StringBuffer buf = new StringBuffer();
		// Messages are prefixed as "[id][name]" of the service.
		buf.append("[").append(service.getId()).append("][").append(service.getName()).append("]");
		buf.append(msg);
		LOG.debug(buf.toString());
	}
	
	/**
     * Returns the ErrorKeys.
     * 
     * @return the ErrorKeys.
     */
    public List getErrorKeys() {
        return errorKeys;
    }

    /**
	 * Interface containing constants of error messages.
	 */
	private interface ErrorKeys {
		public final static String NO_DISPLAY_ATTRIBUTES_KEY = "QueryUnit.noDiplayAtrributes";
        public final static String EXTERNAL_ATTRIBUTE_ERROR_KEY = "QueryUnit.wrongExtAttributeCondition";
        public final static String WRONG_GROUPING = "QueryUnit.wrongGrouping";
	}	

}
