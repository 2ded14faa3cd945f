/*
 * Lets a form unit give the image captcha service for a field id.
 */
package com.cyderex.struts.validator;

import com.octo.captcha.service.image.ImageCaptchaService;

/**
 * A form unit with captcha fields: the captcha service of a field.
 */
public interface ICaptchaAwareFormUnit {

	ImageCaptchaService getCaptchaService(String fieldId);
}
