/*
 * Serves a link whose settings all come from its descriptor: flags, source and target ids, the
 * Parameter children it carries, the Alternative children it changes, and keywords. Parameter
 * values are resolved by sourceValue, which asks the source unit for an output or falls back to
 * the context; computeLinkParameters, propagate and getDataKeywords all use it.
 * computeFormParameters reads submitted form properties instead. Every getLinkInfo variant returns
 * the service itself, whatever page or context is passed.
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

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * A link; the service is its own link information. Descriptor:
 * 
 * <pre>
 * &lt;Link class="com.cyderex.rtx.core.LinkService" source="index" sourcePage="page1" target="page2"
 *       secure="false" landmark="false" linkIdRequired="true" startPageIdRequired="false"
 *       newMultiSession="false" keywords="k1,k2"&gt;
 *   &lt;Parameter source="index[].oid" target="data.oid"/&gt;  (source: an output of a unit, a value of
 *                                                       the context, or a form field)
 *   &lt;Alternative id="alt1"/&gt;                           (alternatives the link changes)
 * &lt;/Link&gt;
 * </pre>
 * 
 * The parameters it carries ({@link LinkPropagation}) are its Parameter children.
 */
public class LinkService extends AbstractService implements RTXLinkService, RTXLinkInfoProvider, RTXLinkInfo {

	public LinkService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}

	/**
	 * An absent attribute gives the default; a present one is true only for exactly "true", so
	 * "TRUE" or "yes" read as false.
	 */
	private boolean flag(String name, boolean dflt) {
		String v = getDescriptor().attributeValue(name);
		return v == null ? dflt : "true".equals(v);
	}

	public RTXLinkInfo getLinkInfo() {
		return this;
	}

	public RTXLinkInfo getLinkInfo(RTXPageService pageService, ModuleContext moduleContext) {
		return this;
	}

	public RTXLinkInfo getLinkInfo(Map pageContext) {
		return this;
	}

	public String getSourceId() {
		return getDescriptor().attributeValue("source");
	}

	public String getSourcePage() {
		// Falls back to the source id when sourcePage is missing or empty, e.g. source="index"
		// without sourcePage gives "index".
		return StringUtils.defaultIfEmpty(getDescriptor().attributeValue("sourcePage"), getSourceId());
	}

	public String getTargetId() {
		return getDescriptor().attributeValue("target");
	}

	public boolean isTargetAccessible() {
		return getManager().serviceExists(getTargetId());
	}

	public boolean isSecure() {
		return flag("secure", false);
	}

	public boolean isLandmarkLink() {
		return flag("landmark", false);
	}

	public boolean isLinkIdRequiredByTarget() {
		// Unlike the other flags this one defaults to true, so the target needs the link id unless
		// the descriptor says linkIdRequired="false".
		return flag("linkIdRequired", true);
	}

	public boolean isStartPageIdRequiredByTarget() {
		return flag("startPageIdRequired", false);
	}

	public boolean createNewMultiSession() {
		return flag("newMultiSession", false);
	}

	/**
	 * The value of a parameter's source: the output of the unit the source names ("unit.output",
	 * "unit[].output"), which the unit computes by the output's own name ("output", "[].output"), else
	 * the value of the context under the source (where a Get unit puts its values).
	 */
	private Object sourceValue(String source, Map context, Map sessionContext) throws RTXException {
		// The unit id is the text before the first "." and then before the first "[". For
		// "index[3].oid" that gives "index", and the unit is handed "[3].oid"; for "data.oid" it
		// is handed "oid".
		String unitId = StringUtils.substringBefore(StringUtils.substringBefore(source, "."), "[");
		// A value already in the context under the exact source wins; the unit is asked only when
		// the key is absent, and a null from the unit still falls through to the context.
		if (!context.containsKey(source) && getManager().serviceExists(unitId)) {
			RTXService unit = getManager().getService(unitId);
			if (unit instanceof RTXContentUnitService) {
				Object value = ((RTXContentUnitService) unit).computeParameterValue(
						StringUtils.removeStart(source.substring(unitId.length()), "."), context, sessionContext);
				if (value != null) {
					return value;
				}
			}
		}
		return context.get(source);
	}

	/**
	 * @param positionIndices the row of each "[]" of the sources, in order (may be empty)
	 */
	public Map computeLinkParameters(Map pageContext, Map sessionContext, String[] positionIndices)
			throws RTXException {
		Map params = new HashMap();
		for (Iterator it = getDescriptor().elements("Parameter").iterator(); it.hasNext();) {
			Element p = (Element) it.next();
			String source = p.attributeValue("source");
			// Each position index fills the next "[]" in turn, e.g. indices {"2","5"} turn
			// "a[].b[].c" into "a[2].b[5].c". Surplus indices are ignored once no "[]" is left.
			for (int i = 0; positionIndices != null && i < positionIndices.length && source.indexOf("[]") >= 0; i++) {
				source = StringUtils.replaceOnce(source, "[]", "[" + positionIndices[i] + "]");
			}
			Object value = sourceValue(source, pageContext, sessionContext);
			// A null value leaves the target out of the map. A later Parameter with the same
			// target overwrites an earlier one.
			if (value != null) {
				params.put(p.attributeValue("target"), value);
			}
		}
		return params;
	}

	/**
	 * The field a parameter's source names: the part after the form unit id, whose value the form unit gives (an
	 * uploaded file as its BLOB).
	 */
	public Map computeFormParameters(Map formProperties) throws RTXException {
		Map params = new HashMap();
		for (Iterator it = getDescriptor().elements("Parameter").iterator(); it.hasNext();) {
			Element p = (Element) it.next();
			String source = p.attributeValue("source");
			// A form property stored under the whole source is used as is; otherwise the field is
			// the part after the first ".", e.g. "form1.name" looks up "name".
			String field = formProperties.containsKey(source) ? source : StringUtils.substringAfter(source, ".");
			String unitId = StringUtils.substringBefore(source, ".");
			Object value = formProperties.get(field);
			// When the prefix names an existing form unit, its getFieldValue replaces the raw
			// property value, even when it returns null.
			RTXService unit = !formProperties.containsKey(source) && getManager().serviceExists(unitId)
					? getManager().getService(unitId) : null;
			if (unit instanceof RTXFormUnitService) {
				value = ((RTXFormUnitService) unit).getFieldValue(formProperties, field);
			}
			if (value != null) {
				params.put(p.attributeValue("target"), value);
			}
		}
		return params;
	}

	/** Puts the values the link carries into the context where they are not there yet. */
	void propagate(Map context, Map sessionContext) throws RTXException {
		for (Iterator it = getDescriptor().elements("Parameter").iterator(); it.hasNext();) {
			Element p = (Element) it.next();
			String target = p.attributeValue("target");
			// Only targets missing or null in the context are filled, so values already present
			// are never overwritten; sources are used as written, with no "[]" filled.
			if (context.get(target) == null) {
				Object value = sourceValue(p.attributeValue("source"), context, sessionContext);
				if (value != null) {
					context.put(target, value);
				}
			}
		}
	}

	public Set getChangedAlternativeIds(Map pageContext) {
		Set s = new LinkedHashSet();
		for (Iterator it = getDescriptor().elements("Alternative").iterator(); it.hasNext();) {
			s.add(((Element) it.next()).attributeValue("id"));
		}
		return s;
	}

	public String[] getNavigationKeywords() {
		return StringUtils.split(StringUtils.defaultString(getDescriptor().attributeValue("keywords")), ",");
	}

	/** The values of the parameters marked keyword="true", in their order. */
	public String[] getDataKeywords(Map pageContext, String[] positionIndices) throws RTXException {
		// A fresh empty session context is passed, so units computing a source see no session
		// values here.
		Map values = computeLinkParameters(pageContext, new HashMap(), positionIndices);
		java.util.List l = new java.util.ArrayList();
		for (Iterator it = getDescriptor().elements("Parameter").iterator(); it.hasNext();) {
			Element p = (Element) it.next();
			// Keyword parameters whose value is null are skipped, so the array can be shorter than
			// the number of keyword parameters.
			if ("true".equals(p.attributeValue("keyword")) && values.get(p.attributeValue("target")) != null) {
				l.add(BeanHelper.asString(values.get(p.attributeValue("target"))));
			}
		}
		return (String[]) l.toArray(new String[l.size()]);
	}
}
