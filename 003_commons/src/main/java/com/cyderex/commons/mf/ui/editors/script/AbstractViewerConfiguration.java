/*
 * Source viewer configuration using the default text hover and an annotation hover that
 * HTML-escapes each message before the default formatting runs. Characters such as < or & in
 * annotation messages therefore display literally instead of being read as markup.
 */
package com.cyderex.commons.mf.ui.editors.script;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.jface.text.DefaultTextHover;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.DefaultAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

abstract class AbstractViewerConfiguration extends TextSourceViewerConfiguration {
	public ITextHover getTextHover(
		ISourceViewer sourceViewer,
		String contentType) {
		return new DefaultTextHover(sourceViewer);
	}
	
	@Override
	public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
	    return new HTMLAnnotationHover();
	}
	
	private class HTMLAnnotationHover extends DefaultAnnotationHover {

		HTMLAnnotationHover() {
	        // False turns off the line number in the hover text.
	        super(false);
	    }
	    
	    @Override
		protected boolean isIncluded(Annotation annotation) {
	        // Only annotations drawn in the vertical ruler contribute messages.
	        return isShowInVerticalRuler(annotation);
	    }
	    
		@Override
		protected String formatSingleMessage(String message) {
			return super.formatSingleMessage(StringEscapeUtils.escapeHtml(message));
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected String formatMultipleMessages(List messages) {
			List<String> escapedLabels = new ArrayList<String>();
			for (int i=0; i<messages.size(); i++) {
				escapedLabels.add(StringEscapeUtils.escapeHtml((String) messages.get(i)));
			}
			return super.formatMultipleMessages(escapedLabels);
		}
	}
}
