/*
 * Activator that keeps its instance in a static field: the constructor sets it and stop clears it,
 * so getDefault is null outside that span. The style model is one static StyleModel that every
 * caller shares and that is never replaced. AbstractUIPlugin fills the image registry on first
 * use, with one descriptor per StylesImages key.
 */
package com.cyderex.ide.styles;

import java.util.List;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.internal.core.StyleModel;

/**
 * The activator of the styles plug-in (the style model and the layout images).
 */
public class StylesPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.cyderex.ide.styles"; //$NON-NLS-1$

	private static StylesPlugin plugin;

	private static final IStyleModel styleModel = new StyleModel();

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

	/** The style projects of the workspace. */
	public static IStyleModel getStyleModel() {
		return styleModel;
	}

	/** Every style project, whatever projects reference it. */
	public static List<IStyleProject> getAllStyleProjects() {
		// Passing null as referencedProjects puts no limit on the styles returned.
		return styleModel.getStyleProjects(null);
	}

	@Override
	protected void initializeImageRegistry(ImageRegistry reg) {
		for (StylesImages.Key key : StylesImages.Key.values()) {
			// The registry key is the enum name, which StylesImages.get and getDescriptor look up.
			reg.put(key.toString(), imageDescriptorFromPlugin(PLUGIN_ID, key.getPath()));
		}
	}
}
