package com.cyderex.units.operation.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.BasicOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;

import java.util.Map;

import org.dom4j.Element;

/**
 * RTXService che non esegue alcuna operazione e restituisce sempre
 * risultato OK.
 */
public class NoOpOperationUnitService extends AbstractService implements RTXOperationUnitService {
	
	/**
	 * Costruisce un'istanza del servizio.
	 * 
	 * @param id l'identificativo dell'istanza
	 * @param mgr l'istanza del {@link RTXManager}
	 * @param descr l'elemento DOM di descrizione prodotto in fase di compilazione
	 */
	public NoOpOperationUnitService(String id, RTXManager mgr, Element descr) {
		// The descriptor holds nothing this service reads.
		super(id, mgr, descr);
	}

	/** 
	 * Implementazione del metodo di {@link RTXOperationUnitService}
	 */
	public Object execute(Map pageContext, Map sessionContext) throws RTXException {
		// A new bean is built on each call. Neither context map is read or changed, so the result
		// code is always "success".
		BasicOperationUnitBean bean = new BasicOperationUnitBean();
		bean.setResultCode("success");
		return bean;
	}

	/**
	 * Implementazione del metodo di {@link RTXOperationUnitService}
	 */
	public void dispose() {}
}
