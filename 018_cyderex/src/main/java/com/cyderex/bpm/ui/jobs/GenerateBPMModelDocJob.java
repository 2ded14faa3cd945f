/*
 * Configures and runs BPM model documentation on top of the generic model-doc job. The init hook
 * turns the job's custom boolean settings into static flags and hidden-attribute entries on other
 * classes, so these switches are seen by every user of those classes, not just this job. The other
 * hooks hand off to BPM-specific pieces: a generation-mode factory, a documentation context
 * factory, and a diagram creator. The diagram creator runs while the scenarios manager's state is
 * swapped out and then put back.
 */
package com.cyderex.bpm.ui.jobs;

import com.cyderex.bpm.core.modeldoc.BPMDocAttributeType;
import com.cyderex.bpm.core.modeldoc.BPMGenerationSettingsFactory;
import com.cyderex.bpm.core.modeldoc.sections.LaneHeaderSection;
import com.cyderex.bpm.core.modeldoc.sections.NavigationSummarySection;
import com.cyderex.bpm.core.operations.AbstractActivityClipboardHandler;
import com.cyderex.bpm.core.operations.ParallelGatewayClipboardHandler;
import com.cyderex.bpm.ui.editors.ScenariosManager;
import com.cyderex.bpm.ui.editors.ScenariosManagerProvider;
import com.cyderex.bpm.ui.jobs.modeldoc.BPMDocContext;
import com.cyderex.bpm.ui.jobs.modeldoc.BPMGenerationModeFactory;
import com.cyderex.bpm.ui.jobs.modeldoc.BPMModelDocDiagramCreator;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDoc;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.jobs.AbstractGenerateModelDocJob;
import com.cyderex.commons.mf.ui.modeldoc.DefaultGenerationSettings;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Model documentation job for BPM projects. The plugin id "com.cyderex.ide.ui" and the name
 * "BPMDoc" are fixed here and passed to the base job.
 */
public final class GenerateBPMModelDocJob extends AbstractGenerateModelDocJob {

	/**
	 * Creates a new GenerateModelDocJob
	 * 
	 * @param projectFile
	 * @param generationSettings
	 * @param rootElementProject
	 * @param elementsToSkip
	 * @param xmlTempFolderName
	 * @throws IOException
	 *             if unable to access temporary folder
	 */
	public GenerateBPMModelDocJob(
			final IFile projectFile,
			DefaultGenerationSettings generationSettings,
			IMFRootElement rootElementProject, Set<IMFElement> elementsToSkip, String xmlTempFolderName)
			throws IOException {
		super(projectFile, generationSettings, rootElementProject, elementsToSkip, xmlTempFolderName, "com.cyderex.ide.ui", "BPMDoc");
	}
	
	/**
	 * Each setting is read with getCustomBooleanValue using keys from
	 * BPMGenerationSettingsFactory, and the results go into static fields of other classes rather
	 * than into this job.
	 */
	@Override
	protected final void init(DefaultGenerationSettings generationSettings) {
		// Unless all properties are requested, the general and appearance categories and five BPM
		// attribute categories are added to the shared hidden set. When the setting is on, the set
		// is left as it is.
		if (!generationSettings.getCustomBooleanValue(BPMGenerationSettingsFactory.GENERATE_ALL_PROPS)) {
			// hide attributes
			ModelDocSheet.PropertySectionConfiguration.HIDDEN_DOC_ATTRIBUTE_TYPES.add(ModelDocAttributeType.GENERAL);
			ModelDocSheet.PropertySectionConfiguration.HIDDEN_DOC_ATTRIBUTE_TYPES.add(ModelDocAttributeType.APPEARANCE);
			// add again to hidden the publish attributes if we don't want to generate the general ones
			ModelDocSheet.PropertySectionConfiguration.HIDDEN_DOC_ATTRIBUTE_TYPES.add(BPMDocAttributeType.PUBLISH);
			ModelDocSheet.PropertySectionConfiguration.HIDDEN_DOC_ATTRIBUTE_TYPES.add(BPMDocAttributeType.CONDITION);
			ModelDocSheet.PropertySectionConfiguration.HIDDEN_DOC_ATTRIBUTE_TYPES.add(BPMDocAttributeType.DURATION_PROCESSING);
			ModelDocSheet.PropertySectionConfiguration.HIDDEN_DOC_ATTRIBUTE_TYPES.add(BPMDocAttributeType.DURATION_WAIT);
			ModelDocSheet.PropertySectionConfiguration.HIDDEN_DOC_ATTRIBUTE_TYPES.add(BPMDocAttributeType.NOTIFICATION);
		}
		if (!generationSettings.getCustomBooleanValue(BPMGenerationSettingsFactory.GENERATE_DESCRIPTIONS)) {
			// The flag is only ever assigned false here, so with descriptions enabled it keeps
			// whatever value it already holds.
			ModelDoc.ENABLE_DESCRIPTION = false;
		}
		// Unlike the branches above, the four assignments that follow run on every call, so each
		// flag takes the current setting whether it is true or false.
		final boolean GEN_EVENTS = generationSettings.getCustomBooleanValue(BPMGenerationSettingsFactory.GENERATE_EVENTS);
		AbstractActivityClipboardHandler.ENABLE_EVENTS_FOR_MODEL_DOC = GEN_EVENTS;
		ParallelGatewayClipboardHandler.ENABLE_FOR_MODEL_DOC = generationSettings.getCustomBooleanValue(BPMGenerationSettingsFactory.GENERATE_PARALLEL_GATEWAYS);
		NavigationSummarySection.ENABLE_CONNECTORS_FOR_MODEL_DOC = generationSettings.getCustomBooleanValue(BPMGenerationSettingsFactory.GENERATE_FLOW_CONNECTORS);
		LaneHeaderSection.GENERATE_TEXTANNOTATIONS = generationSettings.getCustomBooleanValue(BPMGenerationSettingsFactory.GENERATE_TEXTANNOTATIONS);
	}

	/**
	 * Contributes no extra parameters and leaves the map unchanged.
	 */
	@Override
	protected final void fillParams(Map<String, Object> params) {
	}

	/**
	 * Renders diagram images through BPMModelDocDiagramCreator, passing every argument on
	 * unchanged, while the project's scenarios manager has restoreBackup(null) applied.
	 */
	@Override
	protected final void createDiagrams(IFile projectFile, String tgDirPath,
			Map<String, Map<String, String>> id2titleMaps,
			Map<String, Map<String, Set<String>>> id2coordMaps,
			Map<String, List<String>> idFigureMaps, IProgressMonitor monitor,
			Set<String> diagramIds, IModelDocContext modelDocContext, 
			Map<String, String> imgId2fileRelPath, MFUIPlugin.ImageFormat imageFormat) {
		IMFRootElement rootElement = modelDocContext.getProjectRootElement();
		ScenariosManager scenariosManager = ScenariosManagerProvider.getDefault().getScenariosManager(rootElement);
		// The backup is taken before the null restore so the manager's earlier state can be
		// reinstated afterwards. When the provider returns no manager, both the backup and the
		// restore steps are skipped.
		ScenariosManager.ScenariosManagerBackup scenariosManagerBackup = scenariosManager != null ? scenariosManager.getBackup() : null;
		try {
			if (scenariosManager != null) {
				scenariosManager.restoreBackup(null);
			}
			new BPMModelDocDiagramCreator().createDiagrams(projectFile, tgDirPath, id2titleMaps, id2coordMaps, 
					idFigureMaps, monitor, diagramIds, modelDocContext, imgId2fileRelPath, imageFormat);
		} finally {
			// Runs in finally so the saved state is restored even if diagram creation throws.
			if (scenariosManager != null) {
				scenariosManager.restoreBackup(scenariosManagerBackup);
			}
		}
	}
	
	@Override
	protected final IGenerationMode getGenerationMode(
					IGenerationModeKindFactory.Kind generationModeKind,
					IGenerationModeKindFactory generationModeKindFactory,
					GenerationDocInfo generationDocInfo, File targetDir,
					Writer log) {
		
		// Delegates to the BPM mode factory singleton. Besides the incoming arguments and the log,
		// it passes this job, the UI plugin bundle and the templates folder name taken from the
		// base class.
		return BPMGenerationModeFactory.INSTANCE.getGenerationMode(generationModeKind,  
				generationModeKindFactory, generationDocInfo, targetDir, this, getUIPluginBundle(), 
				getTemplatesFolderName(), log);
	}

	@Override
	protected final IModelDocContext createModelDocContext(List<IMFElement> selectedElements,
			Set<IMFElement> elementsToSkip, IFile projectFile, IGenerationMode mode, MFUIPlugin.ImageFormat imageFormat,
			boolean generateAppendix, Writer log, IProgressMonitor monitor,
			GenerationSettings generationSettings) {
		// Builds the context through BPMDocContext using its OBJECT_COMPARATOR. Note that
		// generationSettings comes before imageFormat in the factory's argument order, unlike in
		// this method's own parameters.
		return BPMDocContext.createBPMDocContext(selectedElements, elementsToSkip,
				projectFile, mode, generationSettings, imageFormat, generateAppendix, BPMDocContext.OBJECT_COMPARATOR, 
				log, monitor);
	}
}
