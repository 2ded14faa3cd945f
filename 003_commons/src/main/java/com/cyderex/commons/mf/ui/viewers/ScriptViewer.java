/*
 * Builds a script viewer with optional annotation rulers and, once a problem source is set,
 * annotations for one script slot's problem markers. createTextViewer pulls the rulers through
 * getters that create each object on first use and cache it, so both rulers share one annotation
 * access. setProblemSource stores the file and slot and swaps in a new annotation model.
 * gotoMarker then reads tracked marker positions from that model.
 */
package com.cyderex.commons.mf.ui.viewers;

import com.cyderex.commons.mf.ui.core.resources.IResourceSlot;
import com.cyderex.commons.mf.ui.editors.script.ScriptPartitionScanner;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.AnnotationRulerColumn;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.OverviewRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.AnnotationPreference;
import org.eclipse.ui.texteditor.DefaultMarkerAnnotationAccess;
import org.eclipse.ui.texteditor.MarkerUtilities;
import org.eclipse.ui.texteditor.ResourceMarkerAnnotationModel;

/**
 * A viewer for scripts, optionally showing annotation rulers and the
 * problems of a script slot.
 * 
 *
 */
public class ScriptViewer extends AbstractScriptViewer {

	/**
	 * The vertical ruler width.
	 */
	protected static final int VERTICAL_RULER_WIDTH = 13;

	/**
	 * Fixed at construction. When false, there is no vertical ruler, and the overview ruler is
	 * built but not shown.
	 */
	private boolean showRulers;

	private IVerticalRuler verticalRuler;

	private IOverviewRuler overviewRuler;

	private IAnnotationAccess annotationAccess;
	
	/**
	 * Stays null until both a file and a slot have been given through setProblemSource.
	 */
	private ScriptProblemAnnotationModel annotationModel = null;

  private IFile problemsFile = null;

  private IResourceSlot problemsScriptSlot = null;
	
	/**
	 * Creates a new script viewer.
	 * @param editable whether the viewer is editable.
	 */
	public ScriptViewer(boolean editable) {
		this(editable, false);
	}

	/**
	 * Creates a new script viewer.
	 * @param editable whether the viewer is editable.
	 * @param showRulers whether the annotation rulers are shown.
	 */
	public ScriptViewer(boolean editable, boolean showRulers) {
		super(editable);
		this.showRulers = showRulers;
	}

	@Override
	protected TextViewer createTextViewer(Composite parent) {
		SourceViewer sourceViewer = new SourceViewer(parent,
				getVerticalRuler(), getOverviewRuler(), showRulers,
				SWT.H_SCROLL | SWT.V_SCROLL);
		parent.setBackground(parent.getDisplay().getSystemColor(
				SWT.COLOR_WIDGET_BACKGROUND));
		return sourceViewer;
	}

	@Override
	protected IDocumentPartitioner createDocuemntPartitioner() {
		ScriptPartitionScanner partitionScanner = new ScriptPartitionScanner();
		// Splits the document into the partition types declared by the script scanner, so each
		// kind of partition can be handled separately.
		return new FastPartitioner(partitionScanner,
				ScriptPartitionScanner.PARTITION_TYPES);
	}

	protected IVerticalRuler getVerticalRuler() {
		if (verticalRuler == null) {
			verticalRuler = createVerticalRuler();
		}
		return verticalRuler;
	}

	private IVerticalRuler createVerticalRuler() {
		// Without rulers this returns null, so the getter above tries again on each access because
		// null marks "not built".
		if (showRulers) {
			CompositeRuler ruler = new CompositeRuler();
			ruler.addDecorator(0, createAnnotationColumn());
			return ruler;
		}
		return null;
	}

	private AnnotationRulerColumn createAnnotationColumn() {
		AnnotationRulerColumn column = new AnnotationRulerColumn(
				VERTICAL_RULER_WIDTH, getAnnotationAccess());
		IPreferenceStore store = EditorsUI.getPreferenceStore();
		for (final AnnotationPreference preference : getAnnotationPreferences()
				.getAnnotationPreferences()) {
			String key = preference.getVerticalRulerPreferenceKey();
			boolean showAnnotation = true;
			// An annotation type stays visible when its key is absent or unset. Only an explicit
			// false in the editors preference store hides it from the column.
			if (key != null && store.contains(key)) {
				showAnnotation = store.getBoolean(key);
			}
			if (showAnnotation) {
				column.addAnnotationType(preference.getAnnotationType());
			}
		}
		return column;
	}

	@Override
	protected IOverviewRuler getOverviewRuler() {
		if (overviewRuler == null) {
			overviewRuler = createOverviewRuler();
		}
		return overviewRuler;
	}

	private IOverviewRuler createOverviewRuler() {
		ISharedTextColors sharedColors = EditorsUI.getSharedTextColors();
		OverviewRuler ruler = new OverviewRuler(getAnnotationAccess(),
				VERTICAL_RULER_WIDTH, sharedColors);
		for (final AnnotationPreference preference : getAnnotationPreferences()
				.getAnnotationPreferences()) {
			// Only annotation types that contribute to the header are summarised in the overview
			// ruler header.
			if (preference.contributesToHeader()) {
				ruler.addHeaderAnnotationType(preference.getAnnotationType());
			}
		}
		return ruler;
	}


	  @Override
	  protected IAnnotationAccess getAnnotationAccess() {
	    if (annotationAccess == null) {
	      annotationAccess = new DefaultMarkerAnnotationAccess();
	    }
	    return annotationAccess;
	  }

	  @Override
	  protected AnnotationModel createAnnotationModel() {
	    // A model needs both the file and the slot. If either is missing, the model is cleared,
	    // and gotoMarker falls back to the marker's own stored range.
	    if (problemsFile == null || problemsScriptSlot == null) {
	      annotationModel = null;
	    } else {
	      annotationModel = new ScriptProblemAnnotationModel(problemsFile, problemsScriptSlot);
	    }
	    return annotationModel;
	  }

	  @Override
	  public void gotoMarker(IMarker marker) {
	    int start = MarkerUtilities.getCharStart(marker);
	    int end = MarkerUtilities.getCharEnd(marker);
	    // A marker without a character range selects its whole line instead.
	    boolean selectLine = start < 0 || end < 0;
	    Position pos = null;
	    AnnotationModel model = annotationModel;
	    if (model instanceof ResourceMarkerAnnotationModel) {
	      pos = ((ResourceMarkerAnnotationModel) model).getMarkerPosition(marker);
	    }
	    // A tracked position overrides the marker's stored range, because the position follows
	    // edits made after the marker was created.
	    if (pos != null && !pos.isDeleted()) {
	      start = pos.getOffset();
	      end = pos.getOffset() + pos.getLength();
	    }
	    // A deleted position means the marked text is gone, so nothing is selected.
	    if (pos != null && pos.isDeleted()) {
	      return;
	    }
	    int line;
	    if (selectLine) {
	      try {
	        if (start >= 0) {
	          line = document.getLineOfOffset(start);
	        } else {
	          line = MarkerUtilities.getLineNumber(marker);
	          line--;
	          start = document.getLineOffset(line);
	        }
	        // Ends one character before the line end. For example, a line at offset 40 with length
	        // 12, delimiter included, gives end 51 and a selection length of 11.
	        end = start + document.getLineLength(line) - 1;
	      } catch (BadLocationException e) {
	        return;
	      }
	    }
	    int length = document.getLength();
	    // A range that reaches past the current document, such as one from a stale marker, is
	    // ignored.
	    if (end - 1 >= length || start > length) {
	      return;
	    }
	    selectAndReveal(start, end - start);
	  }

	public void setProblemSource(IFile file, IResourceSlot scriptSlot) {
    this.problemsFile  = file;
    this.problemsScriptSlot = scriptSlot;
	  // Rebuilds the model right away so the viewer switches to the new source's problems. If
	  // either argument is null, the model is set to null.
	  handleAnnotationModelChange(createAnnotationModel());
	}

	@Override
	public void dispose() {
		this.annotationAccess = null;
		this.annotationModel = null;
		super.dispose();
	}

}
