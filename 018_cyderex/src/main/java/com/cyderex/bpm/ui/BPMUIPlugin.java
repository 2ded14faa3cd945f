/*
 * Activator of the BPM UI plugin. Start-up quiets log4j, registers preference defaults, creates
 * several singletons and caches, and installs a workspace listener. The listener collects
 * non-empty files newly added to business-modeling projects and asks the cache for each file's
 * extension whether the file's ids are held by more than one resource. It then schedules a job
 * that rewrites each shared id in the added files with a freshly computed one. Static helpers open
 * an editor on an element or business object given a dotted id.
 */
package com.cyderex.bpm.ui;

import com.cyderex.bpm.core.BOsResourceCache;
import com.cyderex.bpm.core.BOsResourceCache.BOCachedResource;
import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.DiagramsResourceCache;
import com.cyderex.bpm.core.DiagramsResourceCache.DiagramCachedResource;
import com.cyderex.bpm.core.GTsResourceCache;
import com.cyderex.bpm.core.GTsResourceCache.GTCachedResource;
import com.cyderex.bpm.core.RolesResourceCache;
import com.cyderex.bpm.core.RolesResourceCache.RolesCachedResource;
import com.cyderex.bpm.core.SignalsResourceCache;
import com.cyderex.bpm.core.SignalsResourceCache.SignalCachedResource;
import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.ui.editors.BPMProjectEditor;
import com.cyderex.bpm.ui.editors.ScenariosManagerProvider;
import com.cyderex.bpm.ui.editors.bo.BOEditor;
import com.cyderex.bpm.ui.properties.BPMPropertyDescriptionHelper;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class BPMUIPlugin extends AbstractUIPlugin {
	
	public static final String PLUGIN_ID = "com.cyderex.bpm.ui"; 

	/**
	 * Set by the constructor and cleared in stop, so getDefault returns null before construction
	 * and after stopping.
	 */
	private static BPMUIPlugin plugin;

	public BPMUIPlugin() {
		super();
		plugin = this;
	}

	public void start(BundleContext context) throws Exception {
		// Gives the root logger an appender that discards events, so log4j always has an appender
		// to use; any appenders already attached stay in place.
		Logger.getRootLogger().addAppender(new NullAppender());
		super.start(context);
		// Defaults are registered before the singletons below are built, so any default they read
		// during construction is already present.
		BPMUIPreferenceConstants.initializeDefaultValues(getPreferenceStore());
		
		BPMPropertyDescriptionHelper.getDefault();
		ScenariosManagerProvider.getDefault();
		// touch the resource caches so that they get initialized now
		BOsResourceCache boCache = BOsResourceCache.INSTANCE;
		DiagramsResourceCache diaCache = DiagramsResourceCache.INSTANCE;
		GTsResourceCache gtsCache = GTsResourceCache.INSTANCE;
		RolesResourceCache roleCache = RolesResourceCache.INSTANCE;
		SignalsResourceCache signalCache = SignalsResourceCache.INSTANCE;
		
		ResourcesPlugin.getWorkspace().addResourceChangeListener(new IResourceChangeListener(){
			@Override
			public void resourceChanged(IResourceChangeEvent event) {
				final IResourceDelta eventDelta = event.getDelta();
				// Events that carry no delta end here.
				if (eventDelta==null) return;
				try {
					final Set<IFile> addedFiles = new HashSet<IFile>();
					eventDelta.accept(new IResourceDeltaVisitor() {
						public boolean visit(IResourceDelta delta) throws CoreException {
							try	{
								if (delta==null) return false;
								IResource resource = delta.getResource();
								// The workspace root is always entered. A project without the
								// business-modeling nature is pruned with its whole subtree, and a
								// qualifying project is entered so that its direct children are
								// seen.
								if (resource instanceof IWorkspaceRoot) return true;
								IProject project = resource.getProject();
								if (!BusinessModelingNature.isBusinessModelingProject(project)) return false;
								if (resource==project) return true;
								if (resource instanceof IFolder) {
									// A folder is entered only if it sits directly under the
									// project or inside a folder named "Processes". For example,
									// P/Processes/Sales is entered but P/Docs/Old is not, so files
									// at P/Processes/Sales/X/f.bo are never collected.
									if (resource.getParent()!=project && !resource.getParent().getName().equals("Processes")) return false;
									return true;
								}
								
								// Only additions count, so changed or removed files are skipped.
								if ((delta.getKind() & IResourceDelta.ADDED)==0) return false;
								if (resource instanceof IFile && resource.exists()) {
									IFile file = (IFile)resource;
									File ioFile = (file.getLocation()!=null) ? file.getLocation().toFile() : null;
									// The file must map to a local path and be a non-empty regular
									// file, so resources without a location and zero-length files
									// are left out.
									if (ioFile!=null && ioFile.isFile() && ioFile.length()>0) 
										addedFiles.add(file);
								}
							} catch (Throwable t) {}
							return false;
						}
					});
					// When nothing qualifying was added, no check runs and no job is scheduled.
					if (addedFiles.isEmpty()) return;
					// verifica se ci sono uuid duplicati
					final Set<String> duplicatedUUIDs = new HashSet<String>();
					for (IFile file : addedFiles) {
						try	{
							String ext = StringUtils.defaultString(file.getFileExtension());
							if ("bo".equals(ext)) {
								BOCachedResource cacheElem = BOsResourceCache.INSTANCE.getCachedResourceByFile(file);
								if (cacheElem==null) continue;
								String uuid = cacheElem.getMainId();
								// The id counts as duplicated when the cache returns more than one
								// resource for it. The signal, gt and bpm branches repeat this
								// test against their own caches.
								Set<BOCachedResource> elems = BOsResourceCache.INSTANCE.getCachedResourcesById(uuid,true);
								if (elems!=null && elems.size()>1) duplicatedUUIDs.add(uuid);
							}
							else if ("signal".equals(ext)) {
								SignalCachedResource cacheElem = SignalsResourceCache.INSTANCE.getCachedResourceByFile(file);
								if (cacheElem==null) continue;
								String uuid = cacheElem.getMainId();
								Set<SignalCachedResource> elems = SignalsResourceCache.INSTANCE.getCachedResourcesById(uuid,true);
								if (elems!=null && elems.size()>1) duplicatedUUIDs.add(uuid);
							}
							else if ("gt".equals(ext)) {
								GTCachedResource cacheElem = GTsResourceCache.INSTANCE.getCachedResourceByFile(file);
								if (cacheElem==null) continue;
								String uuid = cacheElem.getMainId();
								Set<GTCachedResource> elems = GTsResourceCache.INSTANCE.getCachedResourcesById(uuid,true);
								if (elems!=null && elems.size()>1) duplicatedUUIDs.add(uuid);
							}
							else if ("rl".equals(ext)) {
								RolesCachedResource cacheElem = RolesResourceCache.INSTANCE.getCachedResourceByFile(file);
								if (cacheElem==null) continue;
								// A roles file carries several ids, and each one is tested on its
								// own.
								for (String uuid : cacheElem.getIds()) {
									Set<RolesCachedResource> elems = RolesResourceCache.INSTANCE.getCachedResourcesById(uuid,true);
									if (elems!=null && elems.size()>1) duplicatedUUIDs.add(uuid);
								}
							}
							else if ("bpm".equals(ext)) {
								DiagramCachedResource cacheElem = DiagramsResourceCache.INSTANCE.getCachedResourceByFile(file);
								if (cacheElem==null) continue;
								String uuid = cacheElem.getMainId();
								Set<DiagramCachedResource> elems = DiagramsResourceCache.INSTANCE.getCachedResourcesById(uuid,true);
								if (elems!=null && elems.size()>1) duplicatedUUIDs.add(uuid);
							}
						} catch (Throwable t) {
							WRUIStartupPlugin.logException(t, BPMUIPlugin.PLUGIN_ID);
						}
					}
					// The job is scheduled even when no id turned out to be duplicated; its loop
					// then does nothing.
					WorkspaceJob convertJob = new WorkspaceJob("UUID Replacing") {
						@Override
						public IStatus runInWorkspace(IProgressMonitor monitor)	throws CoreException {
							// syncExec runs the rewrite on the display thread and keeps the job
							// waiting until it ends. Failures are logged, and the job still
							// returns OK.
							Display.getDefault().syncExec(new Runnable() {
								@Override
								public void run() {
									try	{
										for (String oldUUID : duplicatedUUIDs) {
											// One new id is computed per duplicated id, and that
											// same value goes into every added file that contains
											// the old one.
											String newUUID = StringUtils.defaultString(BPMHelper.computeUUID());
											replaceUUIDReg(addedFiles,oldUUID,newUUID);
										}
									} catch (Throwable t) {
										WRUIStartupPlugin.logException(t, BPMUIPlugin.PLUGIN_ID);
									}
								}
							});
							return new Status(IStatus.OK,BPMUIPlugin.PLUGIN_ID,0,"",null);
						}
		            };
		            convertJob.schedule();
		        } catch (CoreException ce) {}				
			}
		}, IResourceChangeEvent.POST_CHANGE|IResourceChangeEvent.PRE_REFRESH);
	}

	/**
	 * Rewrites every whole-token occurrence of oldUUID in each file and saves a file only when its
	 * text changed. Nothing happens for a null or empty set or when both ids are equal.
	 */
	private static final void replaceUUIDReg(Set<IFile> files, String oldUUID, String newUUID) {
		if (files!=null && !files.isEmpty() && !oldUUID.equals(newUUID)) {
			// The id must be preceded by a double quote or whitespace and followed by a double
			// quote, dot or whitespace. With old id abc, id="abc" and ref="abc.p1" become id="N"
			// and ref="N.p1", while xabc and abc-2 are left alone.
			final Pattern p = Pattern.compile("(?<=[\"\\s])("+oldUUID+")(?=[\"\\.\\s])");
			for (IFile file : files) {
				try	{
					if (file==null || file.getLocation()==null) continue;
					File fFile = file.getLocation().toFile();
					if (fFile==null || fFile.length()==0) continue;
			        // Reading and writing both use the workspace file's charset, so the file keeps
			        // its encoding.
			        String content = FileUtils.readFileToString(fFile,file.getCharset());
			        Matcher m = p.matcher(content);
			        StringBuffer sb = new StringBuffer();
			        boolean result = m.find();
			        if (!result) continue;
			        while (result) { 
			           m.appendReplacement(sb,newUUID);
			           result = m.find();
			        }
			        m.appendTail(sb);
					String newContent = sb.toString();
					if (!content.equals(newContent)) {
						// When the system property disableReplaceUUIDs is "true" in any letter
						// case, the write is skipped and a warning is logged instead.
						if ("true".equalsIgnoreCase(System.getProperty("disableReplaceUUIDs"))) {
							WRUIStartupPlugin.logException(new Exception(),
									"Replace UUIDs "+oldUUID+" to "+newUUID+" : blocked for file "+fFile, 
									"com.cyderex.commons.startup", IStatus.WARNING);
						} else {
							// FORCE writes even if the workspace is out of sync with disk, and
							// KEEP_HISTORY saves the old content to local history. The write
							// produces a change delta, not an addition, so the visitor above skips
							// the file.
							file.setContents(IOUtils.toInputStream(newContent,file.getCharset()),IFile.KEEP_HISTORY|IFile.FORCE,null);
						}
					}
				} catch (Throwable t) {
					WRUIStartupPlugin.logException(t, BPMUIPlugin.PLUGIN_ID);					
				}
			}
		}
	}
	
	public void stop(BundleContext context) throws Exception {
		// The shared instance is cleared before the superclass stops.
		plugin = null;
		super.stop(context);
	}
	
	public static BPMUIPlugin getDefault() {
		return plugin;
	}

    /**
     * Returns the named section of this plugin's dialog settings and creates it on first request,
     * so the result is never null.
     */
    public IDialogSettings retrieveDialogSettings(String dialogSettingsKey) {
        IDialogSettings globalSettings = getDialogSettings();
        IDialogSettings settings = globalSettings.getSection(dialogSettingsKey);
        if(settings == null) {
            settings = globalSettings.addNewSection(dialogSettingsKey);
        }
        return settings;
    }
    
	public static void browseElement(final String uuid) throws Throwable {
		if(uuid == null) return;
		// "P1.E7" finds the file by "P1" and navigates to the element keyed "E7". Only the first
		// dot splits the id, and an id without a dot yields an empty element id.
		String bpmProjectId = StringUtils.substringBefore(uuid,".");
		String bpmElementId = StringUtils.substringAfter(uuid,".");
		IFile file = BPMHelper.getBPMFileByUUID(bpmProjectId);
		if(file == null || !file.exists()) return;
			
		MFMultiEditor.gotoOpeningEditor(file,BPMProjectEditor.class.getName(),
				"key('elementsByUUID','"+bpmElementId+"')","/BPMProject","/BPMProject",true);
	}

	public static void browseBO(String uuid) throws Throwable {
		if(uuid == null) return;
		String boUUID = uuid;
		String boPropertyUUID = null;
		// indexOf greater than zero needs at least one character before the dot. "B1.p2" opens
		// business object B1 and selects property p2, while "B1" or ".x" is looked up whole.
		if(uuid.indexOf(".") > 0) {
			boUUID = StringUtils.substringBefore(uuid,".");
			boPropertyUUID = StringUtils.substringAfter(uuid,".");
		}
		IFile file = BOHelper.findBOFile(boUUID,true);
		if(file == null || !file.exists()) return;
		
		IEditorPart part = IDE.openEditor(MFUIPlugin.getActiveWorkbenchPage(),file,BOEditor.class.getName());
		if(uuid.indexOf(".") > 0  && part instanceof BOEditor) {
			((BOEditor)part).selectBOProperty(boPropertyUUID);
		}
	}
	
	public IDialogSettings getRefactorDialogSettings() {
		return retrieveDialogSettings("BPM_RefactorActions");
	}
	   
}
