/*
 * Handles the context of an operation. It picks the outgoing link for a result code and copies
 * that link's parameters from the result bean or the operation context into the operation context.
 * It also refuses an anonymous session user when the descriptor is protected. Container parameter
 * names are delegated to a ParameterService built on the same id and descriptor.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXPermissionException;
import com.cyderex.rtx.RTXService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The context of an operation ("&lt;id&gt;.context"), read from the descriptor of the operation
 * itself (unless "&lt;id&gt;.context" has one of its own):
 * 
 * <pre>
 *   &lt;OKLink id="ln2"/&gt; &lt;KOLink id="ln3"/&gt; &lt;OKLink id="ln4" code="success.more"/&gt;
 *   &lt;SecondaryIncomingLink id="ln9"/&gt;
 *   &lt;ContainerParameter name="create.name"/&gt;
 * </pre>
 * 
 * and the attributes secure, protected (only a logged-in user, "UserCtxParam" in the session
 * context other than the "0" of a logout, may run it) and module (the module it belongs to).
 * "success" and "success.*" codes
 * follow the OK links, "error" and "error.*" the KO links: the one of that code, else the one
 * without a code. After the operation, the link followed carries its parameters from the result
 * bean (sources "&lt;operation id&gt;.&lt;property&gt;") and becomes the "link" of the context.
 */
public class OperationContextService extends AbstractService implements RTXOperationContextService {

	private final ParameterService parameters;

	public OperationContextService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
		parameters = new ParameterService(id, mgr, descr);
	}

	private String getOperationId() {
		return StringUtils.removeEnd(getId(), ".context");
	}

	public String getPrimaryOutgoingLink(String resultCode) {
		// Codes other than "success", "error" and their dotted sub-codes select no link;
		// "successful" does not count, because the prefix check includes the dot.
		String kind = resultCode.equals("success") || resultCode.startsWith("success.") ? "OKLink" : resultCode
				.equals("error") || resultCode.startsWith("error.") ? "KOLink" : null;
		if (kind == null) {
			return null;
		}
		String any = null;
		for (Iterator it = getDescriptor().elements(kind).iterator(); it.hasNext();) {
			Element l = (Element) it.next();
			// An exact code match returns at once; otherwise the first link without a code is
			// kept. In the sample, "success.more" picks ln4 and "success" picks ln2.
			if (resultCode.equals(l.attributeValue("code"))) {
				return l.attributeValue("id");
			} else if (any == null && l.attributeValue("code") == null) {
				any = l.attributeValue("id");
			}
		}
		return any;
	}

	public List getSecondaryIncomingLinkIds() {
		List l = new ArrayList();
		for (Iterator it = getDescriptor().elements("SecondaryIncomingLink").iterator(); it.hasNext();) {
			l.add(((Element) it.next()).attributeValue("id"));
		}
		return l;
	}

	public Set getContainerParameterNames() {
		return parameters.getContainerParameterNames();
	}

	public void computeNewContext(Object resultBean, Map operationContext, Map sessionContext) throws RTXException {
		if (resultBean == null) {
			return;
		}
		// A null result bean or code, or a link id that does not exist, leaves the context
		// untouched, including its "link" entry.
		String code = BeanHelper.asString(BeanHelper.getBeanProperty(resultBean, "resultCode", this));
		String linkId = code == null ? null : getPrimaryOutgoingLink(code);
		if (linkId == null || !getManager().serviceExists(linkId)) {
			return;
		}
		RTXService link = getManager().getLinkService(linkId);
		String prefix = getOperationId() + ".";
		for (Iterator it = ((AbstractService) link).getDescriptor().elements("Parameter").iterator(); it.hasNext();) {
			Element p = (Element) it.next();
			String source = p.attributeValue("source");
			// Sources prefixed with the operation id read that bean property, e.g. "create.oid"
			// for operation "create" reads "oid"; other sources are read from the operation
			// context.
			Object value = source.startsWith(prefix) ? BeanHelper.getBeanProperty(resultBean, source
					.substring(prefix.length()), this) : operationContext.get(source);
			// Null values are not written, so an earlier value under the target stays.
			if (value != null) {
				operationContext.put(p.attributeValue("target"), value);
			}
		}
		// The link is recorded after its parameters, whether or not any value was copied.
		operationContext.put("link", linkId);
	}

	/** The operation reads its inputs from the context as the request or the operation before left them. */
	public void precomputeContext(Map operationContext, Map sessionContext) {
	}

	public void checkAccessRights(Map operationContext, Map sessionContext) throws RTXPermissionException {
		checkUser(this, sessionContext);
	}

	/** Refuses an anonymous user the page or operation whose descriptor is protected. */
	static void checkUser(AbstractService service, Map sessionContext) throws RTXPermissionException {
		Object user = sessionContext.get("UserCtxParam");
		String id = StringUtils.removeEnd(service.getId(), ".context");
		// logging out leaves the user "0"
		if ("true".equals(service.getDescriptor().attributeValue("protected")) && (user == null || "0".equals(BeanHelper.asString(user)))) {
			// The exception carries the module attribute and the id without ".context", so an
			// operation and its context report the same id.
			throw new RTXPermissionException("'" + id + "' needs a logged-in user", service.getDescriptor().attributeValue("module"), id);
		}
	}

	public boolean isSecure() {
		return "true".equals(getDescriptor().attributeValue("secure"));
	}

	public boolean isProtected() {
		return "true".equals(getDescriptor().attributeValue("protected"));
	}
}
