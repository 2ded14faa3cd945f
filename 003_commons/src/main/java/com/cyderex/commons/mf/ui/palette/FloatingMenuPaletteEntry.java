/*
 * A palette tool entry that stands for a floating menu of other tool entries and is tagged with
 * its own palette type. It keeps its member tools in insertion order without duplicates and tracks
 * which one is current. It tells registered listeners whenever the current tool changes. Reading
 * the current tool when none is set picks the first member, which also notifies the listeners. A
 * null families array given at construction becomes an empty one.
 */
package com.cyderex.commons.mf.ui.palette;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.GraphToolBarToolEntryButton.ToolEntriesGroup.ToolEntriesFamily;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.gef.palette.ToolEntry;

public class FloatingMenuPaletteEntry extends ToolEntry {

    /**
     * Set as the type of each such entry; FloatingPaletteToolbar accepts only PALETTE_TYPE_TOOL,
     * so it refuses these entries.
     */
    public final static Object PALETTE_TYPE_FLOATING_TOOLS = "$Palette Floating Tools"; //$NON-NLS-1$

    private List<ToolEntry> toolEntryList = new ArrayList<ToolEntry>();

    private ToolEntry currentToolEntry;

    private ToolEntriesFamily[] toolEntriesFamilies;

    private List<CurrentToolEntryListener> listeners = new ArrayList<FloatingMenuPaletteEntry.CurrentToolEntryListener>();

    public FloatingMenuPaletteEntry(String id, String label, String shortDescription, ToolEntriesFamily[] toolEntriesFamilies) {
        super(label, shortDescription, null, null);
        setId(id);
        this.toolEntriesFamilies = toolEntriesFamilies != null ? toolEntriesFamilies : new ToolEntriesFamily[0];
        setType(PALETTE_TYPE_FLOATING_TOOLS);
    }

    public final ToolEntriesFamily[] getToolEntriesFamilies() {
        return toolEntriesFamilies;
    }

    public final void addToolEntry(ToolEntry toolEntry) {
        if (toolEntry != null && !toolEntryList.contains(toolEntry)) {
            toolEntryList.add(toolEntry);
        }
    }

    public final List<ToolEntry> getToolEntryList() {
        // Returns a read-only snapshot, so tools added later do not appear in a list already
        // handed out.
        return Collections.unmodifiableList(new ArrayList<ToolEntry>(toolEntryList));
    }

    public final void setCurrentToolEntry(ToolEntry currentToolEntry) {
        ToolEntry oldToolEntry = this.currentToolEntry;
        ToolEntry newToolEntry = currentToolEntry;
        // This is a null-safe equals check, so setting an equal entry, or null again, fires no
        // event.
        if (ObjectUtils.equals(oldToolEntry, newToolEntry)) {
            return;
        }
        this.currentToolEntry = currentToolEntry;
        notifyCurrentToolEntryChanged(oldToolEntry, newToolEntry);
    }

    public final ToolEntry getCurrentToolEntry() {
        if (currentToolEntry == null && !toolEntryList.isEmpty()) {
            // The first read with no current tool selects the first member and fires a change from
            // null to that member.
            setCurrentToolEntry(toolEntryList.get(0));
        }
        return currentToolEntry;
    }

    public void addCurrentToolEntryListener(CurrentToolEntryListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeCurrentToolEntryListener(CurrentToolEntryListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }
    
    /**
     * An exception from one listener is logged with the plugin bundle, and the remaining listeners
     * still run.
     */
    private void notifyCurrentToolEntryChanged(ToolEntry oldToolEntry, ToolEntry newToolEntry) {
        for (CurrentToolEntryListener listener : listeners) {
            try {
                listener.currentToolEntryChanged(oldToolEntry, newToolEntry);
            } catch (Throwable e) {
                Logs.logError(e, null, MFUIPlugin.getDefault().getBundle());
            }
        }
    }

    public static interface CurrentToolEntryListener {

        void currentToolEntryChanged(ToolEntry oldToolEntry, ToolEntry newToolEntry);

    }
}
