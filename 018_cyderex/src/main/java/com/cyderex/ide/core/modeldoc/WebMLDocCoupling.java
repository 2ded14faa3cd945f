/*
 * A value object for one parameter coupling, made of a source end, a target end and the links
 * followed between them, so that a set of couplings holds each distinct coupling once. Each end
 * keeps the parameter that defines it for equality. At construction each end also resolves the
 * element it points to in the project, which getReferredElement returns. The link list is copied
 * and wrapped read-only, so later changes to the caller's list do not alter a coupling or its
 * hash.
 */
package com.cyderex.ide.core.modeldoc;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

/**
 * One parameter coupling of the WebML documentation: where a value comes from (a unit's output
 * parameter or a constant), where it goes (a unit's input parameter, a variable or the keyword)
 * and the links it travels along. Two couplings with the same ends and links are equal.
 */
public final class WebMLDocCoupling {

	/**
	 * A parameter of a unit, as the coupling helper describes it.
	 */
	public static final class UnitParameter {
		public final String name;
		/**
		 * Label is left out of equals and hashCode, so two parameters that differ only in label
		 * count as the same parameter.
		 */
		public final String label;
		public final String type;
		public final String ownerUnitId;

		public UnitParameter(String name, String label, String type, String ownerUnitId) {
			this.name = name;
			this.label = label;
			this.type = type;
			this.ownerUnitId = ownerUnitId;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof UnitParameter)) {
				return false;
			}
			UnitParameter other = (UnitParameter) obj;
			return ObjectUtils.equals(name, other.name) && ObjectUtils.equals(type, other.type)
					&& ObjectUtils.equals(ownerUnitId, other.ownerUnitId);
		}

		@Override
		public int hashCode() {
			// Only name and owner are hashed. Type is still checked by equals, so equal parameters
			// always hash alike. For example, the same name and owner with types A and B give the
			// same hash but are not equal.
			return ObjectUtils.hashCode(name) ^ ObjectUtils.hashCode(ownerUnitId);
		}

		/**
		 * The unit owning the parameter in the project, or null when the id resolves to no WebML
		 * element.
		 */
		private IWebMLElement resolveOwner(IWebProject webProject) {
			// A null project or a null owner id gives null without a lookup. An id that resolves
			// to an element that is not an IWebMLElement also gives null.
			IMFElement owner = (webProject != null && ownerUnitId != null) ? webProject.getElementById(ownerUnitId) : null;
			return owner instanceof IWebMLElement ? (IWebMLElement) owner : null;
		}
	}

	/**
	 * The source of a coupling: an output parameter of a unit, or a constant value (which refers to
	 * no element).
	 */
	public static final class SourceParam {
		private final UnitParameter unitParameter;
		private final String constant;
		/**
		 * Resolved once, in the constructor. For a constant it stays null, so there is nothing to
		 * link to.
		 */
		private final IWebMLElement referredElement;

		public SourceParam(UnitParameter unitParameter, IWebProject webProject) {
			this.unitParameter = unitParameter;
			this.constant = null;
			this.referredElement = unitParameter.resolveOwner(webProject);
		}

		public SourceParam(String constant, IWebProject webProject) {
			this.unitParameter = null;
			this.constant = constant;
			this.referredElement = null;
		}

		public IWebMLElement getReferredElement() {
			return referredElement;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof SourceParam)) {
				return false;
			}
			SourceParam other = (SourceParam) obj;
			// The resolved element is left out. Two sources are equal when their parameter and
			// their constant match, even if they were resolved against different projects.
			return ObjectUtils.equals(unitParameter, other.unitParameter) && ObjectUtils.equals(constant, other.constant);
		}

		@Override
		public int hashCode() {
			return ObjectUtils.hashCode(unitParameter) ^ ObjectUtils.hashCode(constant);
		}
	}

	/**
	 * The target of a coupling: an input parameter of a unit, a variable, or the keyword of the
	 * project (which refers to the project).
	 */
	public static final class TargetParam {
		private final UnitParameter unitParameter;
		private final IWebMLElement referredElement;

		public TargetParam(UnitParameter unitParameter, IWebProject webProject) {
			this.unitParameter = unitParameter;
			this.referredElement = unitParameter.resolveOwner(webProject);
		}

		public TargetParam(IVariable variable) {
			this.unitParameter = null;
			// A variable target has no unit parameter, so the variable itself is what identifies
			// it.
			this.referredElement = variable;
		}

		public TargetParam(IWebProject webProject) {
			this.unitParameter = null;
			this.referredElement = webProject;
		}

		public IWebMLElement getReferredElement() {
			return referredElement;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof TargetParam)) {
				return false;
			}
			TargetParam other = (TargetParam) obj;
			// Unlike SourceParam, the referred element takes part here, compared by identity.
			// Variable and project targets have no unit parameter, so the element is the only
			// thing that tells them apart.
			return ObjectUtils.equals(unitParameter, other.unitParameter) && referredElement == other.referredElement;
		}

		@Override
		public int hashCode() {
			return ObjectUtils.hashCode(unitParameter) ^ ObjectUtils.hashCode(referredElement);
		}
	}

	private final SourceParam sourceParam;
	private final TargetParam targetParam;
	private final List<IGenericLink> navigatedLinks;

	/**
	 * Either end may be null (a unit parameter that no link uses); the links are copied.
	 */
	public WebMLDocCoupling(SourceParam sourceParam, TargetParam targetParam, List<IGenericLink> navigatedLinks) {
		this.sourceParam = sourceParam;
		this.targetParam = targetParam;
		this.navigatedLinks = Collections.unmodifiableList(new ArrayList<IGenericLink>(navigatedLinks));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof WebMLDocCoupling)) {
			return false;
		}
		WebMLDocCoupling other = (WebMLDocCoupling) obj;
		return ObjectUtils.equals(sourceParam, other.sourceParam) && ObjectUtils.equals(targetParam, other.targetParam)
				&& navigatedLinks.equals(other.navigatedLinks);
	}

	@Override
	public int hashCode() {
		// A null end adds 0. Multiplying the target's hash by 31 stops equal end hashes from
		// cancelling under XOR: with both hashes at 5, 5 ^ 5 is 0, while 5 ^ 155 is 158.
		return ObjectUtils.hashCode(sourceParam) ^ (31 * ObjectUtils.hashCode(targetParam)) ^ navigatedLinks.hashCode();
	}
}
