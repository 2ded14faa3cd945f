package com.cyderex.commons.eclipse.ui.graphics;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;
import com.cyderex.commons.eclipse.ui.debug.CommonUIDebug;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * Helper class to create SWT {@link Color}s. The class manages the pool of colors creating them when needed and
 * disposing them when the display is disposed.
 */
public abstract class ColorProvider {

	/**
	 * One shared manager, whose registry is created on the first color request.
	 */
	private static final ColorRegistryManager MANAGER = new ColorRegistryManager();

	/**
	 * Create a {@link ColorProvider} with an SWT {@link RGB} color
	 * 
	 * @param red
	 *            red component from 0 to 255
	 * @param green
	 *            green component from 0 to 255
	 * @param blue
	 *            blue component from 0 to 255
	 */
	public static ColorProvider rgb(int red, int green, int blue) {
		return new RgbColorProvider(new RGB(red, green, blue));
	}

	/**
	 * Create a {@link ColorProvider} with an SWT {@link RGB} color built from HSB values
	 * 
	 * @param hue
	 *            hue value from 0.0 to 360.0
	 * @param saturation
	 *            saturation value from 0.0 to 1.0
	 * @param brightness
	 *            brightness value from 0.0 (black) to 1.0
	 */
	public static ColorProvider hsb(float hue, float saturation, float brightness) {
		return new RgbColorProvider(new RGB(hue, saturation, brightness));
	}

	/**
	 * Create a {@link ColorProvider} for an {@link RGB} color declared in {@link SystemColor} enumeration
	 * 
	 * @param systemColor
	 *            the system color
	 */
	public static ColorProvider fromSystem(SystemColor systemColor) {
		return new SystemColorProvider(systemColor);
	}

	/**
	 * Create a {@link ColorProvider} for an {@link RGB} color declared in {@link JFaceColor} enumeration
	 * 
	 * @param jfaceColor
	 *            the JFace color
	 */
	public static ColorProvider fromJFace(JFaceColor jfaceColor) {
		return new JFaceColorProvider(jfaceColor);
	}

	/**
	 * Return the color
	 */
	public abstract Color get();

	/**
	 * Return a derived initial color for gradient background
	 */
	public final Color getGradientStart() {
		RGB rgb = get().getRGB();
		// Lightens by 90% of the largest distance to 255. For example, (100,150,200) has distances
		// 155,105,55, so shade is 139.5 and the result is (239,255,255).
		float shade = Ints.max(255 - rgb.red, 255 - rgb.green, 255 - rgb.blue);
		shade *= 0.9f;
		int r = (int) Math.max(0, Math.min(rgb.red + shade, 255));
		int g = (int) Math.max(0, Math.min(rgb.green + shade, 255));
		int b = (int) Math.max(0, Math.min(rgb.blue + shade, 255));
		return rgb(r, g, b).get();
	}

	/**
	 * Return a derived final color for gradient background
	 */
	public final Color getGradientEnd() {
		RGB rgb = get().getRGB();
		float shade = Ints.max(rgb.red, rgb.green, rgb.blue);
		// Darkens by 5% of the brightest component. For example, (100,150,200) gives shade -10 and
		// the result is (90,140,190).
		shade *= -0.05f;
		int r = (int) Math.max(0, Math.min(rgb.red + shade, 255));
		int g = (int) Math.max(0, Math.min(rgb.green + shade, 255));
		int b = (int) Math.max(0, Math.min(rgb.blue + shade, 255));
		return rgb(r, g, b).get();
	}

	private static final class RgbColorProvider extends ColorProvider {
		private RgbColorProvider(RGB rgb) {
			Preconditions.checkNotNull(rgb);
			this.rgb = rgb;
		}

		private RGB rgb;

		@Override
		public Color get() {
			// Keyed by RGB.toString, so equal RGB values share one registry entry and one Color.
			String key = rgb.toString();
			ColorRegistry colorRegistry = MANAGER.getColorRegistry();
			if (!colorRegistry.hasValueFor(key)) {
				CommonUIDebug.COLOR.debug("Registering color %s", key);
				colorRegistry.put(key, rgb);
			}
			return colorRegistry.get(key);
		}
	}

	/**
	 * This is the implementation of the {@link ColorProvider} for a {@link #fromSystem(SystemColor)}
	 */
	private static final class SystemColorProvider extends ColorProvider {
		private SystemColorProvider(SystemColor systemColor) {
			Preconditions.checkNotNull(systemColor);
			this.systemColor = systemColor;
		}

		private SystemColor systemColor;

		@Override
		public Color get() {
			// System colors belong to the display and are never put in the registry.
			return MANAGER.getDisplay().getSystemColor(systemColor.getCode());
		}
	}

	/**
	 * This is the implementation of the {@link ColorProvider} for a {@link #fromJFace(JFaceColor)}
	 */
	private static final class JFaceColorProvider extends ColorProvider {
		private JFaceColorProvider(JFaceColor jfaceColor) {
			Preconditions.checkNotNull(jfaceColor);
			this.jfaceColor = jfaceColor;
		}

		private JFaceColor jfaceColor;

		@Override
		public Color get() {
			// Constants built from an SWT code have no JFace name, so they fall back to the
			// display's system color.
			if (jfaceColor.getJFaceColorCode() != null) {
				return JFaceResources.getColorRegistry().get(jfaceColor.getJFaceColorCode());
			} else {
				return MANAGER.getDisplay().getSystemColor(jfaceColor.getSystemCode());
			}
		}
	}
}
