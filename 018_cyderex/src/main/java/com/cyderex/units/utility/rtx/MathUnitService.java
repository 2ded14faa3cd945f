/*
 * Evaluates an arithmetic expression and returns the result in a MathUnitBean, both as an
 * operation and as a source of output parameter values. The expression comes from the context key
 * id.expr or the descriptor default, and each MathVariable maps an expression variable name to the
 * context key holding its value. Beans are cached in the local context under "_" plus the id and
 * rebuilt on each call made inside an operation.
 */
package com.cyderex.units.utility.rtx;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.units.utility.rtx.beans.MathUnitBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class MathUnitService extends AbstractService implements RTXOperationUnitService, RTXCachedContentUnitService {
	private String defExpr;
	
	private String resultType;
	
	private Map vars;

	public MathUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		defExpr = StringUtils.defaultIfEmpty(descr.valueOf("MathUnit/@defaultExpression"), null);
		resultType = StringUtils.defaultIfEmpty(descr.valueOf("MathUnit/@resultType"), null);
		vars = new HashMap();
		Element elem;
		// Each MathVariable is stored as name to context key (its id attribute). A repeated name
		// keeps the last key.
		for (Iterator elemIterator = descr.selectNodes("MathUnit/MathVariable").iterator(); elemIterator.hasNext(); vars.put(elem.attributeValue("name"), elem.attributeValue("id")))
			elem = (Element)elemIterator.next();

	}

	
	public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
		Object unitBean = getUnitBean(pageContext, sessionContext);
		return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
	}

	
	public Object execute(Map localContext, Map sessionContext) throws RTXException {
		return getUnitBean(localContext, sessionContext);
	}
	
	
	protected Object getUnitBean(Map localContext, Map sessionContext) throws RTXException {
		Object unitBean = localContext.get((new StringBuffer()).append('_').append(getId()).toString());
		// A cached bean is reused for parameter reads, but inside an operation it is always
		// recomputed so the values are current.
		if (unitBean == null || Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION")))
			unitBean = createUnitBean(localContext, sessionContext);
		localContext.put((new StringBuffer()).append('_').append(getId()).toString(), unitBean);
		return unitBean;
	}
	
	
	public Object createUnitBean(Map localContext, Map sessionContext) throws RTXException {
		MathUnitBean bean = new MathUnitBean();
		
		try {
			bean.setResult(doMath(localContext,sessionContext));
			bean.setResultCode("success");
			LogHelper.logDebug("result=", bean.getResult(), this);
		} catch (Throwable e) {
			logError("Could not execute service ", e);
			// Outside an operation errors are rethrown; inside one they only set the "error"
			// result code.
			if(!Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION")))
				throw new RTXException(e);
			bean.setResultCode("error");
		}
		

		return bean;

	}
	
	private Object doMath(Map localCtx, Map sessionCtx) throws ArithmeticException, NumberFormatException {
		String newExpr = BeanHelper.asString(localCtx.get((new StringBuffer()).append(getId()).append(".expr").toString()));
		if (StringUtils.isEmpty(newExpr))
			newExpr = defExpr;
		if (newExpr == null)
			return null;
		ExpressionEvaluator evaluator = new ExpressionEvaluator(newExpr);
		String key;
		for (Iterator keyIterator = vars.keySet().iterator(); keyIterator.hasNext();) {
			key = (String)keyIterator.next();
			
			// A single blank value leaves the variable undefined, one value gives a scalar and
			// several give an array.
			String values[] = BeanHelper.asStringArray(localCtx.get(vars.get(key)));
			if (ArrayUtils.isEmpty(values))
				continue;
			if (values.length == 1 && !StringUtils.isBlank(values[0])) {
				if ("decimal".equals(resultType))
					evaluator.addVariable(key, ExpressionEvaluator.parseBigDecimal(values[0]));
				else
					evaluator.addVariable(key, ExpressionEvaluator.parseDouble(values[0]));
				continue;
			}
			if (values.length > 1)
				if ("decimal".equals(resultType))
					evaluator.addVariable(key, ExpressionEvaluator.toBigDecimalArray(values));
				else
					evaluator.addVariable(key, ExpressionEvaluator.toDoubleArray(values));
		}

		// "decimal" returns a BigDecimal. Otherwise a Double is computed, and "boolean" maps any
		// nonzero value to true, while "integer" truncates, so 2.7 becomes 2.
		if ("decimal".equals(resultType))
			return evaluator.getBigDecimalValue();
		Double d = evaluator.getDoubleValue();
		if ("boolean".equals(resultType))
			return d.doubleValue() != 0.0 ? Boolean.TRUE : Boolean.FALSE;
		if ("integer".equals(resultType))
			return new Integer(d.intValue());
		return d;
	}
	
	
	/**
	 * Clears configuration, so the service cannot evaluate again after this call.
	 */
	public void dispose() {
		defExpr = null;
		resultType = null;
		if (vars != null) {
			vars.clear();
			vars = null;
		}		
	}

}
