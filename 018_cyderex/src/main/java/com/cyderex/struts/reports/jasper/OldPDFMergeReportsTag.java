/*
 * A JSP body tag that reads an XML list of relative URLs from its body and fetches each one over
 * HTTP in the caller's session. It joins the returned PDFs page by page into one temporary PDF.
 * The merged file is stored in the session under a random key, and the browser is redirected to
 * that key. doAfterBody does all the work: it builds a base URI from the optional domain template,
 * downloads each URL into its own temporary file, and copies their pages with iText's PdfCopy. Its
 * finally block deletes the per-URL files but keeps the merged one. fixSessionId and
 * getTextContent shape each URL, and logWrongPDFException records content that could not be read
 * as a PDF.
 */
package com.cyderex.struts.reports.jasper;

import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.struts.HttpRequestHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.util.JRXmlUtils;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Merges the reports of several block (list) URL into a single PDF output.
 */
public class OldPDFMergeReportsTag extends BodyTagSupport {
    public OldPDFMergeReportsTag() {
    }

    /**
     * Optional base URI template that may use the #{scheme}, #{hostAddress}, #{port} and
     * #{contextPath} placeholders. When it is null or empty, the default template made of those
     * four values is used.
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Buffers the body so that doAfterBody can parse the URL list from it.
     */
    public int doStartTag() throws JspException {
        return EVAL_BODY_BUFFERED;
    }

    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    /**
     * Returns SKIP_BODY, so it runs once, after the buffered body has been evaluated. Every
     * failure, including the IOException raised for an unreadable PDF, reaches the page as a
     * JspException from the outer catch.
     */
    public int doAfterBody() throws JspException {
        LOG.debug("Merge report tag started");
        // Declared outside the try so the finally block can delete every downloaded part, even
        // when a later step fails.
        List tempSubReportFiles = new ArrayList();
        HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();
        
        HttpSession session = pageContext.getSession();
        ServletContext servletContext = session.getServletContext();
        RTXManager mgr = (RTXManager)servletContext.getAttribute("com.cyderex.struts.RTX"); 
        HttpRequestHelper requestHelper = 
            (HttpRequestHelper)servletContext.getAttribute(
                    "com.cyderex.struts.HTTP_REQUEST_HELPER");
        
        InputStream jasperStream = null;
        OutputStream tempFileStream = null;
        
        try {
            Document urlsDoc = null;
            BodyContent bodyContent = getBodyContent();
            try {
                // The body must be well-formed XML with a URLSet root and URL children, e.g.
                // <URLSet><URL>report.do?id=1</URL></URLSet>.
                urlsDoc = 
                    JRXmlUtils.parse(new InputSource(bodyContent.getReader()));
            } catch (JRException e) {
                throw new JspException(e);
            }
            // Empties the buffered body once it has been parsed.
            bodyContent.clearBody();
            
            HttpServletRequest request = 
                (HttpServletRequest)pageContext.getRequest();
            String baseURI = 
                StringUtils.defaultIfEmpty(domain, 
                                           "#{scheme}://#{hostAddress}:#{port}#{contextPath}");
            Map variables = new HashMap();
            variables.put("scheme", request.getScheme());
            // Uses this machine's own IP address, so each sub-request goes from the server back to
            // itself rather than to the host name the client used.
            variables.put("hostAddress", 
                          InetAddress.getLocalHost().getHostAddress());
            variables.put("port", Integer.toString(request.getServerPort()));
            variables.put("contextPath", request.getContextPath());
            StrSubstitutor substitutor = 
                new StrSubstitutor(variables, "#{", "}");
            baseURI = substitutor.replace(baseURI);
            if (!baseURI.endsWith("/")) {
                baseURI += "/";
            }
            LOG.debug("Merge report request URI: " + baseURI);
            
            if (urlsDoc != null) {
                Element rootElement = urlsDoc.getDocumentElement();
                if (rootElement == null || 
                    !"URLSet".equals(rootElement.getTagName())) {
                    throw new JspException("The MergeReports tag requires a root element named URLSet");
                }
                List urls = new ArrayList();
                NodeList nodes = rootElement.getChildNodes();
                int nodeCount = nodes.getLength();
                LOG.debug("Merge report session id: " + session.getId());
                // Only direct URL element children are taken; whitespace text and other elements
                // between them are skipped.
                for (int nodeIndex = 0; nodeIndex < nodeCount; nodeIndex++) {
                    Node node = nodes.item(nodeIndex);
                    if (node instanceof Element && 
                        "URL".equals(node.getNodeName())) {
                        // Adds the current session id to each URL as a path parameter, so the
                        // sub-request runs in the browser's session even though it comes from a
                        // new HttpClient without the browser's cookies.
                        urls.add(baseURI + 
                                fixSessionId(getTextContent(node), session.getId()));
                    }
                }
                
                HttpClient client = new HttpClient();
                // Maps each temporary file to its URL, so a parse failure can report which URL
                // returned the bad content.
                Map urlsByTempFiles=new HashMap();
                for (int urlIndex = 0; urlIndex < urls.size(); urlIndex++) {
                    InputStream in = null;
                    OutputStream out = null;
                    GetMethod get = null;
                    try {
                        get = new GetMethod(urls.get(urlIndex).toString());
                        get.setFollowRedirects(true);
                        LOG.debug("Merge report getting URL: " + urls.get(urlIndex));
                        // The response body is saved whatever its status code; content that is not
                        // a PDF is caught only when PdfReader parses it below.
                        client.executeMethod(get);
                        File tempSubReportFile = 
                            File.createTempFile("wr-report", ".pdf");
                        // The file joins the list as soon as it is created and before any bytes
                        // are written, so the finally block deletes it even if the download fails
                        // partway.
                        tempSubReportFiles.add(tempSubReportFile);
                        urlsByTempFiles.put(tempSubReportFile, urls.get(urlIndex));
                        in = get.getResponseBodyAsStream();
                        out = 
                            new BufferedOutputStream(new FileOutputStream(tempSubReportFile));
                        byte[] buffer = new byte[4096];
                        int n = 0;
                        while (-1 != (n = in.read(buffer))) {
                            out.write(buffer, 0, n);
                        }
                    } finally 
                    {
						// Closing both streams and releasing the connection for each URL lets the
						// one client serve the next request.
						IOUtils.closeQuietly(in);
						IOUtils.closeQuietly(out);
						if(get != null) {
							get.releaseConnection();
						}
                    }
                }
                
                // The merged output is registered with the request helper against this session
                // instead of being deleted in the finally block, because the redirect target still
                // has to read it.
                File tempFile = File.createTempFile("wr-report", ".pdf");
                requestHelper.registerVirtualFile(tempFile, session);
                try {
                    tempFileStream = 
                            new BufferedOutputStream(new FileOutputStream(tempFile));
                } catch (IOException e) {
                    throw new JspException("Could not open an output stream on file: " +
                            tempFile);
                }
                
                com.lowagie.text.Document document = new com.lowagie.text.Document();
                PdfCopy writer = new PdfCopy(document, tempFileStream);
                document.open();
                int pageOffset = 0;
                
                PdfImportedPage importedPage;
                for (Iterator subReportIterator = tempSubReportFiles.iterator(); 
                         subReportIterator.hasNext();) {
                    InputStream in = null;
                    File tempSubReportFile = (File)subReportIterator.next();
                    try {
                        in = new BufferedInputStream(new FileInputStream(tempSubReportFile));
                        PdfReader reader = new PdfReader(in);
                        // Turns the source's named destinations into explicit ones before its
                        // pages are copied.
                        reader.consolidateNamedDestinations();
                        int n = reader.getNumberOfPages();
                        pageOffset += n;
                        // PdfReader pages are 1-based, so i is incremented before use: for a
                        // 3-page part the loop imports pages 1, 2 and 3.
                        for (int i = 0; i < n; ) {
                            ++i;
                            importedPage = writer.getImportedPage(reader, i);
                            writer.addPage(importedPage);
                        }
                    } catch (IOException e) {
                        // Logs what the URL actually returned before rethrowing, so the log shows
                        // the cause that the short exception message leaves out.
                        logWrongPDFException(tempSubReportFile, (String)urlsByTempFiles.get(tempSubReportFile));
                        // defaultString turns a null message into an empty string before the hint
                        // is appended.
                        throw new IOException(
                                StringUtils.defaultString(e.getMessage()) + 
                                " See log for details.");
                    } finally {
						IOUtils.closeQuietly(in);
                    }   
                }
                // Closing the document finishes writing the merged PDF into tempFileStream; the
                // stream itself is closed in the finally block.
                document.close();

                Random random = new Random();
                String key;
                // Draws random numbers until it finds a key, such as wr-report/12345/Report.pdf,
                // that is not already a session attribute, so an earlier merged report is not
                // replaced.
                do { 
                    key = "wr-report/" + Math.abs(random.nextInt()) + "/Report.pdf";
                } while (session.getAttribute(key) != null);
                session.setAttribute(key, tempFile);
                // When the model service uses URL fragments, the relative key is made into an
                // absolute URL under the application context before the redirect.
                if (mgr.getModelService().useURLFragments()) {
                    key = requestHelper.getAbsoluteURLContext(servletContext, request) + "/" + key;
                }
                // encodeRedirectURL may add the session id when cookies are not in use, so the
                // redirected request reaches the session that holds the file.
                response.sendRedirect(response.encodeRedirectURL(key));
            } else {
                throw new JspException("Unable to parse the XML content of the MergeReports tag");
            }
        } catch (Throwable e) {
            // Catching Throwable also wraps errors from iText and HttpClient, so the page sees a
            // single JspException type.
            throw new JspException(e);
        } finally {
			// Runs on every path: it closes the merged output stream and deletes each per-URL
			// temporary file, while the merged file stays for the redirect.
			IOUtils.closeQuietly(jasperStream);
			IOUtils.closeQuietly(tempFileStream);
            for (Iterator subReportIterator = tempSubReportFiles.iterator(); 
                 subReportIterator.hasNext();) {
                File tempSubReportFile = (File)subReportIterator.next();
                tempSubReportFile.delete();
            }
        }
        return SKIP_BODY;
    }

    /**
     * Inserts ;jsessionid=<id> before any query string, where servlet containers read the session
     * path parameter. For example, report.do?x=1 with id ABC becomes report.do;jsessionid=ABC?x=1,
     * and a URL without ? gets it at the end.
     */
    private static String fixSessionId(String url, String id) {
        int index = StringUtils.indexOf(url, "?");
        if (index >= 0) {
            return url.substring(0, index) + ";jsessionid=" + id + url.substring(index);
        } else {
            return url + ";jsessionid=" + id;
        }
    }
    
    /**
     * Reads the temporary file as text and logs it together with its URL. If the text contains
     * <!--, only the part after the first <!-- and before the last --> is logged; otherwise the
     * whole text is. Any failure while reading or logging is swallowed, so the IOException thrown
     * by the caller still goes out.
     */
    private void logWrongPDFException(File tempSubReportFile, String url) {
        try {
            String content= FileUtils.readFileToString(tempSubReportFile);
            String toLog= StringUtils.substringAfter(content,"<!--");
            if(!toLog.equals("")) {
                toLog=StringUtils.substringBeforeLast(toLog,"-->");
            }else {
                toLog=content;
            }
            LOG.error("Unable to read a PDF navigating the URL "+url+SystemUtils.LINE_SEPARATOR+toLog,null);
        } catch (Throwable e) {
            // Do nothing
        }
    }

    /**
     * Joins the direct text and CDATA children of the node and ignores nested elements.
     * Entity-reference children for the five predefined XML entities are turned back into their
     * characters, so a.do?x=1&amp;y=2 gives a.do?x=1&y=2 even when the parser keeps the reference
     * as a separate node.
     */
    private String getTextContent(Node node) {
        NodeList nodeList = node.getChildNodes();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node childNode = nodeList.item(i);
            switch(childNode.getNodeType()) {
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    buffer.append(childNode.getNodeValue());
                    break;
                case Node.ENTITY_REFERENCE_NODE:
                    if(childNode.getNodeName().equals("amp")) {
                        buffer.append('&');
                    } else if(childNode.getNodeName().equals("lt")) {
                        buffer.append('<');
                    } else if(childNode.getNodeName().equals("gt")) {
                        buffer.append('>');
                    } else if(childNode.getNodeName().equals("apos")) {
                        buffer.append('\'');
                    } else if(childNode.getNodeName().equals("quot")) {
                        buffer.append('\"');
                    }
                    break;
            }
        }
        return buffer.toString();
    }

    /**
     * Set through setDomain from the tag attribute; it stays null unless the page supplies it, and
     * then the default template is used.
     */
    private String domain;

    private static final long serialVersionUID = 45071300518615809L;
    private static final Log LOG = LogFactory.getLog(OldPDFMergeReportsTag.class);
}
