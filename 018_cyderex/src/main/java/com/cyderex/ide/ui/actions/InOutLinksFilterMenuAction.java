/*
 * Drop-down menu for the connection filters of a web view editor. run opens a borderless tool
 * shell under the toolbar button, with one row for each FilterButtonData that the helper, cast to
 * WebViewTopToolBarContributor, offers. Each row shows a check image for its filter's state,
 * captured when the shell opens. Clicking an enabled row flips that filter through
 * AlphaConnectionFilterManager, and a click, key press, focus loss, deactivation or close disposes
 * the shell. notifyShellOpened and notifyShellClosed keep the toolbar button pressed while the
 * shell is open.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.actions.ITopToolBarDropDownButtonInfo;
import com.cyderex.commons.mf.ui.editors.AlphaConnectionFilterManager;
import com.cyderex.commons.mf.ui.editors.GraphToolBarToolEntryButton;
import com.cyderex.commons.mf.ui.editors.ITopToolBarContributor;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.ui.editors.WebViewTopToolBarContributor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Action that runs the menu for the alpha connection filter
 * 
 */
public final class InOutLinksFilterMenuAction extends
        AbstractFilterMenuAction {
    public static final String ID = InOutLinksFilterMenuAction.class.getName();

    /**
     * Package-visible width hint, returned by getWidthHint.
     */
    static final int WIDTH_HINT = 10;

    /**
     * Loaded once per class; its width is added to the row width so the check mark fits beside the
     * longest label.
     */
    private static final Image CHECKED_IMG = MFImages.get(MFImages.Key.TOOLBAR_BUTTON_CHECKED);

    /**
     * Riferimento all'action dalla quale deriva il tag di apertura
     */
    private final AbstractFilterMenuAction activeConnectionFiltersMenuAction;

    /**
     * The second action supplies the width hint that is used to place the shell's left edge.
     */
    public InOutLinksFilterMenuAction(final ITopToolBarContributor helper,
            final AbstractFilterMenuAction activeConnectionFiltersMenuAction) {
        super(helper, "Connection Filters");
        this.activeConnectionFiltersMenuAction = activeConnectionFiltersMenuAction;
    }

    @Override
    public void run() {
        openShell(getButtonCtrl());
    }

    @Override
    protected int getWidthHint() {
        return WIDTH_HINT;
    }

    /**
     * Builds the shell, sizes its rows, positions it below the button and shows it, then marks the
     * button as pressed.
     */
    private final Shell openShell(final Control buttonCtrl) {
        final Shell shell = new Shell(Workbenches.getActiveShell(),
                SWT.TOOL | SWT.ON_TOP | SWT.NO_TRIM);
        // Transparency follows the multi-editor's floating menu setting.
        shell.setAlpha(getGraphEditor().getMultiEditor().getFloatingMenuAlpha());
        shell.setFont(FontHelper.GRAPH_TOOL_BAR_ENTRY_BUTTON_FONT);
        shell.setBackground(MFGraphEditor.TOOLBAR_SUB_BTN_BG_COLOR_1);

        final GridLayout shellGridLayout = new GridLayout();
        shellGridLayout.verticalSpacing = 0;
        shellGridLayout.horizontalSpacing = 0;
        shellGridLayout.marginHeight = 0;
        shellGridLayout.marginWidth = 0;
        shell.setLayout(shellGridLayout);

        List<ITopToolBarDropDownButtonInfo> filterButtonInfoList = createFilterButtonInfo();
        // A null list from createFilterButtonInfo becomes an empty list, which gives an empty
        // shell rather than an error.
        if (filterButtonInfoList == null) {
            filterButtonInfoList = new ArrayList<ITopToolBarDropDownButtonInfo>();
        }

        int shellWidth = 0;
        for (final ITopToolBarDropDownButtonInfo info : filterButtonInfoList) {
            final Dimension requiredTextSize = info.getRequiredTextSize();
            shellWidth = Math.max(shellWidth, requiredTextSize.width);
        }
        // Example: a widest label of 80 pixels and a 16-pixel check image give a shellWidth of
        // 101, and each row then asks for 103.
        shellWidth += CHECKED_IMG.getBounds().width + 5;

        for (final ITopToolBarDropDownButtonInfo info : filterButtonInfoList) {
            createControl(shell, info, shellWidth);
        }

        shell.pack();

        // Maps the button's bounds from its parent's coordinates to display coordinates.
        final Rectangle parentRect = buttonCtrl.getDisplay().map(
                buttonCtrl.getParent(), null, buttonCtrl.getBounds());

        // The shell opens one pixel plus the other action's width hint to the left of the button,
        // and three pixels below the button's bottom edge.
        int x = parentRect.x
                - 1
                - activeConnectionFiltersMenuAction.getWidthHint();
        int y = parentRect.y + buttonCtrl.getSize().y + 3;

        // keep the shell inside the display bounds
        shellWidth = shell.getSize().x;
        final int windowWidth = shell.getDisplay().getBounds().width;
        final int rightShell = x + shellWidth;
        // Shifts the shell left by any overflow past the display's right edge, and never below 0;
        // shellWidth now holds the packed width. Example: x 1900, width 120 and a display 1920
        // wide give an overflow of 100, so x becomes 1800.
        x = Math.max(0, x - Math.max(0, rightShell - windowWidth));

        shell.setLocation(x, y);

        shell.setVisible(true);
        shell.setFocus();

        // Presses the toolbar button while the menu is open.
        this.notifyShellOpened();

        return shell;
    }

    /**
     * Creates one 27-pixel-high row for info; every row registers its own key and close listeners
     * on the same shell.
     */
    private final void createControl(final Shell shell,
            final ITopToolBarDropDownButtonInfo info, final int shellWidth) {
        final Composite ctrl = new Composite(shell, SWT.NONE);
        ctrl.setFont(ctrl.getParent().getFont());

        final GridData ctrlGridData = new GridData(SWT.FILL, SWT.FILL, false, false,
                1, 1);
        ctrlGridData.widthHint = shellWidth + 2;
        ctrlGridData.heightHint = 27;
        ctrl.setLayoutData(ctrlGridData);

        final GridLayout ctrlGridLayout = new GridLayout();
        ctrlGridLayout.verticalSpacing = 0;
        ctrlGridLayout.horizontalSpacing = 0;
        ctrlGridLayout.marginHeight = 0;
        ctrlGridLayout.marginWidth = 0;
        ctrl.setLayout(ctrlGridLayout);

        // A single listener handles the row's paint, mouse-exit and mouse-move events.
        final ITopToolBarDropDownButtonInfo._PaintingListener paintingListener = new ITopToolBarDropDownButtonInfo._PaintingListener(
                info, ctrl, InOutLinksFilterMenuAction.CHECKED_IMG);
        ctrl.addPaintListener(paintingListener);
        ctrl.addListener(SWT.MouseExit, paintingListener);
        ctrl.addListener(SWT.MouseMove, paintingListener);

        // Each row has its own _Listener, but all of them point at the same shell, so once one has
        // disposed it, later calls on the others do nothing.
        final _Listener listener = new _Listener(shell);

        GraphToolBarToolEntryButton.addCloseOnMouseExitListener(ctrl, listener, 0);
        shell.addKeyListener(listener);
        ctrl.addKeyListener(listener);

        // Disposes the shell and releases the toolbar button; a failure during the notification is
        // logged.
        final Listener closeListener = new Listener() {
            public void handleEvent(final Event event) {
                listener.disposeLastShell();
                try {
                    InOutLinksFilterMenuAction.this.notifyShellClosed();
                } catch (Throwable e1) {
                    WRUIStartupPlugin.logException(e1, "com.cyderex.commons.mf.ui");
                }
            }
        };

        shell.addListener(SWT.Close, closeListener);
        shell.addListener(SWT.Deactivate, closeListener);
        shell.addListener(SWT.FocusOut, closeListener);

        // On a disabled row, a click only closes the menu.
        ctrl.addMouseListener(new MouseAdapter() {
            public void mouseDown(final MouseEvent e) {
                if (info.isEnabled()) {
                    info.perform();
                }
                listener.disposeLastShell();
            }
        });
    }

    protected void notifyShellOpened() {
        this.toggleButton(true);
    }

    protected void notifyShellClosed() {
        this.toggleButton(false);
    }

    /**
     * Common base for rows: it keeps the filter manager, which must not be null, and reports the
     * outer action's button as its anchor control.
     */
    private abstract class AbstractFilterButtonInfo extends
            ITopToolBarDropDownButtonInfo.AbstractDropDownButtonInfo {
        public final AlphaConnectionFilterManager filterManager;

        public AbstractFilterButtonInfo(final String debugId,
                final AlphaConnectionFilterManager filterManager,
                final boolean isFirst, final boolean isLast, final String label,
                final boolean isInverted) {
            super(debugId, isFirst, isLast, label, isInverted);
            this.filterManager = filterManager;
            Assert.isNotNull(filterManager);
        }

        public Control getButtonCtrl() {
            return InOutLinksFilterMenuAction.this.getButtonCtrl();
        }
    }

    /**
     * Row for one filter; fIsSelected is a snapshot taken when the menu opens, not a live view of
     * the manager.
     */
    private final class FilterButtonInfo extends AbstractFilterButtonInfo {
        public final boolean fIsSelected;

        public final FilterButtonData filterButtonData;

        public FilterButtonInfo(final String debugId,
                final boolean isSelected, final boolean isFirst,
                final boolean isLast, final boolean isInverted,
                final FilterButtonData filterButtonData,
                final AlphaConnectionFilterManager filterManager) {
            super(debugId, filterManager, isFirst, isLast, filterButtonData.label,
                    isInverted);
            this.fIsSelected = isSelected;
            this.filterButtonData = filterButtonData;
            Assert.isNotNull(filterButtonData);
        }

        /**
         * Sets the filter to the opposite of the snapshot; for example, a filter that was on at
         * open time is turned off. Errors are logged, not thrown.
         */
        public final void perform() {
            try {
                filterManager.changeFilter(filterButtonData.filter,
                        !this.fIsSelected);
            } catch (Throwable e) {
                WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
            }
        }

        public boolean isSelected() {
            return this.fIsSelected;
        }

        /**
         * A row that depends on the main filter is enabled only while the manager reports an
         * active filter.
         */
        public boolean isEnabled() {
            if (!filterButtonData.dependsOnMainFilter) {
                return true;
            }
            return this.filterManager.isActiveFilter();
        }
    }

    /**
     * Returns null when there is no filter manager, when there are no filters, or on any
     * exception, including a helper that is not a WebViewTopToolBarContributor.
     */
    private List<ITopToolBarDropDownButtonInfo> createFilterButtonInfo() {
        try {
            final AlphaConnectionFilterManager filterManager = getFilterManager();
            if (filterManager == null) {
                return null;
            }

            final List<FilterButtonData> filters = ((WebViewTopToolBarContributor) getHelper()).getAvailableFilters();
            if (filters == null || filters.isEmpty()) {
                return null;
            }
            final List<ITopToolBarDropDownButtonInfo> list = new ArrayList<ITopToolBarDropDownButtonInfo>();

            boolean isFirst = true;
            for (final Iterator<FilterButtonData> i = filters.iterator(); i.hasNext();) {
                final FilterButtonData filterButtonData = i.next();
                final boolean isTurnedOnFilter = filterManager.isTurnedOnFilter(filterButtonData.filter);

                // The enum name serves as the debug id. isFirst and isLast mark the ends: with
                // three filters, only the first row is first and only the third is last, and a
                // single row is both.
                list.add(new FilterButtonInfo(filterButtonData.filter.name(), isTurnedOnFilter,
                        isFirst, !i.hasNext(), filterButtonData.isInverted, filterButtonData,
                        filterManager));
                isFirst = false;
            }

            return list;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Closes the menu shell on key events and through the close-on-exit hook; the sub-button
     * callback is unsupported.
     */
    private static final class _Listener implements
            GraphToolBarToolEntryButton.ISubToolEntryRunner, KeyListener {
        Shell shell;

        public _Listener(final Shell shell) {
            this.shell = shell;
        }

        /**
         * Hides, disposes and forgets the shell, so repeated calls do nothing; a shell that is
         * already disposed or hidden is left alone, and errors are logged.
         */
        public void disposeLastShell() {
            try {
                if (shell != null) {
                    if (!shell.isDisposed() && shell.isVisible()) {
                        shell.setVisible(false);
                        shell.dispose();
                        shell = null;
                    }
                }
            } catch (Throwable e1) {
                WRUIStartupPlugin.logException(e1, "com.cyderex.commons.mf.ui");
            }
        }

        /**
         * This runner does not support sub-buttons; any call throws.
         */
        public void performSubButton(final ToolEntry subToolEntry) {
            throw new RuntimeException("Unsupported method");
        }

        /**
         * Any key press or release closes the menu.
         */
        public void keyPressed(final KeyEvent e) {
            disposeLastShell();
        }

        public void keyReleased(final KeyEvent e) {
            disposeLastShell();
        }
    }

    /**
     * Deve stabilire se esiste una condizione di dipendenza tra i filtri, in
     * base alla quale uno non deve funzionare senza l'altro.
     * 
     */
    public static final class FilterButtonData {
        /**
         * When true, the row is enabled only while the manager's main filter is active.
         */
        public final boolean dependsOnMainFilter;
        public final AlphaConnectionFilterManager.Filter filter;
        public final String label;
        public final boolean isInverted;

        public FilterButtonData(final AlphaConnectionFilterManager.Filter filter, final String label,
                final boolean isInverted, final boolean dependsOnMainFilter) {
            this.filter = filter;
            this.isInverted = isInverted;
            this.dependsOnMainFilter = dependsOnMainFilter;
            // A null label becomes an empty string; a null filter fails the check with a
            // NullPointerException after the fields are set.
            this.label = StringUtils.defaultString(label);
            Preconditions.checkNotNull(this.filter);
        }
    }

}
