package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.commons.mf.model.groovymodel.IGroovyModel;
import com.cyderex.commons.transform.groovy.IGroovyParameterAdapter;
import com.cyderex.commons.transform.groovy.IGroovyParameterAdapter.IType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.collections.SetUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * Perform completion preparation for groovy source
 */
public class ScriptClasspathInfo extends AbstractGroovyClasspathInfo {
	/**
	 * Imports treated as present in every script without an import statement. The set is shared
	 * and static and is only handed out read-only.
	 */
	private static final Set<String> IMPLIED_IMPORTS = new HashSet<String>();
	static {
		IMPLIED_IMPORTS.add( "java.io.*" );
		IMPLIED_IMPORTS.add( "java.lang.*" );
		IMPLIED_IMPORTS.add( "java.math.BigDecimal" );
		IMPLIED_IMPORTS.add( "java.math.BigInteger" );
		IMPLIED_IMPORTS.add( "java.net.*" );
		IMPLIED_IMPORTS.add( "java.util.*" );
	}
	
	private IGroovyParameterAdapter parameterAdapter;

	/**
	 * Constructs a new ScriptClasspathInfo
	 * @param editor the editor
	 */
	public ScriptClasspathInfo( final ScriptEditor editor ) {
		super( editor );
	}

	/**
	 * Constructs a new ScriptClasspathInfo
	 * @param resource the resource
	 * @param runtime if information should be computed at runtime
	 */
	public ScriptClasspathInfo( final IResource resource, final boolean runtime ) {
		super( resource, runtime );
	}

	/**
	 * Constructs a new ScriptClasspathInfo
	 * @param runtime if information should be computed at runtime
	 * @param refProjects the referenced projects
	 * @param groovyModel the groovy model
	 * @param parameterAdapter the fallback script parameter adapter
	 */
	public ScriptClasspathInfo(boolean runtime, IProject[] refProjects,
			IGroovyModel groovyModel, IGroovyParameterAdapter parameterAdapter) {
		super(runtime, refProjects, groovyModel);
		// A null adapter leaves the field unset. This adapter is only the fallback used when no
		// model persister supplies one.
		if(parameterAdapter != null) {
			this.parameterAdapter = parameterAdapter;
		}
	}

	/**
	 * Return the types used in script parameter resolution
	 * 
	 * @return the script parameters types
	 */
	public Map<String, IType> getScriptParameterTypes() {
		IGroovyParameterAdapter parameterAdapter = getScriptParameterAdapter();
		// No adapter at all gives an empty map rather than null.
		if ( parameterAdapter != null ) {
			return parameterAdapter.getTypes();
		}
		return Collections.emptyMap();
	}

	/**
	 * Returns a parameter type for a given parameter name, if any
	 * 
	 * @param parameterName the parameter name
	 * @return a parameter type
	 */
	@Nullable
	public IType getScriptParameterType( @Nullable final String parameterName ) {
		IGroovyParameterAdapter parameterAdapter = getScriptParameterAdapter();
		// Both a missing adapter and a null name give null, as does a name the adapter does not
		// know.
		if ( parameterAdapter != null && parameterName != null) {
			return parameterAdapter.getType( parameterName );
		}
		return null;
	}

	
	/**
	 * For a runtime subject, asks each registered model persister in turn for an adapter for the
	 * subject's project and keeps the first non-null one. Otherwise, or when none answers, it
	 * falls back to the constructor's adapter, which may be null.
	 */
	private IGroovyParameterAdapter getScriptParameterAdapter() {
		IGroovyParameterAdapter parameterAdapter = null;
		
		if(isRuntimeSubject()) {
			IResource subject = getSubject();
			if(isRuntimeSubject() && subject != null) {
				for ( IModelPersister modelPersister : MFRegistry.getAllModelPersisters() ) {
					parameterAdapter = modelPersister.getScriptParameterAdapter(subject.getProject());
					if(parameterAdapter != null) {
						break;
					}
				}
			}
		}
		
		if(parameterAdapter == null) {
			parameterAdapter = this.parameterAdapter;
		}
		
		return parameterAdapter;
	}

	@Override
	public Set<String> getImpliedImports() {
		// Wrapped so callers cannot change the shared static set.
		return SetUtils.unmodifiableSet(IMPLIED_IMPORTS);
	}
}
