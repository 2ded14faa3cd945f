/*
 * Turns predicate names and function names into small objects that build pieces of HQL text. A
 * caller looks up a condition by its predicate name and then uses it in three ways: decorateField
 * wraps the field expression, getCondition writes the operator and named parameter, and
 * decorateValue changes the value to be bound. isUnaryOperator says whether a value is needed at
 * all, and supportsArrayValue says whether an array may be bound. Functions wrap a field in an
 * aggregate or formatting call. Both maps are filled once by the static initializer, and every
 * caller gets the same shared instances.
 */
package com.cyderex.units.utility.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class HQLQueryComposerHelper {

  /**
   * The private constructor and the abstract modifier together stop any instance from being made,
   * so only the static lookups and the nested classes are used.
   */
  private HQLQueryComposerHelper() {}

  /**
   * Raw map from predicate name to a shared condition. Lookup is an exact, case-sensitive key
   * match, so "EQ" is not found.
   */
  private static final Map PREDICATE_MAP = new HashMap();
  private static final Map FUNCTIONS = new HashMap();
  /**
   * Because its name is null, decorateField returns the field unchanged, so unknown function names
   * act as a no-op instead of yielding null.
   */
  private static final HQLFunction EMPTY_FUNCTION = new HQLFunction(null);

  static {
    PREDICATE_MAP.put("beginsWith", new BeginsWithCondition(false));
    PREDICATE_MAP.put("beginsWithIgnoreCase", new BeginsWithCondition(true));
    PREDICATE_MAP.put("contains", new ContainsCondition(false));
    PREDICATE_MAP.put("containsIgnoreCase", new ContainsCondition(true));
    PREDICATE_MAP.put("endsWith", new EndsWithCondition(false));
    PREDICATE_MAP.put("endsWithIgnoreCase", new EndsWithCondition(true));
    PREDICATE_MAP.put("eq", new EqualsCondition(false));
    PREDICATE_MAP.put("eqIgnoreCase", new EqualsCondition(true));
    PREDICATE_MAP.put("empty", new EmptyCondition());
    PREDICATE_MAP.put("gt", new CompareCondition(">"));
    PREDICATE_MAP.put("gteq", new CompareCondition(">="));
    PREDICATE_MAP.put("notEmpty", new NotEmptyCondition());
    PREDICATE_MAP.put("notNull", new NotNullCondition());
    PREDICATE_MAP.put("null", new NullCondition());
    PREDICATE_MAP.put("lt", new CompareCondition("<"));
    PREDICATE_MAP.put("lteq", new CompareCondition("<="));

    // Each negated form wraps a new instance of the positive condition. It reuses that condition's
    // field and value decoration and only puts "not " in front of its condition text.
    PREDICATE_MAP.put("notBeginsWith", new NegateCondition(new BeginsWithCondition(false)));
    PREDICATE_MAP.put("notBeginsWithIgnoreCase", new NegateCondition(new BeginsWithCondition(true)));
    PREDICATE_MAP.put("notContains", new NegateCondition(new ContainsCondition(false)));
    PREDICATE_MAP.put("notContainsIgnoreCase", new NegateCondition(new ContainsCondition(true)));
    PREDICATE_MAP.put("notEndsWith", new NegateCondition(new EndsWithCondition(false)));
    PREDICATE_MAP.put("notEndsWithIgnoreCase", new NegateCondition(new EndsWithCondition(true)));
    PREDICATE_MAP.put("neq", new NegateCondition(new EqualsCondition(false)));
    PREDICATE_MAP.put("neqIgnoreCase", new NegateCondition(new EqualsCondition(true)));

    FUNCTIONS.put("avg", new HQLFunction("avg"));
    FUNCTIONS.put("min", new HQLFunction("min"));
    FUNCTIONS.put("max", new HQLFunction("max"));
    FUNCTIONS.put("sum", new HQLFunction("sum"));
    FUNCTIONS.put("count", new HQLFunction("count"));
    // These three keys map to function names that differ from the key, for example "date" becomes
    // format_date(field).
    FUNCTIONS.put("date", new HQLFunction("format_date"));
    FUNCTIONS.put("time", new HQLFunction("format_time"));
    FUNCTIONS.put("timestamp", new HQLFunction("format_timestamp"));
  }

  /**
   * An unknown predicate, or a null one, gets null from the map and is reported as an RTXException
   * that quotes the predicate.
   */
  public static HQLCondition getHQLCondition(String predicate) throws RTXException {
    HQLCondition condition = (HQLCondition) PREDICATE_MAP.get(predicate);
    if (condition == null) {
      throw new RTXException(new StringBuffer("Invalid attribute condition predicate '").append(predicate).append("'").toString());
    }
    return condition;
  }

  /**
   * Never returns null, so callers can always call decorateField on the result.
   */
  public static HQLFunction getHQLFunction(String function) {
    HQLFunction hqlFunction = (HQLFunction) FUNCTIONS.get(function);
    if (hqlFunction == null) {
      return EMPTY_FUNCTION;
    }
    return hqlFunction;
  }

  public abstract static class HQLCondition {
    /**
     * <p>
     * Conditional expressions must return only the condition without the leading name of the attribute
     * </p>
     */
    public abstract String getCondition(String attributeName);

    public String decorateField(String field, String attributeType) {
      return field;
    }

    public Object decorateValue(Object value) {
      return value;
    }

    /**
     * Returns true for the null, notNull, empty and notEmpty conditions, which need no bound
     * value.
     */
    public boolean isUnaryOperator() {
      return false;
    }

    public boolean supportsArrayValue() {
      return false;
    }

    /**
     * For example, "e.name" becomes "safe_cast(e.name)".
     */
    protected String safeCast(String field) {
      return new StringBuffer("safe_cast(").append(field).append(")").toString();
    }
  }

  public static class HQLFunction {
    private String functionName;

    public HQLFunction(String name) {
      functionName = name;
    }

    /**
     * A null, empty or whitespace-only name leaves the field as it is. Otherwise "sum" with
     * "e.amount" gives "sum(e.amount)".
     */
    public String decorateField(String field) {
      if (!StringUtils.isBlank(functionName)) {
        return new StringBuffer(String.valueOf(functionName)).append("(").append(field).append(")").toString();
      } else {
        return field;
      }
    }
  }

  private static class BeginsWithCondition extends HQLCondition {

    public boolean ignoreCase;

    public BeginsWithCondition(boolean ignoreCase) {
      this.ignoreCase = ignoreCase;
    }

    /**
     * When ignoring case, the parameter is upper-cased in HQL, as in "like
     * upper(safe_cast(:name))", to match the upper-cased field. This is why decorateValue does not
     * upper-case the value here. Without ignoring case the result is "like :name".
     */
    public String getCondition(String attributeName) {
      if (ignoreCase) {
        return new StringBuffer("like upper(").append(safeCast(new StringBuffer(":").append(attributeName).toString())).append(")").toString();
      } else {
        return new StringBuffer("like :").append(attributeName).toString();
      }
    }

    public String decorateField(String field, String attributeType) {
      if (ignoreCase) {
        return new StringBuffer("upper(").append(safeCast(field)).append(")").toString();
      } else {
        return super.decorateField(field, attributeType);
      }
    }

    /**
     * Adds a trailing wildcard for a prefix match, so "abc" becomes "abc%". A null value stays
     * null.
     */
    public Object decorateValue(Object value) {
      if (value != null) {
        return new StringBuffer(String.valueOf(value.toString())).append("%").toString();
      }
      return null;

    }
  }

  /**
   * Inherits the like operator and the field decoration, and changes only the wildcard position:
   * "abc" becomes "%abc".
   */
  private static class EndsWithCondition extends BeginsWithCondition {
    public EndsWithCondition(boolean ignoreCase) {
      super(ignoreCase);
    }

    public Object decorateValue(Object value) {
      if (value != null) {
        return new StringBuffer("%").append(value.toString()).toString();
      }
      return null;
    }
  }

  private static class ContainsCondition extends BeginsWithCondition {
    public ContainsCondition(boolean ignoreCase) {
      super(ignoreCase);
    }

    /**
     * "abc" becomes "%abc%", which matches the value anywhere in the field.
     */
    public Object decorateValue(Object value) {
      if (value != null) {
        return new StringBuffer("%").append(value.toString()).append("%").toString();
      }
      return null;
    }
  }

  private static class EqualsCondition extends HQLCondition {
    public boolean ignoreCase;

    public EqualsCondition(boolean ignoreCase) {
      this.ignoreCase = ignoreCase;
    }

    /**
     * Uses "in (:name)" rather than "=", so the same text works whether one value or an array is
     * bound, which is why supportsArrayValue returns true.
     */
    public String getCondition(String attributeName) {
      return new StringBuffer("in (:").append(attributeName).append(")").toString();
    }

    /**
     * Ignoring case gives "upper(safe_cast(field))". Case-sensitive string or text attributes get
     * "safe_cast(field)", and every other type is returned unchanged.
     */
    public String decorateField(String field, String attributeType) {
      if (ignoreCase) {
        return new StringBuffer("upper(").append(safeCast(field)).append(")").toString();
      } else {
        if ("string".equals(attributeType) || "text".equals(attributeType)) {
          return safeCast(field);
        }
      }
      return super.decorateField(field, attributeType);
    }

    /**
     * The condition text does not wrap the parameter in upper(), so when ignoring case the values
     * are upper-cased here instead. An array is turned into a String array and each element
     * upper-cased, keeping nulls: {"ab", null} becomes {"AB", null}. Case-sensitive values pass
     * through unchanged.
     */
    public Object decorateValue(Object value) {
      if (value != null && ignoreCase) {
        if (value.getClass().isArray()) {
          String[] values = BeanHelper.asStringArray(value);
          for (int i = 0; i < values.length; i++) {
            values[i] = values[i] != null ? values[i].toUpperCase() : null;
          }
          return values;
        } else {
          return value.toString().toUpperCase();
        }
      }
      return super.decorateValue(value);
    }

    public boolean supportsArrayValue() {
      return true;
    }

  }

  private static class NegateCondition extends HQLCondition {
    private HQLCondition condToNegate;

    public NegateCondition(HQLCondition cond) {
      condToNegate = cond;
    }

    /**
     * For example, "neq" on "name" produces "not in (:name)".
     */
    public String getCondition(String attributeName) {
      return new StringBuffer("not ").append(condToNegate.getCondition(attributeName)).toString();
    }

    public String decorateField(String field, String attributeType) {
      return condToNegate.decorateField(field, attributeType);
    }

    public Object decorateValue(Object value) {
      return condToNegate.decorateValue(value);
    }

    public boolean supportsArrayValue() {
      return condToNegate.supportsArrayValue();
    }
  }

  private static class CompareCondition extends HQLCondition {
    public String operator;

    public CompareCondition(String operator) {
      this.operator = operator;
    }

    /**
     * For example, ">=" with "age" gives ">= :age". The field and the value are left unchanged.
     */
    public String getCondition(String attributeName) {
      return new StringBuffer(String.valueOf(operator)).append(" :").append(attributeName).toString();
    }
  }

  private static class NullCondition extends HQLCondition {

    /**
     * Ignores attributeName and emits no parameter, because this check needs no value.
     */
    public String getCondition(String attributeName) {
      return "is null";
    }

    public boolean isUnaryOperator() {
      return true;
    }
  }

  /**
   * Inherits isUnaryOperator returning true, so no value is bound.
   */
  private static class NotNullCondition extends NullCondition {
    public String getCondition(String attributeName) {
      return "is not null";
    }
  }

  private static class EmptyCondition extends HQLCondition {

    /**
     * Empty because the whole test is built in decorateField, which turns the field itself into a
     * complete boolean expression.
     */
    public String getCondition(String attributeName) {
      return "";
    }

    public String decorateField(String fieldName, String attributeType) {
      // nullif turns an empty string into null, so "nullif(f, '') is null" matches both null and
      // empty text.
      return new StringBuffer("nullif(").append(fieldName).append(", '') is null").toString();
    }

    public boolean isUnaryOperator() {
      return true;
    }
  }

  private static class NotEmptyCondition extends EmptyCondition {
    /**
     * The inverse test: it matches only values that are neither null nor an empty string.
     */
    public String decorateField(String fieldName, String attributeType) {
      return new StringBuffer("nullif(").append(fieldName).append(", '') is not null").toString();
    }
  }
}
