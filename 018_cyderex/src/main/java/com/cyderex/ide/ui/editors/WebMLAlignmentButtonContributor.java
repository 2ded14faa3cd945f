/*
 * Adds a single "Reorder" button to the alignment menu of one graph editor. Pressing it reads the
 * model elements currently selected in that editor's viewer and passes them to FormatterManager
 * for processing. Errors raised while doing so are logged under the UI plugin id instead of being
 * propagated.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.AlignmentMenuAction;
import com.cyderex.commons.mf.ui.actions.AlignmentMenuAction.CustomAlignmentButtonInfo;
import com.cyderex.commons.mf.ui.actions.AlignmentMenuAction.ICustomAlignmentButtonContributor;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.formatter.FormatterManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;

/**
 * Contributor of custom buttons for the {@link AlignmentMenuAction} action.
 */
public final class WebMLAlignmentButtonContributor implements ICustomAlignmentButtonContributor {

	/**
	 * The editor whose viewer selection the button acts on; fixed at construction.
	 */
	private final MFGraphEditor graphEditor;

	public WebMLAlignmentButtonContributor(MFGraphEditor graphEditor) {
		this.graphEditor = graphEditor;
	}

	public List<CustomAlignmentButtonInfo> getButtonsInfo() {
		// A new list is built on each call, so callers get their own copy holding one button.
		List<CustomAlignmentButtonInfo> buttonsInfo = new ArrayList<AlignmentMenuAction.CustomAlignmentButtonInfo>();
		buttonsInfo.add(new GraphNodesFormatterButtonInfo());
		return buttonsInfo;
	}

	private final class GraphNodesFormatterButtonInfo extends CustomAlignmentButtonInfo {

		public GraphNodesFormatterButtonInfo() {
			// Passes the button's id, icon and "Reorder" label to the base class.
			super("GRAPH_NODES_FORMATTER_TOOL", WebMLImages.get(WebMLImages.Key.GRAPH_NODES_FORMATTER), "Reorder");
		}

		@Override
		public void perform(AlignmentMenuAction.AlignmentArgument alignmentArgument) {
			try {
				MFScrollingGraphicalViewer graphicalViewer = graphEditor.getMFScrollingGraphicalViewer();
				ISelection selection = graphicalViewer.getSelection();
				List<IMFElement> elements = SelectionHelper.getModelElements(selection, false);
				// Whatever is selected, including an empty selection, goes to the formatter as one
				// list.
				FormatterManager.processElements(elements);
			} catch (Throwable ex) {
				// Exceptions are logged rather than rethrown, so a failed reorder does not escape
				// the menu action.
				WRUIStartupPlugin.logException(ex, "com.cyderex.ide.ui");
			}

		}

	}

}
