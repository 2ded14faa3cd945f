/*
 * Builds, once at construction, indexes of parameter couplings between WebML model elements, so
 * model documentation can list what data flows into and out of each element. The constructor
 * collects links, variables and units from the given models and turns their link parameters,
 * variable bindings and unit parameter sets into WebMLDocCoupling objects through register.
 * register drops duplicates and files each new coupling under the element on its source side and
 * the element on its target side. getCouplings and getUnitParameter only read the resulting maps,
 * and TransformIntoModuleCouplingHelper supplies every parameter-set lookup.
 */
package com.cyderex.ide.ui.jobs.modeldoc;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.ide.core.modeldoc.WebMLDocCoupling;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.commands.TransformIntoModuleCouplingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public final class WebMLDocCouplingHelper {
	
	/**
	 * Couplings keyed by the element their source side refers to; getCouplings reads this map when
	 * inputFlag is false.
	 */
	private final Map<IWebMLElement, Set<WebMLDocCoupling>> sourceParams = new HashMap<IWebMLElement, Set<WebMLDocCoupling>>();
	
	/**
	 * Couplings keyed by the element their target side refers to; getCouplings reads this map when
	 * inputFlag is true.
	 */
	private final Map<IWebMLElement, Set<WebMLDocCoupling>> targetParams = new HashMap<IWebMLElement, Set<WebMLDocCoupling>>();
	
	/**
	 * Outgoing parameters of content units only, filled during the unit pass of init and searched
	 * by getUnitParameter.
	 */
	private final Map<IUnit, Set<WebMLDocCoupling.UnitParameter>> outgoingParams = new HashMap<IUnit, Set<WebMLDocCoupling.UnitParameter>>();

	public WebMLDocCouplingHelper(
			String projectDir, 
			IWebProject webProject, 
			List<IMFElement> models, 
			IProgressMonitor modelDocContextCreationMonitor) {
		init(projectDir, webProject, models, modelDocContextCreationMonitor);
	}
	
	private void init( 
			String projectDir, 
			IWebProject webProject, 
			List<IMFElement> models, 
			IProgressMonitor modelDocContextCreationMonitor) {
		TransformIntoModuleCouplingHelper couplingHelper = new TransformIntoModuleCouplingHelper(projectDir);
		String modelId = webProject.getModelId(); 
		IMFIdProvider idProvider = webProject.getIdProvider();
		Set<IMFElement> links = new HashSet<IMFElement>();
		Set<IMFElement> units = new HashSet<IMFElement>();
		Set<IMFElement> vars = new HashSet<IMFElement>();
		// A model is kept itself when it is a link, unit or variable, and its matching descendants
		// are added too; the sets drop an element reached both ways.
		for (IMFElement model: models) {
			if (model instanceof IGenericLink)
				links.add(model);
			if (model instanceof IUnit)
				units.add(model);
			if (model instanceof IVariable)
				vars.add(model);
			links.addAll(model.selectElements(".//*[self::Link or self::OKLink or self::KOLink]"));
			units.addAll(model.selectElements(".//*[self::ContentUnits or self::OperationUnits]/*"));
			vars.addAll(model.selectElements(".//Variable"));
		}

		// Each loop below reports one step per collected element, including elements it skips. For
		// example, 3 links, 2 variables and 4 units give 3 + 2 + 4 + 1 = 10 steps.
		int steps = links.size() + vars.size() + units.size() + 1;
		modelDocContextCreationMonitor.beginTask(WebMLDocCouplingHelper.class.getSimpleName() + " Creation", steps);
		Set<WebMLDocCoupling> couplings = new HashSet<WebMLDocCoupling>();
		for (IMFElement node : links) {
			if (node instanceof IGenericLink) {
				IGenericLink link = (IGenericLink)node;
				// The link's parent is its source; links missing either end produce no couplings.
				IWebMLElement source = (IWebMLElement)link.getParentElement();
				IWebMLElement target = link.getTargetElement();
				if (source == null || target == null)
					continue;
				Set<ILinkParameter> linkParameters = new HashSet<ILinkParameter>();
				// Only the exact value "true" enables automatic coupling, whose parameters the
				// helper expands; otherwise the link's explicit parameter list is used.
				boolean automaticCoupling = "true".equals(link.valueOf("@automaticCoupling"));
				if(automaticCoupling){
					linkParameters.addAll(couplingHelper.getExpandedLinkParameters(link.valueOf("@id"), link, modelId, idProvider));
				} else {
					linkParameters.addAll(link.getLinkParameterList());
				}
				if (linkParameters.isEmpty()) 
					continue;
				for (ILinkParameter linkParam : linkParameters) {
					// A parameter is dropped unless both its target and its source resolve.
					WebMLDocCoupling.TargetParam targetParam = createTargetParam(linkParam, link, couplingHelper);
					if (targetParam == null) 
						continue;
					// createSourceParam fills this list with every link it walks back through,
					// inserting each at the front, so the list runs from the first link in the
					// chain to this one.
					List<IGenericLink> navigatedLinks = new ArrayList<IGenericLink>();
					// A fresh visited set per parameter keeps chains from separate parameters
					// independent.
					WebMLDocCoupling.SourceParam sourceParam = createSourceParam(linkParam, link, navigatedLinks, new HashSet<ILinkParameter>(), couplingHelper);
					if (sourceParam == null)
						continue;
					register(sourceParam, targetParam, navigatedLinks, couplings);
				}
			}
			modelDocContextCreationMonitor.worked(1);
		}

		for (IMFElement elem : vars) {
			if (elem instanceof IVariable) {
				IVariable var = (IVariable) elem;
				String unitId = var.valueOf("@unitId");
				String parameterName = var.valueOf("@parameter");
				// A variable is coupled only when both attributes are set and the id resolves to a
				// unit whose output set has a parameter of that name; such couplings carry no
				// navigated links.
				if (!StringUtils.isEmpty(unitId) && !StringUtils.isEmpty(parameterName)) {
					IMFElement unitElem = var.getElementById(unitId);
					if (unitElem instanceof IUnit) {
						IUnit source = (IUnit) unitElem;
						TransformIntoModuleCouplingHelper.ParameterSet sourceParameterSet = couplingHelper.getParameterSet(source, false);
						TransformIntoModuleCouplingHelper.Param param = ((sourceParameterSet == null) || StringUtils.isEmpty(parameterName)) ? null : sourceParameterSet.getParamByName(parameterName);
						if (param != null) {
							WebMLDocCoupling.SourceParam sourceParam = new WebMLDocCoupling.SourceParam(createUnitParameter(param), webProject);
							WebMLDocCoupling.TargetParam targetParam = new WebMLDocCoupling.TargetParam(var);
							register(sourceParam, targetParam, null, couplings);
						}
					}
				}
			}
			modelDocContextCreationMonitor.worked(1);
		}

		for (IMFElement elem : units) {
			if (elem instanceof IUnit) {
				IUnit unit = (IUnit) elem;
				// Outgoing parameters
				TransformIntoModuleCouplingHelper.ParameterSet sourceParameterSet = couplingHelper.getParameterSet(unit, false);
				if (sourceParameterSet != null) {
					Set<WebMLDocCoupling.UnitParameter> outgoingSet = new HashSet<WebMLDocCoupling.UnitParameter>();
					for (TransformIntoModuleCouplingHelper.Param param : sourceParameterSet.getParams()) {
						WebMLDocCoupling.UnitParameter unitParam = createUnitParameter(param);
						WebMLDocCoupling.SourceParam sourceParam = new WebMLDocCoupling.SourceParam(unitParam, webProject);
						// A source-only coupling is registered for every outgoing parameter, so a
						// unit's outputs are listed even when no link uses them.
						register(sourceParam, null, null, couplings);
						outgoingSet.add(unitParam);
					}
					// The map outgoingParams has only Content Units
					if(elem instanceof IContentUnit)
						outgoingParams.put(unit, outgoingSet);
				}
				
				// Incoming parameters
				TransformIntoModuleCouplingHelper.ParameterSet targetParameterSet = couplingHelper.getParameterSet(unit, true);
				// Likewise, each input parameter gets a target-only coupling, so a unit's inputs
				// are listed even when nothing feeds them.
				if (targetParameterSet != null)
					for (TransformIntoModuleCouplingHelper.Param param : targetParameterSet.getParams()) {
						WebMLDocCoupling.UnitParameter unitParam = createUnitParameter(param);
						WebMLDocCoupling.TargetParam targetParam = new WebMLDocCoupling.TargetParam(unitParam, webProject);
						register(null, targetParam, null, couplings);
					}
			}
			modelDocContextCreationMonitor.worked(1);
		}
	}
	
	private void register(WebMLDocCoupling.SourceParam sourceParam, WebMLDocCoupling.TargetParam targetParam, List<IGenericLink> navigatedLinks, Set<WebMLDocCoupling> couplings) {
		// A null link list becomes an empty list, so stored couplings always hold a list.
		WebMLDocCoupling webMLDocCoupling = new WebMLDocCoupling(sourceParam, targetParam, (navigatedLinks != null) ? navigatedLinks : new ArrayList<IGenericLink>());
		// Duplicates are detected through WebMLDocCoupling's equality; the first coupling
		// registered is the one kept and indexed.
		if (couplings.contains(webMLDocCoupling))
			return;		
		couplings.add(webMLDocCoupling);
		// A side that is absent or refers to no element leaves the coupling out of that side's
		// map, though it still counts as registered.
		IWebMLElement elem = (sourceParam != null) ? sourceParam.getReferredElement() : null;
		if (elem != null) {
			Set<WebMLDocCoupling> set = sourceParams.get(elem);
			if (set == null) {
				set = new HashSet<WebMLDocCoupling>();
				sourceParams.put(elem, set);
			}
			set.add(webMLDocCoupling);
		}
		elem = (targetParam != null) ? targetParam.getReferredElement() : null;
		if (elem != null) {
			Set<WebMLDocCoupling> set = targetParams.get(elem);
			if (set == null) {
				set = new HashSet<WebMLDocCoupling>();
				targetParams.put(elem, set);
			}
			set.add(webMLDocCoupling);
		}
	}

	public final Set<WebMLDocCoupling> getCouplings(IWebMLElement element, boolean inputFlag) {
		// inputFlag true selects couplings where the element is the target, that is its incoming
		// data.
		Map<IWebMLElement, Set<WebMLDocCoupling>> map = inputFlag ? targetParams : sourceParams;
		Set<WebMLDocCoupling> set = map.get(element);
		if (set == null)
			return Collections.emptySet();
		// Unknown elements get an empty set; known ones get a read-only view of the stored set.
		return Collections.unmodifiableSet(set);
	}
	
	public final WebMLDocCoupling.UnitParameter getUnitParameter(IUnit unit, String parameterName) {
		// Returns null for a blank name, a null unit, a unit that is not a content unit, or a name
		// not found by the linear search.
		if(StringUtils.isBlank(parameterName) || unit == null)
			return null;
		
		Set<WebMLDocCoupling.UnitParameter> set = outgoingParams.get(unit);
		if (set == null || set.isEmpty())
			return null;
		for (WebMLDocCoupling.UnitParameter unitParameter : set) {
			if(parameterName.equals(unitParameter.name))
				return unitParameter;
		}
		return null;
	}

	private static final WebMLDocCoupling.SourceParam createSourceParam(
			ILinkParameter linkParam, 
			IGenericLink link, 
			List<IGenericLink> navigatedLinks, 
			Set<ILinkParameter> visitedLinkParameters, 
			TransformIntoModuleCouplingHelper couplingHelper) {
		// Marking the parameter visited stops cycles: if A points to B and B back to A, the second
		// visit is refused and resolution falls through to the constant check.
		visitedLinkParameters.add(linkParam);
		navigatedLinks.add(0, link);
		IWebMLElement source = (IWebMLElement)link.getParentElement();
		String sourceName = linkParam.valueOf("@source");
		TransformIntoModuleCouplingHelper.ParameterSet sourceParameterSet = null;
		try {
			// A failure here prints only the first stack frame and continues as if the source had
			// no parameter set.
			sourceParameterSet = couplingHelper.getParameterSet(source, false);
		} catch (Throwable e) {
			Exception exc = new Exception("Could not create " + WebMLDocCoupling.SourceParam.class + " for the following link parameter\n" + linkParam, e);
			System.err.println(exc.getStackTrace()[0]);
		}
		TransformIntoModuleCouplingHelper.Param sourceParam = ((sourceParameterSet == null) || StringUtils.isEmpty(sourceName)) ? null : sourceParameterSet.getParamByName(sourceName); 
		if (sourceParam != null)
			return new WebMLDocCoupling.SourceParam(createUnitParameter(sourceParam), link.getWebProject());

		String sourceLinkParameter = linkParam.valueOf("@sourceLinkParameter");
		if (sourceParam == null && !StringUtils.isEmpty(sourceLinkParameter)) {
			ILinkParameter nextLinkParam = (ILinkParameter)linkParam.getElementById(sourceLinkParameter);
			if ((nextLinkParam != null) && (visitedLinkParameters.contains(nextLinkParam) == false)) {
				return createSourceParam(nextLinkParam, (IGenericLink)nextLinkParam.getParentElement(), navigatedLinks, visitedLinkParameters, couplingHelper);
			}
		}
		
		String constant = linkParam.valueOf("@sourceValue");
		String blank = linkParam.valueOf("@blank");
		// An empty @sourceValue is kept only when @blank is "true"; otherwise it becomes null and
		// no source is returned.
		if (!StringUtils.isEmpty(constant) || !StringUtils.isEmpty(blank)) {
			boolean isBlank = "true".equals(blank);
			if (!isBlank && StringUtils.isEmpty(constant))
				constant = null;
			if (constant != null)
				return new WebMLDocCoupling.SourceParam(constant, source.getWebProject());
		}

		return null;
	}

	private static final WebMLDocCoupling.TargetParam createTargetParam(
			ILinkParameter linkParam, 
			IGenericLink link, 
			TransformIntoModuleCouplingHelper couplingHelper) {
		IWebMLElement target = link.getTargetElement();
		String targetName = linkParam.valueOf("@target");
		TransformIntoModuleCouplingHelper.ParameterSet targetParameterSet = null;
		try {
			// As in createSourceParam, a lookup failure is printed and treated as a missing
			// parameter set.
			targetParameterSet = couplingHelper.getParameterSet(target, true);
		} catch (Throwable e) {
			Exception exc = new Exception("Could not create " + WebMLDocCoupling.TargetParam.class + " for the following link parameter\n" + linkParam, e);
			System.err.println(exc.getStackTrace()[0]);
		}
		TransformIntoModuleCouplingHelper.Param targetParam = ((targetParameterSet == null) || StringUtils.isEmpty(targetName)) ? null : targetParameterSet.getParamByName(targetName); 
		if (targetParam != null)
			return new WebMLDocCoupling.TargetParam(createUnitParameter(targetParam), link.getWebProject());

		String targetVariable = linkParam.valueOf("@targetVariable");
		if (!StringUtils.isEmpty(targetVariable)) {
			IVariable variable = (IVariable)linkParam.getElementById(targetVariable);
			if (variable != null)
				return new WebMLDocCoupling.TargetParam(variable);
		}
		
		if ("true".equals(linkParam.valueOf("@keyword")))
			return new WebMLDocCoupling.TargetParam(link.getWebProject());
		
		return null;
	}

	/**
	 * Copies the helper parameter's name, label, type and owner unit id into the documentation
	 * form.
	 */
	private static final WebMLDocCoupling.UnitParameter createUnitParameter(TransformIntoModuleCouplingHelper.Param param) {
		return new WebMLDocCoupling.UnitParameter(param.name, param.label, param.type, param.ownerUnitId);
	}
	
}
