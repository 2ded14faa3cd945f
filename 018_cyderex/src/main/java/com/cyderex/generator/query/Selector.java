/*
 * Builds the Where and Having clause elements and the matching query input elements for one entity
 * and alias from a selector configuration element. The constructor parses the selector's child
 * conditions once. Without an expression attribute it reads them in document order and keeps
 * aggregate conditions apart. With an expression, it reads them in the order the expression names
 * them. QueryHelper turns each condition into a list of sub-condition property maps.
 * prependCondition can add more conditions at the front later. getElement, getHaving and getInputs
 * all read the same lists, so conditions should be added before those are called.
 */
package com.cyderex.generator.query;

import com.cyderex.generator.WRCache;
import com.cyderex.generator.helpers.DataModelUtils;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Utility class that generates the Where clause for the given entity, 
 * aliased with the given name, according to the given Selector configuration 
 */
public class Selector {

	/**
	 * WR data model element corresponding to the entity on which selector works
	 */
	private final Element entity;
	
	/**
	 * The alias name which must be used to refer to the selected entity
	 */
	private final String entityAlias;
	
	/**
	 * Collection holding additional conditions alwais joined with logical AND regardless to the selector:
	 * can be used ie. to specify security conditions.
	 */
	private final List<List<Map<String, Object>>> andConditions = new ArrayList<List<Map<String,Object>>>();
	
	/**
	 * Collection holding conditions retrieved from the selector  
	 */
	private final List<List<Map<String, Object>>> conditions = new ArrayList<List<Map<String,Object>>>();
	
	/**
	 * Collection holding conditions retrieved from the selector with aggregate conditions
	 */
	private final List<List<Map<String, Object>>> aggregateConditions = new ArrayList<List<Map<String,Object>>>();
	
	/**
	 * Include conditions attributes related to a selector
	 */
	private final List<QueryAttribute> attributes = new ArrayList<QueryAttribute>();
	
	/**
	 * Selector elements as collected from its configuration 
	 */
	private Element selector;
	
	/**
	 * Boolean expression of selector conditions taken by selector string expression
	 */
	private String expression;
	
	/**
	 * Reference to the WRCache
	 */
	private WRCache wr;

	/**
	 * Constructor
	 * @param entity WR data model element corresponding to the entity on which selector works 
	 * @param entityAlias The alias name which must be used to refer to the selected entity 
	 * @param selector The selector configuration extracted from the XML project
	 */
	protected Selector(Element entity, String entityAlias, Element selector, WRCache wr) throws Exception {
		super();
		this.entity = entity;
		this.entityAlias = entityAlias;
		this.wr = wr;
		// Without a selector, every condition list stays empty, and getElement returns the default
		// Where unless conditions are prepended.
		if (selector != null) {
			this.selector = selector;
			expression = selector.valueOf("@expression");
			if (StringUtils.isBlank(expression)) {
				// Each child element gets the next name p0, p1, ... in document order, counted
				// across plain and aggregate conditions, so names stay unique.
				int paramIndex = 0;
				for (Iterator<?> iter = selector.selectNodes("*").iterator(); iter.hasNext();) {
					String param = "p" + paramIndex++;
					Element conditionElement = (Element)iter.next();
					// Aggregate conditions are kept in their own list and end up in the Having
					// clause rather than the Where clause.
					if (isAggregateCondition(conditionElement)) {
						aggregateConditions.add(getSubConditionProperties(param, conditionElement));
					} else {
						conditions.add(getSubConditionProperties(param, conditionElement));
					}
				}
				// Returning here leaves expression blank, which getElement takes as the cue to
				// join the conditions with the selector's boolean operator.
				return;
			}
			
			// If the selector expression is defined, its value takes
			// precedence on its condition components.
			_initSelectorExpression();
		}
	}
	
	/**
	 * An AttributesCondition counts as aggregate when its attribute list contains a parenthesis;
	 * every other element kind does not. This test runs only when no expression is set.
	 */
	private boolean isAggregateCondition(Element conditionElement) {
		if ("AttributesCondition".equals(conditionElement.getName())) {
			return StringUtils.containsAny(conditionElement.attributeValue("attributes"), "(");
		}
		return false;
	}

	private void _initSelectorExpression() throws Exception {
		List<?> selectorConditions = selector.selectNodes("*");
		// Conditions are indexed by id so that words in the expression can be resolved; with a
		// duplicate id, the last element wins.
		Map<String,Element> condMap = new HashMap<String, Element>();
		for (Iterator<?> iter = selectorConditions.iterator(); iter.hasNext();) {
			Element cond = (Element)iter.next();
			condMap.put(cond.valueOf("@id"), cond);
		}
		StringBuilder sb = new StringBuilder();
		String impliedOperator = null;
		int paramIndex = 0;
		// The expression is lowercased before tokenising, so a word matches a condition only if
		// that condition's id is lowercase too.
		StreamTokenizer st = new StreamTokenizer(new StringReader(expression.toLowerCase()));
		// Making space an ordinary character returns each space as its own token, so the spacing
		// between words is copied into the rebuilt expression.
		st.ordinaryChar(' ');
		while (st.nextToken() != StreamTokenizer.TT_EOF) {
			// Ordinary characters such as parentheses come back as one-character tokens and words
			// come through sval; numeric tokens leave sval null and are skipped below.
			String token = st.ttype > 0 ? Character.toString((char)st.ttype) : st.sval;
			if (token != null) {
				// A word starting with ifnull is not copied to the output. It is stored uppercased
				// and marks the next named condition as implied.
				if (token.startsWith("ifnull")) {
					impliedOperator = token.toUpperCase();
				} else if (condMap.containsKey(token)) {
					// Parameters are numbered in order of appearance in the expression; conditions
					// the expression never names are not collected at all.
					String param = "p" + paramIndex++;
					Element cond = condMap.get(token);
					if (!StringUtils.isBlank(impliedOperator)) {
						cond.addAttribute("implied", "true");
						cond.addAttribute("impliedOperator", impliedOperator);
					}
					List<Map<String, Object>> subConditions = getSubConditionProperties(param, cond);
					conditions.add(subConditions);
					// Several sub-conditions, or one built on an external attribute, are wrapped
					// in [( and )] to read as one operand. Example: in "c1 and c2", where c2
					// yields two sub-conditions, c2's fragment comes out as [(...)].
					boolean addGrouping = subConditions.size() > 1 || 
						Boolean.TRUE.equals(subConditions.get(0).get("extAttr"));
					if (addGrouping) {
						sb.append("[(");
					}
					sb.append(QueryHelper.getConditionFragment(subConditions));
					if (addGrouping) {
						sb.append(")]");
					}
					impliedOperator = null;
				} else {
					// Operators, parentheses and spaces pass through unchanged.
					sb.append(token);
				}
			}
		}
		// From here on, expression holds the finished text that getElement uses instead of joining
		// the conditions itself.
		expression = sb.toString().trim();
	}
	
	/**
	 * The subconditions generated from each KeyCondition and AttributesCondition element.
	 * @param param The param name 
	 * @param cond Condition element extracted from the configuration
	 */
	private List<Map<String, Object>> getSubConditionProperties(String param, Element cond) throws Exception {
		List<Map<String, Object>> subConditions = new ArrayList<Map<String, Object>>();
		// KeyCondition and RelationshipRoleCondition each give exactly one sub-condition; an
		// element with any other name gives an empty list.
		if (cond.getName().equals("KeyCondition")) {
			subConditions.add(QueryHelper.getHQLKeyConditionProperties(param, cond, entity, entityAlias, wr));
		} else if (cond.getName().equals("RelationshipRoleCondition")) {
			subConditions.add(QueryHelper.getHQLRoleChainConditionProperties(param, cond, entity, entityAlias, wr));			
		} else if (cond.getName().equals("AttributesCondition")) {
			String[] attrIds = StringUtils.split(cond.valueOf("@attributes")," ");
			List<String> extAttributes = new ArrayList<String>();
			
			for(String attrId:attrIds) {

				// An id with a dot and no parenthesis is expanded and handled in the grouped step
				// below. Every other id becomes one sub-condition and is recorded in attributes.
				// All sub-conditions of one element share the same parameter name.
				if(attrId.indexOf(".")!=-1 && attrId.indexOf("(") == -1 ) {
					extAttributes.add( DataModelUtils.expandAttributeId(attrId, wr) );
				} else { 					
					subConditions.add(QueryHelper.getHQLAttributeConditionProperties(param, cond, attrId, entityAlias, wr));
					attributes.add(QueryHelper.getQueryAttribute(entityAlias, attrId, this.wr)); 
				}
			}
			
			if( !extAttributes.isEmpty() ) {
				
				MultiValueMap attsByRoleChains = new MultiValueMap();
				for(String attrId : extAttributes) {
					// Expanded ids are grouped by the text before their last dot, so ids sharing a
					// prefix go into one call. Example: a.b.x and a.b.y share key a.b, while a.c.z
					// forms its own group.
					String roleChain = StringUtils.substringBeforeLast( attrId, ".");
					attsByRoleChains.put( roleChain, attrId );
				}

				for(Iterator<?> i = attsByRoleChains.keySet().iterator(); i.hasNext(); ) {
					@SuppressWarnings("unchecked")
					List<String> attributes = (List<String>)attsByRoleChains.getCollection(i.next());
					subConditions.addAll( QueryHelper.getHQLExternalAttributesConditionProperties(param, cond, attributes, entity, entityAlias, wr));					
				}
			}
		}
		
		return subConditions;
	}
	
	private Element getInput(Map<String, Object> subCond, String tagName) {
		Element qi = DocumentHelper.createElement(tagName);
		// Required attributes are always written, as an empty string when the map lacks the value;
		// optional ones are written only when non-blank.
		appendAttribute(qi, "id", subCond.get("id"), true);
		appendAttribute(qi, "param", subCond.get("param"), true);
		appendAttribute(qi, "fixedCharLengths", subCond.get("fixedCharLengths"), false);
		appendAttribute(qi, "type", subCond.get("type"), true);
		appendAttribute(qi, "implied", subCond.get("implied"), true);
		appendAttribute(qi, "impliedText", subCond.get("impliedText"), false);
		appendAttribute(qi, "expandStyle", subCond.get("expandStyle"), false);
		appendAttribute(qi, "function", subCond.get("function"), false);
		// functionArgs is written only when a non-empty function is present.
		if (subCond.get("function")!=null && !"".equals(subCond.get("function"))) {
			appendAttribute(qi, "functionArgs", subCond.get("functionArgs"), false);
		}
		appendAttribute(qi, "prefixValue", subCond.get("prefixValue"), false);
		appendAttribute(qi, "suffixValue", subCond.get("suffixValue"), false);
		appendAttribute(qi, "value", subCond.get("value"), false);
		appendAttribute(qi, "attribute", subCond.get("attr"), false);
		return qi;
	}
	
	/**
	 * Prepends an additional condition to be joined with logical AND regardless to the selector conditions.
	 * Can be used ie. to specify security conditions.
	 * 
	 * Additional conditions are put as first condition.
	 */
	public void prependCondition(Element condition) throws Exception {
		// Names run q1, q2, ... so they never clash with the p-names; because each new condition
		// is inserted at index 0, the latest one is read first.
		String param = "q" + (andConditions.size() + 1);
		andConditions.add(0, getSubConditionProperties(param, condition));
	}
	
	/**
	 * Returns a List of inputs XML corresponding to the conditions declared in the selector
	 * and to the additional conditions
	 */	
	public List<Element> getInputs(String tagName) {
		List<Element> inputs = new ArrayList<Element>();
		
		// Inputs follow the order of the clause text: prepended conditions, then selector
		// conditions, then aggregate conditions flagged having.
		for (List<Map<String, Object>> subConditions : andConditions) {
			for (Map<String, Object> subCond : subConditions) {
				inputs.add(getInput(subCond, tagName));
			}
		}
		
		for (List<Map<String, Object>> subConditions : conditions) {
			for (Map<String, Object> subCond : subConditions) {
				inputs.add(getInput(subCond, tagName));
			}
		}
		for (List<Map<String, Object>> subConditions : aggregateConditions) {
			for (Map<String, Object> subCond : subConditions) {
				inputs.add(getInput(subCond, tagName).addAttribute("having", "true"));
			}
		}
		
		return inputs; 
	}
	
	public List<QueryAttribute> getInvolvedAttributes() {
		return Collections.unmodifiableList(attributes);
	}
	
	/**
	 * Returns the WR Where clause representing the conditions provided by the
	 * construction parameters
	 */
	protected Element getElement() {
		// With neither a selector nor prepended conditions, the fixed default Where is returned.
		if (selector == null && andConditions.isEmpty()) {
			return getDefaultElement();
		}
		
		// Only an explicit "or" switches the operator; anything else gives "and". Without a
		// selector the policy is "empty".
		String boolOp = selector != null && selector.valueOf("@booleanOperator").equals("or") ? "or" : "and";
		String defaultPolicy = selector != null ? selector.valueOf("@defaultPolicy") : "empty";
		Element where = DocumentHelper.createElement("Where");
		appendAttribute(where, "defaultPolicy", defaultPolicy, true);		
		// Aggregate conditions are left out of this check; getHaving computes its own flag.
		appendAttribute(where, "allImplied", allImplied(andConditions, conditions), true);
		StringBuilder sb = new StringBuilder();
		StringBuilder sb1 = new StringBuilder();
		for (Iterator<List<Map<String, Object>>> i = andConditions.iterator(); i.hasNext();) {
			List<Map<String, Object>> subConditions = i.next();
			sb1.append(QueryHelper.getConditionFragment(subConditions));
			if (i.hasNext()) {
				// Prepended conditions are always joined with "and", whatever operator the
				// selector sets.
				sb1.append(") and (");
			}
		}
		if (sb1.length() != 0) {
			sb.append("(" + sb1.toString() + ")");
		}
		StringBuilder sb2 = new StringBuilder();
		if (StringUtils.isBlank(expression)) {
			List<String> fragments = new ArrayList<String>();
			for (Iterator<List<Map<String,Object>>> i = conditions.iterator(); i.hasNext();) {
				List<Map<String, Object>> subConditions = i.next();
				String fragment = QueryHelper.getConditionFragment(subConditions);
				if (!StringUtils.isBlank(fragment)) {
					if (subConditions.size() > 1 || Boolean.TRUE.equals(subConditions.get(0).get("extAttr"))) {
						fragment = "[" + fragment + "]";
					}
					fragments.add(fragment);
				}
			}
			// Joining with ") op (" and wrapping the result in parentheses below gives each
			// fragment its own parentheses. Example with "and": a prepended A and selector
			// conditions B, C give (A) and (B) and (C).
			sb2.append(StringUtils.join(fragments, ") " + boolOp + " ("));
		} else {
			sb2.append(expression);
		}
		if (sb2.length() != 0) {
			if (sb1.length() != 0) {
				sb.append(" and ");
			}
			sb.append("(" + sb2.toString() + ")");
		}
		where.setText(sb.toString());
		
		return (Element)where.detach();
	}
	
	public Element getHaving() {
		// Returns null without a selector or without aggregate conditions; hasAggregateConditions
		// applies the same test.
		if (selector != null && !aggregateConditions.isEmpty()) {
			String boolOp = selector != null && selector.valueOf("@booleanOperator").equals("or") ? "or" : "and";
			String defaultPolicy = selector != null ? selector.valueOf("@defaultPolicy") : "empty";
			Element where = DocumentHelper.createElement("Having");
			appendAttribute(where, "defaultPolicy", defaultPolicy, true);		
			appendAttribute(where, "allImplied", allImplied(aggregateConditions), true);
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			List<String> fragments = new ArrayList<String>();
			for (Iterator<List<Map<String,Object>>> i = aggregateConditions.iterator(); i.hasNext();) {
				List<Map<String, Object>> subConditions = i.next();
				String fragment = QueryHelper.getConditionFragment(subConditions);
				if (!StringUtils.isBlank(fragment)) {
					if (subConditions.size() > 1 || Boolean.TRUE.equals(subConditions.get(0).get("extAttr"))) {
						fragment = "[" + fragment + "]";
					}
					fragments.add(fragment);
				}
			}
			// Example: fragments X and Y with "or" give (X) or (Y); if every fragment is blank,
			// the text is "()".
			sb.append(StringUtils.join(fragments, ") " + boolOp + " ("));
			sb.append(')');
			where.setText(sb.toString());
			return (Element)where.detach();
		}
		return null;
	}
	
	private boolean allImplied(List<List<Map<String, Object>>> conditions, List<List<Map<String, Object>>> conditions2) {
		if (allImplied(conditions) && allImplied(conditions2)) {
			return true;
		}
		return false;
	}

	/**
	 * True when every sub-condition has both input and implied set to true; an empty list counts
	 * as all implied.
	 */
	private boolean allImplied(List<List<Map<String, Object>>> conditions) {
		for (Iterator<List<Map<String, Object>>> i = conditions.iterator(); i.hasNext();) {
			List<Map<String, Object>> subConditions = i.next();
			for (Iterator<Map<String, Object>> it = subConditions.iterator(); it.hasNext();) {
				Map<String, Object> subCond = it.next();
				Boolean input = (Boolean)subCond.get("input");
				Boolean implied = (Boolean)subCond.get("implied");
				if (input && implied) {
					continue;
				}
				return false;
			} 
		}
		return true;
	}

	/**
	 * Default selector to generate in absence of additional conditions
	 */
	public static Element getDefaultElement() {
		return (Element)DocumentHelper.createElement("Where").
			addAttribute("defaultPolicy", "").
			addAttribute("allImplied", "true").
		detach();
	}
	
	private void appendAttribute(Element element, String attribute, Object value, boolean required) {
		// A null value becomes an empty string before the blank check.
		String stringValue = ObjectUtils.toString(value);
		if (required || !StringUtils.isBlank(stringValue)) {
			element.addAttribute(attribute, stringValue);
		}
	}
	
	public void addAndCondition(Element condition) throws Exception {
		// Delegates to prependCondition, so an added condition goes to the front rather than the
		// end.
		prependCondition(condition);
	}

	public String getQueryInputs() {
		return getQueryInputs("QueryInput");
	}

	public String getQueryInputs(String tagName) {
		StringBuilder sb = new StringBuilder();
		for (Iterator<Element> i = getInputs(tagName).iterator(); i.hasNext();) {
			Element input = i.next();
			// One serialized XML element per line.
			sb.append(input.asXML());
			sb.append('\n');
		}
		return sb.toString();
	}

	public String getWhereClause() {
		return getElement().asXML();
	}

	public boolean hasConditions() {
		// Since && binds tighter than ||, this is true when any prepended condition exists, or
		// when a selector exists with at least one non-aggregate condition.
		return selector != null && !conditions.isEmpty() || !andConditions.isEmpty();
	}
	
	public boolean hasAggregateConditions() {
		return selector != null && !aggregateConditions.isEmpty();
	}
	
}
