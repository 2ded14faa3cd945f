/*
 * Runs a module as a chain of operation units, following links from the descriptor's start unit
 * until a port or a dead end is reached. For each step, execute asks the manager for the unit
 * service and the context service under the same id, runs the unit, and lets the context service
 * update the shared operation context. It then looks up the primary outgoing link for the unit's
 * resultCode. The link's target is either another unit, which runs next, or one of the module's
 * OKPort or KOPort elements, which ends the run. The operation context map is shared by every unit
 * and is read at the end to fill the output parameters.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * An operation module: a chain of operation units run as one operation. Descriptor:
 * 
 * <pre>
 * &lt;Module class="com.cyderex.rtx.core.OperationModuleService" start="op1"&gt;
 *   &lt;InputParameter id="mod1.in1" name="activityInstanceOid"/&gt;   (the callers put the values under the ids)
 *   &lt;OutputParameter name="userOid" param="op2.userOid"/&gt;        (read from the context at the end)
 *   &lt;OKPort id="okp1"/&gt; &lt;KOPort id="kop1"/&gt;
 * &lt;/Module&gt;
 * </pre>
 * 
 * From the start unit on, each unit runs and its context service moves the context along the
 * link of its result code, until a link reaches the OK port (result "success"), the KO port
 * ("error"), or a unit has no link for its code (its code). The result is a map of the result
 * code and the output parameters by name.
 */
public class OperationModuleService extends AbstractService implements RTXOperationUnitService {

	public OperationModuleService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		// Called for the start attribute with the flag set to true when the service is built; its
		// return value is not kept, and execute reads the attribute again on every run.
		DescriptorHelper.getAttribute(descr, "start", true, this);
	}

	/**
	 * @return the id of the module's input parameter of this name, null when it has none
	 */
	public String getInputParameterIdByName(String name) {
		// Returns the first InputParameter in document order whose name matches, so with duplicate
		// names the earlier element wins.
		for (Iterator it = getDescriptor().elements("InputParameter").iterator(); it.hasNext();) {
			Element p = (Element) it.next();
			if (name.equals(p.attributeValue("name"))) {
				return p.attributeValue("id");
			}
		}
		return null;
	}

	/**
	 * The descriptor is scanned anew on every call.
	 */
	private boolean isPort(String kind, String id) {
		for (Iterator it = getDescriptor().elements(kind).iterator(); it.hasNext();) {
			if (id.equals(((Element) it.next()).attributeValue("id"))) {
				return true;
			}
		}
		return false;
	}

	public Object execute(Map operationContext, Map sessionContext) throws RTXException {
		// The walk begins at the unit named by start; current holds the id of the unit to run
		// next.
		String current = getDescriptor().attributeValue("start");
		String code;
		while (true) {
			RTXOperationUnitService unit = getManager().getOperationUnitService(current);
			RTXOperationContextService context = getManager().getOperationContextService(current);
			Object bean = unit.execute(operationContext, sessionContext);
			// The context is updated before the result code is read and before any link is
			// followed, so even the last unit's values reach the operation context that the
			// outputs are read from.
			context.computeNewContext(bean, operationContext, sessionContext);
			code = BeanHelper.asString(BeanHelper.getBeanProperty(bean, "resultCode", this));
			// A unit that yields no resultCode, or a code without a primary outgoing link, ends
			// the module with that code as its result, null in the first case.
			String linkId = code == null ? null : context.getPrimaryOutgoingLink(code);
			if (linkId == null) {
				break;
			}
			String target = getManager().getLinkService(linkId).getLinkInfo().getTargetId();
			// OK ports are tested first, so an id listed as both counts as success. Example: op1
			// returns "ok" and its link goes to op2; op2 returns "ok" and its link goes to okp1,
			// giving "success".
			if (isPort("OKPort", target) || isPort("KOPort", target)) {
				code = isPort("OKPort", target) ? "success" : "error";
				break;
			}
			current = target;
		}
		Map result = new HashMap();
		result.put("resultCode", code);
		List outputs = getDescriptor().elements("OutputParameter");
		for (Iterator it = outputs.iterator(); it.hasNext();) {
			Element p = (Element) it.next();
			// A param key that no unit wrote yields null under the output name; an output named
			// resultCode would overwrite the code.
			result.put(p.attributeValue("name"), operationContext.get(p.attributeValue("param")));
		}
		return result;
	}
}
