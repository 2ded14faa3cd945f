/*
 * Builds a scrolled, block-by-block list of one entity's rows for a content unit. The constructor
 * reads the entity, selector, sort attributes and result limits from an XML descriptor.
 * createUnitBean evaluates the selector, lets a ScrollerHelper pick the current block and fills an
 * ExtendedContentUnitBean. getUnitBean keeps that bean in the page context, so execute and
 * computeParameterValue share one evaluation per page context.
 */
package com.cyderex.units.content.rtx.vdb;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ScrollerHelper;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.Selector;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class ScrollerUnitService extends AbstractVDBService implements RTXCachedContentUnitService {
	protected Selector selector;
	protected Comparator rowComparator;
	protected String entityId;
	protected Class outputClass;
	protected int maxResults;
	protected int blockFactor;
	protected int blockWindow;
	protected ScrollerHelper scrollerHelper;
	
	public ScrollerUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		this.entityId = DescriptorHelper.getChildValue(descr, "Entity", true, this);
		this.outputClass = mgr.getModelService().getEntityClass(entityId);
		this.selector = new Selector(descr.element("Selector"), this.entityId, this);
		this.rowComparator = createComparator(descr.elements("SortAttribute"));
		
		Element results = DescriptorHelper.getChild(descr, "Results", true, this);
		// A missing or non-numeric attribute falls back to -1, and the same applies to blockFactor
		// and blockWindow below.
		maxResults = NumberUtils.toInt(results.valueOf("@maxResults"), -1);
		blockFactor = NumberUtils.toInt(results.valueOf("@blockFactor"), -1);
		blockWindow = NumberUtils.toInt(results.valueOf("@blockWindow"), -1);
		
		scrollerHelper = getScrollerHelper();
	}
	
	protected ScrollerHelper getScrollerHelper() throws RTXException {
		// Anonymous subclass whose only change is that useFirstElementAsCurrent returns true.
		return new ScrollerHelper(this, entityId, blockFactor, blockWindow) {
			public boolean useFirstElementAsCurrent() {
				return true;
			}
		};
	}
	
	public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
		Object unitBean = getUnitBean(pageContext, sessionContext);
		if (unitBean == null) {
			return null;
		}

		// Output parameters are read from the bean only when it holds at least one row, so an
		// empty result gives null for every parameter.
		int dataSize = (Integer) BeanHelper.getBeanProperty(unitBean, "dataSize", this);
		if (dataSize > 0) {
			return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
		}
		return null;
	}
	
	public Object execute(Map pageContext, Map sessionContext) throws RTXException {
		return getUnitBean(pageContext, sessionContext);
	}

	protected Object getUnitBean(Map pageContext, Map sessionContext) throws RTXException {
		// The cache key is an underscore plus the unit id, so id "u1" is stored under "_u1".
		Object unitBean = pageContext.get(new StringBuffer(String.valueOf('_')).append(getId()).toString());
		if (unitBean == null) {
			unitBean = createUnitBean(pageContext, sessionContext);
		}
		// we memorize the result in the page context so that next time it's available
		pageContext.put(new StringBuffer(String.valueOf('_')).append(getId()).toString(), unitBean);
		return unitBean;
	}
	
	public Object createUnitBean(Map pageContext, Map sessionContext) throws RTXException {
		ExtendedContentUnitBean unitBean = new ExtendedContentUnitBean();
		// When the selector's empty policy applies, the bean is returned without querying.
		if (selector.isEmptyPolicyApplicable(pageContext, sessionContext)) {
			return unitBean;
		}
		
		try {
			List virtualTableData = selector.evaluate(pageContext, sessionContext, maxResults, rowComparator, this);
			if (virtualTableData.isEmpty()) {
				return unitBean;
			}
			
			
			// The Pair holds the rows of the current block first and the scroller map second, and
			// both are passed on to updateContext.
			Pair blockData = scrollerHelper.computeBlockData(virtualTableData.iterator(), pageContext, sessionContext);
			Map scroller = (Map) blockData.second;
			List data = (List) blockData.first;
			scrollerHelper.updateContext(data, scroller, unitBean, pageContext);
			logOIDs("", data, entityId, pageContext, this);
			
			return unitBean;
		} catch (Throwable th) {
			logError("Could not execute service", th);
			throw new RTXException(th);
		}
	}

	public void dispose() {
	}
}
