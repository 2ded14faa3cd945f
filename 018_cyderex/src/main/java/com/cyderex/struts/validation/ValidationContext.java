/*
 * Holds everything one validation of a posted page form needs, and builds the form elements for it
 * lazily. The constructor reads the runtime manager and request helper from servlet-context
 * attributes. It then groups every field of the page's form units, and of the master page's, by
 * container: the form id for plain fields, the indexed list property otherwise. getForm and
 * getFormElement create element objects on first use and cache them by container id and element
 * id, so asking twice for the same element returns the same object.
 */
package com.cyderex.struts.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitField;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.validation.RTXForm;
import com.cyderex.rtx.validation.RTXFormElement;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.WRPageFormBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.util.RequestUtils;

/**
 * One validation of a submitted page form: the form bean, the form units of the page (and of
 * its master page) with their fields, and the form elements built from them. Fields of a unit
 * with an indexed list property live in the rows of that list property of the form bean; the
 * others in the form itself.
 */
public class ValidationContext {

	final String linkId;

	final String pageId;

	final String formId;

	final Object formBean;

	final Map formContext;

	final HttpServletRequest request;

	final HttpRequestHelper requestHelper;

	final RTXManager rtx;

	final RTXLocalizationService i18nService;

	final Locale locale;

	final ActionErrors errors;

	/** container id (form id or indexed list property) to its fields by id */
	private final Map fieldsByContainer = new LinkedHashMap();

	/**
	 * Cache of built elements, keyed "container id/element id", such as "homeFormBean/name" or
	 * "rows[2]/qty".
	 */
	private final Map elements = new HashMap();

	private RTXFormImpl form;

	public ValidationContext(String linkId, WRPageFormBean formBean, String pageId, String masterPageId,
			ActionErrors errors, HttpServletRequest request, ServletContext servletContext) throws RTXException {
		this.linkId = linkId;
		this.pageId = pageId;
		// The page id plus "FormBean", so page "home" gives "homeFormBean"; it is also the
		// container key for fields outside indexed lists.
		this.formId = pageId + "FormBean";
		this.formBean = formBean;
		this.formContext = formBean.getFormContext();
		this.errors = errors;
		this.request = request;
		this.rtx = (RTXManager) servletContext.getAttribute("com.cyderex.struts.RTX");
		this.requestHelper = (HttpRequestHelper) servletContext.getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
		this.i18nService = rtx.getLocalizationService();
		this.locale = RequestUtils.getUserLocale(request, null);
		// Put first, so the form container exists and stays first in order even when the page has
		// no plain fields.
		fieldsByContainer.put(formId, new LinkedHashMap());
		addUnits(rtx.getPageService(pageId));
		if (masterPageId != null) {
			// Master page units are added after the page's own, so a master field with the same id
			// in the same container replaces the page's entry.
			addUnits(rtx.getPageService(masterPageId));
		}
	}

	private void addUnits(RTXPageService pageService) throws RTXException {
		for (Iterator it = pageService.getFormBasedUnits().iterator(); it.hasNext();) {
			RTXFormUnitService unit = (RTXFormUnitService) it.next();
			for (Iterator f = unit.getFields().iterator(); f.hasNext();) {
				RTXFormUnitField field = (RTXFormUnitField) f.next();
				String container = field.getIndexedListProperty() == null ? formId : field.getIndexedListProperty();
				Map fields = (Map) fieldsByContainer.get(container);
				if (fields == null) {
					fields = new LinkedHashMap();
					fieldsByContainer.put(container, fields);
				}
				fields.put(field.getId(), field);
			}
		}
	}

	public RTXForm getForm() {
		// Built on the first call and kept, so every element shares one form object.
		if (form == null) {
			form = new RTXFormImpl(this);
		}
		return form;
	}

	/** The ids of the fields of a container: the form, a list property, or a row ("list[2]"). */
	List getFieldIds(String containerId) {
		int i = containerId.indexOf('[');
		// A row id is cut at the bracket to its list property, so "items[2]" reads the fields of
		// "items". Because the test is i > 0, an id starting with "[" is looked up whole. Unknown
		// containers give an empty list.
		Map fields = (Map) fieldsByContainer.get(i > 0 ? containerId.substring(0, i) : containerId);
		return fields == null ? new ArrayList() : new ArrayList(fields.keySet());
	}

	/** The list properties of the form whose rows hold fields. */
	Set getIndexedListProperties() {
		Set s = new LinkedHashSet(fieldsByContainer.keySet());
		// Every container key except the form id is an indexed list property.
		s.remove(formId);
		return s;
	}

	/**
	 * The element with the id seen from an element: a field of the same container (or of the
	 * form), or a list property of the form; null if there is none.
	 */
	RTXFormElement getFormElement(RTXFormElementImpl from, String id) throws RTXException {
		RTXFormElementImpl container = from;
		// Walks up the parent chain to the nearest field container, so a field looks up the
		// siblings in its own row first.
		while (container != null && !(container instanceof RTXFieldContainerImpl)) {
			container = container.parent;
		}
		if (container != null && getFieldIds(container.getId()).contains(id)) {
			return field(container, id);
		}
		RTXFormImpl f = (RTXFormImpl) getForm();
		// Falls back to the form's own fields, so a row field can reach a plain field of the form.
		if (getFieldIds(formId).contains(id)) {
			return field(f, id);
		}
		if (getIndexedListProperties().contains(id)) {
			String key = formId + "/" + id;
			RTXFormElementImpl e = (RTXFormElementImpl) elements.get(key);
			if (e == null) {
				Object rows = BeanHelper.getBeanProperty(formBean, id, null);
				List list = new ArrayList();
				// The bean's list property is copied into a new List; a null result from
				// asObjectArray gives an empty list.
				Object[] a = BeanHelper.asObjectArray(rows);
				for (int i = 0; a != null && i < a.length; i++) {
					list.add(a[i]);
				}
				e = new RTXFieldContainerListImpl(list, id, this);
				e.setParent(f);
				elements.put(key, e);
			}
			return e;
		}
		return null;
	}

	private RTXFormElement field(RTXFormElementImpl container, String id) {
		String key = container.getId() + "/" + id;
		RTXFormElementImpl e = (RTXFormElementImpl) elements.get(key);
		if (e == null) {
			String c = container.getId();
			int i = c.indexOf('[');
			// Uses the same bracket cut as getFieldIds, so all rows of a list share their list
			// property's field definitions, while each element reads the bean of its own
			// container.
			RTXFormUnitField field = (RTXFormUnitField) ((Map) fieldsByContainer.get(i > 0 ? c.substring(0, i) : c)).get(id);
			e = new RTXFieldImpl(container.getBean(), field, this);
			e.setParent(container);
			elements.put(key, e);
		}
		return e;
	}
}
