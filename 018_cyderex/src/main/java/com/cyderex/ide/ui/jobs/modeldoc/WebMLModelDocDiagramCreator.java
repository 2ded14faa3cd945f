/*
 * Supplies the WebML-specific pieces of the model documentation diagram renderer: which elements
 * count as diagram children, links, owners and layout pages, and how rectangles, connections and
 * decorations are drawn. Entity relationships and generalizations are turned into virtual
 * connections between the top-level children of a data model or package, with the pair list
 * computed once per creator and kept in a field. Layout pages are drawn by recursion:
 * drawLayoutChildren stacks each child vertically inside the remaining free area and sends grids,
 * cells, nodes, sub-pages and custom locations to their own draw methods, which call
 * drawLayoutChildren again for nested content. Every layout box goes through drawLayoutGO, which
 * draws it with the base class at scale 1 and records its title and rectangle in the shared maps.
 */
package com.cyderex.ide.ui.jobs.modeldoc;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.figures.AbstractPolylineConnectionFigure;
import com.cyderex.commons.mf.ui.modeldoc.AbstractModelDocDiagramCreator;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.ide.core.modeldoc.sheets.LayoutDocSheet;
import com.cyderex.ide.core.operations.AbstractContainerClipboardHandler;
import com.cyderex.ide.core.operations.PackageClipboardHandler;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.grid.editparts.AbstractLayoutElementEditPart;
import com.cyderex.ide.ui.grid.editparts.CellEditPart;
import com.cyderex.ide.ui.grid.editparts.CustomLocationEditPart;
import com.cyderex.ide.ui.grid.editparts.GridEditPart;
import com.cyderex.ide.ui.grid.editparts.LayoutSubPageEditPart;
import com.cyderex.ide.ui.jobs.modeldoc.WebMLDocGridHelper.WCell;
import com.cyderex.ide.ui.jobs.modeldoc.WebMLDocGridHelper.WCustomLocation;
import com.cyderex.ide.ui.jobs.modeldoc.WebMLDocGridHelper.WGElement;
import com.cyderex.ide.ui.jobs.modeldoc.WebMLDocGridHelper.WGrid;
import com.cyderex.ide.ui.jobs.modeldoc.WebMLDocGridHelper.WNode;
import com.cyderex.ide.ui.jobs.modeldoc.WebMLDocGridHelper.WPage;
import com.cyderex.ide.ui.jobs.modeldoc.WebMLDocGridHelper.WSubPage;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.UnitsImages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Diagram creator for WebML projects; the base class calls its hooks, and most overrides only
 * narrow or extend what the base class or the model doc context already computes.
 */
public class WebMLModelDocDiagramCreator extends
		AbstractModelDocDiagramCreator {
	/**
	 * The height of a layout doc 'cell' header (the interior part above the
	 * column children).
	 */
	private static final int CELL_HEADER_SPACING = 6;
	/**
	 * The spacing between a layout doc object (grid, cell, node, custom
	 * location) and the surrounding parent object. This is a distance used
	 * only while drawing.
	 */
	private static final int CELL_SPACING = 4;

	/**
	 * Extra scale is given as a percentage: 80 / 100 gives 0.8; the catch branch returns 0.1 if
	 * the percentage check throws.
	 */
	@Override
	protected final float getExtraScaleFactor() {
		try {
			float f = 80f;
			Assert.isTrue(f >= 0);
			return f / 100;
		} catch (Throwable e) {
			return 0.1f;
		}
	}

	/**
	 * Fixed rectangle at (15, 15) sized 120 x 40, returned as a new object on each call so callers
	 * may change it.
	 */
	@Override
	protected Rectangle getExternalExtraRect() {
		return new Rectangle(15, 15, 120, 40);
	}

	/**
	 * The context's list is copied into a new ArrayList, so adding the element here leaves the
	 * context's own list unchanged.
	 */
	@Override
	protected final List<IMFElement> getDiagramChildren(IMFElement element,
			IMFElement diagramElement, boolean first,
			IModelDocContext modelDocContext) {
		List<IMFElement> children = new ArrayList<IMFElement>(modelDocContext
				.getDiagramChildren(diagramElement, element));
		if (element instanceof IMFElement) {
			IMFClipboardHandler clipboardHandler = element.getClipboardHandler();
			// The element is added as its own child only on the first pass, only when it is the
			// diagram root itself, and only when its clipboard handler is a container handler.
			if (first && diagramElement == element
					&& (clipboardHandler instanceof AbstractContainerClipboardHandler)) {
				children.add(element);
			}
		}
		return children;
	}

	/**
	 * Units whose owner main model is a site view, service view or module view get a null owner
	 * instead; every other element keeps the owner reported by the context.
	 */
	@Override
	protected final IMFElement getOwnerMainModel(IMFElement elem,
			IModelDocContext modelDocContext) {
		IMFElement ownerMainModel = modelDocContext.getOwnerMainModel(elem);
		if(elem instanceof IUnit &&
				(ownerMainModel instanceof ISiteView||
				ownerMainModel instanceof IServiceView ||ownerMainModel instanceof IModuleView )){
			ownerMainModel = null;
		}
		return ownerMainModel;
	}

	/**
	 * Rectangles are keyed by element alone; the diagram element and extra info are ignored, so
	 * each element holds one rectangle and registering it again replaces the earlier one.
	 */
	private static final class WebMLCenterPointMap implements ICenterPointMap {
		private final Map<IMFElement, Rectangle> map = new HashMap<IMFElement, Rectangle>();

		public Rectangle getRectangle(IMFElement element,
				IMFElement diagramElem, Object rectangleExtraInfo) {
			return element != null ? map.get(element) : null;
		}

		public void register(IMFElement element,
				IMFElement diagramElem,
				Rectangle rectangle, Object rectangleExtraInfo) {
			Assert.isNotNull(element);
			Assert.isNotNull(rectangle);
			map.put(element, rectangle);
		}
	}

	@Override
	protected ICenterPointMap createCenterPointMap() {
		return new WebMLCenterPointMap();
	}

	/**
	 * Relationship and generalization pairs for the whole project, built on the first call that
	 * needs them and reused afterwards; the Boolean is true for generalizations, which are drawn
	 * with an arrow.
	 */
	private List<UnmodifiablePair<UnmodifiablePair<IEntity, IEntity>, Boolean>> entityRels;

	/**
	 * Adds virtual connections only when the element is a data model or package; any other element
	 * keeps just the base class connections.
	 */
	@Override
	protected final void fillVirtualConnectionMap(IMFElement elem,
			Map<IMFElement, ConnectionInfo> connectionInfoMap,
			IModelDocContext modelDocContext) {
		super.fillVirtualConnectionMap(elem, connectionInfoMap, modelDocContext);
		if (!(elem instanceof IDataModel) && !(elem instanceof IPackage))
			return;
		// Direct children that have a non-empty id are the candidates that connection endpoints
		// are climbed up to.
		List<IMFElement> children = elem
				.selectElements("*[string(@id) != '']");
		if (entityRels == null)
			entityRels = computeEntitiesPairs((IWebProject)elem.getRootElement());
		for (UnmodifiablePair<UnmodifiablePair<IEntity, IEntity>, Boolean> pair : entityRels) {
			UnmodifiablePair<IEntity, IEntity> entities = pair.first;
			boolean drawArrow = Boolean.TRUE.equals(pair.second);
			// climb up to the ancestor that is one of the diagram children
			IMFElement srcMainModel;
			// When ENABLE_STANDALONE is false the loop does not run, so the endpoint stays the
			// entity itself and is then used as it stands.
			for (srcMainModel = entities.first; PackageClipboardHandler.ENABLE_STANDALONE
					&& srcMainModel != null
					&& !children.contains(srcMainModel); srcMainModel = srcMainModel
					.getParentElement())
				;
			IMFElement tgxMainModel;
			for (tgxMainModel = entities.second; PackageClipboardHandler.ENABLE_STANDALONE
					&& tgxMainModel != null
					&& !children.contains(tgxMainModel); tgxMainModel = tgxMainModel
					.getParentElement())
				;
			// Pairs whose endpoints reach no diagram child, or both reach the same child, are
			// skipped, so no connection runs from a child to itself.
			if (srcMainModel == null || tgxMainModel == null
					|| srcMainModel == tgxMainModel)
				continue;
			// One ConnectionInfo per source child; its arrow flag comes from the first pair seen
			// for that source, and later pairs only add targets.
			ConnectionInfo connectionInfo = connectionInfoMap
					.get(srcMainModel);
			if (connectionInfo == null) {
				connectionInfo = new ConnectionInfo(drawArrow);
				connectionInfoMap.put(srcMainModel, connectionInfo);
			}
			// The contains check keeps each target once, e.g. three relationships from entities in
			// package A to entities in package B add B a single time.
			if (!connectionInfo.targetSet.contains(tgxMainModel))
				connectionInfo.targetSet.add(tgxMainModel);
		}
	}

	/** Private for fillVirtualConnectionMap */
	private static final List<UnmodifiablePair<UnmodifiablePair<IEntity, IEntity>, Boolean>> computeEntitiesPairs(
			IWebProject webProject) {
		IDataModel dataModel = webProject.getDataModel();
		List<UnmodifiablePair<UnmodifiablePair<IEntity, IEntity>, Boolean>> entityRels = new ArrayList<UnmodifiablePair<UnmodifiablePair<IEntity, IEntity>, Boolean>>();
		for (IRelationship rel : dataModel.getRelationshipList()) {
			IEntity srcEntity = rel.getSourceEntity();
			IEntity tgxEntity = rel.getTargetEntity();
			entityRels.add(new UnmodifiablePair<UnmodifiablePair<IEntity, IEntity>, Boolean>(
					new UnmodifiablePair<IEntity, IEntity>(srcEntity,
							tgxEntity), false));
		}
		for (IMFElement child : dataModel
				.getElementsByQName("Generalization")) {
			IGeneralization generalization = (IGeneralization) child;
			// The source of a generalization is the entity that contains it, and the target is its
			// super entity; the cast expects every Generalization to sit directly under an entity.
			IEntity srcEntity = (IEntity) generalization.getParentElement();
			IEntity tgxEntity = generalization.getSuperEntity();
			entityRels.add(new UnmodifiablePair<UnmodifiablePair<IEntity, IEntity>, Boolean>(
					new UnmodifiablePair<IEntity, IEntity>(srcEntity,
							tgxEntity), true));
		}
		return entityRels;
	}

	/**
	 * Collects incoming links through three XPath key lookups on the element's id, in order: plain
	 * links, then OK links, then KO links.
	 */
	@Override
	protected final List<IMFElement> getIncomingLinks(IMFElement elem) {
		List<IMFElement> incomingLinks = new ArrayList<IMFElement>();
		String id = elem.valueOf("@id");
		incomingLinks.addAll(elem.selectElements(new StringBuilder(
				"key('incomingLinks','").append(id).append("')").toString()));
		incomingLinks.addAll(elem.selectElements(new StringBuilder(
				"key('incomingOKLinks','").append(id).append("')").toString()));
		incomingLinks.addAll(elem.selectElements(new StringBuilder(
				"key('incomingKOLinks','").append(id).append("')").toString()));
		return incomingLinks;
	}

	/**
	 * With deep set, links anywhere below the element are returned; otherwise only links that are
	 * direct children.
	 */
	@Override
	protected final List<IMFElement> getOutgoingLinks(IMFElement elem, boolean deep) {
		List<IMFElement> outgoingLinks = new ArrayList<IMFElement>();
		if(deep) {
			outgoingLinks.addAll(elem
				.selectElements(".//*[self::Link or self::OKLink or self::KOLink]")); 			
		} else {
			outgoingLinks.addAll(elem
				.selectElements("*[self::Link or self::OKLink or self::KOLink]")); 			
		}
			
		return outgoingLinks;
	}

	/**
	 * Adds one layout sheet entry per master page and top-level page, keyed by that sheet kind and
	 * the page; the null map value is what isLayoutPage later looks for.
	 */
	@Override
	protected final void fillEditPartRegMap(final Map<Pair<DocSheetKind, IMFElement>, Map<IMFElement, FigureInfo>> editPartRegMap,
	  final IFile projectFile, final IModelDocContext modelDocContext,
	  final List<MFGraphEditor> editors) {
	  super.fillEditPartRegMap(editPartRegMap, projectFile, modelDocContext, editors);
	  // When page layout generation is disabled, only the base class entries are present.
	  if (ModelDocSheet.DISABLE_PAGE_LAYOUT_GENERATION) {
	   return;
	  }
  
	  Set<IMFElement> diagramModels = modelDocContext.getDiagramModels();
	  for (IMFElement element: diagramModels) {
	   if (!((element instanceof IMasterPage) ||
	    ((element instanceof IPage) &&
	    ((IPage)element).isTopLevelPage()))) {
	    continue;
	   }
	   Map<IMFElement, FigureInfo> value = null;
	   editPartRegMap.put(new Pair<DocSheetKind, IMFElement>(LayoutDocSheet.SHEET_KIND, element), value);
	  }
	 }

	/**
	 * True only for an entry with a null figure map whose element is a master page or top-level
	 * page, which matches exactly the entries added by fillEditPartRegMap.
	 */
	@Override
	protected boolean isLayoutPage(IMFElement elem,
			Map<IMFElement, FigureInfo> reg) {
		if(reg == null && (elem instanceof IMasterPage || 
				elem instanceof IPage && ((IPage) elem).isTopLevelPage()))
					return true;
		return false;
	}

	@Override
	protected IWPage createWPage(IMFElement elem) {
		return (IWPage) WebMLDocGridHelper.createWGElement((IWebMLElement) elem);
	}

	/**
	 * For entities the height is fixed at 35 before translating and scaling, so it ends as 35
	 * times the scale factor.
	 */
	@Override
	protected void adjustRectangleFigure(Rectangle r, Point delta,
			Graphics g, float scaleFactor, IMFElement elem) {
		if (elem instanceof IEntity) {
			r.height = 35;
		}
		r.translate(delta);
		r.scale(scaleFactor);
		// The entity width is set after scaling, from the name length and the 12 point font: a 10
		// character name with an average char width of 7 gives 10 * 1.5 * 7 + 6 = 111.
		if (elem instanceof IEntity) {
			g.setFont(FontManager.getFont(12));
			int titleChars = elem.valueOf("@name").length();
			r.width = (int)(titleChars * 1.5 * g.getFontMetrics().getAverageCharWidth() + 6);
		}
	}

	/**
	 * Connection figures keep their line style, points and target arrow points so they can be
	 * redrawn later; a connection without a target arrow stores null for the arrow points.
	 */
	@Override
	protected FigureInfo createFigureInfo(IFigure figure) {
		if (figure instanceof AbstractPolylineConnectionFigure) {
			AbstractPolylineConnectionFigure polylineConnectionFigure = (AbstractPolylineConnectionFigure) figure;
			PolygonDecoration polygonDecoration = polylineConnectionFigure.getTargetArrow();
			return new WebMLPolylineFigureInfo(figure.getBackgroundColor(), figure
				.getForegroundColor(), figure.getBounds(),
					polylineConnectionFigure.getLineStyle(), polylineConnectionFigure.getPoints(),
						polygonDecoration != null ? polygonDecoration.getPoints() : null);
		}
		return new FigureInfo(figure.getBackgroundColor(), figure
			.getForegroundColor(), figure.getBounds());
	}

	private static final class WebMLPolylineFigureInfo extends PolylineFigureInfo {
		public WebMLPolylineFigureInfo(Color bgColor, Color fgColor, Rectangle bounds,
				final int lineStyle, PointList points, PointList targetArrowPointList) {
			super(bgColor, fgColor, bounds, lineStyle, points, targetArrowPointList);
		}
		
		/**
		 * OK and KO links are drawn in the figure's foreground color for both line and fill; all
		 * other links use its background color.
		 */
		@Override
		protected final void setColorsForLink(Graphics g, IMFElement link,
				PolylineFigureInfo polylineFigureInfo) {
			if (link instanceof IOKLink || link instanceof IKOLink) {
				g.setForegroundColor(polylineFigureInfo.fgColor);
				g.setBackgroundColor(polylineFigureInfo.fgColor);
			} else {
				g.setForegroundColor(polylineFigureInfo.bgColor);
				g.setBackgroundColor(polylineFigureInfo.bgColor);
			}
		}
	}

	/**
	 * A layout page is drawn by laying out its children directly, so the page itself gets no box
	 * of its own here.
	 */
	@Override
	protected final void drawLayoutPage(IWPage page, Graphics g, Rectangle clip,
			Map<String, String> id2title, Map<String, Set<String>> id2coord,
			List<String> idFigure, ICenterPointMap centerPointMap,
			IModelDocContext modelDocContext) {
		drawLayoutChildren((WGElement)page, g, clip, id2title, id2coord,
				idFigure, centerPointMap, modelDocContext);
	}

	private final Rectangle drawLayoutGrid(WGrid grid, Graphics g, Rectangle clip,
			Map<String, String> id2title, Map<String, Set<String>> id2coord,
			List<String> idFigure, ICenterPointMap centerPointMap,
			IModelDocContext modelDocContext) {
		// A grid with no weight, or a zero or negative width or height, draws nothing and returns
		// an empty rectangle, so the parent does not move its free area down.
		Weight weight = grid.getWeight();
		if (weight == null || weight.width <= 0 || weight.height <= 0) {
			return new Rectangle();
		}
		// Shrinking by 4 on each side and then by 4 and 10 again, plus the 6 pixel header shift: a
		// clip of (0, 0, 216, 236) gives gridRect (4, 4, 208, 228) and content (8, 20, 200, 208).
		Rectangle gridRect = new Rectangle(clip).shrink(CELL_SPACING, CELL_SPACING);
		Rectangle gridContentRect = new Rectangle(gridRect).shrink(CELL_SPACING, CELL_SPACING + CELL_HEADER_SPACING);
		gridContentRect.y += CELL_HEADER_SPACING;
		// Pixels per weight unit: content width 200 over grid weight width 4 gives 50, so a cell
		// of weight width 2 becomes 100 pixels wide.
		float scaleFactorX = gridContentRect.width / weight.width;
		float scaleFactorY = gridContentRect.height / weight.height;
		gridContentRect.width = (int)(weight.width * scaleFactorX);
		gridContentRect.height = (int)(weight.height * scaleFactorY);
		drawLayoutGO(grid.element, g, gridRect, GridEditPart.FG_COLOR, GridEditPart.BG_COLOR, id2title, id2coord,
			idFigure, centerPointMap, modelDocContext, modelDocContext.getText(grid.element));
		WCell[][] matrix = grid.matrix;
		int colCount = grid.colCount;
		int rowCount = grid.rowCount;
		// Each slot gets the size of the master cell covering it, and one Dimension object is
		// shared by every slot of a spanned cell. The row and column passes below therefore resize
		// a spanned cell in every row and column it covers. A non-master slot that no master spans
		// gets an empty size in the row pass.
		Dimension[][] dimensions = new Dimension[rowCount][colCount];
		for (int r = 0; r < rowCount; ++r) {
			for (int c = 0; c < colCount; ++c) {
				WCell cell = matrix[r][c];
				if (cell != null && cell.isMasterCell()) {
					Weight cellWeight = cell.getWeight();
					Dimension dim = new Dimension((int)(cellWeight.width * scaleFactorX),
						(int)(cellWeight.height * scaleFactorY));
					for (int rr =0; rr < cell.vSpan; ++rr) {
						for (int cc = 0; cc < cell.hSpan; ++cc) {
							dimensions[r + rr][c + cc] = dim;
						}
					}
				}
			}
		}
		// Row pass: each row takes the tallest slot height in it; slots still null get an empty
		// Dimension first, so the column pass never meets null.
		for (int r = 0; r < rowCount; ++r) {
			int size = 0;
			for (int c = 0; c < colCount; ++c) {
				if (dimensions[r][c] == null) {
					dimensions[r][c] = new Dimension();
				}
				Dimension dim = dimensions[r][c];
				size = Math.max(size, dim.height);
			}
			for (int c = 0; c < colCount; ++c) {
				Dimension dim = dimensions[r][c];
				dim.height = size;
			}
		}
		// Column pass: each column takes the widest slot width in it.
		for (int c = 0; c < colCount; ++c) {
			int size = 0;
			for (int r = 0; r < rowCount; ++r) {
				Dimension dim = dimensions[r][c];
				size = Math.max(size, dim.width);
			}
			for (int r = 0; r < rowCount; ++r) {
				Dimension dim = dimensions[r][c];
				dim.width = size;
			}
		}
		// Cells are placed left to right using each slot's width, and y moves down by the row
		// height after the last column, so non-master slots still advance the cursor.
		Point startingCellPoint = new Point(gridContentRect.x, gridContentRect.y);
		for (int r = 0; r < rowCount; ++r) {
			startingCellPoint.x = gridContentRect.x;
			for (int c = 0; c < colCount; ++c) {
				WCell cell = grid.matrix[r][c];
				Dimension baseCellDim = dimensions[r][c];
				Dimension cellDim = new Dimension(baseCellDim);
				// Only master cells are drawn, with the slot size multiplied by the span, e.g. a
				// 100 x 40 slot with hSpan 2 gives a 200 x 40 cell.
				if (cell != null && cell.isMasterCell()) {
					cellDim.width *= cell.hSpan;
					cellDim.height *= cell.vSpan;
					Rectangle cellClip = new Rectangle(
						startingCellPoint, cellDim);
					drawLayoutCell(cell, g, cellClip, id2title, id2coord,
						idFigure, centerPointMap, modelDocContext);
				}
				startingCellPoint.x += baseCellDim.width;
				if (c == colCount - 1) {
					startingCellPoint.y += baseCellDim.height;
				}
			}
		}
		// The parent moves down by gridRect's height, which is the given clip height less 8.
		return new Rectangle(gridRect);
	}

	private final void drawLayoutCell(WCell cell, Graphics g,
			Rectangle clip, Map<String, String> id2title,
			Map<String, Set<String>> id2coord, List<String> idFigure,
			ICenterPointMap centerPointMap, IModelDocContext modelDocContext) {
		// Non-master slots and empty slots are skipped; span handling is done by the caller.
		if (cell == null || !cell.isMasterCell())
			return;
		IWebMLElement elem = cell.element;
		Rectangle rect = new Rectangle(clip).shrink(CELL_SPACING, CELL_SPACING);
		drawLayoutGO(elem, g, rect, CellEditPart.FG_COLOR, CellEditPart.BG_COLOR,
			id2title, id2coord, idFigure, centerPointMap, modelDocContext, modelDocContext.getText(elem));
		// Children start 6 pixels below the top of the cell clip and are inset 4 pixels on the
		// left and right; the height stays at the clip height less 8.
		rect.y = clip.y + CELL_HEADER_SPACING;
		rect.shrink(CELL_SPACING, 0);
		drawLayoutChildren(cell, g, rect, id2title, id2coord, idFigure,
			centerPointMap, modelDocContext);
	}

	private final Rectangle drawLayoutCustomLocation(WCustomLocation customLocation,
			Graphics g, Rectangle clip, Map<String, String> id2title,
			Map<String, Set<String>> id2coord, List<String> idFigure,
			ICenterPointMap centerPointMap, IModelDocContext modelDocContext) {
		IWebMLElement elem = customLocation.element;
		Rectangle rect = new Rectangle(clip).shrink(CELL_SPACING, CELL_SPACING);
		drawLayoutGO(elem, g, rect, CustomLocationEditPart.FG_COLOR, CustomLocationEditPart.BG_COLOR,
			id2title, id2coord, idFigure, centerPointMap, modelDocContext, modelDocContext.getText(elem));
		drawLayoutChildren(customLocation, g, rect, id2title, id2coord,
			idFigure, centerPointMap, modelDocContext);
		// The full clip is returned, so the parent advances by the whole given height, not by the
		// inset box.
		return new Rectangle(clip);
	}

	private final Rectangle drawLayoutSubPage(WSubPage subPage, Graphics g,
			Rectangle clip, Map<String, String> id2title,
			Map<String, Set<String>> id2coord, List<String> idFigure,
			ICenterPointMap centerPointMap, IModelDocContext modelDocContext) {
		IWebMLElement elem = subPage.element;
		// Sub-pages are inset only at the top and bottom, so they use the full width of their
		// clip.
		Rectangle rect = new Rectangle(clip).shrink(0, CELL_SPACING);
		drawLayoutGO(elem, g, rect, LayoutSubPageEditPart.FG_COLOR, LayoutSubPageEditPart.BG_COLOR,
			id2title, id2coord, idFigure, centerPointMap, modelDocContext, modelDocContext.getText(elem));
		drawLayoutChildren(subPage, g, rect, id2title, id2coord, idFigure,
			centerPointMap, modelDocContext);
		return new Rectangle(clip);
	}

	/**
	 * A node is a leaf: its box is drawn 4 pixels inside the clip and it has no children to lay
	 * out.
	 */
	private final Rectangle drawLayoutNode(WNode node, Graphics g, Rectangle freeClip,
			Map<String, String> id2title, Map<String, Set<String>> id2coord,
			List<String> idFigure, ICenterPointMap centerPointMap,
			IModelDocContext modelDocContext) {
		Rectangle nodeRect = new Rectangle(freeClip).shrink(CELL_SPACING, CELL_SPACING);
		drawLayoutGO(node.element, g, nodeRect, AbstractLayoutElementEditPart.FG_COLOR,
			AbstractLayoutElementEditPart.BG_COLOR,
			id2title, id2coord, idFigure, centerPointMap,
			modelDocContext, modelDocContext.getText(node.element));
		return new Rectangle(freeClip);
	}

	private final void drawLayoutChildren(WGElement wgElement, Graphics g,
			Rectangle clip, Map<String, String> id2title,
			Map<String, Set<String>> id2coord, List<String> idFigure, ICenterPointMap centerPointMap,
			IModelDocContext modelDocContext) {
		// Returns without drawing when the container has no children or its weight is missing or
		// not positive, which also guards the divisions below.
		List<WGElement> children = wgElement != null
				? wgElement.getChildren() : null;
		if (children == null || children.isEmpty())
			return;
		Weight containerWeight = wgElement.getWeight();
		if (containerWeight == null || containerWeight.width <= 0
				|| containerWeight.height <= 0)
			return;
		Rectangle freeClip = new Rectangle(clip);
		// Outside a page the header is reserved as well: a clip at y 0 with height 100 gives a
		// free area at y 16 with height 80; a page gives y 4 with height 92.
		if (!(wgElement instanceof WPage)) {
			freeClip.shrink(0, CELL_HEADER_SPACING + CELL_SPACING);
			freeClip.y += CELL_HEADER_SPACING;
		} else {
			freeClip.shrink(0, CELL_SPACING);
		}
		boolean customLocationSpacingFlag = false;
		for (WGElement child : children) {
			Weight weight = child.getWeight();
			Rectangle localClip = new Rectangle(freeClip);
			// Each child gets the full free width and height scaled by its share of the container
			// weight, starting at the current top of the free area.
			localClip.width = (int) (freeClip.width * (weight.width
					/ containerWeight.width));
			localClip.height = (int) (freeClip.height * (weight.height
					/ containerWeight.height));

			// Children are stacked vertically: after each one the free area's top moves down by
			// the height the child's draw method returns, while its height stays the same.
			if (child instanceof WGrid) {
				Rectangle childClip = drawLayoutGrid((WGrid) child, g, localClip, id2title, id2coord,
						idFigure, centerPointMap, modelDocContext);
				freeClip.y += childClip.height;
				customLocationSpacingFlag = true;
			} else if (child instanceof WNode) {
				Rectangle childClip = drawLayoutNode((WNode) child, g, localClip, id2title, id2coord,
						idFigure, centerPointMap, modelDocContext);
				freeClip.y += childClip.height;
			} else if (child instanceof WSubPage) {
				Rectangle childClip = drawLayoutSubPage((WSubPage) child, g, localClip, id2title, id2coord,
						idFigure, centerPointMap, modelDocContext);
				freeClip.y += childClip.height;
			} else if (child instanceof WCustomLocation) {
				// A custom location that follows a grid or another custom location gets 4 pixels
				// of extra spacing above and below.
				if (customLocationSpacingFlag) {
					localClip.shrink(0, 2 * CELL_SPACING);
					localClip.y += CELL_SPACING;
				}
				customLocationSpacingFlag = true;
				Rectangle childClip = drawLayoutCustomLocation((WCustomLocation) child, g, localClip,
						id2title, id2coord, idFigure, centerPointMap, modelDocContext);
				freeClip.y += childClip.height;
			}
		}
	}

	/**
	 * Layout rectangles are already in final coordinates, so the base drawGO is called with scale
	 * 1 and with no extra drawing data.
	 */
	private final void drawLayoutGO(IMFElement elem, Graphics g, Rectangle r,
		Color fgColor, Color bgColor, Map<String, String> id2title,
		Map<String, Set<String>> id2coord, List<String> idFigure,
		ICenterPointMap centerPointMap, IModelDocContext modelDocContext,
		String defaultTitle) {
		drawGO(elem, g, r, fgColor, bgColor, id2title, id2coord, idFigure,
			centerPointMap, modelDocContext, defaultTitle, null, null, 1.0f,
			null, null, null);
	}

	/**
	 * Walks up the parent chain until an element with a registered rectangle is found; it returns
	 * null once it reaches the web model or an element with no parent.
	 */
	public final Rectangle getRefRectangle(IMFElement extElem, IMFElement diagramElem,
			ICenterPointMap centerPointMap, Object rectangleExtraInfo) {
		if(extElem == null || extElem instanceof IWebModel){
			return null;
		}
		Rectangle rect = centerPointMap.getRectangle(extElem, diagramElem, rectangleExtraInfo);
		if(rect != null) 
			return rect;
		return getRefRectangle(extElem.getParentElement(), diagramElem, centerPointMap, rectangleExtraInfo);
	}
	
	@Override
	protected final Pair<Dimension, Boolean> drawRectangleFigure(
			IMFElement elem, Graphics g, Rectangle r, FigureInfo figureInfo,
			final Point delta, float scaleFactor, String title, Object drawingData) {
		// The returned size is the text area: 90 percent of the rectangle less 6, e.g. a 100 x 50
		// rectangle gives 84 x 39.
		boolean titleWritten = false;
		int maxWidth = (int) (r.width * 0.90) - 6;
		int maxHeight = (int) (r.height * 0.90) - 6;
		g.fillRectangle(r);
		// Operation units get rounded corners with a radius of 7; every other element gets a plain
		// rectangle outline.
		if(elem instanceof IOperationUnit){
			g.drawRoundRectangle(r, 7, 7);
		}else{
			g.drawRectangle(r);
		}
		return new Pair<Dimension, Boolean>(new Dimension(maxWidth, maxHeight),
				titleWritten);
	}
	
	/**
	 * Draws an icon in the area below the title text, then the landmark and home page markers; the
	 * caller passes the height already taken by the text.
	 */
	protected final void drawExtraDecoration(IMFElement elem, Graphics g, Rectangle r, int textHeight) {
			if(elem instanceof IUnit){
			Rectangle rImg = new Rectangle(r);
			rImg.y += textHeight;
			rImg.height -= textHeight;
			Image img = WebMLElementLabelProvider.getUnitImage(((IUnit)elem), "32");
			Rectangle imgBounds = new Rectangle(img.getBounds());
			if(rImg.width < imgBounds.width || rImg.height < imgBounds.height) {
				imgBounds = new Rectangle(img.getBounds());
			}
			// The icon is drawn only when the free area is strictly larger than it in both
			// directions; it is centered, but its top is clamped so the icon never passes the
			// bottom edge.
			if(rImg.width > imgBounds.width && rImg.height > imgBounds.height) {
				Point posImg = rImg.getCenter().translate(-(imgBounds.width/2), -(imgBounds.height/2));
				posImg = new Point(posImg.x, Math.min(posImg.y, rImg.getBottom().translate(0,-imgBounds.height).y));
				g.drawImage(img, posImg);
			}
		}else if(elem instanceof ILayoutUnit){
			// A layout unit shows the icon of the unit its unitId refers to, or the unknown unit
			// icon when the id is blank or does not resolve to a unit.
			String unitId = elem.valueOf("@unitId");
			IMFElement refElem = !StringUtils.isBlank(unitId) ? elem.getElementById(unitId) : null;
			Rectangle rImg = new Rectangle(r);
			rImg.y += textHeight;
			rImg.height -= textHeight;
			Image img = ((refElem instanceof IUnit) ? WebMLElementLabelProvider.getUnitImage((IUnit)refElem, "32") : UnitsImages.get(UnitsImages.Key.UNKNOWN_UNIT_32) );
			Rectangle imgBounds = new Rectangle(img.getBounds());
			if(rImg.width < imgBounds.width || rImg.height < imgBounds.height) {
				imgBounds = new Rectangle(img.getBounds());
			}
			if(rImg.width > imgBounds.width && rImg.height > imgBounds.height) {
				Point posImg = rImg.getCenter().translate(-(imgBounds.width/2), -(imgBounds.height/2));
				posImg = new Point(posImg.x, Math.min(posImg.y, rImg.getBottom().translate(0,-imgBounds.height).y));
				g.drawImage(img, posImg);
			}
		}else if( elem instanceof ILayoutAttribute ||
				elem instanceof ILayoutField ||  
				elem instanceof ILayoutLink ){
			Rectangle rImg = new Rectangle(r);
			rImg.y += textHeight;
			rImg.height -= textHeight;
			Image img = WebMLElementLabelProvider.INSTANCE.getGenericImage(elem.getPublicType());
			Rectangle imgBounds = new Rectangle(img.getBounds());
			if(rImg.width < imgBounds.width || rImg.height < imgBounds.height) {
				imgBounds = new Rectangle(img.getBounds());
			}
			// These icons are enlarged 1.2 times by translating and scaling the Graphics, then
			// undoing both in reverse order so later drawing uses the original transform.
			if(rImg.width > imgBounds.width && rImg.height > imgBounds.height) {
				double scale = 1.2; 
				Point posImg = rImg.getCenter().translate((int)-(imgBounds.width*scale/2.0d), (int)-(imgBounds.height*scale/2.0d));
				posImg = new Point(posImg.x, Math.min(posImg.y, rImg.getBottom().translate(0,-imgBounds.height).y));
				g.translate(posImg);
				g.scale(scale);
				g.drawImage(img, 0, 0);
				g.scale(1/scale);
				g.translate(posImg.getCopy().negate());
			}
		}
		
		// Landmark elements get a 12 pixel box with an L, 2 pixels in from the bottom right
		// corner, only if the rectangle is larger than 12 in both directions; the foreground color
		// is left blue afterwards.
		if(elem.valueOf("@landmark").equals("true")){
			int signLandmarkWidth = 12;
			if(r.width > signLandmarkWidth && r.height > signLandmarkWidth){
				g.setForegroundColor(ColorConstants.blue);
				Rectangle signLandrmarkRect = new Rectangle(r.x + r.width - signLandmarkWidth - 2, r.y + r.height - signLandmarkWidth - 2, signLandmarkWidth, signLandmarkWidth);
				g.drawRectangle(signLandrmarkRect);
				g.setFont(FontManager.getFont(signLandmarkWidth - 3));
				g.drawText("L", signLandrmarkRect.getTopLeft().translate(2, 0));
			}
		}
		// Home pages get the same box with an H, placed 2 pixels in from the top right corner
		// instead.
		if((elem instanceof IPage) && ((IPage) elem ).isHomePage()){
			int signLandmarkWidth = 12;
			if(r.width > signLandmarkWidth && r.height > signLandmarkWidth){
				g.setForegroundColor(ColorConstants.blue);
				Rectangle signLandrmarkRect = new Rectangle(r.x + r.width - signLandmarkWidth - 2, r.y  + 2 , signLandmarkWidth, signLandmarkWidth);
				g.drawRectangle(signLandrmarkRect);
				g.setFont(FontManager.getFont(signLandmarkWidth - 3));
				g.drawText("H", signLandrmarkRect.getTopLeft().translate(2, 0));
			}
		}
	}
}
