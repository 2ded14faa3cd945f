/*
 * Mutable name-and-script pair for one conditional layout; equality compares both fields, copy
 * overwrites an instance in place so every holder of that object sees the change, and toString
 * yields the name, which the layouts table shows as its label.
 */
package com.cyderex.ide.ui.dialogs;

public class ConditionalLayoutInfo {

	private String name;
	private String script;

	public ConditionalLayoutInfo(String name, String script) {
		this.name = name;
		this.script = script;
	}

	public ConditionalLayoutInfo(ConditionalLayoutInfo info) {
		this(info.name, info.script);
	}

	public String getName() {
		return name;
	}

	public String getScript() {
		return script;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public void copy(ConditionalLayoutInfo info) {
		setName(info.name);
		setScript(info.script);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ConditionalLayoutInfo))
			return false;
		ConditionalLayoutInfo info = (ConditionalLayoutInfo) obj;
		if (name.equals(info.name) && script.equals(info.script))
			return true;
		else
			return false;
	}

	public String toString() {
		return name;
	}

}
