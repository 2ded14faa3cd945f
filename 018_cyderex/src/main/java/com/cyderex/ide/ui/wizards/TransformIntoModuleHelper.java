/*
 * Sorts the links around a group of model elements that is to become a module into incoming,
 * internal and outgoing links, and builds input and output unit records with their coupling
 * parameters. It also works out which elements can serve as the module's starting unit, and which
 * result links each choice would drop. computeCandidatedStartingUnits fills a
 * CandidatedStartingUnitInfo. getAllSortedOutgoingLinks and getAllSortedUnits order its contents
 * by where the figures sit on the canvas. createPreviewImage paints the editor's printable layers
 * into a scaled image, with those link groups highlighted and lost links marked by red crosses and
 * labels. updateBendpoints keeps a counter per target in a map that the caller passes to each
 * call, so successive links to the same target are spread apart.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editpolicies.DefaultGraphicalNodeEditPolicy;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.commands.TransformIntoModuleCouplingHelper;
import com.cyderex.ide.ui.commands.TransformIntoModuleCouplingHelper.SourceParam;
import com.cyderex.ide.ui.commands.TransformIntoModuleCouplingHelper.TargetParam;
import com.cyderex.ide.ui.figures.AbstractWebMLPolylineConnectionFigure;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Helper methods used when transforming a set of elements into a module.
 */
public class TransformIntoModuleHelper {
	public static final String
		ORIGINAL_LINK_PARAM_ID = "originalLinkParamId",
		ORIGINAL_LINK_ID = "originalLinkId"
		;
	/**
	 * The figures associated to the processed link.
	 */
	public static class LinkFigureInfo {
		/**
		 * Null for the synthetic landmark links that computeCandidatedStartingUnits builds;
		 * otherwise the link's own connection figure.
		 */
		public final AbstractWebMLPolylineConnectionFigure connectionFigure;
		/**
		 * targetFigure is non-null whenever getLinkFigure builds the record. sourceFigure is null
		 * when the link's parent element has no graphical edit part, and both are null for
		 * landmark links.
		 */
		public final IFigure sourceFigure, targetFigure;
		private LinkFigureInfo(AbstractWebMLPolylineConnectionFigure connectionFigure, IFigure sourceFigure, IFigure targetFigure) {
			this.connectionFigure = connectionFigure;
			this.sourceFigure = sourceFigure;
			this.targetFigure = targetFigure;
		}
	}
	/**
	 * Result of {@link TransformIntoModuleHelper#computeCandidatedStartingUnits}.
	 */
	public static class CandidatedStartingUnitInfo {
		/**
		 * Keys are the elements that have at least one non-transport incoming link from outside,
		 * or a synthetic landmark link. Each value holds the result links of the other candidates
		 * that would be lost if that key became the start.
		 */
		public final Map<IWebMLElement, Set<IGenericLink>> candidatedStartingUnits;
		/**
		 * Except for landmark links, these three maps only hold links whose figures getLinkFigure
		 * could resolve.
		 */
		public final Map<IGenericLink, LinkFigureInfo> allIncomingModuleLinks;
		public final Map<IGenericLink, LinkFigureInfo> allInternalModuleLinks;
		public final Map<IGenericLink, LinkFigureInfo> allOutgoingModuleLinks;
		public final Set<InputUnitInfo> inputUnits;
		public final Set<OutputUnitInfo> outputUnits;
		public CandidatedStartingUnitInfo(
				Map<IWebMLElement, Set<IGenericLink>> candidatedStartingUnits,
				Map<IGenericLink, LinkFigureInfo> allIncomingModuleLinks,
				Map<IGenericLink, LinkFigureInfo> allInternalModuleLinks,
				Map<IGenericLink, LinkFigureInfo> allOutgoingModuleLinks,
				Set<InputUnitInfo> inputUnits,
				Set<OutputUnitInfo> outputUnits) {
			this.candidatedStartingUnits = candidatedStartingUnits;
			this.allIncomingModuleLinks = allIncomingModuleLinks;
			this.allInternalModuleLinks = allInternalModuleLinks;
			this.allOutgoingModuleLinks = allOutgoingModuleLinks;
			this.inputUnits = inputUnits;
			this.outputUnits = outputUnits;
		}
	}
	static abstract class AbstractUnitInfo {
		public final IMFElement element;
		public final String elementId;
		public final IFigure figure;
		private AbstractUnitInfo(IMFElement element, IFigure figure) {
			this.element = element;
			this.elementId = element.valueOf("@id");
			this.figure = figure;
		}
		public final int hashCode() {
			return elementId.hashCode();
		}
		public final boolean equals(Object obj) {
			if (obj instanceof AbstractUnitInfo) {
				return elementId.equals(((AbstractUnitInfo) obj).elementId);
			}
			return false;
		}
	}
	public static class InputUnitInfo extends AbstractUnitInfo {
		/**
		 * All incoming links coming from external elements.
		 */
		public final Set<IGenericLink> links;
		/**
		 * All target parameters
		 */
		public final Set<TargetParam> targetParams;
		/**
		 * Keeps only incoming links whose source (the link's parent element) has a non-blank id
		 * outside ids, meaning links that come from outside the module. Links with a blank source
		 * id are dropped too. The target parameters are the union of those that helper reports for
		 * each kept link.
		 */
		private InputUnitInfo(IMFElement element, IFigure figure,
				TransformIntoModuleCouplingHelper helper, Set<String> ids) {
			super(element, figure);
			HashSet<IMFElement> set = new HashSet<IMFElement>();
			set.addAll(element.selectElements("key('incomingLinks','" + elementId + "')"));
			set.addAll(element.selectElements("key('incomingOKLinks','" + elementId + "')"));
			set.addAll(element.selectElements("key('incomingKOLinks','" + elementId + "')"));
			for (Iterator<IMFElement> i = set.iterator(); i.hasNext();) {
				IMFElement link = i.next();
				String srcId = link.getParentElement().valueOf("@id");
				if (!StringUtils.isBlank(srcId) && !ids.contains(srcId)) {
					continue;
				}
				i.remove();
			}
			// Unchecked cast: everything returned by the key queries is treated as an
			// IGenericLink, with no instanceof test.
			this.links = Collections.unmodifiableSet(new HashSet<IGenericLink>((Set<IGenericLink>) (Set<?>) set));
			Set<TargetParam> tgxParams = new HashSet<TargetParam>();
			for (IGenericLink link : links) {
				tgxParams.addAll(helper.getUsedTargetParameters(link));
			}
			this.targetParams = Collections.unmodifiableSet(new HashSet<TargetParam>(tgxParams));
		}
	}
	public static class OutputUnitInfo extends AbstractUnitInfo {
		/**
		 * All incoming links coming from internal elements.
		 */
		public final Set<IGenericLink> links;
		/**
		 * All source parameters
		 */
		public final Set<SourceParam> sourceParams;

		/**
		 * The reverse filter of InputUnitInfo: keeps only incoming links whose source id is
		 * non-blank and inside ids. Source parameters come from those links and, when this element
		 * is an IUnit with a non-empty entry in variableToFix, also from those variables.
		 */
		private OutputUnitInfo(IMFElement element, IFigure figure, TransformIntoModuleCouplingHelper helper, Set<String> ids, Map<IUnit, Set<IVariable>> variableToFix) {
			super(element, figure);
			HashSet<IMFElement> set = new HashSet<IMFElement>();
			set.addAll(element.selectElements("key('incomingLinks','" + elementId + "')"));
			set.addAll(element.selectElements("key('incomingOKLinks','" + elementId + "')"));
			set.addAll(element.selectElements("key('incomingKOLinks','" + elementId + "')"));
			for (Iterator<IMFElement> i = set.iterator(); i.hasNext();) {
				IMFElement link = i.next();
				String srcId = link.getParentElement().valueOf("@id");
				if (!StringUtils.isBlank(srcId) && ids.contains(srcId)) {
					continue;
				}
				i.remove();
			}
			this.links = Collections.unmodifiableSet(new HashSet<IGenericLink>((Set<IGenericLink>) (Set<?>) set));
			Set<SourceParam> srcParams = new HashSet<SourceParam>();
			for (IGenericLink link : links) {
				srcParams.addAll(helper.getUsedSourceParameters(link));
			}
			Set<IVariable> vars = variableToFix.get(element);
			if (vars != null && !vars.isEmpty() && element instanceof IUnit) {
				srcParams.addAll(helper.getUsedSourceParameters((IUnit) element, vars));
			}
			this.sourceParams = Collections.unmodifiableSet(new HashSet<SourceParam>(srcParams));
		}
	}
	/**
	 * Returns null unless the link's edit part has a WebML polyline connection figure and the
	 * link's target element has a graphical edit part with a non-null figure. A missing source
	 * edit part only leaves sourceFigure null.
	 */
	private static final LinkFigureInfo getLinkFigure(IGenericLink link, Map<?, ?> editPartReg) {
		Object obj = editPartReg.get(link);
		if (obj instanceof GraphicalEditPart) {
			IFigure fig = ((GraphicalEditPart) obj).getFigure();
			if (fig instanceof AbstractWebMLPolylineConnectionFigure) {
				IWebMLElement tgElem = link.getTargetElement();
				Object tgObj = tgElem != null ? editPartReg.get(tgElem) : null;
				IMFElement srcElem = link.getParentElement();
				Object srcObj = srcElem != null ? editPartReg.get(srcElem) : null;
				if (tgObj instanceof GraphicalEditPart) {
					IFigure srcFig = srcObj instanceof GraphicalEditPart ? ((GraphicalEditPart) srcObj).getFigure() : null;
					IFigure tgFig = ((GraphicalEditPart) tgObj).getFigure();
					if (tgFig != null) {
						return new LinkFigureInfo((AbstractWebMLPolylineConnectionFigure) fig, srcFig, tgFig);
					}
				}
			}
		}
		return null;
	}

	/** Computes the wizard title for the given module type */
	@SuppressWarnings("unchecked")
	static final String computeWizardTitle(Class<? extends IMFElement> modulePublicType) {
		// Tests the exact class, so subtypes and any other type fall through to the
		// RuntimeException.
		if (modulePublicType == IContentModule.class) {
			return "Transform Into Content Module";
		}
		if (modulePublicType == IOperationModule.class) {
			return "Transform Into Operation Module";
		}
		if (modulePublicType == IHybridModule.class) {
			return "Transform Into Hybrid Module";
		}
		throw new RuntimeException();
	}

	/** Computes the candidate starting units and the incoming, internal and outgoing module links */
	public static final CandidatedStartingUnitInfo computeCandidatedStartingUnits(
			Collection<? extends IWebMLElement> selectedElements,
			Set<? extends IWebMLElement> allUnits, 
			Set<String> allInternalIds,
			Map<IUnit, Set<IVariable>> variableToFix, 
			Map<?, ?> editPartReg,
			TransformIntoModuleCouplingHelper helper,
			boolean transformLandmarksAsLinks) {
		// incMap collects, for each element, its external non-transport incoming links; it later
		// becomes candidatedStartingUnits.
		Map<IWebMLElement, Set<IGenericLink>> incMap = new HashMap<IWebMLElement, Set<IGenericLink>>();
		Map<IGenericLink, LinkFigureInfo> allIncomingModuleLinks = new HashMap<IGenericLink, LinkFigureInfo>();
		Map<IGenericLink, LinkFigureInfo> allInternalModuleLinks = new HashMap<IGenericLink, LinkFigureInfo>();
		Map<IGenericLink, LinkFigureInfo> allOutgoingModuleLinks = new HashMap<IGenericLink, LinkFigureInfo>();
		Set<InputUnitInfo> inputUnits = new HashSet<InputUnitInfo>();
		Set<OutputUnitInfo> outputUnits = new HashSet<OutputUnitInfo>();
		// Records the output targets already given an OutputUnitInfo, so the variableToFix pass
		// below does not add them a second time.
		Set<IMFElement> visitedOutUnits = new HashSet<IMFElement>();

		// The scan covers the union of allUnits and the selection; either may list an element the
		// other lacks.
		HashSet<IWebMLElement> elements = new HashSet<IWebMLElement>(allUnits);
		if (selectedElements != null && !selectedElements.isEmpty()) {
			elements.addAll(selectedElements);
		}
		for (IWebMLElement element : elements) {
			String unitId = element.valueOf("@id");

			HashSet<IGenericLink> incomingExtLinks = new HashSet<IGenericLink>();
			{
				HashSet<IMFElement> incList = new HashSet<IMFElement>();
				// Incoming links are found through three lookups, for plain, OK and KO links,
				// keyed by the element id; the set removes duplicates among them.
				incList.addAll(element.selectElements("key('incomingLinks','" + unitId + "')"));
				incList.addAll(element.selectElements("key('incomingOKLinks','" + unitId + "')"));
				incList.addAll(element.selectElements("key('incomingKOLinks','" + unitId + "')"));
				for (IMFElement link : incList) {
					if (!(link instanceof IGenericLink)) {
						continue;
					}
					IGenericLink genLink = (IGenericLink) link;
					IWebMLElement targetElement = genLink.getTargetElement();
					LinkFigureInfo pair = getLinkFigure(genLink, editPartReg);
					// A link's parent element is its source, so a source id inside the module
					// makes the link internal. Such a link is never treated as external or as a
					// candidate.
					if (allInternalIds.contains(genLink.getParentElement().valueOf("@id"))) {
						if (pair != null) {
							allInternalModuleLinks.put(genLink, pair);
						}
						continue;
					}
					if (pair != null) {
						allIncomingModuleLinks.put(genLink, pair);
						// One record is built per external link, but records for the same target
						// id collapse to the first one added.
						inputUnits.add(new InputUnitInfo(targetElement, pair.targetFigure, helper, allInternalIds));
					}
					// Transport links still count as incoming module links above, but only result
					// links make their target a starting-unit candidate.
					if (!genLink.valueOf("@type").equals("transport")) {
						incomingExtLinks.add(genLink);
					}
				}
				// With the flag on, a landmark element gets a new ILink whose id is the first free
				// id derived from the element id, pointing to this element. Its figure record is
				// all null, so code that reads allIncomingModuleLinks must handle null figures.
				if (transformLandmarksAsLinks && "true".equals(element.valueOf("@landmark"))) {
					IGenericLink landmarkLink = (IGenericLink) MFRegistry
							.getModelFactory(element.getModelId()).createElement(ILink.class);
					String landmarkLinkId = element.getRootElement().getIdProvider()
							.getFirstFreeId(element.valueOf("@id"), ILink.class, null, true).first;
					((MFElement) landmarkLink).setAttribute("id", landmarkLinkId);
					((MFElement) landmarkLink).setAttribute("name", "Landmark");
					((MFElement) landmarkLink).setAttribute("to", unitId);
					allIncomingModuleLinks.put(landmarkLink, new LinkFigureInfo(null, null, null));
					incomingExtLinks.add(landmarkLink);
				}
				// Elements with no qualifying incoming link are left out of incMap and so cannot
				// be starting units.
				if (!incomingExtLinks.isEmpty()) {
					incMap.put(element, incomingExtLinks);
				}
			}
			{
				// The .// path selects Link, OKLink and KOLink elements at any depth below the
				// element, not only direct children.
				HashSet<IMFElement> outList = new HashSet<IMFElement>(
						element.selectElements(".//*[self::Link or self::OKLink or self::KOLink]"));
				for (IMFElement link : outList) {
					if (!(link instanceof IGenericLink)) {
						continue;
					}
					IGenericLink genLink = (IGenericLink) link;
					IMFElement targetElement = genLink.getTargetElement();
					LinkFigureInfo pair = getLinkFigure(genLink, editPartReg);
					// Links into the module are skipped before the figure check. An outgoing link
					// is recorded only when its figures resolve.
					if (allInternalIds.contains(genLink.valueOf("@to"))) {
						continue;
					}
					if (pair == null) {
						continue;
					}
					allOutgoingModuleLinks.put(genLink, pair);
					// An IUnit target whose unit type is null stays in the outgoing map but gets
					// no OutputUnitInfo and is not marked visited.
					if (targetElement instanceof IUnit
							&& UnitHelper.getUnitType(targetElement) == null) {
						continue;
					}
					outputUnits.add(new OutputUnitInfo(targetElement, pair.targetFigure, helper, allInternalIds, variableToFix));
					visitedOutUnits.add(targetElement);
				}
			}
		}

		// all outgoing links
		if (selectedElements != null && !selectedElements.isEmpty()) {
			for (IWebMLElement selectedElement : selectedElements) {
				HashSet<IMFElement> outList = new HashSet<IMFElement>(
						selectedElement.selectElements("*[self::Link or self::OKLink or self::KOLink]"));
				for (IMFElement link : outList) {
					if (!(link instanceof IGenericLink)) {
						continue;
					}
					IGenericLink genLink = (IGenericLink) link;
					if (allOutgoingModuleLinks.containsKey(genLink)) {
						continue;
					}
					LinkFigureInfo pair = getLinkFigure(genLink, editPartReg);
					if (allInternalIds.contains(genLink.valueOf("@to"))) {
						continue;
					}
					if (pair != null) {
						allOutgoingModuleLinks.put(genLink, pair);
					}
				}
			}
		}

		// Units that need variables fixed and were not reached by an outgoing link still get an
		// output record, with a null figure, if they have a unit type.
		for (IUnit unit : variableToFix.keySet()) {
			if (visitedOutUnits.contains(unit)) {
				continue;
			}
			if (UnitHelper.getUnitType(unit) != null) {
				outputUnits.add(new OutputUnitInfo(unit, null, helper, allInternalIds, variableToFix));
			}
		}

		// allLinks is the set of result links across all candidates. For each candidate, the links
		// it would lose are allLinks minus its own incoming set. Example: A has result links l1
		// and l2; B has l3 plus a transport link. Then allLinks is {l1,l2,l3}, A maps to {l3} and
		// B maps to {l1,l2}.
		Set<IGenericLink> allLinks = new HashSet<IGenericLink>();
		for (Set<IGenericLink> set : incMap.values()) {
			for (IGenericLink link : set) {
				if (!isResultLink(link)) {
					continue;
				}
				allLinks.add(link);
			}
		}
		allLinks = Collections.unmodifiableSet(allLinks);

		Map<IWebMLElement, Set<IGenericLink>> map = new HashMap<IWebMLElement, Set<IGenericLink>>();
		for (IWebMLElement unit : incMap.keySet()) {
			Set<IGenericLink> allLinksClone = new HashSet<IGenericLink>(allLinks);
			Set<IGenericLink> currentIncLinks = incMap.get(unit);
			allLinksClone.removeAll(currentIncLinks);
			Set<IGenericLink> allLinksWillBeLost = Collections.unmodifiableSet(allLinksClone);
			map.put(unit, allLinksWillBeLost);
		}

		// Only the candidate map is wrapped as unmodifiable; the three link maps and the two unit
		// sets are passed on as the mutable collections built here.
		return new CandidatedStartingUnitInfo(
				Collections.unmodifiableMap(map),
				allIncomingModuleLinks, allInternalModuleLinks, allOutgoingModuleLinks,
				inputUnits, outputUnits);
	}

	/**
	 * LINE_WIDTH is used for highlighted links and for the cross strokes; CROSS_SIZE is half the
	 * length of each cross arm.
	 */
	private static final int
		FONT_SIZE = 12,
		LINE_WIDTH = 3,
		CROSS_SIZE = 10;
	private static final Font LOST_LINK_NAME_FONT;
	static {
		// register font
		String fontKey = TransformIntoModuleHelper.class.getSimpleName() + "_LostLinkName_Font";
		FontHelper.FONT_REGISTRY.put(fontKey, new FontData[] { new FontData("textfont", FONT_SIZE, SWT.NORMAL) });
		LOST_LINK_NAME_FONT = FontHelper.FONT_REGISTRY.getBold(fontKey);
	}

	/**
	 * Returns null when figures is null or empty, or when any Throwable occurs while painting. On
	 * success the caller receives the SWT image and is responsible for disposing it.
	 */
	public static Image createPreviewImage(MFGraphEditor graphEditor,
			Set<IFigure> figures, Map<Object, IGenericLink> lostFigures,
			Collection<AbstractWebMLPolylineConnectionFigure> allIncomingModuleLinks,
			Collection<AbstractWebMLPolylineConnectionFigure> allInternalModuleLinks,
			Collection<AbstractWebMLPolylineConnectionFigure> allOutgoingModuleLinks,
			int imgWidth, int imgHeight) {
		if (figures == null || figures.isEmpty()) {
			return null;
		}
		Display display = ((EditPartViewer) graphEditor.getAdapter(EditPartViewer.class)).getControl()
				.getDisplay();
		EditPartViewer viewer = (EditPartViewer) graphEditor.getAdapter(EditPartViewer.class);
		LayerManager lm = (LayerManager) viewer.getEditPartRegistry().get(
				LayerManager.ID);
		// The first child of the printable layers is cast as the node layer and the second as the
		// connection layer; a different layer order would raise a ClassCastException, caught
		// below.
		IFigure figure = lm.getLayer(LayerConstants.PRINTABLE_LAYERS);
		FreeformLayer freeformLayer = ((FreeformLayer) figure.getChildren().get(0));
		ConnectionLayer connectionLayer = ((ConnectionLayer) figure.getChildren().get(1));
		Rectangle figuresBound = null;
		// The bounds are copied first because draw2d's union changes the receiver, and the
		// figures' own bounds must stay untouched.
		for (IFigure fig : figures) {
			Rectangle bounds = fig.getBounds().getCopy();
			if (figuresBound == null) {
				figuresBound = bounds;
				continue;
			}
			figuresBound = figuresBound.union(bounds);
		}
		Rectangle clip = figuresBound.getCopy();
		// Leaves an 80-unit margin on every side of the figures.
		clip.expand(80, 80);
		// create scaled image
		boolean DEBUG_EXCEPTION = true;
		Image image = null;
		GC gc = null;
		Graphics g = null;
		try {
			float scale = 0f;
			// Uses the smaller fit ratio, but never goes below 0.8, so a large selection enlarges
			// the image instead of shrinking further. Example: a 400x300 request with a 1000x500
			// clip gives 0.4, which is raised to 0.8. Both deltas come out negative, so the image
			// becomes 800x400.
			float rW = ((float) imgWidth) / ((float) clip.width);
			float rH = ((float) imgHeight) / ((float) clip.height);
			scale = Math.min(rW, rH);
			if (scale < .8f) {
				scale = .8f;
			}
			int deltaW = (int) (((float) imgWidth) / scale - ((float) clip.width));
			if (deltaW < 0) {
				deltaW = 0;
				imgWidth = (int) (((float) clip.width) * scale);
			}
			int deltaH = (int) (((float) imgHeight) / scale - ((float) clip.height));
			if (deltaH < 0) {
				deltaH = 0;
				imgHeight = (int) (((float) clip.height) * scale);
			}
			// Positive deltas widen the clip evenly on both sides to fill the requested size.
			// Example: an 800x400 request with a 500x300 clip gives a scale of about 1.333, so
			// deltaW is 100 and the clip grows 50 on each side.
			clip.expand(deltaW / 2, deltaH / 2);
			image = new Image(display, imgWidth, imgHeight);
			gc = new GC(image);
			g = new SWTGraphics(gc);
			g.scale(scale);
			Point origin = new Point(clip.x, clip.y);
			// Shifts drawing so that the clip's top-left corner lands on the image's origin.
			g.translate(-origin.x, -origin.y);
			// paint the whole printable layer
			try {
				g.pushState();
				if (80 != g.getAlpha()) {
					// The whole diagram is painted at alpha 80 out of 255, so the selected figures
					// drawn next stand out.
					g.setAlpha(80);
				}
				freeformLayer.paint(g);
			} finally {
				g.restoreState();
				g.popState();
			}
			try {
				g.pushState();
				// Dividing by the scale keeps the selection border near its on-screen width after
				// scaling; the int cast truncates, so a width of 2 at scale 0.8 stays 2.
				g.setLineWidth((int) (DefaultGraphicalNodeEditPolicy.SELECTION_BORDER
						.getWidth() / scale));
				g.setForegroundColor(DefaultGraphicalNodeEditPolicy.SELECTION_BORDER.getColor());
				// The selected figures are painted again at full opacity, each with a border
				// rectangle.
				for (IFigure fig : figures) {
					fig.paint(g);
					Rectangle bounds = fig.getBounds().getCopy();
					g.drawRectangle(bounds);
				}
			} finally {
				g.restoreState();
				g.popState();
			}
			try {
				g.pushState();
				for (Object child : connectionLayer.getChildren()) {
					if (child instanceof AbstractWebMLPolylineConnectionFigure) {
						AbstractWebMLPolylineConnectionFigure childFig = (AbstractWebMLPolylineConnectionFigure) child;
						// Skips hidden links and links outside the current clip; each drawn link
						// is clipped to its own bounds, and restoreState after it resets that
						// clip.
						if (!childFig.isVisible() || !childFig.intersects(g.getClip(clip))) {
							continue;
						}
						g.clipRect(childFig.getBounds());
						int oldLineWidth = childFig.getLineWidth(), oldArrowLineWidth = 0;
						PolygonDecoration arrow = null;
						try {
							// Incoming links are drawn thick, and dimmed if they are lost;
							// internal links are drawn thin; outgoing links are drawn thick; all
							// other links are dimmed. The tests run in that order, so incoming
							// wins if a figure is in more than one collection.
							int w = 1, oldAlpha = g.getAlpha(), alpha = oldAlpha;
							if (allIncomingModuleLinks != null
									&& allIncomingModuleLinks.contains(childFig)) {
								w = LINE_WIDTH;
								if (lostFigures != null) {
									if (lostFigures.containsKey(childFig)) {
										alpha = 80;
									}
								}
							} else if (allInternalModuleLinks != null
									&& allInternalModuleLinks.contains(childFig)) {
								w = 1;
							} else if (allOutgoingModuleLinks != null
									&& allOutgoingModuleLinks.contains(childFig)) {
								w = LINE_WIDTH;
							} else {
								alpha = 80;
							}
							g.setAlpha(alpha);
							childFig.setLineWidth(w);
							arrow = childFig.getTargetArrow();
							if (arrow != null) {
								oldArrowLineWidth = arrow.getLineWidth();
								arrow.setLineWidth(w);
							}
							childFig.paint(g);
							g.setAlpha(oldAlpha);
						} finally {
							// The figures belong to the live editor, so their line widths are put
							// back even if painting fails.
							childFig.setLineWidth(oldLineWidth);
							if (arrow != null) {
								arrow.setLineWidth(oldArrowLineWidth);
							}
						}
						g.restoreState();
					}
				}
			} finally {
				g.restoreState();
				g.popState();
			}
			try {
				g.pushState();
				if (lostFigures != null && !lostFigures.isEmpty()) {
					// The cross goes 16 units back from the arrow start, along the last segment.
					// Example: A=(0,0), B=(30,40) gives q=0.32, so the point becomes (20,27) after
					// int truncation. For a vertical segment the code instead moves back by the
					// full dy, which lands on A's y.
					double offset = 16;
					for (Object obj : lostFigures.keySet()) {
						Point point = null;
						if (obj instanceof AbstractWebMLPolylineConnectionFigure) {
							AbstractWebMLPolylineConnectionFigure fig = ((AbstractWebMLPolylineConnectionFigure) obj);
							PointList pointList = fig.getPoints().getCopy();
							int cnt = pointList.size();
							Point pointB = pointList.getPoint(cnt - 1).getCopy();
							PolygonDecoration arrow = fig.getTargetArrow();
							if (arrow != null) {
								pointB = arrow.getStart().getCopy();
							}
							// Reading the second-to-last point requires the connection to have at
							// least two points.
							Point pointA = pointList.getPoint(cnt - 2).getCopy();
							int b2a_dx = pointB.x - pointA.x;
							int b2a_dy = pointB.y - pointA.y;
							point = pointB.getCopy();
							if (b2a_dx == 0) {
								point.y -= b2a_dy;
							} else {
								double q = 0;
								q = Math.sqrt(Math.pow(b2a_dy, 2) + Math.pow(b2a_dx, 2));
								if (q == 0) {
									point.x -= b2a_dx;
								} else {
									q = offset / q;
									point.x -= q * b2a_dx;
									point.y -= q * b2a_dy;
								}
							}
						} else if (obj instanceof Point) {
							// Point keys are marked at a fixed (5,5) offset.
							point = ((Point) obj).getCopy().translate(5, 5);
						}
						if (point != null) {
							drawRedCross(g, point);
							if (obj instanceof AbstractWebMLPolylineConnectionFigure) {
								AbstractWebMLPolylineConnectionFigure fig = ((AbstractWebMLPolylineConnectionFigure) obj);
								if ("".equals("2")) {
									drawLink(fig, g, ColorConstants.red, ColorConstants.red);
								}
								// The label text comes from the link stored as the value for this
								// figure in lostFigures.
								drawLinkName(lostFigures.get(fig), g, point);
							}
						}
					}
				}
			} finally {
				g.restoreState();
				g.popState();
			}
		} catch (Throwable e) {
			if (DEBUG_EXCEPTION) {
				e.printStackTrace();
			}
			try {
				if (image != null) {
					image.dispose();
				}
			} catch (Throwable ex) {
				if (DEBUG_EXCEPTION) {
					ex.printStackTrace();
				}
			}
			image = null;
		} finally {
			try {
				if (g != null) {
					g.dispose();
				}
			} catch (Throwable e) {
				if (DEBUG_EXCEPTION) {
					e.printStackTrace();
				}
			}
			try {
				if (gc != null) {
					gc.dispose();
				}
			} catch (Throwable e) {
				if (DEBUG_EXCEPTION) {
					e.printStackTrace();
				}
			}
		}
		return image;
	}

	/**
	 * Draws two diagonals through point, making a red X inside a 2*CROSS_SIZE square drawn with
	 * LINE_WIDTH strokes.
	 */
	private static final void drawRedCross(Graphics g, Point point) {
		try {
			g.pushState();
			g.setForegroundColor(ColorConstants.red);
			g.setBackgroundColor(ColorConstants.red);
			g.setLineWidth(LINE_WIDTH);
			Point midPoint = point.getCopy();
			g.drawLine(new Point(midPoint.x - CROSS_SIZE, midPoint.y - CROSS_SIZE), new Point(
					midPoint.x + CROSS_SIZE, midPoint.y + CROSS_SIZE));
			g.drawLine(new Point(midPoint.x - CROSS_SIZE, midPoint.y + CROSS_SIZE), new Point(
					midPoint.x + CROSS_SIZE, midPoint.y - CROSS_SIZE));
		} finally {
			g.restoreState();
			g.popState();
		}
	}

	/**
	 * Redraws each segment of the link's polyline, one pixel wide, and fills and outlines its
	 * target arrow in the given colors.
	 */
	private static final void drawLink(AbstractWebMLPolylineConnectionFigure linkFig, Graphics g, Color fColor,
			Color bColor) {
		try {
			g.pushState();
			g.setForegroundColor(fColor);
			g.setBackgroundColor(bColor);
			g.setLineWidth(1);
			PointList pointList = linkFig.getPoints().getCopy();
			for (int i = 0; i < pointList.size() - 1; i++) {
				Point p1 = pointList.getPoint(i);
				Point p2 = pointList.getPoint(i + 1);
				g.drawLine(p1, p2);
			}
			PolygonDecoration arrow = linkFig.getTargetArrow();
			if (arrow != null) {
				PointList arrowPointList = arrow.getPoints().getCopy();
				g.fillPolygon(arrowPointList);
				g.drawPolygon(arrowPointList);
			}
		} finally {
			g.restoreState();
			g.popState();
		}
	}

	/**
	 * The label box width is estimated as 1.2 times the average character width times the name
	 * length; for example, 7-pixel characters and a 10-letter name give 84. The box starts 2 left
	 * of and 1 above the text origin and is as tall as the font.
	 */
	private static final void drawLinkName(IGenericLink link, Graphics g, Point point) {
		try {
			g.pushState();
			g.setFont(LOST_LINK_NAME_FONT);
			g.setLineWidth(1);
			Point midPoint = point.getCopy();
			String name = WebMLElementLabelProvider.INSTANCE.getText(link);
			FontMetrics fontMetrics = g.getFontMetrics();
			int w = (int) (1.2f * fontMetrics.getAverageCharWidth() * name.length());
			Rectangle nameRect = new Rectangle(midPoint.getCopy().translate(-2, -1), new Dimension(
					w, fontMetrics.getHeight()));
			g.setForegroundColor(ColorConstants.black);
			g.setBackgroundColor(ColorConstants.white);
			g.fillRectangle(nameRect);
			g.drawRectangle(nameRect);
			g.setForegroundColor(ColorConstants.red);
			g.setBackgroundColor(ColorConstants.white);
			g.drawText(name, midPoint);
		} finally {
			g.restoreState();
			g.popState();
		}
	}

	public static final boolean isResultLink(IGenericLink link) {
		return !isTransportLink(link);
	}

	public static final boolean isTransportLink(IGenericLink link) {
		return link.valueOf("@type").equals("transport");
	}

	/**
	 * Orders the links top to bottom by the center y of the target figure, breaking ties with the
	 * source figure. A missing entry or null figure makes the caught exception leave the value at
	 * Integer.MIN_VALUE.
	 */
	public static List<IGenericLink> getAllSortedOutgoingLinks(
			final Map<IGenericLink, LinkFigureInfo> map) {
		List<IGenericLink> list = new ArrayList<IGenericLink>(map.keySet());
		Collections.sort(list, new Comparator<IGenericLink>() {
			public int compare(IGenericLink o1, IGenericLink o2) {
				int
					y1 = Integer.MIN_VALUE,
					y2 = Integer.MIN_VALUE;
				try {
					y1 = map.get(o1).targetFigure.getBounds().getCenter().y;
				} catch (Throwable e) {
					// do nothing!
				}
				try {
					y2 = map.get(o2).targetFigure.getBounds().getCenter().y;
				} catch (Throwable e) {
					// do nothing!
				}
				if (y1 == y2) {
					try {
						y1 = map.get(o1).sourceFigure.getBounds().getCenter().y;
					} catch (Throwable e) {
						// do nothing!
					}
					try {
						y2 = map.get(o2).sourceFigure.getBounds().getCenter().y;
					} catch (Throwable e) {
						// do nothing!
					}
				}
				return (y1 - y2);
			}
		});
		return Collections.unmodifiableList(list);
	}

	/**
	 * If either unit has no figure the two compare as equal; otherwise units are ordered by center
	 * y, then by center x on ties. This puts units without figures, such as those from
	 * variableToFix, in no fixed place.
	 */
	public static List<? extends AbstractUnitInfo> getAllSortedUnits(
			Set<? extends AbstractUnitInfo> info) {
		List<AbstractUnitInfo> unitInfoList = new ArrayList<AbstractUnitInfo>(info);
		Collections.sort(unitInfoList, new Comparator<AbstractUnitInfo>() {
			public int compare(AbstractUnitInfo o1, AbstractUnitInfo o2) {
				if (o1.figure == null || o2.figure == null) {
					return 0;
				}
				int
					y1 = Integer.MIN_VALUE,
					y2 = Integer.MIN_VALUE;
				if (o1.figure != null) {
					try {
						y1 = o1.figure.getBounds().getCenter().y;
					} catch (Throwable e) {
						// do nothing!
					}
				}
				if (o2.figure != null) {
					try {
						y2 = o2.figure.getBounds().getCenter().y;
					} catch (Throwable e) {
						// do nothing!
					}
				}
				if (y1 == y2) {
					try {
						y1 = o1.figure.getBounds().getCenter().x;
					} catch (Throwable e) {
						// do nothing!
					}
					try {
						y2 = o2.figure.getBounds().getCenter().x;
					} catch (Throwable e) {
						// do nothing!
					}
				}
				return (y1 - y2);
			}
		});
		return Collections.unmodifiableList(unitInfoList);
	}

	public static final void updateBendpoints(IGenericLink clonedLink, Map<String, Integer> bendpointMap) {
		String to = clonedLink.valueOf("@to");
		Integer value = bendpointMap.get(to);
		if (value == null) {
			value = new Integer(0);
		}
		int v = value.intValue();
		int bp = (v % 2 == 0 ? 1 : -1) * v * 20;
		if (bp != 0) {
			((MFElement) clonedLink).setAttribute("gr:bendpoints", "0," + bp);
		}
		v++;
		bendpointMap.put(to, new Integer(v));
	}

}
