/*
 * Connects and disconnects instances across one relationship role of virtual entities. The
 * constructor reads the role, source, target and optional disconnect target from the descriptor
 * and builds a Selector for each. execute evaluates the selectors, disconnects every source object
 * from every disconnect-target object, or from every target object when none is given, then
 * connects every source to every target, and returns the key values of both sides in the bean.
 * Subclasses change the behaviour by overriding doDisconnect or doConnect.
 */
package com.cyderex.units.operation.rtx.vdb;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.Selector;
import com.cyderex.rtx.vdb.VirtualEntityTable;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Base implementation of the (dis)connect unit services
 */
public abstract class AbstractConnectUnitService extends AbstractVDBService
		implements RTXOperationUnitService {

	/**
	 * The role id
	 */
	protected String roleId;

	/**
	 * The source selector
	 */
	protected Selector sourceSelector;
	/**
	 * The target selector
	 */
	protected Selector targetSelector;
	/**
	 * The disconnect target selector
	 */
	protected Selector dtargetSelector;
	/**
	 * The model service
	 */
	protected ModelService modelService;

	/**
	 * True only when a DisconnectTarget element exists and its selector's automaticInputs
	 * attribute is "true"; then the source keys are fed to that selector at run time.
	 */
	private boolean automaticDisconnect;
	private String sourceId;
	private String targetId;

	/**
	 * Creates the service using the specified configuration
	 * 
	 * @param unitId     the unit id
	 * @param manager    the RTX manager
	 * @param descriptor the descriptor
	 * @throws RTXException if something goes wrong
	 */
	public AbstractConnectUnitService(String unitId, RTXManager manager, Element descriptor) throws RTXException {
		super(unitId, manager, descriptor);
		this.modelService = manager.getModelService();
		// Collect data
		roleId = DescriptorHelper.getChildValue(descriptor, "Role", true, this);
		Element source = DescriptorHelper.getChild(descriptor, "Source", true,
				this);
		Element target = DescriptorHelper.getChild(descriptor, "Target", true,
				this);
		Element dtarget = DescriptorHelper.getChild(descriptor,
				"DisconnectTarget", false, this);
		sourceId = source.valueOf("@id");
		targetId = target.valueOf("@id");
		// The disconnect target must name the same entity as the target, since both selectors are
		// built on the role's target property.
		if (dtarget != null && !targetId.equals(dtarget.valueOf("@id"))) {
			throw new RTXException("Target and Disconnect Target entities must be the same.");
		}
		sourceSelector = new Selector(source.element("SourceSelector"),
				modelService.getRoleProperty(roleId, "source"), this);
		targetSelector = new Selector(target.element("TargetSelector"),
				modelService.getRoleProperty(roleId, "target"), this);
		if (dtarget != null) {
			dtargetSelector = new Selector(
					dtarget.element("DisconnectTargetSelector"),
					modelService.getRoleProperty(roleId, "target"), this);
			automaticDisconnect = "true".equals(DescriptorHelper.getAttribute(dtarget
					.element("DisconnectTargetSelector"), "automaticInputs",
					false, this));
		} else {
			dtargetSelector = null;
			automaticDisconnect = false;
		}
	}

	public Object execute(Map operationContext, Map sessionContext)
			throws RTXException {
		ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
		// Both selectors need conditions; otherwise nothing is evaluated and the bean is returned
		// with no outputs.
		if (sourceSelector.hasConditions() && targetSelector.hasConditions()) {
			try {
				// Evaluate selectors
				List sourceObjects = getEntityObjects(sourceSelector,
						operationContext, sessionContext);
				List targetObjects = getEntityObjects(targetSelector,
						operationContext, sessionContext);
				// An applicable empty policy selects no objects, as in the db units
				sourceObjects = sourceObjects != null ? sourceObjects : Collections.EMPTY_LIST;
				targetObjects = targetObjects != null ? targetObjects : Collections.EMPTY_LIST;
				// The source keys must be in the operation context before the disconnect-target
				// selector is evaluated, because that selector reads them; for unit id "u1" and
				// key attribute "oid" the entry is "u1.autodts.rcond.oid", holding one value per
				// source object.
				if (automaticDisconnect) {
					List keyAtts = modelService.getKeyAttributeIds(sourceId);
					List valueArrays =
							BeanHelper.toArrays(
									modelService.toFieldNames(keyAtts),
									sourceObjects.toArray(), this);
					for (int i = 0; i < keyAtts.size(); i++) {
						String attrId = (String)keyAtts.get(i);
						Object[] values = (Object[])valueArrays.get(i);
						operationContext.put(
								new StringBuffer(String.valueOf(getId())).append(".autodts.rcond.").append(attrId).toString(),
								values);
					}
				}
				List dtargetObjects = getEntityObjects(dtargetSelector,
						operationContext, sessionContext);
				// Log
				if (getLog().isDebugEnabled()) {
					logDebug(new StringBuffer("Found ").append(sourceObjects.size()).append(" source objects").toString());
					if (dtargetObjects != null) {
						logDebug(new StringBuffer("Found ").append(dtargetObjects.size()).append(" disconnect target objects").toString());
					}
					logDebug(new StringBuffer("Found ").append(targetObjects.size()).append(" target objects").toString());
					logOIDs("SOURCE", sourceObjects, sourceId, operationContext, this);
					if (dtargetObjects != null) {
						logOIDs(
								"DISCONNECTTARGET",
								dtargetObjects,
								targetId,
								operationContext, this);
					}
					logOIDs("TARGET", targetObjects, targetId, operationContext, this);
				} // Actions
				// Disconnecting runs before connecting, so a pair present in both lists ends up
				// connected.
				if (!sourceObjects.isEmpty()) {
					// disconnect from dtargets, if specified, otherwise from
					// target
					List disconnectTargetObjects = dtargetObjects != null ? dtargetObjects
							: targetObjects;
					if (!disconnectTargetObjects.isEmpty()) {
						doDisconnect(sourceObjects, disconnectTargetObjects,
								sessionContext);
					}
					// connect to target
					if (!targetObjects.isEmpty()) {
						doConnect(sourceObjects, targetObjects, sessionContext);
					}
				}
				// Set output
				ModelService ms = getManager().getModelService();
				List sourceKeyAttributes = ms.getKeyAttributeIds(sourceId);
				List targetKeyAttributes = ms.getKeyAttributeIds(targetId);
				List sourceArrays =
						BeanHelper.toArrays(
								ms.toFieldNames(sourceKeyAttributes),
								sourceObjects.toArray(), this);
				List targetArrays =
						BeanHelper.toArrays(
								ms.toFieldNames(targetKeyAttributes),
								targetObjects.toArray(), this);
				// Outputs are keyed by side plus attribute id, e.g. "sourceoid" and "targetoid",
				// each an array with one value per object, empty when no objects were selected.
				for (int i = 0; i < sourceKeyAttributes.size(); i++) {
					String attrId = (String)sourceKeyAttributes.get(i);
					Object[] values = (Object[])sourceArrays.get(i);
					bean.put(
							new StringBuffer("source").append(attrId).toString(),
							values);
				}
				for (int i = 0; i < targetKeyAttributes.size(); i++) {
					String attrId = (String)targetKeyAttributes.get(i);
					Object[] values = (Object[])targetArrays.get(i);
					bean.put(
							new StringBuffer("target").append(attrId).toString(),
							values);
				}
				return bean;
			}
			catch (Throwable e) {
				logError(
						"Unable to execute the (dis)connect unit service",
						e);
				bean.setResultCode("error");
				return bean;
			}
		}
		logDebug("No source or target conditions found: no actions performed");
		return bean;
	}

	/**
	 * Applies the role disconnect to every source-target pair through one table built from the
	 * role's source property; with 3 sources and 2 targets this makes 6 calls.
	 */
	protected void doDisconnect(List sourceObjects, List targetObjects,
			Map sessionContext) throws RTXException {
		VirtualEntityTable table = getSourceEntityTable(sessionContext);
		for (Iterator i = sourceObjects.iterator(); i.hasNext();) {
			Object object = i.next();
			for (Iterator j = targetObjects.iterator(); j.hasNext();) {
				Object target = j.next();
				table.disconnect(object, target, roleId);
			}
		}
	}

	protected void doConnect(List sourceObjects, List targetObjects,
			Map sessionContext) throws RTXException {
		VirtualEntityTable table = getSourceEntityTable(sessionContext);
		for (Iterator i = sourceObjects.iterator(); i.hasNext();) {
			Object object = i.next();
			for (Iterator j = targetObjects.iterator(); j.hasNext();) {
				Object target = j.next();
				table.connect(object, target, roleId);
			}
		}
	}

	/**
	 * Builds a new table on each call, bound to the given session context.
	 */
	protected VirtualEntityTable getSourceEntityTable(Map sessionContext)
			throws RTXException {
		return new VirtualEntityTable(modelService.getRoleProperty(roleId,
				"source"), sessionContext, this);
	}

	/**
	 * Returns null when no selector is configured or its empty policy applies to the current
	 * contexts, so callers can tell a skipped evaluation apart from an empty result.
	 */
	protected List getEntityObjects(Selector selector, Map operationContext,
			Map sessionContext) throws RTXException {
		if (selector == null
				|| selector.isEmptyPolicyApplicable(operationContext,
						sessionContext)) {
			return null;
		}
		return selector.evaluate(operationContext, sessionContext, -1, this);
	}

	public void dispose() {

	}
}
