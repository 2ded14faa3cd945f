/*
 * Draws a process element that holds an embedded subprocess, with a button centred on the bottom
 * edge that expands or collapses it. doUpdateFigure copies the model and its expanded flag into
 * fields. The button's paint method and click handler read those fields, and handlePostLayout
 * reads them too. Child process figures are stacked vertically in a content pane and inset by its
 * layout. When a layout sees the expanded flag differ from the one recorded at the previous
 * layout, it reroutes every connection in the active viewer on a later UI event.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.actions.AbstractExpandCollapseEmbeddedProcessAction;
import com.cyderex.bpm.ui.editors.ScenariosHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.ContentPaneHelper;
import com.cyderex.commons.mf.ui.figures.FigureHelper;
import com.cyderex.commons.mf.ui.figures.ImageButton;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class EmbeddedSubprocessFigure extends TaskFigure {

  /**
   * Taken from the expand image's bounds. It is the button's preferred size and also feeds the
   * content pane spacing, so a different image changes both.
   */
  private static final Dimension EXPAND_BTN_SIZE;
  
  static {
    Rectangle imgBounds = BPMImages.get(BPMImages.Key.FIGURE_EXPAND_EMBEDDED_SUBPROCESS).getBounds();
    EXPAND_BTN_SIZE = new Dimension(imgBounds.width, imgBounds.height);
  }
  
  /**
   * Stays null until handlePostAddChildren runs, which is why handlePostLayout checks it.
   */
  private ImageButton expandBtn;
  private boolean isExpanded;
  /**
   * Null means no layout has happened yet. handlePostLayout treats that the same as a change of
   * state, so the first layout also triggers a reroute.
   */
  private Boolean isExpandedLastPainting;
  private IEmbeddedSubprocess embeddedSubprocess;

  @Override
  protected void handlePostAddChildren() {
    // The blank image is only a placeholder. paint draws the expand or collapse image itself,
    // picking it from the current isExpanded value each time.
    expandBtn = new ImageButton(MFImages.get(MFImages.Key.BLANK)) {
      @Override
      public void paint(Graphics graphics) {
        graphics.pushState();
        try {
          org.eclipse.draw2d.geometry.Rectangle bounds = expandBtn.getBounds().getCopy();
          graphics.drawImage(BPMImages.get(isExpanded ? BPMImages.Key.FIGURE_COLLAPSE_EMBEDDED_SUBPROCESS : BPMImages.Key.FIGURE_EXPAND_EMBEDDED_SUBPROCESS), bounds.x, bounds.y);
        } catch (Throwable exc) {
          // A failure while painting is logged and swallowed, and the finally block still restores
          // the graphics state.
          WRUIStartupPlugin.logException(exc, "com.cyderex.bpm.ui");
        } finally {
          graphics.restoreState();
          graphics.popState();
        }
      }
      @Override
      public Dimension getPreferredSize(int wHint, int hHint) {
        return EXPAND_BTN_SIZE;
      }
      @Override
      public String toString() {
        return new StringBuilder("ExpandBtn").append(EmbeddedSubprocessFigure.class.getSimpleName()).toString();
      }
    };
    expandBtn.setBackgroundColor(null);
    expandBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        com.cyderex.commons.mf.ui.editors.IMFEditingStateListener.IMFEditingState editingState = MFUIPlugin.getActiveGraphEditor().getEditingState();
        // Clicks are ignored while the active editor is in the scenario editing state.
        if (editingState == ScenariosHelper.EDITING_SCENARIOS) return;
        
        // The request asks for the opposite of the state last copied from the model. isExpanded
        // itself changes only when doUpdateFigure runs again.
        boolean mustExpand = !isExpanded;
        AbstractExpandCollapseEmbeddedProcessAction.expandCollapseEmbeddedProcess(embeddedSubprocess, mustExpand);
      }
    });
    add(expandBtn);
  }
  
  @Override
  protected void handlePostLayout() {
    super.handlePostLayout();
    
    // place inside bounds the interaction btn
    org.eclipse.draw2d.geometry.Rectangle backgroundFigureBounds = getBackgroundFigure().getBounds().getCopy();
    // With no button yet, a zero size is used and the button is not positioned.
    Dimension expandBtnDim = expandBtn != null ? expandBtn.getPreferredSize().getCopy() : new Dimension(0, 0);
    // Centres the button horizontally on the background figure and sits its bottom on the
    // background's bottom edge. For example, a background at (10,20) sized 100x60 with a 16x16
    // button gives a button at (52,64).
    final org.eclipse.draw2d.geometry.Rectangle expandBtnBounds = new org.eclipse.draw2d.geometry.Rectangle(
        backgroundFigureBounds.x + (backgroundFigureBounds.width - expandBtnDim.width)/2, 
        backgroundFigureBounds.y + backgroundFigureBounds.height - expandBtnDim.height, 
        expandBtnDim.width, expandBtnDim.height);
    if (expandBtn != null) 
      expandBtn.setBounds(expandBtnBounds);
    
    if (isExpandedLastPainting == null || !isExpandedLastPainting.booleanValue() == isExpanded) {
      // reroute all connections asynchronously once the expansion state changed
      Display.getCurrent().asyncExec(new Runnable() {
        @Override
        public void run() {
          try {
            // Failures here, such as an active editor that is not an MFMultiEditor, are logged
            // rather than thrown.
            MFMultiEditor multiEditor = (MFMultiEditor)MFUIPlugin.getActiveWorkbenchPage().getActiveEditor();
            MFScrollingGraphicalViewer viewer = multiEditor.getActiveGraphEditor().getMFScrollingGraphicalViewer();
            FigureHelper.routeAll(viewer, true);
          } catch (Throwable exc) {
            WRUIStartupPlugin.logException(exc, "com.cyderex.bpm.ui");
          }
        }
      });
    }
    
    isExpandedLastPainting = isExpanded;
  }
  
  @Override
  public List<IFigure> getContentChildrenForBorder() {
    // Flattens the border children of each AbstractTaskFigure in the content pane and skips other
    // figures. The result is a read-only copy.
    List<IFigure> children = new ArrayList<IFigure>();
    for (Object child : getContentPane().getChildren()) {
      IFigure figure = (IFigure) child;
      if (figure instanceof AbstractTaskFigure) {
        children.addAll(((AbstractTaskFigure) figure).getContentChildrenForBorder());
      }
    }
    return Collections.unmodifiableList(children);
  }

  @Override
  protected void handlePostTopLayerCreated(IFigure topLayer) {
    // leaves subprocess' top layer intact
  }
  
  @Override
  protected final IFigure createTaskContentPaneFigure() {
    ToolbarLayout l = new ToolbarLayout() {
      @Override
      public void layout(IFigure parent) {
        // The inset runs after the normal toolbar layout, so it shrinks the bounds that layout
        // just assigned.
        super.layout(parent);
        // inset the embedded process figures inside the subprocess
        for (Object child : parent.getChildren()) {
          if (child instanceof EmbeddedProcessFigure) {
            EmbeddedProcessFigure embeddedProcessFigure = (EmbeddedProcessFigure) child;
            org.eclipse.draw2d.geometry.Rectangle bounds = embeddedProcessFigure.getBounds().getCopy();
            // Moves 9 pixels in from the left and right and 2 from the top and bottom. A 200x100
            // child becomes 182x96.
            bounds.shrink(9, 2);
            embeddedProcessFigure.setBounds(bounds);
          }
        }
      }
    };
    l.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
    l.setStretchMinorAxis(true);
    l.setVertical(true);
    // The gap between stacked children depends on the button image height. A 16-pixel image gives
    // 6, and an image shorter than 10 pixels gives a negative gap.
    l.setSpacing(EXPAND_BTN_SIZE.height - 10);
    Figure contentPaneFigure = ContentPaneHelper.newToolbarContentPaneFigure(
        false, 1, true, 2, 
        -1, -1, toString());
    contentPaneFigure.setLayoutManager(l);
    contentPaneFigure.setBorder(null);
    contentPaneFigure.setBackgroundColor(null);
    return contentPaneFigure;
  }
  
  @Override
  protected void fillCenterFigure(final Figure centerFigure) {
  }
  
  @Override
  protected boolean hasAssociatedEvents(final IMFElement model) {
    final IEmbeddedSubprocess embeddedSubprocess = (IEmbeddedSubprocess)model;
    // A null model, missing associated events or an empty event list all count as having no
    // events.
    if (embeddedSubprocess == null || 
        embeddedSubprocess.getAssociatedEvents() == null || 
        embeddedSubprocess.getAssociatedEvents().getAssociatedEventList().isEmpty()) return false;
    return true;
  }
  
  @Override
  protected Label[] createPreNameLabels() {
    Label subprocessImageLabel = new Label() {
      @Override
      public void paint(Graphics graphics) {
        graphics.setAntialias(SWT.ON);
        super.paint(graphics);
      }
    };
    subprocessImageLabel.setIcon(BPMImages.get(BPMImages.Key.FIGURE_EMBEDDED_SUBPROCESS));
    // This second label gets no icon here. doUpdateFigure sets its image through
    // getPreNameLabel(1) on each update.
    Label multiInstanceImageLabel = new Label() {
      @Override
      public void paint(Graphics graphics) {
        graphics.setAntialias(SWT.ON);
        super.paint(graphics);
      }
    };
    return new Label [] {subprocessImageLabel, multiInstanceImageLabel};
  }
  
  @Override
  protected void doUpdateFigure(IMFElement model) {
    this.embeddedSubprocess = (IEmbeddedSubprocess) model;
    // A null model is treated as collapsed.
    this.isExpanded = embeddedSubprocess != null && embeddedSubprocess.isExpanded();
    getPreNameLabel(1).setIcon(SubprocessFigure.getMultiInstanceImage(model));
  }

}
