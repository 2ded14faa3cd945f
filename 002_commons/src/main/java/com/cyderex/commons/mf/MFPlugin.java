/*
 * Eclipse plugin activator that keeps one shared instance, a registry linking model root elements
 * to workspace files, and static helpers for XML attributes, team (CVS/SVN) metadata and
 * extension-point contributors. The constructor stores the static instance and creates the
 * MFModelResourcesInfo that all registry methods delegate to; most of those methods are
 * synchronized on the plugin object. runInitializers runs the contributed initializers once, and
 * stop disposes MFRegistry before the framework stops the bundle. The team helpers pick a provider
 * by nature id and reach optional team bundles through reflection, so those bundles are needed
 * only when their path is taken.
 */
package com.cyderex.commons.mf;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.groovymodel.GroovyModel;
import com.cyderex.commons.mf.contributors.ICoreContributor;
import com.cyderex.commons.mf.contributors.IPreferenceStoreContributor;
import com.cyderex.commons.mf.model.groovymodel.IGroovyModel;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.RunningMode;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.commons.Pair;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.history.IFileHistoryProvider;
import org.eclipse.team.core.history.IFileRevision;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.internal.ccvs.core.CVSCompareSubscriber;
import org.eclipse.team.internal.ccvs.core.CVSProviderPlugin;
import org.eclipse.team.internal.ccvs.core.CVSTag;
import org.eclipse.team.internal.ccvs.core.CVSWorkspaceSubscriber;
import org.eclipse.team.internal.ccvs.core.ICVSFolder;
import org.eclipse.team.internal.ccvs.core.ICVSResource;
import org.eclipse.team.internal.ccvs.core.resources.CVSEntryLineTag;
import org.eclipse.team.internal.ccvs.core.resources.CVSWorkspaceRoot;
import org.eclipse.team.internal.ccvs.core.syncinfo.FolderSyncInfo;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public final class MFPlugin extends Plugin {
    
	/**
	 * The plugin id.
	 */
	public static final String PLUGIN_ID = "com.cyderex.commons.mf.model";

    /**
     * Nature ids passed to RepositoryProvider.getProvider(project, id); that call yields null when
     * the project is not shared through that id, which is how each helper below detects CVS or one
     * of the SVN providers.
     */
    private final static String CVS_PROVIDER_ID =  "org.eclipse.team.cvs.core.cvsnature";
    private final static String POLARION_SVN_PROVIDER_ID = "org.polarion.team.svn.core.svnnature";
    private final static String SVN_PROVIDER_ID = "org.eclipse.team.svn.core.svnnature";
    private final static String SVN_SUBCLIPSE_ID =  "org.tigris.subversion.subclipse.core.svnnature";
	/**
	 * Looked up once when the class loads; Platform.getBundle returns null when the bundle is not
	 * installed, and getBranchName and getSyncInfo then skip their SVN paths.
	 */
	public static Bundle ORG_ECLIPSE_TEAM_SVN_UI_BUNDLE = Platform.getBundle("org.eclipse.team.svn.ui");

    /**
     * Assigned in the constructor, so getDefault returns null until the framework has created the
     * plugin; many static helpers call getDefault().getBundle() when logging errors.
     */
    private static MFPlugin instance; //the instance of this class

    /**
     * Holds the root-to-file mappings and the listeners; created once per plugin instance and only
     * reached through this class's methods.
     */
    private final MFModelResourcesInfo resourcesInfoMap;
    
	/**
	 * inited marks that runInitializers has started, initDone that its loop has finished;
	 * isInitDone reads initDone without taking the lock.
	 */
	private boolean inited = false;
	private boolean initDone = false;

    /**
     * The constructor.
     */
    public MFPlugin() {
        super();
        instance = this;
        this.resourcesInfoMap = new MFModelResourcesInfo();
    }
    
	public final void start(BundleContext ctx) throws Exception {
		super.start(ctx);
	}
	
    /**
     * This method take all extensions in the 'initializer' extension point, for
     * each extension :
     * create the instance of the extensions' class used to initialize MF model
     * call the init method of this instance
     */
	public final synchronized void runInitializers() {
		// A later call returns at once; because the method is synchronized, a call from another
		// thread waits until the first run finishes.
		if (inited) {
			return;
		}
		// Set before any initializer runs, so an initializer that calls runInitializers again on
		// the same thread re-enters the lock and returns here instead of recursing.
		inited = true;
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry.getExtensionPoint("com.cyderex.commons.mf.model.initializer"); //$NON-NLS-1$
		if (point != null) {
			IExtension[] extensions = point.getExtensions();
			for(int i = 0; i<extensions.length; i++) {	
				IConfigurationElement elems[] = extensions[i].getConfigurationElements();
				for (int j = 0; j < elems.length; j++) {
					IConfigurationElement elem = elems[j];
					// Only configuration elements named "initializer" are run; other elements in
					// the same extension are skipped.
					if ("initializer".equals(elem.getName())) { //$NON-NLS-1$
						try {
							if (MFDebug.MF_INITIALIZER.isEnabled()) {
								System.err.println(MFDebug.MF_INITIALIZER.name() + ": " + "Try to initialize " + elem.getAttribute("class"));
							}
							// createExecutableExtension instantiates the class named by the
							// "class" attribute; catching Throwable lets one failing initializer,
							// including a class loading error, be logged while the remaining ones
							// still run.
							IMFInitializer initializer = (IMFInitializer) elem.createExecutableExtension("class"); //$NON-NLS-1$
							initializer.init();
							if (MFDebug.MF_INITIALIZER.isEnabled()) {
								System.err.println(MFDebug.MF_INITIALIZER.name() + ": " + elem.getAttribute("class") + " init done!");
							}
						} catch (Throwable e) {
							if (MFDebug.MF_INITIALIZER.isEnabled()) {
								System.err.println(MFDebug.MF_INITIALIZER.name() + ": " + elem.getAttribute("class") + " init failed!");
							}
							Logs.logError(e, "Could not run " + elem.getAttribute("class") + ".init()", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									getDefault().getBundle());
						}
					}
				}
			}
		}
		// Reached even when some initializers failed, so initDone means every initializer was
		// attempted, not that each succeeded.
		initDone = true;
	}

	public boolean isInitDone() {
		return initDone;
	}

    public void stop(BundleContext context) throws Exception {
    	try {
    		// The finally block makes super.stop run even when disposing the registry throws.
    		MFRegistry.dispose();
    	} finally {
    		super.stop(context);
    	}
    }    
    
    /**
     * Copies the contents of the specified string into a 
     * byte array and returns it.
     * @param content String that must be copied in a byte array
     * @return byte array containing the contents of the specified string
     */
    public static final byte[] getContents(String content)
    throws IOException {
    	// IOUtils.write(String, OutputStream) encodes with the platform default charset, so the
    	// returned bytes depend on that charset.
    	ByteArrayOutputStream outStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            IOUtils.write(content, outStream);
            return outStream.toByteArray();
        } finally {
        	IOUtils.closeQuietly(outStream);
        }
    }
    
    /**
     * Creates the missing folders that contain the given resource.
     */
    public static final void mkdirs(IResource resource)
    throws CoreException {
        // Recursion ends at a null resource or at the project, since projects are never created
        // here.
        if (resource == null || resource instanceof IProject) {
            return;
        }
        if (resource instanceof IFile) {
            // For a file, work starts from its parent folder; the file itself is not created.
            resource = resource.getParent();
        }
        // Only folders are created; for a/b/c.xml with a existing and b missing, the call moves to
        // b, recurses to a which exists and returns, then creates b.
        if (resource instanceof IFolder) {
            if (resource.exists()) {
                return;
            }
            // Parents are created first because IFolder.create needs an existing parent.
            mkdirs(resource.getParent());
            ((IFolder) resource).create(true, true, null);
        }
    }
    
    /**
     * Returns the shared instance.
     */
    public static MFPlugin getDefault() {
        return instance;
    }
    

    //****************************** Core XML handling methods *****************************
    
	/**
	 * Get the attribute value of a qualified attribute ensuring that namespace
	 * independent of prefix (namespace not managed).
	 */
	public static final String getAttribute(Element elem, String attrName, String modelId) {
		// A missing attribute yields "" rather than null.
		return elem.attributeValue(MFElementHelper.getQName(attrName, modelId), ""); //$NON-NLS-1$
	}
	
	/**
	 * Set the attribute value of a qualified attribute ensuring that namespace
	 * independent of prefix.
	 */
	public static final Element setAttribute(Element elem, String qname, String value, String modelId) {
        // A name with the "xml:" prefix is placed in the XML namespace with those four characters
        // cut off, so "xml:lang" becomes local name "lang"; any other name is resolved through
        // MFElementHelper.getQName for the model.
        if (qname.startsWith("xml:")) { //$NON-NLS-1$
            elem.addAttribute(DocumentHelper.createQName(qname.substring(4), Namespace.XML_NAMESPACE), value);
        } else {
        	elem.addAttribute(MFElementHelper.getQName(qname, modelId), value);
        }
		// Returns the same element so calls can be chained.
		return elem;
	}


    //****************************** team support methods **********************************

	public static String getTeamRepositoryUsername(IProject project) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		// Providers are tried in a fixed order: CVS, then the first SVN nature id, then the two
		// other SVN ids, and finally a team-support lookup keyed on the project; the first match
		// decides the result.
		RepositoryProvider teamProvider=null;
		
		teamProvider  =  RepositoryProvider.getProvider(project, CVS_PROVIDER_ID);
		if (teamProvider != null) {        	
			// For CVS the user name is read from the provider's "remoteLocation" bean property.
			return getTeamRepositoryUsername(teamProvider, "remoteLocation");
		}
		
        teamProvider  =  RepositoryProvider.getProvider(project, SVN_SUBCLIPSE_ID);
        if (teamProvider != null) {
        	// With no property name the helper sees an empty user name and returns the
        	// placeholder.
        	return getTeamRepositoryUsername(teamProvider, null);
        }

        teamProvider = RepositoryProvider.getProvider(project, SVN_PROVIDER_ID);
        if (teamProvider == null) {
        	teamProvider = RepositoryProvider.getProvider(project, POLARION_SVN_PROVIDER_ID);
        }
        if (teamProvider != null) {
        	return getTeamRepositoryUsername(teamProvider, "repositoryLocation");
        }
        
        // Fallback when no known provider shares the project; null when this lookup also finds
        // nothing.
        String username = IBMTeamSupport.getTeamUsername(project);
        if (username != null) {
        	return username;
        }
		return null;
	}

	/**
	 * Reads the user name from the given location property of the team provider;
	 * a blank user name is replaced by a workspace-specific placeholder.
	 */
	private static String getTeamRepositoryUsername(RepositoryProvider teamProvider, String propertyName) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		// Reads propertyName from the provider and "username" from that object through
		// PropertyUtils, whose reflection errors reach the caller; a null location gives null, and
		// a blank name becomes "undefined" followed by Engine.WORKSPACE_CRC as text.
		Object username = null;
		if (propertyName != null) {
			Object remoteLoc = PropertyUtils.getProperty(teamProvider, propertyName);
			if (remoteLoc != null) {
				username  = PropertyUtils.getProperty(remoteLoc, "username");
			}
		} else {
			username = "";
		}
		
		if (username != null) {
			String str = username.toString();
			if (StringUtils.isBlank(str)) {
				str = "undefined" + Engine.WORKSPACE_CRC;
			}
			return str;
		}
		return null;
	}

	/**
	 * @deprecated use replaced by RepositoryProvider.getProvider(IProject)
	 */
	@Deprecated
	public static RepositoryProvider getRepositoryProvider(IProject project) {
		// Still called by getSyncInfo and getWorkspaceFileRevision below.
		return RepositoryProvider.getProvider(project);
	}

	/**
	 * Returns the branch name or null; CVS and SVN projects take separate paths, and the declared
	 * exceptions come from the reflective SVN path.
	 */
	public final static String getBranchName(IProject project) throws ClassNotFoundException, IllegalArgumentException,
			SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, NoSuchFieldException {

		if (isCVSProject(project)) {

			// The CVS branch name comes from the tag in the project folder's sync info, and it is
			// returned only when that tag's type is BRANCH; any failure is wrapped in a
			// RuntimeException.
			CVSEntryLineTag tag = null;
			try {
				ICVSResource cvsResource = CVSWorkspaceRoot.getCVSResourceFor(project);
				if (cvsResource.isFolder()) {
					FolderSyncInfo folderInfo = ((ICVSFolder) cvsResource).getFolderSyncInfo();
					if (folderInfo != null) {
						tag = folderInfo.getTag();
					}
				}
				if (tag != null && CVSTag.BRANCH == tag.getType()) {
					return tag.getName();
				}
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		} else {
			RepositoryProvider subclipseTeamProvider = RepositoryProvider.getProvider(project, SVN_SUBCLIPSE_ID);
			if (subclipseTeamProvider != null) {
				// Every failure in this reflective path is swallowed, after which the method
				// reaches its final return.
				try {
					ClassLoader classLoader = subclipseTeamProvider.getClass().getClassLoader();

					Class<?> classSVNWorkspaceRoot = classLoader.loadClass("org.tigris.subversion.subclipse.core.resources.SVNWorkspaceRoot"); //$NON-NLS-1$          
					classSVNWorkspaceRoot.getMethod("getRepositoryFor", new Class<?>[] { IPath.class }).invoke(
							null, project.getLocation());
					classLoader.loadClass("org.tigris.subversion.subclipse.core.repo.IUserInfo"); //$NON-NLS-1$

					MFDebugHelper.printOutPending();				
				} catch (Throwable e) {
					// ignored
				}
			} else if(ORG_ECLIPSE_TEAM_SVN_UI_BUNDLE!=null && isSVNProject(project )) {
				// Classes are loaded through the bundle found at class load, so this code has no
				// compile-time dependency on them; null arguments to getMethod and invoke mean no
				// parameters and, for invoke on a static method, no target.
				Bundle bundle = ORG_ECLIPSE_TEAM_SVN_UI_BUNDLE;
				Class repositoryRootClass = bundle
						.loadClass("org.eclipse.team.svn.core.resource.IRepositoryRoot");
				Class remoteStorageClass = bundle
						.loadClass("org.eclipse.team.svn.core.svnstorage.SVNRemoteStorage");
				// instance() is called statically to get the remote storage, which maps the
				// project to its repository resource; that resource's root kind tells whether the
				// project sits under branches.
				Object remoteStorage = remoteStorageClass.getMethod(
						"instance", null).invoke(null, null);
				Object remote = remoteStorageClass.getMethod(
						"asRepositoryResource", IResource.class).invoke(
						remoteStorage, project);

				Class repositoryResourceClass = bundle
						.loadClass("org.eclipse.team.svn.core.resource.IRepositoryResource");
				Object root = repositoryResourceClass.getMethod("getRoot", null)
						.invoke(remote, null);
				
				int kind = (Integer) repositoryRootClass.getMethod("getKind",
						null).invoke(root, null);
				// getInt(null) reads the static KIND_BRANCHES constant for comparison with the
				// root's kind.
				if (repositoryRootClass.getField("KIND_BRANCHES").getInt(null) == kind) {
					Method getAscendantMethod = bundle.loadClass(
							"org.eclipse.team.svn.core.utility.SVNUtility")
							.getMethod(
									"getAscendant",
									bundle.loadClass("org.eclipse.team.svn.core.resource.IRepositoryResource"));
					// getAscendant's result on the project's repository resource is returned as
					// the branch name.
					String branchName = (String) getAscendantMethod.invoke(
							null, remote);

					return branchName;
				}

			}			
		}
		return null;
	}

	
	@SuppressWarnings("restriction")
	public final static void fillJoinPropertiesMap(
			final IFile projectTeamPropertiesFile,
			Map<String, String> joinResultMap,
			Map<String, Set<Pair<String, String>>> conflictingsMap) throws Throwable {
		
		// Missing, inaccessible or absent files leave both maps untouched.
		if (projectTeamPropertiesFile == null || !projectTeamPropertiesFile.isAccessible() || !projectTeamPropertiesFile.exists()) {
			return;
		}

		IProject project = projectTeamPropertiesFile.getProject();
		// Only CVS projects are processed; for any other project the maps stay unchanged.
		if (!isCVSProject(project)) {
			//only for CVS
			MFDebugHelper.printOutPending();			
			return;
		}
				
		// Maps each property name to its latest value and the tag it came from, with null as the
		// tag for the local file.
		Map<String, Pair<String, String>> internalMap = new HashMap<String, Pair<String, String>>();

		///////////////////
		
		Properties temp = new Properties();
		InputStream input = null;
		try {
			//the local file is force to be refresh before check
			try {
				// The file is refreshed from disk so getContents sees the current content; a
				// refresh error is ignored, and a load error is logged while processing continues
				// with whatever was read.
				projectTeamPropertiesFile.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
			} catch (Exception e) {
				//don't take care this error
			}
			input = projectTeamPropertiesFile.getContents();
			temp.load(input);
		} catch (Throwable e) {
			Logs.logError(e, getDefault().getBundle());
		} finally {
			IOUtils.closeQuietly(input);
		}

		for (Iterator<Entry<Object, Object>> iterator = temp.entrySet().iterator(); iterator.hasNext();) {
			Entry<Object, Object> entry = iterator.next();
			String name = (String) entry.getKey();
    		String value = (String) entry.getValue();			
			// Blank names or values are skipped, so they never enter either map.
			if (!StringUtils.isBlank(name) && !StringUtils.isBlank(value)) {
				joinResultMap.put(name, value);
				internalMap.put(name, new Pair<String, String>(value, null));			
			}
		}

		///////////////////
		
		try {
			IResource[] resources = new IResource[] {projectTeamPropertiesFile};
			
			// The CVS UI TagSource is used through reflection; refresh(false, monitor) returns the
			// tags known for the file.
			Bundle bundle = Platform.getBundle("org.eclipse.team.cvs.ui");
			Class tagSourceClass = bundle.loadClass("org.eclipse.team.internal.ccvs.ui.tags.TagSource");
			Method createMethod = tagSourceClass.getMethod("create", new Class[] { IResource[].class });
			Object tagSource = createMethod.invoke(null, new Object[] { resources });
			Method refreshMethod = tagSourceClass.getMethod("refresh", new Class[] { boolean.class, IProgressMonitor.class });
			CVSTag[] tags = (CVSTag[]) refreshMethod.invoke(tagSource, new Object[] { false, new NullProgressMonitor() });
			
			// The no-argument CVSTag stands for the head of the trunk and is always checked first
			// in the unsorted list.
			CVSTag headTag = new CVSTag();//special version tag: use it as a tip version

			List<CVSTag> requiredTags = new ArrayList<CVSTag>();                
			requiredTags.add(headTag);
			// Only branch tags are kept; version tags are not checked.
			for (CVSTag tag : tags) {
				if (CVSTag.BRANCH == tag.getType()) {                    
					requiredTags.add(tag);
				}
			}                
			List<CVSTag> requiredTags_bk = new ArrayList<CVSTag>(requiredTags);
			try {
				// Sorting by name fixes the overwrite order below: a tag later in the list
				// replaces values from earlier ones, so for a property on both branches "b1" and
				// "b2" the value from "b2" wins. A null name makes compare throw, and the unsorted
				// copy is used instead.
				Collections.sort(requiredTags, new Comparator<CVSTag>() {
					public int compare(CVSTag o1, CVSTag o2) {
						String name1 = o1.getName();
						String name2 = o2.getName();
						return name1.compareTo(name2);
					}
				});
			} catch (Throwable e) {
				//fall back to the unsorted list
				requiredTags = requiredTags_bk;
			}
			
            // A one-slot array lets the anonymous runnable hand a refresh failure back to this
            // method.
            final Throwable[] throwables = new Throwable[1];
            
			for (final CVSTag tag : requiredTags) {
				try {
					String tagName = tag.getName();
					final CVSCompareSubscriber subscriber = new CVSCompareSubscriber(resources, tag);	                
	                IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {	                    
	                    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
	                        try {
								subscriber.refresh(new IResource[] { projectTeamPropertiesFile }, IResource.DEPTH_ZERO, monitor);
	                        } catch (Throwable e) {
	                            throwables[0] = e;
	                        }
	                    }
	                };
	            	try {
	    				// On the UI thread (Display.getCurrent is non-null) the refresh runs
	    				// behind the workbench busy cursor; on any other thread it runs directly.
	    				if (Display.getCurrent() != null)  {
	    					PlatformUI.getWorkbench()
	    					          .getProgressService()
	    					          .busyCursorWhile(runnableWithProgress);
	    				} else {
	    					runnableWithProgress.run(new NullProgressMonitor());
	    				}
	    			} catch (Throwable e) {
	    				if (throwables[0] != null) {
	    					throwables[0] = e;
	    				} else {
	    					Logs.logError(e, getDefault().getBundle());	    					
	    				}
	    			}
	            	// Remote content is read only when no refresh failure was recorded; otherwise
	            	// the loop stops and no further tags are checked.
	            	if (throwables[0] == null) {
	    				SyncInfo info = subscriber.getSyncInfo(projectTeamPropertiesFile);
	    				// getRemote is null when the file has no revision on that tag, and the tag
	    				// is then skipped.
	    				IResourceVariant remote = info.getRemote();//get remote file content to be checked
	    				if (remote != null) {
	    					IStorage storage = remote.getStorage(new NullProgressMonitor());
	    	    			InputStream inputStream = storage.getContents();
							inputStream = new BufferedInputStream(inputStream);
	    	    			Properties props = new Properties();
							props.load(inputStream);
							for (Entry<Object, Object> entry : props.entrySet()) {
	    						String name = (String) entry.getKey();
	    						String value = (String) entry.getValue();
	    						String s = joinResultMap.get(name);
	    						if (!StringUtils.isBlank(name) && !StringUtils.isBlank(value)) {
		    						//if string is not null and not blank then:
									joinResultMap.put(name, value);
		    						// Remote values overwrite local and earlier-tag values in both
		    						// maps, and the tag name is recorded as the source.
		    						internalMap.put(name, new Pair<String, String>(value, tagName));
	    						}
	    					}
	    				}
	            	} else {
	            		//there are exceptions...
	            		break;
	            	}
				} catch (Throwable e) {
					//ignore problems with tags looking for remote resources
					if (MFDebugHelper.ENABLED) {
						e.printStackTrace();
						Logs.logError(e, getDefault().getBundle());
					}
				}
			}
			//rethrow the failure of the refresh
            if (throwables[0] != null)  {
                throw throwables[0];
            }

		} catch (InvocationTargetException e) {
			// An InvocationTargetException whose cause is a cancellation is swallowed, and the
			// conflict collection below still runs.
			if (!(e.getCause() instanceof OperationCanceledException)) {
				throw e;
			}
		}

        ///////////////////
        
        //collect the conflicts for changed values of properties
		for (Iterator<Entry<String, Pair<String, String>>> iterator = internalMap.entrySet().iterator(); iterator.hasNext();) {
			Entry<String, Pair<String, String>> entry = iterator.next();
			Pair<String, String> p = entry.getValue();
			String value = p.first;
			String tagName = p.second;
			// conflictingsMap is keyed by value, each holding the (name, tag) pairs that ended
			// with it; for a=(x, null), b=(x, "b1"), c=(y, null) the value x gets two pairs and y
			// one.
			Set<Pair<String, String>> set = conflictingsMap.get(value);
			if (set == null) {
				set = new HashSet<Pair<String,String>>();
				conflictingsMap.put(value, set);
			}
			String name = entry.getKey();
			set.add(new Pair<String, String>(name, tagName));
		}
		//collect the conflicts for different values of the same property
		Set<String> keySet = new HashSet<String>(conflictingsMap.keySet());
		for (String key : keySet) {
			Set<Pair<String, String>> set = conflictingsMap.get(key);
			if (set != null && set.size() > 1) {
				//different values
			} else {
				//same values
				conflictingsMap.remove(key);
			}
		}
	}


	///////////////////////////////////////////////////////////////////
	// MF MODEL REGISTRY
	///////////////////////////////////////////////////////////////////	    
    
    public final synchronized IMFRootElement getModel(final IFile file) {
    	// Lookups are synchronized on the plugin so they do not interleave with register and
    	// unregister calls.
    	return resourcesInfoMap.getModel(file);
    }
    	
    public final synchronized IMFRootElement getModel(final String path) {
    	return resourcesInfoMap.getModel(path);
    }
    	
    public IFile getFile(IMFRootElement root) {
    	return resourcesInfoMap.getFile(root);
    }
    
    /**
     * With forceIsMainElement false the search walks up the parents until a registered element is
     * found; a root with no parent ends the recursion with null.
     */
    public synchronized IFile getFileByMainElement(IMFElement mainElement, boolean forceIsMainElement) {
    	if (mainElement == null) {
    		return null;
    	}
    	IFile file = resourcesInfoMap.getFileByMainElement(mainElement);
		if (file != null) {
			return file;
		} else if (!forceIsMainElement) {
			return getFileByMainElement(mainElement.getParentElement(), forceIsMainElement);
		} else {
			return null;
		}
    	
    }

    public synchronized IMFElement getMainElementByFile(IFile file) {
    	return resourcesInfoMap.getMainElementByFile(file);
    }

    public synchronized void registerResourcesInfo(MFModelResourcesInfo.ResourcesInfo resourcesInfo) {
		// The root's existing resources map is removed before the new info is registered, so
		// entries from an earlier registration of the same root do not remain.
		IMFRootElement root = resourcesInfo.rootElement;
    	resourcesInfoMap.unregisterResourcesMap(root);
    	resourcesInfoMap.register(resourcesInfo);
    }
        
    public synchronized Set<IMFRootElement> getRootElements() {
    	return resourcesInfoMap.getRootElements();
    }
    
    /**
     * Always records the path for the root; a non-null resourcesInfo must describe that same root
     * or Assert.isTrue throws.
     */
    public synchronized void register(String projectRelativePath, IMFRootElement root, MFModelResourcesInfo.ResourcesInfo resourcesInfo) {
    	resourcesInfoMap.register(projectRelativePath, root);
    	if (resourcesInfo != null) {
    		Assert.isTrue(resourcesInfo.rootElement == root);
        	resourcesInfoMap.register(resourcesInfo);
    	}
    }
    
    /**
     * Use this only if you know what you're doing!
     */
	@Deprecated
    public synchronized void unregister(IMFRootElement root) {
    	resourcesInfoMap.unregister(root);
    }
    
    /**
     * The web project model's ("webml") reader, as the multi-file web project reader needs: its elements keep the model
     * element the binding sets on them, as those of a single-file project read by {@link #createReader(String)} do.
     */
    public final static SAXReader createReader() {
        // Shortcut for the model id "webml".
        return createReader("webml");
    }

    public final static SAXReader createReader(String modelId) {
        // The document factory comes from MFRegistry for the model id, so the reader builds the
        // model's own element types.
        SAXReader xmlReader = new SAXReader();
        xmlReader.setDocumentFactory(MFRegistry.getDocumentFactory(modelId));        
        return xmlReader;
    }
    
	/**
	 * Declares every namespace known for the model on this element, so descendants can use its
	 * prefixes.
	 */
	public final static void setNamespaceToTop(Element domElement, String modelId) {
		Map<String, String> nsMap = MFRegistry.getNamespaceURIs(modelId);
		for (Entry<String, String> entry : nsMap.entrySet()) {
			domElement.addNamespace(entry.getKey(), entry.getValue());
		}
	}
	
	public static boolean isCVSProject(IProject project) {
		// True only for projects shared through the CVS nature id.
		RepositoryProvider provider = RepositoryProvider.getProvider(project,  CVS_PROVIDER_ID);
		if (provider != null) {
			return true;
		}
		return false;
	}

	public static boolean isSVNProject(IProject project) {
		// True when any of the three SVN nature ids shares the project.
		if (RepositoryProvider.getProvider(project,  SVN_PROVIDER_ID) != null 
				|| RepositoryProvider.getProvider(project,  POLARION_SVN_PROVIDER_ID) != null
				|| RepositoryProvider.getProvider(project,  SVN_SUBCLIPSE_ID) != null) {
			
			return true;
		}
		return false;
	}	
	
	/**
	 * Unshared projects and missing resources give false; any change other than IN_SYNC gives
	 * true, and containers are searched depth first, stopping at the first changed member; errors
	 * are logged and give false.
	 */
	public static boolean hasLocalChanges(IResource resource) {
		try {
			if (resource != null && resource.exists()) {
				IProject project = resource.getProject();
				if (!RepositoryProvider.isShared(project)) {
					return false;
				}				
				
				SyncInfo syncInfo = getSyncInfo(resource);
				if (syncInfo == null) {
					return false;
				}
				// getChange keeps only the change bits of the kind, so direction flags do not
				// affect the comparison.
				int change = SyncInfo.getChange(syncInfo.getKind());
				if (change != SyncInfo.IN_SYNC) {
					//the resource has local changes
					return true;
				}
				if (resource instanceof IContainer) {
					IResource[] members = ((IContainer)resource).members();
					for (IResource child : members) {
						if (hasLocalChanges(child)) {
							return true;
						}
					}
				}
			}
		} catch (Throwable e) {
			Logs.logError(e, getDefault().getBundle());
		}
		return false;
	}

	public static SyncInfo getSyncInfo(IResource resource) {
		try {
			if (resource == null) {
				return null;
			}         			
			IProject project = resource.getProject();
			if (!RepositoryProvider.isShared(project)) {
				return null;
			}			
			SyncInfo result = null;
			if (isCVSProject(project)) {
				// For CVS the workspace subscriber's answer is returned; the provider subscriber's
				// answer is only compared with it, and a mismatch or error just prints a line
				// without changing the result.
				CVSWorkspaceSubscriber workspaceSubscriber = CVSProviderPlugin.getPlugin().getCVSWorkspaceSubscriber();
				SyncInfo syncInfo = workspaceSubscriber.getSyncInfo(resource);
				
				try {
					Subscriber subscriber = getRepositoryProvider(project).getSubscriber();
					SyncInfo syncInfo2 = subscriber.getSyncInfo(resource);
					Assert.isTrue(ObjectUtils.equals(syncInfo, syncInfo2));
				} catch (Throwable t) {
					System.err.println("MFPlugin.getSyncInfo() TEST: NOT EQUAL!");
				}

				result = syncInfo;
				
			} else if (ORG_ECLIPSE_TEAM_SVN_UI_BUNDLE!=null && isSVNProject(project)) {
				RepositoryProvider teamProvider = getRepositoryProvider(project);
				Subscriber subscriber = teamProvider.getSubscriber();
				if (subscriber == null) {
					return null;
				}
				SyncInfo syncInfo = subscriber.getSyncInfo(resource);
				result = syncInfo;
			}
			return result;
		} catch (Throwable e) {
			Logs.logError(e, getDefault().getBundle());
		}
		return null;
	}

	/**
	 * A missing sync info or an error both report IN_SYNC.
	 */
	public static int getSyncInfoKind(IResource resource) {
		try {
			SyncInfo syncInfo = getSyncInfo(resource);
			if (syncInfo == null) {
				//the default case
				return SyncInfo.IN_SYNC;
			} else {
				return syncInfo.getKind();
			}
		} catch (Throwable e) {
			Logs.logError(e, getDefault().getBundle());
		}
		//the default case
		return SyncInfo.IN_SYNC;
	}
	
	public static String getWorkspaceFileRevision(IFile file) {
		// Stays "" when there is no provider, history provider or revision, or when an error
		// occurs.
		String rev = "";
		try {
			if (file != null) {
				RepositoryProvider teamProvider = getRepositoryProvider(file.getProject());
				if (teamProvider != null) {
					IFileHistoryProvider historyProvider = teamProvider.getFileHistoryProvider();
					if (historyProvider != null) {
						IFileRevision fileRevision = historyProvider.getWorkspaceFileRevision(file);
						if (fileRevision != null) {
							rev = fileRevision.getContentIdentifier();
						}
					}
				}
			}
		} catch (Throwable e) {
			Logs.logError(e, getDefault().getBundle());
		}
		return rev;
	}
	
	/**
	 * Reads the nature ids from the project's .project file with an XPath relative to the
	 * document; a missing file or any parse error yields an empty set.
	 */
	public final static Set<String> getNatures(File projectDir) {
		Set<String> natures = new HashSet<String>();
		try {
			File dotProjectFile = new File(projectDir, ".project");
			if (dotProjectFile.isFile()) {
		        SAXReader reader = new SAXReader();
		        Document docElement = reader.read(dotProjectFile);
		        List<?> nodes = docElement.selectNodes("projectDescription/natures/nature");
		        if (nodes != null) {
					for (Object node : nodes) {
						Node element = (Node) node;
						String txt = element.getText();
						natures.add(txt);
					}
					return natures;
		        }
			}
		} catch (Throwable e) {
			// ignored
		}
		return natures;
	}
	
	public final static List<IConfigurationElement> getMFContributorsByName(String elementName) {
		return getMFContributorsByName("com.cyderex.commons.mf.model.mfContributors", elementName);
	}
	
	/**
	 * A missing extension point or one with no elements gives an empty list; a null elementName
	 * becomes "" before matching against element names.
	 */
	public final static List<IConfigurationElement> getMFContributorsByName(String extensionPointId, String elementName) {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint extensionPoint = registry.getExtensionPoint(extensionPointId); //$NON-NLS-1$
		
		List<IConfigurationElement> elements = new ArrayList<IConfigurationElement>();
		if (extensionPoint == null) {
			return elements;
		}

		IConfigurationElement[] confElements = extensionPoint.getConfigurationElements();
		if (ArrayUtils.isEmpty(confElements)) {
			return elements;
		}
		
		elementName = StringUtils.defaultString(elementName);
		//get configuration elements of the given extension point
		for (IConfigurationElement elem : confElements) {
			if (elementName.equals(elem.getName())) {
				elements.add(elem);
			}
		}
		
		return elements;
	}

	//////////////////////////////////////////////////////////////////////
	// LISTENERS AND CONTRIBUTORS
	//////////////////////////////////////////////////////////////////////
	
    public final void addMFModelResourceInfoLister(MFModelResourcesInfo.IMFModelResourceInfoLister listener) {
    	resourcesInfoMap.addMFModelResourceInfoLister(listener);
    }
    
    public final void removeMFModelResourceInfoLister(MFModelResourcesInfo.IMFModelResourceInfoLister listener) {
    	resourcesInfoMap.removeMFModelResourceInfoLister(listener);
    }
    
	public final IProject[] getReferencedProjects(IMFRootElement root) {
		return getCurrentReferencedProjects(root);
	}
	
    /**
     * The registry is checked first; on a miss the file is parsed through the model persister, and
     * a parse failure is logged and gives null.
     */
    public final static IMFRootElement getModelOrCreate(IFile file, String modelId) {
		if (file != null && file.isAccessible()) {
			IMFRootElement rootElement = MFPlugin.getDefault().getModel(file);
			if (rootElement == null) {
				// If we are here a model is not found in the MFRegistry (problems during model reading) so we have to parse XML file
				try {
					rootElement = MFRegistry.getModelPersister(modelId).readModel(file, null).rootElement;
				} catch (Throwable e) {
					// if the implicit reading of the model fails, we log the error but we return null,
					// so the type manager for the resource that contains the errors will not be found because
					// not registered (this can be fixed only by validation with the Probelm tab)...
					Logs.logError(e, "Unable to parse the project file '" + file + "' for model id '" + modelId + "'", MFPlugin.getDefault().getBundle());
				}
			}
			return rootElement;
		}
		return null;
	}

	/**
	 * A null project gives null; otherwise GroovyModel returns or creates the project's model.
	 */
	public final static IGroovyModel getGroovyModel(IProject project, @Nonnull IFolder[] libraryFolders) {
		if (project == null) {
			return null;
		}
		return GroovyModel.getOrCreateModel(project, libraryFolders);
	}
	
	/**
	 * The first registered provider valid for the root answers; a null root, no matching provider
	 * or any error gives null, with errors logged.
	 */
	public final static IProject[] getCurrentReferencedProjects(IMFRootElement root) {
		try {
			Preconditions.checkNotNull(root);
			for (IReferencedProjectsProvider provider : MFRegistry.getReferencedProjectsProviders()) {
				if (provider != null && provider.isValidFor(root)) {
					return provider.getCurrentReferencedProjects(root);
				}
			}
		} catch (Throwable t) {
			Logs.logError(t, "Cannot compute referenced projects", MFPlugin.getDefault().getBundle());
		}
		return null;
	}
	
	/**
	 * Same provider search as above, keyed on a file, which must exist.
	 */
	public final static IProject[] getSavedReferencedProjects(IFile file) {
		if (file == null || !file.exists()) {
			return null;
		}
		try {
			for (IReferencedProjectsProvider provider : MFRegistry.getReferencedProjectsProviders()) {
				if (provider != null && provider.isValidFor(file)) {
					return provider.getSavedReferencedProjects(file);
				}
			}
		} catch (Throwable t) {
			Logs.logError(t, "Cannot compute referenced projects for " + file, MFPlugin.getDefault().getBundle());
		}
		return null;
	}

	/**
	 * Builds new contributor instances on each call and keeps their non-null preference store
	 * contributors; in tests mode an empty result prints the core contributors for diagnosis, and
	 * the returned collection is unmodifiable.
	 */
	public final static Collection<IPreferenceStoreContributor> getPreferenceStoreContributors() {
		Collection<IPreferenceStoreContributor> contributors = Lists.newArrayList();
		Collection<ICoreContributor> coreContributors = getCoreContributors();
		for (ICoreContributor coreContributor : coreContributors) {
			IPreferenceStoreContributor preferenceStoreContributor = coreContributor.getPreferenceStoreContributor();
			if (preferenceStoreContributor != null) {
				contributors.add(preferenceStoreContributor);
			}
		}
		if (RunningMode.isTestsMode() && contributors.isEmpty()) {
			System.err.println("PreferenceStoreContributors not found! (coreContributors.size=" + coreContributors.size() + ")");
			for (ICoreContributor coreContributor : coreContributors) {
				System.err.println(coreContributor);
			}
		}
		return Collections.unmodifiableCollection(contributors);
	}
	
	/**
	 * Each "CoreContributor" element is instantiated; one that fails is logged and left out.
	 */
	public final static Collection<ICoreContributor> getCoreContributors() {
		Collection<ICoreContributor> contributors = Lists.newArrayList();
		List<IConfigurationElement> extensions = getCoreContributorElements();
		for (IConfigurationElement extension : extensions) {
			try {
				ICoreContributor contributor = (ICoreContributor) extension.createExecutableExtension("class");
				if (contributor != null) {
					contributors.add(contributor);
				}
			} catch (CoreException e) {
				Logs.logError(e, "Unable to instantiate the extension " + extension, MFPlugin.getDefault().getBundle());
			}
		}
		return contributors;
	}
	
	private final static List<IConfigurationElement> getCoreContributorElements() {
		// Uses the default contributor extension point.
		return getMFContributorsByName("CoreContributor");
	}

}
