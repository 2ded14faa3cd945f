package com.cyderex.commons.eclipse.ui.graphics;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.ui.debug.CommonUIDebug;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

/**
 * Helper class to create SWT {@link Font}s. The class manages the pool of fonts creating them when needed and
 * disposing them when the display is disposed.
 */
public final class FontProvider {

	/**
	 * SYSTEM is accepted by the constructor, but get() throws for it.
	 */
	enum Mode {
		JFACE, SYSTEM
	};

	FontProvider(Mode mode, String name) {
		Preconditions.checkNotNull(mode);
		Preconditions.checkNotNull(name);
		this.mode = mode;
		this.name = name;
	}

	private static final FontRegistryManager MANAGER = new FontRegistryManager();
	private String name;
	private Mode mode;
	/**
	 * 0 means the source font's height is kept; height() only accepts values of 1 or more.
	 */
	private int height;
	private boolean bold;
	private boolean italic;

	/**
	 * Create a {@link FontProvider} for a font declared in {@link JFaceFont} enumeration
	 * 
	 * @param jfaceFont
	 *            the JFace Font
	 */
	public static FontProvider fromJFace(JFaceFont jfaceFont) {
		return new FontProvider(Mode.JFACE, jfaceFont.getSymbolicName());
	}

	/**
	 * Set the height of the font
	 * 
	 * @param height
	 *            the desired height >= 1
	 */
	public FontProvider height(int height) {
		Preconditions.checkArgument(height >= 1);
		this.height = height;
		return this;
	}

	/**
	 * Set the font style to bold
	 */
	public FontProvider bold() {
		this.bold = true;
		return this;
	}

	/**
	 * Set the font style to italic
	 */
	public FontProvider italic() {
		this.italic = true;
		return this;
	}

	/**
	 * Retrieve the font
	 */
	public Font get() {
		FontData[] fontData = null;
		if (mode == Mode.JFACE) {
			fontData = JFaceResources.getFont(name).getFontData();
		} else if (mode == Mode.SYSTEM) {
			throw new IllegalArgumentException("Not supported yet");
		}
		if (fontData == null) {
			fontData = new FontData[0];
		}
		// Overrides apply to every FontData entry. Bold and italic are ORed onto the existing
		// style bits.
		for (FontData d : fontData) {
			if (height > 0) {
				d.setHeight(height);
			}
			if (bold) {
				d.setStyle(d.getStyle() | SWT.BOLD);
			}
			if (italic) {
				d.setStyle(d.getStyle() | SWT.ITALIC);
			}
		}
		// The key comes from the final name, height and style, so identical resulting fonts reuse
		// one registry entry.
		String key = toUniqueKey(fontData);
		FontRegistry fontRegistry = MANAGER.getFontRegistry();
		if (!fontRegistry.hasValueFor(key)) {
			CommonUIDebug.FONT.debug("Registering font %s", key);
			fontRegistry.put(key, fontData);
		}
		return fontRegistry.get(key);
	}

	private static final String toUniqueKey(FontData[] fontData) {
		List<String> keys = new ArrayList<String>(fontData.length);
		for (FontData d : fontData) {
			// One entry becomes, for example, "__Arial__10__1__". Several entries are joined with
			// "$$$".
			StringBuilder builder = new StringBuilder("__");
			builder.append(d.getName()).append("__").append(d.getHeight()).append("__").append(d.getStyle())
					.append("__");
			keys.add(builder.toString());
		}
		return Joiner.on("$$$").join(keys);
	}
}
