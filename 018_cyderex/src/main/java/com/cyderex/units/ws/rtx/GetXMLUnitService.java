/*
 * Loads an XML document and exposes it through an XMLDocumentBean, as both an operation unit and a
 * cached content unit. The configured sourceType picks the input: a fixed URL, a URL, BLOB or text
 * from the context under "<id>.url", "<id>.blob" or "<id>.text". getUnitBean caches the bean in
 * the local context under "_<id>", which execute and computeParameterValue share. Load or parse
 * failures are logged and recorded on the bean as "error" rather than thrown.
 */
package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.units.ws.rtx.beans.XMLDocumentBean;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class GetXMLUnitService extends AbstractService implements RTXCachedContentUnitService,
    RTXOperationUnitService {

    /**
     * These four values are the only recognised sourceType settings; any other value gives a bean
     * with result code "error" and no message.
     */
    private static final String STATIC_URL = "static"; //$NON-NLS-1$

    private static final String DYNAMIC_URL = "dynamic"; //$NON-NLS-1$

    private static final String BLOB = "blob"; //$NON-NLS-1$

    private static final String TEXT = "text"; //$NON-NLS-1$

    private String staticUrl;
    private String sourceType;

    /**
     * Fails early when sourceType is blank, or when it is "static" and no url attribute is set, so
     * createUnitBean can rely on those values.
     */
    public GetXMLUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
        super(id, mgr, descr);
        this.staticUrl = descr.valueOf("GetXMLUnit/@url"); //$NON-NLS-1$
        this.sourceType = descr.valueOf("GetXMLUnit/@sourceType"); //$NON-NLS-1$
        if (StringUtils.isBlank(this.sourceType)){
            throw new RTXException("The required source type has not been set."); //$NON-NLS-1$
        }
        if (GetXMLUnitService.STATIC_URL.equals(this.sourceType)
            && StringUtils.isBlank(this.staticUrl)) {
            throw new RTXException("The required static URL has not been set."); //$NON-NLS-1$
        }
    }

    /**
     * Reads one property from the same cached bean that execute uses, so repeated parameter
     * lookups in a page do not reload the document.
     */
    public Object computeParameterValue(String outputParamName, Map pageContext,
        Map sessionContext) throws RTXException {
        Object unitBean = getUnitBean(pageContext, sessionContext);
        return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
    }

    public Object execute(Map localContext, Map sessionContext) throws RTXException {
        return getUnitBean(localContext, sessionContext);
    }

    /**
     * The cached bean is reused unless the context's IN_OPERATION flag is TRUE, in which case it
     * is always rebuilt. The result is stored back in either case, so later lookups in the same
     * context see it.
     */
    protected Object getUnitBean(Map localContext, Map sessionContext) throws RTXException {
        Object unitBean = localContext.get(new StringBuffer().append('_')
            .append(this.getId()).toString());
        if (unitBean == null || Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
            unitBean = createUnitBean(localContext, sessionContext);
        }
        localContext.put(new StringBuffer().append('_').append(
            this.getId()).toString(), unitBean);
        return unitBean;
    }

    public Object createUnitBean(Map localContext, Map sessionContext) throws RTXException {
        XMLDocumentBean resultBean = new XMLDocumentBean();
        Document doc = null;
        if (GetXMLUnitService.STATIC_URL.equals(this.sourceType)) {
            doc = processURL(this.staticUrl, resultBean);
        } else if (GetXMLUnitService.DYNAMIC_URL.equals(this.sourceType)) {
            String paramName = this.getId() + ".url";
            String url = BeanHelper.asString(localContext.get(paramName));
            // A blank dynamic URL is reported on the bean and returns at once, without trying to
            // open anything.
            if (StringUtils.isBlank(url)) {
                this.fail("Missing required URL input parameter (" + paramName + ")", null,
                    resultBean);
                return resultBean;
            }
            doc = processURL(url, resultBean);
        } else if (GetXMLUnitService.BLOB.equals(this.sourceType)) {
            String paramName = this.getId() + ".blob";
            RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(localContext.get(paramName),
                getManager());
            if (blobData != null) {
                // The BLOB is bound to the current local context before it is read.
                blobData.setTransaction(localContext);
            }
            doc = processBLOB(blobData, resultBean, paramName);
        } else if (GetXMLUnitService.TEXT.equals(this.sourceType)) {
            String paramName = this.getId() + ".text";
            String text = BeanHelper.asString(localContext.get(paramName));
            doc = processText(text, resultBean, paramName);
        }
        if (doc != null) {
            resultBean.setXmlDocument(doc);
            resultBean.setResultCode("success"); //$NON-NLS-1$
            if (this.getLog().isDebugEnabled()) {
                this.logDebug("Read document: " + SystemUtils.LINE_SEPARATOR //$NON-NLS-1$
                    + XMLUtils.toString(doc));
            }
        } else {
            resultBean.setResultCode("error"); //$NON-NLS-1$
        }
        return resultBean;
    }

    /**
     * A string containing "://" is opened as a java.net.URL, for example an http address. Anything
     * else, such as "data/a.xml", is resolved through the manager's resource streams. Returns null
     * after recording the failure on the bean, and always closes the stream; closeQuietly also
     * accepts a stream that was never opened.
     */
    private Document processURL(String url, XMLDocumentBean resultBean) {
        InputStream inStream = null;
        try {
            if (StringUtils.contains(url, "://")) { //$NON-NLS-1$
                inStream = new URL(url).openStream();
            } else {
                inStream = this.getManager().getResourceStream(url);
            }
            return XMLUtils.parse(inStream);
        } catch (MalformedURLException exc) {
            this.fail("Could not open an input stream for the URL " + url, exc, resultBean); //$NON-NLS-1$
        } catch (IOException exc) {
            this.fail("Could not open an input stream for the URL " + url, exc, resultBean); //$NON-NLS-1$
        } catch (Throwable exc) {
            this.fail("Could not parse the document at the URL " + url, exc, resultBean); //$NON-NLS-1$
        } finally {
            IOUtils.closeQuietly(inStream);
        }
        return null;
    }

    /**
     * Blank text is not an error: it yields an empty new document, so the bean still reports
     * "success". Returns null only after a parse failure.
     */
    private Document processText(String text, XMLDocumentBean resultBean, String paramName) {
        if (StringUtils.isNotBlank(text)) {
            try {
                return XMLUtils.parse(text);
            } catch (Throwable exc) {
                this.fail(
                    "Could not parse the text content associated to the input parameter '" + paramName + "'",
                    exc, resultBean);
            }
        } else {
            return XMLUtils.newDocument();
        }
        return null;
    }

    /**
     * A missing BLOB likewise yields an empty document; null is returned only when opening or
     * parsing fails, and the stream is always closed.
     */
    private Document processBLOB(RTXBLOBData blobData, XMLDocumentBean resultBean, String paramName) {
        if (blobData != null) {
            InputStream inStream = null;
            try {
                inStream = blobData.openFileInputStream();
                return XMLUtils.parse(inStream);
            } catch (Throwable exc) {
                this.fail(
                    "Could not parse the BLOB content associated to the input parameter '"
                        + paramName + "'", exc, resultBean);
            } finally {
                IOUtils.closeQuietly(inStream);
            }
        } else {
            return XMLUtils.newDocument();
        }
        return null;
    }

    /**
     * Records the failure on the bean with the unit id prefixed, for example "[u1] Missing
     * required URL input parameter (u1.url)".
     */
    private void fail(String msg, Throwable t, XMLDocumentBean resultBean) {
        this.logError(msg, t);
        resultBean.setErrorMessage("[" + this.getId() + "] " + msg);
        resultBean.setException(t);
        resultBean.setResultCode("error"); //$NON-NLS-1$
    }

    public void dispose() {
        
    }

}
