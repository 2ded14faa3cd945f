/*
 * Connects, through reflection only, to the team source-control client classes when they are
 * present in the running Eclipse platform. The first successful isInstalled call resolves a bundle
 * and loads every client class into the public static class fields; the other members then call
 * methods on those classes by name. getTeamUsername reads the logged-in user name of the
 * repository a project is shared with, and keeps the last name seen in a text file under the
 * project so it can be returned when the live lookup yields nothing. getResourceInfo and
 * ResourceInfo.get turn a change-view element into the workspace resource it concerns plus, for
 * remote change summaries, a KindFlags bit mask. getTeamUsername calls isInstalled itself, but
 * getResourceInfo and isFireChangeDiffNode read the class fields directly, so they depend on an
 * earlier successful isInstalled call.
 */
package com.cyderex.commons.mf;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.reflect.FieldUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public final class IBMTeamSupport {
	
	/**
	 * Bundle whose class loader loads all the client classes; it stays null until a lookup finds
	 * the bundle and every class loads, so a missing bundle is looked up again on each call.
	 */
	private static Bundle ORG_ECLIPSE_EMF_ECORE_BUNDLE;
	/**
	 * Key read from the repository's login properties in doGetTeamUsername.
	 */
	private static final String USERNAME = "username";
	
	// IChange
	public static Class<?> ICHANGE_CLASS;
	// IRemoteChangeSummary
	public static Class<?> IREMOTECHANGESUMMPARY_CLASS;
	// IIncomingRemoteChangeSummary
	public static Class<?> IINCOMINGREMOTECHANGESUMMPARY_CLASS;
	// IOutgoingRemoteChangeSummary
	public static Class<?> IOUTGOINGREMOTECHANGESUMMPARY_CLASS;
	// ILocalChange
	public static Class<?> ILOCALCHANGE_CLASS;
	// ISyncFolder
	public static Class<?> ISYNCFOLDER_CLASS;
	// IRelativeLocation
	public static Class<?> IRELATIVELOCATION_CLASS;
	// LocalWorkspaceChangesView
	public static Class<?> LOCALWORKSPACECHANGESVIEW_CLASS;
	// IRemoteActivity
	public static Class<?> IREMOTEACTIVITY_CLASS;
	// IActivitySource 
	public static Class<?> IACTIVITYSOURCE_CLASS;
	//	IComponentSyncContext
	public static Class<?> ICOMPONENTSYNCCONTEXT_CLASS;
	// FireChangeDiffNode
	public static Class<?> FIRECHANGEDIFFNODE_CLASS;	
	// IShareable
	public static Class<?> ISHAREABLE_CLASS;
	// IShare
	public static Class<?> ISHARE_CLASS;
	// TeamPlatform
	public static Class<?> TEAMPLATFORM_CLASS;	
	// ITeamRepository
	public static Class<?> ITEAMREPOSITORY_CLASS;
	// ILoginInfo2
	public static Class<?> ILOGININFO2_CLASS;
	// ISharingDescriptor
	public static Class<?> ISHARINGDESCRIPTOR_CLASS;
	// ITeamRepositoryService
	public static Class<?> ITEAMREPOSITORYSERVICE_CLASS;
	
	/**
	 * Returns the cached bundle when one is set; otherwise it looks the bundle up and, if found,
	 * loads every class field through that bundle's class loader. Any failure while loading resets
	 * the bundle and all class fields to null, so callers see either the full set or nothing.
	 */
	private final static Bundle get_ORG_ECLIPSE_EMF_ECORE_BUNDLE() {
		try {
			if (ORG_ECLIPSE_EMF_ECORE_BUNDLE != null) {
				return ORG_ECLIPSE_EMF_ECORE_BUNDLE;
			}
			ORG_ECLIPSE_EMF_ECORE_BUNDLE = Platform.getBundle("org.eclipse.emf.ecore");
			// Platform.getBundle gives null when no such bundle is installed; the class fields are
			// then not assigned and null is returned.
			if(ORG_ECLIPSE_EMF_ECORE_BUNDLE != null) {
				
				ICHANGE_CLASS = ORG_ECLIPSE_EMF_ECORE_BUNDLE.loadClass("com.ibm.team.scm.common.IChange");
				IREMOTECHANGESUMMPARY_CLASS = ORG_ECLIPSE_EMF_ECORE_BUNDLE.loadClass("com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary");
				IINCOMINGREMOTECHANGESUMMPARY_CLASS = ORG_ECLIPSE_EMF_ECORE_BUNDLE.loadClass("com.ibm.team.filesystem.rcp.core.internal.changes.model.IIncomingRemoteChangeSummary");
				IOUTGOINGREMOTECHANGESUMMPARY_CLASS = ORG_ECLIPSE_EMF_ECORE_BUNDLE.loadClass("com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingRemoteChangeSummary");
				ILOCALCHANGE_CLASS = ORG_ECLIPSE_EMF_ECORE_BUNDLE.loadClass("com.ibm.team.filesystem.client.ILocalChange");
				ISYNCFOLDER_CLASS = ORG_ECLIPSE_EMF_ECORE_BUNDLE.loadClass("com.ibm.team.filesystem.rcp.core.internal.changes.model.ISyncFolder");
				IRELATIVELOCATION_CLASS = ORG_ECLIPSE_EMF_ECORE_BUNDLE.loadClass("com.ibm.team.filesystem.client.IRelativeLocation");
				LOCALWORKSPACECHANGESVIEW_CLASS = ORG_ECLIPSE_EMF_ECORE_BUNDLE.loadClass("com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesView");
				IREMOTEACTIVITY_CLASS = ORG_ECLIPSE_EMF_ECORE_BUNDLE.loadClass("com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity");
				IACTIVITYSOURCE_CLASS = ORG_ECLIPSE_EMF_ECORE_BUNDLE.loadClass("com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivitySource");
				ICOMPONENTSYNCCONTEXT_CLASS = ORG_ECLIPSE_EMF_ECORE_BUNDLE.loadClass("com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext");
				FIRECHANGEDIFFNODE_CLASS = ORG_ECLIPSE_EMF_ECORE_BUNDLE.loadClass("com.ibm.team.filesystem.rcp.ui.internal.compare.FireChangeDiffNode");
				ISHAREABLE_CLASS = ORG_ECLIPSE_EMF_ECORE_BUNDLE.loadClass("com.ibm.team.filesystem.client.IShareable");
				ISHARE_CLASS = ORG_ECLIPSE_EMF_ECORE_BUNDLE.loadClass("com.ibm.team.filesystem.client.IShare");
				TEAMPLATFORM_CLASS = ORG_ECLIPSE_EMF_ECORE_BUNDLE.loadClass("com.ibm.team.repository.client.TeamPlatform");				
				ITEAMREPOSITORY_CLASS = ORG_ECLIPSE_EMF_ECORE_BUNDLE.loadClass("com.ibm.team.repository.client.ITeamRepository");				
				ILOGININFO2_CLASS = ORG_ECLIPSE_EMF_ECORE_BUNDLE.loadClass("com.ibm.team.repository.client.ILoginInfo2");				
				ISHARINGDESCRIPTOR_CLASS = ORG_ECLIPSE_EMF_ECORE_BUNDLE.loadClass("com.ibm.team.filesystem.client.ISharingDescriptor");				
				ITEAMREPOSITORYSERVICE_CLASS = ORG_ECLIPSE_EMF_ECORE_BUNDLE.loadClass("com.ibm.team.repository.client.ITeamRepositoryService");				
			}
		} catch (Throwable e) {
			ORG_ECLIPSE_EMF_ECORE_BUNDLE = null;
			
			ICHANGE_CLASS = null;
			IREMOTECHANGESUMMPARY_CLASS = null;
			IINCOMINGREMOTECHANGESUMMPARY_CLASS = null;
			IOUTGOINGREMOTECHANGESUMMPARY_CLASS = null;
			ILOCALCHANGE_CLASS = null;
			ISYNCFOLDER_CLASS = null;
			IRELATIVELOCATION_CLASS = null;
			LOCALWORKSPACECHANGESVIEW_CLASS = null;
			IREMOTEACTIVITY_CLASS = null;
			IACTIVITYSOURCE_CLASS = null;
			ICOMPONENTSYNCCONTEXT_CLASS = null;
			FIRECHANGEDIFFNODE_CLASS = null;
			ISHAREABLE_CLASS = null;
			ISHARE_CLASS = null;
			TEAMPLATFORM_CLASS = null;			
			ITEAMREPOSITORY_CLASS = null;
			ILOGININFO2_CLASS = null;
			ISHARINGDESCRIPTOR_CLASS = null;
			ITEAMREPOSITORYSERVICE_CLASS = null;
		}
		return ORG_ECLIPSE_EMF_ECORE_BUNDLE;
	}

	/**
	 * True only when the bundle was found and every class loaded; a call is also what fills the
	 * class fields the other members rely on.
	 */
	public final static boolean isInstalled() {
		try {
			return get_ORG_ECLIPSE_EMF_ECORE_BUNDLE() != null ? true : false;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Lazy holder: the instance is created the first time getDefault touches this class, and the
	 * JVM's class initialisation ensures a single instance.
	 */
	private static class SingletonHolder {
		final static IBMTeamSupport singleton = new IBMTeamSupport();
	}

	public final static IBMTeamSupport getDefault() {
		return SingletonHolder.singleton;
	}

	/**
	 * Returns the live user name when one is found, writing it to the project's cache file when it
	 * differs from the cached text; when the live lookup yields null, falls back to the cached
	 * name, which is null if the file is absent, empty or unreadable. Returns null when the client
	 * is not installed or project is null. For example live "u1" with cache "u2" returns "u1" and
	 * rewrites the file; live null with cache "u2" returns "u2".
	 */
	public final static String getTeamUsername(final IProject project) {
		if (!isInstalled()) {
			return null;
		} 
		if (project == null) {
			return null;
		}
		final String username = doGetTeamUsername(project);
		File cachedUsernameFile = null;
		try {
			// Any failure here leaves cachedUsernameFile null, which skips both the read and the write
			// below.
			cachedUsernameFile = new File(project.getLocation().toFile(), new StringBuilder(".Temp~/" + IBMTeamSupport.class.getSimpleName()).append("_Username.txt").toString());
			// Creates the .Temp~ folder under the project location so the later write can succeed;
			// the file name is the class's simple name followed by _Username.txt.
			cachedUsernameFile.getParentFile().mkdirs();
		} catch (final Throwable e) {
			Logs.logError(e, MFPlugin.getDefault().getBundle());
		}
		String cachedUsername = null; 
		try{
			final String content = (cachedUsernameFile != null && cachedUsernameFile.isFile() ? FileUtils.readFileToString(cachedUsernameFile) : null);
			// An empty file counts as no cached name.
			if(!Strings.isNullOrEmpty(content)){
				cachedUsername = content;
			}
		}catch (final Throwable e) {
			Logs.logError(e, MFPlugin.getDefault().getBundle());
		}
		if(username == null){
			return cachedUsername;
		}
		try{
			// Writing only on a difference leaves the file alone when the same name is seen again.
			if(!username.equals(cachedUsername) && cachedUsernameFile != null){
				FileUtils.writeStringToFile(cachedUsernameFile, username);
			}
		}catch (final Throwable e) {
			Logs.logError(e, MFPlugin.getDefault().getBundle());
		}
		return username;
	}

	/**
	 * Follows the project's share to the id of the repository it is shared with, then scans the
	 * repositories the client knows for one with an equal id and returns the username entry of its
	 * login properties. Returns null when no repository matches; any exception along the chain,
	 * such as a project with no shareable adapter, also yields null.
	 */
	private final static String doGetTeamUsername(final IProject project) {
		try {
			Object shareable = project.getAdapter(ISHAREABLE_CLASS);
			Object share = ISHAREABLE_CLASS.getMethod("getShare", IProgressMonitor.class).invoke(shareable, new Object[]{ null });
			Object descriptor = ISHARE_CLASS.getMethod("getSharingDescriptor").invoke(share);
			Object UUID = ISHARINGDESCRIPTOR_CLASS.getMethod("getRepositoryId").invoke(descriptor);
			// Static method, so it is invoked with a null receiver.
			Object teamRepositoryService = TEAMPLATFORM_CLASS.getMethod("getTeamRepositoryService").invoke(null);			
			Object[] repositories = (Object[]) ITEAMREPOSITORYSERVICE_CLASS.getMethod("getTeamRepositories").invoke(teamRepositoryService);
			if (repositories != null) {
				for (Object repository: repositories) {
					Object _UUID = ITEAMREPOSITORY_CLASS.getMethod("getId").invoke(repository);
					if (UUID.equals(_UUID)) {
						Object loginInfo = ITEAMREPOSITORY_CLASS.getMethod("getLoginInfo").invoke(repository);
						Properties loginProperties = (Properties) ILOGININFO2_CLASS.getMethod("getLoginProperties").invoke(loginInfo);
						// Returns the first matching repository's entry, which is null if its
						// properties hold no username key.
						return (String) loginProperties.get(USERNAME);
					}
				}
			}
		} catch (Throwable e) {
			return null;
		}
		return null;
	}
	
	/**
	 * Reads the raw change kind bits and returns the first ChangeKind, in declaration order, whose
	 * value shares a bit with them; NONE never matches because its value is 0. For example kind 4
	 * gives 4&1=0, 4&16=0, 4&14=4, so MODIFY; kind 17 matches ADD first; kind 32 shares no bit
	 * with 1, 16 or 14 and throws.
	 */
	private final static ChangeKind getChangeKind(final Object element) throws Throwable {
		Object change = IREMOTECHANGESUMMPARY_CLASS.getMethod("getChange").invoke(element);
		int kind = (Integer) ICHANGE_CLASS.getMethod("kind").invoke(change);
		for (ChangeKind changeKind : ChangeKind.values()) {
			if ((kind & changeKind.value) != 0) {
				return changeKind;
			}
		}
		throw new RuntimeException("Missing change kind");
	}

	/**
	 * Bit masks as read from the change object; declaration order decides which kind wins when
	 * several bits are set.
	 */
	private static enum ChangeKind {
		
		NONE(0), ADD(1), DELETE(16), MODIFY(14);

		public final int value;
		private ChangeKind(final int value) {
			this.value = value;
		}
	}
	
	/**
	 * Bits of the kind mask reported in ResourceInfo: ADDITION 1, DELETION 2, INCOMING 4, OUTGOING
	 * 8; CHANGE (3) sets both the add and delete bits, and CONFLICTING (12) sets both direction
	 * bits, so a conflict also reads as incoming and outgoing.
	 */
	private static enum KindFlags {
		
		ADDITION(1 << 0), DELETION(1 << 1), CHANGE(ADDITION.value | DELETION.value), INCOMING(1 << 2), OUTGOING(1 << 3), CONFLICTING(INCOMING.value | OUTGOING.value);

		public final int value;

		private KindFlags(final int value) {
			this.value = value;
		}
	}
	
	/**
	 * Pairs a workspace resource with an optional KindFlags mask; instances are created only by
	 * get.
	 */
	public final static class ResourceInfo {
		
		/**
		 * Null when the element matches none of the known types or findMember finds nothing at the
		 * path.
		 */
		public final IResource localResource;
		/**
		 * Set only for remote change summaries; null for sync folders, local changes and other
		 * elements.
		 */
		public final Integer kind; 
		
		private ResourceInfo(final IResource localResource, final Integer kind){
			this.localResource = localResource;
			this.kind = kind;
		}
		
        /**
         * Helper for the error log: looks for a declared field named path on the element's class,
         * then its interfaces, then its superclasses, reads it as a String array and joins the
         * segments with "/", so {"a","b","c"} becomes "a/b/c". Returns null when no such field
         * exists, its value is null, or anything fails.
         */
        @SuppressWarnings({ "rawtypes", "unchecked" })
        private final static String getFieldPathAsString_Debug(Object element) {
    		try{
    			Field field = null;
    			final Class clazz = element.getClass();
    			final List<Class> clazzes = new ArrayList<Class>();  
    			clazzes.add(clazz);
    			clazzes.addAll(ClassUtils.getAllInterfaces(clazz));
    			clazzes.addAll(ClassUtils.getAllSuperclasses(clazz));
    			for(Class candidate : clazzes){
    				if( (field = FieldUtils.getDeclaredField(candidate, "path", true)) != null){
    					break;
    				}
    			}
    			if(field != null){
    				final String [] pathSegments = (String []) field.get(element);
    				if(pathSegments != null){
	    				String fieldPathAsString = "";
	    				for(int i=0; i<pathSegments.length; i++){
	    					fieldPathAsString += pathSegments[i];
	    					if(i < pathSegments.length -1){
	    						fieldPathAsString += "/";
	    					}
	    				}
	    				return fieldPathAsString;
    				}
    			}
    		}catch(Throwable e){}    		
    		return null;
    	}
		
		
		/**
		 * Tests the element's type in a fixed order: a sync folder yields a folder handle from its
		 * string path, a local change yields a file handle from its relative location, and a
		 * remote change summary yields the existing member at its path plus a kind mask. Any other
		 * element gives null resource and null kind. Reflection failures propagate. For example an
		 * incoming, conflicting modification gives 4|12|3 = 15, and a plain incoming delete gives
		 * 4|2 = 6.
		 */
		public final static ResourceInfo get(final Object element) throws Throwable {
			
			Integer kind = null;
			Object resource = null;
			
			if (ISYNCFOLDER_CLASS.isInstance(element)) { 
				final String path = (String) ISYNCFOLDER_CLASS.getMethod("getPath").invoke(element);
				try{
					// getFolder only builds a handle; the folder need not exist.
					resource = ResourcesPlugin.getWorkspace().getRoot().getFolder(new Path(path)); // folder handle
				}catch(Throwable e){
					// Logs the raw path field next to the string path, then rethrows.
					final String fieldPathAsString = getFieldPathAsString_Debug(element); 
					Logs.logError(e, "Error retrieving resource by path '" + path + "'    (.path=" + fieldPathAsString + ")", MFPlugin.getDefault().getBundle()); 
					throw e;
				}
				
			} else if (ILOCALCHANGE_CLASS.isInstance(element)) {
				final Object localChangePath = ILOCALCHANGE_CLASS.getMethod("getPath").invoke(element);
				final IPath path = (IPath) IRELATIVELOCATION_CLASS.getMethod("toPath").invoke(localChangePath);
				// A handle as in the folder case; the file need not exist.
				resource = ResourcesPlugin.getWorkspace().getRoot().getFile(path); 
				
			} else if (IREMOTECHANGESUMMPARY_CLASS.isInstance(element)) {
				
				// incoming / outgoing / conflicting
				kind = 0;
				// Throws when the kind matches no ChangeKind, so such elements never yield a
				// ResourceInfo.
				final ChangeKind changeKind = getChangeKind(element);
				if (IINCOMINGREMOTECHANGESUMMPARY_CLASS.isInstance(element) ) {
					kind |= KindFlags.INCOMING.value;
				}
				if (IOUTGOINGREMOTECHANGESUMMPARY_CLASS.isInstance(element) ) {
					kind |= KindFlags.OUTGOING.value;
				}
				
				final Object getActivityRes = IREMOTECHANGESUMMPARY_CLASS.getMethod("getActivity").invoke(element);
		        final Object getActivitySourceRes = IREMOTEACTIVITY_CLASS.getMethod("getActivitySource").invoke(getActivityRes);
		        final Object getModelRes = IACTIVITYSOURCE_CLASS.getMethod("getModel").invoke(getActivitySourceRes);
		        // Only whether this collection is empty is used below.
		        final Collection<?> hasConflictRes = (Collection<?>) ICOMPONENTSYNCCONTEXT_CLASS.getMethod("hasConflict", IREMOTECHANGESUMMPARY_CLASS).invoke(getModelRes, element);
		        
		        if(!hasConflictRes.isEmpty()){
					// the change conflicts with other changes
	        		kind |= KindFlags.CONFLICTING.value;
				}

				// determine if the change is an addition, deletion or modification
		        boolean isDelete = false;
				if (changeKind == ChangeKind.ADD) {
					kind |= KindFlags.ADDITION.value;
				}
				if (changeKind == ChangeKind.DELETE) {
					kind |= KindFlags.DELETION.value;
					isDelete = true; 
				}
				if (changeKind == ChangeKind.MODIFY) {
					kind |= KindFlags.CHANGE.value;
				}
				
		        // deleted resources are located by their path before the change
				final String pathString = (String) IREMOTECHANGESUMMPARY_CLASS.getMethod(isDelete ? "getBeforePath" : "getAfterPath").invoke(element);
				final IPath path = new Path(pathString);
				
				// findMember returns null when no resource exists at the path, unlike the handle
				// lookups above.
				resource = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
			}
			return new ResourceInfo((IResource)resource, kind);
		}
		
		@Override
		public String toString(){
			// Formats as ResourceInfo[kind]:resource, for example ResourceInfo[6]:followed by the
			// resource, or ResourceInfo[null]:null.
			return new StringBuilder(ResourceInfo.class.getSimpleName()).append("[").append(kind).append("]:").append(localResource).toString();
		}
	}
	
	/**
	 * Wraps get and turns any failure, including class fields not yet loaded, into null.
	 */
	public ResourceInfo getResourceInfo(final Object input) {
		try {
			return ResourceInfo.get(input);
		} catch (Throwable e) {
			return null;
		}
	}
	
	/**
	 * Reads FIRECHANGEDIFFNODE_CLASS as set by a successful isInstalled call; Class.isInstance
	 * gives false for a null input.
	 */
	public static boolean isFireChangeDiffNode(final Object input){
		return FIRECHANGEDIFFNODE_CLASS.isInstance(input);
	}
}
