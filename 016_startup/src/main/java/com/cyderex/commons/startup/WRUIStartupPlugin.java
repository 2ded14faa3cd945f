/*
 * Sets up the startup plug-in. When the class first loads, it registers an https protocol for
 * HttpClient, resolves the product edition from the Engine message bundle, detects Windows version
 * 6 or later, and fails class loading if the edition is unknown. On start it runs a background
 * serial watcher when running from sources, installs preference defaults and rejects Java runtimes
 * older than 8. The static helpers log through the shared instance, read credentials and decide
 * whether updates are allowed, while EditionId and IntroId describe each edition and its intro
 * content.
 */
package com.cyderex.commons.startup;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.startup.commons.dialogs.MessageDialogWithLink;
import com.cyderex.commons.startup.internal.data.CredentialsFile;
import com.cyderex.commons.startup.internal.helpers.PropertyHelper;
import com.cyderex.commons.startup.internal.server.ServerHandlerFactory;
import com.cyderex.commons.startup.preferences.StartupPreferenceConstants;
import com.cyderex.services.licensing.client.Edition;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.ui.sdk.scheduler.AutomaticUpdatePlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Suppresses restriction warnings for AutomaticUpdatePlugin, which comes from an internal p2
 * package.
 */
@SuppressWarnings("restriction")
public class WRUIStartupPlugin extends AbstractUIPlugin {

	public static final String EDITOR_BROWSER_ID = "com.cyderex.commons.startup.editorBrowser";

	public static final boolean DISABLE_ACTIVATION = false;

	//The plugin ID
	public static final String PLUGIN_ID = "com.cyderex.commons.startup"; //$NON-NLS-1$

	public static final String WRUIPlugin_PLUGIN_ID = "com.cyderex.ide.ui"; //$NON-NLS-1$

	//The shared instance
	private static WRUIStartupPlugin plugin;

	/**
	 * Set once in the static block. It is true only on Windows when the part of os.version before
	 * the first dot parses to 6 or more, and false otherwise or when parsing fails.
	 */
	public static final boolean IS_OS_WINDOWS_VISTA_OR_UPPER;

	/**
	 * Each edition carries its lookup id, splash text, editing level, license edition and intro.
	 * Unknown is the fallback from getEditionId, and both lookups skip it.
	 */
	public static enum EditionId {
		/**
		 * Uses the ten-argument constructor: its own credentials file, no editing level, no
		 * interactive splash, not community, disabled, and no intro or license edition.
		 */
		Unknown("#Unknown#", "#Unknown#", "#Unknown#", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
				"UnknownCredentionals.properties", //$NON-NLS-1$ 
				null, false, false, //
				false, null, null),
		/**
		 * Entries built with the seven-argument constructor share Credentials.properties, use the
		 * interactive splash and are enabled; the last boolean marks community editions.
		 */
		Enterprise_Platform("Enterprise Platform", "", "Enterprise\nEdition",//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
				Integer.valueOf(300), //

				Edition.ENTERPRISE_PLATFORM, IntroId.ENTERPRISE, false),

		/**
		 * Editing levels are 300 for enterprise, 200 for the web and mobile professional editions,
		 * and 100 for both BPM editions and every community edition.
		 */
		Web_Platform_Professional_Edition("Web Platform Professional Edition", //$NON-NLS-1$ 
				"", "Web\nProfessional\nEdition",//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 

				Integer.valueOf(200), //				

				Edition.WEB_PLATFORM_PROFESSIONAL_EDITION, IntroId.WEB, false),

		Web_Platform_Community_Edition("Web Platform Community Edition", //$NON-NLS-1$ 
				"", "Web\nCommunity\nEdition",//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				Integer.valueOf(100), //	

				Edition.WEB_PLAFTORM_COMMUNITY_EDITION, IntroId.WEB, true),

		Mobile_Platform_Professional_Edition("Mobile Platform Professional Edition", //$NON-NLS-1$ 
				"", "Mobile\nProfessional\nEdition",//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				Integer.valueOf(200), //	

				Edition.MOBILE_PLATFORM_PROFESSIONAL_EDITION, IntroId.MOBILE, false),

		Mobile_Platform_Community_Edition("Mobile Platform Community Edition", //$NON-NLS-1$ 
				"", "Mobile\nCommunity\nEdition",//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$  

				Integer.valueOf(100), //	

				Edition.MOBILE_PLATFORM_COMMUNITY_EDITION, IntroId.MOBILE, true),

		BPM_Platform_Professional_Edition("BPM Platform Professional Edition", //$NON-NLS-1$ 
				"", "BPM\nProfessional\nEdition",//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				Integer.valueOf(100), //	

				Edition.BPM_PLATFORM_PROFESSIONAL_EDITION, IntroId.BPM, false),

		BPM_Platform_Community_Edition("BPM Platform Community Edition", //$NON-NLS-1$ 
				"", "BPM\nCommunity\nEdition",//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				Integer.valueOf(100), //

				Edition.BPM_PLATFORM_COMMUNITY_EDITION, IntroId.BPM, true);

		// Names of the former editions, as the IDE plug-ins still call them. Standard was the web
		// edition without BPM.
		public static final EditionId Enterprise = Enterprise_Platform;
		public static final EditionId Standard = Web_Platform_Professional_Edition;
		public static final EditionId BPM_Pro = BPM_Platform_Professional_Edition;
		public static final EditionId BPM_Free = BPM_Platform_Community_Edition;

		public final String label;
		public final String splashLabel;
		/**
		 * The key compared with the Edition value from the Engine bundle; it is never null.
		 */
		public final String id;
		public final boolean useInteractiveSplash;
		public final boolean isCommunity;
		public final boolean useActivationWizard;
		/**
		 * Null only for Unknown; the other entries box a fixed level.
		 */
		public final Integer editingLevel;
		public final boolean enabled;
		public final String credentialsFileName;

		public final IntroId introId;

		public final Edition licenseEdition;

		/**
		 * Delegates with Credentials.properties, the interactive splash on and enabled true. Note
		 * that the ten-argument form takes introId before licenseEdition.
		 */
		private EditionId(String id, String label, String splashLabel, Integer editingLevel, //
				Edition licenseEdition, IntroId introId, boolean isCommunity) {
			this(id, label, splashLabel, "Credentials.properties", editingLevel, true, //$NON-NLS-1$ 
					isCommunity, true, introId, licenseEdition);
		}

		private EditionId(String id, String label, String splashLabel, String credentialFileName, Integer editingLevel,
				boolean useInteractiveSplash, boolean isCommunity, //
				boolean enabled, IntroId introId, Edition licenseEdition) {
			// defaultString turns a null id into the empty string, so equals in the lookups never
			// runs on a null field.
			this.id = StringUtils.defaultString(id);
			this.label = StringUtils.defaultString(id);
			this.splashLabel = splashLabel;
			this.useInteractiveSplash = useInteractiveSplash;
			this.editingLevel = editingLevel;
			this.isCommunity = isCommunity;
			// The wizard needs both the interactive splash and a non-community edition. Enterprise
			// gives true && !false = true, Web Community gives true && !true = false, and Unknown
			// gives false.
			this.useActivationWizard = useInteractiveSplash && !isCommunity;
			this.credentialsFileName = credentialFileName;
			this.enabled = enabled;
			this.licenseEdition = licenseEdition;
			this.introId = introId;
		}

		/**
		 * Scans in declaration order and returns the first equal id; a null or unmatched argument
		 * returns Unknown. Passing Unknown's own marker id also ends at the fallback, because
		 * Unknown is skipped.
		 */
		public static final EditionId getEditionId(String id) {
			for (EditionId editionId : EditionId.values()) {
				if (editionId != Unknown) {
					if (editionId.id.equals(id))
						return editionId;
				}
			}
			return Unknown;
		}

		/**
		 * Same scan as getEditionId, but it reports whether a real edition matched. The static
		 * validation relies on this: Unknown's id never matches, so an unresolved edition fails.
		 */
		private static final boolean findEditionId(String editionIdToFind) {
			for (EditionId editionId : EditionId.values()) {
				if (editionId != Unknown) {
					if (editionId.id.equals(editionIdToFind))
						return true;
				}
			}
			return false;
		}
	}

	/**
	 * Resolved once at class load and never null. When it resolves to Unknown, class
	 * initialization throws below.
	 */
	public static final EditionId EDITION_ID;

	public static final char WR_NUM = '8';

	//The constructor
	public WRUIStartupPlugin() {
		// Records the instance that getDefault returns; static code that runs before construction
		// sees null.
		plugin = this;
	}

	static {
		// -- Start HTTPS protocol registration

		final Protocol authhttps = new Protocol("https", new SSLProtocolSocketFactory(), 443); //$NON-NLS-1$
		// Registering under "https" replaces HttpClient's handler for that scheme across the JVM,
		// using SSL sockets on default port 443.
		Protocol.registerProtocol("https", authhttps); //$NON-NLS-1$

		// -- End HTTPS protocol registration

		// -- Start Edition initialization

		EDITION_ID = EditionId.getEditionId(EngineProperties.Edition);

		// -- End Edition initialization

		// -- Start Windows Version detection

		final String osVersion = System.getProperties().get("os.version") + ""; //$NON-NLS-1$ //$NON-NLS-2$
		boolean isWindowsVistaOrUpper = false;

		// Windows gives os.version as "major.minor": "6.1" yields 6 and true, "5.1" yields 5 and
		// false, "10.0" yields 10 and true. A version with no dot makes substring throw, which is
		// logged and leaves false.
		if (SystemUtils.IS_OS_WINDOWS) {
			try {
				final int dotIndex = osVersion.indexOf('.');
				final String majorVersion = osVersion.substring(0, dotIndex);
				final int majorNumber = Integer.parseInt(majorVersion);
				isWindowsVistaOrUpper = majorNumber >= 6;

			} catch (final Throwable exc) {
				final WRUIStartupPlugin defaultPlugin = getDefault();
				// the shared instance is not yet created while the class is initialized
				final Bundle bundle = defaultPlugin != null ? defaultPlugin.getBundle() : null;
				Logs.logError(exc, bundle);
			}
		}

		IS_OS_WINDOWS_VISTA_OR_UPPER = isWindowsVistaOrUpper;

		// Debug output only, such as "os.version=6.1 ... Is Windows Vista or upper=true" on
		// stderr.
		if (Configuration.DEBUG) {
			final StringBuilder sb = new StringBuilder();
			sb.append("os.version="); //$NON-NLS-1$

			sb.append(osVersion);

			sb.append("              Is Windows Vista or upper="); //$NON-NLS-1$
			sb.append(IS_OS_WINDOWS_VISTA_OR_UPPER);
			System.err.println(sb);
		}
		// -- End Windows Version detection

		// -- Start EDITION RUNTIME VALIDATION

		if (!EditionId.findEditionId(EDITION_ID.id)) {
			// The full stack trace is printed only when the wr.dev.environment system property
			// equals "true". It is then emptied, so the logged and thrown exception carry just the
			// message.
			final RuntimeException exc = new RuntimeException("Unknown edition " + EDITION_ID); //$NON-NLS-1$
			if ("true".equals(System.getProperty("wr.dev.environment"))) { //$NON-NLS-1$ //$NON-NLS-2$
				exc.printStackTrace();
			}

			exc.setStackTrace(new StackTraceElement[0]);

			final WRUIStartupPlugin defaultPlugin = getDefault();
			// the shared instance is not yet created while the class is initialized
			final Bundle bundle = defaultPlugin != null ? defaultPlugin.getBundle() : null;
			Logs.logError(exc, bundle);

			// Throwing from a static initializer makes class initialization fail with
			// ExceptionInInitializerError. Later uses of the class then get NoClassDefFoundError,
			// so the plug-in cannot activate.
			throw exc;
		}
		// -- End EDITION RUNTIME VALIDATION

		ServerHandlerFactory.init();

		// Reached only after EDITION_ID is set and validated, so both initializers run only for a
		// known edition.
		ProductUtils.init();
	}

	@Override
	public void start(final BundleContext context) throws Exception {
		// super.start comes first so getBundle, getLog and getPreferenceStore work in the code
		// below.
		super.start(context);

		// The watcher returns at once unless running from sources. Otherwise, every 10 seconds it
		// reads the credentials and, when the serial equals the fixed placeholder ignoring case,
		// queues a warning on the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (!RunningMode.isRunningFromSources())
						return;

					while (true) {
						Thread.sleep(10000);

						final CredentialsInfo credentialsInfo = WRUIStartupPlugin.getCredentialsInfo();

						final String serial = credentialsInfo.serial;

						if (Strings.isNullOrEmpty(serial))
							continue;

						// A one-element array lets the anonymous UI runnable set a flag that the
						// loop can read. The loop ends once the flag reads true when checked after
						// the asyncExec call.
						final boolean[] shown = new boolean[1];

						try {
							if ("OLD-SERIAL-PLACEHOLDER".equalsIgnoreCase(serial)) { //$NON-NLS-1$

								Displays.getDisplay().asyncExec(new Runnable() {

									@Override
									public void run() {
										Shell shell;
										shell = Workbenches.getActiveShell();
										// The warning needs an active, visible shell. Without one
										// the flag stays false and the loop tries again after the
										// next sleep.
										if ((shell != null) && shell.isVisible()) {
											shown[0] = true;
											try {
												MessageDialog.openWarning(shell, "Warning", //$NON-NLS-1$
														"Don't use the old serial OLD-SERIAL-PLACEHOLDER!\n" + //$NON-NLS-1$ 
																"Use NEW-SERIAL-PLACEHOLDER"); //$NON-NLS-1$
											} catch (final Throwable exception) {
												Bundle bundle = WRUIStartupPlugin.this.getBundle();
												Logs.logError(exception, bundle);
											}
											return;
										}
									}
								});
							}
						} catch (final Throwable exception) {
							Logs.logError(exception, null);
						}

						if (shown[0])
							break;
					}
				} catch (final Throwable exception) {
					Bundle bundle = WRUIStartupPlugin.this.getBundle();
					Logs.logError(exception, bundle);
				}
			}
		}).start();

		// Debug only. Each change in this plug-in's preference store is echoed through
		// Engine.printOutCommand, for example "PropertyChanged: key from 'a' to 'b' by ...".
		if (Configuration.DEBUG) {
			getPreferenceStore().addPropertyChangeListener(new IPropertyChangeListener() {

				@Override
				public void propertyChange(final PropertyChangeEvent event) {
					try {
						if (event == null)
							return;

						final StringBuilder sb = new StringBuilder();
						sb.append("PropertyChanged: ").append(event.getProperty()); //$NON-NLS-1$
						sb.append(" from "); //$NON-NLS-1$
						sb.append('\'').append(event.getOldValue()).append('\'');
						sb.append(" to "); //$NON-NLS-1$
						sb.append('\'').append(event.getNewValue()).append('\'');
						sb.append(" by ").append(event.getSource()); //$NON-NLS-1$

						Engine.printOutCommand(sb.toString(), true);

					} catch (final Throwable e) {
						e.printStackTrace();
					}
				}
			});

			final Runnable innerRunnable = new Runnable() {

				@Override
				public void run() {
					try {
						MessageDialog.openWarning(Workbenches.getActiveShell(), "Warning", //$NON-NLS-1$
								"Hey developer, don't forget to restore activation!");
					} catch (final Throwable exception) {
						Bundle bundle = WRUIStartupPlugin.this.getBundle();
						Logs.logError(exception, bundle);
					}
				}
			};

			final Runnable runnable = new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(40000);

						Displays.getDisplay().asyncExec(innerRunnable);

					} catch (final Throwable exception) {
						Bundle bundle = WRUIStartupPlugin.this.getBundle();
						Logs.logError(exception, bundle);
					}
				}
			};
		}

		// Initialize the preference defaults.
		StartupPreferenceConstants.initializeDefaultValues(getPreferenceStore());

		// Java 8 or later: "1.8.0_202", "11.0.2" and "17.0.15" pass, "1.7.0" fails.
		if (!SystemUtils.isJavaVersionAtLeast(1.8f)) {
			// In tests mode no dialog is shown. The error is logged and thrown out of start, so
			// bundle activation fails.
			if (RunningMode.isTestsMode()) {
				final String errorMsg = "Incompatible java version " + System.getProperty("java.version") + " older than 8.";  //$NON-NLS-1$ //$NON-NLS-2$
				Logs.logError(errorMsg);
				throw new RuntimeException(errorMsg);
			} else {

				//Check JDK version. Exit with msg if JDK is older than 8
				final Runnable runnableJavaChecker = new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(1000);
							// The anchor text placed in the message and the string the listener
							// compares must stay identical; otherwise clicking the link launches
							// nothing.
							final MessageDialogWithLink dialog = new MessageDialogWithLink(Displays.getDisplay()
									.getActiveShell(), "Incompatible JVM", String.format("Version %s of the JVM is not suitable for this product. " //$NON-NLS-1$ //$NON-NLS-2$
									+ "Version 1.8 or later is required.\n" //$NON-NLS-1$
									+ "Download JDK version 8 from <a>%s</a>.", //$NON-NLS-1$

									System.getProperty("java.version"), "Oracle Web site"), //$NON-NLS-1$ //$NON-NLS-2$
									-1);
							dialog.setSelectionListener(new Listener() {

								@Override
								public void handleEvent(Event e) {
									try {
										String anchorId = e.text;
										if ("Oracle Web site".equals(anchorId)) {
											Program.launch("http://www.oracle.com/technetwork/java/javase/downloads/jdk8-downloads-2133151.html"); //$NON-NLS-1$
										}
									} catch (Exception e2) {
										Logs.logError(e2, null);
									}

								}
							});
							// open blocks until the dialog closes, so the exit below follows
							// whichever button the user pressed.
							dialog.open();
							// once the java checker is launched the application must be definitely stopped
							System.exit(-1);

						} catch (final Throwable exception) {
							Bundle bundle = WRUIStartupPlugin.this.getBundle();
							Logs.logError(exception, bundle);
						}
					}
				};

				// Queued on the UI thread so start can return; the process exits only after the
				// dialog has run.
				Displays.getDisplay().asyncExec(runnableJavaChecker);
			}
		}
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		// Cleared before super.stop, so once stopping begins the static log helpers fall back to
		// stderr.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Casts the instance to the given type, checking that its class, one of its
	 * superclasses or one of its directly implemented interfaces is exactly that type.
	 * 
	 * @param <M>
	 *            the result type
	 * @param obj
	 *            the instance of the object
	 * @param mType
	 *            the result type
	 * @return the casted instance.
	 */
	@SuppressWarnings("unchecked")
	public static final <M> M typeCheck(final Object obj, final Class<M> mType) {
		// The unchecked cast checks nothing at run time; the loops below do the check, and a null
		// obj makes getClass throw NullPointerException. Types match by identity. For an
		// ArrayList, ArrayList and AbstractList pass, and List passes because ArrayList declares
		// it, but Collection fails because only AbstractCollection declares it.
		final M typed = (M) obj;

		final Class<? extends Object> typedClass = typed.getClass();
		boolean found = false;

		for (Class<?> clazz = typedClass; (clazz != null) && (!found); clazz = clazz.getSuperclass()) {
			found = (clazz == mType);
		}

		if (!found) {
			for (final Class<?> interfaceType : typedClass.getInterfaces()) {
				if (interfaceType == mType) {
					found = true;
					break;
				}
			}
		}

		if (!found)
			throw new ClassCastException(typedClass + " != " + mType);

		return typed;
	}

	/**
	 * Returns the shared instance
	 */
	public static WRUIStartupPlugin getDefault() {
		// Null before construction and after stop.
		return plugin;
	}


	/**
	 * NLS fills public static String fields from the Engine properties bundle by field name, so
	 * Edition receives the "Edition" key when this class initializes. A missing key leaves NLS's
	 * missing-message text, which matches no edition id.
	 */
	private static final class EngineProperties extends NLS {
		private static final String BUNDLE_NAME = "com.cyderex.commons.startup.Engine"; //$NON-NLS-1$

		public static String Edition;

		static {
			// initialize resource bundle
			NLS.initializeMessages(BUNDLE_NAME, EngineProperties.class);
		}
	}

	/**
	 * Each intro names a subfolder and a release-notes address; the constructor fills the
	 * address's {VERSION} placeholder once.
	 */
	public static enum IntroId {
		ENTERPRISE("enterprise", "www.vendor.example"),//$NON-NLS-1$ 

		WEB("web", //$NON-NLS-1$ 
				"https://my.vendor.example/learn/learningobject/product-web-platform-{VERSION}-release-notes-v-80"), //$NON-NLS-1$ 

		MOBILE("mobile", //$NON-NLS-1$ 
				"https://my.vendor.example/learn/learningobject/product-mobile-platform-{VERSION}-release-notes-v-80"), //$NON-NLS-1$ 

		BPM("bpm", "https://my.vendor.example/learn/learningobject/product-bpm-platform-{VERSION}-release-notes-v-80"); //$NON-NLS-1$ //$NON-NLS-2$;

		public final String subFolderName;
		public final String releaseNotesUrl;

		private IntroId(String subFolderName, String releaseNotesUrl) {
			this.subFolderName = subFolderName;
			// Checked after assignment. An empty name throws IllegalArgumentException, which fails
			// the enum's initialization.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(subFolderName));

			final StringBuilder replaceBuffer = new StringBuilder();
			replaceBuffer.append("{VERSION}");//$NON-NLS-1$

			// This runs when EditionId first loads, which is the EDITION_ID assignment in the
			// static block, before ProductUtils.init() is called, so the version read is whatever
			// CYDEREX_VERSION holds at that point. The empty string joins the two parts as text,
			// so major 8 and minor 1 give "81". The ENTERPRISE URL has no {VERSION}, so it stays
			// unchanged.
			this.releaseNotesUrl = releaseNotesUrl
					.replace(replaceBuffer, ProductUtils.CYDEREX_VERSION.major + "" + ProductUtils.CYDEREX_VERSION.minor);//$NON-NLS-1$

			// Rejects only an empty result after replacement.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(this.releaseNotesUrl));
		}

	}

	/**
	 * With no current configuration the answer is false. Otherwise it polls isEnableUpdateCheck
	 * every 30 seconds until it returns a non-null Boolean and returns that value, so the caller
	 * can wait without bound. Any throwable is logged and the result is true.
	 */
	private static final boolean getUpdateStatusCode() {
		try {
			Configuration conf = Engine.getCurrentConfiguration();
			if (conf != null) {
				Boolean updatable = null;

				while (updatable == null) {
					updatable = conf.isEnableUpdateCheck();
					if (updatable != null)
						return updatable ? true : false;

					Thread.sleep(30000);
				}

				return true;
			}

			return false;
		} catch (final Throwable e) {
			WRUIStartupPlugin defaultPlugin = getDefault();
			Bundle bundle = defaultPlugin.getBundle();
			Logs.logError(e, bundle);
		}

		return true;
	}

	public static final boolean isUpdatable() {
		return (getUpdateStatusCode());
	}

	/**
	 * Update installation needs a licence that includes update checks; otherwise the user is told
	 * and false returned.
	 */
	public static boolean testCanUpdate(final Shell shell) {
		if (isUpdatable())
			return true;
		// Reached only when isUpdatable is false; the user must dismiss the dialog before false is
		// returned.
		MessageDialog.openInformation(shell, "Updates", "Your license does not include product updates."); //$NON-NLS-1$ //$NON-NLS-2$
		return false;
	}

	public static void logException(final Throwable exception, final String pluginId) {
		logException(exception, null, pluginId);
	}

	public static void logException(final Throwable exception, final String message, final String pluginId) {
		logException(exception, message, pluginId, IStatus.ERROR);
	}

	/**
	 * With no message, the status text is String.valueOf(exception), for example
	 * "java.io.IOException: disk full", or "null" when the exception is null.
	 */
	public static void logException(final Throwable exception, final String message, final String pluginId, final int severity) {
		log(new Status(severity, pluginId, message != null ? message : String.valueOf(exception), exception));
	}

	public static void logWarningMessage(final String message, final String pluginId) {
		// Carries no exception, so the log entry has only the message and the plug-in id.
		log(new Status(IStatus.WARNING, pluginId, message));
	}

	public static void logInfo(final String message, final String pluginId) {
		log(new Status(IStatus.INFO, pluginId, message));
	}

	/** The status names the calling plug-in; it goes to this plug-in's log, or to stderr before start. */
	private static void log(final IStatus status) {
		final WRUIStartupPlugin defaultPlugin = getDefault();
		if (defaultPlugin != null && defaultPlugin.getBundle() != null)
			defaultPlugin.getLog().log(status);
		else
			System.err.println(status);
	}

	/**
	 * Any failure while reading the credentials file is logged and replaced by
	 * CredentialsInfo.EMPTY, so callers get a value rather than an exception.
	 */
	public static CredentialsInfo getCredentialsInfo() {
		try {
			return new CredentialsFile().getCredentialsInfo();
		} catch (final Throwable e) {
			Logs.logError(e, null);
		}
		return CredentialsInfo.EMPTY;
	}

	public static String getCurrentPropertiesAsString() {
		// Concatenating with the empty string yields PropertyHelper.INSTANCE's toString, or "null"
		// when it is null.
		return PropertyHelper.INSTANCE + ""; //$NON-NLS-1$
	}

	public void disableAutoUpdate() {
		// Writes false under the "enabled" key of the p2 automatic-update plug-in's preference
		// store; this method does not save the store.
		final IPreferenceStore pref = AutomaticUpdatePlugin.getDefault().getPreferenceStore();
		
		pref.setValue("enabled", false);
	}

	

}
