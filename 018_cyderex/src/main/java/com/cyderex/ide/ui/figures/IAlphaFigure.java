/*
 * Fades figures whose model element the editor's alpha figure manager marks as hidden.
 * AlphaFigureInfoState.create captures the element id and the manager found through the viewer's
 * graph editor. It also refreshes the manager's hidden state against the current selection.
 * updateFigureGraphics later reads that captured state to set the alpha on the Graphics used for
 * drawing.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AlphaFigureManager;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.editors.AbstractWebMLAlphaFigureManager;

import java.util.List;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPartViewer;

public interface IAlphaFigure extends IFigure {

  final class AlphaFigureInfoState {

    public static final AlphaFigureInfoState create(IMFElement model,
        EditPartViewer editPartViewer) {
      // With the feature flag off, no state is built and callers receive null instead.
      if (!AlphaFigureManager.ENABLED_F2987)
        return null;
      String elementId = null;
      AbstractWebMLAlphaFigureManager alphaFigureManager = null;
      try {
        if (model != null && model.getRootElement() != null) {
          // The viewer is taken to be an MFScrollingGraphicalViewer; any other viewer makes the
          // cast throw, which is handled by the catch below.
          Object typedViewer = editPartViewer;
          MFScrollingGraphicalViewer scrollingGraphicalViewer = (MFScrollingGraphicalViewer)typedViewer;
          MFGraphEditor graphEditor = scrollingGraphicalViewer.getGraphEditor();
          alphaFigureManager = (AbstractWebMLAlphaFigureManager)graphEditor.getAlphaFigureManager();
          if (alphaFigureManager != null) {
            elementId = alphaFigureManager.getElementId(model);
            List<IMFElement> selectedElements = SelectionHelper.getModelElements(
                scrollingGraphicalViewer.getSelection(), false);
            alphaFigureManager.recomputeMustBeHidden(model, selectedElements);
          }
        }
      } catch (Throwable exception) {
        // The failure is only logged. A state is still returned with whatever id and manager were
        // set before the throw, possibly both null.
        WRUIStartupPlugin.logException(exception, "com.cyderex.commons.mf.ui");
      }
      return new AlphaFigureInfoState(elementId, alphaFigureManager);
    }

    private final String                   elementId;
    private final AlphaFigureManager alphaFigureManager;

    private AlphaFigureInfoState(String elementId,
        AlphaFigureManager alphaFigureManager) {
      this.elementId = elementId;
      this.alphaFigureManager = alphaFigureManager;
    }

    /**
     * Without a manager nothing is hidden.
     */
    private AlphaFigureManager.HiddenState mustBeHidden() {
      if (alphaFigureManager != null)
        return alphaFigureManager.mustBeHidden(elementId);
      return AlphaFigureManager.HiddenState.NO_HIDDEN;
    }

    public void updateFigureGraphics(IAlphaFigure figure, Graphics graphics) {
      // A null figure leaves the graphics untouched.
      if (figure == null) {
        return;
      }
      AlphaFigureManager.HiddenState hiddenState = mustBeHidden();
      // Fully opaque unless hidden. A hidden connection drops to 15 of 255 and any other hidden
      // figure to 35, while any HiddenState other than HIDDEN keeps 255.
      int newAlpha = 255;
      if (hiddenState == AlphaFigureManager.HiddenState.HIDDEN) {
        if (figure instanceof Connection) {
          newAlpha = 15;
        } else {
          newAlpha = 35;
        }
      }
      int oldAlpha = graphics.getAlpha();
      // Graphics are touched only on a change. Draw2d 3.2's Graphics has no setAdvanced: setAlpha
      // turns SWT's advanced mode on by itself.
      if (oldAlpha != newAlpha) {
        graphics.setAlpha(newAlpha);
      }
    }
  }

}
