/*
 * Builds the URL for a named link and either writes it into the page or stores it in a page
 * attribute named by the tag id. doStartTag finds the RTXLinkInfo, either from a page attribute or
 * from the RTX service with the link id. It then builds the URL path, adjusts the target
 * parameters and appends the query string. The result goes through response.encodeURL and then
 * optional XML escaping. getLinkModuleContext and getKeywordURLPart cache their results as page
 * attributes, so later tags on the same page that use the same suffix or link id reuse them.
 * doEndTag removes the id attribute, so the value is visible only inside the tag body.
 */
package com.cyderex.struts.tags;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXLinkInfoProvider;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.KeywordHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.struts.FastURLEncoder;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.URLFragmentsHelper;
import com.cyderex.struts.security.SecurityHelper;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.struts.taglib.TagUtils;

/**
 * This tag prints the link URL in the HTML page.
 * <br>Two possible layouts exist:
 * <ul>
 * <li>Printing-/dumping mode:
 * <pre>
 *   &lt;cyderex:Link link="myLink"/&gt;
 * </pre>
 * This will simply print the link URL in the generated HTML page.
 * </li>
 * <li>Attribute mode:
 * <pre>
 *   &lt;cyderex:Link id="myVar" link="myLink"/&gt;
 *   &lt;cyderex:InputForm action="<b>${myVar}</b>"/&gt;
 * </pre>
 * This will assign the link URL to the <code>myVar</code> page attribute.
 * </li>
 * </ul>
 *
 */
public class LinkTag extends TagSupport {
    private final static Log log = LogFactory.getLog(LinkTag.class);

    private static final long serialVersionUID = 1L;

    //----------------------------------------------------------------------------
    // Private attributes
    //----------------------------------------------------------------------------
    /** The id of the link to insert as href */
    private String linkId;

    /** The module context identifier suffix */
    private String contextSuffix;

    /**
     * Defaults to escaping; setEscapeXml turns it off only for the exact string "false".
     */
    private boolean escapeXml = true;
    /**
     * When true, the URL-fragment path computation is skipped even if the servlet context enables
     * it.
     */
    private boolean ignoreURLFragments = false;

    /**
     * A non-empty path replaces the whole computed target path, but the URL extension is still
     * appended after it.
     */
    private String path;
    /**
     * Comma-separated names of page attributes; their string values become the position indices
     * passed to the link info.
     */
    private String position;

    //----------------------------------------------------------------------------
    // Public methods
    //----------------------------------------------------------------------------
    /**
     * Sets the id of the link in the page for the anchor url.
     * @param link the id of the link to use when creating the anchor url
     */
    public void setLink(String link) {
        // The split happens at the first underscore, and only if that underscore is not the first
        // character. For example, "next_shop_eu" gives linkId "next" and suffix "shop_eu", while
        // "_next" or "next" stay whole with no suffix.
        if ((link == null) || (link.indexOf("_") <= 0)) {
            this.contextSuffix = null;
            this.linkId = link;

        } else {
            this.linkId = StringUtils.substringBefore(link, "_");
            this.contextSuffix = StringUtils.substringAfter(link, "_");
        }
    }

    /**
     * Sets whether the URL should be escaped according to Xml rules.
     * @param escapeXml if true, the URL is escaped according to Xml rules. Otherwise no escaping is applied.
     */
    public void setEscapeXml(String escapeXml) {
        // Any other value enables escaping, including null and "False", because equals is case
        // sensitive.
        this.escapeXml = (!"false".equals(escapeXml));
    }

    /**
     * Sets if URL Fragments parameters should be ignored.
     * @param ignoreURLFragments if true, URL path part will not set by URL Fragment machinery.
     */
    public void setIgnoreURLFragments(boolean ignoreURLFragments){
        this.ignoreURLFragments = ignoreURLFragments;
    }

    /**
     * Sets the path that has to be placed in resulting URL.
     * @param path the URL path
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Sets the position.
     * @param position the link position
     */
    public void setPosition(String position) {
        this.position = position;
    }


    public int doStartTag() throws JspException {
        // A blank link writes nothing and sets no attribute; the warning names the page id to help
        // locate the tag.
        if (StringUtils.isBlank(linkId)) {
            log.warn(new StringBuffer("Invalid empty value for \"link\" attribute in <cyderex:Link> tag within page id=").append(pageContext.getAttribute("com.cyderex.struts.PAGE_ID")).toString());
            return Tag.SKIP_BODY;
        }

        ServletContext servletContext = pageContext.getServletContext();
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
        HttpSession session = request.getSession();
        RTXManager rtx = (RTXManager) servletContext.getAttribute("com.cyderex.struts.RTX");
        Map wrPageContext = (Map) pageContext.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
        Map wrSessionContext = (Map) session.getAttribute("com.cyderex.struts.SESSION_CONTEXT");

        // A page attribute named like the link takes precedence. Otherwise the RTX service with
        // that id is asked, and an RTXException is swallowed, so an unknown id simply produces no
        // output.
        Object obj = pageContext.getAttribute(linkId);
        if (!(obj instanceof RTXLinkInfo)) {
            try {
                RTXService service = rtx.getService(linkId);
                if (service instanceof RTXLinkInfoProvider) {
                    obj = ((RTXLinkInfoProvider)service).getLinkInfo(wrPageContext);
                }
            } catch (RTXException e) {}
        }

        // With no link info the tag outputs nothing and sets no id attribute.
        if (!(obj instanceof RTXLinkInfo)) {
            return Tag.SKIP_BODY;
        }

        RTXLinkInfo linkInfo = (RTXLinkInfo) obj;
        try {
            ModelService ms = rtx.getModelService();

            ModuleContext linkModuleContext = getLinkModuleContext(rtx);
            ModuleContext currentModuleContext = (ModuleContext)wrPageContext.get("mc");
            // A position of "row,col" becomes ["row","col"], and each name is then replaced by its
            // page attribute's value. A null position gives an empty array, and StringUtils.split
            // drops empty tokens.
            String[] positionIndices = StringUtils.split(position != null ? position : "", ",");
            for (int i = 0; i < positionIndices.length; i++) {
                positionIndices[i] = BeanHelper.asString(pageContext.getAttribute(positionIndices[i]));
            }
            Map targetParams = linkInfo.computeLinkParameters(wrPageContext, wrSessionContext, positionIndices);
            HttpRequestHelper h = (HttpRequestHelper) servletContext.getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
            StringBuffer url = new StringBuffer();

            // The target is secure if the link, the link's module context or the current module
            // context is secure.
            boolean useAbsoluteUrl = Boolean.TRUE.equals(servletContext.getAttribute("com.cyderex.struts.USE_ABSOLUTE_URL")),
            secureConnection = linkInfo.isSecure() || (linkModuleContext != null && linkModuleContext.isSecure() || (currentModuleContext != null && currentModuleContext.isSecure()));

            // An absolute prefix is added only when the scheme must change or absolute URLs are
            // forced. For example, a plain-HTTP request to a secure link gets the secure absolute
            // context plus "/"; otherwise the URL stays relative.
            if (request.isSecure() != secureConnection || useAbsoluteUrl) {
                url.append(new StringBuffer(String.valueOf(h.getAbsoluteURLContext(secureConnection, request))).append('/').toString());
            }

            boolean appendURLExtension = true;
            if(path != null && !path.equals("")){
                url.append(path);
            }
            else{
                String targetPath = null;
                // The fragment path is tried only when this tag does not ignore fragments and the
                // servlet context flag is Boolean.TRUE.
                if(!ignoreURLFragments && Boolean.TRUE.equals(servletContext.getAttribute("com.cyderex.struts.USE_URL_FRAGMENT_KEY"))){
                    targetPath = URLFragmentsHelper.computePath(linkInfo.getTargetId(), servletContext, wrSessionContext, targetParams);
                }
                // A non-blank fragment path suppresses the URL extension; otherwise the model's
                // URL name for the target is the fallback.
                if(StringUtils.isBlank(targetPath)){
                    targetPath = ms.getURLName(linkInfo.getTargetId());
                }
                else{
                    appendURLExtension = false;
                }
                // With no URL name either, the path becomes the keyword prefix followed by the raw
                // target id.
                if(StringUtils.isBlank(targetPath)){
                    url.append(getKeywordURLPart(linkInfo, positionIndices, wrPageContext));
                    url.append(linkInfo.getTargetId());
                }
                else{
                    url.append(targetPath);
                }
            }

            if(appendURLExtension){
                url.append((String)servletContext.getAttribute("com.cyderex.struts.URL_EXT_KEY"));
            }

            // "sp" carries the current page id only when the target needs it. In every other case
            // it is removed, even if computeLinkParameters set it.
            if (linkInfo.isStartPageIdRequiredByTarget()) {
                String pageId = (String) pageContext.getAttribute("com.cyderex.struts.PAGE_ID");
                if (pageId != null) {
                    targetParams.put("sp", pageId);
                }

            } else {
                targetParams.remove("sp");
            }

            // The opening page id is forwarded from the "osp" page attribute when non-blank, and
            // removed otherwise.
            String openingPageId = BeanHelper.asString(pageContext.getAttribute("osp"));
            if (!StringUtils.isBlank(openingPageId)) {
                targetParams.put("osp", openingPageId);

            } else {
                targetParams.remove("osp");
            }

            // The link id is sent only when the target requires it and the link is not a landmark.
            if (!linkInfo.isLinkIdRequiredByTarget() || linkInfo.isLandmarkLink()) {
                targetParams.remove("link");

            } else {
                targetParams.put("link", linkId);
            }

            // Globally preserved parameters override any same-named entries, but only when the
            // page context holds a non-null value for them.
            Set globalPreservedParameters = ms.getGlobalPreservedParameters();
            Iterator iterator = globalPreservedParameters.iterator();
            while (iterator.hasNext()) {
                String paramName = (String)iterator.next();
                Object value = wrPageContext.get(paramName);
                if (value != null) {
                    targetParams.put(paramName, value);
                }
            }
            Set changedAltIds = linkInfo.getChangedAlternativeIds(wrPageContext);
            if (!changedAltIds.isEmpty()) {
                // Changed alternative ids are sent as one multi-valued String array parameter.
                targetParams.put("changedAlts", changedAltIds.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
            }
            // "mc" names the link's module context. "smc" records the current context only when it
            // differs, so the target can tell where the navigation came from.
            if (linkModuleContext != null && !linkModuleContext.isEmpty()) {
                if (currentModuleContext != null && !ObjectUtils.equals(currentModuleContext, linkModuleContext)) {
                    targetParams.put("smc", currentModuleContext.toString());
                }
                targetParams.put("mc", linkModuleContext.toString());
            }
            // Dropping the multi-session id lets the target start a new multi-session instead of
            // joining the current one.
            if (linkInfo.createNewMultiSession()) {
            	targetParams.remove("msessionId");
            }

            FastURLEncoder urlEncoder = (FastURLEncoder) pageContext.getAttribute("com.cyderex.struts.FAST_URL_ENCODER");

            String queryString = h.buildQueryString(targetParams, urlEncoder, request);
            // The CRC is computed over the finished query string without the CRC itself and
            // appended last; a blank CRC adds nothing.
            if (SecurityHelper.protectURLs(servletContext)) {
                String crc = h.getCRC(queryString, request);
                if (!StringUtils.isBlank(crc)) {
                    queryString = queryString + "&CRC=" + crc;
                }
            }

            // "?" is added only when there are parameters.
            if (!queryString.equals("")) {
                url.append('?');
                url.append(queryString);
            }

            // URL encoding runs before XML escaping, so any rewritten session id is escaped too.
            // Reversing the order would hand encodeURL already escaped "&amp;" separators.
            String urlString = (escapeXml ? StringEscapeUtils.escapeXml(response.encodeURL(url.toString())) : response.encodeURL(url.toString()));
            // Attribute mode stores the URL under the tag id; without an id the URL is printed in
            // place.
            if (getId() != null) {
                pageContext.setAttribute(getId(), urlString);

            } else {
                try {
                    pageContext.getOut().write(urlString);

                } catch (IOException e) {
                    throw new JspException(e);
                }
            }

            // The body is evaluated so it can use the attribute set above before doEndTag removes
            // it.
            return Tag.EVAL_BODY_INCLUDE;

        } catch (RTXException e) {
            throw new JspException("Could not build query string", e);

        } catch (EncoderException e) {
            throw new JspException("Could not build query string", e);
        }
    }

    /**
     * Returns null when the link carried no context suffix. A context found or created is cached
     * as a page attribute named by the suffix. If provideNew fails, null is returned and nothing
     * is cached, so the next call tries again.
     */
    private ModuleContext getLinkModuleContext(RTXManager rtx) {
        if (StringUtils.isBlank(contextSuffix)) {
            return null;
        }

        ModuleContext moduleContext = (ModuleContext) pageContext.getAttribute(contextSuffix);
        if (moduleContext == null) {
            try {
                moduleContext = ModuleContext.provideNew(contextSuffix, rtx);
                pageContext.setAttribute(contextSuffix, moduleContext);

            } catch (Exception e) {}
        }

        return moduleContext;
    }

    /**
     * Request attributes take precedence over request parameters; the empty string is returned
     * when both are absent.
     */
    protected String getRequestAttributeOrParameter(HttpServletRequest request, String name) {
        String currentValue = BeanHelper.asString(request.getAttribute(name));
        if (currentValue == null) {
            currentValue = BeanHelper.asString(request.getParameter(name));
        }

        if (currentValue == null) {
            return "";
        }

        return currentValue;
    }

    /**
     * Removing the attribute limits the URL variable to the tag body.
     */
    public int doEndTag() throws JspException {
        // Removes the result out of the page context
        if (getId() != null) {
            pageContext.removeAttribute(getId());
        }

        return Tag.EVAL_PAGE;
    }

    /**
     * Resets linkId, path and position before TagSupport clears its own state.
     */
    public void release() {
        linkId = null;
        path = null;
        position = null;

        super.release();
    }

    /**
     * Returns the navigation keywords, then a comma, then the data keywords, followed by one
     * separator. For example, with separator "-", navigation keywords ["shop","shoes"] and data
     * ["red"], the result is "shop-shoes,red-". When both parts are empty it returns "", and any
     * exception also yields "".
     */
    protected String getKeywordURLPart(RTXLinkInfo linkInfo, String[] positionIndices, Map wrPageContext) {
        try {
            ServletContext servletContext = pageContext.getServletContext();
            RTXManager rtx = (RTXManager)servletContext.getAttribute("com.cyderex.struts.RTX");
            KeywordHelper keywordHelper = rtx.getModelService().getKeywordHelper();
            // Without a keyword helper, keywords play no part in the URL.
            if (keywordHelper == null) {
                return "";
            }

            // Navigation keywords are computed once per link id per page and cached under linkId +
            // "NAVIGATION_KEYWORDS".
            String navigationKeywords = (String)pageContext.getAttribute(new StringBuffer(String.valueOf(linkId)).append("NAVIGATION_KEYWORDS").toString());
            if (navigationKeywords == null) {
                String[] keywords = linkInfo.getNavigationKeywords();
                RTXPageService pageService = (RTXPageService)wrPageContext.get("com.cyderex.rtx.PAGE_SERVICE");
                ModuleContext moduleContext = getLinkModuleContext(rtx);
                // On localized pages or module contexts each keyword is treated as a message key.
                // Blank results and Struts' "???key???" missing-message marker keep the original
                // keyword.
                if (pageService.isLocalized() || (moduleContext != null && moduleContext.isLocalized())) {
                    for (int i = 0; i < keywords.length; i++) {
                        String keyword = keywords[i];
                        keyword = TagUtils.getInstance().message(pageContext, null, null, keyword, ArrayUtils.EMPTY_OBJECT_ARRAY);
                        if (StringUtils.isBlank(keyword) || keyword.startsWith("???") && keyword.endsWith("???")) {
                            continue;
                        }
                        keywords[i] = keyword;
                    }
                }

                keywords = keywordHelper.normalize(keywords);
                navigationKeywords = StringUtils.join(keywords, keywordHelper.getKeywordSeparator());
                pageContext.setAttribute(new StringBuffer(String.valueOf(linkId)).append("NAVIGATION_KEYWORDS").toString(), navigationKeywords);
            }
            String dataKeywords = "";
            // Data keywords come from the link info. When it returns null, the request's
            // DATA_KEYWORDS attribute is used as is, without normalizing, or "" if absent.
            String[] dataKeywordValues = linkInfo.getDataKeywords(wrPageContext, positionIndices);
            if (dataKeywordValues != null) {
                dataKeywordValues = keywordHelper.normalize(dataKeywordValues);
                dataKeywords = StringUtils.join(dataKeywordValues, keywordHelper.getKeywordSeparator());
            } else {
                HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
                dataKeywords = StringUtils.defaultString(BeanHelper.asString(request.getAttribute("com.cyderex.struts.DATA_KEYWORDS")));
            }
            String result = navigationKeywords;
            // The comma is added only when both parts are non-blank, so a single part is never
            // prefixed by it.
            if (!StringUtils.isBlank(dataKeywords)) {
                if (!StringUtils.isBlank(result)) {
                    result = new StringBuffer(String.valueOf(result)).append(",").toString();
                }
                result = new StringBuffer(String.valueOf(result)).append(dataKeywords).toString();
            }
            if (!StringUtils.isEmpty(result)) {
                result = new StringBuffer(String.valueOf(result)).append(keywordHelper.getKeywordSeparator()).toString();
            }
            return result;

        } catch (Exception e) {
            return "";
        }
    }
}
