/*
 * Creates the annotation access and the vertical ruler that text viewers use to show annotations.
 * The ruler is a composite holding one annotation column. The column's shown annotation types come
 * from the marker annotation preferences, filtered by the editors' preference store when the
 * column is built.
 */
package com.cyderex.commons.eclipse.ui.text;

import com.google.common.base.Preconditions;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.source.AnnotationRulerColumn;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.AnnotationPreference;
import org.eclipse.ui.texteditor.DefaultMarkerAnnotationAccess;
import org.eclipse.ui.texteditor.MarkerAnnotationPreferences;

public final class TextRulers {

	/**
	 * Width in pixels given to the annotation column.
	 */
	public static final int VERTICAL_RULER_WIDTH = 12;

	private TextRulers() {
	}

	public static final IAnnotationAccess newAnnotationAccess() {
		return new DefaultMarkerAnnotationAccess();
	}

	public static final IVerticalRuler newVerticalAnnotationRuler(
			IAnnotationAccess annAccess) {
		Preconditions.checkNotNull(annAccess);
		CompositeRuler ruler = new CompositeRuler();
		// Index 0 makes the annotation column the ruler's first decorator.
		ruler.addDecorator(0, newAnnotationColumn(annAccess));
		return ruler;
	}

	private static final AnnotationRulerColumn newAnnotationColumn(
			IAnnotationAccess annAccess) {
		AnnotationRulerColumn column = new AnnotationRulerColumn(
				VERTICAL_RULER_WIDTH, annAccess);
		IPreferenceStore store = EditorsUI.getPreferenceStore();
		for (AnnotationPreference preference : getAnnotationPreferences()) {
			String key = preference.getVerticalRulerPreferenceKey();
			// A type is shown unless its preference has a vertical ruler key that the store holds;
			// in that case the stored boolean decides, so a null or unset key counts as shown.
			boolean showAnnotation = true;
			if (key != null && store.contains(key)) {
				showAnnotation = store.getBoolean(key);
			}
			if (showAnnotation) {
				column.addAnnotationType(preference.getAnnotationType());
			}
		}
		return column;
	}

	private static Iterable<AnnotationPreference> getAnnotationPreferences() {
		return new MarkerAnnotationPreferences().getAnnotationPreferences();
	}

}
