package com.cyderex.units.content.rtx;

import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BasicContentUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.Map;

import org.dom4j.Element;

/**
 * A Content Unit Service that gets a list of messages. The unit Bean contains the
 * following unit properties:
 * <ul>
 * <li>dataSize : the number of elements of data .</li>
 * <li>data : an array of {@link String} containing all the messages obtained and
 * prepared for presentation.</li>
 * </ul>
 * 
 */
public class MultiMessageUnitService extends AbstractService implements RTXContentUnitService {

    // Default message
    String defaultMessage;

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
    public MultiMessageUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
        super(id, mgr, descr);
        // This message is the fallback shown when no messages were collected for the page.
        this.defaultMessage = DescriptorHelper.getChildValue(descr, "Message", true, this);
    }

    /**
     * @see com.cyderex.rtx.RTXContentUnitService#computeParameterValue(java.lang.String,
     *      Map, Map)
     */
    public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
        // obtain the Unit Bean
        Object unitBean = execute(pageContext, sessionContext);

        // The bean is rebuilt by execute on every call and never cached. execute never returns
        // null, so no null check is needed.
        int dataSize = ((Integer) BeanHelper.getBeanProperty(unitBean, "dataSize", this)).intValue();
        if (dataSize > 0) {
            return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
        } else {
            return null;
        }
    }

    /**
     * @see com.cyderex.rtx.RTXContentUnitService#execute(Map pageContext,
     *      Map sessionContext)
     */
    public Object execute(Map pageContext, Map sessionContext) throws RTXException {
        //retrieve collected messages 
        String[] messages = BeanHelper.asStringArray(pageContext.get(new StringBuffer()
                .append(this.getId()).append(".shownMessages").toString()));

        BasicContentUnitBean bean = new BasicContentUnitBean();
        // Messages collected under "<id>.shownMessages" take precedence over the default message.
        if(!BeanHelper.isNullOrEmptyArray(messages)) {
            //set collected messages to bean
            bean.setData(messages);
            bean.setDataSize(messages.length);
            return bean;
        } 

        //if there are no messages, set default one
        if(defaultMessage!=null && !defaultMessage.equals("")) {
            // The default is used only when no messages were collected and it is non-empty. It is
            // wrapped as a single-element array.
            bean.setData(new String[]{defaultMessage});
            bean.setDataSize(1);
            return bean;
        } else {
            //otherwise return an empty list
            bean.setDataSize(0);
            // An empty array rather than null, so callers can always iterate. dataSize 0 makes
            // computeParameterValue return null.
            bean.setData(new String[]{});
            return bean;
        }

    }
    
    /**
     * @see com.cyderex.rtx.RTXService#dispose()
     */
    public void dispose() {
        defaultMessage = null;
    }
  

}
