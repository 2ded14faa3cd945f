/*
 * Reads branding values for the splash screen from the running product. Version and build id come
 * from the defining bundle's locale-aware about.mappings properties, which are loaded once when
 * the class initializes. The progress and message areas come from the product's
 * startupProgressRect and startupMessageRect properties, with fixed fallbacks.
 */
package com.cyderex.ide.branding.splash;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.graphics.Rectangle;

public class ProductUtils {

	private static final String ABOUT_MAPPINGS = "$nl$/about.mappings";
	/**
	 * Loaded once at class initialization. If there is no product, no mappings file, or reading
	 * fails, this stays an empty Properties and both getters return null.
	 */
	private static Properties MAPPING = loadMappings();

	private static Properties loadMappings() {
		Properties prop = new Properties();
		IProduct product = Platform.getProduct();
		if (product == null) {
			return prop;
		}
		// The $nl$ prefix lets FileLocator pick a locale-specific copy of the file before the root
		// one.
		URL location = FileLocator.find(product.getDefiningBundle(),
				new Path(ABOUT_MAPPINGS), null);
		if (location != null) {
			InputStream is = null;
			try {
				is = location.openStream();
				prop.load(is);
			} catch (IOException e) {
				// ignore
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}
		return prop;
	}

	public static String getVersion() {
		String version = MAPPING.getProperty("0"); //$NON-NLS-1$
		return version;
	}
	
	public static String getBuildId() {
		String buildId = MAPPING.getProperty("1"); //$NON-NLS-1$
		return buildId;
	}
	
	public static Rectangle getProgressRectangle() {
		String progressRectString = null;
		IProduct product = Platform.getProduct();
		
		if(product != null) {
			progressRectString = product.getProperty("startupProgressRect");
		}
		
		return StringConverter.asRectangle(progressRectString,
				new Rectangle(10, 10, 300, 15));		
	}
	
	public static Rectangle getMessageRectangle() {
		String messageRectString = null;
		
		IProduct product = Platform.getProduct();
		if(product != null) {
			messageRectString = product.getProperty("startupMessageRect");
		}
		
		return StringConverter.asRectangle(messageRectString,
				new Rectangle(10, 35, 300, 15));		
	}

}
