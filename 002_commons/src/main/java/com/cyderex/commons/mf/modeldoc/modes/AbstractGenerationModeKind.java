/*
 * Holds the fixed description of an output kind: id, label, default style folder and file to open.
 * A constructor sets these once and final getters read them.
 */
package com.cyderex.commons.mf.modeldoc.modes;

public abstract class AbstractGenerationModeKind implements IGenerationModeKind{

	private final String id;
	private final String label;
	private final String defaultStyleFolderName;
	private final String fileToOpen;

	/**
	 * Copies the id and label from the Kind enum constant, so both match what
	 * AbstractGenerationMode reports for the same Kind.
	 */
	protected AbstractGenerationModeKind(IGenerationModeKindFactory.Kind kind, String defaultStyleFolderName, String fileToOpen) {
		this(kind.id, kind.label, defaultStyleFolderName, fileToOpen);
	}
	
	protected AbstractGenerationModeKind(String id, String label, String defaultStyleFolderName, String fileToOpen) {
		this.id = id;
		this.label = label;
		this.defaultStyleFolderName = defaultStyleFolderName;
		this.fileToOpen = fileToOpen;
	}

	@Override
	public final String getId() {
		return this.id;
	}
	
	@Override
	public final String getLabel() {
		return this.label;
	}
	
	@Override
	public final String getDefaultStyleFolderName() {
		return this.defaultStyleFolderName;
	}

	@Override
	public final String getFileToOpen() {
		return this.fileToOpen;
	}
	
}
