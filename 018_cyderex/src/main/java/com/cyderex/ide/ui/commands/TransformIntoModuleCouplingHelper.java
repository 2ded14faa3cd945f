/*
 * Works out which unit parameters a link between units carries and how its outputs pair with its
 * inputs. Output parameters of a link's source unit and input parameters of its target unit are
 * read as Param values from the XML that LinkHelper returns, skipping any marked
 * hideCoupling='true'. They are cached per unit id in two maps that getOutputInput and
 * getParameterSet both fill and read. getCouplings pairs outputs with inputs of matching type and
 * caches the pairs per link id; getUsedParameters, the SourceParam and TargetParam wrappers and
 * getExpandedLinkParameters build on these results. Nothing in the class clears the caches, so one
 * instance keeps the parameters as first read.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.operations.CreateMFOperation;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.ui.dialogs.CouplingDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.runtime.AssertionFailedException;

public final class TransformIntoModuleCouplingHelper {

    /**
     * One parameter read from an InputParameter or OutputParameter element; a missing name, label
     * or type attribute becomes an empty string.
     */
    public static final class Param {
        public final String name;
        public final String label;
        public final String type;
        /**
         * Id of the unit the parameter was read for, or empty when none was given; it takes no
         * part in equality.
         */
        public final String ownerUnitId;

        private Param(Element elem, String ownerUnitId) {
            name = elem.attributeValue("name", "");
            label = elem.attributeValue("label", "");
            type = elem.attributeValue("type", "");
            this.ownerUnitId = StringUtils.defaultString(ownerUnitId);
        }

        /**
         * Hash and equality use name, label and type only, so equal parameters read for two
         * different units collapse to one entry in a HashSet.
         */
        @Override
        public int hashCode() {
            return ObjectUtils.hashCode(name) ^
                   ObjectUtils.hashCode(label) ^
                   ObjectUtils.hashCode(type);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Param) {
                Param p = (Param) obj;
                if (!StringUtils.equals(name, p.name))
                    return false;
                if (!StringUtils.equals(label, p.label))
                    return false;
                if (!StringUtils.equals(type, p.type))
                    return false;
                return true;
            }

            return false;
        }

        /**
         * Includes ownerUnitId for logging even though equals ignores it.
         */
        @Override
        public String toString() {
            return new StringBuilder()
                .append(getClass().getSimpleName()).append(" name='").append(name).append("' label='")
                .append(label).append("' type='").append(type).append("'")
                .append(" ownerUnitId='").append(ownerUnitId).append("'")
                .toString();
        }

    }

    /**
     * Immutable view of one unit's parameters, plus an index by name for lookup.
     */
    public static final class ParameterSet {
        private final Set<Param> params;
        private final Map<String, Param> map;

        private ParameterSet(Set<Param> params) {
            map = new HashMap<String, Param>();
            // The argument is copied before wrapping, so later changes to the caller's set do not
            // reach this one.
            this.params = Collections.unmodifiableSet(new HashSet<Param>(params));
            // Iterates the argument; when two params share a name, the one that comes later in
            // that iteration wins in the map.
            for (Param param : params) {
                map.put(param.name, param);
            }
        }

        public Param getParamByName(String name) {
            // Blank names, null included, never match, so callers can pass a missing attribute
            // value straight in.
            if (StringUtils.isBlank(name))
                return null;
            return map.get(name);
        }

        public Set<Param> getParams() {
            return params;
        }

        public boolean isEmpty() {
            if (params == null || params.isEmpty()) {
                return true;
            }
            return false;
        }

    }

    public final String projectDir;
    /**
     * Input parameters of each unit, keyed by unit id; filled for link targets by getOutputInput
     * and for any element by getParameterSet.
     */
    private final Map<String, ParameterSet> unitIds2InputParameters = new HashMap<String, ParameterSet>();
    /**
     * Output parameters of each unit, keyed by unit id; filled for link sources the same way.
     */
    private final Map<String, ParameterSet> unitIds2OutputParameters = new HashMap<String, ParameterSet>();
    /**
     * Type-matched output/input pairs for each link, keyed by the link's id attribute.
     */
    private final Map<String, Set<Pair<Param, Param>>> couplingMap = new HashMap<String, Set<Pair<Param, Param>>>();


    public TransformIntoModuleCouplingHelper(String projectDir) {
        this.projectDir = projectDir;
    }

    /**
     * Returns the parameters a link uses on one side: its target unit's inputs when inputFlag is
     * true, else its source unit's outputs. With automatic coupling every computed coupling
     * counts; otherwise only the names given by the link's LinkParameter children on that side
     * count, and names the unit does not declare are dropped.
     */
    public Set<Param> getUsedParameters(IGenericLink link, boolean inputFlag) {
        Set<Param> res = new HashSet<Param>();
        if ("true".equals(link.valueOf("@automaticCoupling"))) {
            for (Pair<Param, Param> coupling : getCouplings(link)) {
                if (inputFlag) {
                    res.add(coupling.second);
                } else {
                    res.add(coupling.first);
                }
            }
            return res;
        }

        String attrName = inputFlag ? "target" : "source";
        // Only LinkParameters with a non-empty source or target attribute are resolved here; the
        // empty ones are picked up by getUsedSourceParameters and getUsedTargetParameters.
        List<IMFElement> linkParameters = link.selectElements("LinkParameter[string(@" + attrName + ") != '']");
        if (!linkParameters.isEmpty()) {
            // The target side is read from the link's target element, the source side from the
            // element that owns the link.
            IMFElement elem = inputFlag ? link.getTargetElement() : link.getParentElement();
            ParameterSet allParams = getParameterSet(elem, inputFlag);
            for (IMFElement linkParamElem : linkParameters) {
                String attrValue = linkParamElem.valueOf(new StringBuilder().append('@').append(attrName).toString());
                Param param = allParams.getParamByName(attrValue);
                if (param != null)
                    res.add(param);
            }
            return res;
        } else {
            return res;
        }
    }

    /**
     * Pairs every output of the source unit with every input of the target unit and keeps the
     * pairs whose types CouplingDialog accepts as matching; with 2 outputs and 3 inputs, 6 pairs
     * are tested. The result is computed once per link id and reused.
     */
    public Set<Pair<Param, Param>> getCouplings(IGenericLink link) {
        String linkId = link.valueOf("@id");
        Set<Pair<Param, Param>> coupling = couplingMap.get(linkId);
        if (coupling != null)
            return coupling;
        coupling = new HashSet<Pair<Param, Param>>();
        Pair<Set<Param>, Set<Param>> output_input = getOutputInput(link);
        for (Param outParam : output_input.first) {
            for (Param inParam : output_input.second) {
                if (CouplingDialog.areMatchingTypes(outParam.type, inParam.type)) {
                    coupling.add(new Pair<Param, Param>(outParam, inParam));
                }
            }
        }
        // The cached copy is unmodifiable; later calls for the same link id return it without
        // recomputing.
        couplingMap.put(linkId, Collections.unmodifiableSet(coupling));
        return coupling;
    }

    /**
     * Returns the source unit's outputs as first and the target unit's inputs as second, taking
     * each from its cache and reading any missing side from the link's combined input/output
     * description.
     */
    private Pair<Set<Param>, Set<Param>> getOutputInput(IGenericLink link) {
        Set<Param> outSet = null;
        Set<Param> inSet = null;
        // The source unit is the link's parent element; the target unit is the one named by the
        // link's to attribute.
        String sourceLinkId = link.getParentElement().valueOf("@id");
        String targetLinkId = link.valueOf("@to");
        ParameterSet outParamSet = unitIds2OutputParameters.get(sourceLinkId);
        outSet = outParamSet != null ? outParamSet.getParams() : null;
        ParameterSet inParamSet = unitIds2InputParameters.get(targetLinkId);
        inSet = inParamSet != null ? inParamSet.getParams() : null;

        if (outSet == null || inSet == null) {
            Element inputOutput = null;
            {
                try {
                    // Any failure is logged and leaves inputOutput null, so the missing side is
                    // still cached as an empty set and is not read again.
                    inputOutput = LinkHelper.getLinkInputOutput(link, projectDir).createCopy();
                } catch (Throwable e) {
                    WRUIStartupPlugin.logException(e, e.getMessage(), "com.cyderex.ide.ui");
                }
            }

            if (outSet == null) {
                outSet = new HashSet<Param>();
                if (inputOutput != null) {
                    // Parameters marked hideCoupling='true' are left out, so they never take part
                    // in couplings.
                    for (Object node : inputOutput.selectNodes("OutputParameters/OutputParameter[string(@hideCoupling) != 'true']")) {
                        if (node instanceof Element) {
                            outSet.add(new Param((Element) node, sourceLinkId));
                        }
                    }
                }
                // The entry goes into the same cache getParameterSet reads, so that method later
                // finds this unit already registered.
                registerParameters(sourceLinkId, outSet, unitIds2OutputParameters);
            }

            if (inSet == null) {
                inSet = new HashSet<Param>();
                if (inputOutput != null) {
                    for (Object node : inputOutput.selectNodes("InputParameters/InputParameter[string(@hideCoupling) != 'true']")) {
                        if (node instanceof Element) {
                            inSet.add(new Param((Element) node, targetLinkId));
                        }
                    }
                }
                registerParameters(targetLinkId, inSet, unitIds2InputParameters);
            }
        }

        return new Pair<Set<Param>, Set<Param>>(outSet, inSet);
    }

    /**
     * Returns the cached parameters of one element for the chosen side, computing them on first
     * request. An element that is not a unit with a known unit type gets an empty set, which is
     * cached as well.
     */
    public ParameterSet getParameterSet(IMFElement elem, boolean inputFlag) {
        Map<String, ParameterSet> cache = getCache(inputFlag);
        String id = elem.valueOf("@id");
        ParameterSet parameterSet = cache.get(id);
        Set<Param> set = parameterSet != null ? parameterSet.getParams() : null;
        if (set == null) {
            if (elem instanceof IUnit && UnitHelper.getUnitType(elem) != null) {
                set = computeUnitParameters((IUnit) elem, inputFlag);
            } else {
                set = new HashSet<Param>();
            }
            parameterSet = registerParameters(id, set, cache);
        }
        return parameterSet;
    }

    /**
     * Reads one unit's input or output parameters through LinkHelper; on any error the failure is
     * logged with the unit id and whatever was collected before it is returned.
     */
    private Set<Param> computeUnitParameters(IUnit unit, boolean inputFlag) {
        Set<Param> set = new HashSet<Param>();
        if (UnitHelper.getUnitType(unit) != null) {
            String unitId = unit.valueOf("@id");
            try {
                List<?> parameters = null;
                if (inputFlag)
                    parameters = (LinkHelper.getUnitInputParameters(unit, projectDir).selectNodes("InputParameters/InputParameter[string(@hideCoupling) != 'true']"));
                else
                    parameters = (LinkHelper.getUnitOutputParameters(unit, projectDir).selectNodes("OutputParameters/OutputParameter[string(@hideCoupling) != 'true']"));

                if (parameters != null && !parameters.isEmpty()) {
                    for (Object node : parameters) {
                        if (node instanceof Element) {
                            set.add(new Param((Element) node, unitId));
                        }
                    }
                }
            } catch (Throwable e) {
                WRUIStartupPlugin.logException(e, e.getMessage() + " unitId='" + unitId + "'", "com.cyderex.ide.ui");
            }
        }

        return set;
    }

    /**
     * Wraps the set, stores it under the unit id in place of any earlier entry and returns the
     * stored ParameterSet.
     */
    private static ParameterSet registerParameters(String unitId, Set<Param> set, Map<String, ParameterSet> cache) {
        ParameterSet oldParamSet = cache.get(unitId);
        // Reports a double registration or a missing set without interrupting the registration
        if (oldParamSet != null || set == null) {
            new AssertionFailedException("").printStackTrace();
        }
        ParameterSet parameterSet = new ParameterSet(set);
        cache.put(unitId, parameterSet);
        return parameterSet;
    }

    /**
     * A parameter on one side of a link: either a declared unit parameter, or a LinkParameter
     * element that names no parameter on that side, identified by its id.
     */
    public static class TargetParam {
        public final Param param;
        protected final String originalLinkParamId;
        protected final String originalLinkParamName;

        protected TargetParam(Param param, String originalLinkParamId, String originalLinkParamName) {
            this.param = param;
            this.originalLinkParamId = originalLinkParamId;
            this.originalLinkParamName = originalLinkParamName;
        }

        public TargetParam(Param param) {
            this.param = param;
            originalLinkParamId = null;
            originalLinkParamName = null;
        }

        /**
         * Wraps a LinkParameter element; its display text is kept for labelling and is not
         * compared.
         */
        public TargetParam(IMFElement linkParam) {
            param = null;
            originalLinkParamId = linkParam.valueOf("@id");
            originalLinkParamName = WebMLElementLabelProvider.INSTANCE.getText(linkParam);
        }

        /**
         * The param name for declared parameters, the LinkParameter id otherwise.
         */
        public String getKey() {
            if (param != null)
                return param.name;
            return originalLinkParamId;
        }

        /**
         * A null key hashes as the empty string, so an instance with neither a param nor an id can
         * still be hashed.
         */
        @Override
        public int hashCode() {
            return StringUtils.defaultString(getKey()).hashCode();
        }

        /**
         * Compares the wrapped param and the LinkParameter id; the display name is ignored.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof TargetParam) {
                TargetParam tgxParam = (TargetParam) obj;
                if (!ObjectUtils.equals(param, tgxParam.param))
                    return false;

                if (!ObjectUtils.equals(originalLinkParamId, tgxParam.originalLinkParamId))
                    return false;

                return true;
            }

            return false;
        }

    }

    /**
     * Source-side variant that can also record the id of a unit that collects the output.
     */
    public static class SourceParam extends TargetParam {
        protected final String outputCollectorUnitId;

        protected SourceParam(Param param, String originalLinkParamId, String originalLinkParamName, String outputCollectorUnitId) {
            super(param, originalLinkParamId, originalLinkParamName);
            this.outputCollectorUnitId = outputCollectorUnitId;
        }

        public SourceParam(Param param) {
            super(param);
            outputCollectorUnitId = null;
        }

        public SourceParam(IMFElement linkParam) {
            super(linkParam);
            outputCollectorUnitId = null;
        }

        /**
         * Same param or LinkParameter, tagged with the given collector unit id.
         */
        public SourceParam createCloneFor(String outputCollectorUnitId) {
            return new SourceParam(param, originalLinkParamId, originalLinkParamName, outputCollectorUnitId);
        }

        /**
         * Prefixes the key with the collector id and a slash when one is set: collector 'u1' and
         * param name 'oid' give 'u1/oid', and with no collector the key is just 'oid'. The
         * inherited equals does not compare the collector id.
         */
        @Override
        public String getKey() {
            return new StringBuilder().append(!StringUtils.isBlank(outputCollectorUnitId) ? new StringBuilder().append(outputCollectorUnitId).append('/').toString() : "").append(super.getKey()).toString();
        }

    }

    /**
     * Combines the resolved source-side parameters with every LinkParameter whose source attribute
     * is empty, each kept as its element; the returned set is unmodifiable.
     */
    public final Set<SourceParam> getUsedSourceParameters(IGenericLink link) {
        Set<SourceParam> sourceParamsSet = new HashSet<>();
        for (Param param : getUsedParameters(link, false)) {
            sourceParamsSet.add(new SourceParam(param));
        }
        for (IMFElement lp : link.selectElements("LinkParameter[string(@source) = '']")) {
            sourceParamsSet.add(new SourceParam(lp));
        }
        return Collections.unmodifiableSet(sourceParamsSet);
    }

    /**
     * Target-side counterpart: resolved inputs plus every LinkParameter whose target attribute is
     * empty.
     */
    public final Set<TargetParam> getUsedTargetParameters(IGenericLink link) {
        Set<TargetParam> targetParamsSet = new HashSet<>();
        for (Param param : getUsedParameters(link, true)) {
            targetParamsSet.add(new TargetParam(param));
        }
        for (IMFElement lp : link.selectElements("LinkParameter[string(@target) = '']")) {
            targetParamsSet.add(new TargetParam(lp));
        }
        return Collections.unmodifiableSet(targetParamsSet);
    }
    
    /**
     * Looks up each variable's parameter attribute among the unit's output parameters; a variable
     * whose attribute is blank or names no declared parameter is skipped.
     */
    public final Set<SourceParam> getUsedSourceParameters(IUnit unit, Set<IVariable> vars) {
        Set<SourceParam> sourceParamsSet = new HashSet<>();
        ParameterSet parameterSet = getParameterSet(unit, false);
        for (IVariable var : vars) {
            Param param = parameterSet.getParamByName(var.valueOf("@parameter"));
            if (param != null)
                sourceParamsSet.add(new SourceParam(param));
        }
        return Collections.unmodifiableSet(sourceParamsSet);
    }
    
    /**
     * True when the link uses any parameter on either side; the target side is computed only when
     * the source side is empty.
     */
    public final boolean hasUsedParameters(IGenericLink link) {
            Set<SourceParam> srcParam = getUsedSourceParameters(link);
            if (srcParam != null && !srcParam.isEmpty())
                    return true;

            Set<TargetParam> tgxParam = getUsedTargetParameters(link);
            if (tgxParam != null && !tgxParam.isEmpty())
                    return true;

            return false;
    }

    /**
     * True selects the input cache and false the output cache, the same inputFlag convention the
     * public methods use.
     */
    private Map<String, ParameterSet> getCache(boolean inputFlag) {
        if (inputFlag) {
            return unitIds2InputParameters;
        } else {
            return unitIds2OutputParameters;
        }
    }

    /**
     * Creates one new LinkParameter model element per coupling of the link, in the model given by
     * modelId. Each gets an id from the provider's first free id under parentId, a name built from
     * the two parameter labels, and the output and input parameter names as source and target.
     */
    public Set<ILinkParameter> getExpandedLinkParameters(String parentId, IGenericLink link, String modelId, IMFIdProvider idProvider) {
        Set<ILinkParameter> res = new HashSet<ILinkParameter>();

        for (Pair<Param, Param> coupling : getCouplings(link)) {
            Param srcParam = coupling.first;
            Param tgxParam = coupling.second;

            Class<? extends IMFElement> publicType = ILinkParameter.class;
            ILinkParameter newLinkParam = (ILinkParameter) new CreateMFOperation(
                            publicType,
                            modelId)
                                            .execute();

            ((MFElement)newLinkParam).setAttribute("id", idProvider.getFirstFreeId(parentId, publicType, null, true).first);
            ((MFElement)newLinkParam).setAttribute("name", CouplingDialog.computeLabel(false, null, srcParam.label, tgxParam.label));
            ((MFElement)newLinkParam).setAttribute("source", srcParam.name);
            ((MFElement)newLinkParam).setAttribute("target", tgxParam.name);

            res.add(newLinkParam);
        }

        return res;
    }

    /**
     * Debug helper that writes the title and then one 'key = value' line per entry to standard
     * output.
     */
    public static final void printOutMap(Map<?, ?> map, String title) {
        System.out.println(title);
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            System.out.println(entry.getKey() + " = " + entry.getValue());
        }
    }

}
