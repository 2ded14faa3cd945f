/*
 * Draws a narrow marker strip beside the log table that shows where search hits sit among the
 * shown log events, and lets the user jump to one by clicking. updateVerticalBar rebuilds the
 * position-to-event map from the table part's search result and shown events, then redraws.
 * paintControl scales each position to the strip height, snaps it to a 5-pixel slot and records
 * which event owns each slot. mouseDown, mouseMove and computeToolTipText read those slots back to
 * select the event, show its id as a tooltip and switch to a hand cursor. The same instance
 * listens for paint, click, move and enter/exit events on the strip.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.Log4jParser.LogEvent;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

final class WRLogVerticalBarFinder extends MouseAdapter implements PaintListener,MouseTrackListener,MouseMoveListener{

    private static final int BAR_WIDTH = 12;
    private static final int TAG_HEIGHT = 5;
    private static final Color TAB_FOREGROUND_COLOR = new Color(null, 150, 48, 252);
    private static final Color TAB_BACKGROUND_COLOR = new Color(null, 212, 180, 243);
    /**
     * The key is the event's index in the shown-events list; updateVerticalBar fills this map.
     */
    private final Map<Integer,LogEvent> vericalBarTagModelPositions = new HashMap<Integer,LogEvent>();
    /**
     * The key is a slot index (pixel y divided by TAG_HEIGHT). The map is rebuilt on each paint
     * and read by the mouse handlers, so it stays empty until the strip has been painted after an
     * update.
     */
    private final Map<Integer,LogEvent> vericalBarTagViewPositions = new HashMap<Integer,LogEvent>();
    /**
     * The size of the shown-events list at the last update; zero or less turns painting, clicking
     * and tooltips into no-ops.
     */
    private int shownEventsCount;
    private final Composite bar;
    private final WRLogTablePart tablePart;

    /**
     * Creates the strip composite as a one-column grid with no margins or spacing, BAR_WIDTH
     * pixels wide and filling vertically, then wraps it in a finder that registers itself as the
     * strip's listener.
     */
    public static final WRLogVerticalBarFinder build(Composite parent,WRLogTablePart tablePart) {
        final Composite bar = new Composite(parent, SWT.NONE);
        bar.setFont(bar.getParent().getFont());
        GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0)
                .applyTo(bar);
        final GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
        gridData.widthHint = BAR_WIDTH;
        bar.setLayoutData(gridData);
        return new WRLogVerticalBarFinder(bar,tablePart);
    }
    private WRLogVerticalBarFinder(final Composite bar,WRLogTablePart tablePart) {
        super();
        this.tablePart=tablePart;
        this.bar=bar;
        this.bar.addPaintListener(this);
        this.bar.addMouseListener(this);
        this.bar.addMouseMoveListener(this);
        this.bar.addMouseTrackListener(this);
    }

    Composite getBar() {
		return bar;
	}
	public void paintControl(PaintEvent e) {
	    try{
            if(this.shownEventsCount<=0){
                return;
            }
            final boolean[] bb = this.tablePart.hasVisibileScrollBars();
            final GC gc = e.gc;
            gc.setLineWidth(1);
            gc.setForeground(TAB_FOREGROUND_COLOR);
            gc.setBackground(TAB_BACKGROUND_COLOR);
            
            final Rectangle area = this.bar.getClientArea();
            int height = area.height-TAG_HEIGHT;
            final Rectangle rect = new Rectangle(0,0,area.width - 1,TAG_HEIGHT);
            
            // 20 pixels are reserved at the top, matching the 20 added to y0 below, plus 20 more
            // for each true flag from hasVisibileScrollBars. Example: a client height of 400 with
            // both flags true gives 400-5-20-20-20 = 335 pixels of track.
            height -= 20;
            if(bb[1]){
                height -= 20;
            }
            if(bb[0]){
                height -= 20;
            }
            
            // Slots are recomputed from scratch on each paint because they depend on the current
            // strip size.
            this.vericalBarTagViewPositions.clear();
            for (Map.Entry<Integer, LogEvent> entry : this.vericalBarTagModelPositions
                    .entrySet()) {
                final int pos = entry.getKey().intValue();
                final LogEvent logEvent= entry.getValue();
                // The position is scaled in integer arithmetic. With 335 pixels of track and 1000
                // shown events, position 500 gives 20 + 500*335/1000 = 187, which falls in slot 37
                // and is drawn at y 185.
                final int y0 = 20 + pos*height/this.shownEventsCount;
                final int y = toPositionIndex(y0);
                // the first event mapped to a tag slot is the one selected by clicks on it
                if(!this.vericalBarTagViewPositions.containsKey(y)){
                    this.vericalBarTagViewPositions.put(y, logEvent);
                }
                rect.y = fromPositionIndex(y);
                gc.fillRectangle(rect);
                gc.drawRectangle(rect);
            }
        }catch(Throwable exception){
          WRUIStartupPlugin.logException(exception,"com.cyderex.ide.ui");
        }
	}
    /**
     * fromPositionIndex and toPositionIndex convert between pixels and 5-pixel slots; rounding
     * down means every y from 185 to 189 maps to slot 37.
     */
    private static final int fromPositionIndex(int y) {
        return y*TAG_HEIGHT;
    }
    private static final int toPositionIndex(int y0) {
        return y0/TAG_HEIGHT;
    }
    public void mouseDown(MouseEvent e) {
	    try{
            if(this.shownEventsCount<=0){
                return;
            }
            final int y0 = e.y;
            // Uses the same slot rounding as painting, so a click anywhere within a drawn tag's 5
            // pixels hits it.
            final int y = toPositionIndex(y0);
            final LogEvent logEvent = this.vericalBarTagViewPositions.get(y);
            if(logEvent==null){
                return;
            }
            // The table part selects by the event's id rather than by the event object.
            this.tablePart.selectLogEvent(logEvent.id);
        }catch(Throwable exception){
          WRUIStartupPlugin.logException(exception,"com.cyderex.ide.ui");
        }
	}
    public void mouseEnter(MouseEvent e) {
        resetToolTipAndCursor();
    }
    public void mouseExit(MouseEvent e) {
        resetToolTipAndCursor();
    }
    public void mouseHover(MouseEvent e) {    
    }
    /**
     * Clearing both the shell cursor and the tooltip on enter and exit keeps the hand cursor set
     * by mouseMove from outlasting the pointer's stay over the strip.
     */
    private void resetToolTipAndCursor() {
        try{
            final Shell shell = this.bar.getShell();
            shell.setCursor(null);
            this.bar.setToolTipText(null);
        }catch(Throwable exception){
          WRUIStartupPlugin.logException(exception,"com.cyderex.ide.ui");
        }
    }
    public void mouseMove(MouseEvent e) {
       try{
                // defaultString turns a null tooltip into an empty string, so the comparison below
                // works when either side has no tooltip.
                final String oldToolTip = StringUtils.defaultString(this.bar.getToolTipText());
                final String newToolTip = StringUtils.defaultString(computeToolTipText(e.y));
                final Shell shell = this.bar.getShell();
                Cursor newCursor = null;
                if(!StringUtils.isBlank(newToolTip)){
                    newCursor = shell.getDisplay().getSystemCursor(SWT.CURSOR_HAND);
                }
                // The cursor is set on the whole shell on every move: the hand over a tag and the
                // default (null) elsewhere.
                shell.setCursor(newCursor);
                // Only a changed text is pushed to the widget.
                if(oldToolTip.equals(newToolTip)){
                    return;
                }
                this.bar.setToolTipText(newToolTip);
            }catch(Throwable exception){
              WRUIStartupPlugin.logException(exception,"com.cyderex.ide.ui");
            }
    }
    private String computeToolTipText(int y0) {
        try{
            if(this.shownEventsCount<=0){
                return null;
            }
            final int y = toPositionIndex(y0);
            final LogEvent logEvent = this.vericalBarTagViewPositions.get(y);
            if(logEvent==null){
                return null;
            }
            return logEvent.idAsString;
        }catch(Throwable exception){
          WRUIStartupPlugin.logException(exception,"com.cyderex.ide.ui");
          return null;
        }
    }
    void updateVerticalBar(){
        try{
            // Both maps are cleared before the dispose check, so a disposed strip ends up with no
            // tags.
            this.vericalBarTagModelPositions.clear();
            this.vericalBarTagViewPositions.clear();
        
            if(this.bar==null || this.bar.isDisposed()){
                return;
            }
            
            final WRLogTablePart.SearchLogEventResult searchResult = this.tablePart.getSearchResult();
            // With no search result the count stays 0, which hides all tags on the next paint.
            this.shownEventsCount = 0;
            if(searchResult != null){
                final Set<LogEvent> foundLogEvents = searchResult.foundLogEvents;
                final List<LogEvent> shownLogEvents = this.tablePart.getShownLogEvents();
                this.shownEventsCount = shownLogEvents.size();
                for (LogEvent logEvent : foundLogEvents) {
                    // indexOf returns the first match, so each found event takes at most one
                    // position; events missing from the shown list are logged and get no tag.
                    final int position = shownLogEvents.indexOf(logEvent);
                    if(position >= 0){
                        this.vericalBarTagModelPositions.put(position, logEvent);
                    }else{
                        WRUIStartupPlugin.logException(
                                new RuntimeException(
                                        LogEvent.class.getSimpleName()+
                                        " "+
                                        logEvent+
                                        " not found"
                                ),
                                "com.cyderex.ide.ui"
                         );
                    }
                }
            }
            
            // Redrawing triggers paintControl, which rebuilds the slot map from the new positions.
            this.bar.redraw();
        }catch(Throwable exception){
          WRUIStartupPlugin.logException(exception,"com.cyderex.ide.ui");
        }
    }
	
	
}
