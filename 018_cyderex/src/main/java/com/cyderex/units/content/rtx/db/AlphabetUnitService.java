/*
 * Groups query rows by the first character of a configured search field into buckets A to Z, a
 * catch-all '#', and 0 to 9 when UseNumbers is on, and returns an ExtendedContentUnitBean whose
 * data holds one map per bucket. The constructor reads the query, the search field name and the
 * UseNumbers flag from the descriptor. execute and computeParameterValue both go through
 * getUnitBean, which keeps the built bean in the page context under "_" plus the unit id, so a
 * request builds it once. createUnitBean opens a Hibernate session, counts and collects rows per
 * bucket, then turns each bucket into one array per output, and commits and closes the session in
 * a finally block.
 */
package com.cyderex.units.content.rtx.db;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.dom4j.Element;
import org.hibernate.Session;

public class AlphabetUnitService extends AbstractDBService implements RTXCachedContentUnitService {

	protected DataProvider dataProvider;
	protected String searchFieldName;
	protected boolean useNumbers;
	
	public AlphabetUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		dataProvider = new DataProvider(DescriptorHelper.getChild(descr, "Query", true, this), this);
		searchFieldName = DescriptorHelper.getChildValue(descr, "SearchField", true, this);
		useNumbers = BooleanUtils.toBoolean(DescriptorHelper.getChildValue(descr, "UseNumbers", false, this));
	}

	public void dispose() {
	}


	/**
	 * Reads from the first bucket that has rows; a name without "[" is read from the unit bean
	 * itself, otherwise the bucket's property is returned as an array and also stored in the page
	 * context under that property name.
	 */
	public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
		Object unitBean = getUnitBean(pageContext, sessionContext);
		if (unitBean == null)
			return null;
		List data = (List)BeanHelper.getBeanProperty(unitBean, "data", this);
		if (data == null || data.isEmpty())
			return null;
		for (int i = 0; i < data.size(); i++) {
			Object dataBean = data.get(i);
			// Buckets with a dataSize of zero are skipped, so the result comes from the earliest
			// non-empty bucket in the order A to Z, '#', then digits.
			int dataSize = ((Integer)BeanHelper.getBeanProperty(dataBean, "dataSize", this)).intValue();
			if (dataSize > 0) {
				int index = outputParamName.indexOf("[");
				if (index == -1)
					return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
				// Skips the three characters starting at the bracket: for "data[0]nameArray" the
				// bracket is at 4, so attrId is "nameArray".
				String attrId = outputParamName.substring(index + "[0]".length());
				Object[] values = BeanHelper.asObjectArray(BeanHelper.getBeanProperty(data.get(i), attrId, this));
				pageContext.put(attrId, values);
				return values;
			}
		}
		return null;
	}

	public Object execute(Map parameters, Map sessionContext) throws RTXException {
		return getUnitBean(parameters, sessionContext);
	}

	protected Object getUnitBean(Map pageContext, Map sessionContext) throws RTXException {
		// A bean cached earlier in the same page context is reused; only a missing one triggers a
		// new query.
		Object unitBean = pageContext.get(new StringBuffer().append('_').append(getId()).toString());
		if (unitBean == null) unitBean = createUnitBean(pageContext, sessionContext);
		pageContext.put(new StringBuffer().append('_').append(getId()).toString(), unitBean);
		return unitBean;
	}

	public Object createUnitBean(Map pageContext, Map sessionContext) throws RTXException {
		ExtendedContentUnitBean bean = new ExtendedContentUnitBean();
		// Under the empty policy the bean is returned with no data or dataSize set and no query is
		// run.
		if (dataProvider.isEmptyPolicyApplicable(pageContext, sessionContext)) {
			return bean;
		}
		Map letterChars = new HashMap();
		// LinkedMap keeps insertion order, which fixes the order in which buckets are emitted
		// below.
		Map letters = new LinkedMap();
		Map beans = new HashMap();
		for (char c = 'A'; c <= 'Z'; c++)
		{
			letters.put(new Character(c), new MutableInt());
			letterChars.put(new Character(c), new TreeSet());
			beans.put(new Character(c), new ArrayList());
		}
		// '#' receives every row whose uppercased first character has no bucket of its own, such
		// as punctuation, or digits when useNumbers is false.
		letters.put(new Character('#'), new MutableInt());
		letterChars.put(new Character('#'), new TreeSet());
		beans.put(new Character('#'), new ArrayList());
		if (useNumbers)
		{
			for (char c = '0'; c <= '9'; c++)
			{
				letters.put(new Character(c), new MutableInt());
				letterChars.put(new Character(c), new TreeSet());
				beans.put(new Character(c), new ArrayList());
			}
		}
		Session hbSession = null;
		try {
			hbSession = openSession(dataProvider.getHibernateService(), pageContext, sessionContext);
			Iterator i = dataProvider.iterate(hbSession, pageContext, sessionContext);
			while (i.hasNext()) {
				Map rowBean = (Map) i.next();
				// firstChar is uppercased to choose the bucket, while realFirstChar keeps its
				// case; "apple" and "Avocado" both land in 'A', and that bucket's character set
				// becomes {"A", "a"}.
				Character firstChar = getFirstChar(rowBean);
				String realFirstChar = getRealFirstChar(rowBean);
				// A row whose search field is null or empty yields no first character and is left
				// out of every bucket.
				if (firstChar != null) {
					MutableInt mInt = (MutableInt) letters.get(firstChar);
					if (mInt == null)
						mInt = (MutableInt) letters.get(new Character('#'));
					mInt.increment();
					List data = (List) beans.get(firstChar);
					if (data == null)
						data = (List) beans.get(new Character('#'));
					data.add(rowBean);
					if (realFirstChar != null)
					{
						TreeSet chars = (TreeSet)letterChars.get(firstChar);
						if (chars == null)
							chars = (TreeSet)letterChars.get(new Character('#'));
						chars.add(realFirstChar);
					}
				}
			}

			List data = new ArrayList();
			for (Iterator iter = letters.keySet().iterator(); iter.hasNext();)
			{
				Character letter = (Character) iter.next();
				Map letterBean = new HashMap();
				List letterData = (List) beans.get(letter);
				logOIDs("LETTER=" + letter, letterData, dataProvider.getEntityId(), pageContext, this);
				List outputIds = dataProvider.getOutputIds();
				// The arrays list is read by the same position as outputIds, and each array is
				// stored as the output id followed by "Array".
				List arrays = BeanHelper.toArrays(dataProvider.getOutputNames(), letterData.toArray(), this);
				for (int i1 = 0; i1 < outputIds.size(); i1++) {
					Object[] values = (Object[]) arrays.get(i1);
					letterBean.put(outputIds.get(i1) + "Array", values);
					// dataSize is set inside the loop, so it ends as the length of the last
					// output's array.
					letterBean.put("dataSize", new Integer(values.length));
				}
				letterBean.put("letterChar", letter);
				// The TreeSet keeps the original-case initials sorted and without duplicates
				// before they become a String array.
				String[] chars = (String[])new ArrayList((TreeSet)letterChars.get(letter)).toArray(ArrayUtils.EMPTY_STRING_ARRAY);
				letterBean.put("letter", chars);
				data.add(letterBean);
			}
			bean.setData(data);
			// dataSize counts buckets, not rows: 27 without numbers, 37 with them.
			bean.setDataSize(data.size());
			return bean;
		} catch (Throwable e) {
			logError("Could not execute service", e);
			throw new RTXException(e);
		} finally {
			commitAndClose(hbSession, true);
		}
	}

	private String getRealFirstChar(Object bean) throws RTXException {
		// Takes the first character as written, with no case change, for the per-bucket character
		// list.
		String name = StringUtils.defaultString(BeanHelper.asString(BeanHelper.getBeanProperty(bean, searchFieldName, this)));
		if (name.length() > 0)
			return name.substring(0, 1);
		return null;
	}

	private Character getFirstChar(Object bean) throws RTXException {
		// Uppercases the value so that lower and upper initials share a bucket.
		String name = StringUtils.defaultString(BeanHelper.asString(BeanHelper.getBeanProperty(bean, searchFieldName, this))).toUpperCase();
		if (name.length() > 0)
			return new Character(name.charAt(0));
		return null;
	}
}
