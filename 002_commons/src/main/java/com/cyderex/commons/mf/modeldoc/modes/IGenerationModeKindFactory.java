/*
 * Declares the four output kinds. It also declares a factory that maps a kind to its
 * IGenerationModeKind and lists the comment data types for given generation settings.
 */
package com.cyderex.commons.mf.modeldoc.modes;

import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.model.Item;

import java.util.List;
import java.util.Map;

public interface IGenerationModeKindFactory {

	public static final String MODEL_DOC_STYLE_FOLDER_NAME = "CydeRexDocStyle";

	/**
	 * Each constant's id equals its constant name. AbstractGenerationMode requires a non-blank id
	 * and uses the label as the display name.
	 */
	public static enum Kind{
		MULTI_HTML("MULTI_HTML", "Multiple HTML pages"),
		SINGLE_HTML("SINGLE_HTML", "Single HTML page"),
		PDF("PDF", "PDF document"),
		RTF("RTF", "RTF document");
		
		public final String id;
		public final String label;
		private Kind(String id, String label) {
			this.id = id;
			this.label = label;
		}
	}
	
	public IGenerationModeKind getGenerationModeKind(Kind kind);
	
	public List<Item.ItemCommentDataType> getCommentDataTypes(GenerationSettings generationSettings);
	public Map<String, Item.ItemCommentDataType> getCommentDataTypesMap(GenerationSettings generationSettings);
}
