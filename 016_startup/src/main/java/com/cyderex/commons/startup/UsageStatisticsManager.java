/*
 * Keeps IDE usage statistics: long counters held in the startup plugin's preference store, a
 * random installation id, the user's opt-in state, and a snapshot of what the open workspace
 * projects contain. Each counter read or increment, whether from the type enum or from the diagram
 * and model-doc methods, goes through the counter map of the INSTANCE singleton. That map is built
 * lazily once, and a lookup asserts that its key exists, so only names registered in
 * getPreferenceNames can be used. The opt-in state is stored as an enum name:
 * askUsageStatisticsActivation sets it only while it is UNKNOWN, and sendUsageStatistics sends a
 * request only when it reads ENABLED.
 */
package com.cyderex.commons.startup;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.internal.data.UsageStatisticsData;
import com.cyderex.commons.startup.internal.dialogs.UsageStatisticsActivationDialog;
import com.cyderex.commons.startup.internal.server.IServerHandler;
import com.cyderex.commons.startup.internal.server.IServerResponse;
import com.cyderex.commons.startup.internal.server.ServerHandlerFactory;

import java.util.Collections;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;

/**
 * Singleton with a private constructor; counters are always resolved through INSTANCE, so the map
 * in fPreferenceNames is the single registry of valid counter keys.
 */
public final class UsageStatisticsManager {

	/**
	 * UNKNOWN covers both "no choice made yet" and a stored value that does not parse as one of
	 * these names.
	 */
	public static enum UsageStatisticsState {
		ENABLED, DISABLED, UNKNOWN;
	}

	/**
	 * Each constant owns one counter. Constants with no explicit name derive their key from
	 * name(), so renaming such a constant moves it to a new key and the count stored under the old
	 * key is no longer read.
	 */
	public static enum UsageStatisticsType {
		WEB_GENERATION ("GENERATION_PREF_NAME"),
		MOBILE_GENERATION ("MOBILE_GENERATION_PREF_NAME"),
		PUBLISH_GENERATION ("PUBLISH_GENERATION_PREF_NAME"),
		MODEL_WARNING_GENERATION ("MODEL_WARNING_GENERATION_PREF_NAME"),
		LAYOUT_WARNING_GENERATION ("LAYOUT_WARNING_GENERATION_PREF_NAME"),
		WR_TUTORIAL, BPM_GETTING_STARTED, WEBML_USER_GUIDE, BPM_USER_GUIDE, WEBML_SAMPLES, WR_WIKI, WR_RELEASE_NOTES, RESET_LICENSE_INFORMATION, UPDATE_CYDEREX, ACT_SECS;

		/**
		 * Null for the constants declared without an argument; getPreference then falls back to
		 * the constant name.
		 */
		private final String preferredPreferenceName;

		/**
		 * Delegates with null so that these constants use the name-based key.
		 */
		private UsageStatisticsType() {
			this(null);
		}

		private UsageStatisticsType(String preferredPreferenceName_) {
			preferredPreferenceName = preferredPreferenceName_;
		}

		/**
		 * Builds the preference key from a fixed prefix and either the explicit name or the
		 * constant name plus "_NAME". For example, WR_TUTORIAL gives
		 * "com.cyderex.ide.UsageStatisticsManager.WR_TUTORIAL_NAME", while WEB_GENERATION gives
		 * "...UsageStatisticsManager.GENERATION_PREF_NAME".
		 */
		private String getPreference() {
			return "com.cyderex.ide.UsageStatisticsManager"
					+ "."
					+ (preferredPreferenceName != null ? preferredPreferenceName : name() + "_NAME");
		}

		/**
		 * Adds value to the stored count. A negative value fails the Preconditions check in
		 * incrementCounter with IllegalArgumentException.
		 */
		public void increment(long value) {
			UsageStatisticsCounter.getUsageStatisticsCounterByPreferenceName(getPreference())
					.incrementCounter(value);
		}

		/**
		 * Adds exactly one; unlike increment(long), there is no argument to validate.
		 */
		public void increment() {
			UsageStatisticsCounter.getUsageStatisticsCounterByPreferenceName(getPreference())
					.incrementCounter();
		}

		/**
		 * Any failure, such as an assertion on a missing counter or an unavailable plugin, is
		 * swallowed and "?" is returned instead of a number.
		 */
		public String getCountAsString() {
			String cnt = "?";
			try {
				cnt = Long.toString(UsageStatisticsCounter.getUsageStatisticsCounterByPreferenceName(
						getPreference()).getCounter());
			} catch (Throwable t) {
			}
			return cnt;
		}

	}

	/**
	 * Seeded with the time at class load; used only to generate the installation id.
	 */
	private static final Random RANDOM_ID_GENERATOR = new Random(
			System.currentTimeMillis());

	/**
	 * Preference key holding the persistent installation id produced by getId.
	 */
	private static final String ID_PREF_NAME = "com.cyderex.ide.UsageStatisticsManager.ID_PREF_NAME";

	/**
	 * Prefix for the diagram counters; the full key appends "." and a model id, and only the webml
	 * and bpm suffixes are registered.
	 */
	private static final String DIAGRAM_GENERATION_PREF_NAME = "com.cyderex.ide.UsageStatisticsManager.DIAGRAM_GENERATION_PREF_NAME";

	/**
	 * Prefix for the model-doc counters, with the same "." plus model id suffix rule as the
	 * diagram prefix.
	 */
	private static final String MODEL_DOC_GENERATION_PREF_NAME = "com.cyderex.ide.UsageStatisticsManager.MODEL_DOC_GENERATION_PREF_NAME";

	private static final String WEBML_MODEL_ID = "webml";

	private static final String BPM_MODEL_ID = "bpm";

	public static final String USAGE_STATISTICS_DIALOG_TITLE = "Usage Statistics";

	public static final String USAGE_STATISTICS_DIALOG_MSG = "CydeRex is able to periodically collect usage statistics describing the frequency of use of its prominent features.\n\n"
			+ "If you choose to send usage statistics, CydeRex may collect a limited number of non-personal summary information aimed to improve CydeRex. This information will be sent to CydeRex when it automatically checks for updates.";

	/**
	 * Created eagerly at class load; the static counter lookup depends on it.
	 */
	public static final UsageStatisticsManager INSTANCE = new UsageStatisticsManager();

	/**
	 * Null until the first getPreferenceNames call; after that it holds an unmodifiable map.
	 */
	private Map<String, UsageStatisticsCounter> fPreferenceNames;

	private UsageStatisticsManager() {
	}

	public UsageStatisticsData createUsageStatisticsData(
			Configuration conf_, Object[] collectedData_) {
		return new UsageStatisticsData(conf_, collectedData_);
	}

	/**
	 * Returns the stored id, or generates and stores one when it is blank, so later calls return
	 * the same value. Example: nextInt 255 gives "ff", then "FF", then "000000FF" after padding to
	 * 8. For Integer.MIN_VALUE, Math.abs stays negative, and toHexString yields the 8-digit
	 * "80000000".
	 */
	public String getId() {
		final IPreferenceStore preferenceStore = WRUIStartupPlugin.getDefault().getPreferenceStore();
		String id = preferenceStore.getString(ID_PREF_NAME);
		if (StringUtils.isBlank(id)) {
			id = Integer.toHexString(Math.abs(RANDOM_ID_GENERATOR.nextInt()));
			id = id.toUpperCase();
			id = StringUtils.leftPad(id, 8, "0");
			WRUIStartupPlugin.getDefault().getPreferenceStore().setValue(ID_PREF_NAME, id);
		}
		return id;
	}


	/**
	 * The constructor performs the whole workspace scan, so the returned object already holds
	 * final counts.
	 */
	public WorkspaceUsageStatistics createWorkspaceUsageStatistics() {
		return new WorkspaceUsageStatistics();
	}


	/**
	 * Reads the stored long; an unset key yields the preference store default.
	 */
	public long getWebMLDiagramGenerationCounter()  {
		return UsageStatisticsCounter.getUsageStatisticsCounterByPreferenceName(DIAGRAM_GENERATION_PREF_NAME + "." + WEBML_MODEL_ID).getCounter();
	}

	public long getBPMDiagramGenerationCounter()  {
		return UsageStatisticsCounter.getUsageStatisticsCounterByPreferenceName(DIAGRAM_GENERATION_PREF_NAME + "." + BPM_MODEL_ID).getCounter();
	}

	/**
	 * modelId must be "webml" or "bpm"; any other id has no registered counter, and the lookup
	 * assertion throws.
	 */
	public void incrementDiagramGenerationCounter(final String modelId) {
		UsageStatisticsCounter.getUsageStatisticsCounterByPreferenceName(DIAGRAM_GENERATION_PREF_NAME + "." + modelId).incrementCounter();
	}

	public long getWebMLModelDocGenerationCounter()  {
		return UsageStatisticsCounter.getUsageStatisticsCounterByPreferenceName(MODEL_DOC_GENERATION_PREF_NAME + "." + WEBML_MODEL_ID).getCounter();
	}

	public long getBPMModelDocGenerationCounter()  {
		return UsageStatisticsCounter.getUsageStatisticsCounterByPreferenceName(MODEL_DOC_GENERATION_PREF_NAME + "." + BPM_MODEL_ID).getCounter();
	}

	/**
	 * The same modelId rule as incrementDiagramGenerationCounter applies, against the model-doc
	 * prefix.
	 */
	public void incrementModelDocGenerationCounter(final String modelId) {
		UsageStatisticsCounter.getUsageStatisticsCounterByPreferenceName(MODEL_DOC_GENERATION_PREF_NAME + "." + modelId).incrementCounter();
	}

	/**
	 * A null state is stored as UNKNOWN, so the stored string is always one of the three enum
	 * names.
	 */
	public static final void setUsageStatistics(final UsageStatisticsState usageStatisticsState) {
		UsageStatisticsState u = usageStatisticsState;
		if (u == null) u = UsageStatisticsState.UNKNOWN;
		WRUIStartupPlugin.getDefault().getPreferenceStore().setValue("ENABLE_USAGE_STATISTICS", u.name());
	}

	/**
	 * Reads the current value, not the default; only an exact ENABLED returns true.
	 */
	public static final boolean isEnableUsageStatistics() {
		final UsageStatisticsState state = getEnableUsageStatistics(WRUIStartupPlugin.getDefault().getPreferenceStore(), false);
		return  state == UsageStatisticsState.ENABLED ? true : false;
	}

	public static final boolean isUnknownUsageStatistics() {
		final UsageStatisticsState state = getEnableUsageStatistics(WRUIStartupPlugin.getDefault().getPreferenceStore(), false);
		return  state == UsageStatisticsState.UNKNOWN ? true : false;
	}

	/**
	 * defaultValues picks the store's default value instead of the current one. Whatever goes
	 * wrong while reading or parsing, including a null store or a value that is not an enum name,
	 * yields UNKNOWN rather than an exception.
	 */
	public static final UsageStatisticsState getEnableUsageStatistics(final IPreferenceStore prefStore, final boolean defaultValues) {
		UsageStatisticsState usageStatisticsState= UsageStatisticsState.UNKNOWN;
		try {
			final String name= defaultValues ? prefStore.getDefaultString("ENABLE_USAGE_STATISTICS") : prefStore.getString("ENABLE_USAGE_STATISTICS");
			usageStatisticsState = UsageStatisticsState.valueOf(name);
		} catch (Throwable t) {
		}
		return usageStatisticsState;
	}

	/**
	 * Opens the dialog only while the state is UNKNOWN, so the user is asked once a choice has not
	 * been stored. Any error is logged to the plugin's bundle instead of being propagated.
	 */
	public static void askUsageStatisticsActivation(Shell shell) {
		try {
			final boolean isUnknownUsageStatistics= isUnknownUsageStatistics();

			if (Configuration.DEBUG) {
				Engine.printOutCommand("Ask Usage Statistics Activation: already set = '" + !isUnknownUsageStatistics+ "'", true);
			}

			if (isUnknownUsageStatistics) {
				UsageStatisticsActivationDialog dialog = new UsageStatisticsActivationDialog(shell);
				int res= dialog.open();
				// A negative dialog result returns without storing anything, so the state stays
				// UNKNOWN and the question is asked again on the next call.
				if (res < 0) {
					return;
				}
				// Result 0 enables; any other non-negative result stores DISABLED.
				final boolean enableUsageStatistics= res == 0;
				setUsageStatistics(enableUsageStatistics ? UsageStatisticsState.ENABLED : UsageStatisticsState.DISABLED);
			}
		} catch (Throwable t) {
			Logs.logError(t, WRUIStartupPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Sends a request only when the state is ENABLED, using the current configuration and a null
	 * second argument. Failures are swallowed and reported only when Configuration.DEBUG is set.
	 */
	public static final void sendUsageStatistics() {
		try {
			final boolean isEnableUsageStatistics= isEnableUsageStatistics();

			if (Configuration.DEBUG) {
				Engine.printOutCommand("Send Usage Statistics '" + isEnableUsageStatistics + "'", true);
			}

			if (isEnableUsageStatistics) {
				final IServerHandler<?, ?> serverHandler = ServerHandlerFactory.getUsageStatisticsServerHandler();
				final Configuration conf = Engine.getCurrentConfiguration();
				final IServerResponse serverResponse= serverHandler.sendRequest(conf, null);
				if ("".equals("2")) MFDebugHelper.printOutTraceLine(serverResponse + "\n");
			}
		} catch (Throwable t) {
			if (Configuration.DEBUG) Engine.printOutCommand("ERROR! " + t.getLocalizedMessage(), true);
		}
	}

	/**
	 * Lazily registers the four diagram and model-doc keys plus one key per UsageStatisticsType. A
	 * duplicate key fails the assertion in createUsageStatisticsCounter.
	 */
	private Map<String, UsageStatisticsCounter> getPreferenceNames() {
		if (fPreferenceNames == null) {
			fPreferenceNames = Maps.newHashMap();
			final IPreferenceStore preferenceStore= WRUIStartupPlugin.getDefault().getPreferenceStore();
			createUsageStatisticsCounter(DIAGRAM_GENERATION_PREF_NAME + "." + WEBML_MODEL_ID, preferenceStore, fPreferenceNames);
			createUsageStatisticsCounter(DIAGRAM_GENERATION_PREF_NAME + "." + BPM_MODEL_ID, preferenceStore, fPreferenceNames);
			createUsageStatisticsCounter(MODEL_DOC_GENERATION_PREF_NAME + "." + WEBML_MODEL_ID, preferenceStore, fPreferenceNames);
			createUsageStatisticsCounter(MODEL_DOC_GENERATION_PREF_NAME + "." + BPM_MODEL_ID, preferenceStore, fPreferenceNames);
			for (UsageStatisticsType ust : UsageStatisticsType.values()) {
				createUsageStatisticsCounter(ust.getPreference(), preferenceStore, fPreferenceNames);
			}
			// Wrapping the map as unmodifiable fixes the set of valid keys after the first build.
			fPreferenceNames = Collections.unmodifiableMap(fPreferenceNames);
		}
		return fPreferenceNames;
	}

	/**
	 * The assertion guards against two sources producing the same key, for example an explicit
	 * enum name equal to another constant's derived name.
	 */
	private UsageStatisticsCounter createUsageStatisticsCounter(final String name, final IPreferenceStore preferenceStore_, final Map<String, UsageStatisticsCounter> map) {
		final UsageStatisticsCounter usageStatisticsCounter = new UsageStatisticsCounter(name, preferenceStore_);
		Assert.isTrue(!map.containsKey(name));
		map.put(name, usageStatisticsCounter);
		return usageStatisticsCounter;
	}

	/**
	 * Holds no count in memory; every read and write goes to the preference store under
	 * preferenceName.
	 */
	private static final class UsageStatisticsCounter {

		private final String preferenceName;

		private final IPreferenceStore preferenceStore;

		/**
		 * The first call triggers the build of INSTANCE's map. An unregistered name fails the
		 * assertion, and the message names the missing key.
		 */
		private static final UsageStatisticsCounter getUsageStatisticsCounterByPreferenceName(final String preferenceName) {
			final Map<String, UsageStatisticsCounter> preferenceNames = INSTANCE.getPreferenceNames();
			final UsageStatisticsCounter usageStatisticsCounter = preferenceNames.get(preferenceName);
			Assert.isNotNull(usageStatisticsCounter, UsageStatisticsCounter.class.getSimpleName() + " not found for " + preferenceName);
			return usageStatisticsCounter;
		}

		/**
		 * Requires a non-blank name and a non-null store; otherwise an assertion fails at
		 * construction.
		 */
		private UsageStatisticsCounter(String preferenceName_, IPreferenceStore preferenceStore_) {
			preferenceName = preferenceName_;
			Assert.isTrue(!StringUtils.isBlank(preferenceName));
			preferenceStore = preferenceStore_;
			Assert.isNotNull(preferenceStore);
		}

		private long getCounter() {
			return preferenceStore.getLong(preferenceName);
		}

		/**
		 * Read-add-write on the stored value, for example stored 5 plus value 3 stores 8. A long
		 * overflow wraps silently.
		 */
		private void incrementCounter(long value) {
			Preconditions.checkArgument(value >= 0);
			long counter = getCounter();
			counter += value;
			preferenceStore.setValue(preferenceName, counter);
		}

		/**
		 * Same read-modify-write as incrementCounter(long), with a fixed step of one.
		 */
		private void incrementCounter() {
			long counter = getCounter();
			counter = counter + 1;
			preferenceStore.setValue(preferenceName, counter);
		}

	}

	/**
	 * All counts are computed once in the constructor; the getters only read the fields.
	 */
	public static final class WorkspaceUsageStatistics {

		private int webProjectCounter = 0;
		private int webViewsCounter = 0;
		private int styleProjectsCounter = 0;
		private int styleTemplatesCounter = 0;
		private int unitsProjectsCounter = 0;
		private int customUnitTypesCounter = 0;
		private int bpmProjectsCounter = 0;
		private int bpmFilesCounter = 0;


		/**
		 * Visits every accessible project and runs four independent nature checks, each in its own
		 * try. A failure in one check or scan therefore skips only that category, and a project
		 * with several natures is counted in each of them.
		 */
		public WorkspaceUsageStatistics() {
			final boolean debug = MFDebugHelper.ENABLED;
			for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				if (project.isAccessible()) {
					try {
						boolean processed = false;
						try {
							// The || short-circuits, so the second web nature is not queried once
							// the first is found, and a project with both natures is counted once.
							processed = processed || project.getNature("com.cyderex.ide.wrprojectnature") != null;
							processed = processed || project.getNature("com.cyderex.ide.WebNature") != null;
						} catch (Throwable t) {
							if (debug) t.printStackTrace();
						}
						if (processed) {
							processWebProject(project);
						}
					} catch (Throwable t) {
						if (debug) t.printStackTrace();
					}
					try {
						boolean processed = false;
						try {
							processed = processed || project.getNature("com.cyderex.ide.styles.wrstylenature") != null;
						} catch (Throwable t) {
							if (debug) t.printStackTrace();
						}
						if (processed) {
							processStyleProject(project);
						}
					} catch (Throwable t) {
						if (debug) t.printStackTrace();
					}
					try {
						boolean processed = false;
						try {
							processed = processed || project.getNature("com.cyderex.ide.units.wrunitsnature") != null;
						} catch (Throwable t) {
							if (debug) t.printStackTrace();
						}
						if (processed) {
							processUnitsProject(project);
						}
					} catch (Throwable t) {
						if (debug) t.printStackTrace();
					}
					try {
						boolean processed = false;
						try {
							processed = processed || project.getNature("com.cyderex.bpm.businessmodelingnature") != null;
						} catch (Throwable t) {
							if (debug) t.printStackTrace();
						}
						if (processed) {
							processBPMProject(project);
						}
					} catch (Throwable t) {
						if (debug) t.printStackTrace();
					}

				}
			}
		}


		/**
		 * Counts the project, then each folder directly under Model/WebModel. Example: three
		 * subfolders and one file there add 3 to webViewsCounter.
		 */
		private void processWebProject(IProject threatedProject) throws Throwable {
			webProjectCounter += 1;
			final IFolder modelFolder = threatedProject.getFolder("Model");
			if (modelFolder != null && modelFolder.isAccessible()) {
				final IFolder webModelFolder = modelFolder.getFolder("WebModel");
				if (webModelFolder != null && webModelFolder.isAccessible()) {
					final IResource[] children = webModelFolder.members();
					if (children != null && children.length > 0) {
						for (final IResource res : children) {
							if (res instanceof IFolder) {
								webViewsCounter += 1;
							}
						}
					}
				}
			}
		}

		/**
		 * Counts .template files (extension compared case-insensitively, a null extension treated
		 * as no match) at the project root. It also counts them inside each subfolder of a root
		 * "Components" folder, only one folder level down; deeper files are not counted.
		 */
		private void processStyleProject(IProject threatedProject) throws Throwable {
			styleProjectsCounter += 1;
			final IResource[] children = threatedProject.members();
			if (children != null) {
				for (final IResource child : children) {
					if (child.isAccessible()) {
						if (child instanceof IFile && StringUtils.defaultString(((IFile) child).getFileExtension()).toLowerCase().equals("template")) {
							styleTemplatesCounter += 1;
						} else if (child instanceof IFolder && child.getName().equals("Components")) {
							final IResource[] children_ = ((IFolder)child).members();
							if (children_ != null) {
								for (final IResource childOfChild : children_) {
									if (childOfChild instanceof IFolder && childOfChild.isAccessible()) {
										final IResource[] childrenOfChild = ((IFolder) childOfChild).members();
										if (childrenOfChild != null) {
											for (final IResource childOfChildOfChild : childrenOfChild) {
												if (childOfChildOfChild.isAccessible() && childOfChildOfChild instanceof IFile && StringUtils.defaultString(((IFile) childOfChildOfChild).getFileExtension()).toLowerCase().equals("template")) {
													styleTemplatesCounter += 1;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Counts the project, then each folder directly under Components as a custom unit type;
		 * files there are ignored.
		 */
		private void processUnitsProject(IProject threatedProject) throws Throwable {
			unitsProjectsCounter += 1;
			final IFolder unitsFolder = threatedProject.getFolder("Components");
			if (unitsFolder != null && unitsFolder.isAccessible()) {
				final IResource[] children = unitsFolder.members();
				if (children != null && children.length > 0) {
					for (final IResource res : children) {
						if (res instanceof IFolder) {
							customUnitTypesCounter += 1;
						}
					}
				}
			}
		}

		/**
		 * Counts the project, then files with a .bpm extension directly under Processes;
		 * subfolders are not searched.
		 */
		private void processBPMProject(IProject threatedProject) throws Throwable {
			bpmProjectsCounter += 1;
			final IFolder processesFolder = threatedProject.getFolder("Processes");
			if (processesFolder != null && processesFolder.isAccessible()) {
				final IResource[] children = processesFolder.members();
				if (children != null && children.length > 0) {
					for (final IResource res : children) {
						if (res instanceof IFile && StringUtils.defaultString(((IFile) res).getFileExtension()).toLowerCase().equals("bpm")) {
							bpmFilesCounter += 1;
						}
					}
				}
			}
		}

		/**
		 * The getters clamp at zero, so a negative field is reported as 0.
		 */
		public int getWebProjectCounter() {
			return Math.max(0, webProjectCounter);
		}

		public int getWebViewsCounter() {
			return Math.max(0, webViewsCounter);
		}

		public int getStyleProjectsCounter() {
			return Math.max(0, styleProjectsCounter);
		}

		public int getStyleTemplatesCounter() {
			return Math.max(0, styleTemplatesCounter);
		}

		public int getUnitsProjectsCounter() {
			return Math.max(0, unitsProjectsCounter);
		}

		public int getCustomUnitTypesCounter() {
			return Math.max(0, customUnitTypesCounter);
		}

		public int getBPMProjectsCounter() {
			return Math.max(0, bpmProjectsCounter);
		}

		public int getBPMFilesCounter() {
			return Math.max(0, bpmFilesCounter);
		}

	}


	/**
	 * Prints out the request code of the Usage Statistics, so that it can be sent manually.
	 */
	public static final void printOutRequestCode() {
		// The finally block prints the elapsed milliseconds even when building the request code
		// throws.
		long t = System.currentTimeMillis();
		try {
			System.err.println("Usage Statistics");
			System.err.println(INSTANCE.createUsageStatisticsData(Engine.getCurrentConfiguration(), null).getRequestCode());
		} finally {
			System.err.println("Calculated in : " + (System.currentTimeMillis() - t));
		}
	}

	/**
	 * Only delegates installation to ActivationTimeListener; this class keeps no state for it.
	 */
	public static void installActivationTimeListener() {
		ActivationTimeListener.install();
	}
}
