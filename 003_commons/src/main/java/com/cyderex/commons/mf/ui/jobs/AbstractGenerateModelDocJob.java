/*
 * Builds model documentation as an Eclipse job. The constructor reads the generation settings once
 * and resolves the style folder, the target folder and the log file. `runExternal` times the run
 * and turns its outcome into a status. The outer `generateModelDoc` opens the log and runs the
 * pipeline on the root element, then removes the temporary XML and opens the result. The pipeline
 * copies the style, builds a context and draws diagrams on the UI thread. It then writes temporary
 * XML pages and a decoder map, and renders each page through the generation mode. Subclasses
 * supply `init`, `fillParams`, `createDiagrams`, `getGenerationMode` and `createModelDocContext`.
 */
package com.cyderex.commons.mf.ui.jobs;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.jobs.ExternalJob;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDoc;
import com.cyderex.commons.mf.modeldoc.ModelDocAppendix;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.modeldoc.DefaultGenerationSettings;
import com.cyderex.commons.mf.ui.modeldoc.IGenerationSettingsFactory;
import com.cyderex.commons.net.JobCanceledException;
import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyTemplate;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

/**
 * Implements `IGenerationMode.IGeneratorJob`, so the generation mode can call back into
 * `runGroovyTemplate` while it renders the pages handed to it by the per-file `generateModelDoc`.
 */
public abstract class AbstractGenerateModelDocJob extends ExternalJob implements
		IGenerationMode.IGeneratorJob {

	/**
	 * Width of the label column in the timing log. Labels are right-padded with dots to this many
	 * characters. For example, "Tot " becomes "Tot " followed by 40 dots before the values start.
	 */
	private static final int LOG_RIGHT_PAD = 44;

	/**
	 * Width of each value column in the timing log. A value such as "1234 [ms]" (9 characters) is
	 * left-padded with 11 spaces so that columns line up.
	 */
	private static final int LOG_LEFT_PAD = 20;

	/**
	 * Accepts directories only, leaving out CVS and .svn folders. `copyDirectory` uses it to
	 * choose which subfolders to recurse into.
	 */
	private static final FileFilter DIR_FILTER = FileFilterUtils
			.makeCVSAware(FileFilterUtils.makeSVNAware(FileFilterUtils
					.directoryFileFilter()));

	/**
	 * Accepts regular files except any named ".project"; `makeFileOnly` also ANDs the filter with
	 * a file-only check. `copyDirectory` uses it to choose which files to copy.
	 */
	private static final FileFilter FILE_FILTER = FileFilterUtils
			.makeFileOnly(new AbstractFileFilter() {
				@Override
				public boolean accept(File file) {
					if (file != null && file.isFile()
							&& !file.getName().equals(".project")) {
						return true;
					} else {
						return false;
					}
				}
			});

	/**
	 * Subfolder of the target directory that holds the generation log. The optional clearing step
	 * also keeps it.
	 */
	private static final String LOG_FOLDER_NAME = "log";

	/**
	 * IFile's project
	 */
	private final IFile projectFile;

	/**
	 * Root element of the model
	 */
	private final IMFRootElement rootElementProject;

	/**
	 * Exclusion list
	 */
	private final Set<IMFElement> fElementsToSkip;

	/**
	 * target dir where the documentation will be placed
	 */
	private final File targetDir;

	/**
	 * The referenced projects.
	 */
	private final IProject[] referencedProjects;

	/**
	 * Resolved from the `pluginId` passed to the constructor and dereferenced right away, so
	 * `pluginId` must name an installed bundle.
	 */
	private final Bundle uiPluginBundle;

	/**
	 * File-system URL of the bundle root, produced by `FileLocator.toFileURL`. Each page receives
	 * it as the "uiPluginDir" parameter.
	 */
	private final URL uiPluginURL;

	private final IGenerationModeKindFactory.Kind generationModeKind;

	private final IGenerationModeKindFactory generationModeKindFactory;

	private final boolean clearTargetPath;

	private final boolean generateDiagrams;

	/**
	 * Folder on disk holding the default style of the selected generation mode, found under the
	 * templates folder of the bundle. Every run copies it into targetDir/styleFolderName.
	 */
	private final File sourceStyleFile;

	private final boolean deleteXMLTempFolder;

	private final boolean openCreatedFile;

	private final MFUIPlugin.ImageFormat imageFormat;

	private final boolean generateAppendix;

	private final GenerationSettings generationSettings;

	private final GenerationDocInfo generationDocInfo;

	/**
	 * Subfolder of targetDir that receives the temporary XML pages and DecoderMap.properties. It
	 * is deleted after a run when `deleteXMLTempFolder` is set.
	 */
	private final String xmlTempFolderName;

	private final String modelDocName;

	/**
	 * Path targetDir/log/<modelDocName>Generation.log; for a modelDocName of "Model" it ends in
	 * log/ModelGeneration.log.
	 */
	private final File logFile;

	/**
	 * When set, the finished log is scanned for the text "Exception" after every run.
	 */
	private final boolean testLogFile;

	/**
	 * Taken from `GenerationDocInfo`. When true, `adjustBulkGeneration` runs on the UI thread
	 * after generation.
	 */
	private final boolean bulk;

	/**
	 * Model id passed to the usage counter each time a generation starts.
	 */
	private final String mfModelId;

	
	
	/** Constructor */
	public AbstractGenerateModelDocJob(IFile projectFile,
			DefaultGenerationSettings generationSettings, IMFRootElement rootElementProject, Set<IMFElement> elementsToSkip,
			String xmlTempFolderName, String pluginId, String modelDocName) throws IOException {
		// The string becomes the job name, which also serves as the task name in the private
		// `generateModelDoc`.
		super("Generating Documentation");
		this.modelDocName = modelDocName;
		this.uiPluginBundle = Platform.getBundle(pluginId);
		this.uiPluginURL = FileLocator.toFileURL(this.uiPluginBundle
				.getEntry("/"));
		// Marks this as a user job, so Eclipse shows its progress to the user.
		setUser(true);
		this.generationSettings = generationSettings;
		this.xmlTempFolderName = xmlTempFolderName;
		// Configure ModelDocSheet with the generation settings
		ModelDocSheet.configure(generationSettings);
		// `init` runs while `projectFile`, `rootElementProject` and most other fields are still
		// unset, and before any subclass field initializers. An implementation must therefore work
		// only from the settings argument.
		init(generationSettings);
		this.projectFile = projectFile;
		this.rootElementProject = rootElementProject;
		// elements to skip (excluded elements from documentation).
		if (elementsToSkip != null) {
			// Wraps the caller's set in a read-only view, so callees cannot change it; a null
			// argument becomes the empty set.
			this.fElementsToSkip = Collections.unmodifiableSet(elementsToSkip);
		} else {
			this.fElementsToSkip = Collections.emptySet();
		}
		this.generationDocInfo = generationSettings.getGenerationDocInfo();
		this.bulk = generationDocInfo.isBulk();
		// Writes the project file into the `GenerationDocInfo` object that the settings hold, so
		// later readers of those settings see it too.
		this.generationDocInfo.setProjectFile(projectFile);
		// `rootElementProject` must be non-null, because it is dereferenced here and again for the
		// model id.
		this.referencedProjects = MFPlugin.getDefault().getReferencedProjects(
				this.rootElementProject);
		this.mfModelId = this.rootElementProject.getModelId();

		this.targetDir = new File(generationSettings.getTargetPath());
		this.generationModeKind = generationSettings.getKind();
		this.generationModeKindFactory = generationSettings
				.getGenerationModeKindFactory();
		this.clearTargetPath = false;
		this.generateDiagrams = generationSettings
				.getCustomBooleanValue(IGenerationSettingsFactory.GENERATE_DIAGRAMS);
		this.openCreatedFile = generationSettings.isOpenCreatedFile();
		this.deleteXMLTempFolder = generationSettings.isDeleteXMLFolder();
		this.imageFormat = generationSettings.getDiagramFormat();
		// Builds a path inside the bundle such as "DocumentGeneration/<style folder>". The replace
		// turns platform separators into '/', the separator that bundle entry paths use.
		String styleFolderPath = new StringBuilder().append(
				getTemplatesFolderName()).append('/').append(
				generationModeKindFactory.getGenerationModeKind(
						generationModeKind).getDefaultStyleFolderName())
				.toString().replace(File.separatorChar, '/');
		// The bundle entry is turned into a file URL so that the style folder can be walked as a
		// `java.io.File` by `copyDirectory`.
		URL url = this.uiPluginBundle.getEntry(styleFolderPath);
		URL fileURL = FileLocator.toFileURL(url);
		this.sourceStyleFile = new File(fileURL.getFile());
		this.generateAppendix = generationSettings
				.getCustomBooleanValue(IGenerationSettingsFactory.GENERATE_APPENDIX);
		// The log lives inside the target folder, so the target folder must be writable before any
		// logging can happen.
		this.logFile = new File(this.targetDir, new StringBuilder().append(
				AbstractGenerateModelDocJob.LOG_FOLDER_NAME).append(
				File.separator).append(modelDocName).append("Generation.log")
				.toString());
		this.testLogFile = generationSettings.isTestLogFile();
	}

	/**
	 * @return The referenced projects.
	 */
	protected final IProject[] getReferencedProjects() {
		return this.referencedProjects;
	}

	/**
	 * @return the bundle of the documentation plugin currently in use.
	 */
	protected final Bundle getUIPluginBundle() {
		return this.uiPluginBundle;
	}

	/**
	 * Initialize implementation.
	 * 
	 * @param generationSettings
	 */
	protected abstract void init(DefaultGenerationSettings generationSettings);

	/**
	 * @return name of the folder relative to the plug-in containing the sources
	 */
	protected final String getTemplatesFolderName() {
		return "DocumentGeneration";
	}

	/**
	 * Fills additional params for generation
	 * 
	 * @param baseParams
	 */
	protected abstract void fillParams(Map<String, Object> baseParams);

	/**
	 * 
	 * @param projectFile
	 * @param tgDirPath
	 * @param id2titleMaps
	 * @param id2coordMaps
	 * @param idFigureMaps
	 * @param monitor
	 * @param diagramIds
	 * @param modelDocContext
	 * @param imgId2fileRelPath
	 * @param imageFormat
	 */
	protected abstract void createDiagrams(IFile projectFile, String tgDirPath,
			Map<String, Map<String, String>> id2titleMaps,
			Map<String, Map<String, Set<String>>> id2coordMaps,
			Map<String, List<String>> idFigureMaps, IProgressMonitor monitor,
			Set<String> diagramIds, IModelDocContext modelDocContext,
			Map<String, String> imgId2fileRelPath, MFUIPlugin.ImageFormat imageFormat);

	/**
	 * 
	 * @param kind
	 * @param generationModeKindFactory
	 * @param generationDocInfo
	 * @param targetDir
	 * @param log
	 * @return generation mode
	 */
	protected abstract IGenerationMode getGenerationMode(IGenerationModeKindFactory.Kind kind,
			IGenerationModeKindFactory generationModeKindFactory,
			GenerationDocInfo generationDocInfo, File targetDir, Writer log);

	/**
	 * 
	 * @param selectedElements
	 * @param elementsToSkip
	 * @param projectFile
	 * @param mode
	 * @param imageFormat
	 * @param generateAppendix
	 * @param log
	 * @param monitor
	 * @param generationSettings
	 * @return Return a new Model Doc Context
	 */
	protected abstract IModelDocContext createModelDocContext(
			List<IMFElement> selectedElements, Set<IMFElement> elementsToSkip,
			IFile projectFile, IGenerationMode mode, MFUIPlugin.ImageFormat imageFormat,
			boolean generateAppendix, Writer log, IProgressMonitor monitor,
			GenerationSettings generationSettings);

	// -----------------------//
	//
	// Abstract Job methods
	//
	// -----------------------//

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cyderex.commons.mf.jobs.ExternalJob#runExternal(org.eclipse.core
	 * .runtime.IProgressMonitor, int)
	 */
	@Override
	protected final IStatus runExternal(IProgressMonitor monitor, int port) {
		// Increments the usage counter before generating. The elapsed-time message appears only
		// when generation finishes without an exception.
		try {
			long t = System.currentTimeMillis();
			UsageStatisticsManager.INSTANCE
					.incrementModelDocGenerationCounter(this.mfModelId);
			generateModelDoc(monitor, port);
			MFUIPlugin.showGenerationTimeMessage(System.currentTimeMillis()
					- t);
			return Status.OK_STATUS;
		} catch (JobCanceledException e) {
			return Status.OK_STATUS;
		} catch (CoreException e) {
			return e.getStatus();
		} catch (Throwable e) {
			// Any other failure becomes an error status reading "Unable to generate
			// <modelDocName>" against the UI plugin bundle.
			return Statuses.getErrorStatus(e, new StringBuilder().append(
					"Unable to generate ").append(this.modelDocName)
					.toString(), MFUIPlugin.getDefault().getBundle());
		} finally {
			monitor.done();
		}
	}

	// -----------------------//
	//
	// Helpers
	//
	// -----------------------//

	/**
	 * 
	 * @param monitor
	 * @param port
	 */
	protected final void generateModelDoc(IProgressMonitor monitor, int port)
			throws Throwable {
		// Opens the log, runs the pipeline on the root element, records the total time, removes
		// the temporary XML and opens the output. In `finally` it closes the log, adjusts bulk
		// output and optionally checks the log for exceptions. `generationMode` stays null when
		// the pipeline throws, and then the later steps that depend on it are skipped.
		Writer log = null;
		IGenerationMode generationMode = null;
		try {
			// create target folder
			this.targetDir.mkdirs();
			// clear target folder, keeping the log and style folders
			if (this.clearTargetPath) {
				// Entries are collected first and deleted in a second loop. Failures to delete are
				// swallowed, so clearing never stops generation.
				List<File> filesToRemove = new ArrayList<File>();
				for (File f : this.targetDir.listFiles()) {
					boolean skip = false;
					if (f.isDirectory()
							&& (LOG_FOLDER_NAME.equals(f.getName()) || this.generationDocInfo.styleFolderName
									.equals(f.getName()))) {
						skip = true;
					}
					if (!skip) {
						filesToRemove.add(f);
					}
				}
				for (File f : filesToRemove) {
					if (f.isDirectory()) {
						try {
							FileUtils.deleteDirectory(f);
						} catch (Throwable e1) {
							// ignore folders that cannot be deleted
						}
					} else {
						// delete but do not throw an exception on failure
						try {
							f.delete();
						} catch (Throwable e1) {
							// ignore files that cannot be deleted
						}
					}
				}
			}
			long tot = System.currentTimeMillis();
			// log file
			logFile.getParentFile().mkdirs();
			// Only `write(String)` is overridden, and every log write in this class passes a
			// `String`. As a result each entry reaches the file at once, even if the job later
			// dies.
			log = new OutputStreamWriter(new FileOutputStream(logFile), "UTF-8") {
				// Flush after each write to obtain immediate file write
				@Override
				public void write(String str) throws IOException {
					super.write(str);
					flush();
				}
			};
			String projectName = this.projectFile.getProject().getName();
			if (log != null) {
				// Header: document name and mode id, the timestamp formatted in the US locale, the
				// project name, the settings dump, and the heading of the timing section.
				log
						.write(new StringBuilder().append("# ").append(
								this.modelDocName).append(" ").append(
								this.generationModeKind.id).append(" mode\n")
								.toString());
				log
						.write(new StringBuilder().append("# ").append(
								DateFormatUtils.format(new Date(),
										"yyyy-MM-dd HH:mm:ss", Locale.US))
								.append("\n").toString());
				log.write(new StringBuilder().append("# Project  : ").append(
						projectName).append("\n").toString());
				log.write("\n");
				log.write(this.generationSettings.toString());
				log.write("\n");
				log.write("# Timing Generations\n");
			}
			// Only the root element is selected. Templates and icons are always produced, and
			// diagrams depend on the settings.
			List<IMFElement> selectedElements = Lists.newArrayList();
			selectedElements.add(this.rootElementProject);
			generationMode = generateModelDoc(selectedElements, true,
					this.generateDiagrams, true, monitor, port, log);
			if (log != null) {
				// Minutes use integer division, so 125000 ms shows as "2 [min]".
				long deltaTot = System.currentTimeMillis() - tot;
				log.write(new StringBuilder().append("\n\n").append(
						StringUtils.rightPad("Tot ", LOG_RIGHT_PAD, '.'))
						.append(" ").append(
								StringUtils.leftPad(new StringBuilder().append(
										deltaTot).append(" [ms]").toString(),
										LOG_LEFT_PAD)).append(
								StringUtils.leftPad(new StringBuilder().append(
										deltaTot / 60000l).append(" [min]")
										.toString(), LOG_LEFT_PAD)).append("\n")
						.toString());
			}

			// delete temp xml folder only
			if (deleteXMLTempFolder) {
				// A failure to remove the temporary XML folder is written to the log and does not
				// fail the job.
				File xmlTempFolder = new File(targetDir, xmlTempFolderName);
				try {
					FileUtils.deleteDirectory(xmlTempFolder);
				} catch (Throwable e1) {
					if (log != null) {
						log
								.write(new StringBuilder()
										.append("\n# Exception\n")
										.append(
												ExceptionUtils
														.getFullStackTrace(e1))
										.append("\n").toString());
					}
				}
			}
			// open created file only if all is good!
			if (this.openCreatedFile && generationMode != null) {
				// Runs before the log is closed, so that any failure while opening the output can
				// still be logged.
				openCreateFile(this.targetDir, generationMode, log);
			}
		} finally {
			// The log is closed first, so that the `testLogFile` check below reads the complete
			// file.
			IOUtils.closeQuietly(log);
			log = null;
			if (this.bulk && generationMode != null) {
				final IGenerationMode generationModeForSync = generationMode;
				try {
					// `adjustBulkGeneration` runs on the UI thread. Errors from it or from
					// `syncExec` go to the plugin log and do not change the job result.
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							try {
								generationModeForSync
										.adjustBulkGeneration(AbstractGenerateModelDocJob.this.targetDir);
							} catch (Throwable e) {
								Logs.logError(e, MFUIPlugin.getDefault()
										.getBundle());
							}
						}
					});
				} catch (Throwable e1) {
					Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
				}
			}
			if (this.testLogFile) {
				try {
					// When the log contains "Exception", its text is printed to stderr. The
					// assertion that follows then fails, and its stack trace is printed by the
					// catch below, so the job status is not affected.
					String logFileContent = FileUtils.readFileToString(logFile);
					boolean exceptionFound = logFileContent
							.contains("Exception");
					if (exceptionFound) {
						System.err.println(logFileContent);
					}
					Assert.isTrue(!exceptionFound, new StringBuilder().append(
							"Exception in ").append(logFile).toString());
				} catch (Throwable e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * 
	 * @param targetDir
	 * @param generationMode
	 * @param log
	 */
	private static void openCreateFile(final File targetDir,
			final IGenerationMode generationMode, final Writer log) {
		try {
			// `generationMode.openCreateFile` runs synchronously on the UI thread. Any exception
			// is written to the log, and failures while writing that log entry are ignored.
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					generationMode.openCreateFile(targetDir);
				}
			});
		} catch (Throwable e) {
			try {
				log
						.write(new StringBuilder().append("\n# Exception\n")
								.append(ExceptionUtils.getFullStackTrace(e))
								.append("\n").toString());
			} catch (Throwable e1) {
			}
		}
	}

	/**
	 * 
	 * @param selectedElements
	 * @param executeGroovyTemplates
	 * @param createDiagram
	 * @param createIcons
	 * @param monitor
	 * @param port
	 * @param log
	 * @return generation mode
	 */
	private final IGenerationMode generateModelDoc(
			final List<IMFElement> selectedElements,
			boolean executeGroovyTemplates, final boolean createDiagram,
			final boolean createIcons, final IProgressMonitor monitor,
			final int port, Writer log) throws Throwable {
		// The job's 100 ticks are spent as 1 here, then 8 for the context, 12 for diagrams, 20 for
		// XML, 50 for files and 9 for the end notification, which adds up to 100.
		monitor.beginTask(getName(), 100);
		// The first tick is reported through `syncExec` on the UI thread. A failure there only
		// goes to the plugin log.
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				try {
					monitor.worked(1);
				} catch (Throwable e) {
					// log the error
					Logs.logError(e, MFUIPlugin.getDefault().getBundle());
				}
			}
		});
		Map<String, Object> baseParams = new HashMap<String, Object>();
		IModelDocContext modelDocContext = null;
		IGenerationMode mode = null;
		try {
			long t = System.currentTimeMillis();

			// copy style
			File targetStyleFile = new File(targetDir,
					generationDocInfo.styleFolderName);
			Assert.isTrue(this.sourceStyleFile.isDirectory(), new StringBuilder(
					"Invalid ").append(this.modelDocName).append(" source folder '")
					.append(this.sourceStyleFile).append("'").toString());
			copyDirectory(this.sourceStyleFile, targetStyleFile);

			mode = getGenerationMode(generationModeKind,
					generationModeKindFactory, generationDocInfo, targetDir,
					log);

			/** Create ModelDoc context */
			modelDocContext = createModelDocContext(selectedElements,
					fElementsToSkip, projectFile, mode, imageFormat,
					generateAppendix, log, new SubProgressMonitor(monitor, 8),
					generationSettings);
			List<IModelDocContext.ModelInfo> modelInfoList = modelDocContext.getModelInfoList();
			// When appendices are disabled, an empty list stands in, so the appendix loops below
			// do nothing.
			List<IModelDocContext.AppendixInfo> appendixInfoList = generateAppendix ? modelDocContext
					.getAppendixInfoList() : new ArrayList<IModelDocContext.AppendixInfo>();
			long modelInfoListSize = modelInfoList.size();
			// Maps each page id to its output file name for both models and appendices. The
			// per-file `generateModelDoc` uses it to find where a page goes. An appendix id equal
			// to a model id replaces the model's entry, because appendices are added later.
			Map<String, String> pageId2fileNameMap = new HashMap<String, String>();
			for (IModelDocContext.ModelInfo modelInfo : modelInfoList) {
				pageId2fileNameMap.put(modelInfo.id, modelInfo.fileName);
			}
			for (IModelDocContext.AppendixInfo appendixInfo : appendixInfoList) {
				pageId2fileNameMap.put(appendixInfo.id, appendixInfo.fileName);
			}
			baseParams.put("pageId2fileNameMap", pageId2fileNameMap);
			if (log != null) {
				long deltaT = System.currentTimeMillis() - t;
				log.write(new StringBuilder().append(StringUtils.rightPad(
						new StringBuilder().append("Creating ").append(
								modelInfoListSize).append(" ").append(
								this.modelDocName).append("Models ").toString(),
						LOG_RIGHT_PAD, '.')).append(" ").append(
						StringUtils.leftPad(new StringBuilder().append(deltaT)
								.append(" [ms]").toString(), LOG_LEFT_PAD))
						.append(
								StringUtils.leftPad(new StringBuilder().append(
										deltaT / 60000l).append(" [min]")
										.toString(), LOG_LEFT_PAD)).append("\n")
						.toString());
				t = System.currentTimeMillis();
			}
			// Fills `baseParams` with the five diagram maps and, if diagrams are enabled, lets the
			// subclass draw them, with 12 ticks.
			createDiagrams(baseParams, projectFile,
					targetDir.getAbsolutePath(), imageFormat, createDiagram,
					modelDocContext, new SubProgressMonitor(monitor, 12));
			if (log != null) {
				long diagramsCount = 0l;
				try {
					// Counts diagrams from the `imgId2fileRelPath` map that the subclass filled.
					// If the entry is missing, the count stays 0.
					diagramsCount = ((Map<String, String>) baseParams
							.get("imgId2fileRelPath")).size();
				} catch (Throwable e1) {
				}
				long detalT = System.currentTimeMillis() - t;
				log.write(new StringBuilder().append(StringUtils.rightPad(
						new StringBuilder().append("Creating ").append(
								diagramsCount).append(" diagrams ").toString(),
						LOG_RIGHT_PAD, '.')).append(" ").append(
						StringUtils.leftPad(new StringBuilder().append(detalT)
								.append(" [ms]").toString(), LOG_LEFT_PAD))
						.append(
								StringUtils.leftPad(new StringBuilder().append(
										detalT / 60000l).append(" [min]")
										.toString(), LOG_LEFT_PAD)).toString());
				// The average is written only for a non-zero count, which avoids division by zero.
				// For example, 3000 ms over 4 diagrams gives "Avg = 750 [ms]" and "0 [min]".
				if (diagramsCount > 0) {
					log
							.write(new StringBuilder().append(
									StringUtils.leftPad("", LOG_LEFT_PAD))
									.append(
											StringUtils.leftPad("", LOG_LEFT_PAD))
									.append("Avg = ")
									.append(
											StringUtils
													.leftPad(
															new StringBuilder()
																	.append(
																			detalT
																					/ diagramsCount)
																	.append(
																			" [ms]")
																	.toString(),
															LOG_LEFT_PAD))
									.append(
											StringUtils
													.leftPad(
															new StringBuilder()
																	.append(
																			detalT
																					/ (diagramsCount * 60000l))
																	.append(
																			" [min]")
																	.toString(),
															LOG_LEFT_PAD))
									.toString());
				}
				log.write("\n");
				t = System.currentTimeMillis();
			}
			// create xml files from modelInfoList
			IProgressMonitor writeXMLFileMonitor = new SubProgressMonitor(
					monitor, 20);
			writeXMLFileMonitor.beginTask(new StringBuilder().append(
					"Create ").append(this.modelDocName).append("XML").toString(), (int) modelInfoListSize + 1);
			List<File> modelDocPages = new ArrayList<File>();
			List<File> modelDocExtraPages = new ArrayList<File>();
			File xmlTempFolder = new File(targetDir, xmlTempFolderName);
			xmlTempFolder.mkdirs();
			// Each model is written as one or more XML page files in the temp folder. A failure
			// here aborts the run, whereas a failing appendix below is only logged and skipped.
			for (IModelDocContext.ModelInfo modelInfo : modelInfoList) {
				ModelDoc modelDoc = modelDocContext.createModelDoc(modelInfo,
						generationDocInfo);
				modelDocPages.addAll(modelDoc.createPages(xmlTempFolder));
				writeXMLFileMonitor.worked(1);
			}
			for (IModelDocContext.AppendixInfo appendixInfo : appendixInfoList) {
				try {
					ModelDocAppendix modelDocAppendix = modelDocContext
							.createModelDocAppendix(appendixInfo);
					modelDocExtraPages.addAll(modelDocAppendix
							.createPages(xmlTempFolder));
				} catch (Throwable e1) {
					if (log != null) {
						log.write(new StringBuilder()
								.append("\n# Exception\n")
								.append(
										ExceptionUtils.getFullStackTrace(e1))
								.append("\n").toString());
					}
				}
			}
			writeXMLFileMonitor.worked(1);
			// DECODER FILE
			Map<String, String[]> anchorReferenceDecoderMap = modelDocContext
					.getAnchorReferenceDecoderMap();
			baseParams.put("anchorReferenceDecoderMap",
					anchorReferenceDecoderMap);
			Writer decoderMapWriter = null;
			try {
				decoderMapWriter = new OutputStreamWriter(new FileOutputStream(
						new File(xmlTempFolder, "DecoderMap.properties")),
						"UTF-8");
				decoderMapWriter.write("# Decoder Map\n");
				decoderMapWriter
						.write("# anchorRefTemp=[pageId,internalReference] \n");
				// Keys are sorted so that the file has a stable order. Entries with null or empty
				// arrays are left out, and each written line has the form key=[a,b].
				List<String> keys = new ArrayList<String>(
						anchorReferenceDecoderMap.keySet());
				Collections.sort(keys);
				for (String k : keys) {
					String[] value = anchorReferenceDecoderMap.get(k);
					if (value != null && value.length > 0) {
						String v = new StringBuilder().append("[").append(
								StringUtils.join(value, ",")).append("]")
								.toString();
						decoderMapWriter.write(new StringBuilder().append(k)
								.append("=").append(v).append("\n").toString());
					}
				}
				decoderMapWriter.flush();
			} catch (Throwable e1) {
				// A failure while writing the decoder file is logged and does not stop generation.
				if (log != null) {
					log
							.write(new StringBuilder()
									.append("\n# Exception\n")
									.append(
											ExceptionUtils
													.getFullStackTrace(e1))
									.append("\n").toString());
				}
			} finally {
				IOUtils.closeQuietly(decoderMapWriter);
			}
			// Calculate file size
			long allFileSize = 0l;
			long modelDocPagesSize = modelDocPages.size()
					+ modelDocExtraPages.size();
			for (File modelDocPageFile : modelDocPages) {
				allFileSize += modelDocPageFile.length();
			}
			for (File modelDocExtraPageFile : modelDocExtraPages) {
				allFileSize += modelDocExtraPageFile.length();
			}
			allFileSize = allFileSize / 1024;
			writeXMLFileMonitor.done();
			if (log != null) {
				long deltaT = System.currentTimeMillis() - t;
				log.write(new StringBuilder().append(StringUtils.rightPad(
						new StringBuilder().append("Creating ").append(
								modelDocPagesSize).append(" ").append(
								this.modelDocName).append(" temp XML files ")
								.toString(), LOG_RIGHT_PAD, '.')).append(" ")
						.append(
								StringUtils.leftPad(new StringBuilder().append(
										deltaT).append(" [ms]").toString(),
										LOG_LEFT_PAD)).append(
								StringUtils.leftPad(new StringBuilder().append(
										deltaT / 60000l).append(" [min]")
										.toString(), LOG_LEFT_PAD)).append(
								StringUtils.leftPad(new StringBuilder().append(
										allFileSize).append(" [KB]").toString(),
										LOG_LEFT_PAD)).toString());
				// Per-page averages of time and size are written only for a non-zero page count.
				// For example, 6000 ms and 30 KB over 3 pages gives 2000 [ms] and 10 [KB].
				if (modelDocPagesSize > 0) {
					log
							.write(new StringBuilder()
									.append(
											StringUtils.leftPad("", LOG_LEFT_PAD))
									.append("Avg = ")
									.append(
											StringUtils
													.leftPad(
															new StringBuilder()
																	.append(
																			deltaT
																					/ modelDocPagesSize)
																	.append(
																			" [ms]")
																	.toString(),
															LOG_LEFT_PAD))
									.append(
											StringUtils
													.leftPad(
															new StringBuilder()
																	.append(
																			deltaT
																					/ (modelDocPagesSize * 60000l))
																	.append(
																			" [min]")
																	.toString(),
															LOG_LEFT_PAD))
									.append(
											StringUtils
													.leftPad(
															new StringBuilder()
																	.append(
																			allFileSize
																					/ modelDocPagesSize)
																	.append(
																			" [KB]")
																	.toString(),
															LOG_LEFT_PAD))
									.toString());
				}
				log.write("\n");
				t = System.currentTimeMillis();
			}
			// Process all files
			t = System.currentTimeMillis();
			// The 50 ticks are split into one unit per temporary page, covering both model and
			// appendix pages.
			IProgressMonitor writeTargetFileMonitor = new SubProgressMonitor(
					monitor, 50);
			writeTargetFileMonitor.beginTask("Create Files",
					(int) modelDocPagesSize);
			if (executeGroovyTemplates) {
				for (File modelDocPage : modelDocPages) {
					// Each page is rendered by the per-file `generateModelDoc`, which reads the
					// XML and delegates to the mode.
					generateModelDoc(modelDocPage, baseParams, modelDocContext,
							writeTargetFileMonitor, port, log);
					writeTargetFileMonitor.worked(1);
				}
				for (File modelDocExtraPage : modelDocExtraPages) {
					generateModelDoc(modelDocExtraPage, baseParams,
							modelDocContext, writeTargetFileMonitor, port, log);
					writeTargetFileMonitor.worked(1);
				}
			}
			writeTargetFileMonitor.done();
			if (log != null) {
				long deltaT = System.currentTimeMillis() - t;
				log.write(new StringBuilder().append(StringUtils.rightPad(
						new StringBuilder().append("Creating ").append(
								modelDocPagesSize).append(" ").append(
								this.modelDocName).append(" files ").toString(),
						LOG_RIGHT_PAD, '.')).append(" ").append(
						StringUtils.leftPad(new StringBuilder().append(deltaT)
								.append(" [ms]").toString(), LOG_LEFT_PAD))
						.append(
								StringUtils.leftPad(new StringBuilder().append(
										deltaT / 60000l).append(" [min]")
										.toString(), LOG_LEFT_PAD)).append(
								StringUtils.leftPad(new StringBuilder().append(
										allFileSize).append(" [KB]").toString(),
										LOG_LEFT_PAD)).toString());
				if (modelDocPagesSize > 0) {
					log
							.write(new StringBuilder()
									.append(
											StringUtils.leftPad("", LOG_LEFT_PAD))
									.append("Avg = ")
									.append(
											StringUtils
													.leftPad(
															new StringBuilder()
																	.append(
																			deltaT
																					/ modelDocPagesSize)
																	.append(
																			" [ms]")
																	.toString(),
															LOG_LEFT_PAD))
									.append(
											StringUtils
													.leftPad(
															new StringBuilder()
																	.append(
																			deltaT
																					/ (modelDocPagesSize * 60000l))
																	.append(
																			" [min]")
																	.toString(),
															LOG_LEFT_PAD))
									.append(
											StringUtils
													.leftPad(
															new StringBuilder()
																	.append(
																			allFileSize
																					/ modelDocPagesSize)
																	.append(
																			" [KB]")
																	.toString(),
															LOG_LEFT_PAD))
									.toString());
				}
				log.write("\n");
				t = System.currentTimeMillis();
			}
			// CREATE ICONS
			if (createIcons) {
				t = System.currentTimeMillis();
				// The context writes the icons into the target folder and returns how many it
				// wrote, for the log line.
				int iconsCount = modelDocContext.createIcons(targetDir);
				if (log != null) {
					long deltaT = System.currentTimeMillis() - t;
					log.write(new StringBuilder().append(StringUtils.rightPad(
							new StringBuilder().append("Writing ").append(
									iconsCount).append(" icons ").toString(),
							LOG_RIGHT_PAD, '.')).append(" ").append(
							StringUtils.leftPad(new StringBuilder().append(
									deltaT).append(" [ms]").toString(),
									LOG_LEFT_PAD)).append("\n").toString());
					t = System.currentTimeMillis();
				}
			}
			// Generation Check
			if (executeGroovyTemplates) {
				// The anchor check runs only after every page has been rendered.
				modelDocContext.checkAnchorsForCommentedElements();
			}
			return mode;
		} catch (Throwable e1) {
			// The stack trace is written to the log, and the exception is rethrown so that
			// `runExternal` can turn it into a status.
			if (log != null) {
				log
						.write(new StringBuilder().append(
								"\n# Exception\n").append(
								ExceptionUtils.getFullStackTrace(e1)).append(
								"\n").toString());
			}
			throw e1;
		} finally {
			// The end notification (9 ticks) and the disposal of the context run whether or not
			// generation succeeded. The inner `finally` clears the params and ends the monitor
			// even if either of them throws.
			try {
				// Manage notification of end Generation
				if (modelDocContext != null
						&& modelDocContext.getMode() != null) {
					modelDocContext.getMode().notifyEndGeneration(
							modelDocContext, generationSettings,
							new SubProgressMonitor(monitor, 9));
				}
				// Dispose the context
				if (modelDocContext != null) {
					modelDocContext.dispose();
					modelDocContext = null;
				}
			} finally {
				baseParams.clear();
				monitor.done();
			}
		}
	}

	/**
	 * 
	 * @param inputFile
	 * @param baseParams
	 * @param modelDocContext
	 * @param monitor
	 * @param port
	 * @param log
	 * @throws Throwable
	 */
	protected final void generateModelDoc(File inputFile,
			Map<String, Object> baseParams, IModelDocContext modelDocContext,
			IProgressMonitor monitor, int port, Writer log) throws Throwable {
		// Parses one temporary XML page and finds its output file through the page's id attribute.
		// It builds the template parameters and then lets the mode render the file. Of the 100
		// ticks, 5 go to preparation and 95 to the mode.
		int totalWord = 100;
		monitor.beginTask("Write " + modelDocContext.getMode().getLabel()
				+ " file", totalWord);
		InputStream inStream = null;
		// A shallow copy, so entries added for this page stay out of `baseParams`, while the maps
		// inside them are shared.
		Map<String, Object> params = new HashMap<String, Object>(baseParams);
		try {
			long t = System.currentTimeMillis();
			// read XML FILE
			inStream = FileUtils.openInputStream(inputFile);
			// Read without resolving external entities
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Element modelDocPage = reader.read(inStream)
					.getRootElement();
			IOUtils.closeQuietly(inStream);
			String pageId = modelDocPage.valueOf("@id");
			Map<String, String> pageId2fileNameMap = (Map<String, String>) baseParams
					.get("pageId2fileNameMap");
			// The page id must be present in `pageId2fileNameMap`. A missing id yields a null file
			// name, and the `File` constructor then throws `NullPointerException`.
			String targetFileName = pageId2fileNameMap.get(pageId);
			File targetFile = new File(targetDir, targetFileName);
			targetFile.getParentFile().mkdirs();
			int targetFilePathLength = targetDir.getCanonicalPath().length();
			params.put("pageNode", modelDocPage);
			if (log != null && "".equals("2")) {
				log
						.write(new StringBuilder()
								.append(
										StringUtils.rightPad(
												"Creation file ",
												LOG_RIGHT_PAD, '.')).append(" ")
								.append(
										targetFile.getCanonicalPath().substring(
												targetFilePathLength)).append(
										"\n").toString());
				log.write(new StringBuilder().append("Reading ").append(
						inputFile.getCanonicalPath()).append(" = ").append(
						System.currentTimeMillis() - t).append(" [ms]\n")
						.toString());
			}
			t = System.currentTimeMillis();
			Map<String, Map<String, String>> elementIdToAnchorNames = modelDocContext
					.getElementId2AnchorNames();
			params.put("elementIdToAnchorNames", elementIdToAnchorNames);
			// Union of the anchor names of all elements. Duplicate names collapse into one entry.
			Set<String> usedFullAnchorNames = new HashSet<String>();
			for (Map<String, String> map : elementIdToAnchorNames.values()) {
				usedFullAnchorNames.addAll(map.values());
			}
			params.put("usedFullAnchorNames", usedFullAnchorNames);
			// BUILD TITLE
			params.put("modelDocTitle", this.generationDocInfo.getTitle());
			params.put("modelDocProjectRevision", this.generationDocInfo
					.getProjectRevision());
			params.put("modelDocGenerationDate",
					this.generationDocInfo.creationDateAsString);
			// A null author is passed to templates as an empty string.
			params.put("modelDocAuthor", StringUtils.defaultString(this.generationDocInfo.getAuthor()));
			params.put("modelDocCompanyName", this.generationDocInfo
					.getCompanyName());
			params.put("templatesFolder", getTemplatesFolderName());
			// The port of the external job, passed as a string so that templates can connect to
			// its event socket.
			params.put("eventSocketPort", Integer.toString(port));
			params.put("uiPluginDir", new File(this.uiPluginURL.getFile())
					.getAbsolutePath());
			// fill additional params
			fillParams(params);
			params.put("targetDir", this.targetDir.getAbsolutePath());
			monitor.worked(5);
			totalWord = totalWord - 5;
			modelDocContext.getMode().generate(targetFileName, totalWord,
					params, monitor);
		} finally {
			// Closing again here covers a parse that failed before the earlier close.
			// `closeQuietly` makes the second close harmless.
			IOUtils.closeQuietly(inStream);
			inStream = null;
			params.clear();
			params = null;
			monitor.done();
		}
	}

	/**
	 * @param params
	 * @param projectFile
	 * @param tgDirPath
	 * @param imageFormat
	 * @param createDiagram
	 * @param modelDocContext
	 * @param monitor
	 */
	private final void createDiagrams(final Map<String, Object> params,
			final IFile projectFile, final String tgDirPath,
			final MFUIPlugin.ImageFormat imageFormat, final boolean createDiagram,
			final IModelDocContext modelDocContext, final IProgressMonitor monitor) {
		// The five maps are registered in params before the `createDiagram` check, so templates
		// find them, empty, even when diagrams are disabled. The subclass fills these same map
		// objects on the UI thread. Its errors are logged, and generation carries on without
		// diagrams.
		try {
			final Map<String, Map<String, String>> id2titleMaps = new HashMap<String, Map<String, String>>();
			final Map<String, Map<String, Set<String>>> id2coordMaps = new HashMap<String, Map<String, Set<String>>>();
			final Map<String, List<String>> idFigureMaps = new HashMap<String, List<String>>();
			final Map<String, String> imgId2fileRelPath = new HashMap<String, String>();
			final Set<String> diagramIds = new HashSet<String>();
			params.put("id2titleMaps", id2titleMaps);
			params.put("id2coordMaps", id2coordMaps);
			params.put("idFigureMaps", idFigureMaps);
			params.put("diagramIds", diagramIds);
			params.put("imgId2fileRelPath", imgId2fileRelPath);

			if (!createDiagram) {
				return;
			}

			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					try {
						createDiagrams(projectFile, tgDirPath, id2titleMaps,
								id2coordMaps, idFigureMaps, monitor, diagramIds,
								modelDocContext, imgId2fileRelPath, imageFormat);
					} catch (Throwable e) {
						// log the error
						Logs.logError(e, MFUIPlugin.getDefault().getBundle());
					}
				}
			});
		} finally {
			monitor.done();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cyderex.commons.mf.modeldoc.modes.IGenerationMode.IGeneratorJob
	 * #runGroovyTemplate(java.io.File, java.util.Map, java.io.Writer,
	 * org.eclipse.core.runtime.IProgressMonitor, int, java.io.Writer)
	 */
	@Override
	public final void runGroovyTemplate(File file, Map<String, Object> params,
			Writer writer, IProgressMonitor monitor, int ticks, Writer log)
			throws TransformException, IOException {
		// Called by the generation mode for each template. When a monitor is given, a sub-monitor
		// worth `ticks` is passed to `initMainMonitor`. The template for the file is fetched from
		// the shared Groovy registry and evaluated with `params` into `writer`.
		long t = System.currentTimeMillis();
		if (monitor != null) {
			initMainMonitor(new SubProgressMonitor(monitor, ticks));
		}
		GroovyTemplate mainTemplate = GroovyHelper.REGISTRY.getGroovyTemplate(
				file, null, GroovyHelper.CLASS_LOADER);
		mainTemplate.evaluate(params, writer);
		if (log != null && "".equals("2")) {
			log.write(new StringBuilder().append("Running_Groovy_").append(
					file.getCanonicalPath()).append(" = ").append(
					System.currentTimeMillis() - t).append(" [ms]\n")
					.toString());
		}
		t = System.currentTimeMillis();
	}

	/**
	 * @param files
	 * @return files, or an empty array if null
	 */
	private static final File[] toFileArray(File[] files) {
		// `listFiles` returns null when the path is not a directory or cannot be read, so callers
		// receive an empty array instead.
		if (files == null) {
			return FileUtils.EMPTY_FILE_ARRAY;
		}
		return files;
	}

	/**
	 * @param sourceDir
	 * @param tgDir
	 */
	private static final void copyDirectory(File sourceDir, File tgDir)
			throws IOException {
		// Recurses into subfolders first and then copies the files. Existing target files are
		// overwritten, and files present only in the target are left alone.
		tgDir.mkdirs();
		for (File dir : toFileArray(sourceDir.listFiles(DIR_FILTER))) {
			copyDirectory(dir, new File(tgDir, dir.getName()));
		}
		for (File file : toFileArray(sourceDir.listFiles(FILE_FILTER))) {
			FileUtils.copyFile(file, new File(tgDir, file.getName()));
		}
	}

}
