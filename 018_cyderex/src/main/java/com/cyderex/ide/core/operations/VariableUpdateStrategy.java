/*
 * Reads a unit's input or output parameters from the description LinkHelper builds for it, keeps
 * those not hidden from coupling, and wraps each in a ParameterInfo. getParameterInfoList serves
 * one unit by id with optional sorting. PageUpdateStrategy reuses getParameters to cover whole
 * pages.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.model.IUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.dom4j.Element;

/**
 * The parameters a page variable can take its value from: the output parameters of a unit of
 * the page (those shown in coupling, i.e. without hideCoupling="true").
 */
public final class VariableUpdateStrategy {

	private VariableUpdateStrategy() {
	}

	/** A unit's input or output parameter, as its type's template describes it. */
	public static final class ParameterInfo {
		public final String name;
		public final String label;
		public final String refId;
		public final String type;

		public ParameterInfo(Element parameter) {
			this.name = parameter.attributeValue("name", "");
			// label falls back to the name and the other attributes to "", so no field is ever
			// null.
			this.label = parameter.attributeValue("label", name);
			this.refId = parameter.attributeValue("refId", "");
			this.type = parameter.attributeValue("type", "");
		}

		/** Parameters are the same when their names are. */
		public boolean equals(Object obj) {
			// Only the name takes part, so two parameters with one name but different labels or
			// types are equal. hashCode follows the same rule, which keeps set behaviour
			// consistent.
			return obj instanceof ParameterInfo && ((ParameterInfo) obj).name.equals(name);
		}

		public int hashCode() {
			return name.hashCode();
		}

		public String toString() {
			return name;
		}
	}

	/**
	 * The output parameters of the unit with the given id, ordered by the comparator; none if there
	 * is no such unit or its parameters cannot be computed (the error is logged).
	 */
	public static List<ParameterInfo> getParameterInfoList(String unitId, IMFRootElement rootElement,
			Comparator<Element> comparator) {
		// A null or empty id skips the lookup. An id that names nothing, or names an element that
		// is not a unit, also ends in the empty list.
		IMFElement unit = unitId != null && unitId.length() > 0 ? rootElement.getElementById(unitId) : null;
		if (!(unit instanceof IUnit)) {
			// This list is immutable, which is fine because it is returned before any sort.
			return Collections.emptyList();
		}
		List<Element> parameters = getParameters((IUnit) unit, false);
		if (comparator != null) {
			// Sorting in place works because getParameters always returns a new ArrayList, even on
			// failure.
			Collections.sort(parameters, comparator);
		}
		List<ParameterInfo> infos = new ArrayList<ParameterInfo>();
		for (Element parameter : parameters) {
			infos.add(new ParameterInfo(parameter));
		}
		return infos;
	}

	/** The input (input true) or output parameters of the unit that coupling shows. */
	@SuppressWarnings("unchecked")
	static List<Element> getParameters(IUnit unit, boolean input) {
		try {
			// The project directory handed to LinkHelper is the parent directory of the model
			// file's location on disk.
			String projectDir = MFPlugin.getDefault().getFile(unit.getRootElement()).getLocation().toFile().getParentFile()
					.getAbsolutePath();
			Element parameters = input ? LinkHelper.getUnitInputParameters(unit, projectDir)
					: LinkHelper.getUnitOutputParameters(unit, projectDir);
			// string(@hideCoupling) turns a missing attribute into "", so parameters without it
			// are kept. Only the exact value "true" hides one.
			return new ArrayList<Element>(parameters.selectNodes(input
					? "InputParameters/InputParameter[string(@hideCoupling) != 'true']"
					: "OutputParameters/OutputParameter[string(@hideCoupling) != 'true']"));
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "Unable to compute the parameters of " + unit.valueOf("@id"), "com.cyderex.ide.core");
			return new ArrayList<Element>();
		}
	}
}
