package com.cyderex.units.operation.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.BasicOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.Map;

import org.dom4j.Element;

/**
 * RTXService delegato agli aspetti operativi dell'operazione di logout;
 * il codice di risultato è la site view configurata.
 */
public class DefaultLogoutUnitService extends AbstractService implements
		RTXOperationUnitService {

	protected String siteView;

	/**
	 * Costruisce un'istanza del servizio.
	 * 
	 * @param id
	 *            l'identificativo dell'istanza
	 * @param mgr
	 *            l'istanza del {@link RTXManager}
	 * @param descr
	 *            l'elemento DOM di descrizione prodotto in fase di
	 *            compilazione
	 * @throws RTXException
	 */
	public DefaultLogoutUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		// The siteView child is required, and it is read once here. Every call to execute returns
		// it unchanged as the result code.
		siteView = DescriptorHelper.getChildValue(descr, "siteView", true, this);
	}

	/**
	 * Implementazione di {@link RTXOperationUnitService#execute(Map, Map)
	 * execute}
	 */
	public Object execute(Map operationContext, Map sessionContext)
			throws RTXException {

		// azzera UserCtx e GroupCtx
		sessionContext.put("UserCtxParam", "0");
		// Both keys are overwritten with the string "0", not removed. Code that reads them after
		// logout finds "0" rather than a missing entry.
		sessionContext.put("GroupCtxParam", "0");
		BasicOperationUnitBean result = new BasicOperationUnitBean();
		result.setResultCode(siteView);
		return result;
	}

	/**
	 * Implementazione di {@link RTXOperationUnitService#dispose() dispose}
	 */
	public void dispose() {
		// After dispose, a later execute would return a null result code.
		siteView = null;
	}
}
