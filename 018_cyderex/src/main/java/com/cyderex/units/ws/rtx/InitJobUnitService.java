/*
 * Operation unit that reads nothing from either context and always returns a basic bean with
 * result code "success".
 */
package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.BasicOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;

import java.util.Map;

import org.dom4j.Element;

public class InitJobUnitService extends AbstractService implements RTXOperationUnitService {
    public InitJobUnitService(String id, RTXManager mgr, Element descr) {
        super(id, mgr, descr);
    }

    public Object execute(Map pageContext, Map sessionContext) throws RTXException {
        BasicOperationUnitBean bean = new BasicOperationUnitBean();
        bean.setResultCode("success");
        return bean;
    }

    public void dispose() {

    }

}
