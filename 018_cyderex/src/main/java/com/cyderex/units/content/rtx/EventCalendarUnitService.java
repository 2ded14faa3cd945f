package com.cyderex.units.content.rtx;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * A Content Unit Service that obtains calendar data.
 */

public class EventCalendarUnitService extends AbstractService implements
		RTXCachedContentUnitService {

	// the helper instance to process the calendar bean
	private EventCalendarUnitHelper calendarHelper;

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param id
	 *            the Unit ID.
	 * @param mgr
	 *            the RTXManager.
	 * @param descr
	 *            the Unit descriptor.
	 * @throws RTXException
	 *             in case there are errors during the instantiation.
	 */
	public EventCalendarUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		// Only the exact lower-case text "true" enables short names. Anything else, including
		// "TRUE", gives long names.
		boolean shortMonths = "true".equals(DescriptorHelper.getChildValue(
				descr, "ShortMonths", true, this));
		boolean shortWeekdays = "true".equals(DescriptorHelper.getChildValue(
				descr, "ShortWeekdays", true, this));
		// Falls back to 5 when YearsBlockSize is missing or not an integer.
		int numberOfYears = NumberUtils.toInt(DescriptorHelper.getChildValue(descr,
				"YearsBlockSize", true, this), 5);
		// The unit id is passed so the helper reads the "<id>.inputDate", "<id>.currentMonth" and
		// "<id>.currentYear" page-context keys.
		calendarHelper = new EventCalendarUnitHelper(getId(), shortMonths, shortWeekdays, numberOfYears);
	}

	/**
	 * Use this method when one needs to obtain the Content Unit Bean of an
	 * Event Calendar Unit. In fact, if the Bean is not found in pageContext,
	 * this method creates it. The Unit Bean is created through the
	 * {@link #createUnitBean(Map, Map)} method.
	 * 
	 * @param pageContext
	 *            the page context.
	 * @param sessionContext
	 *            the session context.
	 * @return the Event Calendar Unit Bean.
	 * @throws RTXException
	 *             in case there are errors during the Bean creation.
	 */
	protected Object getUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {
		// The cache key is "_" plus the unit id. A cached bean whose dataSize is 0 is rebuilt as
		// if absent.
		Object bean = pageContext.get(new StringBuffer().append('_').append(
				getId()).toString());
		if (bean == null) {
			bean = createUnitBean(pageContext, sessionContext);
		} else {
			int dataSize = ((Integer) BeanHelper.getBeanProperty(bean,
					"dataSize", this)).intValue();
			if (dataSize == 0) {
				bean = createUnitBean(pageContext, sessionContext);
			}
		}
		pageContext.put(new StringBuffer().append('_').append(getId())
				.toString(), bean);
		// Localization runs on every call, cached bean included, so month and weekday names follow
		// the current page locale. Beans of another type are returned unlocalized.
		if (bean instanceof ExtendedContentUnitBean) {
			// localize bean before returning it
			calendarHelper.localizeCalendarBean(
					(ExtendedContentUnitBean) bean, pageContext, sessionContext, this);
		}
		return bean;
	}

	/**
	 * @see com.cyderex.rtx.RTXContentUnitService#computeParameterValue(java.lang.String,
	 *      Map, Map)
	 */
	public Object computeParameterValue(String outputParamName,
			Map pageContext, Map sessionContext) throws RTXException {
		// This unit exposes no output parameters. The result is always null.
		return null;
	}

	/**
	 * @see com.cyderex.rtx.RTXContentUnitService#execute(Map, Map)
	 */
	public Object execute(Map pageContext, Map sessionContext)
			throws RTXException {
		return getUnitBean(pageContext, sessionContext);
	}

	/**
	 * Creates the Content Unit Bean for the Event Calendar Unit. The default
	 * implementation creates the following parameters:
	 * <ul>
         * <li>datesSize : the size of the dates array.</li>
	 * <li>years : the array of <code>int</code> representing the years values.</li>
	 * <li>daysOfWeek : the array of <code>int</code> representing the sequence of days 
         * of week (for instance : if first day is December 31 1999 value is 6 for 1 January 2000 
         * it is 7) </li>
         * <li>currentYear :  the current year. This is a <code>int</code> value</li>
         * <li>currentMonth : the current month. This is a <code>int</code> value</li>
         * <li>currentDate : the current date.</li>
         * <li>calendar : an instance of {@link GregorianCalendar2} class, i.e. an extension of
         * {@link java.util.GregorianCalendar}</li>
         * <li>monthNames : the array of <code>String</code> representing the months' names,
	 * according to the Locale of the application.</li>
         * <li>dayOfWeekNames : the array of <code>String</code> representing the days of week names,
	 * according to the Locale of the application.</li>
         * <li>date : the array of {@link DateBean} containing the date properties and the
         * selected dataset.</li>
	 * </ul>
	 * 
	 * @param pageContext
	 *            the pageContext.
	 * @param sessionContext
	 *            the sessionContext.
	 * @return the Event Calendar Unit Bean.
	 * @throws RTXException
	 *             in case of error during Bean creation.
	 */
	public Object createUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {
		// return the bean
		return calendarHelper.createCalendarBean(pageContext, sessionContext);
	}

	/**
	 * @see com.cyderex.rtx.RTXService#dispose()
	 */
	public void dispose() {
		// Releases the helper. Bean creation and localization both go through it, so the service
		// is unusable afterwards.
		calendarHelper = null;
	}

}
