/*
 * Builds the data behind a dialog that edits the condition expressions on a node's outgoing flow
 * connectors. Each distinct target node gets one row holding its connector, the target's label and
 * image, and the connector's expression text. ExpressionModel parses a row's expression into
 * condition entries, each with a parameter key, an operator and values, checked against the
 * parameters available at the source node. It can also rebuild the expression text from those
 * entries. If parsing fails, wizardAvailable is false and no entries are built. The text between
 * top-level groups decides whether all groups or any group must match.
 */
package com.cyderex.bpm.ui.dialogs.condparams;

import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.core.bo.BORoot;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.graphics.Image;

public class ExpressionConditionParametersDialogModel {

	private final List<Row> rows;

	public ExpressionConditionParametersDialogModel(final IBPMNode node) {
		final List<Row> rowsTemp = new ArrayList<Row>();
		// Remembers targets already seen, so only the first connector that reaches a given target
		// makes a row and later connectors to the same node are skipped.
		final Set<IBPMNode> targets = new HashSet<IBPMNode>();
		for (final IFlowConnector connector : node
				.getOutgoingFlowConnectorList()) {
			final IBPMNode target = connector.getTargetBPMNode();
			if (target != null && !targets.contains(target)) {
				targets.add(target);
				rowsTemp.add(new Row(connector, target));
			}
		}
		// Sorts by target label ignoring case before the list is frozen, so callers get a stable,
		// read-only order.
		Collections.sort(rowsTemp, Row.COMPARATOR);
		rows = Collections.unmodifiableList(rowsTemp);
	}

	public final List<Row> getRows() {
		return rows;
	}

	public void start() {
		// do nothing
	}

	public static final class Row {

		public static final Comparator<Row> COMPARATOR = new Comparator<Row>() {
			public int compare(final Row o1, final Row o2) {
				return o1.targetNodeLabel.compareToIgnoreCase(o2.targetNodeLabel);
			}
		};

		public final IBPMNode sourceNode;

		public final IFlowConnector connector;

		public final IBPMNode targetNode;

		public final String targetNodeLabel;

		public final Image targetNodeImage;

		private String expressionValue;

		private String expressionLabel;

		public Row(final IFlowConnector connector, final IBPMNode targetNode) {
			this.sourceNode = (IBPMNode) connector.getParentElement();
			this.connector = connector;
			this.targetNode = targetNode;
			this.targetNodeLabel = BPMElementLabelProvider.INSTANCE
					.getText(targetNode);				
			this.targetNodeImage = BPMElementLabelProvider.INSTANCE
					.getImage(targetNode);
			// The connector's Expression is read as a string, and setExpressionValue turns null
			// into "" and derives the label.
			setExpressionValue(connector.valueOf("string(Expression)"));
		}

		/**
		 * The label is at most 100 characters with line breaks turned into spaces; a 150-character
		 * expression gives its first 97 characters plus "...".
		 */
		public final void setExpressionValue(final String newExpressionValue) {
			expressionValue = StringUtils.defaultString(newExpressionValue);
			expressionLabel = StringUtils.abbreviate(getExpressionValue(), 100).replace('\n', ' ');
		}

		public final String getExpressionValue() {
			return expressionValue;
		}

		public final String getExpressionLabel() {
			return expressionLabel;
		}
	}

	/**
	 * Parses the row's expression into condition entries and serialises edited entries back to
	 * text with calculateExpressionValue.
	 */
	public static final class ExpressionModel extends AbstractConditionParameterSet<ExpressionConditionParameterModel> {
		/**
		 * Group separators and the operators that join terms inside a group are separate
		 * constants, even though their strings are the same.
		 */
		private static final String MATCH_ALL_OPERATOR = " && ";
		private static final String MATCH_ANY_OPERATOR = " || ";
		
		private static final String JOIN_INTERNAL_AND_OPERATOR = " && ";
		private static final String JOIN_INTERNAL_OR_OPERATOR = " || ";
		
		private List<_CreationData> creationDataList;

		/**
		 * True only when the row's expression was parsed without error.
		 */
		public final boolean wizardAvailable;
		private final Row row;
		private String separator;

		public ExpressionModel(final Row row) {
			super(true);
			this.row = row;

			Pair<List<_CreationData>, String> pair = null;
			// Any Throwable during parsing leaves the list null and the separator at its match-all
			// default, so the wizard is disabled.
			try {
				pair = computeCreationDataList(row);
			} catch (Throwable t) {
				pair = new Pair<List<_CreationData>, String>(null, null);
			}
			this.creationDataList = pair.first;
			setSeparator(pair.second);
			this.wizardAvailable = creationDataList != null;
		}

		private final void setSeparator(String separator) {
			// Null or empty falls back to match-all; that happens when the expression has fewer
			// than two top-level groups.
			this.separator = StringUtils.defaultIfEmpty(separator, MATCH_ALL_OPERATOR);
		}

		public void setMatchAll(final boolean isMatchAll) {
			setSeparator(isMatchAll ? MATCH_ALL_OPERATOR : MATCH_ANY_OPERATOR);
		}

		public final boolean isMatchAll() {
			return MATCH_ALL_OPERATOR.equals(separator);
		}

		/**
		 * Each entry becomes one group of "(key op value)" terms, and the groups are joined by the
		 * separator; key amount, op == and values 1 and 2 give "((amount == 1) || (amount == 2))".
		 */
		public final String calculateExpressionValue() {
			final List<String> groups = new ArrayList<String>();
			for (final ExpressionConditionParameterModel model : getConditionParameterModelList()) {
				final ParameterDescriptor parameterDescriptor = model.getParameterDescriptor();
				final IParameter parameter = parameterDescriptor.getParameter();
				// Entries with no chosen parameter or a blank operator add nothing to the
				// expression.
				if (parameter == null) {
					continue;
				}
				final BOProperty property = parameterDescriptor.getBOProperty();
				final String key = computeKey(parameter, property);
				final ConditionOperator conditionOperator = model.getConditionOperator();
				final String op = conditionOperator != null ? conditionOperator.value : null;
				if (StringUtils.isBlank(op)) {
					continue;
				}
				final ContentValue contentValue = model.getContentValue();
				final ContentValue.Type type = contentValue.getType();
				Assert.isTrue(type == parameterDescriptor.getValueType());
				final List<String> alternatives = new ArrayList<String>();
				for (final EnumValue enumValue : contentValue.getContent()) {
					String valueText = enumValue.value;
					// Multi-value types write the enum label in double quotes and skip blank
					// labels; single types write the raw value.
					if (!type.isSingle()) {
						if (StringUtils.isBlank(enumValue.label)) {
							continue;
						}
						valueText = new StringBuilder("\"").append(enumValue.label).append("\"").toString();
					}
					if (StringUtils.isBlank(valueText)) {
						continue;
					}
					final String token2 = new StringBuilder("(").append(key).append(" ").append(op).append(" ").append(valueText).append(")").toString();
					alternatives.add(token2);
				}
				if (!alternatives.isEmpty()) {
					// A != condition joins its terms with && and any other operator uses ||, the
					// same choice parsing makes when splitting.
					final String internalOperator = op.equals("!=") ? JOIN_INTERNAL_AND_OPERATOR : JOIN_INTERNAL_OR_OPERATOR;
					final String token1 = new StringBuilder("(").append(StringUtils.join(alternatives, internalOperator)).append(")").toString();
					groups.add(token1);
				}
			}
			// With no groups this gives an empty string.
			return StringUtils.join(groups, separator);
		}

		@Override
		protected List<ExpressionConditionParameterModel> computeConditionParameterModelList() {
			final List<ExpressionConditionParameterModel> conditionParameterModelList = new ArrayList<ExpressionConditionParameterModel>();
			// When parsing failed, the model list is empty.
			if (creationDataList != null) {
				for (final _CreationData creationData : creationDataList) {
					final ExpressionConditionParameterModel model = createConditionParameterModel(creationData);
					conditionParameterModelList.add(model);
				}
				return conditionParameterModelList;
			}
			return conditionParameterModelList;
		}

		@Override
		public ExpressionConditionParameterModel doCreateConditionParameterModel(final CreationData data) {
			return new ExpressionConditionParameterModel(data);
		}

		@Override
		public void start() {
			// Starts each parsed descriptor; nothing happens when parsing failed.
			if (creationDataList == null) {
				return;
			}
			for (final _CreationData creationData : creationDataList) {
				creationData.parameterDescriptor.start();
			}
		}

		/**
		 * Builds the lookup key used both when parsing and when writing; parameter "order data"
		 * with a property gives "order_data." followed by the property's field name.
		 */
		private static final String computeKey(final IParameter parameter, final BOProperty property) {
			// Spaces in parameter names are replaced, as parsing takes the key up to the first space.
			final String paramName = StringUtils.replace(parameter.valueOf("@name"), " ", "_");
			if (property == null) {
				return paramName;
			}
			final String propName = ClassHelper.toValidFieldName(property.getName());
			return new StringBuilder(String.valueOf(paramName)).append(".").append(propName).toString();
		}

		/**
		 * Scans characters while tracking parenthesis depth, and adds each balanced top-level
		 * "(...)" to the list, trimmed. Non-blank text at depth zero before a group is returned
		 * untrimmed as the separator, and every later separator must equal it. "(a) && (b)" gives
		 * ["(a)", "(b)"] and " && ", while a single group returns null.
		 */
		private static final String extractSubExprList(final String expressionValue, final List<String> subExprList) {
			int cnt = 0;
			String current = "";
			String sep = null;
			for (final char c : expressionValue.toCharArray()) {
				if (c == '(') {
					if ((cnt == 0) && (StringUtils.isNotBlank(current))) {
						if (null == sep) {
							sep = current;
							current = "";
						} else {
							Assert.isTrue(sep.equals(current));
							current = "";
						}
					}
					cnt++;
				}
				else if (c == ')') {
					cnt--;
				}
				current += c;
				if ((cnt == 0) && (c == ')')) {
					subExprList.add(current.trim());
					current = "";
				}
			}
			return sep;
		}

		@SuppressWarnings("unchecked")
		private Pair<List<_CreationData>, String> computeCreationDataList(final Row row) {
			final List<_CreationData> creationDataList = new ArrayList<_CreationData>();
			final String expressionValue = StringUtils.defaultString(row.expressionValue);
			final Map<String, Pair<IParameter, BOProperty>> availableProperties = new HashMap<String, Pair<IParameter, BOProperty>>();
			for (final IMFElement parameter : ProcessParametersDropDown.getAvailableParameters(row.sourceNode)) {
				if (parameter instanceof IParameter) {
					availableProperties.put(computeKey((IParameter) parameter, null), new Pair((IParameter) parameter, null));
					// If the business-object lookup fails, only the bare parameter key stays
					// available.
					try {
						final BORoot boRoot = BOHelper.getBOByUUID(parameter.valueOf("@businessObject"));
						for (BOProperty property : boRoot.getPropertyList()) {
							final String k = computeKey((IParameter) parameter, property);
							availableProperties.put(k, new Pair<IParameter, BOProperty>((IParameter) parameter, property));
						}
					} catch (Throwable t) {
						// ignore
					}
				}
			}

			final List<String> subExprList = new ArrayList<String>();
			final String mainSeparator = extractSubExprList(expressionValue, subExprList);
			for (String subExpr : subExprList) {
				subExpr = subExpr.trim();
				IParameter parameterOk = null;
				BOProperty propertyOk = null;
				String opOk = null;
				final List<String> values = new ArrayList<String>();

				Assert.isNotNull(subExpr.startsWith("("));
				Assert.isNotNull(subExpr.endsWith(")"));
				subExpr = subExpr.substring(1, subExpr.length() - 1).trim();

				// A != found after the first character means the terms were joined with && instead
				// of ||.
				final String internalOperator = subExpr.indexOf("!=") > 0 ? JOIN_INTERNAL_AND_OPERATOR : JOIN_INTERNAL_OR_OPERATOR;
				for (String subExpr2 : StringUtils.splitByWholeSeparator(subExpr, internalOperator)) {
					subExpr2 = subExpr2.trim();
					Assert.isNotNull(subExpr2.startsWith("("));
					Assert.isNotNull(subExpr2.endsWith(")"));
					subExpr2 = subExpr2.substring(1, subExpr2.length() - 1).trim();
					
					// The value is the rest of the term, so a value with spaces stays whole.
					final String[] tokens = StringUtils.split(subExpr2, " ", 3);
					Assert.isTrue(tokens.length == 3);
					final String keyToken = tokens[0];
					final String op = tokens[1];
					final String valueToken = tokens[2];
					
					// An unknown key fails the whole parse.
					final Pair<IParameter, BOProperty> pair = availableProperties.get(keyToken);
					Assert.isNotNull(pair);
					final IParameter parameter = pair.first;
					Assert.isNotNull(parameter);
					final BOProperty property = pair.second;
					// Every term in a group must name the same parameter, property and operator,
					// because the group becomes a single entry.
					if (parameterOk == null) {
						parameterOk = parameter;
						propertyOk = property;
					}
					else {
						Assert.isTrue(parameterOk == parameter);
						Assert.isTrue(propertyOk == property);
					}
					
					final String typeName = property != null ? property.getType() : parameter.valueOf("@type");					
					Assert.isNotNull(typeName);
					
					// Types with no operator list accept only NO_OP.
					List<String> ops = ConditionOperator.OPERATOR_VALUES.get(typeName);
					if (ops == null) {
						ops = Collections.singletonList(ConditionOperator.NO_OP.value);
					}
					Assert.isTrue(ops.contains(op));
					if (opOk == null) {
						opOk = op;
					}
					else {
						Assert.isTrue(opOk.equals(op));
					}
					
					String value = valueToken;
					// Quotes are stripped, so multi-value types store labels here, and
					// _CreationData.getValues maps them back to enum values.
					if (value.startsWith("\"") && value.endsWith("\"")) {
						value = value.substring(1, value.length() - 1);
					}
					values.add(value);
				}
				// An empty group yields no terms and is dropped.
				if (!values.isEmpty()) {
					final IParameter parameterToSet = parameterOk;
					final BOProperty propertyToSet = propertyOk;
					// This descriptor overrides loadParameter so it loads the parsed parameter and
					// property, not one chosen by the user.
					final ParameterDescriptor parameterDescriptor = new ParameterDescriptor(row.sourceNode) {
						@Override
						protected void loadParameter() {
							setParameter(parameterToSet, propertyToSet);
						}
					};
					final _CreationData creationData = new _CreationData(row.connector, parameterDescriptor, opOk, values);
					creationDataList.add(creationData);
				}
			}
			return new Pair<List<_CreationData>, String>(creationDataList, mainSeparator);
		}

		/**
		 * Adds a blank entry: a fresh, started descriptor with operator NO_OP and a single empty
		 * value.
		 */
		public final ExpressionConditionParameterModel addConditionParameterModel() {
			final ParameterDescriptor parameterDescriptor = new ParameterDescriptor(row.sourceNode);
			parameterDescriptor.start();

			final _CreationData creationData = new _CreationData(row.connector, parameterDescriptor, ConditionOperator.NO_OP.value, Collections.singletonList(EnumValue.EMPTY.value));
			return super.addConditionParameterModel(creationData);
		}

		static final class _CreationData extends CreationData {
			final String op;
			private final List<String> values;

			public _CreationData(final IFlowConnector connector, final ParameterDescriptor parameterDescriptor, final String op, final List<String> values) {
				super(connector, parameterDescriptor);
				this.op = op;
				// Keeps its own read-only copy, so later changes to the caller's list do not reach
				// it.
				this.values = Collections.unmodifiableList(new ArrayList<String>(values));
			}

			/**
			 * For multi-value types, each stored label is swapped for the value of the first
			 * available enum with that label, and labels with no match are dropped. Single types
			 * return a copy of the stored values.
			 */
			public List<String> getValues() {
				final List<String> list = new ArrayList<String>();
				if (!parameterDescriptor.getValueType().isSingle()) {
					for (final String value : values) {
						for (final EnumValue enumValue : parameterDescriptor.getAvailableEnumValues()) {
							if (enumValue.label.equals(value)) {
								list.add(enumValue.value);
								break;
							}
						}
					}
					return list;
				}
				list.addAll(values);
				return list;
			}
		}
	}

}
