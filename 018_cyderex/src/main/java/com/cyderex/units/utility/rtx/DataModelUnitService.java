/*
 * Builds a metadata bean that describes the data model to a client, filtered by an optional
 * whitelist from the service descriptor. With no entity selected, it lists the visible entities
 * sorted by class name. With an entity or role path selected, it lists that entity's attributes
 * and outgoing roles, each sorted by label and prefixed with the path. The constructor reads the
 * whitelist once, and the process methods then share it with the model service. getUnitBean caches
 * the bean in the request context and rebuilds it while an operation runs or while the cached bean
 * has no data.
 */
package com.cyderex.units.utility.rtx;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Serves the bean both as cached content and as the result of an operation, so the same metadata
 * reaches either caller.
 */
public class DataModelUnitService extends AbstractService implements
		RTXCachedContentUnitService,
		RTXOperationUnitService {

	/**
	 * This field initializer runs after the super constructor call, so getManager() is read only
	 * once the base class is built.
	 */
	private ModelService ms = getManager().getModelService();
	
	/**
	 * Parallel to ATTR_PREDICATE_LABELS: the value at each index pairs with the label at the same
	 * index, so both arrays must be edited together.
	 */
	public static final String[] ATTR_PREDICATE_VALUES = new String[] { "beginsWith", "beginsWithIgnoreCase", "contains", "containsIgnoreCase",
		"endsWith" , "endsWithIgnoreCase" , "eq" , "eqIgnoreCase" , "gt" , "gteq" , "empty", "notEmpty", "notNull", "null", "lt",
		"lteq", "notBeginsWith", "notBeginsWithIgnoreCase", "notContains", "notContainsIgnoreCase", "notEndsWith", "notEndsWithIgnoreCase",
		"neq", "neqIgnoreCase"
	};
	
	public static final String[] ATTR_PREDICATE_LABELS = new String[] { "Begins With", "Begins With (Ignore Case)", "Contains", "Contains (Ignore Case)",
		"Ends With" , "Ends With (Ignore Case)" , "Equal" , "Equal (Ignore Case)" , "Greater Than" , "Greater or Equal" , "Is Empty", "Is Not Empty", "Is Not Null", "Is Null",
		"Less Than", "Less or Equal", "Not Begins With", "Not Begins With (Ignore Case)", "Not Contains", "Not Contains (Ignore Case)", "Not Ends With", "Not Ends With (Ignore Case)",
		"Not Equal", "Not Equal (Ignore Case)"
	};

	public static final String[] AGGREGATE_FUNCTIONS = new String[] {"avg", "count", "max", "min", "sum"};
	
	public static final String[] SORT_CRITERIA_VALUES = new String[] {"asc", "desc" };
	
	public static final String[] SORT_CRITERIA_LABELS = new String[] {"Ascending", "Descending" };
	
	public static final String[] BOOLEAN_OPERATORS = new String[] {"and", "or" };

	/**
	 * Entity ids allowed by the descriptor; null when the descriptor declares no Entity, which
	 * means every model entity is shown.
	 */
	private List entities;
	/**
	 * Entity id mapped to its allowed role ids; an empty list hides all roles, and a missing key
	 * falls back to every outgoing role in the model.
	 */
	private Map entityRoles;
	/**
	 * Entity id mapped to its allowed attribute ids; a missing key falls back to all attributes of
	 * the entity in the model.
	 */
	private Map entityAtts;
	
	public DataModelUnitService(String aServiceId, RTXManager aManager,
			Element aServiceDescription) throws RTXException {
		super(aServiceId, aManager, aServiceDescription);

		List elements = DescriptorHelper.getChildren(aServiceDescription, "Entity", false, this);
		// The three collections are created only here, so when no Entity child is declared they
		// stay null, and the process methods read that as no restriction.
		if( elements!=null && !elements.isEmpty() ) {
			entities = new ArrayList();
			entityAtts = new HashMap();
			entityRoles = new HashMap();

			for ( Iterator iterator = elements.iterator(); iterator.hasNext(); ) {

				// adding allowed entities
				Element entity = (Element)iterator.next();
				String entId = entity.valueOf("@id");
				entities.add(entId);

                // adding allowed attributes
                String[] attributes = StringUtils.split(entity.valueOf("@attributes"), " ");
				// An empty or absent attributes value stores no entry, so that entity keeps all of
				// its model attributes.
				if (! ArrayUtils.isEmpty(attributes)){
                   entityAtts.put(entId, Arrays.asList(attributes));
                }
              
               // adding allowed roles
               if ( "true".equals(entity.valueOf("@hideRoles")) ) {
                   entityRoles.put(entId, ListUtils.EMPTY_LIST);
               }
               else {
                   // A non-hidden entity with no Role children gets no entry, which lets it show
                   // all of its outgoing roles rather than none.
                   List roles = DescriptorHelper.getChildValues(entity, "Role", false, this);
				   if( roles!=null && !roles.isEmpty() ) {
                       entityRoles.put(entId, roles);
				   }
               }
            }
		}
	}

	public Object computeParameterValue(String name, Map context, Map session) throws RTXException {
		Object unitBean = getUnitBean(context, session);
		if (unitBean==null) return null;
				  
		// The bean comes from createUnitBean, which always sets dataSize, so the unboxing cast
		// finds a value.
		int dataSize = (Integer) BeanHelper.getBeanProperty(unitBean, "dataSize", this);
		name = getManager().getModelService().getTransformedParameterName(name);
		// A bean with no data gives null for every parameter instead of empty arrays.
		if (dataSize>0) 
			return BeanHelper.getBeanProperty(unitBean, name, this);
		else return null;
	}

    public Object execute(Map context, Map session) throws RTXException {
        return getUnitBean(context, session);
    }
    
	
    protected Object getUnitBean(Map context, Map session) throws RTXException {

		// initialize or retrieve unit bean
		Object unitBean = context.get(new StringBuffer().append('_').
				append(this.getId()).toString());
		
		// While an operation runs, the cached bean is ignored, so it reflects the entity and
		// attribute ids in the current context.
		if (unitBean==null || Boolean.TRUE.equals(context.get("com.cyderex.rtx.IN_OPERATION")) ) {
			unitBean = createUnitBean(context, session);
		}
		else {
			int dataSize = (Integer) BeanHelper.getBeanProperty(unitBean, "dataSize", this);	
				// A cached bean with dataSize 0 is rebuilt on every call, so an empty result is
				// never kept.
				if (dataSize == 0) {
					unitBean = createUnitBean(context, session);
				}
		}
		
		// The key is an underscore followed by the service id, the same key read above.
		context.put(new StringBuffer().append('_').append(this.getId()).toString(), unitBean);
		return unitBean;
	}
    

	public void inTransaction(Map operationContext, Map sessionContext) throws RTXException {
    }

	public Object createUnitBean(Map context, Map session) throws RTXException {

		ExtendedOperationUnitBean metadata = new ExtendedOperationUnitBean();
		// The starting value 0 stays only if processing fails before a process method sets the
		// count.
		metadata.put("dataSize", new Integer(0));
		try {
			
			// The context key is the service id followed by ".entityId"; a blank value selects the
			// entity list rather than one entity.
			String entityId = BeanHelper.asString(context.get(new StringBuffer().append(getId()).append(".entityId").toString()));
			
			if ( StringUtils.isBlank(entityId) ) {
				processMetaData(metadata);
			} else {
				processEntity(entityId, metadata);
			}
			
			String[] attributeIds = BeanHelper.asStringArray(context.get(new StringBuffer().append(getId()).append(".attributesIds").toString()));
			// This runs after processEntity, so any relativeAttIds it computed are replaced by ids
			// built from the requested attributes.
			if (!ArrayUtils.isEmpty(attributeIds)) 
				processAttributeIds(attributeIds, metadata);
				
			metadata.put("predicateValues", ATTR_PREDICATE_VALUES);
			metadata.put("predicateLabels", ATTR_PREDICATE_LABELS);
			metadata.put("aggregateFunctions", AGGREGATE_FUNCTIONS);
			metadata.put("sortCriteriaValues", SORT_CRITERIA_VALUES);
			metadata.put("sortCriteriaLabels", SORT_CRITERIA_LABELS);
			metadata.put("booleanOperators", BOOLEAN_OPERATORS);
			
		} catch (Throwable e) {
			logError("Unable to execute the DBMetadata unit service",  e);
			// Inside an operation, a failure gives a bean built with false instead of an
			// exception, so the operation can go on.
			if( Boolean.TRUE.equals(context.get("com.cyderex.rtx.IN_OPERATION")) ) {
				return new ExtendedOperationUnitBean(false);
			} else throw new RTXException(e);
		}
		
		return metadata; 
	}
	
	private void processEntity(String entId, ExtendedOperationUnitBean metadata) {
		String entityId = entId;
		// A dotted id is a navigation path whose last segment is a role; for example "Order.r7"
		// lists the target entity of role r7, while the prefix keeps the full "Order.r7.".
		if (entityId.indexOf(".") != -1) {
			String roleId = StringUtils.substringAfterLast(entityId, ".");
			entityId = ms.getRoleProperty(roleId, "target");
		}
		String prefix = new StringBuffer().append(entId).append(".").toString();
		
		List attrIds = new ArrayList();
		List attrLabels = new ArrayList();
		List attrTypes = new ArrayList();
		
		Map temp = new HashMap();
		// Attribute labels are used as map keys so that, after sorting, each label can be turned
		// back into its attribute id.
		List tempAtts = (entityAtts!= null && entityAtts.containsKey(entityId))?(List)entityAtts.get(entityId):ms.getAttributeIds(entityId);
		for ( Iterator iter = tempAtts.iterator(); iter.hasNext(); ) {
			String attrId = (String)iter.next();
			String attrLabel = ms.getAttributeFieldName(attrId);
			temp.put(attrLabel, attrId);
			attrLabels.add(attrLabel);
		}
		Collections.sort(attrLabels);
		
		List relativeAttIds = new ArrayList();
		for (Iterator ii = attrLabels.iterator(); ii.hasNext();) {
			String attrId = (String) temp.get(ii.next());
			String importPath = ms.getAttributeProperty(attrId,  "importPath");
			// An attribute with an import path is addressed by that path; for example, with prefix
			// "Order." and no import path, attribute a3 becomes "Order.a3".
			attrIds.add(new StringBuffer().append(prefix).append(StringUtils.defaultIfEmpty(importPath, attrId)).toString());
			attrTypes.add(ms.getAttributeProperty(attrId, "type"));
			
			// Unlike attrIds, this id starts from the entity that owns the attribute rather than
			// the navigation path.
			relativeAttIds.add(new StringBuffer().append(ms.getEntityId(attrId)).append(".").append(StringUtils.defaultIfEmpty(importPath, attrId)).toString());
 		}
		metadata.put("attrIds", attrIds.toArray());
		metadata.put("attrLabels", attrLabels.toArray());
		metadata.put("attrTypes", attrTypes.toArray());
		metadata.put("relativeAttIds", relativeAttIds.toArray());
		
		List entIds = new ArrayList();
		List entLabels = new ArrayList();
		
		temp = new HashMap();
		// Roles whose target is not in the entities whitelist are dropped, so navigation stays
		// inside the allowed entities.
		List tempRoles = entityRoles!= null && entityRoles.containsKey(entityId)?(List)entityRoles.get(entityId):ms.getOutgoingRoleIds(entityId);
		for ( Iterator iter = tempRoles.iterator(); iter.hasNext(); ) {
			String roleId = (String)iter.next();
			String targetEntityId = ms.getRoleProperty(roleId, "target");
			if(entities == null || entities.contains(targetEntityId)){
				String label = new StringBuffer()
				.append(ms.getEntityClassName(targetEntityId))
				.append(" (").append(ms.getRoleFieldName(roleId)).append(")").toString();
				temp.put(label, roleId);
				entLabels.add(label);
			}
		}
		Collections.sort(entLabels);
		for (Iterator ii = entLabels.iterator(); ii.hasNext();) {
			// Each role entry extends the current path by the role id, so selecting it calls
			// processEntity again one level deeper.
			entIds.add(new StringBuffer().append(prefix).append(temp.get(ii.next())).toString());
		}
		
		metadata.put("entIds", entIds.toArray());
		metadata.put("entLabels", entLabels.toArray());
		// An entity with no attributes or roles still reports dataSize 1, so its bean is cached
		// and its parameters are returned.
		metadata.put("dataSize", new Integer(1));
	}
	
	private void processMetaData(ExtendedOperationUnitBean metadata) {
		List entIds = new ArrayList();
		List entLabels = new ArrayList();
		
		Map temp = new HashMap();
		// With a whitelist, the listed ids are shown in their sorted order; without one, every
		// entity in the model is shown.
		List tempEnts = entities != null?entities:ms.getEntityIds();
		for ( Iterator iter = tempEnts.iterator(); iter.hasNext(); ) {
			String entityId = (String)iter.next();
			String entLabel = ms.getEntityClassName(entityId);
			temp.put(entLabel, entityId);
			entLabels.add(entLabel);
		}
		Collections.sort(entLabels);
		for (Iterator ii = entLabels.iterator(); ii.hasNext();) {
			entIds.add(temp.get(ii.next()));
		}
		
		metadata.put("entIds", entIds.toArray());
		metadata.put("entLabels", entLabels.toArray());
		// The count of listed entities becomes dataSize, so an empty model makes getUnitBean
		// rebuild the bean on each call.
		metadata.put("dataSize", new Integer(entIds.size()));
	}
	
	private void processAttributeIds(String[] attributeIds, ExtendedOperationUnitBean metadata) {
		String[] relativeAttIds = new String[attributeIds.length];
		for (int i = 0; i < relativeAttIds.length; i++) {
			// Only the text after the last dot is treated as the attribute id, which drops any
			// navigation path in front of it.
			String attrId = StringUtils.substringAfterLast(attributeIds[i], ".");
			relativeAttIds[i] = new StringBuffer().append(ms.getEntityId(attrId)).append(".").append(attrId).toString();
		}
		metadata.put("relativeAttIds", relativeAttIds);
	}

	public void dispose() {
	}
}
