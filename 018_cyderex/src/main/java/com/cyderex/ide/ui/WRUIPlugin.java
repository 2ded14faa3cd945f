/*
 * Activates the IDE's UI plugin and keeps a static handle to it for the rest of the IDE. start
 * sets up preferences, logging and the console. It schedules the init job, runs development-only
 * consistency checks and then registers two listeners. The bundle listener finishes startup once
 * this bundle reports STARTED. The workspace listener detects a rename of a style project and
 * rewrites style references in every web project's Model.wr. stop undoes the console appender and
 * browser control setup and clears the static handle.
 */
package com.cyderex.ide.ui;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.browsercontrol.BrowserControlManager;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.ide.core.operations.ClipboardStyleRefAttributeDescriptor;
import com.cyderex.ide.ui.console.EclipseConsoleAppender;
import com.cyderex.ide.ui.editors.GetBrowserServerIdentityAction;
import com.cyderex.ide.ui.editors.SelectWebElementBrowserControlAction;
import com.cyderex.ide.ui.explorer.views.WRExplorerHelper;
import com.cyderex.ide.ui.jobs.UpdateJob;
import com.cyderex.ide.ui.jobs.WRInitJob;
import com.cyderex.ide.ui.properties.WRPropertyDescriptionHelper;
import com.cyderex.ide.ui.viewers.LocalChangesCache;
import com.cyderex.ide.ui.viewers.TeamLabelManager;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IBundleGroupProvider;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * The main plugin class to be used in the desktop.
 */
public class WRUIPlugin extends AbstractUIPlugin {

	/**
	 * Prefix that checkJarsLength compares with the version of the org.eclipse.platform bundle
	 * group; a mismatch only prints a warning.
	 */
	private static final String EXPECTED_VERSION = "3.6.2";
	public static final String PLUGIN_ID = "com.cyderex.ide.ui";
	private static WRUIPlugin plugin;
	/**
	 * Passed to saveDirtyEditors before a rename is applied. It matches only an IFile whose
	 * project-relative path is exactly Model.wr, so only a model at a project's root counts, never
	 * one in a subfolder.
	 */
	private static final Predicate DIRTY_EDITOR_EVALUATOR = new Predicate() {

		public boolean evaluate(Object object) {
			if (object instanceof IFile ) {
				IFile file = (IFile) object;
				if (file.getProjectRelativePath().toString().equals("Model.wr")) {
					return true;
				}
			}
			return false;
		}
		
	};

	/**
	 * Kept in a field so stop can close the same appender that start attached.
	 */
	private Appender consoleAppender;
	
	/**
	 * The constructor.
	 */
	public WRUIPlugin() {
		// Set by the constructor and cleared in stop, so getDefault returns null before
		// construction and after shutdown.
		plugin = this;
	}

	/**
	 * This method is called upon plug-in activation.
	 */
	@SuppressWarnings("boxing")
	public void start(final BundleContext context) throws Exception {
		// Gives the root logger an appender before super.start and the rest of startup can log
		// anything.
		Logger.getRootLogger().addAppender(new NullAppender());
		super.start(context);
		
		// Defaults are filled in before any later step or job reads the preference store.
		WRUIPreferenceConstants.initializeDefaultValues(getPreferenceStore());
		// initSystemConsole creates console streams and uses JFace colors, so it must run on the
		// UI thread. Display.getCurrent is non-null only on that thread; on any other thread the
		// call is posted to the default display instead.
		if (Display.getCurrent() != null) {
			initSystemConsole();
		} else {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					initSystemConsole();
				}
			});
		}

		consoleAppender = new EclipseConsoleAppender();
		// Only loggers under the CydeRexConsoleLogger name reach this appender; the root logger
		// keeps just the NullAppender added above.
		Logger.getLogger("CydeRexConsoleLogger").addAppender(consoleAppender);

		new WRInitJob().schedule();

		// Returns at once unless the wr.dev.environment system property is "true".
		checkJarsLength(context);
		// The return values of these two calls are discarded; they run only for their effect at
		// startup.
		WRPropertyDescriptionHelper.getDefault();
		LocalChangesCache.getDefault();
		// BundleEvent.STARTED for this bundle fires after start has returned. The work below
		// therefore waits until activation is complete, and events for other bundles are ignored.
		context.addBundleListener(new BundleListener() {

			public void bundleChanged(BundleEvent event) {
				final Display display = Displays.getDisplay();
				if (event.getType() == BundleEvent.STARTED && PLUGIN_ID.equals(event.getBundle().getSymbolicName())) {
					// The update job is skipped in the development environment, the same flag that
					// enables checkJarsLength.
					if (!"true".equals(System.getProperty("wr.dev.environment"))) {
						new UpdateJob().schedule();
					}
					TeamLabelManager.getDefault();
					// Registration or restart failures are logged, so the log file check below
					// still runs.
					try {
						BrowserControlManager.INSTANCE.registerAction(GetBrowserServerIdentityAction.INSTANCE);
						BrowserControlManager.INSTANCE.registerAction(SelectWebElementBrowserControlAction.INSTANCE);
						BrowserControlManager.INSTANCE.restart();
					} catch (Throwable exception) {
						WRUIStartupPlugin.logException(exception, PLUGIN_ID);
					}
					if (LogFileCheckHelper.isEnabled()) {
						try {
							display.asyncExec(new Runnable() {
								public void run() {
									LogFileCheckHelper.checkLogFile();
								}
							});
						} catch (Throwable exception) {
							WRUIStartupPlugin.logException(exception, PLUGIN_ID);
						}
					}
				}
			}
		});
		// Listens after each workspace change completes. A renamed project shows up in one delta
		// twice: the new project is ADDED with MOVED_FROM, and the old one is REMOVED with
		// MOVED_TO.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(new IResourceChangeListener() {
			@Override
			public void resourceChanged(IResourceChangeEvent event) {
				IResourceDelta eventDelta = event.getDelta();

				// A POST_CHANGE event can carry no delta, in which case there is nothing to
				// inspect.
				if (eventDelta == null) {
					return;
				}

				try {
					// One-element arrays act as mutable holders, since the anonymous visitor and
					// runnable can capture only final locals.
					final IProject[] newProject = new IProject[1], oldProject = new IProject[1];
					eventDelta.accept(new IResourceDeltaVisitor() {
						public boolean visit(IResourceDelta delta) throws CoreException {
							try {
								if (delta == null)
									return true;
								IResource resource = delta.getResource();
								// Returning true at the root makes the visitor descend to the
								// projects; every other branch returns false, so nothing below
								// project level is visited.
								if (resource instanceof IWorkspaceRoot)
									return true;
								if (!(resource instanceof IProject))
									return false;
								IProject project = (IProject) resource;
								int flags = delta.getFlags();
								int kind = delta.getKind();
								// Example: renaming style project A to B records B here and A in
								// the REMOVED branch. If several projects move in one change,
								// whichever is visited last is the one kept.
								if ((kind & IResourceDelta.ADDED) != 0) {
									if ((flags & IResourceDelta.MOVED_FROM) != 0) {
										newProject[0] = project;
										return false;
									}
								}
								if ((kind & IResourceDelta.REMOVED) != 0) {
									if ((flags & IResourceDelta.MOVED_TO) != 0) {
										oldProject[0] = project;
										return false;
									}
								}
							} catch (Throwable exception) {
								WRUIStartupPlugin.logException(exception, PLUGIN_ID);
							}
							return false;
						}
					});
					// Acts only when both halves of the move were seen and the new project is a
					// style project. The work is posted to the UI thread, so it runs outside this
					// notification.
					if (newProject[0] != null && oldProject[0] != null && WRExplorerHelper.isStyleProject(newProject[0])) {
						Displays.getDisplay().asyncExec(new Runnable() {
							public void run() {
								try {
									// These checks repeat what the enclosing test already ensured
									// before posting the runnable.
									if (newProject == null || oldProject == null || newProject.length <= 0 || oldProject.length <= 0) {
										return;
									}
									IProject newProjectValue = newProject[0], oldProjectValue = oldProject[0];
									if(newProjectValue == null || oldProjectValue == null) {
										return;
									}
									styleProjectRenamed(newProjectValue, oldProjectValue);
								} catch (Throwable exception) {
									WRUIStartupPlugin.logException(exception, PLUGIN_ID);
								}
							}
						});
					}
				} catch (Throwable exception) {
					WRUIStartupPlugin.logException(exception, PLUGIN_ID);
				}
			}
		}, IResourceChangeEvent.POST_CHANGE);
	}
	
	/**
	 * Runs on the UI thread after a style project rename. If saveDirtyEditors returns false,
	 * nothing is changed. Otherwise each web project with a root Model.wr has its model loaded, or
	 * created if absent. Its style reference attributes are rewritten, and any change leads to
	 * updated project references and a save.
	 */
	private static final void styleProjectRenamed(IProject newProject, IProject oldProject) {
	    if(!MFEditorHelper.saveDirtyEditors(null, true, DIRTY_EDITOR_EVALUATOR)) {
	        return;
	    }
	    String newName = newProject.getName();
	    String oldName = oldProject.getName();
        for(IProject project:ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
	        if(!WRExplorerHelper.isWebProject(project)) {
	            continue;
	        }
	        IResource res = project.findMember("Model.wr");
	        if(!(res instanceof IFile) || !res.exists()){
	            continue;
	        }
	        IFile modelFile = (IFile)res;
	        IProject modelProject = modelFile.getProject();
	        // An already loaded model is reused; otherwise one is created with the "webml"
	        // argument. If creation throws, the error is logged and the project is skipped.
	        IMFRootElement model = MFPlugin.getDefault().getModel(modelFile);
            if(model == null) {
                try {
                    model = MFUIPlugin.getDefault().createModel(modelFile, "webml");
                } catch (Throwable exception) {
                    WRUIStartupPlugin.logException(exception, PLUGIN_ID);
                }
            }
            if(model != null) {
                boolean changed = false;
                // Maps each qualified element name to the names of that element's attributes that
                // hold style project references.
                Map<String, Collection<String>> styleRefAttrMap = ClipboardStyleRefAttributeDescriptor.getStyleRefAttrMap(model);
                for(Map.Entry<String, Collection<String>> entry:styleRefAttrMap.entrySet()) {
                    for(IMFElement elem:model.getElementsByQName(entry.getKey())) {
                        for(String attrName:entry.getValue()) {
                            String oldValue = elem.valueOf("@"+attrName);
                            String newValue = oldValue;
                            // Example with oldName "Style" and newName "NewStyle". "Style" becomes
                            // "NewStyle". "Style/css/a.css" keeps the suffix from index 5,
                            // "/css/a.css", and becomes "NewStyle/css/a.css". "StyleX" is
                            // unchanged because the prefix must end in a slash.
                            if(oldValue.equals(oldName)) {
                                newValue = newName;
                            } else if(oldValue.startsWith(oldName+"/")) {
                                String s2 = oldValue.substring(oldName.length());
                                newValue = newName+s2;
                            }
                            // Only values that actually differ are written, so changed stays false
                            // when no attribute named the old project.
                            if(!oldValue.equals(newValue)) {
                                ((MFElement)elem).setAttribute(attrName, newValue);
                                changed = true;
                            }
                        }
                    }
                }
                if(changed) {
                    try {
                        // Replaces the old project with the new one at the same position in the
                        // referenced-project list. The description is written only if the old
                        // project was actually referenced.
                        IProject[] oldRefPrjs = modelProject.getReferencedProjects();
                        if(oldRefPrjs != null && oldRefPrjs.length > 0) {
                            boolean needNewRefPrjs = false;
                            IProject[] newRefPrjs = new IProject[oldRefPrjs.length];
                            for(int k=0;k<newRefPrjs.length;k++) {
                                IProject prj = oldRefPrjs[k];
                                if(oldProject.equals(prj)) {
                                    prj = newProject;
                                    needNewRefPrjs = true;
                                }
                                newRefPrjs[k] = prj;
                            }
                            if(needNewRefPrjs) {
                                IProjectDescription descr = modelProject.getDescription();
                                descr.setReferencedProjects(newRefPrjs);
                                modelProject.setDescription(descr, new NullProgressMonitor());
                            }
                        }
                    } catch (Throwable exception) {
                        WRUIStartupPlugin.logException(exception, PLUGIN_ID);
                    }
                    // Saving sits in its own try block, so a failed reference update does not stop
                    // the model from being saved.
                    try {
                        MFUIPlugin.saveProject(model, modelFile, null);
                    } catch (Throwable exception) {
                        WRUIStartupPlugin.logException(exception, PLUGIN_ID);
                    }
                }
            }
	    }
	}

	/**
	 * Development-only checks whose findings all go to System.err. They cover each listed style
	 * bundle's build.properties against its top-level entries, and jar sizes for com.cyderex
	 * bundles listed in lib/sync-jars.xml. They also cover the Eclipse platform version, the
	 * branding bundle's presence and the license files named by each bundle. Any exception ends
	 * the checks silently.
	 */
	private static void checkJarsLength(BundleContext context) {
		if (!"true".equals(System.getProperty("wr.dev.environment"))) {
			return;
		}
		try {
			// Bundles with these symbolic names are treated as style projects for the
			// build.properties check.
			Set<String> styleProjectsSymbolicNames = new HashSet<String>(Arrays.asList("BPM", "Excel", "Multiflex", "Reports", "WRDefault", "CydeRex"));
			SAXReader xmlReader = new SAXReader();
			List<Bundle> cyderexBundles = new ArrayList<Bundle>();
			Bundle ideBrandingBundle = null;
			for (Bundle bundle : context.getBundles()) {
				String id = bundle.getSymbolicName();
				if (styleProjectsSymbolicNames.contains(id)) {
					URL buildPropertiesURL = bundle.getEntry("build.properties");
					buildPropertiesURL = buildPropertiesURL != null ? FileLocator.toFileURL(buildPropertiesURL) : null;
					File buildPropertiesFile = buildPropertiesURL != null ? new File(buildPropertiesURL.getFile()) : null;
					if (buildPropertiesFile != null && buildPropertiesFile.isFile()) {
						Properties buildProperties = new Properties();
						InputStream inputStream = null;
						try {
							inputStream = FileUtils.openInputStream(buildPropertiesFile);
							buildProperties.load(inputStream);
						} finally {
							IOUtils.closeQuietly(inputStream);
						}
						// bin.includes is split on commas, and each entry is compared verbatim
						// with the entry names collected below.
						String[] binIncludes = StringUtils.split(buildProperties.getProperty("bin.includes"), ',');
						Set<String> entrieNames = new HashSet<String>();
						// Non-recursive, so only top-level entries are listed. Directories get a
						// trailing slash so that they match bin.includes entries written like
						// "css/".
						Enumeration<?> en = bundle.findEntries("/", "*", false);
						if (en != null) {
							while (en.hasMoreElements()) {
								URL url = (URL) en.nextElement();
								url = url != null ? FileLocator.toFileURL(url) : null;
								File file = url != null ? new File(url.getFile()) : null;
								String name = file.getName();
								if (file.isDirectory()) {
									name += "/";
								}
								entrieNames.add(name);
							}
						}
						// These entries are never expected in bin.includes, so they are excluded
						// before comparing.
						entrieNames.remove("CVS/");
						entrieNames.remove(".project");
						entrieNames.remove("build.properties");
						// The comparison runs both ways: listed entries that are missing are
						// reported here, and entries left unlisted are reported after the loop.
						for (String binInclude : binIncludes) {
							if (entrieNames.contains(binInclude)) {
								entrieNames.remove(binInclude);
							} else {
								System.err.println("Bin included resource '" + binInclude + "' not found for style project " + id);
							}
						}
						for (String missingBinIncluded : entrieNames) {
							System.err.println("Bin included entry '" + missingBinIncluded + "' not found in build.properties file for style project " + id);
						}
					} else {
						System.err.println("Missing build.properties file for style project " + id);
					}
				}
				if (id.equals("com.cyderex.ide.branding")) {
					ideBrandingBundle = bundle;
				}
				if (id.startsWith("com.cyderex.")) {
					cyderexBundles.add(bundle);
					URL url = bundle.getEntry("/lib/sync-jars.xml");
					if (url != null) {
						InputStream inStream = null;
						try {
							File jarFile = null;
							inStream = url.openStream();
							Element rootElem = xmlReader.read(inStream).getRootElement();
							if (rootElem != null) {
								List<String> failedJarFullNames = new ArrayList<String>();
								// Each ant call under the target named main carries name, suffix
								// and length properties. An unparsable or absent length leaves 0,
								// and that jar is not checked.
								for (Object node : rootElem.selectNodes("target[@name = 'main']/ant")) {
									String jarName = "", jarSuffix = "";
									long jarLength = 0;
									Element element = (Element) node;
									for (Object child : element.selectNodes("property")) {
										Element element2 = (Element) child;
										String name = element2.valueOf("@name");
										String value = element2.valueOf("@value");
										if ("name".equals(name)) {
											jarName = value;
										} else if ("suffix".equals(name)) {
											jarSuffix = value;
										} else if ("length".equals(name)) {
											try {
												jarLength = Long.parseLong(value);
											} catch (Throwable exception) {
												jarLength = 0;
											}
										}
									}
									if (jarLength > 0) {
										String jarFullName = jarName + jarSuffix + ".jar";
										// Example: name "foo" and suffix "-sources" give
										// "foo-sources.jar", which is checked as "foosrc.zip".
										if (jarFullName.endsWith("-sources.jar")) {
											jarFullName = StringUtils.replace(jarFullName, "-sources.jar", "src.zip");
										}
										boolean ok = false;
										{
											URL jarUrl = bundle.getEntry("/lib/" + jarFullName);
											if (jarUrl != null) {
												jarUrl = FileLocator.toFileURL(jarUrl);
												if (jarUrl != null) {
													jarFile = new File(jarUrl.getFile());
													// The file must match the recorded byte length
													// exactly; a jar missing from lib also counts as a
													// failure.
													ok = jarFile.length() == jarLength;
												}
											}
										}
										if (!ok) {
											failedJarFullNames.add(jarFullName);
											System.err.println(id + "/lib/" + jarFullName + ": invalid size. Please run " + id + "/lib/sync-jars.xml and refresh");
										}
									}
								}
							}
						} catch (Throwable exception) {
						} finally {
							IOUtils.closeQuietly(inStream);
						}
					}
				}
			}
			{
				// Uses startsWith, so a platform version such as "3.6.2" followed by a qualifier
				// still matches.
				IBundleGroupProvider[] providers = Platform.getBundleGroupProviders();
				if (providers != null) {
					for (IBundleGroupProvider provider : providers) {
						for (IBundleGroup bundleGroup : provider.getBundleGroups()) {
							String id = bundleGroup.getIdentifier();
							if ("org.eclipse.platform".equals(id)) {
								String version = bundleGroup.getVersion();
								if (!version.startsWith(EXPECTED_VERSION)) {
									System.err.println("Wrong Eclipse version: found " + version + " instead of " + EXPECTED_VERSION);
								}
							}
						}
					}
				}
			}
			if (ideBrandingBundle == null) {
				System.err.println("IDE branding plugin not found");
			}
			{
				// Each non-blank line of a bundle's Licenses.txt names a license file in the
				// branding bundle. For example, "Apache License" becomes
				// /Licenses/Apache_License.txt. A HashSet removes duplicates when several bundles
				// name the same missing file.
				Collection<String> missingLines = new HashSet<String>();
				for (Bundle bundle : cyderexBundles) {
					URL url = bundle.getEntry("/Licenses.txt");
					if (url != null) {
						InputStream inStream = null;
						try {
							inStream = url.openStream();
							for (Object line0 : IOUtils.readLines(inStream)) {
								String line = ((String) line0).trim();
								if ("".equals(line)) {
									continue;
								}
								line = "/Licenses/" + StringUtils.replace(line, " ", "_") + ".txt";
								URL url2 = ideBrandingBundle.getEntry(line);
								if (url2 == null) {
									missingLines.add(ideBrandingBundle.getSymbolicName() + line);
								}
							}
						} catch (Throwable exception) {
						} finally {
							IOUtils.closeQuietly(inStream);
						}
					}
				}
				// The set is copied into a list so the missing paths print in sorted order.
				missingLines = new ArrayList<String>(missingLines);
				Collections.sort((List<String>) missingLines);
				for (String missingLine : missingLines) {
					System.err.println(missingLine + " not found");
				}
			}
		} catch (Throwable exception) {
		}
	}

	private void initSystemConsole() {
		String cmds = System.getProperty("eclipse.commands");
		
		// Under the PDE JUnit UI test application, output is left where it already goes.
		if (cmds != null && StringUtils.contains(cmds, "org.eclipse.pde.junit.runtime.uitestapplication")) {
			return;
		}
		
		// In development or debug mode, output stays on the launching console. This also covers
		// checkJarsLength, which only runs in development mode. So it does with -consoleLog: the
		// platform log writes to System.out while it holds its lock, and a write to this console off
		// the UI thread waits for the UI thread, which may itself be waiting to log.
		if ("true".equals(System.getProperty("wr.dev.environment")) || Configuration.DEBUG
				|| "true".equals(System.getProperty("eclipse.consoleLog"))) {
			return;
		}
		// Creates one console with two streams, the first for System.out and the second for
		// System.err, which is shown in the error text color.
		MessageConsole console = new MessageConsole("System Output", null);
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
		MessageConsoleStream stream = console.newMessageStream();
		System.setOut(new PrintStream(stream));
		stream = console.newMessageStream();
		stream.setColor(JFaceColors.getErrorText(null));
		System.setErr(new PrintStream(stream));
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
		// The handle is cleared first. A failure stopping the browser control manager is printed,
		// so super.stop still runs.
		plugin = null;
		if(consoleAppender!=null) {
			consoleAppender.close();
		}
		try {
			BrowserControlManager.INSTANCE.stop();
		} catch (Throwable exception) {
			exception.printStackTrace();
		}
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static WRUIPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the named section of this plugin's dialog settings, adding an empty section the
	 * first time a key is requested. Later calls with the same key then find that section instead
	 * of adding another.
	 */
	public IDialogSettings retrieveDialogSettings(String dialogSettingsKey) {
		IDialogSettings globalSettings = getDialogSettings();
		IDialogSettings settings = globalSettings.getSection(dialogSettingsKey);
		if (settings == null) {
			settings = globalSettings.addNewSection(dialogSettingsKey);
		}
		return settings;
	}
	
}
