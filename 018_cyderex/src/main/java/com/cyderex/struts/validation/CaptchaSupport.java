/*
 * Builds image captchas with the JCaptcha library from a map of string properties, checks answers,
 * and renders challenge images. createImageCaptchaService wraps a WRCaptchaEngine in a managed
 * service, and the engine's single factory is built from the properties. generateCaptchaImage
 * stores a challenge under the id sessionId + "." + fieldId, so the id given to validateResponse
 * must be that same combined id. With ignoreCase on, the configured characters are uppercased and
 * each answer is uppercased before the check, so a case-insensitive match works.
 */
package com.cyderex.struts.validation;

import com.octo.captcha.component.image.backgroundgenerator.BackgroundGenerator;
import com.octo.captcha.component.image.backgroundgenerator.UniColorBackgroundGenerator;
import com.octo.captcha.component.image.color.RandomRangeColorGenerator;
import com.octo.captcha.component.image.fontgenerator.FontGenerator;
import com.octo.captcha.component.image.fontgenerator.RandomFontGenerator;
import com.octo.captcha.component.image.textpaster.RandomTextPaster;
import com.octo.captcha.component.image.textpaster.TextPaster;
import com.octo.captcha.component.image.wordtoimage.ComposedWordToImage;
import com.octo.captcha.component.image.wordtoimage.WordToImage;
import com.octo.captcha.component.word.wordgenerator.RandomWordGenerator;
import com.octo.captcha.component.word.wordgenerator.WordGenerator;
import com.octo.captcha.engine.CaptchaEngine;
import com.octo.captcha.engine.image.ListImageCaptchaEngine;
import com.octo.captcha.image.ImageCaptchaFactory;
import com.octo.captcha.image.gimpy.GimpyFactory;
import com.octo.captcha.service.captchastore.FastHashMapCaptchaStore;
import com.octo.captcha.service.image.DefaultManageableImageCaptchaService;
import com.octo.captcha.service.image.ImageCaptchaService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.struts.HttpRequestHelper;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Captcha support utility methods.
 */
public final class CaptchaSupport {

	public static CaptchaEngine createEngine(Map properties) {
		return new WRCaptchaEngine(properties);
	}
	
	public static ImageCaptchaService createImageCaptchaService(Map properties) {
		CaptchaEngine engine = createEngine(properties);
		// Following the library constructor, the arguments are the store, the engine, a minimum
		// storage time of 180 seconds, a maximum store size of 100000 and a store load of 75000
		// before garbage collection.
		return new DefaultManageableImageCaptchaService(new FastHashMapCaptchaStore(), engine, 180, 100000, 75000);
	}
	
	public static boolean validateResponse(ImageCaptchaService imageCaptchaService, String fieldId, String value) {
		if (imageCaptchaService instanceof DefaultManageableImageCaptchaService) {
			CaptchaEngine engine = ((DefaultManageableImageCaptchaService)imageCaptchaService).getEngine();
			// Only this engine type carries the flag. For any other service or engine the answer
			// is compared as typed.
			if (engine instanceof WRCaptchaEngine && ((WRCaptchaEngine)engine).ignoreCase) {
				value = value.toUpperCase();
			}
		}

		// Comparing with Boolean.TRUE makes a null result count as a failed check.
		return Boolean.TRUE.equals(imageCaptchaService.validateResponseForID(fieldId, value));
	}

	public static void generateCaptchaImage(String fieldId, ImageCaptchaService imageCaptchaService, HttpSession session) throws Exception {
		String sessionId = session.getId();
		// A session id "abc" and field "code" give the challenge id "abc.code".
		String captchaId = new StringBuffer(String.valueOf(sessionId)).append(".").append(fieldId).toString();
		
		BufferedImage img = imageCaptchaService.getImageChallengeForID(captchaId);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The image is encoded as JPEG in memory, then written to a temp file in one step.
		ImageIO.write(img, "jpg", baos);
		File tempFile = File.createTempFile("NO_CACHE_captcha", ".jpg");
		
		FileUtils.writeByteArrayToFile(tempFile, baos.toByteArray());
		// The file is stored in the session under "captcha." + fieldId + ".jpg", so a field "code"
		// uses "captcha.code.jpg".
		session.setAttribute(new StringBuffer("captcha.").append(fieldId).append(".jpg").toString(), tempFile);			

		HttpRequestHelper requestHelper = (HttpRequestHelper)session.getServletContext().getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
		requestHelper.registerVirtualFile(tempFile, session); 
	}
	
	/**
	 * A list-based engine whose getImageCaptchaFactory returns the factory built from properties,
	 * while buildInitialFactories adds a fixed default factory to the engine's list.
	 */
	private static class WRCaptchaEngine extends ListImageCaptchaEngine {
		
		private final boolean ignoreCase;
		private final ImageCaptchaFactory factory;
		
		public WRCaptchaEngine(Map properties) {
			// Only the exact string "true" turns it on; values such as "TRUE" or "yes" leave it
			// off.
			this.ignoreCase = "true".equals(getProperty(properties, "ignoreCase", "false"));
			// Runs after ignoreCase is set, because createFactory reads that field to choose and
			// uppercase the characters.
			this.factory = createFactory(properties);
		}

		public ImageCaptchaFactory getImageCaptchaFactory() {
			return factory;
		}
		
		protected void buildInitialFactories() {
			WordGenerator wgen = new RandomWordGenerator("ABCDEFGHIJKLMNPQRSTUVWXYZ123456789");
			RandomRangeColorGenerator cgen = new RandomRangeColorGenerator(
					new int[] { 0, 100 }, new int[] { 0, 100 },
					new int[] { 0, 100 });

			TextPaster textPaster = new RandomTextPaster(Integer.valueOf(6), Integer.valueOf(6), cgen, Boolean.TRUE);
			BackgroundGenerator backgroundGenerator = new UniColorBackgroundGenerator(
					Integer.valueOf(200), Integer.valueOf(35), Color.white);
			Font[] fontsList = new Font[] {
					new Font("Arial", Font.PLAIN, 20), new Font("Tahoma", Font.PLAIN, 20),
					new Font("Verdana", Font.PLAIN, 20) };
			FontGenerator fontGenerator = new RandomFontGenerator(Integer.valueOf(20), Integer.valueOf(35), fontsList);
			WordToImage wordToImage = new ComposedWordToImage(fontGenerator, backgroundGenerator, textPaster);
			addFactory(new GimpyFactory(wgen, wordToImage));
		}

		private ImageCaptchaFactory createFactory(Map props) {
			// Blank means the built-in sets are used; a custom set is uppercased when ignoreCase
			// is on, so the word and the uppercased answer use one alphabet.
			String characters = getProperty(props, "characters", "");
			if (StringUtils.isBlank(characters)) {
				if (ignoreCase) {
					characters = "ABCDEFGHJKMNPQRSTUVWXYZ123456789"; // ignored similar characters : I, L, O, 0
				} else {
					characters = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKMNPQRSTUVWXYZ123456789"; // ignored similar characters : i, l, o, I, L, O, 0
				}
			} else if (ignoreCase) {
				characters = characters.toUpperCase();
			}

			// A value that cannot be parsed gives the default, so "abc" becomes 6.
			int minLength = NumberUtils.toInt(getProperty(props, "minLength", "6"), 6);
			int maxLength = NumberUtils.toInt(getProperty(props, "maxLength", "6"), 6);

			int minFontSize = NumberUtils.toInt(getProperty(props, "minFontSize", "20"), 20);
			int maxFontSize = NumberUtils.toInt(getProperty(props, "maxFontSize", "25"), 25);
			
			// Names are split on "|", so "Arial|Courier" gives two fonts. Size 20 is only the
			// base, and the drawn size comes from the font generator's range.
			String[] fontNames = StringUtils.split(getProperty(props, "fontNames", ""), '|');
			if (fontNames.length == 0) {
				fontNames = new String[] { "Arial", "Tahoma", "Verdana" };
			}
			Font[] fonts = new Font[fontNames.length];
			for (int i = 0; i < fontNames.length; i++) {
				fonts[i] = new Font(fontNames[i], Font.PLAIN, 20);
			}

			int width = NumberUtils.toInt(getProperty(props, "width", "100"), 100);
			int height = NumberUtils.toInt(getProperty(props, "height", "35"), 35);

			// colors
			int[] defaultColor = new int[] { 0, 100, 0, 100, 0, 100 };
			int[] color = defaultColor;
			// Six values give min and max pairs for red, green and blue in that order;
			// "0,100,0,100,0,100" gives each channel the range 0 to 100.
			String colorRangesStr = getProperty(props, "colorRanges", "0,100,0,100,0,100");
			String[] colorRanges = StringUtils.split(colorRangesStr, ",");
			if (colorRanges.length == defaultColor.length) {
				// Values are parsed into a scratch array, so a bad entry such as
				// "10,x,0,100,0,100" keeps the full default and never a partly filled array.
				int[] tempColor = new int[defaultColor.length];
				try {
					for (int i = 0; i < defaultColor.length; i++) {
						tempColor[i] = Integer.parseInt(colorRanges[i].trim());
					}
					color = tempColor;
				} catch (NumberFormatException e) {
					// ignored
				}
			}
			
			int[] defaultBackground = new int[] { 255, 255, 255 };
			int[] background = defaultBackground;
			String backgroundComponentsStr = getProperty(props, "background", "255,255,255");
			String[] backgroundComponents = StringUtils.split(backgroundComponentsStr, ",");
			// A count other than three, or a value that is not a number, keeps white as the
			// background.
			if (backgroundComponents.length == defaultBackground.length) {
				int[] tempBackground = new int[defaultBackground.length];
				try {
					for (int i = 0; i < defaultBackground.length; i++) {
						tempBackground[i] = Integer.parseInt(backgroundComponents[i].trim());
					}
					background = tempBackground;
				} catch (NumberFormatException e) {
					// ignored
				}
			}
			
			WordGenerator wgen = new RandomWordGenerator(characters);
			RandomRangeColorGenerator cgen = new RandomRangeColorGenerator(new int[] { color[0], color[1] }, new int[] { color[2], color[3] }, new int[] { color[4], color[5] });
			
			TextPaster textPaster = new RandomTextPaster(Integer.valueOf(minLength), Integer.valueOf(maxLength), cgen, Boolean.TRUE);
			// Width and height set the size of the background, and so of the image.
			BackgroundGenerator backgroundGenerator = new UniColorBackgroundGenerator(Integer.valueOf(width), Integer.valueOf(height), new Color(background[0], background[1], background[2]));
			FontGenerator fontGenerator = new RandomFontGenerator(Integer.valueOf(minFontSize), Integer.valueOf(maxFontSize), fonts);

			WordToImage wordToImage = new ComposedWordToImage(fontGenerator, backgroundGenerator, textPaster);
			return new GimpyFactory(wgen, wordToImage);
		}

	    private static String getProperty(Map props, String name, String def) {
	        // A missing property or one that converts to an empty string gives the default.
	        return StringUtils.defaultIfEmpty(BeanHelper.asString(props.get(name)), def);
	    }
		
	}
}
