/*
 * Precomputes, from a selection of diagram elements, everything the content-module transformation
 * needs. This covers link classification, input and output units, variables to fix, the page grid,
 * and a placement and size for the new module instance. The constructor gathers the elements and
 * all their descendants, records their non-blank ids, and collects units under their owning
 * parent. It passes the units and ids to computeCandidatedStartingUnits, which splits links into
 * incoming, internal and outgoing and yields the input and output units. Connection figures are
 * then grouped per link category, and a bounding box of the top-level elements' coordinates sets
 * the location and size. Each field is assigned once in the constructor.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.commands.TransformIntoModuleCommandHelper;
import com.cyderex.ide.ui.commands.TransformIntoModuleCouplingHelper;
import com.cyderex.ide.ui.figures.AbstractWebMLPolylineConnectionFigure;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;

public class TransformIntoContentModuleWizardInfo {
	
	public final Class<? extends IMFElement> modulePublicType;
	public final TransformIntoModuleCouplingHelper helper;
	public final Set<AbstractWebMLPolylineConnectionFigure> allIncomingModuleLinkFigs;
	public final Set<AbstractWebMLPolylineConnectionFigure> allInternalModuleLinkFigs;
	public final Set<AbstractWebMLPolylineConnectionFigure> allOutgoingModuleLinkFigs;
	public final Map<IGenericLink, TransformIntoModuleHelper.LinkFigureInfo> allIncomingModuleLinks;
	public final Map<IGenericLink, TransformIntoModuleHelper.LinkFigureInfo> allInternalModuleLinks;
	public final Map<IGenericLink, TransformIntoModuleHelper.LinkFigureInfo> allOutgoingModuleLinks;
	public final Set<TransformIntoModuleHelper.InputUnitInfo> inputUnits;
	public final Set<TransformIntoModuleHelper.OutputUnitInfo> outputUnits;
	public final Map<IUnit, Set<IVariable>> variableToFix;
	private final Set<IFigure> unitFigures;
	
	public final Point moduleInstanceUnitLocation;
	public final Point elementFiguresDim;
	
	public final MFGraphEditor graphEditor;
	public final IWebMLElement parentElement;
	
	public final Set<IMFElement> elements;
	public final IGrid grid;
	
	public TransformIntoContentModuleWizardInfo(Collection<IWebMLElement> elements, IWebMLElement parentElement, MFGraphEditor graphEditor, Class<? extends IMFElement> modulePublicType) {
		this.modulePublicType = modulePublicType;
		
		// The collection must be non-empty, because iterator().next() throws on an empty one. The
		// coupling helper gets the directory containing the root element's model file.
		String projectDir = MFPlugin.getDefault().getFile(elements.iterator().next().getRootElement()).getLocation().toFile().getParentFile().getAbsolutePath();
		
		this.helper = new TransformIntoModuleCouplingHelper(projectDir);
		// The edit part registry maps model elements to their edit parts. It is used both for link
		// analysis and for finding figures below.
		Map<?, ?> editPartReg = ((EditPartViewer)graphEditor.getAdapter(EditPartViewer.class)).getEditPartRegistry();
		
		this.graphEditor = graphEditor;
		// The elements are copied before wrapping, so later changes to the caller's collection do
		// not affect this set.
		this.elements = Collections.unmodifiableSet(new HashSet<IMFElement>(elements));
		this.parentElement = parentElement;
		
		// The grid is taken from the top-level page of the first element only.
		grid = (IGrid) WebModelHelper.getTopLevelAbstractPage((IMFElement) elements.iterator().next()).selectSingleElement("layout:Grid");
		
		variableToFix = TransformIntoModuleCommandHelper.getVariableToFix(parentElement, elements);
		
		Map<IMFElement, Set<IMFElement>> contentMap = new HashMap<IMFElement, Set<IMFElement>>();
		Map<IMFElement, Object> parentsMap = new HashMap<IMFElement, Object>();
		Set<IUnit> allUnits = new HashSet<IUnit>();
		Set<IMFElement> nodes = new HashSet<IMFElement>();
		Set<String> allNodeIds = new HashSet<String>();
		
		for (IMFElement elem: elements) {
			nodes.add(elem);
			nodes.addAll(elem.selectElements(".//*"));
		}
		
		for (IMFElement elem: nodes) {
			String elemId = elem.valueOf("@id");
			
			if (!StringUtils.isBlank(elemId)) {
				allNodeIds.add(elemId);
			}
			
			if (elem instanceof IUnit || elem instanceof IAbstractPage) {
				IMFElement parent = elem.getParentElement();
				
				// A unit inside a content-units or operation-units container is attributed to that
				// container's parent, so units sit directly under their page.
				if (parent instanceof IContentUnits || parent instanceof IOperationUnits) {
					parent = parent.getParentElement();
				}
				
				if (parent != null) {
					Set<IMFElement> children = contentMap.get(parent);
					if (children == null) {
						children = new HashSet<IMFElement>();
						contentMap.put(parent, children);
					}
					children.add(elem);
					// The first parent recorded for an element is kept; later encounters do not
					// overwrite it.
					if (!parentsMap.keySet().contains(elem)) {
						parentsMap.put(elem, parent);
					}
					if (elem instanceof IUnit) {
						allUnits.add((IUnit)elem);
					}
				}
			}
		}
		
		TransformIntoModuleHelper.CandidatedStartingUnitInfo info = TransformIntoModuleHelper.computeCandidatedStartingUnits(null, allUnits, allNodeIds, variableToFix, editPartReg, helper, false);
		
		allIncomingModuleLinks = info.allIncomingModuleLinks;
		allInternalModuleLinks = info.allInternalModuleLinks;
		allOutgoingModuleLinks = info.allOutgoingModuleLinks;
		
		inputUnits = info.inputUnits;
		outputUnits = info.outputUnits;
		
		Set<AbstractWebMLPolylineConnectionFigure> tempSet = new HashSet<AbstractWebMLPolylineConnectionFigure>();
		
		// Each link category gets its own unmodifiable set of connection figures. Links sharing a
		// figure yield one entry.
		for (TransformIntoModuleHelper.LinkFigureInfo linkFigureInfo: allIncomingModuleLinks.values()) {
			tempSet.add(linkFigureInfo.connectionFigure);
		}
		
		allIncomingModuleLinkFigs = Collections.unmodifiableSet(tempSet);
		
		tempSet = new HashSet<AbstractWebMLPolylineConnectionFigure>();
		
		for (TransformIntoModuleHelper.LinkFigureInfo linkFigureInfo: allInternalModuleLinks.values()) {
			tempSet.add(linkFigureInfo.connectionFigure);
		}
		
		allInternalModuleLinkFigs = Collections.unmodifiableSet(tempSet);
		
		tempSet = new HashSet<AbstractWebMLPolylineConnectionFigure>();
		
		for (TransformIntoModuleHelper.LinkFigureInfo linkFigureInfo: allOutgoingModuleLinks.values()) {
			tempSet.add(linkFigureInfo.connectionFigure);
		}
		
		allOutgoingModuleLinkFigs = Collections.unmodifiableSet(tempSet);
		
		unitFigures = new HashSet<IFigure>();
		
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		
		// Only the top-level selected elements with a graphical edit part and a figure count
		// toward the bounding box; descendants are ignored.
		for (IMFElement elem: elements) {
			Object obj = editPartReg.get(elem);
			
			if (obj instanceof GraphicalEditPart) {
				IFigure fig = ((GraphicalEditPart)obj).getFigure();
				
				if (fig != null) {
					unitFigures.add(fig);
					
					int x = 0;
					
					try {
						// The coordinate is parsed as a float and truncated, so "120.7" gives 120.
						// A missing or invalid value leaves 0, which still counts toward the
						// bounds.
						x = (int) Float.parseFloat(elem.valueOf("@gr:x"));
					} catch (Throwable t) {
						// missing or invalid coordinate: keep 0
					}
					
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
					
					int y = 0;
					
					try {
						y = (int) Float.parseFloat(elem.valueOf("@gr:y"));
					} catch (Throwable t) {
						// missing or invalid coordinate: keep 0
					}
					
					minY = Math.min(minY, y);
					maxY = Math.max(maxY, y);
				}
			}
		}
		
		// The location is the box centre, and the size is the box plus a 300 margin with a floor
		// of 300. For example, x values 100 and 500 with y values 50 and 250 give location
		// (300,150) and size (700,500). A single element gives size (300,300).
		moduleInstanceUnitLocation = new Point((maxX + minX) / 2, (maxY + minY) / 2);
		elementFiguresDim = new Point(Math.max(maxX - minX + 300, 300), Math.max(maxY - minY + 300, 300));
	}
	
}
