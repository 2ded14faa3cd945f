/*
 * Builds an HQL query over one data-model entity looked up in WRCache and renders it as an XML
 * element. Callers create it, chain setters, and add select and sort attribute expressions, each
 * resolved into a QueryAttribute against the entity alias; a Selector may be attached for the
 * where and having parts. The clause getters derive everything from that shared state on each
 * call, and getSelectAttributes decides the final column list that the output, select, from, group
 * by and count builders all reuse. toString assembles inputs, outputs, the HQL element and an
 * optional count element under one root.
 */
package com.cyderex.generator.query;

import com.cyderex.generator.WRCache;
import com.cyderex.generator.helpers.DataModelUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Query {

	/**
	 * Ranks an expression by how many of '.', '_' and '(' it contains, each counted once, so
	 * 'name' scores 0, 'address.city' 1 and 'sum(order.total)' 2. The sort is ascending and
	 * stable, so plain names are added first and ties keep the caller's order.
	 */
	private final Comparator<String> ATTRIBUTE_EXPRESSION_COMPARATOR = new Comparator<String>() {

		public int compare(String o1, String o2) {
			int v1 = (o1.indexOf(".") != -1 ? 1 : 0)
					+ (o1.indexOf("_") != -1 ? 1 : 0)
				    + (o1.indexOf("(") != -1 ? 1 : 0);
			int v2 = (o2.indexOf(".") != -1 ? 1 : 0)
					+ (o2.indexOf("_") != -1 ? 1 : 0)
					+ (o2.indexOf("(") != -1 ? 1 : 0);
			return v1 - v2;
		}

	};

	public static final String QUERY_TAG_NAME = "Query";

	public static final String INPUT_TAG_NAME = "Input";

	public static final String OUTPUT_TAG_NAME = "Output";

	public static final String HQL_TAG_NAME = "HQL";

	public static final String COUNT_TAG_NAME = "Count";

	public static final String ENTITY_TAG_NAME = "Entity";

	private final String entityId;

	private final Element entity;

	private final String entityAlias;

	private final WRCache wr;

	/**
	 * Resolved once in the constructor; prepended to the select list unless distinct is set or an
	 * aggregate rules them out.
	 */
	private final List<QueryAttribute> keyAttributes;

	private final List<QueryAttribute> selectAttributes;

	/**
	 * Expressions already added, including extra attributes pulled in alongside another attribute;
	 * used to skip repeats.
	 */
	private final Set<String> selectAttributeIds;

	private final List<QueryAttribute> sortAttributes;

	/**
	 * Any entry here makes getOrderBy emit a marker instead of the static sort list.
	 */
	private final Set<QueryAttribute> dynamicSortAttributes;

	/**
	 * Null means no prefix on the root element name.
	 */
	private String tagPrefix = null;

	private boolean distinct = false;

	/**
	 * Null means no where or having part and no inputs.
	 */
	private Selector selector;

	private boolean includeSelect = true;

	private boolean includeCount = false;

	protected Query(String entityId, WRCache wr) throws Exception {
		this.entityId = entityId;
		this.entity = DataModelUtils.getById(entityId, wr);
		this.wr = wr;
		// The alias is 'a_' plus the uncapitalized class name, e.g. class Customer gives
		// a_customer; every QueryAttribute is built against it.
		this.entityAlias = "a_"
				+ StringUtils.uncapitalize(DataModelUtils.getClassName(entity,
						wr));
		this.selectAttributes = new ArrayList<QueryAttribute>();
		this.selectAttributeIds = new HashSet<String>();
		this.sortAttributes = new ArrayList<QueryAttribute>();
		this.dynamicSortAttributes = new HashSet<QueryAttribute>();
		this.keyAttributes = new ArrayList<QueryAttribute>();
		Iterator<Element> iterator = DataModelUtils.getKeyAttributes(entity, wr)
				.iterator();
		while (iterator.hasNext()) {
			keyAttributes.add(QueryHelper.getQueryAttribute(entityAlias,
					iterator.next(), wr));
		}
	}

	public Query setTagPrefix(String tagPrefix) {
		this.tagPrefix = tagPrefix;
		return this;
	}

	public Query setDistinct(boolean distinct) {
		this.distinct = distinct;
		return this;
	}

	public Query includeSelect(boolean includeSelect) {
		this.includeSelect = includeSelect;
		return this;
	}

	public Query includeCount(boolean includeCount) {
		this.includeCount = includeCount;
		return this;
	}

	public Query addSelectAttributes(Collection<String> attributeExpressions)
			throws Exception {
		List<String> temp = new ArrayList<String>(attributeExpressions);
		// Sorted on a copy, so the caller's collection is not reordered.
		Collections.sort(temp, ATTRIBUTE_EXPRESSION_COMPARATOR);
		for (String attributeExpression : temp) {
			addSelectAttribute(attributeExpression);
		}
		return this;
	}

	public Query addSelectAttribute(String attributeExpression) throws Exception {
		// A repeated expression is ignored, and an expression that resolves to null is dropped
		// silently.
		if (selectAttributeIds.contains(attributeExpression)) {
			return this;
		}
		QueryAttribute queryAttribute = QueryHelper.getQueryAttribute(
				entityAlias, attributeExpression, wr);
		if (queryAttribute != null) {
			selectAttributeIds.add(attributeExpression);
			selectAttributes.add(queryAttribute);
			// Extra attributes follow their attribute directly and are recorded, so adding them
			// later by name does nothing; they are not themselves checked for repeats.
			for (String blobKeyAttribute : queryAttribute.getExtraAttributes()) {
				selectAttributeIds.add(blobKeyAttribute);
				selectAttributes.add(QueryHelper.getQueryAttribute(entityAlias,
						blobKeyAttribute, wr));
			}
		}
		return this;
	}

	public Query addSortAttribute(String attributeExpression, String order)
			throws Exception {
		return addSortAttribute(attributeExpression, order, false);
	}

	public Query addSortAttribute(String attributeExpression, String order,
			boolean dynamic) throws Exception {
		QueryAttribute queryAttribute = QueryHelper.getQueryAttribute(
				entityAlias, attributeExpression, wr);
		sortAttributes.add(queryAttribute);
		// A null or empty order becomes asc, and the long forms are shortened; any other value is
		// stored unchanged. Sort attributes are not checked for repeats.
		order = StringUtils.defaultIfEmpty(order, "asc");
		if (order.equals("ascending")) {
			order = "asc";
		} else if (order.equals("descending")) {
			order = "desc";
		}
		queryAttribute.setOrder(order);
		queryAttribute.setDynamic(dynamic);
		if (dynamic) {
			dynamicSortAttributes.add(queryAttribute);
		}
		return this;
	}

	public Query setSelector(Element selectorElement) throws Exception {
		this.selector = new Selector(entity, entityAlias, selectorElement, wr);
		return this;
	}

	public Selector getWhere() {
		return selector;
	}

	public List<QueryAttribute> getSelectAttributes() {
		// The LinkedHashSet keeps each attribute at its first position and drops later equal ones.
		// With no select attributes the result is empty, key attributes included.
		Set<QueryAttribute> temp = new LinkedHashSet<QueryAttribute>();
		if (!selectAttributes.isEmpty()) {
			if (!distinct) {
				boolean addKeyAttributes = true;
				for (QueryAttribute attr : selectAttributes) {
					// Key attributes are left out when some aggregate has no extra join; otherwise
					// they would also end up in getGroupBy.
					if (attr.getAggregateOp() != null && StringUtils.isBlank(attr.getExtraJoin())) {
						addKeyAttributes = false;
						break;
					}
				}
				if(addKeyAttributes) {
					temp.addAll(keyAttributes);
				}
			}
			temp.addAll(selectAttributes);
			if (distinct) {
				// With distinct set, the sort columns are selected too, after the chosen ones.
				temp.addAll(sortAttributes);
			}
		}
		return Collections.unmodifiableList(new ArrayList<QueryAttribute>(temp));
	}

	public List<QueryAttribute> getSortAttributes() {
		return Collections.unmodifiableList(sortAttributes);
	}

	public List<Element> getInputs() {
		List<Element> inputs = new ArrayList<Element>();
		if (selector != null) {
			for (Element input : selector.getInputs(INPUT_TAG_NAME)) {
				// Detached from the selector's element because a dom4j node can have only one
				// parent, and it is later added to the Query root.
				inputs.add((Element) input.detach());
			}
		}
		return Collections.unmodifiableList(inputs);
	}

	public List<Element> getOutputs() {
		List<Element> outputs = new ArrayList<Element>();
		for (QueryAttribute queryAttribute : getSelectAttributes()) {
			Element output = DocumentHelper.createElement(OUTPUT_TAG_NAME);
			String name = queryAttribute.getOutput();
			output.addAttribute("id", queryAttribute.getId());
			output.addAttribute("name", name);
			if ("blob".equals(queryAttribute.getType())) {
				output.addAttribute("blob", "true");
				List<String> extraAttributes = queryAttribute
						.getExtraAttributes();
				// The prefix comes from the first extra attribute's path. For 'r1.r2.key', the ids
				// r1 and r2 are each replaced by the field name of the element with that id,
				// giving e.g. 'orders_items_'. A dot at position 0, or no dot, gives no prefix.
				if (extraAttributes != null && !extraAttributes.isEmpty()
						&& extraAttributes.get(0).indexOf(".") > 0) {
					String[] tokens = StringUtils.split(StringUtils
							.substringBeforeLast(extraAttributes.get(0), "."),
							".");
					for (int i = 0; i < tokens.length; i++) {
						tokens[i] = DataModelUtils.getFieldName(
								DataModelUtils.getById(tokens[i], wr), wr);
					}
					output.addAttribute("blobKeyOutputPrefix", StringUtils
							.join(tokens, "_")
							+ "_");
				}
			}
			if (queryAttribute.useIdAsOuput()) {
				output.addAttribute("useId", "true");
			}
			outputs.add((Element) output.detach());
		}
		return Collections.unmodifiableList(outputs);
	}

	/**
	 * Parts are added in HQL order: select, from, where, group by, having, order by. Text and
	 * selector elements are mixed, and the select text ends in a newline.
	 */
	public Element getHQL() {
		Element hql = DocumentHelper.createElement(HQL_TAG_NAME);
		String selectClause = getSelectClause();
		if (!StringUtils.isBlank(selectClause)) {
			hql.add(DocumentHelper.createText(selectClause + "\n"));
		}
		hql.add(DocumentHelper.createText(getFromClause()));
		if (selector != null && selector.hasConditions()) {
			hql.add(selector.getElement());
		}
		String groupBy = getGroupBy();
		if (!StringUtils.isBlank(groupBy)) {
			hql.add(DocumentHelper.createText(groupBy));
		}
		if(selector != null) {
			Element having = selector.getHaving();
			if(having != null) {
				hql.add(having);
			}
		}
		String orderBy = getOrderBy();
		if (!StringUtils.isBlank(orderBy)) {
			hql.add(DocumentHelper.createText(orderBy.toString()));
		}
		return (Element) hql.detach();
	}
	
	public Element getCountHQL() {
		// No count element is made when the selector has aggregate conditions or any selected
		// column is aggregated; otherwise count(*) reuses the same from and where, without group
		// by or order by.
		if(selector != null && selector.hasAggregateConditions()) {
			return null;
		}
		for(QueryAttribute attr : getSelectAttributes()) {
			if(attr.getAggregateOp() != null) {
				return null;
			}
		}
		Element hql = DocumentHelper.createElement(COUNT_TAG_NAME);
		hql.add(DocumentHelper.createText("select count(*) "));
		hql.add(DocumentHelper.createText(getFromClause()));
		if (selector != null && selector.hasConditions()) {
			hql.add(selector.getElement());
		}
		return (Element) hql.detach();
	}

	public String getSelectClause() {
		List<QueryAttribute> attributes = getSelectAttributes();
		if (attributes.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder("select ");
		if (distinct) {
			sb.append("distinct ");
		}
		for (Iterator<QueryAttribute> iterator = attributes.iterator(); iterator
				.hasNext();) {
			QueryAttribute queryAttribute = iterator.next();
			sb.append(queryAttribute.getSelectName());
			if (iterator.hasNext()) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

	public String getFromClause() {
		// Joins are gathered from the select, sort and selector attributes, so every path any
		// clause refers to is declared.
		final Set<QueryAttribute> queryAttributes = new HashSet<QueryAttribute>();
		queryAttributes.addAll(getSelectAttributes());
		queryAttributes.addAll(sortAttributes);
		if (selector != null) {
			queryAttributes.addAll(selector.getInvolvedAttributes());
		}
		StringBuilder sb = new StringBuilder("from ");
		sb.append(DataModelUtils.getClassName(entity, wr));
		// Example: 'from Customer a_customer ' followed by whatever joins getExtraJoins returns.
		sb.append(" " + entityAlias + " ");
		sb.append(QueryHelper.getExtraJoins(entityAlias, queryAttributes, wr));
		return sb.toString();
	}
	
	public String getWhereClause() {
		if (selector != null && selector.hasConditions()) {
			return selector.getElement().asXML();
		}
		return "";
	}

	public String getGroupBy() {
		boolean aggregateFound = false;
		List<QueryAttribute> groupByAtts = new ArrayList<QueryAttribute>();
		for(QueryAttribute attr : getSelectAttributes()) {
			if(attr.getAggregateOp() != null) {
				aggregateFound = true;
			} else {
				groupByAtts.add(attr);
			}
		}
		// A group by appears only when there is at least one aggregate and at least one plain
		// column; every plain column is listed, key attributes included.
		if(aggregateFound && !groupByAtts.isEmpty()) {
			StringBuilder sb = new StringBuilder(" group by ");
			for (Iterator<QueryAttribute> iterator = groupByAtts.iterator(); iterator
					.hasNext();) {
				QueryAttribute queryAttribute = iterator.next();
				sb.append(queryAttribute.getSelectName());
				if (iterator.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}
		return "";
	}
	
	public String getOrderBy() {
		if (sortAttributes.isEmpty()) {
			return "";
		}
		// Any dynamic sort replaces the whole list with the $$SORT_CRITERIA$$ marker, which drops
		// the static sort attributes from the text.
		if(!dynamicSortAttributes.isEmpty()) {
			return " order by $$SORT_CRITERIA$$";
		}
		StringBuilder sb = new StringBuilder(" order by ");
		for (Iterator<QueryAttribute> iterator = sortAttributes.iterator(); iterator
				.hasNext();) {
			QueryAttribute queryAttribute = iterator.next();
			sb.append(queryAttribute.getSortName());
			sb.append(" " + queryAttribute.getOrder());
			if (iterator.hasNext()) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

	public String toString() {
		// The root name is the prefix plus Query, e.g. prefix 'My' gives MyQuery.
		Element query = DocumentHelper
				.createElement(StringUtils.defaultString(tagPrefix)
						+ QUERY_TAG_NAME);
		query.addAttribute("entity", entityId);
		// Inputs are always written. Outputs and HQL are written only with includeSelect, and the
		// count element only with includeCount and when getCountHQL returns one.
		for (Element input : getInputs()) {
			query.add(input);
		}
		if (includeSelect) {
			for (Element output : getOutputs()) {
				query.add(output);
			}
			query.add(getHQL());
		}
		if(includeCount) {
			Element countHQL = getCountHQL();
			if(countHQL != null) {
				query.add(countHQL);
			}
		}
		return query.asXML();
	}

}
