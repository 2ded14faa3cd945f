/*
 * Adds the model documentation role to the generic handler for the five documented types.
 * createModelDocSheet gives each of them a ProcessDocSheet for the standard sheet kind. Two flags
 * fixed in the constructor tell the documentation whether the element holds other documented
 * elements and whether it gets a diagram. BPMElementClipboardHandler.create picks this class when
 * the type is in DOCUMENTED_TYPES.
 */
package com.cyderex.bpm.core.operations;

import com.cyderex.bpm.core.modeldoc.sheets.ProcessDocSheet;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.bpm.model.ITask;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Clipboard handler of the process elements that the model documentation gives a sheet of their
 * own (the process, pools, lanes, tasks and subprocesses); the activities are documented with the
 * diagram of their flows.
 */
public class BPMDocElementClipboardHandler extends BPMElementClipboardHandler implements ModelDocSheetProvider {

	/**
	 * The element types documented on sheets of their own.
	 */
	static final List<Class<? extends IMFElement>> DOCUMENTED_TYPES = Arrays.<Class<? extends IMFElement>> asList(
			IBPMProject.class, IPool.class, ILane.class, ITask.class, ISubprocess.class);

	/**
	 * Always the opposite of container, and fixed at construction.
	 */
	private final boolean diagram;

	private final boolean container;

	public BPMDocElementClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
		// The process, its pools and lanes hold the other documented elements; the activities don't.
		this.container = publicType != ITask.class && publicType != ISubprocess.class;
		// The comparison is by exact class: the process, pools and lanes give container true and
		// diagram false, while ITask and ISubprocess give the reverse.
		this.diagram = !container;
	}

	public ModelDocSheet createModelDocSheet(IMFElement model, String id, IModelDocContext context,
			DocSheetKind sheetKind) {
		// Any other sheet kind gets null.
		if (ModelDocSheet.STANDARD_SHEET_KIND.equals(sheetKind)) {
			return new ProcessDocSheet(model, id, context);
		}
		return null;
	}

	public boolean canContainOtherMainModel() {
		return container;
	}

	public boolean hasDiagram() {
		return diagram;
	}

	public boolean showLinksInDiagram(IMFElement model) {
		return diagram;
	}

	public Collection<? extends IMFElement> getDiagramChildren(IMFElement model, IMFElement container) {
		// Types without a diagram get an immutable empty set, and the sheet's helper is never
		// called.
		return diagram ? ProcessDocSheet.getDiagramChildren(model, container) : Collections.<IMFElement> emptySet();
	}
}
