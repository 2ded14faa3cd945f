/*
 * Runs one of several fixed SQL reports over a log table through Hibernate and returns the result
 * as a bean keyed by output names. The constructor resolves the Hibernate service for the log
 * entity's database and reads the descriptor's Type. From that Type it loads and fills in the
 * matching SQL text and builds the input and output parameter lists. At run time getUnitBean
 * caches a bean in the page context and rebuilds it when needed. createUnitBean picks a session,
 * either the operation's transaction session or a fresh one, and doQuery binds inputs read from
 * the context, runs the query and maps each row onto the output names.
 */
package com.cyderex.units.bpm.services;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DBTransaction;
import com.cyderex.rtx.db.HibernateService;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;

public class BAMUnitService extends AbstractDBService implements
		RTXCachedContentUnitService, RTXOperationUnitService, RTXTransactionAware {

	/**
	 * Report types: the descriptor's Type must equal one of these to get extra inputs, outputs and
	 * summary fields; any other value still loads "<type>.sql" but gets no outputs.
	 */
	private static final String COUNT_GREEN_INSTANCES = "countGreenInstances";

	private static final String COUNT_YELLOW_INSTANCES = "countYellowInstances";

	private static final String COUNT_RED_INSTANCES = "countRedInstances";
	
	private static final String INSTANCES_OVER_THRESHOLD = "instancesOverThreshold";

	private static final String STATISTICS = "statistics";

	private static final String COUNT_INSTANCES = "countInstances";

	private static final String STATISTICS_OVER_PERIOD = "statisticsOverPeriod";

	/**
	 * Matches interval_to_seconds(a,b); group 1 is the raw argument text up to the first closing
	 * parenthesis, so arguments that contain parentheses end the match early.
	 */
	private static final Pattern INTERVAL_TO_SECONDS_PATTERN = Pattern
			.compile("interval_to_seconds\\(([^\\)]+)\\)");

	/**
	 * Service registered as the log entity's database id plus ".hibernate".
	 */
	private HibernateService hbService;
	
	private String type;
	
	/**
	 * SQL with every ${...} token and interval_to_seconds call already rewritten; it is built once
	 * in the constructor.
	 */
	private String queryText;
	
	/**
	 * InputParameter objects in binding order, chosen by type.
	 */
	private List inputs;
	
	/**
	 * OutputParameter objects whose positions give the result column index for each name.
	 */
	private List outputs;
	
	private List outputNames;
	
	public BAMUnitService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);
		String logEntityId = getLogEntityId();
		ModelService ms = rtx.getModelService();
		String dbId = ms.getDatabaseId(logEntityId);
		String hibernateServiceId = dbId + ".hibernate";
		this.hbService = (HibernateService) rtx.getService(hibernateServiceId, HibernateService.class);
		// type must be set before the next three calls, since each of them branches on it and
		// getQueryText uses it to pick the resource.
		this.type = DescriptorHelper.getChildValue(descr, "Type", true, this);
		// Needs hbService already assigned for the entity mapping, dialect and config property.
		this.queryText = getQueryText(ms);
		this.inputs = getInputParameters();
		this.outputs = getOutputParameters();
		this.outputNames = new ArrayList();
		for (Iterator i = this.outputs.iterator(); i.hasNext();) {
			this.outputNames.add(((OutputParameter)i.next()).name);
		}
	}

	/**
	 * Gives null when there is no bean or the bean holds no rows. For a statistics report with no
	 * rows, avg is set to 0 but dataSize is 0, so this still returns null. The name is mapped
	 * through the model service before the property lookup.
	 */
	public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
		Object unitBean = getUnitBean(pageContext, sessionContext);
		if (unitBean == null) {
			return null;
		}
		int dataSize = ((Integer)BeanHelper.getBeanProperty(unitBean, "dataSize", this)).intValue();
		outputParamName = getManager().getModelService().getTransformedParameterName(outputParamName);
		if (dataSize > 0) {
			return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
		}
		return null;
	}

	public Object execute(Map pageContext, Map sessionContext) throws RTXException {
		return getUnitBean(pageContext, sessionContext);
	}

	/**
	 * The bean is cached under "_" plus the unit id. It is rebuilt when absent, when the context
	 * is flagged as inside an operation, or when a cached bean has dataSize 0 (for example a
	 * required input was missing earlier). The result is always stored back.
	 */
	protected Object getUnitBean(Map localContext, Map sessionContext) throws RTXException {
		Object unitBean = localContext.get("_" + getId());
		if (unitBean == null 
				|| Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
			unitBean = createUnitBean(localContext, sessionContext);
		} else {
			int dataSize = ((Integer)BeanHelper.getBeanProperty(unitBean, "dataSize", this)).intValue();
			if (dataSize == 0) {
				unitBean = createUnitBean(localContext, sessionContext);
			}
		}
		localContext.put("_" + getId(), unitBean);
		return unitBean;
	}

	/**
	 * Makes sure the operation context holds a DB transaction for hbService; createUnitBean later
	 * finds its session through locateTransactionSession.
	 */
	public void inTransaction(Map operationContext, Map sessionContext) 
			throws RTXException {
		DBTransaction tr = locateDBTransaction(this.hbService, operationContext);
		if (tr == null) {
			createAndStoreDBTransaction(this.hbService, operationContext);
		}
	}
	
	/**
	 * On any failure the error is logged. Inside an operation a bean built with false is returned
	 * instead of throwing; otherwise the error is wrapped in RTXException.
	 */
	public Object createUnitBean(Map localContext, Map sessionContext) 
			throws RTXException {
		ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
		Session hbSession = null;
		boolean inTransaction = false;

		try {
			try {
				hbSession = locateTransactionSession(this.hbService, localContext);
				if (hbSession != null) {
					inTransaction = true;
				} else {
					hbSession = openSession(this.hbService, localContext, sessionContext);
				}
				doQuery(bean, hbSession, localContext, sessionContext);
			} finally {
				// A session borrowed from an operation transaction is passed false so the
				// transaction's owner commits it; a session opened here is committed and closed.
				commitAndClose(hbSession, !inTransaction);
			}
			return bean;
		} catch (Throwable e) {
			logError("Unable to execute the BAM unit service", e);
			if (Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
				return new ExtendedOperationUnitBean(false);
			}
			throw new RTXException(e);
		}
	}
	
	/**
	 * Required inputs that are missing or blank set dataSize to 0 and return before the query
	 * runs, so no data or summary fields are added. Optional inputs that are empty are bound as
	 * null only when setInQuery is set.
	 */
	private void doQuery(ExtendedOperationUnitBean bean, Session hbSession,
			Map localContext, Map sessionContext) throws RTXException {
		Query query = hbSession.createSQLQuery(this.queryText);
		
		Map paramValues = new HashMap();
		for (Iterator i = this.inputs.iterator(); i.hasNext();) {
			InputParameter input = (InputParameter) i.next();
			// Values come from the context key "<unit id>.<input name>".
			String[] values = getInputValues(input, localContext);
			if (getLog().isDebugEnabled()) {
				logDebug("Setting parameter " + input.name + "=" + ArrayUtils.toString(values));
			}
			if (ArrayUtils.isEmpty(values)) {
				if (input.required) {
					bean.put("dataSize", new Integer(0));
					return;
				} else if (input.setInQuery) {
					query.setParameter(input.name, null);
				}
			} else if (values.length == 1) {
				if (StringUtils.isBlank(values[0]) && input.required) {
					bean.put("dataSize", new Integer(0));
					return;
				}
				// Kept in paramValues even when not bound, so marginRisk and, for the green type,
				// maxValue can feed the derived marginValue.
				Object value = convertValue(input, values[0]);
				paramValues.put(input.name, value);
				if (input.setInQuery) {
					query.setParameter(input.name, value);
				}
			} else {
				// Several values convert to an array and bind as a list parameter, e.g. for an IN
				// clause.
				Object[] value = (Object[]) convertValue(input, values);
				paramValues.put(input.name, value);
				if (input.setInQuery) {
					query.setParameterList(input.name, value);
				}
			}
		}

		if (COUNT_GREEN_INSTANCES.equals(this.type) || COUNT_YELLOW_INSTANCES.equals(this.type)) {
			// marginValue is maxValue minus marginRisk percent of it: maxValue 200 and marginRisk
			// 10 give 200 - 20 = 180. It is bound only when both converted to Double.
			if (paramValues.get("marginRisk") instanceof Double && paramValues.get("maxValue") instanceof Double) {
				double marginRisk = ((Double) paramValues.get("marginRisk")).doubleValue();
				double maxValue = ((Double) paramValues.get("maxValue")).doubleValue();
				query.setParameter("marginValue", new Double(maxValue - ((marginRisk * maxValue) / 100.0)));
			}
		}

		List queryResult = query.list();
		List data = new ArrayList();
		for (Iterator it = queryResult.iterator(); it.hasNext();) {
			Object obj = it.next();
			Map map = new HashMap();
			// Array rows are mapped by position, so the SQL select order must match the outputs
			// list. A scalar row gives every output the same value.
			if (obj instanceof Object[]) {
				Object[] objs = (Object[])obj;
				for (int i = 0; i < this.outputs.size(); i++) {
					map.put(((OutputParameter)this.outputs.get(i)).name, objs[i]);
				}
			} else {
				for (int i = 0; i < this.outputs.size(); i++) {
					map.put(((OutputParameter)this.outputs.get(i)).name, obj);
				}				
			}
			data.add(map);
		}
		// data is an array of one map per row; dataSize is its length and is what getUnitBean and
		// computeParameterValue test.
		bean.put("data", data.toArray());
		bean.put("dataSize", new Integer(data.size()));
		
		// Count reports read "count" from the first row only, or 0 when there are no rows.
		if (COUNT_GREEN_INSTANCES.equals(this.type) || COUNT_YELLOW_INSTANCES.equals(this.type) || COUNT_RED_INSTANCES.equals(this.type) || COUNT_INSTANCES.equals(this.type)) {
			if (!data.isEmpty()) {
				bean.put("count", ((Map) data.get(0)).get("count"));
			} else {
				bean.put("count", NumberUtils.INTEGER_ZERO);
			}
		} else if (INSTANCES_OVER_THRESHOLD.equals(this.type)) {
			if (!data.isEmpty()) {
				// Each row is one interval; toArrays pulls the "intervals" column into one array.
				List dataArrays = BeanHelper.toArrays(Arrays.asList(new String[]{"intervals"}), data.toArray(), this);
				bean.put("count", new Integer(data.size()));
				Object[] intervals = (Object[]) dataArrays.get(0);
				bean.put("intervals", intervals);
				// threshold is repeated once per interval so both arrays have equal length: 3 rows
				// with threshold 5.0 give [5.0, 5.0, 5.0].
				Object[] thresholdArray = new Object[intervals.length]; 
				for (int i = 0; i < intervals.length; i++) {
					thresholdArray[i] = paramValues.get("threshold");
				}
				bean.put("threshold", thresholdArray);
			} else {
				bean.put("count", NumberUtils.INTEGER_ZERO);
				bean.put("intervals", ArrayUtils.EMPTY_DOUBLE_ARRAY);
				bean.put("threshold", ArrayUtils.EMPTY_DOUBLE_ARRAY);
			}
		} else if (STATISTICS.equals(this.type)) {
			if (!data.isEmpty()) {
				bean.put("count", ((Map) data.get(0)).get("count"));
				bean.put("avg", ((Map) data.get(0)).get("avg"));
				bean.put("max", ((Map) data.get(0)).get("max"));
				bean.put("min", ((Map) data.get(0)).get("min"));
				bean.put("stddev", ((Map) data.get(0)).get("stddev"));
			} else {
				// Integer zero is used even for outputs declared as Double.
				bean.put("count", NumberUtils.INTEGER_ZERO);
				bean.put("avg", NumberUtils.INTEGER_ZERO);
				bean.put("max", NumberUtils.INTEGER_ZERO);
				bean.put("min", NumberUtils.INTEGER_ZERO);
				bean.put("stddev", NumberUtils.INTEGER_ZERO);
			}
		} else if (STATISTICS_OVER_PERIOD.equals(this.type)) {
			if (!data.isEmpty()) {
				bean.put("avg", ((Map) data.get(0)).get("avg"));
				bean.put("max", ((Map) data.get(0)).get("max"));
				bean.put("min", ((Map) data.get(0)).get("min"));
				bean.put("stddev", ((Map) data.get(0)).get("stddev"));
			} else {
				bean.put("avg", NumberUtils.INTEGER_ZERO);
				bean.put("max", NumberUtils.INTEGER_ZERO);
				bean.put("min", NumberUtils.INTEGER_ZERO);
				bean.put("stddev", NumberUtils.INTEGER_ZERO);
			}
		}
	}

	/**
	 * Loads "<type>.sql" relative to this class's package and replaces ${Log}, ${id}, ${uuid},
	 * ${status}, ${timestamp}, ${processInstanceOid}, ${fake}, ${trueValue}, ${falseValue} and
	 * ${stddev}.
	 */
	private String getQueryText(ModelService ms) throws RTXException {
		InputStream inStream = null;
		try {
			inStream = getClass().getResourceAsStream(this.type + ".sql");
			String text = IOUtils.toString(inStream);
			
			// Table and column names are quoted for the current dialect.
			PersistentClass entityMapping = this.hbService.getEntityMapping(getLogEntityId());
			Dialect dialect = this.hbService.getDialect();
			Map params = new HashMap();
			params.put("Log", getQualifiedTable(entityMapping, dialect));
			params.put("id", getColumn(getIdAttributeId(), ms, entityMapping, dialect));
			params.put("uuid", getColumn(getUUIDAttributeId(), ms, entityMapping, dialect));
			params.put("status", getColumn(getStatusAttributeId(), ms, entityMapping, dialect));
			params.put("timestamp", getColumn(getTimestampAttributeId(), ms, entityMapping, dialect));
			params.put("processInstanceOid", getColumn(getProcessInstanceOidAttributeId(), ms, entityMapping, dialect));
			params.put("fake", getColumn(getFakeAttributeId(), ms, entityMapping, dialect));
			// The dialect is found by substring of its class name, and the first match wins.
			// Oracle, DB2, SQL Server and Derby use 1/0 for booleans. SQL Server names the
			// deviation function stdev.
			if (dialect.getClass().getName().indexOf("Oracle") != -1) {
				params.put("trueValue", "1");
				params.put("falseValue", "0");
				params.put("stddev", "stddev");
			} else if (dialect.getClass().getName().indexOf("DB2") != -1) {
				params.put("trueValue", "1");
				params.put("falseValue", "0");
				params.put("stddev", "stddev");
			} else if (dialect.getClass().getName().indexOf("SQLServer") != -1) {
				params.put("trueValue", "1");
				params.put("falseValue", "0");
				params.put("stddev", "stdev");
			} else if (dialect.getClass().getName().indexOf("Derby") != -1) {
				params.put("trueValue", "1");
				params.put("falseValue", "0");
				params.put("stddev", "stddev");
			} else {
				params.put("trueValue", "true");
				params.put("falseValue", "false");
				params.put("stddev", "stddev");
			}
			StrSubstitutor sub = new StrSubstitutor(params);
			text = sub.replace(text);
			
			// Second pass rewrites interval_to_seconds(a,b) into the template from the
			// "cyderex.interval_to_seconds" config property. The default template keeps the call
			// unchanged.
			Matcher matcher = INTERVAL_TO_SECONDS_PATTERN.matcher(text);
			Map functionReplacements = new HashMap();
			while (matcher.find()) {
				String match = matcher.group(0);
				String args = matcher.group(1);
				// Split is at the first comma; the second argument keeps any leading space, so "x,
				// y" gives "x" and " y". A call without a comma throws IllegalArgumentException,
				// which is not caught here.
				int sepIndex = args.indexOf(',');
				if (sepIndex == -1) {
					throw new IllegalArgumentException("Invalid arguments: expected <arg1>,<arg2> but got " + args);
				}
				String arg1 = args.substring(0, sepIndex);
				String arg2 = args.substring(sepIndex + 1);
				String function = StringUtils.defaultString(
						this.hbService.getConfigProperty("cyderex.interval_to_seconds"),
						"interval_to_seconds(?1, ?2)");
				Map functionParams = new HashMap();
				functionParams.put("?1", arg1);
				functionParams.put("?2", arg2);
				String replacedFunction = StringUtils.replace(function, "?1", arg1);
				replacedFunction = StringUtils.replace(replacedFunction, "?2", arg2);
				functionReplacements.put(match, replacedFunction);
			}
			// Replacements are applied after matching ends so the text is not changed while the
			// matcher scans it; identical calls share one entry.
			for (Iterator i = functionReplacements.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				text = StringUtils.replace(text, (String)entry.getKey(), (String)entry.getValue());
			}
			
			return text;
		} catch (IOException e) {
			throw new RTXException(e);
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}
	
	/**
	 * The six common inputs are required and bound directly. maxValue is required for the three
	 * colour counts but bound only for yellow and red. marginRisk is never bound and only feeds
	 * marginValue.
	 */
	private List getInputParameters() throws RTXException {
		List params = new ArrayList();
		params.add(new InputParameter("beginTs", Timestamp.class, true));
		params.add(new InputParameter("endTs", Timestamp.class, true));
		params.add(new InputParameter("startUUID", String.class, true));
		params.add(new InputParameter("endUUID", String.class, true));
		params.add(new InputParameter("startStatus", String.class, true));
		params.add(new InputParameter("endStatus", String.class, true));
		if (COUNT_GREEN_INSTANCES.equals(this.type) || COUNT_YELLOW_INSTANCES.equals(this.type) || COUNT_RED_INSTANCES.equals(this.type)) {
			params.add(new InputParameter("maxValue", Double.class, true, !COUNT_GREEN_INSTANCES.equals(this.type)));
		}
		if (COUNT_GREEN_INSTANCES.equals(this.type) || COUNT_YELLOW_INSTANCES.equals(this.type)) {
			params.add(new InputParameter("marginRisk", Double.class, true, false));
		}
		if (INSTANCES_OVER_THRESHOLD.equals(this.type)) {
			params.add(new InputParameter("threshold", Double.class, true));
		}
		return params;
	}

	/**
	 * Order here is the column order the SQL must select.
	 */
	private List getOutputParameters() throws RTXException {
		List params = new ArrayList();
		if (COUNT_GREEN_INSTANCES.equals(this.type) || COUNT_YELLOW_INSTANCES.equals(this.type) || COUNT_RED_INSTANCES.equals(this.type) || COUNT_INSTANCES.equals(this.type)) {
			params.add(new OutputParameter("count", Integer.class));
		} else if (INSTANCES_OVER_THRESHOLD.equals(this.type)) {
			params.add(new OutputParameter("intervals", Double.class));
		} else if (STATISTICS.equals(this.type)) {
			params.add(new OutputParameter("count", Integer.class));
			params.add(new OutputParameter("avg", Double.class));
			params.add(new OutputParameter("max", Double.class));
			params.add(new OutputParameter("min", Double.class));
			params.add(new OutputParameter("stddev", Double.class));
		} else if (STATISTICS_OVER_PERIOD.equals(this.type)) {
			params.add(new OutputParameter("avg", Double.class));
			params.add(new OutputParameter("max", Double.class));
			params.add(new OutputParameter("min", Double.class));
			params.add(new OutputParameter("stddev", Double.class));
		}

		return params;
	}

	private String getLogEntityId() {
		return "BAMLog";
	}

	private String getIdAttributeId() {
		return "bamLogId";
	}

	private String getUUIDAttributeId() {
		return "bamLogUuid";
	}

	private String getStatusAttributeId() {
		return "bamLogStatus";
	}

	private String getTimestampAttributeId() {
		return "bamLogTimestamp";
	}

	private String getProcessInstanceOidAttributeId() {
		return "bamLogProcessInstanceOid";
	}

	private String getFakeAttributeId() {
		return "bamLogFake";
	}

	/**
	 * Adds the quoted schema and a dot in front of the quoted table name only when the mapping
	 * names a schema.
	 */
	private String getQualifiedTable(PersistentClass entityMapping, Dialect dialect) {
		String schema = entityMapping.getTable().getSchema();
		if (StringUtils.isEmpty(schema)) {
			return entityMapping.getTable().getQuotedName(dialect);
		} else {
			return entityMapping.getTable().getQuotedSchema(dialect) + "." 
				+ entityMapping.getTable().getQuotedName(dialect);
		}
	}
	
	/**
	 * Takes the first mapped column of the property that the model maps the attribute id to.
	 */
	private String getColumn(String attrId, ModelService ms, PersistentClass entityMapping, Dialect dialect) {
		Property prop = entityMapping.getProperty(ms.getAttributeFieldName(attrId));
		Column col = (Column) prop.getColumnIterator().next();
		return col.getQuotedName(dialect);
	}

	private String[] getInputValues(InputParameter input, Map localContext) {
		Object paramValue = localContext.get(getId() + "." + input.name);
		// A missing value becomes an empty array so doQuery's emptiness check treats it as absent.
		if (paramValue == null) {
			paramValue = ArrayUtils.EMPTY_STRING_ARRAY;
		}
		return BeanHelper.asStringArray(paramValue);
	}

	/**
	 * Arrays are converted element by element into an array of javaType; doQuery casts that result
	 * to Object[]. Single values are converted from their string form.
	 */
	private static Object convertValue(InputParameter parameter, Object value) {
		if (value == null) {
			return null;
		}
		if (value.getClass().isArray()) {
			return ConvertUtils.convert(BeanHelper.asStringArray(value),
					parameter.javaType);
		}
		return ConvertUtils.convert(value.toString(), parameter.javaType);
	}
	
	/**
	 * Sessions are closed per call in createUnitBean, so nothing is released here.
	 */
	public void dispose() {
	}
	
	/**
	 * required stops the query with dataSize 0 when no value is given. setInQuery false keeps the
	 * value for derived computations without binding it.
	 */
	private static final class InputParameter {
		public final String name;
		public final Class javaType;
		public final boolean required;
		public final boolean setInQuery;

		/**
		 * Defaults setInQuery to true.
		 */
		public InputParameter(String name, Class javaType, boolean required)
				throws RTXException {
			this(name, javaType, required, true);
		}

		public InputParameter(String name, Class javaType, boolean required, boolean setInQuery)
				throws RTXException {
			this.name = name;
			this.javaType = javaType;
			this.required = required;
			this.setInQuery = setInQuery;
		}

		public String toString() {
			return this.name + "[" + this.javaType + "]";
		}
	}

	/**
	 * name is the key in each row map, and the object's list position is its result column.
	 */
	private static final class OutputParameter {
		public final String name;
		public final Class javaType;

		public OutputParameter(String name, Class javaType) throws RTXException {
			this.name = name;
			this.javaType = javaType;
		}

		public String toString() {
			return this.name + "[" + this.javaType + "]";
		}
	}

}
