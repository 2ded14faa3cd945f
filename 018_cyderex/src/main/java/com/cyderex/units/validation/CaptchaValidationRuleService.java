/*
 * Builds an image captcha service from the non-blank attributes of the descriptor's optional
 * Config element, then uses it to check the answer typed into a form field. computeContent renders
 * a challenge image into the user's HTTP session for the page. validate looks up the typed answer
 * under a key made of the session id and the rule's element id. On a wrong or blank answer,
 * validate records an error and renders a new image. dispose empties the captcha store when the
 * service type supports that.
 */
package com.cyderex.units.validation;

import com.octo.captcha.service.AbstractManageableCaptchaService;
import com.octo.captcha.service.image.ImageCaptchaService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.AbstractFieldValidationRuleService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXContentAwareValidationRuleService;
import com.cyderex.rtx.validation.RTXField;
import com.cyderex.rtx.validation.RTXForm;
import com.cyderex.struts.validation.CaptchaSupport;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

public class CaptchaValidationRuleService extends AbstractFieldValidationRuleService implements RTXContentAwareValidationRuleService
{
    /**
     * Created once in the constructor and shared by every validation and image rendering this rule
     * instance performs; dispose empties its store.
     */
    private final ImageCaptchaService captchaService;

    public CaptchaValidationRuleService(String id, RTXManager mgr, Element descr) throws RTXException
    {
        super(id, mgr, descr);
        
        // Attributes with blank values are left out of the map; for example, a Config with a="5"
        // and b="" passes only a→5 to the factory.
        Map properties = new HashMap();
        // Config is optional, since the required flag is false, so a descriptor without it hands
        // the factory an empty map.
        Element config = DescriptorHelper.getChild(descr, "Config", false, this);
        if (config != null) {
            for (Iterator i = config.attributes().iterator(); i.hasNext();) {
                Attribute a = (Attribute) i.next();
                if (!StringUtils.isBlank(a.getValue())) {
                    properties.put(a.getName(), a.getValue());
                }
            }
        }
        captchaService = CaptchaSupport.createImageCaptchaService(properties);
    }

    public NextValidationPolicy validate(RTXField field) throws RTXException
    {
        try {
            RTXForm form = field.getForm();
            // The servlet request must already be in the form context under HTTP_SERVLET_REQUEST;
            // getSession() returns the current session or creates one.
            HttpServletRequest request = (HttpServletRequest) form.getFormContext().get("HTTP_SERVLET_REQUEST");
            HttpSession session = request.getSession();
            
            String value = BeanHelper.asString(field.getValue());
            boolean validationOk = false;
            // A blank answer is never sent to the captcha service and counts as a failure, so an
            // empty field gets the error too.
            if (!StringUtils.isBlank(value)) {
                // For example, session id "A1" and element id "code" give the key "A1.code".
                String captchaId = new StringBuffer(session.getId()).append('.').append(getElementId()).toString();
                validationOk = CaptchaSupport.validateResponse(captchaService, captchaId, value);
            }
            if (!validationOk) {
                field.addError(getBundleKey());
                // A fresh image is generated after a failed attempt, so the redisplayed form
                // carries a new challenge; the method then returns SKIP instead of the CONTINUE
                // given on success.
                CaptchaSupport.generateCaptchaImage(getElementId(), captchaService, session);
                return NextValidationPolicy.SKIP;
            }
        } catch (Exception e) {
            throw new RTXException("Error occurred validating Captcha", e);
        }
        
        return NextValidationPolicy.CONTINUE;
    }

    /**
     * Reads the request from the page context rather than the form context, and generates the
     * image for this rule's element in that request's session.
     */
    public void computeContent(Map pageContext, Map sessionContext) throws RTXException
    {
        try {
            HttpServletRequest request = (HttpServletRequest) pageContext.get("HTTP_SERVLET_REQUEST");
            CaptchaSupport.generateCaptchaImage(getElementId(), captchaService, request.getSession());            
        } catch (Exception e) {
            throw new RTXException("Error occurred computing Captcha image", e);
        }
    }
    
    /**
     * Runs the superclass cleanup first, then empties the captcha store only for manageable
     * services; any Throwable from emptying is swallowed so it cannot escape dispose.
     */
    public void dispose()
    {
        super.dispose();
        if (captchaService instanceof AbstractManageableCaptchaService) {
            try {
                ((AbstractManageableCaptchaService) captchaService).emptyCaptchaStore();
            } catch (Throwable e) {
                // ignore
            }
        }        
    }
}
