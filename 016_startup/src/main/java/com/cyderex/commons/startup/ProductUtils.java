/*
 * Reads the product's about.mappings once, when the class loads, and publishes the version text,
 * the build id and a parsed version record. It also supplies the splash-screen progress and
 * message rectangles from product properties. The static initializer first tries the running
 * product's defining bundle. On any exception it rereads the file from the fallback branding
 * plug-in, where key "0" holds the version and key "1" the build id. CydeRexVersion splits the
 * version text into three numbers. init joins the edition label, VERSION and BUILD_ID into one
 * system property.
 */
package com.cyderex.commons.startup;

import com.google.common.base.Preconditions;
import com.cyderex.commons.base.Version;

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
    public static final String VERSION;
    public static final String BUILD_ID;
    public static final CydeRexVersion CYDEREX_VERSION;

    /* BEGIN STATIC INITIALIZER */
    static {
        // compute VERSION, BUILD_ID and CYDEREX_VERSION
        Properties prop = null;
        // Stays null until a parse succeeds. If the fallback parse throws as well, the exception
        // leaves the static initializer and loading the class fails.
        CydeRexVersion cydeRexVersion = null;
        try {
            // Any failure here, including a mapping without key "0" that CydeRexVersion.get
            // rejects, falls back to the com.cyderex.ide.branding bundle.
            prop = getProperties(Platform.getProduct());
            cydeRexVersion = CydeRexVersion.get(prop.getProperty("0")); //$NON-NLS-1$
        } catch (Exception e) {
            prop = getProperties(null);
            cydeRexVersion = CydeRexVersion.get(prop.getProperty("0")); //$NON-NLS-1$
        }
        // VERSION keeps the raw mapping text, while CYDEREX_VERSION is its parsed form; both come
        // from the same Properties.
        VERSION = prop.getProperty("0"); //$NON-NLS-1$
        // Null when the mappings have no key "1"; nothing checks it.
        BUILD_ID = prop.getProperty("1"); //$NON-NLS-1$
        CYDEREX_VERSION = Preconditions.checkNotNull(cydeRexVersion);

        // safety check for WR number used in development environment
        if ("true".equals(System.getProperty("wr.dev.environment")) && !"8".equals(CYDEREX_VERSION.major + "")) {
            // Example: with the property set to "true" and a mapping of "7.3.1", major is 7, so
            // the message reads "Wrong WR number: 8 vs 7" and class initialization fails.
            String errorMessage = "Wrong WR number: " +  8 + " vs " + CYDEREX_VERSION.major;
            System.err.println(errorMessage);
            throw new IllegalStateException(errorMessage);
        }
    }
    /* END STATIC INITIALIZER */

    public static String getVersion() {
        return VERSION;
    }

    public static String getBuildId() {
        return BUILD_ID;
    }

    /** The product's splash rectangles; the defaults when the product gives none. */
    public static Rectangle getProgressRectangle() {
        return getRectangle("startupProgressRect", new Rectangle(10, 10, 300, 15)); //$NON-NLS-1$
    }

    public static Rectangle getMessageRectangle() {
        return getRectangle("startupMessageRect", new Rectangle(10, 35, 300, 15)); //$NON-NLS-1$
    }

    private static Rectangle getRectangle(String key, Rectangle defaultValue) {
        IProduct product = Platform.getProduct();
        // The property must hold four comma-separated integers, x, y, width and height. With no
        // product, no property or text that cannot be parsed, defaultValue is returned.
        return StringConverter.asRectangle(product != null ? product.getProperty(key) : null, defaultValue);
    }

    public static void init() {
        // Example: label "X", version "8.1.0" and build "123" give "X,8.1.0,123". A null build id
        // appears as the text "null".
        System.setProperty("WR_BUILD_IDENTIFIER", WRUIStartupPlugin.EDITION_ID.label + "," + VERSION + "," + BUILD_ID);
    }

    /**
     * A null product means the com.cyderex.ide.branding plug-in. $nl$ lets FileLocator pick a
     * locale-specific about.mappings. A missing file or read error yields empty Properties, never
     * null.
     */
    private static Properties getProperties(IProduct product){
        Properties prop = new Properties();
        URL location=null;
        if(product!=null){
            location= FileLocator.find(product.getDefiningBundle(), new Path(ABOUT_MAPPINGS), null);
        }
        else{
            location = FileLocator.find(Platform.getPlugin("com.cyderex.ide.branding").getBundle(), new Path(ABOUT_MAPPINGS), null);
        }
        if(location !=null && location !=null){
            InputStream is=null;
            try{
                is = location.openStream();
                // Properties.load reads key=value lines. A partial read that throws may leave some
                // keys already loaded.
                prop.load(is);
            }catch(IOException E){
                //DO NOTHING
            }finally{
                // Closing in finally releases the stream even when load fails; close errors are
                // ignored.
                try {
                    if(is!=null){
                        is.close();
                    }
                } catch (IOException e) {
                    //DO NOTHING
                }
            }
        }
        return prop;
    }


    /**
     * Immutable parsed version: major, minor and sub-minor numbers, their dotted label, the
     * untouched input text, and a Version built from the label. Instances come only from get.
     */
    public static final class CydeRexVersion {
        public final int major;
        public final int minor;
        public final int subMinor;
        public final String label;
        public final String fullVersion;
        public final Version version;

        private CydeRexVersion(int major, int minor, int subMinor, String fullVersion) {
            this.major = major;
            this.minor = minor;
            this.subMinor = subMinor;
            this.label = major + "." + minor + "." + subMinor; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            this.fullVersion = fullVersion;
            this.version = Version.of(major + "." + minor + "." + subMinor); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        @Override
        public String toString() {
            return label;
        }

        /**
         * Trims the input, splits it on dots and parses the leading digits of the first three
         * tokens, with missing tokens as 0. Any failure is rethrown wrapped, with the input text
         * in the message. Example: " 8.2.1-beta " gives 8, 2 and 1, and "8" gives 8.0.0. A null
         * input becomes "", which splits to one empty token that cannot be parsed, so it throws.
         */
        public static CydeRexVersion get(String fullVersion) {
            try {
                String ver = fullVersion;
                if (ver == null) {
                    ver = ""; //$NON-NLS-1$
                } else {
                    ver = ver.trim();
                }
                String[] tokens = ver.split("\\."); //$NON-NLS-1$
                int major = parseInt(tokens, 0);
                int minor = parseInt(tokens, 1);
                int subMinor = parseInt(tokens, 2);

                if (major < 0 || minor < 0 || subMinor < 0) {
                    throw new RuntimeException("Invalid CydeRex version "); //$NON-NLS-1$
                }

                return new CydeRexVersion(major, minor, subMinor, fullVersion);
            } catch (Throwable e) {
                throw new RuntimeException("Cannot create " + CydeRexVersion.class.getSimpleName() + " from full version " + fullVersion, e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        /**
         * Keeps digits up to the first non-digit. "1-beta" gives 1, but a token that starts with a
         * non-digit, such as "v8", leaves an empty string and Integer.parseInt throws. A number
         * too large for an int throws as well.
         */
        private static int parseInt(String[] tokens, int index) {
            if (tokens.length > index) {
                String token = tokens[index].trim();
                String newStr = ""; //$NON-NLS-1$
                for (char ch : token.toCharArray()) {
                    if (!Character.isDigit(ch)) break;
                    newStr += Character.toString(ch);
                }
                return Integer.parseInt(newStr);
            } else {
                return 0;
            }
        }
    }
}
