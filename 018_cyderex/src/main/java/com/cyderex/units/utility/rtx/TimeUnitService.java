/*
 * Builds a TimeUnitBean around a Calendar, set from the first non-empty of three inputs read from
 * the local context under the unit id plus ".time", ".date" or ".timeStamp", or left at the
 * current time. computeParameterValue and execute both go through getUnitBean, which caches the
 * bean in the local context under '_' plus the id, so later reads on the same context share one
 * bean. A parse failure is logged and the bean still holds the current time.
 */
package com.cyderex.units.utility.rtx;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.utility.rtx.beans.TimeUnitBean;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class TimeUnitService extends AbstractService implements RTXCachedContentUnitService, RTXOperationUnitService {

    public TimeUnitService(String id, RTXManager mgr, Element descr) {
        super(id, mgr, descr);
    }

    public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
        Object unitBean = getUnitBean(pageContext, sessionContext);
        return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
    }

    public Object execute(Map localContext, Map sessionContext) throws RTXException {
        return getUnitBean(localContext, sessionContext);
    }

    protected Object getUnitBean(Map localContext, Map sessionContext) throws RTXException {
        Object unitBean = localContext.get('_' + getId());
        // The bean is rebuilt when none is cached or when the "com.cyderex.rtx.IN_OPERATION" flag
        // is Boolean.TRUE, so during an operation each call recomputes from the current inputs
        // instead of reusing the cached bean.
        if(unitBean == null || Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))){
            unitBean = createUnitBean(localContext, sessionContext);
        }
        // The bean is stored even when reused; for id "t1" the key is "_t1".
        localContext.put('_' + getId(), unitBean);
        return unitBean;
    }

    public Object createUnitBean(Map localContext, Map sessionContext) throws RTXException {
        Calendar calendar = Calendar.getInstance();

        try {
            String inputTime = BeanHelper.asString(localContext.get(getId() + ".time"));
            String inputDate = BeanHelper.asString(localContext.get(getId() + ".date"));
            String inputTimestamp = BeanHelper.asString(localContext.get(getId() + ".timeStamp"));

            // Only one input is used: time wins over date, and date over timestamp, so if both
            // time and date are set, the date is ignored.
            if (!StringUtils.isEmpty(inputTime)) {
                logDebug("Input Time = '" + inputTime + "'");
                SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");
                // The pattern has no date part, so "08:30:00" parses to 08:30:00 on the epoch day
                // in the default time zone, not today.
                calendar.setTime( fmt.parse(inputTime ) );
            } 
            else if (!StringUtils.isEmpty(inputDate)) {
                logDebug("Input Date = '" + inputDate + "'");
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
                calendar.setTime( fmt.parse(inputDate) );
            }
            else if (!StringUtils.isEmpty(inputTimestamp)) {
                logDebug("Input Time Stamp = '" + inputTimestamp + "'");
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" );
                calendar.setTime(fmt.parse(inputTimestamp.toString()));
            } else {
                logDebug("Current timestamp = '" + new Timestamp(calendar.getTimeInMillis()) + "'");
            }
        } catch(ParseException pe) {
            // A throwing parse never reaches setTime, so the calendar keeps the current time.
            logError("Could not parse input value", pe);
        }

        return new TimeUnitBean(calendar);
    }

    public void dispose() {
    }
}
