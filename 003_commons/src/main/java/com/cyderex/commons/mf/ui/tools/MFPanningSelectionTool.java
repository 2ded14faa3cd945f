/*
 * A GEF panning selection tool that adds four things to the standard one: hover highlighting of
 * edit-part borders, a pie menu shown on hover, mouse handling for figures in the viewer's
 * bookmark layers, and middle-button panning. Mouse moves without MOD1 or MOD2 turn the target's
 * highlight border on, and almost every other event turns it off and hides the pie menu. On a
 * button press, an optional MFSelectionToolHandler is asked first, then the bookmark figures found
 * by getBookmarkFigures, then middle-button panning, and finally the superclass. The shared
 * mouseDownFlag is set on press and cleared on release, and keeps the pie menu from appearing
 * while a button is held. On hover, bookmark feedback takes precedence over the pie menu.
 */
package com.cyderex.commons.mf.ui.tools;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.internal.mf.ui.tools.DragEditPartsTracker2;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.IDefaultGraphicalBorderEditPart;
import com.cyderex.commons.mf.ui.editors.IMFBookmarkButton;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFPieMenu;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.editpolicies.IBorderFigureEditPolicy;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.PanningSelectionTool;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

public class MFPanningSelectionTool extends PanningSelectionTool
{
    /**
     * Controls only the console tracing printed on entry to each handler.
     */
    private static boolean DEBUG = false;

    /**
     * One menu per tool instance: showPieMenu displays it on hover, and hidePieMenu removes it on
     * presses, releases, drags, keys, wheel scrolling, viewer exit and deactivation.
     */
    private final MFPieMenu pieMenu = new MFPieMenu();
    /**
     * True between handleButtonDown and handleButtonUp, so hovering with a button held never opens
     * the pie menu.
     */
    private boolean mouseDownFlag;
    
    /**
     * Optional hook that MFPanningSelectionToolEntry installs from a tool property. When it is
     * null, button-down, key-down and space-bar events skip straight to the bookmark and
     * superclass handling.
     */
    private MFSelectionToolHandler selectionToolHandler;

    public MFPanningSelectionTool()
    {
        if (DEBUG)
            System.out.println("MFPanningSelectionTool.MFPanningSelectionTool()");
    }
    
    public final void setSelectionToolHandler(
            MFSelectionToolHandler selectionToolHandler)
    {
        this.selectionToolHandler = selectionToolHandler;
    }

    /**
     * Returns true only when no button is held, the target is a GraphicalEditPart, and the menu's
     * active call reports success. Any Throwable is logged and treated as false, so a failing menu
     * cannot break hover handling.
     */
    private boolean showPieMenu()
    {
        try
        {
            if (mouseDownFlag)
                return false;
            EditPart editPart = getTargetEditPart();
            if (!(editPart instanceof GraphicalEditPart))
                return false;
            return pieMenu.active((GraphicalEditPart) editPart);
        }
        catch (Throwable e)
        {
            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
            return false;
        }
    }

    /**
     * Errors are logged and swallowed, so callers can hide the menu unconditionally even when it
     * was never shown.
     */
    private void hidePieMenu()
    {
        try
        {
            pieMenu.deactive();
        }
        catch (Throwable e)
        {
            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
        }
    }

    @Override
    public void deactivate()
    {
        // The menu is hidden before the superclass deactivates, so it does not stay on screen once
        // another tool takes over.
        hidePieMenu();
        super.deactivate();
    }
    /**
     * Acts only when the target implements IDefaultGraphicalBorderEditPart and its policy exists
     * and enables highlight on mouse over. The old border is always removed first, so repeated
     * turnOn calls from every mouse move replace the border rather than stack borders; with false,
     * nothing is added back. A failure is logged and abandons the update.
     */
    private void turn(boolean onFlag)
    {
        EditPart tgEditPart = getTargetEditPart();
        if (tgEditPart instanceof IDefaultGraphicalBorderEditPart)
        {
            IBorderFigureEditPolicy editPolicy = ((IDefaultGraphicalBorderEditPart) tgEditPart).getBorderFigureEditPolicy();
            if (editPolicy != null && editPolicy.enableHighlightOnMouseOver())
            {
                try
                {
                    editPolicy.removeOldBorderFigure();
                    if ( onFlag )
                        editPolicy.addNewBorderFigure();
                }
                catch (Throwable e)
                {
                    Logs.logError(e, MFUIPlugin.getDefault().getBundle());
                    return;
                }
            }            
        }
    }
    private void turnOn()
    {
        turn( true );
    }
    private void turnOff()
    {
        turn( false );
    }

    @Override
    protected boolean handleButtonUp(int button)
    {
        if (DEBUG)
            System.out.println("MFPanningSelectionTool.handleButtonUp()");

        // The flag is cleared and the menu hidden on every release, including one that ends a pan,
        // so the next hover can show the menu again.
        mouseDownFlag = false;
        hidePieMenu();
        
        // middle button released: leave the panning state
        if (button == 2 && stateTransition(PAN_IN_PROGRESS, STATE_INITIAL))
        {
            refreshCursor();
            return true;
        }
        return super.handleButtonUp(button);
    }

    @Override
    public void mouseDrag(MouseEvent me, EditPartViewer viewer)
    {
        // The property is set to the tracker's clone state before the superclass forwards this
        // drag step. It is only set when the tracker is a DragEditPartsTracker2 and the viewer has
        // a graph editor.
        final MFScrollingGraphicalViewer v = viewer instanceof MFScrollingGraphicalViewer? (MFScrollingGraphicalViewer)viewer : null;
        if ( this.getDragTracker() instanceof DragEditPartsTracker2 && v != null && v.getGraphEditor() != null )
        {
            final DragEditPartsTracker2 t = (DragEditPartsTracker2)this.getDragTracker();
            t.setProperty("$_ENABLE_ACROSS_BOUNDARIES_PROPERTY_$", t.isCloneActive());
        }
        super.mouseDrag(me, viewer);
    }

    @Override
    public void mouseMove(MouseEvent me, EditPartViewer viewer)
    {
        // The superclass runs first so the target edit part reflects the new mouse position before
        // the highlight is redrawn.
        super.mouseMove(me, viewer);
        // With MOD1 or MOD2 held, the highlight is removed instead of shown.
        if ( (me.stateMask & SWT.MOD1) == 0 && (me.stateMask & SWT.MOD2) == 0 )
        {
            this.turnOn();
            final MFScrollingGraphicalViewer viewer2 = viewer instanceof MFScrollingGraphicalViewer? (MFScrollingGraphicalViewer)viewer : null;
            if ( "".equals("2") )
            {
                try
                {
                    final Point p = new Point( me.x, me.y );
                    final GraphicalEditPart ep = (GraphicalEditPart)viewer2.findObjectAt( p );
                    final Rectangle f2 = ep.getFigure().getBounds();
                    System.out.println( f2 + "    " + StringUtils.abbreviate( "" + ep.getModel(), 50 ) );
                }
                catch (Throwable t) {}
            }
        }
        else
            this.turnOff();     
    }
    
    @Override
    protected void handleKeyTraversed(TraverseEvent e)
    {
        if (DEBUG)
            System.out.println("MFPanningSelectionTool.handleKeyTraversed()");
        this.turnOff();
        hidePieMenu();
        super.handleKeyTraversed(e);
    }

    @Override
    protected boolean handleKeyUp(KeyEvent e)
    {
        if (DEBUG)
            System.out.println("MFPanningSelectionTool.handleKeyUp()");
        this.turnOff();
        hidePieMenu();
        return super.handleKeyUp(e);
    }

    @Override
    protected boolean handleEnteredEditPart()
    {
        if (DEBUG)
            System.out.println("MFPanningSelectionTool.handleEnteredEditPart()");
        this.turnOff();
        return super.handleEnteredEditPart();
    }

    /**
     * The drag handlers clear both the highlight and the pie menu, so neither feedback stays
     * attached to the figure being dragged.
     */
    @Override
    protected boolean handleDrag()
    {
        if (DEBUG)
            System.out.println("MFPanningSelectionTool.handleDrag()");
        this.turnOff();
        hidePieMenu();
        return super.handleDrag();
    }
    @Override
    protected boolean handleDragInProgress()
    {
        if (DEBUG)
            System.out.println("MFPanningSelectionTool.handleDragInProgress()");
        this.turnOff();
        hidePieMenu();
        return super.handleDragInProgress();
    }

    @Override
    protected boolean handleDragStarted()
    {
        if (DEBUG)
            System.out.println("MFPanningSelectionTool.handleDragStarted()");
        this.turnOff();
        hidePieMenu();
        return super.handleDragStarted();
    }

    @Override
    protected boolean handleButtonDown(int button)
    {
        if (DEBUG)
            System.out.println("MFPanningSelectionTool.handleButtonDown()");
        
        // The flag is set and all hover feedback cleared before any handler sees the press.
        mouseDownFlag = true;
        
        this.turnOff();
        hidePieMenu();

        // The handler is consulted only in an MFScrollingGraphicalViewer. The viewer is notified
        // of the button and location before the hit test, and a true result from the handler
        // consumes the press.
        if ( selectionToolHandler != null)
        {
            final EditPartViewer viewer = this.getCurrentViewer();
            if (viewer instanceof MFScrollingGraphicalViewer)
            {
                final MFScrollingGraphicalViewer v = (MFScrollingGraphicalViewer) viewer;
                final org.eclipse.draw2d.geometry.Point p = this.getLocation();
                v.notifyButtonDown(button, p );                
                final EditPart ep = v.findObjectAt(p);
                if (ep instanceof GraphicalEditPart)
                {
                    final boolean s = selectionToolHandler.handleButtonDown( (GraphicalEditPart)ep);
                    if (s)
                        return true;
                }
            }            
        }

        // A non-null result means the press landed on a bookmark figure, and the superclass
        // selection is skipped even when nothing handled it (false).
        final Boolean b = this.processBookmarksClick();
        if (b != null)
        {
            return b;
        }
        // middle button pressed: start panning
        else if ( button==2 && this.stateTransition(STATE_INITIAL, PAN) && this.getCurrentViewer().getControl() instanceof FigureCanvas )
        {
            this.refreshCursor();
            return super.handleButtonDown( 1 );            
        }
        
        return super.handleButtonDown(button);
    }
    
    /**
     * Any active drag tracker is deactivated first. The result is null when nothing
     * bookmark-related is under the mouse, when the label has mouse events disabled, or when
     * hit-testing throws; in those cases normal handling continues. It is true when the button or
     * label handles the click and false otherwise. A failure in the button is logged and the label
     * is still tried. Example: a click on a bookmark figure whose label is plain gives false.
     */
    private Boolean processBookmarksClick()
    {
        try
        {
            if ( getDragTracker()!=null )
                getDragTracker().deactivate();
            BookmarkFigures bookmarkFigures = getBookmarkFigures();
            if (bookmarkFigures == null)
                return null;
            // This cast holds because getBookmarkFigures returns null for any other viewer type.
            MFScrollingGraphicalViewer v = (MFScrollingGraphicalViewer) getCurrentViewer();
            if (bookmarkFigures.bookmarkButton != null)
            {
                try
                {
                    if (bookmarkFigures.bookmarkButton.clickPerformed())
                        return true;
                }
                catch (Throwable t)
                {
                    Logs.logError(t, MFUIPlugin.getDefault().getBundle());
                }
            }
            if (bookmarkFigures.bookmarkLabel instanceof AbstractMFBookmarkLayer.MFBookmarkLabelWithMouseEvents)
            {
                try
                {
                    if (!((AbstractMFBookmarkLayer.MFBookmarkLabelWithMouseEvents) bookmarkFigures.bookmarkLabel).isEnableMouseEvents())
                        return null;
                    if (((AbstractMFBookmarkLayer.MFBookmarkLabelWithMouseEvents) bookmarkFigures.bookmarkLabel).clickPerformed(v))
                        return true;
                }
                catch (Throwable t)
                {
                    Logs.logError(t, MFUIPlugin.getDefault().getBundle());
                }
            }
            return false;
        }
        catch (Throwable t)
        {
            Logs.logError(t, MFUIPlugin.getDefault().getBundle());
            return null;
        }
    }
    
    /**
     * Follows the click logic with two differences: isEnableMouseEvents is not checked, and false
     * is returned only when an enclosing bookmark figure was recorded. A hit on only a button or
     * label that does not handle the double-click gives null, so the superclass double-click still
     * runs.
     */
    private Boolean processBookmarksDoubleClick()
    {
        try
        {
            if ( getDragTracker()!=null )
                getDragTracker().deactivate();
            BookmarkFigures bookmarkFigures = getBookmarkFigures();
            if (bookmarkFigures == null)
                return null;
            MFScrollingGraphicalViewer v = (MFScrollingGraphicalViewer) getCurrentViewer();
            if (bookmarkFigures.bookmarkButton != null)
            {
                try
                {
                    if (bookmarkFigures.bookmarkButton.doubleClickPerformed(v))
                        return true;
                }
                catch (Throwable t)
                {
                    Logs.logError(t, MFUIPlugin.getDefault().getBundle());
                }
            }
            if (bookmarkFigures.bookmarkLabel instanceof AbstractMFBookmarkLayer.MFBookmarkLabelWithMouseEvents)
            {
                try
                {
                    if (((AbstractMFBookmarkLayer.MFBookmarkLabelWithMouseEvents) bookmarkFigures.bookmarkLabel).doubleClickPerformed(v))
                        return true;
                }
                catch (Throwable t)
                {
                    Logs.logError(t, MFUIPlugin.getDefault().getBundle());
                }
            }
            if (bookmarkFigures.bookmarkFigure != null)
                return false;
            return null;
        }
        catch (Throwable t)
        {
            Logs.logError(t, MFUIPlugin.getDefault().getBundle());
            return null;
        }
    }
    @Override
    protected boolean handleDoubleClick(int button)
    {
        if (DEBUG)
            System.out.println("MFPanningSelectionTool.handleDoubleClick()");
        // A non-null bookmark result replaces the superclass double-click handling.
        Boolean b = this.processBookmarksDoubleClick();
        if (b != null)
        {
            return b;
        }
        return super.handleDoubleClick(button);
    }
    
    @Override
    protected boolean handleExitingEditPart()
    {
        if (DEBUG)
            System.out.println("MFPanningSelectionTool.handleExitingEditPart()");
        this.turnOff();
        return super.handleExitingEditPart();
    }
    

    @Override
    protected void handleFinished()
    {
        if (DEBUG)
            System.out.println("MFPanningSelectionTool.handleFinished()");
        this.turnOff();
        super.handleFinished();
    }
    
    /**
     * Before any other handling, the graph editor's clipboard manager has its last cursor location
     * cleared, with the editor taken from the viewer directly or through IAdaptable. Errors there
     * are logged and do not stop the key handling. The handler can then consume the key by
     * returning true.
     */
    @Override
    protected boolean handleKeyDown(KeyEvent e)
    {
        if (DEBUG)
            System.out.println("MFPanningSelectionTool.handleKeyDown()");
        try
        {
            final EditPartViewer viewer = getCurrentViewer(); 
            MFGraphEditor graphEditor = null;
            if ( viewer instanceof MFScrollingGraphicalViewer )
                graphEditor = ((MFScrollingGraphicalViewer)viewer).getGraphEditor();
            else if ( viewer instanceof IAdaptable )
                graphEditor = ((IAdaptable)viewer).getAdapter( MFGraphEditor.class );
            
            if ( graphEditor != null )
            {
                final ClipboardManager manager = (ClipboardManager)graphEditor.getAdapter( ClipboardManager.class );
                manager.setLastCursorLocation( null );
            }
        }
        catch (Throwable t)
        {
            Logs.logError(t, MFUIPlugin.getDefault().getBundle());
        }
        this.turnOff();
        hidePieMenu();
        
        if (selectionToolHandler != null)
        {
            boolean b = selectionToolHandler.handleKeyDown(e);
            if (b)
                return true;
        }
        
        return super.handleKeyDown(e);
    }
    
    /**
     * The handler's Boolean has three states: true or false is the answer, and null defers to the
     * superclass.
     */
    @Override
    protected boolean acceptSpaceBar(KeyEvent e)
    {
        if (selectionToolHandler != null)
        {
            Boolean b = selectionToolHandler.acceptSpaceBar(e);
            if (b != null)
                return b;
        }
        return super.acceptSpaceBar(e);
    }

    /**
     * The superclass runs first and all results are ORed. When a bookmark reports hover feedback,
     * the pie menu is hidden rather than shown, so the two never appear together.
     */
    @Override
    protected boolean handleHover()
    {
        if (DEBUG)
            System.out.println("MFPanningSelectionTool.handleHover()");
        
        boolean s = super.handleHover();
        
        boolean bookmarkLabelsHoverResult = processBookmarksHover();
        s |= bookmarkLabelsHoverResult;
        if ( ! bookmarkLabelsHoverResult )
        {
            boolean showPieMenuResult = showPieMenu();
            s |= showPieMenuResult;
        }
        else
            hidePieMenu();
        
        return s;
    }

    @SuppressWarnings("unused")
    private boolean processBookmarkLabelsHover()
    {
        try
        {
            final BookmarkFigures bookmarkFigures = getBookmarkFigures();
            if (bookmarkFigures == null)
                return false;
            if (bookmarkFigures.bookmarkLabel instanceof AbstractMFBookmarkLayer.MFBookmarkLabelWithMouseEvents)
            {
                try
                {
                    final MFScrollingGraphicalViewer v = (MFScrollingGraphicalViewer) getCurrentViewer();
                    return ((AbstractMFBookmarkLayer.MFBookmarkLabelWithMouseEvents) bookmarkFigures.bookmarkLabel).hoverPerformed(v);
                }
                catch (Throwable t)
                {
                    Logs.logError(t, MFUIPlugin.getDefault().getBundle());
                    return false;
                }
            }
            else
                return false;
        }
        catch (Throwable t)
        {
            Logs.logError(t, MFUIPlugin.getDefault().getBundle());
            return false;
        }
    }
    
    /**
     * The button is tried before the label, and a true result from the button ends the check. A
     * label without mouse-event support yields false, and any exception is logged and yields
     * false.
     */
    private boolean processBookmarksHover()
    {
        try
        {
            if ( getDragTracker() !=null && "".equals("2") )
                getDragTracker().deactivate();
            BookmarkFigures bookmarkFigures = getBookmarkFigures();
            if (bookmarkFigures == null)
                return false;
            MFScrollingGraphicalViewer v = (MFScrollingGraphicalViewer) getCurrentViewer();
            if (bookmarkFigures.bookmarkButton != null)
            {
                try
                {
                    if (bookmarkFigures.bookmarkButton.hoverPerformed(v))
                        return true;
                }
                catch (Throwable t)
                {
                    Logs.logError(t, MFUIPlugin.getDefault().getBundle());
                }
            }
            if (!(bookmarkFigures.bookmarkLabel instanceof AbstractMFBookmarkLayer.MFBookmarkLabelWithMouseEvents))
                return false;
            try
            {
                return ((AbstractMFBookmarkLayer.MFBookmarkLabelWithMouseEvents) bookmarkFigures.bookmarkLabel).hoverPerformed(v);
            }
            catch (Throwable t)
            {
                Logs.logError(t, MFUIPlugin.getDefault().getBundle());
                return false;
            }
        }
        catch (Throwable t)
        {
            Logs.logError(t, MFUIPlugin.getDefault().getBundle());
            return false;
        }
    }

    @Override
    protected boolean handleHoverStop()
    {
        if (DEBUG)
            System.out.println("MFPanningSelectionTool.handleHoverStop()");
        this.turnOff();
        return super.handleHoverStop();
    }

    @Override
    protected boolean handleViewerExited()
    {
        if (DEBUG)
            System.out.println("MFPanningSelectionTool.handleViewerExited()");
        this.turnOff();
        try
        {
            // The mouse location and the canvas client area are both converted to display
            // coordinates before comparing. Example: a 400x300 client area whose origin maps to
            // display (100,50) gives r = (100,50,400,300); display point (600,100) has x past 500,
            // so it lies outside and the menu is hidden.
            final Control c = this.getCurrentViewer().getControl();
            final Point l = this.getCurrentInput().getMouseLocation().getCopy();
            final org.eclipse.swt.graphics.Point p = new org.eclipse.swt.graphics.Point( l.x, l.y );
            boolean b = true;
            if ( c instanceof FigureCanvas )
            {
                final org.eclipse.swt.graphics.Point o = c.toDisplay(p);
                final org.eclipse.swt.graphics.Rectangle aa = ((FigureCanvas)c).getClientArea();    
                final org.eclipse.swt.graphics.Point pp1 = c.toDisplay(aa.x, aa.y);
                final org.eclipse.swt.graphics.Point pp2 = c.toDisplay(aa.x+aa.width, aa.y+aa.height);
                final org.eclipse.swt.graphics.Rectangle r = new org.eclipse.swt.graphics.Rectangle( pp1.x, pp1.y, pp2.x-pp1.x, pp2.y-pp1.y );
                
                b = ! r.contains(o);
                
                // the pointer is still over the canvas: hide the menu anyway if another shell covers it
                if ( !b )
                {
                    final Shell sh1 = c.getShell();
                    for ( Shell sh2 : Displays.getDisplay().getShells() )
                    {
                        // Only visible, undisposed, trimmed shells other than the canvas's own
                        // shell count as covering the pointer.
                        if ( sh2 != null && !sh2.isDisposed() && sh1!=sh2 && sh2.isVisible() && (sh2.getStyle() & SWT.NO_TRIM) == 0 && sh2.getBounds().contains(o) )
                        {
                            b = true;
                            break;
                        }
                    }
                }
            }
            if ( b )
                this.hidePieMenu();
        }
        catch (Throwable t)
        {
            Logs.logError(t, MFUIPlugin.getDefault().getBundle());
        }
        
        return super.handleViewerExited();
    }
    
    @Override
    protected boolean handleFocusLost()
    {
        if (DEBUG)
            System.out.println("MFPanningSelectionTool.handleFocusLost()");
        this.turnOff();
        return super.handleFocusLost();
    }

    @Override
    public void mouseWheelScrolled(Event event, EditPartViewer viewer)
    {
        if (DEBUG)
            System.out.println("MFPanningSelectionTool.mouseWheelScrolled()");
        // Scrolling moves the content under both kinds of feedback, so both are cleared before the
        // superclass scrolls.
        this.turnOff();
        hidePieMenu();
        super.mouseWheelScrolled(event, viewer);
    }
    
    /**
     * Layers are searched in order, and each gets its own copy of the location so the coordinate
     * translation of one layer does not carry over to the next. The walk climbs the parent chain
     * from the deepest figure and stops at the first button or label. Each bookmark figure passed
     * on the way overwrites the previous one, so the outermost one below the stop is kept. The
     * first layer with any hit wins, and null means no hit or a viewer of another type.
     */
    private BookmarkFigures getBookmarkFigures()
    {
        final EditPartViewer viewer = getCurrentViewer();
        if (!(viewer instanceof MFScrollingGraphicalViewer))
        {
            return null;
        }
        final MFScrollingGraphicalViewer minFrameGraphicalViewer = (MFScrollingGraphicalViewer) viewer;
        Point absoluteFigureLocation = getLocation().getCopy();
        for (AbstractMFBookmarkLayer bookmarkLayer : minFrameGraphicalViewer.getBookmarkLayers())
        {
            BookmarkFigures bookmarkFigures = new BookmarkFigures();
            Point figureLocation = absoluteFigureLocation.getCopy();
            bookmarkLayer.translateToRelative(figureLocation);
            IFigure figure = bookmarkLayer.findFigureAt(figureLocation);
            while (figure != null)
            {
                if (figure instanceof IMFBookmarkButton)
                {
                    bookmarkFigures.bookmarkButton = (IMFBookmarkButton) figure;
                    break;
                }
                if (figure instanceof AbstractMFBookmarkLayer.MFBookmarkLabel)
                {
                    bookmarkFigures.bookmarkLabel = (AbstractMFBookmarkLayer.MFBookmarkLabel) figure;
                    break;
                }
                if (figure instanceof AbstractMFBookmarkLayer.AbstractMFBookmarkFigure)
                    bookmarkFigures.bookmarkFigure = (AbstractMFBookmarkLayer.AbstractMFBookmarkFigure) figure;
                figure = figure.getParent();
            }
            if (!bookmarkFigures.isEmpty())
                return bookmarkFigures;
        }
        return null;
    }

    /**
     * Holds one hit-test result. At most one of button and label is set, because the walk stops at
     * either; the figure may be set along with one of them.
     */
    private static final class BookmarkFigures
    {
        public IMFBookmarkButton                                bookmarkButton = null;
        public AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure = null;
        public AbstractMFBookmarkLayer.MFBookmarkLabel          bookmarkLabel  = null;

        private final boolean isEmpty()
        {
            if (bookmarkButton == null && bookmarkFigure == null && bookmarkLabel == null)
                return true;
            return false;
        }
    }

    /**
     * The handler's button-down and key-down methods consume the event by returning true. Its
     * acceptSpaceBar returns null to let the tool decide.
     */
    public interface MFSelectionToolHandler
    {
        boolean handleButtonDown(GraphicalEditPart targetEditPart);
        Boolean acceptSpaceBar(KeyEvent event);
        boolean handleKeyDown(KeyEvent e);
    }
}
