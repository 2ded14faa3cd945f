/*
 * Base SWT composite for one item in an expression editor row, which draws its own outline to show
 * selection and validation state. Each item is a child of the desktop's content composite, so its
 * left and right neighbours are simply its siblings in child order, and painting an item reads
 * whether those neighbours are selected. For that reason, changes to selection or message type ask
 * the desktop to redraw every item rather than just this one. moveToEnd replaces an item with the
 * clone from cloneItem and disposes the original, and the static invert uses it to swap two runs
 * of sibling items.
 */
package com.cyderex.ide.ui.expressioneditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public abstract class AbstractEditorItem extends Composite {

    /**
     * Height hint given to the composite built by createCenterComposite.
     */
    private static final int EDITOR_HEIGHT_HINT = 48;

    /**
     * Top and bottom margin of the item's own grid, outside the painted border.
     */
    private static final int MARGIN_HEIGHT = 12;

    private static final int MARGIN_WIDTH_INTERNAL = 1;

    private static final int MARGIN_LAYOUT_WIDTH = 5;

    /**
     * Margin on all four sides of the bordered composite, which leaves room for the two-pixel
     * selection outline that paintControl draws.
     */
    private static final int BORDER_WIDTH = 2;

    private ExpressionEditorDesktop desktop;

    /**
     * An IMessageProvider type such as NONE, WARNING or ERROR; NONE draws no message outline.
     */
    private int highlightType = IMessageProvider.NONE;

    /**
     * Selection state, read by isSelected both here and by neighbours while they paint.
     */
    private boolean highlightFlag = false;

    private Composite mainComposite;

    private Text hiddenText;

    /**
     * RowData with default size lets the parent content composite's row layout size the item from
     * its own contents, and the setMessageType call already triggers a redraw of all items.
     */
    protected AbstractEditorItem(ExpressionEditorDesktop desktop) {
        super(desktop.getContentComposite(), SWT.NONE);
        this.setLayoutData(new RowData(SWT.DEFAULT, SWT.DEFAULT));
        this.desktop = desktop;
        this.setMessageType(IMessageProvider.NONE);
        desktop.addListenersForHighlight(this, this);
    }

    /**
     * Each inner composite gets the desktop's highlight listeners with this item as owner, so
     * events on nested parts act on the item.
     */
    protected final Composite createComposite(Composite parent, int style) {
        Composite comp = new Composite(parent, style);
        getDesktop().addListenersForHighlight(comp, this);
        return comp;
    }

    /**
     * Builds a fixed nesting: this item, then a composite with a painted two-pixel border, then
     * the returned main composite, plus a zero-size sibling holding hiddenText. select depends on
     * hiddenText, which exists only after this has run.
     */
    protected final Composite createMainComposite() {
        GridLayout gl_this = new GridLayout();
        gl_this.marginHeight = 0;
        gl_this.horizontalSpacing = 0;
        gl_this.verticalSpacing = 0;
        gl_this.marginWidth = 0;
        gl_this.marginTop = MARGIN_HEIGHT;
        gl_this.marginBottom = MARGIN_HEIGHT;
        gl_this.marginLeft = 0;
        gl_this.marginRight = 0;
        setLayout(gl_this);
        setBackground(getDesktopBackground());
        final Composite tempComp = createComposite(this, SWT.NONE);
        GridLayout gl_tempComp = new GridLayout();
        gl_tempComp.marginHeight = 0;
        gl_tempComp.horizontalSpacing = 0;
        gl_tempComp.verticalSpacing = 0;
        gl_tempComp.marginWidth = 0;
        gl_tempComp.marginTop = BORDER_WIDTH;
        gl_tempComp.marginBottom = BORDER_WIDTH;
        gl_tempComp.marginLeft = BORDER_WIDTH;
        gl_tempComp.marginRight = BORDER_WIDTH;

        tempComp.setLayout(gl_tempComp);
        tempComp.setLayoutData(new GridData(GridData.FILL_BOTH));
        tempComp.addPaintListener(new PaintListener() {

            public void paintControl(PaintEvent e) {
                // Reads the highlightType field at paint time, so a later setMessageType shows on
                // the next redraw.
                AbstractEditorItem.this.paintControl(e, tempComp, highlightType);
            }
        });
        mainComposite = createComposite(tempComp, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.marginHeight = 0;
        gl.horizontalSpacing = 0;
        gl.verticalSpacing = 0;
        gl.marginWidth = 0;
        gl.marginTop = 0;
        gl.marginBottom = 0;

        mainComposite.setLayout(gl);
        GridData gd = new GridData(GridData.FILL_BOTH);
        mainComposite.setLayoutData(gd);
        // Zero-sized text that takes the focus when the editor control cannot
        Composite hiddenComposite = createComposite(this, SWT.NONE);
        GridData gd_hidden = new GridData(GridData.FILL_BOTH);
        gd_hidden.widthHint = 0;
        gd_hidden.heightHint = 0;
        hiddenComposite.setLayoutData(gd_hidden);
        hiddenText = new Text(hiddenComposite, SWT.NONE);
        return mainComposite;
    }

    protected final Composite createCenterComposite(Composite mainComposite) {
        GridData gd_centerComp = new GridData(GridData.FILL_BOTH);
        gd_centerComp.heightHint = EDITOR_HEIGHT_HINT;
        GridLayout gl_centerComp = new GridLayout();
        gl_centerComp.marginWidth = MARGIN_LAYOUT_WIDTH;
        gl_centerComp.marginHeight = MARGIN_LAYOUT_WIDTH;
        Composite centerComp = createComposite(mainComposite, SWT.NONE);
        centerComp.setLayoutData(gd_centerComp);
        centerComp.setLayout(gl_centerComp);
        return centerComp;
    }

    protected final Color getDesktopBackground() {
        return getDesktop().getContentComposite().getBackground();
    }

    protected final void setMessageType(int type) {
        // Calls can arrive after disposal, and then the redraw is skipped.
        if (isDisposed()) {
            return;
        }
        this.highlightType = type;
        // All items are redrawn because neighbours decide their own edges from this item's state.
        getDesktop().redrawAllItems();
    }

    protected final void highlight(boolean highlightFlag) {
        if (isDisposed()) {
            return;
        }
        this.highlightFlag = highlightFlag;
        getDesktop().redrawAllItems();
    }

    /**
     * Children are redrawn as well as this composite, since the outline is painted on a child
     * composite.
     */
    public void forceRedraw() {
        Control[] ctrls = getChildren();
        for (int i = 0; i < ctrls.length; i++) {
            ctrls[i].redraw();
        }
        redraw();
    }

    /**
     * Deselecting only clears the flag; selecting also moves focus, falling back to the hidden
     * text when the editor control refuses it.
     */
    public final void select(boolean on) {
        highlight(on);
        Control ctrl = getEditorControl();
        if (on) {
            boolean b = ctrl.setFocus();
            if (!b) {
                hiddenText.setFocus();
            }
        }
    }

    protected abstract Control getEditorControl();

    public final boolean isSelected() {
        return highlightFlag;
    }

    /**
     * Draws up to three outlines in order: the base pass, the two-pixel selection outline and a
     * one-pixel message outline inset by one, which paints over the inner selection line. Selected
     * sides next to a selected neighbour are left open, so a run of selected items reads as one
     * block.
     */
    protected final void paintControl(PaintEvent e, Composite composite, int highlightType) {

        GC gc = e.gc;
        AbstractEditorItem leftComp = getNextItem(false);
        AbstractEditorItem rightComp = getNextItem(true);
        boolean drawLeft = leftComp == null || !leftComp.isSelected();
        boolean drawRight = rightComp == null || !rightComp.isSelected();
        // Type -1 matches no colour case, so this pass keeps the GC's current foreground, and its
        // side lines are drawn only where no neighbour exists.
        drawRectangle(gc, composite, -1, 0, 1, leftComp == null, rightComp == null);
        if (isSelected()) {
            drawRectangle(gc, composite, 1, 0, 2, drawLeft, drawRight);
        }
        if (highlightType != IMessageProvider.NONE) {
            drawRectangle(gc, composite, highlightType, 1, 1, true, true);
        }
    }

    /**
     * Draws borderWidth nested rectangles, each one pixel further in. For a 100x50 composite with
     * startX 0 and width 2, it draws corners (0,0)-(99,49) and then (1,1)-(98,48). Top and bottom
     * lines are always drawn; the side lines depend on the flags.
     */
    private void drawRectangle(GC gc, Composite comp, int type, int startX, int borderWidth, boolean drawLeft,
            boolean drawRight) {
        Point size = comp.getSize();
        for (int i = 0; i < borderWidth; i++) {
            int j = startX + i;
            Color color = null;
            switch (type) {
                case 1:
                    color = ColorConstants.darkBlue;
                    break;
                case IMessageProvider.WARNING:
                    color = ColorConstants.yellow;
                    break;
                case IMessageProvider.ERROR:
                    color = ColorConstants.red;
                    break;
            }
            if (color != null) {
                gc.setForeground(color);
            }
            int x0 = j;
            int y0 = j;

            int x1 = size.x - 1 - j;
            int y1 = size.y - 1 - j;
            gc.drawPolygon(new int[] { x0, y0, x1, y0 });
            gc.drawPolygon(new int[] { x1, y1, x0, y1 });
            if (drawRight) {
                gc.drawPolygon(new int[] { x1, y0, x1, y1 });
            }
            if (drawLeft) {
                gc.drawPolygon(new int[] { x0, y1, x0, y0 });
            }
        }

    }

    protected final ExpressionEditorDesktop getDesktop() {
        return desktop;
    }

    @Override
    public String toString() {
        return super.toString() + " = " + getValue();
    }

    public String getMessageContribution() {
        return "";
    }

    /**
     * Returns the sibling just before or after this item in the parent's child order, or null at
     * either end of the row or once disposed.
     */
    public final AbstractEditorItem getNextItem(boolean toRight) {
        if (isDisposed()) {
            return null;
        }
        Composite parentComp = getParent();
        if (parentComp == null) {
            return null;
        }
        Control[] ctrls = parentComp.getChildren();
        if (ctrls == null) {
            return null;
        }
        int index = ArrayUtils.indexOf(ctrls, this);
        int nextIndex = toRight ? index + 1 : index - 1;
        if (nextIndex < ctrls.length && nextIndex >= 0) {
            return ((AbstractEditorItem) ctrls[nextIndex]);
        }
        return null;
    }

    /**
     * The desktop is marked not ready while the clone is created and selected, and the finally
     * block restores the earlier value even if cloning throws. Afterwards, the original is
     * deselected and disposed.
     */
    public final void moveToEnd() {
        boolean oldReady = getDesktop().isReady();
        try {
            getDesktop().setReady(false);
            AbstractEditorItem newItem = cloneItem();
            newItem.select(isSelected());
        } finally {
            getDesktop().setReady(oldReady);
        }
        select(false);
        dispose();
    }

    protected abstract AbstractEditorItem cloneItem();

    /**
     * Items are handled in list order, so the list order decides their final order; null or empty
     * does nothing.
     */
    public static final void moveToEnd(List<AbstractEditorItem> items) {
        if (items == null || items.isEmpty()) {
            return;

        }
        for (AbstractEditorItem item : items) {
            item.moveToEnd();
        }
    }

    /**
     * Swaps two runs of siblings, whichever list comes first. It moves, in order, the later run,
     * the items between the runs, the earlier run and everything after the later run. For children
     * [x,a1,a2,g,b1,t] with runs [a1,a2] and [b1], it moves b1, g, a1, a2, t, giving
     * [x,b1,g,a1,a2,t] when each clone is appended to the parent.
     */
    public static final void invert(List<AbstractEditorItem> list1, List<AbstractEditorItem> list2) {
        if (list1 == null || list2 == null || list1.isEmpty() || list2.isEmpty()) {
            return;
        }
        AbstractEditorItem sc1 = list1.get(0);
        AbstractEditorItem sc2 = list2.get(0);
        AbstractEditorItem ec1 = list1.get(list1.size() - 1);
        AbstractEditorItem ec2 = list2.get(list2.size() - 1);
        Control[] ctrls = sc1.getParent().getChildren();
        Assert.isTrue(ctrls != null && sc1.getParent() == sc2.getParent());
        int s1 = ArrayUtils.indexOf(ctrls, sc1);
        int s2 = ArrayUtils.indexOf(ctrls, sc2);
        int e1 = ArrayUtils.indexOf(ctrls, ec1);
        int e2 = ArrayUtils.indexOf(ctrls, ec2);

        Assert.isTrue(s1 >= 0 && s2 >= 0 && s1 != s2);
        List<AbstractEditorItem> listA = s1 < s2 ? list1 : list2;
        List<AbstractEditorItem> listB = s1 < s2 ? list2 : list1;

        int start1 = s1 < s2 ? s1 : s2;
        int start2 = s1 < s2 ? s2 : s1;
        int end1 = s1 < s2 ? e1 : e2;
        int end2 = s1 < s2 ? e2 : e1;
        // subarray excludes its end index, so this takes exactly the items between the end of the
        // first run and the start of the second.
        List listPostA = Arrays.asList(ArrayUtils.subarray(ctrls, end1 + 1, start2));
        List listPostB = Arrays.asList(ArrayUtils.subarray(ctrls, end2 + 1, ctrls.length));
        Assert.isTrue(start1 <= end1 && end1 < start2 && start2 <= end2);
        List<AbstractEditorItem> elemsToMove = new ArrayList<AbstractEditorItem>();
        elemsToMove.addAll(listB);
        elemsToMove.addAll(listPostA);
        elemsToMove.addAll(listA);
        elemsToMove.addAll(listPostB);
        AbstractEditorItem.moveToEnd(elemsToMove);
    }

    protected abstract int getValidationMessageType();

    public abstract String getLabel();

    public abstract String getValue();

    public abstract void setValue(String v);

    public abstract void removeItem(boolean select);

}
