/*
 * Supplies the Java projects and Groovy script libraries visible to a script. The source is a live
 * editor, a fixed resource, or a fixed list of library projects plus a Groovy model. When the
 * subject counts as runtime code and a resource is known, each lookup asks the registered model
 * persisters about that resource's project. Otherwise, or when the lookup yields null, it falls
 * back to what the constructor stored. An editor, when set, overrides the stored runtime flag and
 * subject on every call, so answers follow the editor's current input.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.commons.mf.model.groovymodel.ICodeUnit;
import com.cyderex.commons.mf.model.groovymodel.IGroovyModel;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

abstract class AbstractGroovyClasspathInfo implements IClasspathInfo {
	private boolean runtimeSubject = false;
	private IJavaProject[] javaProjects = new IJavaProject[0];
	private IGroovyModel groovyModel;
	private AbstractGroovyEditor editor;
	private IResource subject;
	
	protected AbstractGroovyClasspathInfo(AbstractGroovyEditor editor) {
		this.editor = editor;
	}
	
	protected AbstractGroovyClasspathInfo(IResource runtimeSubject, boolean isInputRuntime) {
		this.subject = runtimeSubject;
		this.runtimeSubject = isInputRuntime;
	}
	
	/**
	 * A null libs keeps the empty project array, and only projects with the Java nature are kept.
	 */
	protected AbstractGroovyClasspathInfo(boolean isInputRuntime, IProject[] libs, IGroovyModel groovyModel) {
		runtimeSubject = isInputRuntime;
		if ( libs != null ) {
			javaProjects = filterJavaProjects(libs).toArray(new IJavaProject[0]);
		}
		if ( groovyModel != null ) {
			this.groovyModel =  groovyModel;
		}
	}
	
	protected final boolean isRuntimeSubject() {
		if (editor != null) {
			return editor.isRuntimeInput();
		}
		return runtimeSubject;
	}
	
	protected final IResource getSubject() {
		if (editor != null) {
			return editor.getEditorInput().getAdapter(IFile.class);
		}
		return subject;
	}
	
	/**
	 * Example: a runtime file whose project exists, but for which no persister reports any
	 * project, yields an empty array rather than the stored one. The stored array is returned only
	 * when the subject is not runtime, no resource is known, or the lookup returns null.
	 */
	public IJavaProject[] getJavaProjects() {
		if ( !isRuntimeSubject() ) {
			return javaProjects;
		}
		IResource livingEditor = getSubject();
		if (!isRuntimeSubject() || livingEditor == null) {
			return javaProjects;
		}
		List<IJavaProject> referencedProjects = getReferencedJavaProjects(livingEditor, 
				MFRegistry.getAllModelPersisters());
		return referencedProjects == null 
				? javaProjects 
				: referencedProjects.toArray(new IJavaProject[0]);		
	}
	
	public ICodeUnit[] getScriptLibraries() {
		IGroovyModel model = getGroovyModel();
		if ( model != null ) {
			return model.getLibraries().toArray(new ICodeUnit[0]);
		}
		return new ICodeUnit[0];
	}
	
	public ICodeUnit getScriptLibrary(IFile file) {
		IGroovyModel model = getGroovyModel();
		if ( model != null ) {
			return model.getLibrary(file);
		}
		return null;
	}
	
	public ICodeUnit getScriptLibrary(String qualifiedName) {
		IGroovyModel model = getGroovyModel();
		if ( model != null ) {
			return model.getLibrary(qualifiedName);
		}
		return null;
	}

	/**
	 * Takes the first non-null model met while iterating the persisters, so the Set's iteration
	 * order decides the winner when several answer. The constructor-supplied model covers every
	 * other case, including non-runtime subjects.
	 */
	private IGroovyModel getGroovyModel() {
		IGroovyModel res = null;
		if ( !isRuntimeSubject() ) {
			// cannot work
		} else {
			IResource livingEditor = getSubject();
			if (!isRuntimeSubject() || livingEditor == null) {
				// cannot work
			} else {
				for ( IModelPersister mp : MFRegistry.getAllModelPersisters()) {
					res = mp.getGroovyModel(livingEditor.getProject());
					if ( res != null ) break;
				}
			}
		}
		if ( res == null ) {
			res = groovyModel;
		}
		return res;
	}
	
	public boolean isRuntimeCode() {
		return isRuntimeSubject();
	}
	
	/**
	 * Merges every persister's referenced projects in order, dropping nulls and duplicates. It
	 * returns null, not an empty list, when the project is null or absent or when an error occurs;
	 * the error is logged.
	 */
	private List<IJavaProject> getReferencedJavaProjects(IResource file, Set<IModelPersister> modelPersisters) {
		try {
			IProject proj = file.getProject();
			if ( proj != null && proj.exists() ) {
				List<IJavaProject> res = new ArrayList<>();
				for (IModelPersister mp : modelPersisters) {				
					List<IJavaProject> prjs = mp.getReferencedJavaProjects(proj);
					if ( prjs != null ) {
						for ( IJavaProject javaPrj : prjs ) {
							if ( javaPrj != null && !res.contains(javaPrj) ) {
								res.add(javaPrj);
							}
						}
					}
				}
				return res;
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		return null;
	}

	/**
	 * Projects without the Java nature, or whose nature query throws, are left out; the nature
	 * object itself is cast to IJavaProject.
	 */
	public static final List<IJavaProject> filterJavaProjects(IProject[] projects) {
		List<IJavaProject> javaProjectList = new ArrayList<>();
		for (int i = 0; i < projects.length; i++) {
			try {
				if (projects[i].hasNature(JavaCore.NATURE_ID)) {					
					javaProjectList.add((IJavaProject)projects[i].getNature(JavaCore.NATURE_ID));
				}
			} catch (Throwable e) {
				// projects whose nature cannot be read are skipped
			}
		}
		return javaProjectList;
	}

}
