package com.cyderex.units.content.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormatSymbols;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class provides methods useful for Event Calendar Unit Content Service
 * implementations.
 */
public class EventCalendarUnitHelper {

	// name of the unit
	private String unitId;

	// boolean indicating whether to use long or short month names
	private boolean shortMonths;

	// boolean indicating whether to use long or short weekdate names
	private boolean shortWeekdays;

	//how many years to display in the year drop down
	private int numberOfYears;
	
	/**
	 * numberOfYears sets how many consecutive years form the middle of the years array.
	 */
	public EventCalendarUnitHelper(String unitId, boolean shortMonths,
			boolean shortWeekdays, int numberOfYears) {
		this.unitId = unitId;
		this.shortMonths = shortMonths;
		this.shortWeekdays = shortWeekdays;
		this.numberOfYears = numberOfYears;
	}
	
	/**
	 * Creates the calendar bean for the month selected in the page context.
	 */
	public ExtendedContentUnitBean createCalendarBean(Map pageContext,
			Map sessionContext) throws RTXException {
		ExtendedContentUnitBean bean = new ExtendedContentUnitBean();
		// create calendar and set its time
		GregorianCalendar2 calendar = new GregorianCalendar2();
		// currentDate is taken before the time fields are cleared, so without an input date it
		// keeps the current time of day.
		Date currentDate = new Date(calendar.getTimeMillis());
		// HOUR 0 with AM_PM 0 means midnight, so the dates built below fall at the start of each
		// day.
		calendar.set(GregorianCalendar.HOUR, 0);
		calendar.set(GregorianCalendar.MINUTE, 0);
		calendar.set(GregorianCalendar.SECOND, 0);
		calendar.set(GregorianCalendar.MILLISECOND, 0);
		calendar.set(GregorianCalendar.AM_PM, 0);
		String inputDate = BeanHelper.asString(pageContext.get(new StringBuffer(String.valueOf(this.unitId)).append(".inputDate").toString()));
		if(!StringUtils.isBlank(inputDate)) {
			// A space marks the timestamp form "yyyy-mm-dd hh:mm:ss[.f]", otherwise "yyyy-mm-dd"
			// is expected. Both parsers throw IllegalArgumentException on other text. setTime then
			// brings in the input's own time of day.
			if(inputDate.indexOf(" ") > 0) {
				Timestamp ts = Timestamp.valueOf(inputDate);
				currentDate =  new Date(ts.getTime());
			} else {
				currentDate =  Date.valueOf(inputDate);
			}
			calendar.setTime(currentDate);
		}
		
		// save the day
		int day = calendar.get(GregorianCalendar.DATE);
		// set the first day of the month
		calendar.set(GregorianCalendar.DATE, 1);
		// set the month, if any
		if (pageContext.get(new StringBuffer(String.valueOf(this.unitId)).append(".currentMonth").toString()) != null) {
			// The month is zero-based (0 = January) and must be a numeric String. The day is
			// already 1, so changing the month cannot roll over (Jan 31 to February would
			// otherwise land in March).
			int inputMonth = Integer.parseInt((String)pageContext.get(new StringBuffer(String.valueOf(this.unitId)).append(".currentMonth").toString()));
			calendar.set(GregorianCalendar.MONTH, inputMonth);
		}
		// set the year, if any
		if (pageContext.get(new StringBuffer(String.valueOf(this.unitId)).append(".currentYear").toString()) != null) {
			int inputYear = Integer.parseInt((String)pageContext.get(new StringBuffer(String.valueOf(this.unitId)).append(".currentYear").toString()));
			calendar.set(GregorianCalendar.YEAR, inputYear);
		}
		
		// Restores the saved day, clipped to the month length, e.g. day 31 moved into February
		// 2023 becomes 28.
		int maxDay = calendar.getActualMaximum(GregorianCalendar.DATE);
		calendar.set(GregorianCalendar.DATE, Math.min(day, maxDay));

		int month = calendar.get(GregorianCalendar.MONTH);
		int year = calendar.get(GregorianCalendar.YEAR);
		// create the years block
		int[] years = new int[numberOfYears + 2];
		// Example: year 2024 with 5 years gives startYear 2022 and years {2023, 2022, 2023, 2024,
		// 2025, 2026, 2025}. The first slot is always the previous year and the last is always the
		// next year.
		int startYear = 1 + year - (numberOfYears / 2 + 1);
		
		years[0] = year - 1;
		for (int i = 0; i < numberOfYears; ++i) {
			years[i + 1] = startYear + i;
		}
		years[years.length - 1] = year + 1;
		// create the days arrays
		Date[] dates = new Date[calendar.getActualMaximum(GregorianCalendar.DATE)];
		int[] daysOfWeek = new int[calendar.getActualMaximum(GregorianCalendar.DATE)];
		for (int i = 0; i < dates.length; ++i) {
			calendar.set(GregorianCalendar.DATE, i + 1);
			dates[i] = new Date(calendar.getTimeMillis());
			// DAY_OF_WEEK uses the Calendar constants 1 = Sunday through 7 = Saturday.
			daysOfWeek[i] = calendar.get(GregorianCalendar.DAY_OF_WEEK);
		}
		// sets parameters
		bean.put("datesSize", new Integer(dates.length));
		bean.put("years", years);
		bean.put("daysOfWeek", daysOfWeek);
		// currentDate stays the input date (or now). It is not moved by currentMonth or
		// currentYear.
		bean.put("currentDate", currentDate);
		bean.put("currentMonth", new Integer(month));
		bean.put("currentYear", new Integer(year));
		bean.put("calendar", calendar);
		// parameters for calendarUnit
		DateBean[] eventCalendarArray = new DateBean[dates.length];
		// Every day starts with an empty data array and dataSize 0.
		for (int i = 0; i < dates.length; i++) {
			Object[] entityData = new Object[] {};
			Date date = dates[i];
			DateBean dateBean = new DateBean();
			dateBean.setDate(date);
			dateBean.setDataSize(0);
			dateBean.setData(entityData);
			eventCalendarArray[i] = dateBean;
		}
		bean.put("date", eventCalendarArray);
		// return the bean
		return bean;
	}

	/**
	 * A method that localizes calendar bean according to running locale, as for
	 * page descriptors configuration.
	 * 
	 * @param bean
	 *            the calendar bean to be localized
	 * @param pageContext
	 *            the Unit pageContext.
	 * @param sessionContext
	 *            the Unit sessionContext.
	 * @param service
	 *            the running service
	 * @throws RTXException
	 *             in case of errors during method processing
	 */
	public void localizeCalendarBean(ExtendedContentUnitBean bean,
			Map pageContext, Map sessionContext, RTXService service)
			throws RTXException {
		// get the manager and the localization service
		RTXManager manager = service.getManager();
		RTXLocalizationService i18nService = manager.getLocalizationService();

		// get current page Locale
		List userPreferredLocales = (List) pageContext
				.get("USER_PREFERRED_LOCALES");
		String pageId = BeanHelper
				.asString(pageContext.get("com.cyderex.rtx.PAGE"));
		Locale currentLocale = i18nService.getLocale(pageId,
				userPreferredLocales, pageContext, sessionContext);
		// get the formatter directive about month
		DateFormatSymbols symbols = new DateFormatSymbols(currentLocale);
		String[] calendarMonths = shortMonths ? symbols.getShortMonths()
				: symbols.getMonths();
		// getMonths returns 13 entries, the last one empty, so only the first 12 are copied.
		String[] months = { calendarMonths[0], calendarMonths[1],
				calendarMonths[2], calendarMonths[3], calendarMonths[4],
				calendarMonths[5], calendarMonths[6], calendarMonths[7],
				calendarMonths[8], calendarMonths[9], calendarMonths[10],
				calendarMonths[11] };
		bean.put("monthNames", months);
		// get the formatter directive about weekdays
		String[] calendarDays = shortWeekdays ? symbols.getShortWeekdays()
				: symbols.getWeekdays();
		// Weekday names are indexed by Calendar.SUNDAY (1) to SATURDAY (7), and index 0 is empty.
		// So days[n] names a daysOfWeek value of n + 1.
		String[] days = { calendarDays[1], calendarDays[2], calendarDays[3],
				calendarDays[4], calendarDays[5], calendarDays[6],
				calendarDays[7] };
		bean.put("dayOfWeekNames", days);

	}

}
