package com.cyderex.ide.units.core;

/**
 * The read only interface of the model element Selector.
 * 
 * @model
 */
public interface ISelector extends ISubUnitType {

	/**
	 * Values of predicates that have a set of values as argument
	 */
	public static final String[] IN_PREDICATE_VALUES = { "in", "notIn" };

	/**
	 * Labels of predicates that have a set of values as argument, in the same
	 * order as {@link #IN_PREDICATE_VALUES}
	 */
	public static final String[] IN_PREDICATE_LABELS = { "In", "Not In" };
	
	/**
	 * Values of predicates that have no associated attribute
	 */
	public static final String[] UNARY_PREDICATE_VALUES = { "empty", "notEmpty", "notNull", "null" };

	/**
	 * Values of all the predicates over attributes
	 */
	public static final String[] ATTR_PREDICATE_VALUES = new String[] {
			"beginsWith", "contains", "endsWith", "eq", "gt", "gteq", "empty",
			"notEmpty", "notNull", "null", "lt", "lteq", "notBeginsWith",
			"notContains", "notEndsWith", "neq" };

	/**
	 * Labels of all the predicates over attributes, in the same order as the
	 * values of {@link #ATTR_PREDICATE_VALUES}
	 */
	public static final String[] ATTR_PREDICATE_LABELS = new String[] { "Begins With", "Contains", "Ends With",
		"Equal", "Greater Than", "Greater or Equal", "Is Empty", "Is Not Empty", "Is Not Null", "Is Null",
		"Less Than", "Less or Equal", "Not Begins With", "Not Contains", "Not Ends With", "Not Equal" };
	
	/**
	 * Text shown in figures for each predicate. Index i must describe the same predicate in
	 * ATTR_PREDICATE_VALUES, ATTR_PREDICATE_LABELS and this array, so "eq" shows as "=" and "neq"
	 * as "!=". Adding or reordering a predicate means changing all three arrays together.
	 * CASE_AWARE_PREDICATES is a subset of the values.
	 */
	public static final String[] ATTR_PREDICATE_FIGURE_VALUES = new String[] { "Begins With", "Contains",
		"Ends With", "=", ">", ">=", "Is Empty", "Is Not Empty", "Is Not Null", "Is Null",
		"<", "<=", "Not Begins With", "Not Contains", "Not Ends With", "!=" };
	
	
	/**
	 * The predicates to which a case-sensitive setting applies.
	 */
	public static final String[] CASE_AWARE_PREDICATES = { "beginsWith", "contains", "endsWith", "eq", "notBeginsWith",
			"notContains", "notEndsWith", "neq"
	};
	
	String getEntityIdExpr();

	boolean isAutomatic();
}
