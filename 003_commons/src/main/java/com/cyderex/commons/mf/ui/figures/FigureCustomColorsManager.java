/*
 * Caches, for each element, three SWT colors: a lighter starting color, a middle color and a
 * darker ending color. The middle color comes from an RGB triple in the attribute named at
 * construction, or else from the default middle color. The cache is keyed first by root element
 * and then by the element's @id. getCustomColors creates entries lazily. resetCustomColors
 * disposes one element's entry, and dispose(editor) disposes every entry for the editor's input
 * model. The public methods catch and log every Throwable, and getCustomColors returns null on
 * failure.
 */
package com.cyderex.commons.mf.ui.figures;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * {@link FigureCustomColorsManager} manages the custom colors of an element figure.
 *
 */
public class FigureCustomColorsManager {

	private final String attrName;
	private final Color defaultMiddleColor;

	public FigureCustomColorsManager(final String attrName,final Color defaultMiddleColor) {
		this.attrName = attrName;
		this.defaultMiddleColor = defaultMiddleColor;
		// The default color must be live, because its device creates every derived color.
		Assert.isTrue(!StringUtils.isBlank(attrName));
		Assert.isTrue(defaultMiddleColor!=null && !defaultMiddleColor.isDisposed());
	}

	/**
	 * Get the attribute name
	 * @return the attribute name
	 */
	public final String getAttributeName(){
		return attrName;
	}

	/**
	 * Get the defaultMiddleColor
	 * @return the defaultMiddleColor
	 */
	public final Color getDefaultMiddleColor(){
		return defaultMiddleColor;
	}

	/**
	 * Custom colors cache, by root element and element id
	 */
	private final Map<IMFRootElement, Map<String, FigureCustomColors>> map=new HashMap<IMFRootElement, Map<String,FigureCustomColors>>();

	/**
	 * Reset cache of custom colors associated to <code>element</code>
	 * @param element the element
	 */
	public void resetCustomColors(final IMFElement element){
		try{
			final IMFRootElement rootElement = element.getRootElement();
			final Map<String, FigureCustomColors> colors = map.get(rootElement);
			if(colors==null){
				return;
			}
			// The entry is disposed and removed, so the next getCustomColors call re-reads the
			// attribute's current value.
			final String id=element.valueOf("@id");
			final FigureCustomColors customColors=colors.get(id);
			if(customColors!=null){
				customColors.dispose();
			}
			colors.remove(id);
		}catch(final Throwable e){
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Get custom colors for <code>element</code>.<br>
	 * Note the returned instance is managed by this manager and must <b>not</b> be disposed.
	 * @param element the element
	 * @return custom colors
	 */
	public FigureCustomColors getCustomColors(final IMFElement element){
		try{
			return doGetCustomColors(element);
		}catch(final Throwable e){
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			return null;
		}
	}

	/**
	 * Used by {@link #getCustomColors(IMFElement)}
	 */
	private FigureCustomColors doGetCustomColors(final IMFElement element){
		final IMFRootElement rootElement = element.getRootElement();
		Map<String, FigureCustomColors> colors = map.get(rootElement);
		if(colors==null){
			colors=new HashMap<String, FigureCustomColors>();
			map.put(rootElement, colors);
		}

		final String id=element.valueOf("@id");
		// A blank id fails this assertion; getCustomColors catches the failure, logs it and
		// returns null.
		Assert.isTrue(!StringUtils.isBlank(id),new StringBuilder().append("Invalid element ").append(element.getXPath()).toString());

		// There is one bundle per id within a root, so elements sharing an id also share colors.
		FigureCustomColors customColors=colors.get(id);
		if(customColors==null){
			customColors=createCustomColors(element,attrName,defaultMiddleColor);
			colors.put(id, customColors);
		}
		return customColors;
	}

	/**
	 * Create the custom colors associated to <code>element</code> with attribute <code>attrName</code>
	 * @param element the element
	 * @param attrName the attribute name
	 * @param defaultMiddleColor the middle color used when the attribute is missing or invalid
	 * @return the custom colors instance
	 */
	private final static FigureCustomColors createCustomColors(final IMFElement element,final String attrName,final Color defaultMiddleColor) {

		Color middleColor = null;

		final String colorValue = element.valueOf(new StringBuilder().append('@').append(attrName).toString());
		try {
			if (!StringUtils.isBlank(colorValue)) {
				// Expects whitespace-separated "r g b", such as "200 100 50", and ignores extra
				// tokens. Fewer than three tokens, non-numbers or channels outside 0 to 255 throw,
				// which is logged before falling back to the default.
				String ss[] = StringUtils.split(colorValue);
				int r = Integer.parseInt(ss[0]);
				int g = Integer.parseInt(ss[1]);
				int b = Integer.parseInt(ss[2]);
				middleColor = new Color(defaultMiddleColor.getDevice(), r, g, b);
			}
		} catch (Throwable e) {
			Logs.logError(e,
					new StringBuilder().append(e.getLocalizedMessage()).append(" colorValue=").append(colorValue).toString(),
					MFUIPlugin.getDefault().getBundle());
		}
		if (middleColor == null) {
			// The default is copied into a new Color so the bundle owns all three colors and can
			// dispose them without disposing the caller's default.
			middleColor = new Color(defaultMiddleColor.getDevice(), defaultMiddleColor.getRGB());
		}
		final Color startingColor = createStartingColor(middleColor);
		final Color endingColor = createEndingColor(middleColor);

		return new FigureCustomColors(startingColor, middleColor, endingColor);
	}

	/**
	 * Used by {@link #createCustomColors(IMFElement, String, Color)}
	 */
	private final static Color createStartingColor(final Color middleColor) {
		RGB rgb = middleColor.getRGB();
		// The largest gap to 255, times 0.9, is added to every channel and clamped; for
		// (200,100,50) the gap is 205, the delta 184.5, and the result (255,255,234).
		float delta = Math.max(255 - rgb.red, Math.max(255 - rgb.green, 255 - rgb.blue));
		delta = delta * 0.9F;
		// If building the RGB fails, the starting color keeps the middle color's RGB.
		RGB newRGB = rgb;
		try {
			newRGB = new RGB((int) Math.max(0, Math.min(rgb.red + delta, 255)),
					(int) Math.max(0, Math.min(rgb.green + delta, 255)),
					(int) Math.max(0, Math.min(rgb.blue + delta, 255)));
		} catch (Throwable e) {
			Logs.logError(e, new StringBuilder()
					.append(e.getLocalizedMessage()).append(" rgb=").append(rgb).append(" delta=").append(delta).toString(),
					MFUIPlugin.getDefault().getBundle());
		}
		return new Color(middleColor.getDevice(), newRGB);
	}

	/**
	 * Used by {@link #createCustomColors(IMFElement, String, Color)}
	 */
	private final static Color createEndingColor(final Color middleColor) {
		RGB rgb = middleColor.getRGB();
		float delta = Math.max(rgb.red, Math.max(rgb.green, rgb.blue));
		// Darkens by 5% of the brightest channel; for (200,100,50) the delta is -10, giving
		// (190,90,40).
		delta = delta * -0.05F;
		RGB newRGB = rgb;
		try {
			newRGB = new RGB((int) Math.max(0, Math.min(rgb.red + delta, 255)),
					(int) Math.max(0, Math.min(rgb.green + delta, 255)),
					(int) Math.max(0, Math.min(rgb.blue + delta, 255)));
		} catch (Throwable e) {
			Logs.logError(e, new StringBuilder()
					.append(e.getLocalizedMessage()).append(" rgb=").append(rgb).append(" delta=").append(delta).toString(),
					MFUIPlugin.getDefault().getBundle());
		}
		return new Color(middleColor.getDevice(), newRGB);
	}

	/**
	 * Dispose custom colors associated to the input model of <code>editor</code>
	 * @param editor the editor
	 */
	public void dispose(final MFMultiEditor editor){
		try{
			doDispose(editor);
		}catch(final Throwable e){
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Used by {@link #dispose(MFMultiEditor)}
	 */
	private void doDispose(final MFMultiEditor editor){
		final IMFRootElement rootElement = editor.getInputModel();
		// Disposes every bundle cached for the editor's input model and drops that root's map;
		// when nothing was cached, the remove does nothing.
		final Map<String, FigureCustomColors> colors = map.get(rootElement);
		if(colors!=null){
			for (FigureCustomColors customColors : colors.values()) {
				customColors.dispose();
			}
		}
		map.remove(rootElement);
	}

	/**
	 * The custom colors bundle.
	 *
	 */
	public final static class FigureCustomColors {
		/**
		 * These colors are owned by the manager and are disposed through its reset and dispose
		 * methods, so holders must not dispose them.
		 */
		public final Color startingColor;
		public final Color middleColor;
		public final Color endingColor;
		private FigureCustomColors(final Color startingColor, final Color middleColor, final Color endingColor) {
			this.startingColor=startingColor;
			this.middleColor=middleColor;
			this.endingColor=endingColor;
		}
		/**
		 * Each color is disposed in its own try, so a failure on one does not stop the others.
		 */
		void dispose(){
			try{
				if(startingColor!=null){
					startingColor.dispose();
				}
			}catch(final Throwable e){
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
			try{
				if(middleColor!=null){
					middleColor.dispose();
				}
			}catch(final Throwable e){
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
			try{
				if(endingColor!=null){
					endingColor.dispose();
				}
			}catch(final Throwable e){
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
		}
		@Override
		public String toString() {
			return new StringBuilder().append(FigureCustomColors.class.getSimpleName()).append(" ")
					.append(startingColor).append(" => ").append(middleColor).append(" => ").append(endingColor)
					.toString();
		}
	}
}
