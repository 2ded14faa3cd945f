/*
 * Plug-in activator that keeps a static reference to its single instance from construction until
 * stop. It fills its image registry with one descriptor per ValidationImage constant, keyed by the
 * constant's name. getValidationImage chooses the image from the element's model interface, and
 * the instance methods turn that choice into a registry image or descriptor.
 */
package com.cyderex.ide.components.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.ui.graphics.ValidationImage;
import com.cyderex.mf.core.IModelElement;

/**
 * The activator of the components UI (validation rule images and labels).
 */
public class ComponentsUI extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.cyderex.ide.components.ui"; //$NON-NLS-1$

	private static ComponentsUI plugin;

	public ComponentsUI() {
		// The platform constructs the activator, which sets the static field that getDefault
		// returns. After stop the field is null, so ValidationImage lookups need the plug-in
		// running.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static ComponentsUI getDefault() {
		return plugin;
	}

	@Override
	protected void initializeImageRegistry(ImageRegistry reg) {
		for (ValidationImage image : ValidationImage.values()) {
			// AbstractUIPlugin calls this when the registry is first requested, so images are
			// registered lazily. Keys are the enum names, which are the keys ValidationImage looks
			// up.
			reg.put(image.name(), imageDescriptorFromPlugin(PLUGIN_ID, image.path));
		}
	}

	/** The image of a validation rule or one of its sub-elements; null for other elements. */
	public ImageDescriptor getImageDescriptor(IModelElement element) {
		ValidationImage image = getValidationImage(element);
		return image != null ? image.getDescriptor() : null;
	}

	/** The image of a validation rule or one of its sub-elements; null for other elements. */
	public Image getImage(IModelElement element) {
		ValidationImage image = getValidationImage(element);
		return image != null ? image.get() : null;
	}

	public static ValidationImage getValidationImage(Object element) {
		// IValidationRule is tested first, so an element that implements both interfaces gets the
		// rule image. UNKNOWN_VALIDATION_RULE is never returned by this method.
		if (element instanceof IValidationRule) {
			return ValidationImage.VALIDATION_RULE;
		} else if (element instanceof ISubElement) {
			return ValidationImage.SUB_ELEMENT;
		}
		return null;
	}
}
