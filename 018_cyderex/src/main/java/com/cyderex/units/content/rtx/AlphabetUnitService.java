package com.cyderex.units.content.rtx;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.db.AbstractDBService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * A Content Unit Service that provides letters of the alphabet. 
 */
public class AlphabetUnitService extends AbstractDBService implements
		RTXCachedContentUnitService {

	/** indicates whether also to show and select numeric characters */
	protected boolean useNumbers;

	/** string containing special characters to be shown */
	protected String specialCharacters;

	/**
	 * UseNumbers and SpecialCharacters are optional. BooleanUtils.toBoolean gives false for a
	 * missing value or any text other than "true", "on" or "yes" (in any case).
	 */
	public AlphabetUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		this.useNumbers = BooleanUtils.toBoolean(DescriptorHelper
				.getChildValue(descr, "UseNumbers", false, this));
		this.specialCharacters = DescriptorHelper.getChildValue(descr,
				"SpecialCharacters", false, this);
	}

	/**
	 * @see com.cyderex.rtx.RTXContentUnitService#computeParameterValue(java.lang.String,
	 *      Map, Map)
	 */
	public Object computeParameterValue(String outputParamName,
			Map pageContext, Map sessionContext) throws RTXException {
		// obtain the Unit Bean
		Object unitBean = getUnitBean(pageContext, sessionContext);
		if (unitBean == null) {
			return null;
		}
		List data = (List) BeanHelper.getBeanProperty(unitBean, "data", this);
		if (data == null || data.isEmpty()) {
			return null;
		}
		// Returns the first entry whose "letter" array is non-empty. With a bean built by
		// createUnitBean that is always the "A" entry, so the result is {"A", "a"}.
		for (int i = 0; i < data.size(); i++) {
			String[] chars = (String[]) BeanHelper.getBeanProperty(data.get(i),
					"letter", this);
			if (chars.length > 0) {
				// The chosen array is also published under the page-context key "letter", not only
				// returned.
				pageContext.put("letter", chars);
				return chars;
			}
		}
		return null;
	}

	/**
	 * @see com.cyderex.rtx.RTXContentUnitService#execute(Map pageContext,
	 *      Map sessionContext)
	 */
	public Object execute(Map pageContext, Map sessionContext)
			throws RTXException {
		return getUnitBean(pageContext, sessionContext);
	}

	/**
	 * Use this method when one needs to obtain the Content Unit Bean of an
	 * Alphabet Unit. In fact, if the Bean is not found in pageContext, this
	 * method creates it. The Unit Bean is created through the
	 * {@link #createUnitBean(Map, Map)} method.
	 * 
	 * @param pageContext
	 *            the page context.
	 * @param sessionContext
	 *            the session context.
	 * @return the Alphabet Unit Bean.
	 * @throws RTXException
	 *             in case there are errors during the Bean creation.
	 */
	protected Object getUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {
		// The bean is cached in the page context under "_" plus the unit id (e.g. id "u1" gives
		// "_u1"). It is stored back even when found, so later calls on the same page reuse it.
		Object unitBean = pageContext.get(new StringBuffer().append('_')
				.append(getId()).toString());
		if (unitBean == null) {
			unitBean = createUnitBean(pageContext, sessionContext);
		}
		pageContext.put(new StringBuffer().append('_').append(getId())
				.toString(), unitBean);
		return unitBean;
	}

	public Object createUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {
		// create the Bean
		ExtendedContentUnitBean bean = new ExtendedContentUnitBean();
		List data = new ArrayList();
		// Each letter entry carries both cases, e.g. 'C' gives {"C", "c"}.
		for (char c = 'A'; c <= 'Z'; ++c) {
			Map letterBean = new HashMap();
			letterBean.put("letterChar", new Character(c));
			letterBean
					.put("letter", new String[] { Character.toString(c),
							Character.toString(Character.toLowerCase(c)) });
			data.add(letterBean);
		}
		if (useNumbers) {
			// Digits have no case, so each gets a one-element array.
			for (char c = '0'; c <= '9'; ++c) {
				Map letterBean = new HashMap();
				letterBean.put("letterChar", new Character(c));
				letterBean.put("letter", new String[] { Character
						.toString(c) });
				data.add(letterBean);
			}
		}
		// All special characters share one entry keyed '#'. The TreeSet drops duplicates and sorts
		// by string order, e.g. "$#$!" gives {"!", "#", "$"}.
		if (!StringUtils.isBlank(this.specialCharacters)) {
			Map letterBean = new HashMap();
			Set charSet = new TreeSet();
			char[] chars = this.specialCharacters.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				charSet.add(Character.toString(chars[i]));
			}
			letterBean.put("letterChar", new Character('#'));
			letterBean.put("letter", new ArrayList(charSet).toArray(ArrayUtils.EMPTY_STRING_ARRAY));
			data.add(letterBean);
		}
		// The size is 26 letters, or 36 with numbers, plus 1 when special characters are set.
		bean.setData(data);
		bean.setDataSize(data.size());
		return bean;
	}

	/**
	 * @see com.cyderex.rtx.RTXService#dispose()
	 */
	public void dispose() {
		this.specialCharacters = null;
	}
}
