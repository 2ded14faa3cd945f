package com.cyderex.ide.styles;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the styles plug-in (style projects and the layout images).
 */
public class StylesPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.cyderex.ide.styles"; //$NON-NLS-1$

	private static StylesPlugin plugin;

	public StylesPlugin() {
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static StylesPlugin getDefault() {
		return plugin;
	}

	@Override
	protected void initializeImageRegistry(ImageRegistry reg) {
		for (StylesImages.Key key : StylesImages.Key.values()) {
			reg.put(key.toString(), imageDescriptorFromPlugin(PLUGIN_ID, key.getPath()));
		}
	}
}
