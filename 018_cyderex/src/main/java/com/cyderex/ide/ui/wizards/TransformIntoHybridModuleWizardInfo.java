/*
 * Gathers, in one constructor pass, what a wizard needs to turn selected diagram elements into a
 * module instance. It collects the ids of every selected node and its descendants, and the
 * landmark ids that the enclosing parent lists. It takes the incoming, internal and outgoing links
 * as TransformIntoModuleHelper classifies them, and it measures the coordinate range of the
 * selected figures. Incoming and outgoing links are keyed by a connection figure or a landmark
 * point so the preview can mark them. getImage builds that preview on its first call and caches it
 * until disposeImages frees it, and getLostLinks returns the links that received a key.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.commands.TransformIntoModuleCouplingHelper;
import com.cyderex.ide.ui.figures.AbstractUnitFigure;
import com.cyderex.ide.ui.figures.AbstractWebMLPolylineConnectionFigure;
import com.cyderex.ide.ui.wizards.TransformIntoModuleHelper.CandidatedStartingUnitInfo;
import com.cyderex.ide.ui.wizards.TransformIntoModuleHelper.LinkFigureInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Image;

public class TransformIntoHybridModuleWizardInfo {
	
	public final Class<? extends IMFElement> modulePublicType;
	
	/**
	 * Built from the folder holding the model file of the first element, and handed to
	 * computeCandidatedStartingUnits.
	 */
	public final TransformIntoModuleCouplingHelper helper;
	
	
	/**
	 * Connection figures drawn from the LinkFigureInfo values of the three link maps below,
	 * wrapped unmodifiable and passed to createPreviewImage.
	 */
	public final Set<AbstractWebMLPolylineConnectionFigure> allIncomingModuleLinkFigs;
	public final Set<AbstractWebMLPolylineConnectionFigure> allInternalModuleLinkFigs;
	public final Set<AbstractWebMLPolylineConnectionFigure> allOutgoingModuleLinkFigs;
	
	/**
	 * Stored as returned by computeCandidatedStartingUnits, without an unmodifiable wrapper.
	 */
	public final Map<IGenericLink, LinkFigureInfo> allIncomingModuleLinks; 
	public final Map<IGenericLink, LinkFigureInfo> allInternalModuleLinks;
	public final Map<IGenericLink, LinkFigureInfo> allOutgoingModuleLinks;
	
	//Set<IFigure> := Set<IMFElement>
	private final Set<IFigure> unitFigures;
	
	//Map<Object, Link> == Map<(Point | AbstractWebMLPolylineConnectionFigure), Link>
	//2 cases:
	// 1) link from an externalUnit to an internalUnit: key used is the point of the
	//    starting unit landmark flag, ie. an instance of "Point".
	// 2) link from an internalUnit to an externalUnit: key used is the line passing
	//    by the points of the blocked link, ie. an instance of "AbstractWebMLPolylineConnectionFigure"
	private final Map<Object, IGenericLink> lostFiguresMap;
	
	/**
	 * Created by the first getImage call and reused by every later one.
	 */
	private Image previewImage;
	
	/**
	 * Midpoint of the gr:x and gr:y ranges of the selected elements that have a graphical edit
	 * part.
	 */
	public final Point moduleInstanceUnitLocation;
	public final Point elementFiguresDim;
	
	public final MFGraphEditor graphEditor;
	public final Set<IMFElement> elements;
	
	private final IMFRootElement rootElement;
	
	public final List<String> oldLandmarks;
	
	/**
	 * namedElements must not be empty, since iterator().next() is called on it, and the editor
	 * must adapt to an EditPartViewer.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public TransformIntoHybridModuleWizardInfo(Collection<IWebMLElement> namedElements, MFGraphEditor graphEditor, Class<? extends IMFElement> modulePublicType) {
		
		this.modulePublicType = modulePublicType;
		
		IFile firstFile = MFPlugin.getDefault().getFile(namedElements.iterator().next().getRootElement());
		String projectDir = firstFile.getLocation().toFile().getParentFile().getAbsolutePath();
		this.helper = new TransformIntoModuleCouplingHelper(projectDir);
		Map<?, ?> editPartReg = ((EditPartViewer) graphEditor.getAdapter(EditPartViewer.class)).getEditPartRegistry();
		
		this.graphEditor = graphEditor;
		this.elements = Collections.unmodifiableSet(new HashSet<IMFElement>(namedElements));

		// Only this root resolves the @to targets of lost links, so every selected element is
		// expected to share it.
		this.rootElement = namedElements.iterator().next().getRootElement();
		
		Set<IWebMLElement> allUnits = new HashSet<IWebMLElement>();

		Set<IMFElement> nodes = new HashSet<IMFElement>();
		Set<String> allNodeIds = new HashSet<String>();
		for (IMFElement elem : namedElements) {
			nodes.add(elem);
			// Adds every descendant; the set drops duplicates when one selected element is nested
			// inside another.
			nodes.addAll(elem.selectElements(".//*"));
		}
		
		IMFElement commonParent = null;
		
		Set<String> landmarkIds = new HashSet<String>();
		
		for (IMFElement elem : nodes) {
			// COMPUTING ALL IDs INSERTED INTO THE MODULE INSTANCE
			String elemId = elem.valueOf("@id");
			// Elements with a blank id are not recorded, even when they are flagged as landmarks.
			if (StringUtils.isBlank(elemId) == false) {
				allNodeIds.add(elemId);
				//Compute the old landmarks list
				if ("true".equals(elem.valueOf("@landmark"))) {
					landmarkIds.add(elemId);
				}
			}
			
			// Container parents of type IContentUnits or IOperationUnits are skipped, so the
			// parent is the element holding the container.
			if (elem instanceof IUnit || elem instanceof IOperationGroup || elem instanceof IPage) {
				// COMPUTING ALL ANCESTORS FOR EACH ELEMENT
				IMFElement parent = elem.getParentElement();
				// Sanitize parent element
				if (parent instanceof IContentUnits || parent instanceof IOperationUnits)
					parent = parent.getParentElement();
				
				if (parent != null) {
					// A parent outside the selection is taken as the common parent. A second,
					// different outside parent prints a stack trace, processing continues, and the
					// last parent seen wins.
					if (nodes.contains(parent) == false) {
						if (commonParent != null && commonParent != parent) {
							new Exception("Invalid parent").printStackTrace();
						}
						commonParent = parent;
					}
					
					// Only units and pages with a parent are checked for links; operation groups
					// only help find the common parent.
					if (elem instanceof IUnit || elem instanceof IPage)
						allUnits.add((IWebMLElement) elem);
				}
			}
		}
		//Compute the old landmarks list
		List<String> oldLandmarksIdsTemp = new ArrayList<String>();
		if (commonParent != null) {
			String oldLandmarks = commonParent.valueOf("@landmarks");
			// Example: @landmarks "a b c" with landmark ids {c, a} in the selection gives [a, c].
			for (String lId : StringUtils.split(oldLandmarks)) {
				if (landmarkIds.contains(lId))
					oldLandmarksIdsTemp.add(lId);
			}
		}
		this.oldLandmarks = Collections.unmodifiableList(oldLandmarksIdsTemp);
		
		// Called with no named elements and the flag false, so no starting-unit choice is made
		// here.
		CandidatedStartingUnitInfo info = TransformIntoModuleHelper.computeCandidatedStartingUnits(null, allUnits, allNodeIds, new HashMap<>(), editPartReg, helper, false);
		this.allIncomingModuleLinks = info.allIncomingModuleLinks;
		this.allInternalModuleLinks = info.allInternalModuleLinks;
		this.allOutgoingModuleLinks = info.allOutgoingModuleLinks;
		
		//Preparing allIncomingModuleLinkFigs
		Set<AbstractWebMLPolylineConnectionFigure> tempSet = new HashSet<AbstractWebMLPolylineConnectionFigure>();
		for(LinkFigureInfo linkFigureInfo : this.allIncomingModuleLinks.values()) {
			tempSet.add(linkFigureInfo.connectionFigure);
		}
		this.allIncomingModuleLinkFigs = Collections.unmodifiableSet(tempSet);

		//Preparing allInternalModuleLinkFigs 
		tempSet = new HashSet<AbstractWebMLPolylineConnectionFigure>();
		for(LinkFigureInfo linkFigureInfo : this.allInternalModuleLinks.values()) {
			tempSet.add(linkFigureInfo.connectionFigure);
		}
		this.allInternalModuleLinkFigs = Collections.unmodifiableSet(tempSet);

		//Preparing allOutgoingModuleLinkFigs
		tempSet = new HashSet<AbstractWebMLPolylineConnectionFigure>();
		for(LinkFigureInfo linkFigureInfo : this.allOutgoingModuleLinks.values()) {
			tempSet.add(linkFigureInfo.connectionFigure);
		}
		this.allOutgoingModuleLinkFigs = Collections.unmodifiableSet(tempSet);
		
		this.lostFiguresMap = new HashMap<Object, IGenericLink>();
		
		// Only links that cross the selection boundary can be lost; internal links are left out.
		Set<IGenericLink> lostLinks = new HashSet<IGenericLink>();
		lostLinks.addAll(allIncomingModuleLinks.keySet());
		lostLinks.addAll(allOutgoingModuleLinks.keySet());
		
		
		for (IGenericLink link : lostLinks) {
			IMFElement targetUnit = rootElement.getElementById(link.valueOf("@to"));
			Object editPart = editPartReg.get(link);
			Object targetUnitObj = (targetUnit != null ? editPartReg.get(targetUnit) : null ); 
			
			Object key = null;

				// The link's own connection figure is the preferred key. The target's landmark
				// point is tried only when the link has no graphical edit part, so a non-polyline
				// link figure gives no key.
				if (editPart instanceof GraphicalEditPart) {
					IFigure fig = ((GraphicalEditPart)editPart).getFigure();
					if (fig instanceof AbstractWebMLPolylineConnectionFigure)
						key = fig;
				} else if (targetUnitObj instanceof GraphicalEditPart) {
					IFigure fig = ((GraphicalEditPart)targetUnitObj).getFigure();
					if (fig instanceof AbstractUnitFigure) {
						AbstractUnitFigure unitFigure = (AbstractUnitFigure) fig;
						key = unitFigure.getLandmarkSignPoint();
					}
				}
			
			// A link without a key is left out of getLostLinks. Links with equal keys, such as two
			// points on the same target figure, overwrite each other.
			if (key != null) {
				 this.lostFiguresMap.put(key, link);
			}
		}
		
		this.unitFigures = new HashSet<IFigure>();
		
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		
		// Only the top-level selected elements count toward the bounds, not their descendants.
		for (IMFElement elem : namedElements) {
			Object editPart = editPartReg.get(elem);
			if (editPart instanceof GraphicalEditPart) {
				IFigure fig = ((GraphicalEditPart)editPart).getFigure();
				if (fig != null) {
					unitFigures.add(fig);
					
					
					{
						int x = 0;
						try {
							// A missing or unparsable value counts as 0 and still widens the
							// range; fractions are truncated, so "12.7" gives 12.
							x = (int) Float.parseFloat(elem.valueOf("@gr:x"));
						} catch (Throwable th) { }
						minX = Math.min(minX, x);
						maxX = Math.max(maxX, x);
					}
					
					{
						int y = 0;
						try {
							y = (int) Float.parseFloat(elem.valueOf("@gr:y"));
						} catch (Throwable th) { }
						minY = Math.min(minY, y);
						maxY = Math.max(maxY, y);
					}
				}
			}
		}
		// Example: x values 100 and 400 with y values 50 and 250 give a location of (250,150) and
		// a size of (600,500). With no figures found, the sums are -1 and the location is (0,0).
		this.moduleInstanceUnitLocation = new Point((maxX + minX)/2, (maxY + minY)/2);
		
		// A 300 margin is added, and 300 is the floor. With no figures, maxX - minX wraps to 1,
		// which gives (301,301).
		this.elementFiguresDim = new Point( Math.max(maxX - minX + 300, 300), Math.max(maxY - minY + 300, 300));
	}
	
	/**
	 * The width and height matter only on the first call; later calls return the cached image
	 * whatever size is requested.
	 */
	public Image getImage( int imgWidth, int imgHeight) {
		if (this.previewImage == null) {
			
			this.previewImage = TransformIntoModuleHelper.createPreviewImage(graphEditor, unitFigures, lostFiguresMap,
					allIncomingModuleLinkFigs, allInternalModuleLinkFigs, allOutgoingModuleLinkFigs, imgWidth, imgHeight);
		}
		
		return this.previewImage;
	}
	
	/**
	 * The caller must call this to release the native image; the field keeps its reference.
	 */
	public void disposeImages() {
		if (this.previewImage != null && this.previewImage.isDisposed() == false)
			this.previewImage.dispose();
	}
	
	public Set<IGenericLink> getLostLinks() {
		// Returns a fresh copy holding only the links that received a figure or point key.
		return new HashSet<IGenericLink>(this.lostFiguresMap.values());
	}
}
