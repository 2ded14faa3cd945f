/*
 * Reads the running product's about.mappings file once, when the class loads. The version and
 * build id are then answered from its keys 0 and 1.
 */
package com.cyderex.commons.mf.ui;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public class ProductUtils {

    /**
     * The $nl$ segment lets FileLocator pick a locale-specific copy from the product's defining
     * bundle.
     */
    private static final String ABOUT_MAPPINGS = "$nl$/about.mappings";

    /**
     * Filled during static initialization. It stays empty when there is no product or no mappings
     * file.
     */
    private static Properties MAPPING = loadMappings();

    private static Properties loadMappings() {
        Properties prop = new Properties();
        IProduct product = Platform.getProduct();
        if (product == null) {
            return prop;
        }
        URL location = FileLocator.find(product.getDefiningBundle(), new Path(
                ABOUT_MAPPINGS), null);
        if (location != null) {
            InputStream is = null;
            try {
                is = location.openStream();
                prop.load(is);
            } catch (IOException e) {
                // On IOException, whatever the load read so far is returned as it is.
                return prop;
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
        return prop;
    }

    public static String getVersion() {
        // Null when the mappings lack the key, including when no product is running.
        String version = MAPPING.getProperty("0"); //$NON-NLS-1$
        return version;
    }

    public static String getBuildId() {
        String buildId = MAPPING.getProperty("1"); //$NON-NLS-1$
        return buildId;
    }

}
