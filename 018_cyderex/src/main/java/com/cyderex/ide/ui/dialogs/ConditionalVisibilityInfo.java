/*
 * Holds a condition id and its script, plus the root element used to resolve that id to a
 * condition expression element. It is built from a dialog selection and can be copied, compared by
 * id and script, and shown as text through the label provider.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public class ConditionalVisibilityInfo {

	private String condId;

	private String script;

	private IMFRootElement rootElem;

	public ConditionalVisibilityInfo(String condId, String script,
			IMFRootElement rootElem) {
		this.condId = condId;
		this.script = script;
		this.rootElem = rootElem;
	}

	public ConditionalVisibilityInfo(
			ConditionalVisibilityInfo info) {
		this(info.condId, info.script, info.rootElem);
	}

	public String getCondId() {
		return condId;
	}

	public IConditionExpression getConditionExpression() {
		// An empty id stands for no condition, so null is returned without a lookup.
		if (!condId.equals("")) {
			return (IConditionExpression) rootElem.getElementById(condId);
		}
		return null;
	}

	public String getScript() {
		return script;
	}

	public void setCondId(String condId) {
		this.condId = condId;
	}

	public void setScript(String script) {
		this.script = script;
	}

	/**
	 * Only id and script are copied; rootElem stays the one given at construction.
	 */
	public void copy(ConditionalVisibilityInfo info) {
		setCondId(info.condId);
		setScript(info.script);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ConditionalVisibilityInfo)) {
			return false;
		}
		ConditionalVisibilityInfo info = (ConditionalVisibilityInfo) obj;
		// Equality compares only id and script, not rootElem.
		if (condId.equals(info.condId) && script.equals(info.script)) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return WebMLElementLabelProvider.getIdRefsValueAsText(rootElem, condId);
	}
}
