/*
 * Computes a page by running its content units in descriptor order on a page context map that it
 * shares with its master page, links and units. computePage first checks the user, then computes
 * the master page into the same map. Then, for each unit, every LinkService of the page that
 * targets the unit propagates values before the unit executes and its bean is stored under the
 * unit id. The other methods answer questions about the page from its descriptor alone: form
 * units, link information, conditions, alternatives and the localized, protected and secure flags.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXLinkInfoProvider;
import com.cyderex.rtx.RTXLinkService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * A page of a site view. Descriptor:
 * 
 * <pre>
 * &lt;Page class="com.cyderex.rtx.core.PageService" master="mp1" masterPage="false" secure="false"
 *       protected="false" localized="false" linkIdRequired="false" urlFragments="a,b"&gt;
 *   &lt;Unit id="index"/&gt; &lt;Unit id="data"/&gt;      (computed in this order)
 *   &lt;Link id="ln1"/&gt;                              (the links of the page, transport links among its units too)
 *   &lt;ContainerParameter name="data.oid" ajax="false" preservedByForms="false"/&gt;   (read by "&lt;id&gt;.params")
 *   &lt;Condition id="c1" param="data.oid" value="2"/&gt;  (no value: the subject is not empty)
 *   &lt;Alternative id="alt1"/&gt;
 * &lt;/Page&gt;
 * </pre>
 * 
 * A protected page refuses an anonymous user (RTXPermissionException, as a protected operation
 * does). The units of its master page are computed first. Before a unit is computed, the links of the
 * page that end in it carry the values of their parameters from the units before it (a value
 * already in the page context stays); its bean is then put into the page context under the unit id.
 */
public class PageService extends AbstractService implements RTXPageService {

	public PageService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}

	/**
	 * The descriptor is read anew on each call, so the loops below rebuild these lists for every
	 * unit.
	 */
	private List ids(String element) {
		List l = new ArrayList();
		for (Iterator it = getDescriptor().elements(element).iterator(); it.hasNext();) {
			l.add(((Element) it.next()).attributeValue("id"));
		}
		return l;
	}

	public void computePage(Map pageContext, Map sessionContext) throws RTXException {
		// The user check comes before the master page, so a refused user triggers no unit
		// computation at all.
		OperationContextService.checkUser(this, sessionContext);
		RTXPageService master = getMasterPageService(null);
		if (master != null) {
			// The master writes into the same page context, so its unit beans are there before
			// this page's links propagate and its units run.
			master.computePage(pageContext, sessionContext);
		}
		for (Iterator it = ids("Unit").iterator(); it.hasNext();) {
			String unitId = (String) it.next();
			// Every link of the page is tested for every unit; only LinkService instances whose
			// target is this unit propagate here, just before it runs, so they see the beans of
			// the units already computed.
			for (Iterator l = ids("Link").iterator(); l.hasNext();) {
				RTXService link = getManager().getLinkService((String) l.next());
				if (link instanceof LinkService && unitId.equals(((LinkService) link).getTargetId())) {
					((LinkService) link).propagate(pageContext, sessionContext);
				}
			}
			// The cast fails with ClassCastException when a Unit id names a service that is not a
			// content unit.
			RTXContentUnitService unit = (RTXContentUnitService) getManager().getService(unitId);
			logDebug("Computing unit " + unitId);
			// Later links and units read this bean from the page context under the unit id; a unit
			// with the same id as a master unit replaces the master's bean.
			pageContext.put(unitId, unit.execute(pageContext, sessionContext));
		}
	}

	/**
	 * The module context argument is not used; the master comes only from the master attribute.
	 */
	public RTXPageService getMasterPageService(ModuleContext moduleContext) throws RTXException {
		String master = getDescriptor().attributeValue("master");
		// A missing, empty or whitespace-only master attribute means the page has no master.
		return StringUtils.isBlank(master) ? null : getManager().getPageService(master);
	}

	public boolean isMasterPageService() {
		return "true".equals(getDescriptor().attributeValue("masterPage"));
	}

	public List getFormBasedUnits() throws RTXException {
		List l = new ArrayList();
		for (Iterator it = ids("Unit").iterator(); it.hasNext();) {
			RTXService unit = getManager().getService((String) it.next());
			// Units keep descriptor order; those that are not form units are left out.
			if (unit instanceof RTXFormUnitService) {
				l.add(unit);
			}
		}
		return l;
	}

	/**
	 * @return the information of a link of this page, null for a link the page does not have
	 */
	public RTXLinkInfo computeLinkInfo(String linkId, Map pageContext, Map sessionContext) throws RTXException {
		if (!ids("Link").contains(linkId)) {
			return null;
		}
		RTXLinkService link = getManager().getLinkService(linkId);
		// A provider computes the information from the page context, so it may depend on values of
		// this request; other links give their fixed information.
		return link instanceof RTXLinkInfoProvider ? ((RTXLinkInfoProvider) link).getLinkInfo(pageContext)
				: link.getLinkInfo();
	}

	public boolean evaluateCondition(String conditionId, Object subject, Map pageContext, Map sessionContext)
			throws RTXException {
		for (Iterator it = getDescriptor().elements("Condition").iterator(); it.hasNext();) {
			Element c = (Element) it.next();
			if (conditionId.equals(c.attributeValue("id"))) {
				// A subject passed in wins; with a null subject and a param attribute, the value
				// is read from the page context; otherwise the value stays null.
				Object v = subject != null || c.attributeValue("param") == null ? subject : pageContext.get(c
						.attributeValue("param"));
				String expected = c.attributeValue("value");
				// Without a value attribute, the condition holds when the value is not null or
				// empty; with one, BeanHelper.asString of the value must equal it exactly, so
				// param data.oid with value "2" compares the converted data.oid entry of the page
				// context with "2".
				return expected == null ? !BeanHelper.isNullOrEmptyString(v) : expected.equals(BeanHelper.asString(v));
			}
		}
		// An id the page does not declare is an error, not a false result.
		throw new RTXException("Page '" + getId() + "' has no condition '" + conditionId + "'");
	}

	public Set getAlternativeIds() {
		// The set keeps descriptor order and drops repeated ids.
		return new LinkedHashSet(ids("Alternative"));
	}

	public boolean isLocalized() {
		// Only the exact string "true" turns a flag on; a missing attribute or "TRUE" leaves it
		// off. The same holds for protected and secure.
		return "true".equals(getDescriptor().attributeValue("localized"));
	}

	public boolean isProtected() {
		return "true".equals(getDescriptor().attributeValue("protected"));
	}

	public boolean isSecure() {
		return "true".equals(getDescriptor().attributeValue("secure"));
	}
}
