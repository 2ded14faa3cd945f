/*
 * Plain bean describing one attribute that takes part in a generated query: names for output,
 * select, sort and alias, plus join, aggregate operator, ordering, expression, type and extra
 * attribute ids. Identity rests on output alone, because equals, hashCode and compareTo all read
 * only that field. Two attributes with the same output therefore collapse in sets and maps even if
 * every other field differs. Instances are built inside the package through the protected
 * constructor and filled by setters.
 */
package com.cyderex.generator.query;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * JavaBean holding the properties of an attribute involved in a query
 */
public class QueryAttribute implements Comparable<QueryAttribute> {

	private String id;
	private String output;
	private boolean useIdAsOuput;
	private String selectName;
	private String sortName;
	private String alias;
	private String extraJoin;
	private String aggregateOp;
	private String order;
	private boolean dynamic;
	private String expression;
	private String type; 
	private List<String> extraAttributes; 
	
	protected QueryAttribute() { }
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes only output, which keeps it consistent with equals; a null output hashes to 0.
		return ObjectUtils.hashCode(output);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof QueryAttribute) {
			// Two null outputs count as equal, so all attributes whose output was never set are
			// equal to each other.
			return ObjectUtils.equals(output, ((QueryAttribute)obj).getOutput());
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(QueryAttribute attr) {
		// A null argument compares as equal rather than throwing.
		if (attr==null) return 0;
		// The argument's output is compared against this one's, so sorting gives descending output
		// order; null outputs become empty strings and sort last. Example: outputs "a", null and
		// "b" sort as "b", "a", null.
		return StringUtils.defaultString(attr.getOutput()).compareTo(StringUtils.defaultString(this.output));
	}


	@Override
	public QueryAttribute clone() {
		QueryAttribute newQueryAttribute = new QueryAttribute();
		newQueryAttribute.setId(id);
		newQueryAttribute.setOutput(output);
		newQueryAttribute.setUseIdAsOuput(useIdAsOuput);
		newQueryAttribute.setSelectName(selectName);
		newQueryAttribute.setSortName(sortName);
		newQueryAttribute.setAlias(alias);
		newQueryAttribute.setExtraJoin(extraJoin);
		newQueryAttribute.setAggregateOp(aggregateOp);
		newQueryAttribute.setOrder(order);
		newQueryAttribute.setDynamic(dynamic);
		newQueryAttribute.setExpression(expression);
		newQueryAttribute.setType(type);
		// The clone shares the same list instance as the source, so later changes to that list
		// show in both.
		newQueryAttribute.extraAttributes = extraAttributes;
		return newQueryAttribute;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	public void setUseIdAsOuput(boolean useIdAsOuput) {
		this.useIdAsOuput = useIdAsOuput;
	}
	
	public boolean useIdAsOuput() {
		return useIdAsOuput;
	}
	
	public String getSelectName() {
		return selectName;
	}

	public void setSelectName(String selectName) {
		this.selectName = selectName;
	}

	public String getSortName() {
		return sortName;
	}
	
	public void setSortName(String sortName) {
		this.sortName = sortName;
	}
	
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getExtraJoin() {
		return extraJoin;
	}

	public void setExtraJoin(String extraJoin) {
		this.extraJoin = extraJoin;
	}
	
	public String getOrder() {
		return order;
	}
	
	public void setOrder(String order) {
		this.order = order;
	}
	
	public boolean isDynamic() {
		return dynamic;
	}
	
	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}
	
	public String getAggregateOp() {
		return aggregateOp;
	}

	public void setAggregateOp(String aggregateOp) {
		this.aggregateOp = aggregateOp;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}
	
	public String getExpression() {
		return expression;
	}
	
	public String getType() {
		// A null or empty type reads as "string"; toString prints the raw field instead, so null
		// appears there.
		return StringUtils.defaultIfEmpty(type, "string");
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void addExtraAttributes(List<String> extraAttributes) {
		this.extraAttributes = extraAttributes;
	}
	
	public List<String> getExtraAttributes() {
		
		if( this.extraAttributes != null ) {
			// Returns a read-only view backed by the stored list, so changes made through the
			// caller's reference still show through.
			return Collections.unmodifiableList(this.extraAttributes);
		} else {
			// A null list reads as empty, so callers can iterate without checking.
			return Collections.emptyList();
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Expression, aggregateOp, order and extraJoin are printed only when non-blank; the other
		// fields are always printed, with null shown literally.
		sb.append(id);
		if (!StringUtils.isBlank(expression)) {
			sb.append("["+expression+"]");
		}
		sb.append("[output:" + output+"]");
		sb.append("[selectName:" + selectName+"]");
		sb.append("[sortName:" + sortName+"]");
		sb.append("[alias:" + alias+"]");
		sb.append("[type:" + type+"]");
		if (!StringUtils.isBlank(aggregateOp)) {
			sb.append("[aggregateOp:" + aggregateOp+"]");
		}
		if (!StringUtils.isBlank(order)) {
			sb.append("[order:" + order + "," + dynamic + "]");
		}
		if (!StringUtils.isBlank(extraJoin)) {
			sb.append("[extraJoin:" + extraJoin+"]");
		}
		return sb.toString();
	}
	
}
