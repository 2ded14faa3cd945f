/*
 * Puts error and warning icons on graph-editor figures and lets the user apply marker quick fixes
 * from them. When a warning figure validates while its parent is visible, it looks up the entries
 * for its owner's XPath in the multi-editor's warning info set and stores an immutable snapshot.
 * It then updates its label's icon and tooltip only when they change. Double-clicking the label
 * opens a small popup near the cursor that lists the entries with resolutions; choosing one asks
 * for confirmation, runs the resolution on its marker and closes the popup. The layer starts
 * hidden, holds a file filter, and can be invalidated and validated again after warnings change.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.core.resources.AbstractStandardResolution;
import com.cyderex.commons.mf.ui.editors.MFWarningLayerHelper.IWarningFileFilter;
import com.cyderex.commons.mf.ui.editors.MFWarningLayerHelper.MFWarningLayerInfo;
import com.cyderex.commons.mf.ui.editors.MFWarningLayerHelper.MFWarningLayerInfoSet;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.FontHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class MFWarningLayer extends AbstractMFBookmarkLayer {

  /**
   * Passed as the layer id to every figure this layer creates, tying each figure to this layer.
   */
  public static final String LAYER_ID = "Warning Layer";

  public static class MFWarningFigure extends AbstractMFBookmarkFigure {

    /**
     * Immutable snapshot of one figure's state. isError and isWarning are the OR over all entries,
     * and the priority list is the same entries sorted for display.
     */
    public static final class MFWarningFigureInfo {
      private final boolean isError;
      private final boolean isWarning;
      private final Set<MFWarningLayerInfo> warningInfo;
      private final List<MFWarningLayerInfo> warningInfoByPriority;

      private MFWarningFigureInfo(boolean isError, boolean isWarning, Set<MFWarningLayerInfo> warningInfo) {
        this.isError = isError;
        this.isWarning = isWarning;
        this.warningInfo = Collections.unmodifiableSet(warningInfo);
        this.warningInfoByPriority = createWarningInfoByPriority(warningInfo);
      };

      /**
       * Sorts errors before non-errors, and entries of equal severity by message, ignoring case.
       * Example: {warning "b", error "z", error "A"} sorts to error "A", error "z", warning "b".
       * Messages that differ only in case keep the set's iteration order, because the sort is
       * stable.
       */
      private static final List<MFWarningLayerInfo> createWarningInfoByPriority(Set<MFWarningLayerInfo> warningInfo) {
        List<MFWarningLayerInfo> list = new ArrayList<MFWarningLayerInfo>(warningInfo);
        // errors first, then alphabetically by message
        Collections.sort(list, new Comparator<MFWarningLayerInfo>() {

          public int compare(MFWarningLayerInfo o1, MFWarningLayerInfo o2) {
            boolean err1 = o1.isError;
            boolean err2 = o2.isError;
            if (err1 == err2) return o1.message.compareToIgnoreCase(o2.message);
            if (err2) return 1;
            return -1;
          }
        });
        return Collections.unmodifiableList(list);
      }

    }

    /**
     * Null until updateWarning first runs; getBounds treats null as nothing to show.
     */
    private MFWarningFigureInfo warningFigureInfo;
    private WarningBookmarkLabel bookmarkLabel;

    public MFWarningFigure(GraphicalEditPart ownerEditPart, IMFBookmarkFigureManager bookmarkFigureManager, MFScrollingGraphicalViewer viewer, String id) {
      super(ownerEditPart, bookmarkFigureManager, viewer, id, LAYER_ID);
      this.bookmarkLabel = new WarningBookmarkLabel();
      add(this.bookmarkLabel);
      this.bookmarkLabel.setOpaque(false);
      setOpaque(false);
    }

    public final WarningBookmarkLabel getBookmarkLabel() {
      return this.bookmarkLabel;
    }

    @Override
    public Rectangle getBounds() {
      // Works on a copy so that zeroing width and height does not change the stored bounds. A
      // figure with no error or warning reports a zero-size rectangle.
      Rectangle bounds = super.getBounds().getCopy();
      if (this.warningFigureInfo == null || (!this.warningFigureInfo.isError && !this.warningFigureInfo.isWarning)) {
        bounds.height = 0;
        bounds.width = 0;
      }
      return bounds;
    }

    @Override
    public final void validate() {
      // The warning lookup is skipped while the parent is absent or hidden. super.validate then
      // lays the figure out with whatever state is current.
      if (getParent() != null && getParent().isVisible()) {
        updateWarning();
      }
      super.validate();
    }

    private final void updateWarning() {
      MFMultiEditor multiEditor = getViewer().getGraphEditor().getMultiEditor();
      MFWarningLayerInfoSet warningLayerInfoSet = multiEditor != null ? multiEditor.getWarningLayerInfoSet() : null;
      // Without a multi-editor or an info set, the previous snapshot, icon and tooltip stay as
      // they were.
      if (warningLayerInfoSet == null) {
        return;
      }
      Object model = getOwner().getModel();
      Set<MFWarningLayerInfo> set = null;
      if (model instanceof IMFElement) {
        // The element's XPath is the lookup key. Models that are not elements, and XPaths with no
        // entries, fall through to an empty set, which clears both flags.
        String location = ((IMFElement) model).getXPath();
        set = warningLayerInfoSet.getInfo(location);
      }
      if (set == null) {
        set = new HashSet<MFWarningLayerInfo>();
      }
      boolean newIsError = false;
      boolean newIsWarning = false;
      for (MFWarningLayerInfo info : set) {
        newIsError |= info.isError;
        newIsWarning |= info.isWarning;
      }
      // The old entry set is kept so the tooltip can be compared after the snapshot is replaced.
      // On the first run it is compared against an empty set.
      Set<MFWarningLayerInfo> oldWarningInfo = this.warningFigureInfo != null ? this.warningFigureInfo.warningInfo : new HashSet<MFWarningLayerInfo>();
      // Copies the set so the snapshot does not share the set returned by the info lookup.
      this.warningFigureInfo = new MFWarningFigureInfo(newIsError, newIsWarning, new HashSet<MFWarningLayerInfo>(set));
      Image oldIcon = this.bookmarkLabel.getIcon();
      Image newIcon = oldIcon;
      // An error icon takes precedence over a warning icon, and with neither flag the blank image
      // is used.
      if (this.warningFigureInfo.isError) {
        newIcon = MFImages.FIGURE_ERROR_OVR.get();
      } else if (this.warningFigureInfo.isWarning) {
        newIcon = MFImages.FIGURE_WARNING_OVR.get();
      } else {
        newIcon = MFImages.BLANK.get();
      }
      // ObjectUtils.equals also handles a null old icon, so setIcon runs only when the image
      // actually changes.
      if (!ObjectUtils.equals(newIcon, oldIcon)) {
        this.bookmarkLabel.setIcon(newIcon);
      }
      // The tooltip is rebuilt only when the entry sets differ by set equality.
      if (!oldWarningInfo.equals(this.warningFigureInfo.warningInfo)) {
        this.bookmarkLabel.updateToolTip(this.warningFigureInfo);
      }
    }

    private final class WarningBookmarkLabel extends MFBookmarkLabelWithMouseEvents {

      public WarningBookmarkLabel() {
        setIcon(MFImages.BLANK.get());
      }

      @Override
      public void paint(Graphics graphics) {
        // Moves the origin to the label's top-left and scales by the viewer zoom, so the icon
        // drawn at 0,0 follows zoom. Errors are logged, and the state is restored and popped in
        // all cases.
        graphics.pushState();
        try {
          Rectangle bounds = getBounds();
          graphics.translate(bounds.x, bounds.y);
          graphics.scale(getZoom());
          Image icon = getIcon();
          if (icon != null) {
            graphics.drawImage(icon, 0, 0);
          }
        } catch (Throwable e) {
          Logs.logError(e, MFUIPlugin.getDefault().getBundle());
        } finally {
          graphics.restoreState();
          graphics.popState();
        }

      }

      public void updateToolTip(MFWarningFigureInfo warningFigureInfo) {
        // With no entries the tooltip is removed entirely.
        if (warningFigureInfo.warningInfoByPriority.isEmpty()) {
          setToolTip(null);
          return;
        }
        IFigure toolTipFigure = new Figure();
        toolTipFigure.setBorder(new MarginBorder(4));
        toolTipFigure.setOpaque(false);
        {
          // A vertical stack with a 4-pixel margin and spacing, one label per entry in priority
          // order, each showing the shared workbench error or warning icon beside the wrapped
          // message.
          ToolbarLayout toolbarLayout = new ToolbarLayout(false);
          toolbarLayout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
          toolbarLayout.setStretchMinorAxis(false);
          toolbarLayout.setSpacing(4);
          toolTipFigure.setLayoutManager(toolbarLayout);
        }
        for (MFWarningLayerInfo info : warningFigureInfo.warningInfoByPriority) {
          org.eclipse.draw2d.Label label = new org.eclipse.draw2d.Label();
          Image img = PlatformUI.getWorkbench().getSharedImages().getImage(info.isError ? ISharedImages.IMG_OBJS_ERROR_TSK : ISharedImages.IMG_OBJS_WARN_TSK);
          label.setIcon(img);
          label.setIconAlignment(PositionConstants.TOP);
          label.setText(info.wrappedMessage);
          toolTipFigure.add(label);
        }
        setToolTip(toolTipFigure);
      }

      @Override
      public boolean doubleClickPerformed(MFScrollingGraphicalViewer viewer) {
        // Opens the popup with the current snapshot's priority list; returning true reports the
        // double click as handled.
        runQuickFixDialog(MFWarningFigure.this.warningFigureInfo.warningInfoByPriority);
        return true;
      }

      @Override
      public boolean clickPerformed(MFScrollingGraphicalViewer viewer) {
        // Single clicks and hovers are reported as not handled.
        return false;
      }

      @Override
      public boolean hoverPerformed(MFScrollingGraphicalViewer viewer) {
        return false;
      }

    }

  }

  private static final void runQuickFixDialog(List<MFWarningLayerInfo> warningInfoByPriority) {
    // Only entries with a resolution are listed, in priority order; if there are none, an
    // information dialog is shown instead.
    final Shell parentShell = Workbenches.getActiveShell();
    final List<MFWarningLayerInfo> infoWithQF = new ArrayList<MFWarningLayerInfo>();
    for (MFWarningLayerInfo info : warningInfoByPriority) {
      if (info.hasResolution()) {
        infoWithQF.add(info);
      }
    }
    if (infoWithQF.isEmpty()) {
      MessageDialog.openInformation(parentShell, "Quick Fix", "No available quick fixes");
      return;
  }
    // The cursor position is taken before the popup is built, and the popup's top-left is placed
    // there after packing.
    final Point cursorLoc = parentShell.getDisplay().getCursorLocation();

    final Shell shell = new Shell(parentShell, SWT.ON_TOP);
    shell.setBackground(ColorConstants.tooltipBackground);

    // Zero margins and spacing let the main panel fill the popup edge to edge.
    GridLayout gridLayout = new GridLayout();
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;
    gridLayout.horizontalSpacing = 0;
    gridLayout.verticalSpacing = 0;
    shell.setLayout(gridLayout);

    fillQFShell(shell, infoWithQF);

    // closes the popup as soon as it loses focus or is closed
    Listener listener = new Listener() {

      // Any close, deactivate or focus-out event hides and disposes the popup. The disposed check
      // matters because several of these events can arrive for one dismissal, and exceptions are
      // swallowed.
      public void handleEvent(Event event) {
        try {
          if (shell == null || shell.isDisposed()) {
            return;
          }
          shell.setVisible(false);
          shell.dispose();
        } catch (Throwable th) {
        }
      }
    };
    shell.addListener(SWT.Close, listener);
    shell.addListener(SWT.Deactivate, listener);
    shell.addListener(SWT.FocusOut, listener);
    // pack sizes the shell to its content before it is placed and shown. setFocus gives it focus,
    // which the focus-out listener needs in order to close it later.
    shell.pack();
    shell.setLocation(cursorLoc);
    shell.setVisible(true);
    shell.setFocus();
  }

  @SuppressWarnings("deprecation")
  private static void fillQFShell(final Shell shell, List<MFWarningLayerInfo> warningInfoByPriority) {
    // The panel takes the shell's background and font. Its grid has three columns per entry: icon,
    // message, and an action cell.
    final Composite mainPanel = new Composite(shell, SWT.NONE);
    mainPanel.setBackground(mainPanel.getParent().getBackground());
    mainPanel.setFont(mainPanel.getParent().getFont());
    {
      GridData mainPanelGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
      mainPanel.setLayoutData(mainPanelGridData);
    }
    GridLayout mainPanelGridLayout = new GridLayout(3, false);
    mainPanelGridLayout.horizontalSpacing = 4;
    mainPanelGridLayout.verticalSpacing = 4;
    mainPanelGridLayout.marginHeight = 4;
    mainPanelGridLayout.marginWidth = 4;
    mainPanel.setLayout(mainPanelGridLayout);

    {
      Label textLabel = new Label(mainPanel, SWT.NONE);
      textLabel.setBackground(textLabel.getParent().getBackground());
      textLabel.setFont(FontHelper.BOLD_FONT);
      textLabel.setText("Available Quick Fix:");
      {
        // The header spans all columns, so the entries start on the next row.
        GridData textLabelGridData = new GridData(SWT.FILL, SWT.FILL, true, true, mainPanelGridLayout.numColumns, 1);
        textLabel.setLayoutData(textLabelGridData);
      }
    }

    for (MFWarningLayerInfo info : warningInfoByPriority) {
      fillQFMainPanel(mainPanel, info);
    }

  }

  private static void fillQFMainPanel(final Composite mainPanel, final MFWarningLayerInfo info) {
    // Pressing the mouse on an entry's icon or message starts the quick fix. mouseDoubleClick
    // calls the base adapter's empty mouseDown, not this override, so a double click adds nothing
    // beyond the mouse-down events before it.
    final MouseAdapter mouseAdapter = new MouseAdapter() {

      @Override
      public void mouseDoubleClick(MouseEvent e) {
        super.mouseDown(e);
      }

      @Override
      public void mouseDown(MouseEvent e) {
        performQuickFixButton(mainPanel, info);
      }
    };
    {
      Label imgLabel = new Label(mainPanel, SWT.NONE);
      imgLabel.setBackground(imgLabel.getParent().getBackground());
      imgLabel.setImage(info.isError ? MFImages.QUICK_FIX_ERROR.get() : MFImages.QUICK_FIX_WARNING.get());
      imgLabel.setToolTipText("Apply Quick Fix");
      GridData imgLabelGridData = new GridData(SWT.CENTER, SWT.BEGINNING, false, false, 1, 1);
      imgLabel.setLayoutData(imgLabelGridData);
      imgLabel.addMouseListener(mouseAdapter);
    }
    {
      Label textLabel = new Label(mainPanel, SWT.NONE);
      textLabel.setBackground(textLabel.getParent().getBackground());
      textLabel.setText(info.wrappedMessage);
      textLabel.setToolTipText("Apply Quick Fix");
      GridData textLabelGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
      textLabel.setLayoutData(textLabelGridData);
      textLabel.addMouseListener(mouseAdapter);
    }
    if (info.hasResolution() && "".equals("2")) {
      ImageHyperlink btn = new ImageHyperlink(mainPanel, SWT.NONE);
      btn.setBackground(btn.getParent().getBackground());
      btn.setToolTipText("Apply Quick Fix");
      btn.setImage(MFImages.QUICK_FIX.get());
      btn.setFont(btn.getParent().getFont());
      btn.addHyperlinkListener(new HyperlinkAdapter() {

        @Override
        public void linkActivated(HyperlinkEvent e) {
          mouseAdapter.mouseDown(null);
        }
      });
      GridData btnGridData = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
      btn.setLayoutData(btnGridData);
    } else {
      // Fills the third column, so the next entry's icon starts a new row.
      Label emptyLabel = new Label(mainPanel, SWT.NONE);
      emptyLabel.setBackground(emptyLabel.getParent().getBackground());
      GridData emptyLabelGridData = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
      emptyLabel.setLayoutData(emptyLabelGridData);
    }
  }

  /**
   * Entries without a resolution are ignored. The Yes/No dialog shows the resolution label, and
   * only button index 0 (Yes) goes on. Failures are logged to the startup plugin's bundle. The
   * finally block closes the popup in every case, including an early return on No.
   */
  private static final void performQuickFixButton(final Composite mainPanel, final MFWarningLayerInfo info) {
    try {
      if (!info.hasResolution()) return;
      if (new MessageDialog(Workbenches.getActiveShell(), "Quick Fix", null, "Apply the following quick fix?\n\n" + info.resolution.getLabel(), MessageDialog.QUESTION, new String[] {
        IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL}, 0).open() != 0) return;
      performQuickFix(info.markerToFix, info.resolution);
    } catch (Throwable e) {
      Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());
    } finally {
      try {
        mainPanel.getShell().close();
      } catch (Throwable e) {
      }
    }
  }

  /**
   * Does nothing if the marker or resolution is null. Otherwise it runs the resolution on a
   * one-marker array with a progress monitor that ignores progress; exceptions go to the caller,
   * which logs them.
   */
  private static final void performQuickFix(final IMarker marker, final AbstractStandardResolution<?> resolution) throws InvocationTargetException, InterruptedException {
    if (marker == null || resolution == null) return;
    resolution.run(new IMarker[] {marker}, new NullProgressMonitor());
  }

  private final IWarningFileFilter fileFilter;

  public MFWarningLayer(IWarningFileFilter fileFilter) {
    // Assert throws if the filter is null. The layer is created hidden.
    Assert.isNotNull(fileFilter);
    this.fileFilter = fileFilter;
    setVisible(false);
  }

  @Override
  protected boolean checkBookmarkFigureType(IFigure figure) {
    // Only warning figures count as bookmark figures of this layer.
    return figure instanceof MFWarningFigure;
  }

  public final IWarningFileFilter getWarningFileFilter() {
    return this.fileFilter;
  }

  /**
   * Invalidating the whole tree before validating makes figures under this layer run validate
   * again and refresh their warning state from the current info set.
   */
  public final void applyGraphEditorWarningChanges() {
    invalidateTree();
    this.validate();
  }

}
