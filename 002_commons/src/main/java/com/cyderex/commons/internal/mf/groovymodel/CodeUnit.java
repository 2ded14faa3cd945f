/*
 * Represents one Groovy script file and lazily extracts its imports, variables and functions
 * through ScriptHelper, caching them in an Info until invalidate is called. Parsing also follows
 * the script's included libraries through the project's GroovyModel and merges their Info into
 * this unit's, so the getters report library members too. All units share one static lock for
 * parsing and invalidation, and equality rests on the source file alone.
 */
package com.cyderex.commons.internal.mf.groovymodel;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.model.groovymodel.ICodeUnit;
import com.cyderex.commons.mf.model.groovymodel.IFunction;
import com.cyderex.commons.mf.model.groovymodel.IVariable;
import com.cyderex.commons.mf.script.helper.ScriptHelper;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;

final class CodeUnit implements ICodeUnit {

	private final IFile sourceFile;
	private final String qualifiedName;
	private Info       info = null;
	/**
	 * Static, so parsing one unit blocks every other unit; the lock is reentrant, which lets a
	 * nested library parse run inside the outer one.
	 */
	private static final Object LOCK = new Object();
	
	CodeUnit(IFile sourceFile, String qualifiedName) {
		// The fields are assigned first; a null file then throws NullPointerException and a null
		// or empty name throws IllegalArgumentException.
		this.sourceFile = sourceFile; Preconditions.checkNotNull(sourceFile);
		this.qualifiedName = qualifiedName; Preconditions.checkArgument(!Strings.isNullOrEmpty(qualifiedName));
	}
	
	@Override
	public IFile getSourceFile() {
		return sourceFile;
	}

	@Override
	public String getLocalName() {
		return sourceFile.getName();
	}

	@Override
	public String getQualifiedName() {
		return qualifiedName;
	}

	@Override
	public Set<String> getImportedPackages() {
		// Returns a copy, so callers cannot alter the cached set.
		return new HashSet<>(this.getInfo(null).imports);
	}
	
	@Override
	public Set<IVariable> getVariables() {
		Set<IVariable> result = new HashSet<IVariable>();
		// Members are split by interface, so variables merged from libraries appear here as well
		// as this file's own.
		for (Member m : this.getInfo(null).members) {
			if (m instanceof IVariable) {
				result.add((IVariable)m);
			}
		}
		return result;
	}

	@Override
	public Set<IFunction> getFunctions() {
		Set<IFunction> result = new HashSet<IFunction>();
		for (Member m : this.getInfo(null).members) {
			if (m instanceof IFunction) {
				result.add((IFunction)m);
			}
		}
		return result;
	}	

	/**
	 * Parses once and caches the result until invalidate. visitedLibraries holds the libraries on
	 * the current include path, so each included library is merged at most once along that path.
	 */
	private Info getInfo(Set<ICodeUnit> visitedLibraries) {
		synchronized (LOCK) {
		if (info==null) {
			if (visitedLibraries==null) {
				visitedLibraries = new HashSet<>();
			}
			// Assigned before parsing, so a library that includes this unit back gets the partial
			// Info instead of recursing again; if parsing throws, the error is logged and the
			// partial result stays cached until invalidate.
			info = new Info();
			
			InputStream inputStream = null;
			try {
				inputStream = sourceFile.getContents();
				String scriptCode = IOUtils.toString(inputStream);
				
				ScriptHelper scriptHelper = new ScriptHelper(scriptCode, scriptCode.length());
				for (String imp : scriptHelper.getImports()) {
					info.imports.add(imp);
				}
				
				for (Map.Entry<String, String> v : scriptHelper.getVariables().entrySet()) {
					info.members.add(new Variable(this, v.getKey(), v.getValue(), scriptHelper.isTypeDeclared(v.getKey()), scriptHelper.getVariableDescription(v.getKey())));
				}
				
				for (Map.Entry<String, List<String>> f : scriptHelper.getFunctions().entrySet()) {
					info.members.add(new Function(this, f.getKey(), f.getValue()));
				}				
				
				GroovyModel model = GroovyModel.getModel(sourceFile.getProject());
				if (model!=null) {
					for (String libraryName : scriptHelper.getIncludedLibraries()) {
						CodeUnit library = (CodeUnit)model.getLibrary(libraryName);
						// A library stays in visitedLibraries only while its own includes are
						// merged, so a cycle along one include path stops, while a library reached
						// by two separate paths is merged from its cached Info each time.
						if (library!=null && !visitedLibraries.contains(library)) {
							visitedLibraries.add(library);
							info.merge( library.getInfo(visitedLibraries) );
							visitedLibraries.remove(library);
						}
					}
				}
				
			} catch (Throwable e) {
				Logs.logError(e, MFPlugin.getDefault().getBundle());
			} finally {
				IOUtils.closeQuietly(inputStream);
			}
		}
		return info;
		}
	}
	
	/**
	 * The next getter parses again; units that already merged this one keep their own copies of
	 * its members until they are invalidated themselves.
	 */
	void invalidate() {
		synchronized(LOCK) {
			info = null;
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj!=null && obj instanceof CodeUnit) {
			// Only the file is compared, so units with different qualified names for one file are
			// equal.
			return ((CodeUnit)obj).sourceFile.equals(this.sourceFile);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return sourceFile.hashCode();
	}	
	
	/**
	 * Both sets drop duplicates, so an import reached through several libraries is kept once.
	 */
	private static class Info {
		public final Set<String> imports = new HashSet<>();
		public final Set<Member> members = new HashSet<>();
		
		public final void merge(Info info) {
			if (info==null) return;
			this.imports.addAll(info.imports);
			members.addAll(info.members);
		}
	}
}
