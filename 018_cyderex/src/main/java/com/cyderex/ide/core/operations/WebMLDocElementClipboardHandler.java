/*
 * Adds model documentation support to the generic handler for the types in DOCUMENTED_TYPES. The
 * constructor fixes, from the public type, whether the type has a diagram and whether it holds
 * other main models, and the sheet and diagram methods answer from those two flags.
 * WebMLElementClipboardHandler.create picks this class for exactly those types.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.sheets.LayoutDocSheet;
import com.cyderex.ide.core.modeldoc.sheets.WebMLDocSheet;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISiteView;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Clipboard handler of the web model elements that the model documentation gives a sheet of their
 * own: site views, areas, pages and master pages (each with its diagram; the master and top-level
 * pages with a layout sheet too), module views, and the modules (each with its diagram).
 */
public class WebMLDocElementClipboardHandler extends WebMLElementClipboardHandler implements ModelDocSheetProvider {

	/**
	 * The element types documented on sheets of their own.
	 */
	static final List<Class<? extends IMFElement>> DOCUMENTED_TYPES = Arrays.<Class<? extends IMFElement>> asList(
			ISiteView.class, IArea.class, IPage.class, IMasterPage.class, IModuleView.class, IContentModule.class,
			IOperationModule.class, IHybridModule.class);

	/**
	 * False only for module views; it drives hasDiagram, showLinksInDiagram and
	 * getDiagramChildren.
	 */
	private final boolean diagram;

	/**
	 * True for site views, areas and module views, the types that hold other documented elements.
	 */
	private final boolean container;

	public WebMLDocElementClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
		// A module view lists its modules, which have the diagrams.
		this.diagram = publicType != IModuleView.class;
		// Types are compared by identity, so only these exact interfaces count.
		this.container = publicType == ISiteView.class || publicType == IArea.class || publicType == IModuleView.class;
	}

	/**
	 * The standard sheet, and the layout sheet of the master pages and top-level pages (the pages
	 * whose layouts the diagram creator draws); other kinds yield null.
	 */
	public ModelDocSheet createModelDocSheet(IMFElement model, String id, IModelDocContext context,
			DocSheetKind sheetKind) {
		// Every element of these types gets a standard sheet.
		if (ModelDocSheet.STANDARD_SHEET_KIND.equals(sheetKind)) {
			return new WebMLDocSheet(model, id, context);
		}
		// A page that is not top level gets no layout sheet, and neither does any other type.
		if (LayoutDocSheet.SHEET_KIND.equals(sheetKind)
				&& (model instanceof IMasterPage || (model instanceof IPage && ((IPage) model).isTopLevelPage()))) {
			return new LayoutDocSheet(model, id, context);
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
		// The model is ignored; the answer follows the diagram flag alone.
		return diagram;
	}

	public Collection<? extends IMFElement> getDiagramChildren(IMFElement model, IMFElement container) {
		// The children come from the container argument, not the model. Without a diagram the
		// result is an immutable empty set.
		return diagram ? WebMLDocSheet.getDiagramChildren(container) : Collections.<IMFElement> emptySet();
	}
}
