/*
 * Builds the output bean for a process gateway step. It takes a Hibernate session, reusing the
 * transaction's session or opening one that it must then close. It asks the gateway evaluator for
 * the gateway instance's outgoing connections and publishes their names, their target activity
 * type OIDs and the default next activity type OID. When the descriptor lists GatewayParameter
 * elements, their values are read from the local context and converted to the matching condition
 * parameter types before the evaluation.
 */
package com.cyderex.units.bpm.services;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.handlers.ExecutionContext;
import com.cyderex.units.bpm.core.handlers.GatewayEvaluator;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.Parameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Session;

/**
 * Gateway unit service.
 */
public class GatewayUnitService extends AbstractBPUnitService {

	/**
	 * List of user defined gateway parameters.
	 */
	private List gatewayParameters;
	
	/**
	 * Comparator of name/activityOid pairs.
	 */
	private static final Comparator PAIR_COMPARATOR = new Comparator() {
		// Orders name/value pairs by name, ignoring case. A null name counts as an empty string,
		// so names null, "b" and "A" sort as null, "A", "b".
		public int compare(Object o1, Object o2) {
			String n1 = StringUtils.defaultString((String)((Pair)o1).first);
			String n2 = StringUtils.defaultString((String)((Pair)o2).first);
			return n1.compareToIgnoreCase(n2);
		}
	};
	
	/**
	 * Default constructor.
	 * 
	 * @param id
	 * @param rtx
	 * @param descr
	 * @throws RTXException
	 */
	public GatewayUnitService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);
		// The list is checked for null before use, so an absent list skips parameter extraction
		// entirely.
		gatewayParameters = DescriptorHelper.getChildren(descr, "GatewayParameter", false, this);
	}

	// Inherited
	public Object createUnitBean(Map localContext, Map sessionContext)
			throws RTXException {
		ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
		boolean closeSession = false;
		Session hbSession = null;
		try { 
			// opening Hibernate session
			try { // in-transaction
				hbSession = locateTransactionSession(hbService, localContext);
				// closeSession is true only when this method opened the session itself, so a
				// session owned by a surrounding transaction is never closed here.
				if (hbSession != null) {
					closeSession = false;
				} else { // out-transaction
					hbSession = openSession(hbService, localContext, sessionContext);
					closeSession = true;
				}
				
				// managed process OIDs/UUIDs
				bean.put("managedProcessOids", getManagedProcessOIDs(hbSession, localContext, sessionContext));
				bean.put("managedProcessUUIDs", getManagedProcessUUIDs());
				
				// process gateway
				ExecutionContext exeCtx = new ExecutionContext(localContext, sessionContext, hbSession, this);
				GatewayEvaluator gatewayEvaluator = exeCtx.getGatewayEvaluator();
				String gatewayInstanceOid = getTaskOid(localContext, false);
				Object gatewayInstance = gatewayEvaluator.getActivityInstanceByOid(gatewayInstanceOid, hbSession);
				
				// extract condition parameters specified in the gateway component (if needed)
				Map conditionParameters = null;
				if(gatewayParameters != null) {
					Activity gatewayModel = bpManager.getActivityTypeModel(gatewayEvaluator.getActivityType(gatewayInstance));
					conditionParameters = getGatewayParameters(gatewayModel, localContext);
				}
				
				// evaluate gateway condition parameters and default outcome
				Pair gatewayEval = gatewayEvaluator.evaluate(gatewayInstance, conditionParameters);
	           	// The evaluator returns parallel lists: the name at index i belongs to the target
	           	// at index i of the other list.
	           	List names = (List)gatewayEval.first;
	           	List oids = (List)gatewayEval.second;
	           	// sort output connections
	           	List temp = new ArrayList();
	           	// Pairing each name with its target keeps the two lists aligned while they are
	           	// sorted by name.
	           	for (int i = 0; i < names.size(); i++) {
					temp.add(new Pair(names.get(i), oids.get(i)));
	           	}
	           	Collections.sort(temp, PAIR_COMPARATOR);
	           	names = new ArrayList();
	           	oids = new ArrayList();
	           	for (Iterator iterator = temp.iterator(); iterator.hasNext();) {
					Pair pair = (Pair) iterator.next();
					// The leading "/" is removed only after sorting, so it still affects the
					// order: "/b" sorts before "a" because '/' precedes letters.
					names.add(StringUtils.removeStart((String)pair.first, "/"));
					// Each sorted target is replaced by its activity type OID, which is what the
					// client receives.
					oids.add(gatewayEvaluator.getActivityTypeOid(pair.second));
				}
	           	Object defaultNextActivityType = gatewayEvaluator.getDefaultNextActivityType(gatewayInstance);
	           	String defaultNextActivityTypeOid = null;
	           	// Without a default next activity type, the output key is still set, with a null
	           	// value.
	           	if(defaultNextActivityType != null) {
	           		defaultNextActivityTypeOid = 
	           			BeanHelper.asString(gatewayEvaluator.getActivityTypeOid(defaultNextActivityType));
	           	}
	           	// output
	           	bean.put("conditionNames", names.toArray());
	           	bean.put("nextActivityTypesOids", oids.toArray());
	           	bean.put("defaultNextActivityTypeOid", defaultNextActivityTypeOid);
			} catch (Throwable e) {
				// On failure the session is still committed and closed when owned, then the error
				// goes to the outer handler.
				commitAndClose(hbSession, closeSession);
				throw e;
			}
			commitAndClose(hbSession, closeSession);
		} catch (Throwable e) {
			logError("Unable to execute the process unit service", e);
			// Inside an operation, failure yields a bean built with false instead of an exception;
			// otherwise the error is wrapped in an RTXException.
			if (Boolean.TRUE.equals(localContext
					.get("com.cyderex.rtx.IN_OPERATION"))) {
				bean = new ExtendedOperationUnitBean(false);
			} else {
				throw new RTXException(e);
			}
		}
		return bean;
	}
	
	/**
	 * Returns a map containing the gateway condition parameter values.
	 * 
	 * @param gatewayModel the gateway activity type.
	 * @param localContext the local context.
	 * @return a map containing the condition parameter values.
	 * 
	 * @throws RTXException if an error occurs while retrieving condition parameter values.
	 */
	private Map getGatewayParameters(Activity gatewayModel, Map localContext) throws RTXException {
		
		// fetch all condition parameter models (key=parameter name, value=parameter model object)
		Map paramMap = new HashMap();
		// Condition parameters are indexed by name; if two share a name, the later one wins.
		for(Iterator iterator = gatewayModel.getConditionParameters().iterator(); iterator.hasNext();) {
			Parameter param = (Parameter)iterator.next();
			paramMap.put(param.getName(), param);
		}
		
		// populate parameters to be passed to the condition evaluation
		Map params = new HashMap();
		for (Iterator iterator = gatewayParameters.iterator(); iterator.hasNext();) {
			Element parameter = (Element) iterator.next();
			String id = parameter.valueOf("@id");			
			String name = parameter.valueOf("@name");
			String uuid = parameter.valueOf("@uuid");
			// Values are looked up under the unit id, a dot and the descriptor's parameter id.
			Object value = localContext.get(getId() + "." + id);
			Parameter parModel = null;
            // A non-blank uuid selects the parameter model from the process model; otherwise the
            // model is found by the descriptor's name.
            if(!StringUtils.isBlank(uuid)) {
            	parModel = (Parameter)bpManager.getBPModel().getBPMNode(uuid);
            } else {
            	parModel = (Parameter)paramMap.get(name);
            }
            // Without a model, the raw value is stored under the descriptor's name with no
            // conversion.
            if(parModel != null) {
            	// With a model, the key becomes the model's name, which can differ from the
            	// descriptor's name when the uuid was used.
            	name = parModel.getName();
            	if(value != null && value.getClass().isArray()) {
            		// A single-element array is unwrapped to one typed value. Other arrays,
            		// including empty ones, are converted element by element into a new
            		// object array.
            		if(((Object[])value).length != 1) {
            			Object[] typedValues = new Object[((Object[])value).length];
            			for(int i = 0; i < ((Object[])value).length; i++) {
            				typedValues[i] = getTypedValue(((Object[])value)[i], parModel.getType());
                		}
            			value = typedValues;
            		} else {
            			value = getTypedValue(((Object[])value)[0], parModel.getType());
            		}
            	} else {
            		value = getTypedValue(value, parModel.getType());
                }
            }            
			params.put(name, value);
		}
		if(getLog().isDebugEnabled()) {
			logDebug("Gateway parameters:");
			for(Iterator i = params.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry)i.next();
				// ArrayUtils.toString prints arrays in braces, for example {1,2}, and a null value
				// as an empty string.
				logDebug(new StringBuffer("    ").append(entry.getKey()).append("=").append(ArrayUtils.toString(entry.getValue(), "")).toString());
			}
		}
		return params;		
	}
	
	/**
	 * Converts one value by parameter type. Blob values go through BLOBHelper, booleans through
	 * BPHelper.toBoolean, and any other type is first turned into a string and then converted by
	 * ConvertUtils to the Java type that BPHelper.getJavaType maps the type name to.
	 */
	private Object getTypedValue(Object value, String type) throws RTXException {
		if("blob".equals(type)) {
			value = BLOBHelper.getRTXBLOBData(value, getManager());
		} else if("boolean".equals(type)) {
			value = BPHelper.toBoolean(value);
		} else {
			value = ConvertUtils.convert(BeanHelper.asString(value), BPHelper.getJavaType(type));
		}
		return value;
	}
}
