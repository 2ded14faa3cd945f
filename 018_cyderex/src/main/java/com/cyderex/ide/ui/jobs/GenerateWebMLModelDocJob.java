/*
 * Adapts the model documentation job to Web projects by supplying WebML-specific hooks to the base
 * job. init hides the layout and AJAX documentation sections according to the generation settings,
 * and fillParams adds the unit and style plug-in folders to the template parameters. The remaining
 * hooks hand diagram drawing, generation-mode lookup and documentation context creation to WebML
 * helper classes.
 */
package com.cyderex.ide.ui.jobs;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.jobs.AbstractGenerateModelDocJob;
import com.cyderex.commons.mf.ui.modeldoc.DefaultGenerationSettings;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.core.modeldoc.WebMLGenerationSettingsFactory;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.ui.jobs.modeldoc.WebMLDocContext;
import com.cyderex.ide.ui.jobs.modeldoc.WebMLGenerationModeFactory;
import com.cyderex.ide.ui.jobs.modeldoc.WebMLModelDocDiagramCreator;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.ide.units.UnitsPlugin;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

public final class GenerateWebMLModelDocJob extends AbstractGenerateModelDocJob {

	/**
	 * @param projectFile
	 * @param generationSettings
	 * @param rootElementProject
	 * @param elementsToSkip
	 * @param xmlTempFolderName
	 * @throws IOException
	 */
	public GenerateWebMLModelDocJob(IFile projectFile, DefaultGenerationSettings generationSettings,
			IMFRootElement rootElementProject, Set<IMFElement> elementsToSkip, String xmlTempFolderName) throws IOException {
		// Passes "com.cyderex.ide.ui" and "CydeRexDoc" to the base job, which uses them for the
		// UI bundle and the templates folder.
		super(projectFile, generationSettings, rootElementProject, elementsToSkip, xmlTempFolderName, "com.cyderex.ide.ui", "CydeRexDoc");
	}

	/**
	 * Init fields and custom elements
	 * 
	 * @param generationSettings
	 */
	protected final void init(DefaultGenerationSettings generationSettings) {
		// These settings are written to static fields of ModelDocSheet, so they affect later
		// documentation runs in the same runtime. This method only ever sets the flag to true and
		// adds to the hidden set; it never clears them.
		if (!generationSettings.getCustomBooleanValue(WebMLGenerationSettingsFactory.GENERATE_LAYOUT)) {
			ModelDocSheet.DISABLE_PAGE_LAYOUT_GENERATION = true;
			// hide layout properties
			ModelDocSheet.PropertySectionConfiguration.HIDDEN_DOC_ATTRIBUTE_TYPES.add(WebMLDocAttributeType.LAYOUT);
		}
		if (!generationSettings.getCustomBooleanValue(WebMLGenerationSettingsFactory.GENERATE_AJAX)) {
			ModelDocSheet.PropertySectionConfiguration.HIDDEN_DOC_ATTRIBUTE_TYPES.add(WebMLDocAttributeType.AJAX);
		}
	}

	/**
	 * Fills the template parameters
	 * 
	 * @param params
	 */
	protected final void fillParams(Map<String, Object> params) {
		// Uses the same '|'-joined path format for these keys as the Web application generator,
		// computed from the base job's referenced projects.
		params.put("unitPluginDirs", StringUtils.join(UnitsPlugin.getUnitModel().getAbsolutePaths(
				getReferencedProjects()), '|'));
		params.put("stylePluginDirs", StringUtils.join(StylesPlugin.getStyleModel().getNamesAndAbsolutePaths(
				getReferencedProjects()), '|'));
	}

	/**
	 * Generate WebMl diagrams
	 * 
	 * @param projectFile
	 * @param tgDirPath
	 * @param id2titleMaps
	 * @param id2coordMaps
	 * @param idFigureMaps
	 * @param monitor
	 * 
	 */
	protected final void createDiagrams(IFile projectFile,
			String tgDirPath,
			Map<String, Map<String, String>> id2titleMaps,
			Map<String, Map<String, Set<String>>> id2coordMaps,
			Map<String, List<String>> idFigureMaps,
			IProgressMonitor monitor,
			Set<String> diagramIds,
			IModelDocContext modelDocContext,
			Map<String, String> imgId2fileRelPath,
			MFUIPlugin.ImageFormat imageFormat) {
		// A new creator is made on each call and receives every argument unchanged.
		new WebMLModelDocDiagramCreator().createDiagrams(projectFile,
				tgDirPath,
				id2titleMaps,
				id2coordMaps,
				idFigureMaps,
				monitor,
				diagramIds,
				modelDocContext,
				imgId2fileRelPath,
				imageFormat);

	}

	@Override
	protected final IGenerationMode getGenerationMode(IGenerationModeKindFactory.Kind generationModeKind,
			IGenerationModeKindFactory generationModeKindFactory,
			GenerationDocInfo generationDocInfo,
			File targetDir,
			Writer log) {
		// Passes this job, together with the UI bundle and templates folder given to the base
		// constructor, to the WebML factory.
		return WebMLGenerationModeFactory.INSTANCE.getGenerationMode(generationModeKind,
				generationModeKindFactory,
				generationDocInfo, targetDir, this, getUIPluginBundle(), getTemplatesFolderName(), log);
	}

	@Override
	protected final IModelDocContext createModelDocContext(List<IMFElement> selectedElements,
			Set<IMFElement> elementsToSkip, IFile projectFile,
			IGenerationMode mode, MFUIPlugin.ImageFormat imageFormat, boolean generateAppendix, Writer log, IProgressMonitor monitor, GenerationSettings generationSettings){
		// Orders the tree children with WebMLTreeChildrenComparator.INSTANCE. The generation
		// settings are passed before the image format, unlike in this method's own signature.
		return WebMLDocContext.createWebMLDocContext(selectedElements,
				elementsToSkip,
				projectFile,
				mode,
				generationSettings,
				imageFormat,
				generateAppendix,
				WebMLTreeChildrenComparator.INSTANCE,
				log,
				monitor);
	}

}
