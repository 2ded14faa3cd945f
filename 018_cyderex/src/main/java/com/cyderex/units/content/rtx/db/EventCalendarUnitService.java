/*
 * Builds a one-month calendar bean through EventCalendarUnitHelper and attaches to each day the
 * query rows whose configured date attribute falls on that day. The constructor reads the short
 * month and weekday flags, the years block size and the query, and maps the DateAttribute value to
 * a field name. createUnitBean computes the first and last day of the bean's current month and
 * puts them in the page context under the unit id with ".gteq" and ".lteq" before the query runs.
 * getUnitBean keeps the bean in the page context under "_" plus the id, rebuilds it when its
 * dataSize is 0, and localizes it on every call.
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
import com.cyderex.units.content.rtx.DateBean;
import com.cyderex.units.content.rtx.EventCalendarUnitHelper;
import com.cyderex.units.content.rtx.GregorianCalendar2;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.Session;

/**
 * This class implements the service of an event calendar unit.
 *
 */
public class EventCalendarUnitService extends AbstractDBService implements RTXCachedContentUnitService {

	protected DataProvider dataProvider;
	protected String dateAttribute;
	private EventCalendarUnitHelper calendarHelper;

	public EventCalendarUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		// Only the exact value "true" turns the flag on; any other value, including a missing one,
		// gives false.
		boolean shortMonths = "true".equals(DescriptorHelper.getChildValue(descr, "ShortMonths", true, this));
		boolean shortWeekdays = "true".equals(DescriptorHelper.getChildValue(descr, "ShortWeekdays", true, this));
		// NumberUtils.toInt falls back to 5 when the value is missing or not a number.
		int numberOfYears = NumberUtils.toInt(DescriptorHelper.getChildValue(descr, "YearsBlockSize", true, this), 5);
		calendarHelper = new EventCalendarUnitHelper(getId(), shortMonths, shortWeekdays, numberOfYears);
		dataProvider = new DataProvider(DescriptorHelper.getChild(descr, "Query", true, this), this);

		dateAttribute = DescriptorHelper.getChildValue(descr, "DateAttribute", true, this);
		// The descriptor's attribute name is replaced by its field name, which is what the row
		// beans are read with later.
		dateAttribute = getManager().getModelService().getAttributeFieldName(dateAttribute);
	}

	protected Object getUnitBean(Map pageContext, Map sessionContext) throws RTXException {
		Object bean = pageContext.get(new StringBuffer().append('_').append(getId()).toString());
		if (bean == null)
		{
			bean = createUnitBean(pageContext, sessionContext);
		} else {
			int dataSize = ((Integer)BeanHelper.getBeanProperty(bean, "dataSize", this)).intValue();
			if (dataSize == 0) bean = createUnitBean(pageContext, sessionContext);
		}
		pageContext.put(new StringBuffer().append('_').append(getId()).toString(), bean);
		if (bean instanceof ExtendedContentUnitBean)
			calendarHelper.localizeCalendarBean((ExtendedContentUnitBean) bean, pageContext, sessionContext ,this);
		return bean;
	}
	
	public Object computeParameterValue(String outputParamName, Map parameters, Map sessionContext) throws RTXException {
		// This unit exposes no output parameters; it always returns null.
		return null;
	}

	public void dispose() {
	}

	public Object execute(Map parameters, Map sessionContext) throws RTXException {
		return getUnitBean(parameters, sessionContext);
	}

	public Object createUnitBean(Map pageContext, Map sessionContext) throws RTXException {
		ExtendedContentUnitBean bean = calendarHelper.createCalendarBean(pageContext, sessionContext);
		if (dataProvider.isEmptyPolicyApplicable(pageContext, sessionContext)) {
			return bean;
		}
		GregorianCalendar2 calendar = (GregorianCalendar2) bean.get("calendar");
		int year = ((Integer) bean.get("currentYear")).intValue();
		// currentMonth plus one is the month number used in the date strings, so a currentMonth of
		// 2 gives month 3.
		int month = ((Integer) bean.get("currentMonth")).intValue() + 1;
		int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Months below 10 get a leading zero so Date.valueOf accepts the string; for month 3 with
		// maxDay 31 the bounds end in "-03-01" and "-03-31".
		String firstDay = new StringBuffer().append(year).append("-").append((month < 10) ? "0" : "").append(month).append("-01").toString();
		String lastDay = new StringBuffer().append(year).append("-").append((month < 10) ? "0" : "").append(month).append("-").append(maxDay).toString();

		pageContext.put(new StringBuffer().append(getId()).append(".gteq").toString(), Date.valueOf(firstDay));
		pageContext.put(new StringBuffer().append(getId()).append(".lteq").toString(), Date.valueOf(lastDay));
		Session hbSession = null;
		try {
			hbSession = openSession(dataProvider.getHibernateService(), pageContext, sessionContext);
			List data = dataProvider.list(hbSession, pageContext, sessionContext);
			// With no rows the day beans are returned as the helper created them.
			if (data.isEmpty()) return bean;
			
			logOIDs("", data, dataProvider.getEntityId(), pageContext, this);
			
			DateBean[] eventCalendarArray = (DateBean[]) bean.get("date");
			// Every row is compared against every day, so the work grows with days times rows.
			for (int i = 0; i < eventCalendarArray.length; i++)
			{
				DateBean dateBean = eventCalendarArray[i];
				Date date = dateBean.getDate();

				List dateData = new ArrayList();
				for (int j = 0; j < data.size(); j++)
				{
					Object rowBean = data.get(j);
					Object eventDate = BeanHelper.getBeanProperty(rowBean, dateAttribute, this);
					
					// Dates are matched by their toString form, so only the day counts; a
					// Timestamp is first converted to java.sql.Date, dropping its time, and values
					// of any other type are never matched.
					if (eventDate instanceof Date) {
						if (date.toString().equals(eventDate.toString()))
							dateData.add(rowBean);
					} else if (eventDate instanceof Timestamp) {
						eventDate = new Date(((Timestamp)eventDate).getTime());
						if (date.toString().equals(eventDate.toString()))
							dateData.add(rowBean);
					}
				}
				// Each day gets its own count and array, which are empty when no row matched that
				// day.
				dateBean.setDataSize(dateData.size());
				dateBean.setData(dateData.toArray());
			}
			return bean;
		} catch (Throwable e) {
			logError("Could not execute service", e);
			throw new RTXException(e);
		} finally {
			commitAndClose(hbSession, true);
		}
	}
}
