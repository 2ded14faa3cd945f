/*
 * Steps through the array at "<id>.array" one element per execution, keeping the position in the
 * operation context under "<id>.currentIndex". Each call advances the index (starting at 0) and
 * tells LoopHandler the loop started. It returns "success.next" with "index", the element under
 * "next" and the same-index element of each SecondaryArray. When the index reaches the size, it
 * ends the loop in LoopHandler, removes the index and returns "success.end". The size is the array
 * length, capped by a positive IterationSize, or "<id>.iterationCount" when that comes to zero.
 */
package com.cyderex.units.controlflow.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.LoopHandler;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * Unit that implement a cycle on an input array.
 */
public class LoopUnitService extends AbstractService implements
		RTXOperationUnitService {

	private int maxSize;

	/**
     * Constructor.
     */
	public LoopUnitService(String id, RTXManager manager, Element descriptor) {
		super(id, manager, descriptor);
		// NumberUtils.toInt gives 0 for missing or non-numeric text, which means no cap.
		this.maxSize = NumberUtils.toInt(descriptor.valueOf("IterationSize"));
	}
	
	/* 
	 * @see com.cyderex.rtx.RTXOperationUnitService#execute(java.util.Map, java.util.Map)
	 */
	public Object execute(Map operationContext, Map sessionContext)
			throws RTXException {
		Object[] objs;
		String arrayId = new StringBuffer(String.valueOf(getId())).append(".array").toString();
		objs = getArray(operationContext, arrayId);
		
		String currentIndexId = new StringBuffer(String.valueOf(getId())).append(".currentIndex").toString();
		// Null on the first execution and after the index was removed when a loop ended.
		Integer currentIndex = (Integer)operationContext.get(currentIndexId);
		if (currentIndex == null) {
			currentIndex = new Integer(0);
		} else {
			currentIndex = new Integer(currentIndex.intValue() + 1);
		}
		operationContext.put(currentIndexId, currentIndex);

		int size = objs.length;
		// For example, a 10-element array with IterationSize 3 yields indexes 0 to 2, then ends.
		if (this.maxSize > 0) {
			size = Math.min(this.maxSize, size);
		}
		
		// A count-only loop. For example, no array and iterationCount "5" give indexes 0 to 4,
		// while a non-numeric count gives 0 and the loop ends at once.
		if (size <= 0) {
			size =  NumberUtils.toInt(BeanHelper.asString(operationContext.get(new StringBuffer(String.valueOf(getId())).append(".iterationCount").toString())), 0);
		}
		
		ExtendedOperationUnitBean result = new ExtendedOperationUnitBean();
		result.put("index", currentIndex);
		if (currentIndex.intValue() >= size) {
			LoopHandler.get(operationContext).endLoop(getId());
			result.setResultCode("success.end");
			// Removing the index makes the next entry into this unit start again at 0.
			operationContext.remove(currentIndexId);
			return result;
		}
		LoopHandler.get(operationContext).startLoop(getId(), operationContext);
		result.setResultCode("success.next");
		// In a count-only loop, the array is empty, so no "next" value is set.
		if (!ArrayUtils.isEmpty(objs)) {
			result.put("next", normalize(objs[currentIndex.intValue()]));
		}
		for (Iterator it = getDescriptor().elementIterator("SecondaryArray"); it.hasNext(); ) {
			Element secArrayElem = (Element)it.next();
			String paramId = secArrayElem.attributeValue("id", "");
			Object[] secObjs = getArray(operationContext, paramId);
			// A shorter secondary array simply omits its key once the index passes its end.
			if (currentIndex.intValue() < secObjs.length) {
				result.put(paramId, normalize(secObjs[currentIndex.intValue()]));
			}
		}
		return result;
	}
	
	/**
	 * Replaces a null element with the ObjectUtils.NULL placeholder, so the bean always receives a
	 * non-null value.
	 */
	private Object normalize(Object object) {
		if (object != null) {
			return object;
		}
		return ObjectUtils.NULL;
	}

	/**
     * Obtains an array from the input map.
     * 
     * @param input input map containing the array.
     * @param id key of the array in the input map.
     * @return an array.
     */
	private Object[] getArray(Map input, String id) {
		// An Object[] is used as is; any other value goes through BeanHelper.asObjectArray.
		Object obj = input.get(id);
		Object[] obs = (Object [])null;
		if (obj instanceof Object[]) {
			obs = (Object[])obj;
		} else {
			obs = BeanHelper.asObjectArray(obj);
		}
		return obs;
	}

	/* 
	 * @see com.cyderex.rtx.RTXService#dispose()
	 */
	public void dispose() {
	}
}
