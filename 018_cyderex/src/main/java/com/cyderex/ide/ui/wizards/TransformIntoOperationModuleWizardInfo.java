/*
 * Collects wizard data for turning a selection into an operation module that starts at a unit the
 * user chooses. The constructor asks TransformIntoModuleHelper for candidate starting units and
 * for the incoming, internal and outgoing links, with the links each candidate would lose. It
 * builds a tree for choosing a unit: the root token lists the candidates, and each parent lists
 * its unit and operation-group children. It flags link parameters, beyond outgoing transport
 * links, that copy passing parameters. Lost links are keyed per candidate by connection figure or
 * landmark point. getImage and getLostLinks read these keys per unit, and disposeImages frees
 * every cached preview.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnits;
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
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class TransformIntoOperationModuleWizardInfo {
	public final Class<? extends IMFElement> modulePublicType; 
	
	public final TransformIntoModuleCouplingHelper helper;
	
	/**
	 * Is the candidatedUnits set itself, used as an identity token for the tree's top. The set is
	 * refilled later, and the tree provider reads it live.
	 */
	public final Object root;
	public final ITreeContentProvider contentProvider;
	/**
	 * Each candidate unit maps to the links lost if it starts the module. Only IUnit keys are kept
	 * from the helper's result.
	 */
	public final Map<IUnit, Set<IGenericLink>> candidatedUnitMap;
	
	public final Set<AbstractWebMLPolylineConnectionFigure> allIncomingModuleLinkFigs;
	public final Set<AbstractWebMLPolylineConnectionFigure> allInternalModuleLinkFigs;
	public final Set<AbstractWebMLPolylineConnectionFigure> allOutgoingModuleLinkFigs;
	
	public final Map<IGenericLink, LinkFigureInfo> allIncomingModuleLinks; 
	public final Map<IGenericLink, LinkFigureInfo> allInternalModuleLinks;
	public final Map<IGenericLink, LinkFigureInfo> allOutgoingModuleLinks;
	
	public final Map<IGenericLink, Collection<ILinkParameter>> linkParameters_warning;
	
	/**
	 * Runs from candidatedUnit up through its ancestors to just below the root token; it is empty
	 * when candidatedUnit is null.
	 */
	public final List<IMFElement> initialSelectionPath;
	/**
	 * The last candidate, in map iteration order, whose lost-link set is empty, or null when every
	 * candidate loses links.
	 */
	public final IUnit candidatedUnit;
	
	//Set<IFigure> := Set<IMFElement>
	private final Set<IFigure> unitFigures;
	
	//Map<Object, Link> == Map<(Point | AbstractWebMLPolylineConnectionFigure), Link> 
	// 1) link from an externalUnit to an internalUnit: key used is the point of the
	//    starting unit landmark flag, ie. an instance of "Point".
	// 2) link from an internalUnit to an externalUnit: key used is the line passing
	//    by the points of the blocked link, ie. an instance of "AbstractWebMLPolylineConnectionFigure"
	private final Map<IUnit, Map<Object, IGenericLink>> lostFiguresMap;
	
	/**
	 * One cached preview per unit, filled by getImage; entries are never removed.
	 */
	private final Map<IUnit, Image> previewImagesMap = new HashMap<IUnit, Image>();
	
	public final Point moduleInstanceUnitLocation;
	public final Point elementFiguresDim;
	
	public final MFGraphEditor graphEditor;
	public final Set<IMFElement> elements;
	
	/**
	 * namedElements must not be empty, and the editor must adapt to an EditPartViewer.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public TransformIntoOperationModuleWizardInfo(Collection<IWebMLElement> namedElements, MFGraphEditor graphEditor, Class<? extends IMFElement> modulePublicType) {
		this.modulePublicType = modulePublicType;
		
		IFile firstFile = MFPlugin.getDefault().getFile(namedElements.iterator().next().getRootElement());
		String projectDir = firstFile.getLocation().toFile().getParentFile().getAbsolutePath();
		this.helper = new TransformIntoModuleCouplingHelper(projectDir);
		Map<?, ?> editPartReg = ((EditPartViewer) graphEditor.getAdapter(EditPartViewer.class)).getEditPartRegistry();
		
		this.graphEditor = graphEditor;
		this.elements = Collections.unmodifiableSet(new HashSet<IMFElement>(namedElements));

		final Map<IMFElement, Set<IMFElement>> contentMap = new HashMap<IMFElement, Set<IMFElement>>();
		final Set<IUnit> candidatedUnits = new HashSet<IUnit>();
		this.root = candidatedUnits;
		
		final Map<IMFElement, Object> parentsMap = new HashMap<IMFElement, Object>();
		
		Set<IUnit> allUnits = new HashSet<IUnit>();

		Set<IMFElement> nodes = new HashSet<IMFElement>();
		Set<String> allNodeIds = new HashSet<String>();
		for (IMFElement elem : namedElements) {
			// Selected elements get the root token as their parent; the put further down does not
			// overwrite it.
			parentsMap.put(elem, root);
			nodes.add(elem);
			nodes.addAll(elem.selectElements(".//*"));
		}
		for (IMFElement elem : nodes) {
			// COMPUTING ALL IDs INSERTED INTO THE MODULE INSTANCE
			String elemId = elem.valueOf("@id");
			if (StringUtils.isBlank(elemId) == false)
				allNodeIds.add(elemId);
			
			// Pages are not considered here; only units and operation groups become tree nodes.
			if (elem instanceof IUnit || elem instanceof IOperationGroup) {
				// COMPUTING ALL ANCESTORS FOR EACH ELEMENT
				IMFElement parent = elem.getParentElement();
				// Sanitize parent element
				if (parent instanceof IContentUnits || parent instanceof IOperationUnits)
					parent = parent.getParentElement();
				
				if (parent != null) {
					// contentMap lists each parent's unit and operation-group children; these are
					// the tree's lower levels.
					Set<IMFElement> children = contentMap.get(parent);
					if (children == null) {
						children = new HashSet<IMFElement>();
						contentMap.put(parent, children);
					}
					children.add(elem);
					
					if (parentsMap.keySet().contains(elem) == false) {
						parentsMap.put(elem, parent);
					}
					
					if (elem instanceof IUnit)
						allUnits.add((IUnit)elem);
				}
			}
		}
		// Called with the named elements and the flag true, and the returned candidates fill
		// candidatedUnitMap.
		CandidatedStartingUnitInfo info = TransformIntoModuleHelper.computeCandidatedStartingUnits(namedElements, allUnits, allNodeIds, new HashMap<>(), editPartReg, helper, true);
		
		candidatedUnitMap = new HashMap<IUnit, Set<IGenericLink>>();
		for (Entry<IWebMLElement, Set<IGenericLink>> entry : info.candidatedStartingUnits.entrySet()) {
			if (entry.getKey() instanceof IUnit)
				candidatedUnitMap.put((IUnit) entry.getKey(), entry.getValue());
		}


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

		//ready for warning about a maybe wrong setting of LinkParameter
		Map<IGenericLink, Collection<ILinkParameter>> linkParameters_warning_temp = new HashMap<IGenericLink, Collection<ILinkParameter>>(); 

		Set<IGenericLink> tempSet_result = new HashSet<>();
		// Transport links are searched beyond their target. Other outgoing links are only counted,
		// to decide whether any warning is kept.
		for (IGenericLink link : this.allOutgoingModuleLinks.keySet()) {
			if (TransformIntoModuleHelper.isTransportLink(link)) {
				IWebMLElement tgElem = link.getTargetElement();
				//going deep ...
				if (tgElem != null) {
					//make a set of passing link parameter ids
					Set<String> linkParamIdSet = new HashSet<>();
					
					// Only ids of parameters with @passing="true" are collected.
					for (ILinkParameter linkParameter : link.getLinkParameterList()) {
						if ("true".equals(linkParameter.valueOf("@passing"))) {
							linkParamIdSet.add(linkParameter.valueOf("@id"));
						}
					}
					
					// Finds parameters below the target whose @sourceLinkParameter is non-empty
					// and names one of the passing ids, grouped under the link that owns each one.
					for (IMFElement elem : tgElem.selectElements(".//LinkParameter[string(@sourceLinkParameter) != '']")) {
						ILinkParameter linkParameter = (ILinkParameter) elem;
						String idRef = linkParameter.valueOf("@sourceLinkParameter");
						if (linkParamIdSet.contains(idRef)) {
							// The cast requires every matched parameter to sit directly under a
							// link.
							IGenericLink parentLink = (IGenericLink) linkParameter.getParentElement();
							//then, collect this link parameter under its parent link
							Collection<ILinkParameter> set = linkParameters_warning_temp.get(parentLink);
							if (set == null) {
								set = new HashSet<>();
								linkParameters_warning_temp.put(parentLink, set);
							}
							set.add(linkParameter);
						}
					}
				}
			} else {
				tempSet_result.add(link);
			}
		}


		//clear the whole warning collection if there is at most one 'real' external link
		if (tempSet_result.size() <= 1) {
			linkParameters_warning_temp.clear();
		}
		this.linkParameters_warning = Collections.unmodifiableMap(linkParameters_warning_temp);

		// Done in place so the root token stays the same object that the provider compares
		// against.
		candidatedUnits.clear();
		candidatedUnits.addAll(candidatedUnitMap.keySet());
		
		this.contentProvider = new ITreeContentProvider() {
			@Override
			public Object[] getChildren(Object parentElement) {
				// The root yields the candidate units; any other element yields its contentMap
				// children, or null for a leaf. Each call returns a new array.
				if (parentElement == root) { 
					return new ArrayList<IUnit>(candidatedUnits).toArray(new IMFElement[0]);
				}
				Set<IMFElement> children = contentMap.get(parentElement);
				if (children == null)
					return null;
				return new ArrayList<IMFElement>(children).toArray(new IMFElement[0]);
			}

			@Override
			public Object getParent(Object element) {
				// Returns the root token for selected elements and the found parent for others;
				// elements never seen return null.
				return parentsMap.get(element);
			}

			@Override
			public boolean hasChildren(Object element) {
				// A null or empty child array both mean a leaf.
				Object[] children = getChildren(element); 
				if (children != null && children.length > 0)
					return true;
				return false;
			}

			@Override
			public Object[] getElements(Object inputElement) {
				return getChildren(inputElement);
			}

			@Override
			public void dispose() { }

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }
			
		};
		
		IUnit temp = null;
		this.lostFiguresMap = new HashMap<IUnit, Map<Object, IGenericLink>>();
		for (IUnit unit : candidatedUnitMap.keySet()) {
			Set<IGenericLink> lostLinks = candidatedUnitMap.get(unit);
			
			// A candidate that loses no links gets no key map and becomes the default choice.
			if (lostLinks.isEmpty()) {
				temp = unit;
			} else {
				for (IGenericLink link : lostLinks) {
					// The target is resolved through the candidate unit rather than a stored root
					// element.
					IMFElement targetUnit = unit.getElementById(link.valueOf("@to"));
					Object editPart = editPartReg.get(link);
					Object targetUnitObj = (targetUnit != null ? editPartReg.get(targetUnit) : null ); 
					
					Object key = null;
					
					// The link's figure is preferred; the target's landmark point is used only
					// when the link has no graphical edit part. A link with no key is dropped.
					if (editPart instanceof GraphicalEditPart) {
						IFigure fig = ((GraphicalEditPart)editPart).getFigure();
						if (fig instanceof AbstractWebMLPolylineConnectionFigure) {
							key = fig;
						}
					} else if (targetUnitObj instanceof GraphicalEditPart) {
						IFigure fig = ((GraphicalEditPart)targetUnitObj).getFigure();
						if (fig instanceof AbstractUnitFigure) {
							AbstractUnitFigure unitFigure = (AbstractUnitFigure) fig;
							key = unitFigure.getLandmarkSignPoint();
						}
					}
					
					if (key != null) {
						Map<Object, IGenericLink> map = lostFiguresMap.get(unit);
						if (map == null) {
							map = new HashMap<Object, IGenericLink>();
							lostFiguresMap.put(unit, map);
						}
						map.put(key, link);
					}
				}
			}
		}
		this.candidatedUnit = temp;
		
		
		this.initialSelectionPath = new ArrayList<IMFElement>();
		
		IMFElement currentNode  = this.candidatedUnit;
		// The loop stops at the root token, which is a Set and not an IMFElement, or at an element
		// with no recorded parent.
		while(currentNode != null) {
			this.initialSelectionPath.add(currentNode);
			//get parent of currentNode
			Object parentObj = parentsMap.get(currentNode);
			
			currentNode = ( (parentObj instanceof IMFElement) ? (IMFElement) parentObj : null );
		}
		
		this.unitFigures = new HashSet<IFigure>();
		
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		
		// Only top-level selected elements with a graphical edit part count. A missing or
		// unparsable coordinate is 0, and fractions are truncated.
		for (IMFElement elem : namedElements) {
			Object editPart = editPartReg.get(elem);
			if (editPart instanceof GraphicalEditPart) {
				IFigure fig = ((GraphicalEditPart)editPart).getFigure();
				if (fig != null) {
					unitFigures.add(fig);
					
					
					{
						int x = 0;
						try {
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
		
		// Example: x values 100 and 400 with y values 50 and 250 give (250,150).
		this.moduleInstanceUnitLocation = new Point((maxX + minX)/2, (maxY + minY)/2);
		
		// A 300 margin is added with a floor of 300. For example, the x range 100–400 gives a
		// width of 600.
		this.elementFiguresDim = new Point( Math.max(maxX - minX + 300, 300), Math.max(maxY - minY + 300, 300));
	}
	
	/**
	 * Returns null for a null unit. Otherwise it builds the preview at the first requested size
	 * and caches it by unit, passing null keys when the unit has no lost-link map.
	 */
	public Image getImage(IUnit unit, int imgWidth, int imgHeight) {
		if (unit == null)
			return null;
		
		Image img = previewImagesMap.get(unit);
		if (img == null) {
			img = TransformIntoModuleHelper.createPreviewImage(graphEditor, unitFigures, lostFiguresMap.get(unit),
					allIncomingModuleLinkFigs, allInternalModuleLinkFigs, allOutgoingModuleLinkFigs, imgWidth, imgHeight);
			previewImagesMap.put(unit, img);
		}
		return img;
	}
	
	/**
	 * The map keeps its disposed entries; the caller must call this once it is done with the
	 * previews.
	 */
	public void disposeImages() {
		for (Image img : previewImagesMap.values()) {
			if (img != null && img.isDisposed() == false)
				img.dispose();
		}
	}
	
	/**
	 * Returns a new set, which is empty for a null unit or a unit with no keyed lost links.
	 */
	public Set<IGenericLink> getLostLinks(IUnit startingUnit) {
		Set<IGenericLink> lostLinks = new HashSet<IGenericLink>();
		
		if (startingUnit != null) {
			Map<Object, IGenericLink> map = lostFiguresMap.get(startingUnit);
			if (map != null)
				lostLinks.addAll(map.values());
		}
		
		return lostLinks;
	}
	
}
