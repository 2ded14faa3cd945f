/*
 * Gives the documentation dialog its list of boolean options and fresh settings objects for WebML
 * documentation. Every settings object it creates shares one kind factory. That factory names the
 * file to open for each output kind and lists the comment types that are shown. The enum singleton
 * keeps one instance of all this for every caller.
 */
package com.cyderex.ide.core.modeldoc;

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
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The settings of the WebML model documentation: the options the documentation dialog shows and
 * the empty settings it starts from. The output kinds (style folder, file to open) and the comments
 * shown (user documentation, element comment) come from its kind factory.
 */
public enum WebMLGenerationSettingsFactory implements IGenerationSettingsFactory {

	INSTANCE;

	public static final GenerationSettings.CustomBooleanPref GENERATE_LAYOUT = new GenerationSettings.CustomBooleanPref(
			"GENERATE_LAYOUT", "Include page layouts", true); //$NON-NLS-1$ //$NON-NLS-2$

	public static final GenerationSettings.CustomBooleanPref GENERATE_AJAX = new GenerationSettings.CustomBooleanPref(
			"GENERATE_AJAX", "Include AJAX properties", true); //$NON-NLS-1$ //$NON-NLS-2$

	private static final String DOC_NAME = "CydeRexDoc"; //$NON-NLS-1$

	/**
	 * GENERATE_APPENDIX and GENERATE_DIAGRAMS are inherited through IGenerationSettingsFactory.
	 * The same read-only list goes both to getCustomBooleanPrefList and to every settings object.
	 */
	private static final List<GenerationSettings.CustomBooleanPref> CUSTOM_BOOLEAN_PREFS = Collections.unmodifiableList(
			Arrays.asList(GENERATE_APPENDIX, GENERATE_DIAGRAMS, GENERATE_LAYOUT, GENERATE_AJAX));

	/**
	 * The output kinds of the WebML documentation and the comments it shows.
	 */
	private static final AbstractGenerationModeKindFactory KIND_FACTORY = new AbstractGenerationModeKindFactory() {

		// One instance serves every call of getCommentDataTypes. Its XPath is computed for each
		// root element by the WebML comment provider.
		private final Item.ItemCommentDataType comment = new Item.ItemCommentDataType(
				"COMMENT_DATA_TYPE", "Comment", "comment") { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			@Override
			public String getCommentXPath(IMFRootElement rootElement) {
				return WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(rootElement);
			}
		};

		@Override
		public IGenerationModeKind getGenerationModeKind(Kind kind) {
			// Any kind other than PDF or RTF opens index.html. PDF and RTF open a file named after
			// DOC_NAME with the matching extension; for example, Kind.PDF gives DOC_NAME + ".pdf".
			String fileToOpen = "index.html"; //$NON-NLS-1$
			if (kind == Kind.PDF) {
				fileToOpen = DOC_NAME + ".pdf"; //$NON-NLS-1$
			} else if (kind == Kind.RTF) {
				fileToOpen = DOC_NAME + ".rtf"; //$NON-NLS-1$
			}
			// Each call builds a new kind object, and all of them use the shared style folder
			// name.
			return new AbstractGenerationModeKind(kind, MODEL_DOC_STYLE_FOLDER_NAME, fileToOpen) {
			};
		}

		@Override
		public List<Item.ItemCommentDataType> getCommentDataTypes(GenerationSettings generationSettings) {
			// A new list is built on each call, with the description first and the graphical
			// comment second.
			List<Item.ItemCommentDataType> list = new ArrayList<Item.ItemCommentDataType>();
			list.add(IMFCommentProvider.DESCRIPTION_COMMENT_DATA_TYPE);
			list.add(comment);
			return list;
		}
	};

	private static final class WebMLGenerationSettings extends DefaultGenerationSettings {
		WebMLGenerationSettings(boolean bulk) {
			// Passes the default maximum diagram width, the shared option list, the WebML model id
			// and the standard style folder name; bulk is passed on unchanged.
			super(KIND_FACTORY, ModelDocSheet.DiagramSectionConfiguration.DEFAULT_MAX_DIAGRAM_WIDTH, CUSTOM_BOOLEAN_PREFS,
					IWebMLElement.MODEL_ID, IGenerationModeKindFactory.MODEL_DOC_STYLE_FOLDER_NAME, bulk);
		}
	}

	@Override
	public List<GenerationSettings.CustomBooleanPref> getCustomBooleanPrefList() {
		return CUSTOM_BOOLEAN_PREFS;
	}

	@Override
	public DefaultGenerationSettings createEmptySettings(boolean bulk) {
		// Returns a new object on every call, so one caller's changes never reach another's
		// settings.
		return new WebMLGenerationSettings(bulk);
	}
}
