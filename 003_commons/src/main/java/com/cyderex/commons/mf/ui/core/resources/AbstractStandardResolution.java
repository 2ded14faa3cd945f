package com.cyderex.commons.mf.ui.core.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.markers.WorkbenchMarkerResolution;

/**
 * Implements a {@code WorkbenchMarkerResolution} that can be parameterized in
 * function of the entity of the associated {@code IMarker} and created by a 
 * {@link StandardResolutionGenerator} of the same entity.
 * 
 * The entity type {@code <E>} specifies the entity type annotable by the problem
 * markers.
 * 
 * <p>Normally, the extension of this class should be made through a subclass 
 * specifying the entity type in order to connect a dedicated fix class
 * (i.e., {@link StandardValidator.AbstractValidatorProblemFix}).
 * 
 * @param <E> the entity type.
 *
 * @see StandardValidator
 * @see StandardResolutionGenerator
 * @see StandardValidator.AbstractValidatorProblemFix
 */
public abstract class AbstractStandardResolution<E> extends WorkbenchMarkerResolution {

	private IMarker marker;
	private Class<? extends StandardValidator.AbstractValidatorProblemFix<E>> fixClass;
	private String label;
	private Map<String, String> params;
	private StandardResolutionGenerator<E> generator;
	
	/**
	 * Creates a new resolution.
	 * 
	 * @param marker		the associated marker.
	 * @param fixClass		the fix class to call for this resolution.
	 * @param label			the resolution label, if {@code null} a default value will be used.
	 * @param params		the parameters for the fix class.
	 * @param generator		the generator used for this resolution.
	 */
	protected AbstractStandardResolution(IMarker marker, Class<? extends StandardValidator.AbstractValidatorProblemFix<E>> fixClass, String label, Map<String, String> params, StandardResolutionGenerator<E> generator) {
		this.marker = marker;
		this.fixClass = fixClass;
		// A null label becomes "Fix problem"; the description reuses the label.
		this.label = StringUtils.defaultString(label, "Fix problem");
		this.params = params;
		this.generator = generator;
	}
	
	protected final StandardResolutionGenerator<E> getGenerator() {
		return generator;
	}
	
	protected final Class<? extends StandardValidator.AbstractValidatorProblemFix<E>> getFixClass() {
		return fixClass;
	}
	
	protected final Map<String, String> getParams() {
		return params;
	}

	@Override
	public final Image getImage() {
		// No image is shown for these resolutions.
		return null;
	}

	@Override
	public final String getLabel() {
		return label;
	}

	@Override
	public final String getDescription() {
		return label;
	}

	/**
	 * Offers this fix for other markers on the same resource when the generator yields, for that
	 * marker and this fix class, a resolution with equal params. Two null resources, or two null
	 * param maps, count as equal.
	 */
	@Override
	public final IMarker[] findOtherMarkers(IMarker[] markers) {
		List<IMarker> others = new ArrayList<IMarker>();
		for (IMarker marker : markers) {
			if (!marker.equals(this.marker)) {
				IResource currentResource = this.marker.getResource();
				IResource otherResource = marker.getResource();
				if (ObjectUtils.equals(currentResource, otherResource)) {
					boolean found = false;
					List<AbstractStandardResolution<E>> resolutions = generator.getResolutions(marker, fixClass);
					for (AbstractStandardResolution<E> r : resolutions) {
						// Maps are compared by content through Map.equals, so params with the same
						// entries match even if they are different instances.
						if (ObjectUtils.equals(params, r.params)) {
							found = true;
							break;
						}
					}
					if (found) {
						others.add(marker);
					}
				}
			}
		}
		return others.toArray(new IMarker[others.size()]);
	}

}
