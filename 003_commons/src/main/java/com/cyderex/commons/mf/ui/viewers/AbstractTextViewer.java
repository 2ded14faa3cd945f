/*
 * Builds a text or script field inside a fill-layout composite and keeps its document, viewer and
 * annotation decorations. createControl must run first. It asks the subclass for the viewer, makes
 * a fresh document and optionally partitions it. It then either configures a source viewer
 * (configuration, annotation model, decorations) or simply attaches the document to a plain text
 * viewer. The other methods work on the viewer and document it sets up; before it those fields are
 * null and the calls throw NullPointerException. dispose releases the decorations and the color
 * manager.
 */
package com.cyderex.commons.mf.ui.viewers;

import com.cyderex.commons.mf.ui.editors.script.ColorManager;
import com.cyderex.commons.mf.ui.editors.script.IClasspathInfo;
import com.cyderex.commons.mf.ui.editors.script.TextConfiguration;
import com.cyderex.commons.mf.ui.editors.script.assistant.IProposalProvider;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.AnnotationPreference;
import org.eclipse.ui.texteditor.MarkerAnnotationPreferences;
import org.eclipse.ui.texteditor.MarkerUtilities;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;

/**
 * A text or script field of the dialogs and property pages, on a JFace text viewer: the viewer
 * subclasses make is given a document, the configuration (colors, completion) they choose and,
 * for a source viewer, the editors' annotation decorations.
 */
public abstract class AbstractTextViewer {

	private final boolean editable;

	/**
	 * Owned by this object and released in dispose; handed to getSourceViewerConfiguration for
	 * subclass configurations.
	 */
	private final ColorManager colorManager = new ColorManager();

	protected IDocument document;

	private TextViewer sourceViewer;

	/**
	 * Set only when the viewer is a SourceViewer; null otherwise and after dispose.
	 */
	private SourceViewerDecorationSupport decorationSupport;

	protected AbstractTextViewer(boolean editable) {
		this.editable = editable;
	}

	protected abstract TextViewer createTextViewer(Composite parent);

	protected abstract IProposalProvider getProposalProvider();

	/**
	 * The configuration of a source viewer; by default plain text completed from the proposal
	 * provider.
	 */
	protected SourceViewerConfiguration getSourceViewerConfiguration(ColorManager colorManager) {
		return new TextConfiguration(getProposalProvider());
	}

	protected IClasspathInfo getClasspathInfo() {
		return null;
	}

	/**
	 * The partitioner of the document, or null for a single partition.
	 */
	protected IDocumentPartitioner createDocuemntPartitioner() {
		return null;
	}

	protected IOverviewRuler getOverviewRuler() {
		return null;
	}

	protected IAnnotationAccess getAnnotationAccess() {
		return null;
	}

	/**
	 * The annotations shown on the text, or null for none.
	 */
	protected AnnotationModel createAnnotationModel() {
		return null;
	}

	protected MarkerAnnotationPreferences getAnnotationPreferences() {
		return new MarkerAnnotationPreferences();
	}

	public Composite createControl(Composite parent, int style) {
		Composite composite = new Composite(parent, style);
		composite.setLayout(new FillLayout());
		sourceViewer = createTextViewer(composite);
		document = new Document();
		// The partitioner is connected to the document before the viewer receives it, so the
		// partitions exist when the viewer takes the document.
		IDocumentPartitioner partitioner = createDocuemntPartitioner();
		if (partitioner != null) {
			partitioner.connect(document);
			document.setDocumentPartitioner(partitioner);
		}
		if (sourceViewer instanceof SourceViewer) {
			SourceViewer viewer = (SourceViewer) sourceViewer;
			viewer.configure(getSourceViewerConfiguration(colorManager));
			// A null annotation model leaves the source viewer without annotations.
			viewer.setDocument(document, createAnnotationModel());
			decorationSupport = new SourceViewerDecorationSupport(viewer, getOverviewRuler(), getAnnotationAccess(),
					EditorsUI.getSharedTextColors());
			configureSourceViewerDecorationSupport(decorationSupport);
			// Installed after configureSourceViewerDecorationSupport has set the annotation
			// preferences that are read from the store.
			decorationSupport.install(EditorsUI.getPreferenceStore());
		} else {
			sourceViewer.setDocument(document);
		}
		// Applied last, to either kind of viewer.
		sourceViewer.setEditable(editable);
		return composite;
	}

	/**
	 * Shows the annotations of the editors' preferences; subclasses may add painters.
	 */
	protected void configureSourceViewerDecorationSupport(SourceViewerDecorationSupport support) {
		// The list is raw, hence the cast of each entry.
		for (Object preference : getAnnotationPreferences().getAnnotationPreferences()) {
			support.setAnnotationPreference((AnnotationPreference) preference);
		}
	}

	/**
	 * Shows the annotations of another model.
	 */
	protected void handleAnnotationModelChange(AnnotationModel annotationModel) {
		// The same document is set again with the new model; a plain TextViewer is left as it is.
		if (sourceViewer instanceof ISourceViewer) {
			((ISourceViewer) sourceViewer).setDocument(document, annotationModel);
		}
	}

	/**
	 * Selects the text range of the marker.
	 */
	public void gotoMarker(IMarker marker) {
		int start = MarkerUtilities.getCharStart(marker);
		int end = MarkerUtilities.getCharEnd(marker);
		// Only a range inside the document is selected. A marker at 5 to 9 selects 4 characters
		// from offset 5, while a negative start, an end before the start or an end past the text
		// does nothing.
		if (start >= 0 && end >= start && end <= document.getLength()) {
			selectAndReveal(start, end - start);
		}
	}

	protected void selectAndReveal(int start, int length) {
		sourceViewer.setSelectedRange(start, length);
		sourceViewer.revealRange(start, length);
	}

	public TextViewer getSourceViewer() {
		return sourceViewer;
	}

	public StyledText getStyledText() {
		return sourceViewer.getTextWidget();
	}

	public String getScript() {
		return document.get();
	}

	public void setScript(String script) {
		// Null is stored as the empty string.
		document.set(StringUtils.defaultString(script));
	}

	/** Inserts text in place of the selection (at the caret) and puts the caret after it. */
	public void insertText(String text) {
		org.eclipse.swt.graphics.Point selection = sourceViewer.getSelectedRange();
		try {
			// The selection's x is the offset and y the length. With (3, 2), inserting "ab"
			// replaces characters 3 and 4 and leaves the caret at 5.
			document.replace(selection.x, selection.y, text);
			sourceViewer.setSelectedRange(selection.x + text.length(), 0);
		} catch (org.eclipse.jface.text.BadLocationException e) {
			// An offset outside the document surfaces as IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	public void setEditable(boolean editable) {
		sourceViewer.setEditable(editable);
	}

	public void setFocus() {
		getStyledText().setFocus();
	}

	public void addKeyListener(KeyListener listener) {
		getStyledText().addKeyListener(listener);
	}

	public void dispose() {
		// Only a source viewer had decorations; clearing the field makes a second dispose skip
		// them.
		if (decorationSupport != null) {
			decorationSupport.dispose();
			decorationSupport = null;
		}
		colorManager.dispose();
	}
}
