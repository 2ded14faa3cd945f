/*
 * Supplies the BPM documentation's generation settings through a single enum instance. The dialog
 * reads the custom boolean options from getCustomBooleanPrefList. createEmptySettings builds a
 * BPMGenerationSettings that carries the same option list, the kind factory, the default maximum
 * diagram width, the "bpm" model id and the style folder name. The kind factory is shared by every
 * settings object: it maps each output kind to the file opened after generation and lists the
 * comment data types on offer. All state here is static and final, so every settings object shares
 * one set of option and comment definitions.
 */
package com.cyderex.bpm.core.modeldoc;

import com.cyderex.bpm.core.BPMCommentProvider;
import com.cyderex.commons.mf.IMFCommentProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.mf.modeldoc.modes.AbstractGenerationModeKind;
import com.cyderex.commons.mf.modeldoc.modes.AbstractGenerationModeKindFactory;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKind;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;
import com.cyderex.commons.mf.ui.modeldoc.DefaultGenerationSettings;
import com.cyderex.commons.mf.ui.modeldoc.IGenerationSettingsFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The settings of the BPM model documentation: the options the documentation dialog shows and the
 * empty settings it starts from. The output kinds (style folder, file to open) and the comments
 * shown (user documentation, analyst note, project documentation) come from its kind factory.
 */
public enum BPMGenerationSettingsFactory implements IGenerationSettingsFactory {

	/**
	 * The only instance, so every caller shares one factory.
	 */
	INSTANCE;

	/**
	 * This is the only BPM option declared here whose default is false; the options below all
	 * start out true.
	 */
	public static final GenerationSettings.CustomBooleanPref GENERATE_ALL_PROPS = new GenerationSettings.CustomBooleanPref(
			"GENERATE_ALL_PROPS", "Include all properties", false); //$NON-NLS-1$ //$NON-NLS-2$

	public static final GenerationSettings.CustomBooleanPref GENERATE_DESCRIPTIONS = new GenerationSettings.CustomBooleanPref(
			"GENERATE_DESCRIPTIONS", "Include descriptions", true); //$NON-NLS-1$ //$NON-NLS-2$

	public static final GenerationSettings.CustomBooleanPref GENERATE_EVENTS = new GenerationSettings.CustomBooleanPref(
			"GENERATE_EVENTS", "Include events", true); //$NON-NLS-1$ //$NON-NLS-2$

	public static final GenerationSettings.CustomBooleanPref GENERATE_FLOW_CONNECTORS = new GenerationSettings.CustomBooleanPref(
			"GENERATE_FLOW_CONNECTORS", "Include flow connectors", true); //$NON-NLS-1$ //$NON-NLS-2$

	public static final GenerationSettings.CustomBooleanPref GENERATE_PARALLEL_GATEWAYS = new GenerationSettings.CustomBooleanPref(
			"GENERATE_PARALLEL_GATEWAYS", "Include parallel gateways", true); //$NON-NLS-1$ //$NON-NLS-2$

	public static final GenerationSettings.CustomBooleanPref GENERATE_TEXTANNOTATIONS = new GenerationSettings.CustomBooleanPref(
			"GENERATE_TEXTANNOTATIONS", "Include text annotations", true); //$NON-NLS-1$ //$NON-NLS-2$

	private static final String MODEL_ID = "bpm"; //$NON-NLS-1$

	private static final String DOC_NAME = "BPMDoc"; //$NON-NLS-1$

	/**
	 * GENERATE_APPENDIX and GENERATE_DIAGRAMS are not declared in this enum; they are reached
	 * unqualified from the implemented interface. The list keeps this order and is unmodifiable,
	 * so no caller of getCustomBooleanPrefList can add or drop an option that every settings
	 * object shares.
	 */
	private static final List<GenerationSettings.CustomBooleanPref> CUSTOM_BOOLEAN_PREFS = Collections.unmodifiableList(
			Arrays.asList(GENERATE_APPENDIX, GENERATE_DIAGRAMS, GENERATE_ALL_PROPS, GENERATE_DESCRIPTIONS,
					GENERATE_EVENTS, GENERATE_FLOW_CONNECTORS, GENERATE_PARALLEL_GATEWAYS, GENERATE_TEXTANNOTATIONS));

	/**
	 * The output kinds of the BPM documentation and the comments it shows.
	 */
	private static final AbstractGenerationModeKindFactory KIND_FACTORY = new AbstractGenerationModeKindFactory() {

		// The analyst note is found through BPMCommentProvider's graphical comment xpath for the
		// given root element.
		private final Item.ItemCommentDataType analystNote = new Item.ItemCommentDataType(
				"ANALYST_NOTE_COMMENT_DATA_TYPE", "Analyst Note", "analystNote") { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			@Override
			public String getCommentXPath(IMFRootElement rootElement) {
				return BPMCommentProvider.INSTANCE.getGraphicalCommentXPath(rootElement);
			}
		};

		// The project documentation is found through BPMCommentProvider's documentation comment
		// xpath for the given root element.
		private final Item.ItemCommentDataType projectDocumentation = new Item.ItemCommentDataType(
				"PROJECT_DOCUMENTATION_COMMENT_DATA_TYPE", "Project Documentation", "projectDocumentation") { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			@Override
			public String getCommentXPath(IMFRootElement rootElement) {
				return BPMCommentProvider.INSTANCE.getDocumentationCommentXPath(rootElement);
			}
		};

		@Override
		public IGenerationModeKind getGenerationModeKind(Kind kind) {
			// HTML and any kind other than PDF and RTF open index.html; for example, Kind.PDF
			// gives BPMDoc.pdf and Kind.RTF gives BPMDoc.rtf.
			String fileToOpen = "index.html"; //$NON-NLS-1$
			if (kind == Kind.PDF) {
				fileToOpen = DOC_NAME + ".pdf"; //$NON-NLS-1$
			} else if (kind == Kind.RTF) {
				fileToOpen = DOC_NAME + ".rtf"; //$NON-NLS-1$
			}
			// Every call builds a new anonymous kind, and all of them use the same style folder
			// name.
			return new AbstractGenerationModeKind(kind, MODEL_DOC_STYLE_FOLDER_NAME, fileToOpen) {
			};
		}

		@Override
		public List<Item.ItemCommentDataType> getCommentDataTypes(GenerationSettings generationSettings) {
			// Every call returns a new list, always in the order description, analyst note,
			// project documentation. The settings argument is never read, so the comment types
			// never depend on the chosen options, and a caller may change the list without
			// affecting later calls.
			List<Item.ItemCommentDataType> list = new ArrayList<Item.ItemCommentDataType>();
			list.add(IMFCommentProvider.DESCRIPTION_COMMENT_DATA_TYPE);
			list.add(analystNote);
			list.add(projectDocumentation);
			return list;
		}
	};

	/**
	 * Every constructor argument except bulk is bound to this factory's constants, so two settings
	 * objects differ only in the bulk flag.
	 */
	private static final class BPMGenerationSettings extends DefaultGenerationSettings {
		BPMGenerationSettings(boolean bulk) {
			super(KIND_FACTORY, ModelDocSheet.DiagramSectionConfiguration.DEFAULT_MAX_DIAGRAM_WIDTH, CUSTOM_BOOLEAN_PREFS,
					MODEL_ID, IGenerationModeKindFactory.MODEL_DOC_STYLE_FOLDER_NAME, bulk);
		}
	}

	@Override
	public List<GenerationSettings.CustomBooleanPref> getCustomBooleanPrefList() {
		// Returns the same shared unmodifiable list on every call.
		return CUSTOM_BOOLEAN_PREFS;
	}

	/**
	 * Each call gives a new settings object, and bulk is passed unchanged to
	 * DefaultGenerationSettings.
	 */
	@Override
	public DefaultGenerationSettings createEmptySettings(boolean bulk) {
		return new BPMGenerationSettings(bulk);
	}
}
