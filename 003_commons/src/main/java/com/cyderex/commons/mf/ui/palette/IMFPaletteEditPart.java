/*
 * Edit parts built by the MF palette factories carry a Tester that decides which palette entries
 * are shown. In AbstractTester, test looks up the editor's input element. It takes that element's
 * special input element type from the selection handler, or else wraps its public type in a
 * DefaultSpecialInputElementType, and passes the result to isAvailable. isAvailable asks the
 * subclass hook computeIsAvailable. For a floating menu it also requires at least one member tool
 * to be available.
 */
package com.cyderex.commons.mf.ui.palette;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

import java.util.Collection;
import java.util.List;

import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.palette.ToolEntry;

public interface IMFPaletteEditPart {

    public void setTester(Tester tester);

    public Tester getTester();

    public static interface Tester {

        public boolean test(PaletteEntry paletteEntry, MFPaletteViewer paletteViewer);

        public boolean isAvailable(PaletteEntry paletteEntry,
                                   ISpecialInputElementType inputElementType, MFGraphEditor graphEditor);

        public Collection<ISpecialInputElementType> getSpecialInputElementTypes();

		boolean hasLeftToolBar(MFGraphEditor graphEditor);
        

    }

    public static abstract class AbstractTester implements Tester {

        @Override
        public final boolean test(PaletteEntry paletteEntry, MFPaletteViewer paletteViewer) {
            MFGraphEditor graphEditor = paletteViewer.getGraphEditor();
            IMFElement model = graphEditor.getGraphEditorInputElement();
            // With no input element, every entry is hidden.
            if (model == null) {
                return false;
            }
            ISpecialInputElementType specialInputElementType = graphEditor.getSelectionHandler()
                .getSpecialInputElementType(model);
            if (specialInputElementType == null) {
                specialInputElementType = new DefaultSpecialInputElementType(model.getPublicType());
            }

            return isAvailable(paletteEntry, specialInputElementType, graphEditor);
        }

        @Override
        public final boolean isAvailable(PaletteEntry paletteEntry,
                                         ISpecialInputElementType inputElementType, MFGraphEditor graphEditor) {
            boolean b = computeIsAvailable(paletteEntry, inputElementType, graphEditor);
            if (!b) {
                return false;
            }

            // a floating menu is available only if at least one of its tools is
            if (paletteEntry instanceof FloatingMenuPaletteEntry && inputElementType != null) {
                // Each member goes back through this same final isAvailable, so its own
                // computeIsAvailable applies. With member A rejected and member B accepted, the
                // loop returns true at B. An empty menu returns false.
                List<ToolEntry> toolEntryList = ((FloatingMenuPaletteEntry) paletteEntry)
                    .getToolEntryList();
                if (toolEntryList == null || toolEntryList.isEmpty()) {
                    return false;
                } 
                for(ToolEntry toolEntry : toolEntryList) {
                	if(isAvailable(toolEntry, inputElementType, graphEditor)) {
                		return true;
                	}
                }
                return false;
            } else {
                return true;
            }
        }

        protected abstract boolean computeIsAvailable(PaletteEntry paletteEntry,
                                                      ISpecialInputElementType inputElementType,
                                                      MFGraphEditor graphEditor);

		/**
		 * Returns true for any editor unless a subclass overrides it.
		 */
		public boolean hasLeftToolBar(MFGraphEditor graphEditor) {
			return true;
		}

    }
}
