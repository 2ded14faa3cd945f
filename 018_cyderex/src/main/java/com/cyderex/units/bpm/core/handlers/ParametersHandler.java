/*
 * Keeps process-instance parameter values as versioned ParameterInstance records. Each value is
 * stored as one string, with multiple values joined by VALUE_SEPARATOR, and is decoded by the
 * parameter's declared type when read. A write flags the current record as not current, saves a
 * new current one, and for business-object parameters deletes objects whose keys have dropped out
 * of the stored list. Business-object parameters hold entity keys: the read methods resolve these
 * through HQL built by BOQueryComposer. setBOPropertiesValues loads or creates the entities, fills
 * their properties including blob storage, saves them and writes the resulting key list back
 * through setParameterValue. Queries and saves here go through executionCtx.hbSession.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.FileTransaction;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.QueryHelper;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.ProcessParameters;
import com.cyderex.units.bpm.model.BusinessObject;
import com.cyderex.units.bpm.model.Parameter;
import com.cyderex.units.bpm.model.Process;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;

/**
 * Works on parameters of the process that owns a given process instance, resolved through BPHelper
 * methods and the process model from bpManager.
 */
public class ParametersHandler extends BPHelper{

	public final static String NULL_VALUE="N/D";
	/**
	 * Joins several values into one stored string and splits them again on read; a string that
	 * already contains it is treated as already encoded.
	 */
	public final static String VALUE_SEPARATOR = "_$$_";
	
	/**
	 * Supplies the Hibernate session, the local context used for file transactions and the
	 * disposer that deletes business objects.
	 */
	private final ExecutionContext executionCtx;
	
	/**
	 * Hands the execution context's service to BPHelper, so the ms, bpManager, rtx and log used
	 * below come from that service.
	 */
	protected ParametersHandler(ExecutionContext executionCtx) throws RTXException {
		super(executionCtx.service);
		this.executionCtx = executionCtx; 
	}

	/**
	 * A null collection does nothing. Names with no parameter model in the process are skipped
	 * without error. Each remaining name is written on its own through setParameterValue, so each
	 * one may create its own new record.
	 */
	public void setParametersValues(Object processInstance, ProcessParameters parameters, Object activityInstance) throws RTXException{
		if(parameters==null) return;
		Object process = getProcessByProcessInstance(processInstance);
		Process processModel = bpManager.getProcessModel(process);
		Iterator iterator = parameters.iterator();
		while(iterator.hasNext()){
			String name = (String)iterator.next();
			Parameter parameter = processModel.getParameterModel(name);
			if(parameter==null) continue;
			
			setParameterValue(processInstance, parameter,
					parameters.get(name),
				   activityInstance);
		}		
	}

	/**
	 * The earlier value is not overwritten: it is kept as a non-current record and a new current
	 * record is added, linked to the parameter type, the process instance and, when given, the
	 * activity instance.
	 */
	public void setParameterValue(Object processInstance, Parameter parameter, Object value, Object activityInstance) throws RTXException{
		String parameterName = parameter.getName();
		try {
			// Collects the LOB persisters that setTextAttributeValue registers, so their
			// postUpdateField can run once the new row has been flushed.
			Set clobPersisterSet = new HashSet();
			if(log.isDebugEnabled()) log.debug(new StringBuffer("Setting parameter: '").append(parameterName).append("' = ").append(ArrayUtils.toString(value, "")).toString());

			Object process = getProcessByProcessInstance(processInstance);
			Query query = bpManager.getParameterTypeQuery(executionCtx.hbSession, parameterName, getProcessOid(process));
			Object parameterType = firstResult(query);
			// A missing parameter type ends up wrapped in the RTXException thrown by the outer
			// catch.
			if(parameterType==null) throw new Exception(new StringBuffer("Unable to locate output parameter named '").append(parameterName).append("' for the process '").append(processInstance).append("'").toString());
			
			// Normalises the value to its stored string form first, so the equality check below
			// compares like with like.
			value = computeValueToSave(value, parameter.getType());
			
			Object parameterTypeOid = getAttributeValue(parameterType, "parameterTypeOid");
			Object processInstanceOid = getProcessInstanceOid(processInstance);

			query = bpManager.getCurrentParameterInstanceQuery(executionCtx.hbSession, parameterTypeOid, processInstanceOid);
			Object parameterInstance = firstResult(query);

			// An unchanged value returns early: no new record is written and no business objects
			// are deleted. With no current record, even a null value produces a new record.
			if(parameterInstance!=null && ObjectUtils.equals(value, getAttributeValue(parameterInstance, "parameterInstanceValue"))) return;
			
			Object previousBOOids = null;
			// The previous BO key list is captured before the old record is flagged, because it
			// drives the deletions below.
			if(parameterInstance!=null){
				if (parameter.isBO()) {
					previousBOOids = getAttributeValue(parameterInstance, "parameterInstanceValue");
				}
				setAttributeValue(parameterInstance, "parameterInstanceCurrent", Boolean.FALSE);
				executionCtx.hbSession.update(parameterInstance);
			}

			Class clazz = ms.getEntityClass("ParameterInstance");
			parameterInstance = BeanHelper.newInstance(clazz, service);

			setAttributeValue(parameterInstance, "parameterInstanceCurrent", Boolean.TRUE);
			setAttributeValue(parameterInstance, "parameterInstanceTimestamp", now());
			// When the model declares the value column as text, it is written through a persister
			// that is finished only after the flush.
			if("text".equals(ms.getAttributeProperty("parameterInstanceValue","type"))){
				setTextAttributeValue(parameterInstance, "parameterInstanceValue", value,clobPersisterSet);
			}else{
				setAttributeValue(parameterInstance, "parameterInstanceValue", value);
			}
			connect(parameterInstance, parameterType, "parameterInstance2ParameterType");
			connect(parameterInstance, processInstance, "parameterInstance2ProcessInstance");
			if(activityInstance!=null) connect(parameterInstance, activityInstance, "parameterInstance2ActivityInstance");

			executionCtx.hbSession.save(parameterInstance);
			// Flushes before postUpdateField so the row the persisters update already exists.
			executionCtx.hbSession.flush();
			Iterator iter=clobPersisterSet.iterator();
			while(iter.hasNext()){
				((RTXLobPersister)iter.next()).postUpdateField(executionCtx.hbSession,service);
			}

			if(log.isDebugEnabled()) log.debug(new StringBuffer("Parameter set: '").append(parameterName).append("' = ").append(value).toString());
			
			// Deletes only the objects that were in the old list and not in the new one. Example:
			// previous "1_$$_2_$$_3" and new "2_$$_4" gives {1, 3}. A null new value deletes every
			// previous object.
			if(previousBOOids!=null && parameter.isBO()){
				Set oidsToDelete=new HashSet();
				String temp[] = StringUtils.splitByWholeSeparator(BeanHelper.asString(previousBOOids), VALUE_SEPARATOR);
				if(temp!=null){
					oidsToDelete.addAll(Arrays.asList(temp));
				}
					
				if(value!=null){
					String temp2[] = StringUtils.splitByWholeSeparator(BeanHelper.asString(value), VALUE_SEPARATOR);
					oidsToDelete.removeAll(Arrays.asList(temp2));
				}

				if (!oidsToDelete.isEmpty()) {
					Iterator iterator = oidsToDelete.iterator();
					while(iterator.hasNext()){
						String boOid = (String)iterator.next();
						try{
							Object bo=loadBOInstance(parameter.getBusinessObject(), boOid);
							// Keys that no longer load anything are skipped; existing objects are
							// removed through the context's disposer.
							if(bo!=null) executionCtx.getProcessObjectsDisposer().deleteObject(parameter.getBusinessObject().entityId, bo);
						}catch(Throwable e){
							throw new RTXException(new StringBuffer("Unable to delete business object '").append(clazz).append("[boOID:").append(boOid).append("]").append("'").toString(), e);
						}
					}
				}
			}
			
		} catch (Throwable e) {
			// Every failure, including an RTXException raised inside, is wrapped again with the
			// parameter name and value.
			throw new RTXException(new StringBuffer("Unable to set parameter '").append(parameterName).append("' value: ").append(value).toString(), e);
		}
	}

	/**
	 * Returns the value as one separator-joined string, or null when there is nothing to store. A
	 * string that already contains the separator is returned unchanged, without blob writing or
	 * boolean conversion.
	 */
	private String computeValueToSave(Object value, String type) throws RTXException {
		if(value instanceof String && (((String)value).indexOf(VALUE_SEPARATOR)>-1)){
			return (String)value;
		}
		
		Object[] objects = BeanHelper.asObjectArray(value);
		if(ArrayUtils.isEmpty(objects)) return null;

		List temp=new ArrayList();
		for(int i=0;i<objects.length;i++){
			// Flattens nested arrays one level. Example: {"a", {"b","c"}} becomes {"a","b","c"}.
			if(objects[i]!=null && objects[i].getClass().isArray()){
				temp.addAll(Arrays.asList((Object[])objects[i]));
			}else{
				temp.add(objects[i]);
			}
		}
		objects=temp.toArray();

		// For blob parameters, data already in a file is stored by its reference string. Other
		// data is written to a new file from getNewFile and stored as the reference rebuilt from
		// that file's relative path. Empty blob entries keep their original element.
		if("blob".equals(type)){
			RTXBLOBData blobData = null;
			RTXBLOBService blobService = rtx.getBLOBService();
			for(int i=0;i<objects.length;i++){
				blobData = BLOBHelper.getRTXBLOBData(objects[i], rtx);
				if(BLOBHelper.isEmpty(blobData)) continue;
				
				if(blobData.fileExists()){
					objects[i] = blobData.toString();
				}else{
					// Attaches the local context so the write takes part in it.
					blobData.setTransaction(executionCtx.localCtx);
					File targetFile = getNewFile(blobData.getName());
					blobService.writeBLOB(blobData, targetFile );
					String path = blobService.getRelativePath(targetFile);
					objects[i] = BeanHelper.asString( (Object)BLOBHelper.getRTXBLOBData(path, rtx) );
				}
			}
		}else if("boolean".equals(type)){
			for(int i=0;i<objects.length;i++){
				objects[i]=BeanHelper.asString(toBoolean(objects[i]));
			}
		}
		// Example: {Boolean.TRUE, Boolean.FALSE} is stored as "true_$$_false". A single value is
		// stored with no separator.
		return StringUtils.join(BeanHelper.asStringArray(objects),VALUE_SEPARATOR);
	}

	/**
	 * Null arguments throw InvalidParameterException before the try, so they are not wrapped. A
	 * missing parameter type or missing current record returns null. Other failures become an
	 * RTXException.
	 */
	public Object getParameterValue(Object processInstance, Parameter parameter) throws RTXException{
		if(processInstance==null) throw new InvalidParameterException("Invalid 'processInstance' null value");
		if(parameter==null) throw new InvalidParameterException("Invalid 'parameter' null value");
		
		try {

			log.debug(new StringBuffer("Reading parameter: ").append(parameter).toString());

			Object value = null;
			
			Object processOid = getProcessOid(getProcessByProcessInstance(processInstance)); 
			Object parameterType = firstResult( bpManager.getParameterTypeQuery(executionCtx.hbSession, parameter.getName(), processOid) );
			if(parameterType==null) return null;

			Object parameterTypeOid = getAttributeValue(parameterType, "parameterTypeOid");
			Object processInstanceOid = getProcessInstanceOid(processInstance);

			Query query = bpManager.getCurrentParameterInstanceQuery(executionCtx.hbSession, parameterTypeOid, processInstanceOid);
			Object parameterInstance = firstResult(query);
			if(parameterInstance==null) return null;
			
			
			String tempVal = BeanHelper.asString(getAttributeValue(parameterInstance, "parameterInstanceValue"));
			value = convertValue(tempVal, parameter.getType());
			// convertValue collapses a single stored value to a scalar, so this wraps it back into
			// an array for parameters with the multiple edit policy.
			if(parameter.multipleEditPolicy()){
				value=BeanHelper.asObjectArray(value);
			}

			if(log.isDebugEnabled()) log.debug(new StringBuffer("Read parameter: ").append(parameter.getName()).append(" = ").append(ArrayUtils.toString(value, "")).toString());

			return value;

		} catch (Throwable e) {
			throw new RTXException(new StringBuffer("Unable to get value of the parameter '").append(parameter.getName()).append("'").toString(), e);
		}
	}

	/**
	 * Blank text returns null. Text containing the separator is split and each piece converted.
	 * Example: "1_$$_2" for an integer type gives {1, 2}. A split that yields a single piece
	 * returns that piece alone.
	 */
	private Object convertValue(String value, String type) {
		if(StringUtils.isBlank(value)) return null;
		
		if(value.indexOf(VALUE_SEPARATOR)!=-1){
			String[] values=StringUtils.splitByWholeSeparator(value,VALUE_SEPARATOR);
			if(values==null) return null;
			Object[] result = new Object[values.length];
			for(int i=0;i<values.length;i++){
				result[i]=_convertValue(values[i],type);
			}
			if(result.length==1) return result[0];
			return result;
			
		}else{
			return _convertValue(value,type);
		}
	}

	/**
	 * Converts one piece by type. Blob gives RTXBLOBData, boolean goes through toBoolean, and any
	 * other type goes through ConvertUtils to the Java type from getJavaType. On any exception the
	 * input is returned as it was, so a bad number comes back as its text rather than failing.
	 */
	private Object _convertValue(Object value, String type) {
		try{
			if("blob".equals(type)){
				return BLOBHelper.getRTXBLOBData(value, rtx);
			}else if("boolean".equals(type)){
				return toBoolean(value);
			}else{
				return ConvertUtils.convert(BeanHelper.asString(value), getJavaType(type));
			}
		}catch(Exception e){
			return value;
		}
	}

	/**
	 * Reads all stored values of the instance in one query whose rows hold the name first and the
	 * stored value second. Names known to the process model are decoded by type. Unknown names are
	 * kept as the raw stored value.
	 */
	public ProcessParameters getProcessParameters(Object processInstance) throws RTXException {
		if(processInstance==null) throw new InvalidParameterException("Invalid 'processInstance' null value");

		ProcessParameters parameters = ProcessParameters.createNew();

		Object process = getProcessByProcessInstance(processInstance);
		Process processModel = bpManager.getProcessModel(process);
		Query query = bpManager.getProcessInstanceParametersQuery(executionCtx.hbSession, getProcessInstanceOid(processInstance));
		Iterator iterator = query.iterate();
		String tempVal=null;
		while(iterator.hasNext()){
			Object row[] = BeanHelper.asObjectArray(iterator.next());
			String name = BeanHelper.asString(row[0]);
			Parameter parameterModel = processModel.getParameterModel(name);
			if(parameterModel!=null){
				tempVal=BeanHelper.asString(row[1]);
				parameters.set(name,convertValue(tempVal,parameterModel.getType()));
			}else{
				parameters.set(name,row[1]);
			}
		}

		if (log.isDebugEnabled()) {
			iterator = parameters.iterator();
			while(iterator.hasNext()){
				String parameter = (String)iterator.next();
				log.debug(new StringBuffer("Read parameter: ").append(parameter).append(" = ").append(ArrayUtils.toString(parameters.get(parameter), "")).toString());
			}
		}

		return parameters;
	}

	/**
	 * An unknown parameter name gives an empty list instead of an error; otherwise the model's
	 * case values are returned.
	 */
	public List getCaseValues(Object processInstance, String parameterName) throws RTXException{
		Object process = getProcessByProcessInstance(processInstance);
		Process processModel = bpManager.getProcessModel(process);
		Parameter parameterModel = processModel.getParameterModel(parameterName);
		if(parameterModel==null) return ListUtils.EMPTY_LIST;
		
		return parameterModel.getCaseValues();
	}

	/**
	 * Same as the two-argument form, but asks the model for the case values of one business-object
	 * property.
	 */
	public List getCaseValues(Object processInstance, String parameterName, String boPropertyUUID) throws RTXException{
		Object process = getProcessByProcessInstance(processInstance);
		Process processModel = bpManager.getProcessModel(process);
		Parameter parameterModel = processModel.getParameterModel(parameterName);
		if(parameterModel==null) return ListUtils.EMPTY_LIST;
		
		return parameterModel.getCaseValues(boPropertyUUID);
	}

	/**
	 * Reserves a unique file under the upload directory's "parameter" folder. Only the part after
	 * the last "/" of the name is kept.
	 */
	private File getNewFile(String name) throws RTXException {
		File uploadDir=new File(rtx.getUploadDirectory());
		if(StringUtils.contains(name, "/")) name=StringUtils.substringAfterLast(name,"/");
		File uploadFolder=new File(uploadDir,"parameter");
		uploadFolder.mkdirs();
		
		File file = null;
		
		try {
			int subDirIndex=1;
			File subDir = new File(uploadFolder, String.valueOf(subDirIndex));
			subDir.mkdir();
			file = new File(subDir, name);
    		// createNewFile succeeds only when the file did not already exist, which reserves the
    		// name. Example: if parameter/1/report.pdf exists, the loop tries
    		// parameter/2/report.pdf, and so on.
    		boolean correct = subDir.isDirectory() && file.createNewFile();
    		if(!correct){
	    		while(!correct){
	    			subDirIndex++;
	    			subDir = new File(uploadFolder, String.valueOf(subDirIndex));
	    			subDir.mkdir();
	    			file = new File(subDir, name);
	    			correct = subDir.isDirectory() && file.createNewFile();
	    		}
			}
    		return file;
    } catch (Throwable t) {
        throw new RTXException("An exception occurred creating a new file", t);
    }
	}

	/**
	 * Loads the entities whose keys are stored in the parameter, or returns null when none are
	 * stored. The result follows the query's order, not the stored key order.
	 */
	public Object[] getBusinessObjects(Object processInstance, Parameter boParameter) throws RTXException{
		if(processInstance==null) throw new InvalidParameterException("Invalid 'processInstance' null value");
		if(boParameter==null) throw new InvalidParameterException("Invalid 'boParameter' null value");
		// The parameter must reference a business object, and its mapping must be valid, before
		// the entity and key field names are resolved.
		if(boParameter.getBusinessObject()==null) throw new InvalidParameterException(new StringBuffer("The parameter '").append(boParameter).append("' does not reference any business object").toString());
		
		Object[] oids=BeanHelper.asObjectArray(getParameterValue(processInstance, boParameter));
		if(ArrayUtils.isEmpty(oids)) return null;
		
		BusinessObject bo = boParameter.getBusinessObject();
		bo.assertMappingIsValid();
		String entityName=getEntityClassName(bo.entityId);
		String oidAttrName = getAttributeFieldName(bo.keyAttributeId);

		Query query = executionCtx.hbSession.createQuery(new StringBuffer("from ").append(entityName).append(" _ent where _ent.").append(oidAttrName).append(" in(:oids)").toString());
		query.setParameterList("oids",oids);
		
		Object[] boBeans=query.list().toArray();
		for(int i=0;i<boBeans.length;i++){
			// Evicts each bean from the session, so changes the caller makes to the returned
			// objects are not flushed by Hibernate. Blob data is then filled in on the detached
			// bean.
			executionCtx.hbSession.evict(boBeans[i]);
			BeanHelper.updateBLOBData(bo.entityId,boBeans[i],service);
		}
		return boBeans;
	}

	/**
	 * Returns one entry per requested property UUID, in the same order, or null when the parameter
	 * holds no keys. Each UUID must resolve to a property with a valid mapping.
	 */
	public List getBOPropertiesValues(Object processInstance, Parameter boParameter, List propUUIDs) throws RTXException{
		if(processInstance==null) throw new InvalidParameterException("Invalid 'processInstance' null value");
		if(boParameter==null) throw new InvalidParameterException("Invalid 'boParameter' null value");
		if(boParameter.getBusinessObject()==null) throw new InvalidParameterException(new StringBuffer("The parameter '").append(boParameter).append("' does not reference any business object").toString());
		if(propUUIDs==null) throw new InvalidParameterException("Invalid 'propUUIDs' null value");
		Object[] oids=BeanHelper.asObjectArray(getParameterValue(processInstance, boParameter));
		if(ArrayUtils.isEmpty(oids)) return null;
		
		BusinessObject bo = boParameter.getBusinessObject();
		bo.assertMappingIsValid();
		
		BusinessObject.Property[] boProperties = new BusinessObject.Property[propUUIDs.size()];
		for(int i=0;i<propUUIDs.size();i++){
			boProperties[i] = bo.getProperty((String) propUUIDs.get(i));
			boProperties[i].assertMappingIsValid();
		}
		
		// The generated select lists the requested columns and then the key column, which is why
		// each row's last element is read as the key.
		Query query = executionCtx.hbSession.createQuery(computeHQLBusinessObjectQuery(bo, boProperties));
		query.setParameterList("oids",oids);
		List result = new ArrayList();
		
		// With multiple edit policy the rows are gathered column by column. Example: rows ("A", 1)
		// and ("B", 2) for one property give a result holding the single array {"A", "B"}. Blob
		// columns become RTXBLOBData looked up with the row's key.
		if(boParameter.multipleEditPolicy()){
			List[] temp=new List[propUUIDs.size()];
			for(int i=0;i<temp.length;i++) temp[i]=new ArrayList();
			
			Iterator iterator = QueryHelper.iterate(query);
			while(iterator.hasNext()){
				Object[] row = BeanHelper.asObjectArray(iterator.next());
				Object oid=row[row.length-1];
				
				for(int i=0;i<row.length-1;i++){
					if("blob".equals(boProperties[i].attributeType)){
						temp[i].add(getBLOBData(boProperties[i].attributeId, oid, row[i]));
					}else{
						temp[i].add(row[i]);
					}
				}
			}
			
			for(int i=0;i<temp.length;i++){
				result.add(temp[i].toArray());
			}
			return result;
			
		}else{
			// Otherwise only the first row is used. With no row, the result still has one null for
			// each property.
			Object row[] = BeanHelper.asObjectArray( firstResult(query) );
			if(ArrayUtils.isEmpty(row)){
				for(int i=0;i<propUUIDs.size();i++) result.add(null);
				return result;
			}
			
			Object oid=row[row.length-1];
			for(int i=0;i<row.length-1;i++){
				if("blob".equals(boProperties[i].attributeType)){
					result.add(getBLOBData(boProperties[i].attributeId, oid, row[i]));
				}else{
					// Multiple-selection properties come back split into a String array.
					if(boProperties[i].multipleSelection){
						result.add(StringUtils.splitByWholeSeparator(BeanHelper.asString(row[i]),VALUE_SEPARATOR));
					}else{
						result.add(row[i]);
					}
				}
			}
			return result;
		}

	}

	/**
	 * Single-property read. Each row holds the value first and the key second. With firstResult
	 * set, at most one row is fetched. No rows gives null.
	 */
	public Object getBOPropertyValue(Object processInstance, Parameter boParameter, BusinessObject.Property boProperty, boolean firstResult) throws RTXException{
		if(processInstance==null) throw new InvalidParameterException("Invalid 'processInstance' null value");
		if(boParameter==null) throw new InvalidParameterException("Invalid 'boParameter' null value");
		if(boParameter.getBusinessObject()==null) throw new InvalidParameterException(new StringBuffer("The parameter '").append(boParameter).append("' does not reference any business object").toString());
		if(boProperty==null) throw new InvalidParameterException("Invalid 'boProperty' null value");
		Object[] oids=BeanHelper.asObjectArray(getParameterValue(processInstance, boParameter));
		if(ArrayUtils.isEmpty(oids)) return null;
		
		BusinessObject bo = boParameter.getBusinessObject();
		bo.assertMappingIsValid();
		boProperty.assertMappingIsValid();
		
		Query query = executionCtx.hbSession.createQuery(computeHQLBusinessObjectQuery(bo, new BusinessObject.Property[]{boProperty} ));
		query.setParameterList("oids",oids);
		if(firstResult) query.setMaxResults(1);
		
		List result = new ArrayList();
		Iterator iterator=query.iterate();
		while(iterator.hasNext()){
			Object[] row = BeanHelper.asObjectArray( iterator.next() );
			if("blob".equals(boProperty.attributeType)){
				result.add(getBLOBData(boProperty.attributeId, row[1], row[0]));
			}else{
				result.add(row[0]);
			}
		}
		
		if(result.isEmpty()) return null;
		
		// With multiple edit policy all values come back as an array. Otherwise the first value is
		// returned, split into a String array for multiple-selection properties.
		if(boParameter.multipleEditPolicy()){
			return result.toArray();
		}else{
			if(boProperty.multipleSelection){
				return StringUtils.splitByWholeSeparator(BeanHelper.asString(result.get(0)),VALUE_SEPARATOR);
			}else{
				return result.get(0);
			}
		}
	}
	
	/**
	 * Writes property values onto the entities named by oids, creating any that are missing. It
	 * then stores the saved entities' keys as the parameter value. Because setParameterValue
	 * deletes objects that drop out of that key list, keys left out of oids are removed.
	 */
	public void setBOPropertiesValues(Object processInstance, Parameter boParameter, String[] oids, List propUUIDs, List propertyValues, Object activityInstance) throws RTXException{
		if(processInstance==null) throw new InvalidParameterException("Invalid 'processInstance' null value");
		if(boParameter==null) throw new InvalidParameterException("Invalid 'boParameter' null value");
		if(boParameter.getBusinessObject()==null) throw new InvalidParameterException(new StringBuffer("The parameter '").append(boParameter).append("' does not reference any business object").toString());
		
		boolean multipleEditPolicy = boParameter.multipleEditPolicy();

		// A null list counts as size -1, so both lists null passes while exactly one null fails.
		int s1 = propUUIDs!=null?propUUIDs.size():-1;
		int s2 = propertyValues!=null?propertyValues.size():-1;

		if(s1!=s2) throw new RTXException(new StringBuffer("Invalid method parameters size uuids:").append(s1).append("  propertyValues:").append(s2).toString());

		BusinessObject bo = boParameter.getBusinessObject();
		bo.assertMappingIsValid();
		Class clazz = ms.getEntityClass(bo.entityId);
		List boInstances = new ArrayList();
		
		if(oids!=null){
			for(int i=0;i<oids.length;i++){
				if(oids[i]!=null){
					// Each non-null key is converted to the key attribute's type before loading. A
					// key that matches nothing is replaced by a new instance, which does not get
					// the given key here.
					Object oid = getTypedValue(oids[i], bo.keyAttributeId);
					Object boInstance = loadBOInstance(bo, oid);
					if(boInstance==null) boInstance = BeanHelper.newInstance(clazz, bpManager);
					boInstances.add(boInstance);
				}
			}
		}
		
		// With multiple edit policy, the number of instances grows to the larger of the oid count
		// and the longest value array. Example: one oid with value arrays of lengths 3 and 2 gives
		// size 3, so two new instances are added.
		if(multipleEditPolicy){
			int size=oids!=null?oids.length:0;

			Iterator i = propertyValues!=null?propertyValues.iterator():Collections.EMPTY_LIST.iterator();
			while(i.hasNext()){
				Object value[]=BeanHelper.asObjectArray(i.next());
				size=Math.max(size,value!=null?value.length:0);
			}
			
			size-=boInstances.size();
			for(int j=0;j<size;j++){
				boInstances.add(BeanHelper.newInstance(clazz, bpManager));
			}
		}else{
			// Without multiple edit policy, and with no keys given, a single new instance receives
			// the values.
			if(boInstances.isEmpty()){
				boInstances.add(BeanHelper.newInstance(clazz, bpManager));
			}
		}
		
		FileTransaction ft = null;
		// A file transaction is used only when the local context is flagged as in a transaction,
		// and is created when none is stored yet. File writes, backups and removals are then
		// recorded in it.
		if(Boolean.TRUE.equals(executionCtx.localCtx.get("com.cyderex.rtx.IN_TRANSACTION"))){
			ft = BLOBHelper.locateFileTransaction(executionCtx.localCtx);
			if (ft==null) {
				BLOBHelper.createAndStoreFileTransaction(executionCtx.localCtx, rtx);
				ft = BLOBHelper.locateFileTransaction(executionCtx.localCtx);
			}
		}

		Set lobPersisterSet=new HashSet();

		// Loops over the value list, whose size matched the UUID list above. A null value entry
		// skips that property for every instance.
		if(propUUIDs!=null && !propUUIDs.isEmpty()){
			for(int i=0;i<propertyValues.size();i++){
				String uuid=(String)propUUIDs.get(i);
				BusinessObject.Property property = bo.getProperty(uuid);
				property.assertMappingIsValid();
				String attrId = property.attributeId;
				String type=ms.getAttributeProperty(attrId, "type");

				Object values[] = BeanHelper.asObjectArray( propertyValues.get(i) );
				if(values==null) continue;
				
				for(int e=0;e<boInstances.size();e++){
					Object boBean = boInstances.get(e);
					// A multiple-selection property without multiple edit policy gets all its
					// values joined into one string, and that string is set on every instance. A
					// joined result equal to "$$NULL$$" clears the attribute.
					if(!multipleEditPolicy && property.multipleSelection && values.length>0){
						Object value = StringUtils.join(BeanHelper.asStringArray(values), VALUE_SEPARATOR);
						if("$$NULL$$".equals(value)) value=null;
						if("text".equals(type)){
							value=value!=null?value.toString():null;
							setTextAttributeValue( boInstances.get(e), attrId, value, lobPersisterSet);
						}else{
							setAttributeValue( boInstances.get(e), attrId, getTypedValue(value, attrId) );
						}
					}else{
						// A single value is applied to every instance; otherwise instance e takes
						// the e-th value. Example: values {"x","y"} over three instances set x and
						// y and leave the third unchanged, because a null value skips it. The
						// "$$NULL$$" marker clears the attribute.
						Object value = values.length==1?values[0]:(e<values.length?values[e]:null);
						if(value==null) continue;
						if(value.equals("$$NULL$$")) value=null;
					
						if("blob".equals(type)){
							RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(value, rtx );
							if(blobData!=null){
								blobData.setTransaction(executionCtx.localCtx);
								
								String storageType = ms.getAttributeProperty(attrId, "storageType");
								String refFieldName = ms.getBLOBRefFieldName(attrId);
								// The old reference is read before any change, so the delete
								// policy below can compare it with the new one.
								String oldPath = (String)BeanHelper.getBeanProperty(boBean, refFieldName,service);

								// Database storage keeps the name in the reference field and the
								// bytes in the binary field. The bytes are written through a
								// persister that is finished after the flush. An empty blob clears
								// both fields.
								if("database".equals(storageType)){
									String binaryFieldName = ms.getBLOBBinaryFieldName(attrId);
									RTXLobPersister blobPersister=bpManager.getHibernateService().createBlobPersister();
									lobPersisterSet.add(blobPersister);
									if(BLOBHelper.isEmpty(blobData)){
										BeanHelper.setBeanProperty(boBean, refFieldName, null, service); 
										blobPersister.updateField(boBean, binaryFieldName, null, service);
									}else{
										BeanHelper.setBeanProperty(boBean, refFieldName, blobData.getName(), service);
										blobPersister.updateField(boInstances.get(e), binaryFieldName, blobData, service);
									}
								}else{
									// File storage writes non-empty data to a new file and stores
									// its relative path; an empty blob clears the reference. Under
									// the overwrite update policy the target is backed up in the
									// transaction first, and the added path is recorded there.
									RTXBLOBService blobService = rtx.getBLOBService();
									if(!BLOBHelper.isEmpty(blobData)){
										File targetFile = blobService.getNewFile(blobData.getName(), attrId);
										if(ft!=null && "overwrite".equals(ms.getAttributeProperty(attrId, "updatePolicy"))){
											ft.backupFile(targetFile);
										}
										blobService.writeBLOB(blobData, targetFile );
										String path = blobService.getRelativePath(targetFile);
										BeanHelper.setBeanProperty(boBean,refFieldName,path,service);
											 
										if(ft!=null) ft.addAddedFile(path);
									}else{
										BeanHelper.setBeanProperty(boBean, refFieldName, null, service);
									}
									
									// Under the delete policy the old file goes when the reference
									// changed. Inside a transaction its removal is queued; without
									// one, an existing file is deleted at once.
									if("delete".equals(ms.getAttributeProperty(attrId, "deletePolicy"))){
										String path = BeanHelper.asString(BeanHelper.getBeanProperty(boBean, refFieldName, service));
										if(!StringUtils.isBlank(oldPath) && !oldPath.equals(path)){
										    File file = blobService.getFile(oldPath);
										    if (ft != null) {
										      ft.addFileToRemove(oldPath);
										    } else if(file!=null && file.exists()){
										      file.delete();
										    }
										}
									}
								}
							}
							
						}else if("boolean".equals(type)){
							setAttributeValue( boInstances.get(e), attrId, toBoolean(value) );
						}else if("text".equals(type)){
							// Text values are stored as strings through the LOB persister set,
							// like text parameter values.
							value=value!=null?value.toString():null;
							setTextAttributeValue( boInstances.get(e), attrId, value, lobPersisterSet);
						}else{
							setAttributeValue( boInstances.get(e), attrId, getTypedValue(value, attrId) );
						}
					}
				}
			}
		}
		
		// Keys are read after saveOrUpdate, which is when Hibernate assigns any generated
		// identifier, so new instances contribute their keys too.
		List newOids = new ArrayList();
		Iterator iterator = boInstances.iterator();
		while(iterator.hasNext()){
			Object boObject=iterator.next();
			executionCtx.hbSession.saveOrUpdate(boObject);
			newOids.add(getAttributeValue(boObject, bo.keyAttributeId));
		}
		// Flushes before the persisters' postUpdateField so the rows they write LOB content into
		// exist.
		executionCtx.hbSession.flush();

		Iterator iter=lobPersisterSet.iterator();
		while(iter.hasNext()){
			((RTXLobPersister)iter.next()).postUpdateField(executionCtx.hbSession,service);
		}

		setParameterValue(processInstance, boParameter, newOids.toArray(), activityInstance);
	}

	/**
	 * Loads one entity by its key converted to the key attribute's type, returning the first match
	 * or null.
	 */
	private Object loadBOInstance(BusinessObject bo, Object oid) throws RTXException{
		oid = getTypedValue(oid, bo.keyAttributeId);
		StringBuffer buf = new StringBuffer("from ");
		buf.append(new StringBuffer(String.valueOf(bo.entityClassName)).append(" _e where _e.").toString());
		buf.append(bo.keyAttributeFieldName);
		buf.append(" = :oid)");
		Query query = executionCtx.hbSession.createQuery(buf.toString());
		query.setParameter("oid",oid);
		return firstResult(query);
	}	

	/**
	 * Database-stored blobs are looked up with the reference plus a key map holding the entity's
	 * first key attribute and the row key. File-stored blobs need only the reference. Empty data
	 * gives null.
	 */
	private RTXBLOBData getBLOBData(String attributeId, Object oid, Object blobRef) throws RTXException {
		RTXBLOBData blobData = null;
		if("database".equals(ms.getAttributeProperty(attributeId,"storageType"))){
			String keyAttributeId = (String)ms.getKeyAttributeIds(ms.getEntityId(attributeId)).get(0);
			Map keyValues = new HashMap();
			keyValues.put(keyAttributeId, oid);
			blobData = BLOBHelper.getRTXBLOBData(BeanHelper.asString(blobRef), attributeId, keyValues, rtx);
		}else{
			blobData = BLOBHelper.getRTXBLOBData(BeanHelper.asString(blobRef), rtx);
		}		
		if(BLOBHelper.isEmpty(blobData)) return null;
		return blobData;
	}

	/**
	 * Builds one path per property, "entityId.attributeId" or "entityId.importPath" when the
	 * attribute is imported, and then the key path. The key must stay last because callers read
	 * the last column as the key.
	 */
	private String computeHQLBusinessObjectQuery(BusinessObject bo, BusinessObject.Property[] boProperties) throws RTXException{		
		List selectAttributes = new ArrayList();
		for(int i=0;i<boProperties.length;i++){
			BusinessObject.Property boProperty = boProperties[i];
			String attrId = boProperty.attributeId;
			String importPath=ms.getAttributeProperty(attrId, "importPath");
			if(StringUtils.isBlank(importPath)){
				selectAttributes.add(new StringBuffer(String.valueOf(bo.entityId)).append(".").append(attrId).toString());
			}else{
				selectAttributes.add(new StringBuffer(String.valueOf(bo.entityId)).append(".").append(importPath).toString());
			}
		}
		
		//add key attribute
		selectAttributes.add(new StringBuffer(String.valueOf(bo.entityId)).append(".").append(bo.keyAttributeId).toString());
		
		BOQueryComposer queryComposer = new BOQueryComposer(selectAttributes, new StringBuffer(String.valueOf(bo.entityId)).append(".").append(bo.keyAttributeId).toString(), ms);
		return queryComposer.computeQuery();
	}
	
	
	/**
	 * Turns dotted attribute paths into an HQL select, from and where. computeQuery fills aliases
	 * and derivedAttributes first, and the three clause builders read them, so those builders
	 * depend on it running beforehand. Example: paths "E.a", "E.r1.b" and "E.k" get _al1 for "E"
	 * and _al2 for "E.r1".
	 */
	private static class BOQueryComposer {

		private static final String ALIAS_PREFIX = "_al";
		
		private final List attributes;
		private final String oidAttr;
		private final ModelService ms;
		private final Map aliases;
		private final Set derivedAttributes;
		private int aliasIndex=0;
		
		BOQueryComposer(List attributes, String oidAttr, ModelService ms){
			this.attributes = attributes;
			this.oidAttr = oidAttr;
			this.ms = ms;
			aliases=new HashMap();
			derivedAttributes = new HashSet();
		}
		
		public String computeQuery(){
			Iterator iterator = attributes.iterator();
			while(iterator.hasNext()){
				String attrId = (String)iterator.next();

				// Registers an alias for every prefix of the path, shortest first, reusing one
				// already assigned. So "E.r1.b" registers "E" and then "E.r1".
				String chain[] = StringUtils.split(StringUtils.substringBeforeLast(attrId, "."),".");
				List chainPart = new ArrayList();

				for(int j=0;j<chain.length;j++){
					chainPart.add(chain[j]);
					String key = StringUtils.join(chainPart,".");
					if(!aliases.containsKey(key)){
						aliasIndex++;
						aliases.put(key, new StringBuffer(ALIAS_PREFIX).append(aliasIndex).toString());
					}
				}
				
				String targetAttr = StringUtils.substringAfterLast(attrId, ".");
				// A derived target attribute gets its own alias for the full path and is later
				// selected through that alias's value.
				if("true".equals(ms.getAttributeProperty(targetAttr,"derived"))){
					derivedAttributes.add(targetAttr);
					aliasIndex++;
					aliases.put(attrId, new StringBuffer(ALIAS_PREFIX).append(aliasIndex).toString());
				}
			}
			
			StringBuffer query = new StringBuffer();
			query.append(computeSelectClause());
			query.append(computeFromClause());
			query.append(computeWhereClause());
			return query.toString();
		}

		/**
		 * Derived attributes select "<alias>.value". Other attributes select the field of the
		 * alias for their parent path, and blob attributes select the field with "Ref" appended,
		 * the reference that getBLOBData turns into data.
		 */
		private String computeSelectClause(){
			List selectAttributes = new ArrayList();
			Iterator iterator = attributes.iterator();
			while(iterator.hasNext()){
				String attrId = (String)iterator.next();
				String rolesChain = StringUtils.substringBeforeLast(attrId, ".");
				String targetAttrId = StringUtils.substringAfterLast(attrId, ".");
				
				String field="";
				if(derivedAttributes.contains(targetAttrId)){
					field=new StringBuffer().append(aliases.get(attrId)).append(".value").toString();
				}else{
					String fieldName = ms.getAttributeFieldName(targetAttrId);
					field=new StringBuffer().append(aliases.get(rolesChain)).append(".").append(fieldName).toString();
					if("blob".equals(ms.getAttributeProperty(targetAttrId,"type"))){
						field = new StringBuffer(field).append("Ref").toString();
					}
				}
				selectAttributes.add(field);
			}
			return new StringBuffer("select ").append(StringUtils.join(selectAttributes, ", ")).toString(); 
		}
		
		/**
		 * Builds the joins from the sorted alias keys. Sorting puts a prefix before its
		 * extensions, and each handled part is cut from each entry it begins, so later entries hold
		 * only their unhandled suffix. Example with keys "E" and "E.r1": "E" emits "EClass _al1"
		 * and leaves "r1"; for "r1" the parent key is "E.r1" cut to length 4-2-1=1, that is "E",
		 * giving " left join _al1.<roleField> _al2".
		 */
		private String computeFromClause(){
			List roleChains = new ArrayList(new HashSet(aliases.keySet()));
			StringBuffer buf = new StringBuffer(" from ");
			Collections.sort(roleChains);
			
			String chain[] = (String[]) roleChains.toArray(new String[0]);
			String fullChain[] = (String[]) roleChains.toArray(new String[0]);

			for(int i=0;i<chain.length;i++){
				// Skips entries that earlier parts have already consumed down to nothing.
				if(StringUtils.isBlank(chain[i]) || chain[i].equals(".")) continue;
				
				String[] chainParts = StringUtils.split(chain[i],".");
				
				for(int j=0;j<chainParts.length;j++){
					// A part that is an entity id opens a from item "<class> <alias>", separated
					// by commas after the first entry.
					if(ms.getEntityIds().contains(chainParts[j])){
						if(i>0) buf.append(", ");
						buf.append(ms.getEntityClassName(chainParts[j]));
						buf.append(new StringBuffer(" ").append(aliases.get(chainParts[j])).toString());
					}else{
						String key=fullChain[i].substring(0,fullChain[i].length()-chain[i].length()-1);
						buf.append(new StringBuffer(" left join ").append(aliases.get(key)).append(".").toString());
						// A derived attribute is joined through its field name with "Bean"
						// appended; other parts are joined through their role field.
						if(derivedAttributes.contains(chainParts[j])){
							buf.append(new StringBuffer(String.valueOf(ms.getAttributeFieldName(chainParts[j]))).append("Bean").toString());
						}else{
							buf.append(ms.getRoleFieldName(chainParts[j]));
						}
						buf.append(new StringBuffer(" ").append(aliases.get(new StringBuffer(key).append(".").append(chainParts[j]).toString())).toString());
					}
					for(int e=0;e<chain.length;e++){
						if(chain[e].equals(chainParts[j]) || chain[e].startsWith(chainParts[j]+".")){
							chain[e]=StringUtils.removeStart(chain[e],chainParts[j]);
							chain[e]=StringUtils.removeStart(chain[e],".");
						}
					}
				}
			}
			return buf.toString();
		}

		/**
		 * Filters on the key path's alias and field. Example: " where _al1.<keyField> in(:oids)",
		 * with :oids bound by the caller.
		 */
		private String computeWhereClause(){
			String rolesChain = StringUtils.substringBeforeLast(oidAttr,".");
			String fieldName = ms.getAttributeFieldName(StringUtils.substringAfterLast(oidAttr, "."));
			return new StringBuffer(" where ").append(aliases.get(rolesChain)).append(".").append(fieldName).append(" in(:oids)").toString();
		}		
	}
	
	
}
