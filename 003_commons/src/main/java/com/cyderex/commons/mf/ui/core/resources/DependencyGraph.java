package com.cyderex.commons.mf.ui.core.resources;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;

/**
 * Dependency graph, a directed graph that maps files to files within the
 * workspace. All these dependences have a unique identifier
 * 
 */
class DependencyGraph {
	
	/**
	 * The properties prefix used to distinguish identifier definitions from 
	 * dependences.
	 */
	private static final String SAVED_ID_PREFIX = "id."; //$NON-NLS-1$

	/**
	 * The map wherein keys are unique id (not filenames!) and values are sets of files
	 * dependent on the key one.
	 */
	private Map<String, Set<IFile>> deps;

	/**
	 * The map wherein keys are workspace files and values are the unique id of
	 * each file.
	 */
	private Map<IFile, String> ids;

	/**
	 * A resource resolver
	 */
	private IResourceResolver resolver = null;

	/**
	 * Constructor.
	 * 
	 * @param resolver
	 *            resource resolver.
	 */
	public DependencyGraph(IResourceResolver resolver) {
		// deps maps an identifier to the files depending on it; ids maps a file back to its
		// identifier. Multi-level lookups follow ids, so they only reach files whose identifier is
		// recorded there.
		this.deps = new HashMap<>();
		this.ids = new HashMap<>();
		this.resolver = resolver;
	}

	/**
	 * Add a dependency from the specified unique identifier to the dependent file.
	 * 
	 * @param identifier
	 *            the file unique identifier.
	 * @param dependentFile
	 *            the dependent file.
	 */
	public synchronized void addDependency(String identifier, IFile dependentFile) {
		if (identifier != null && dependentFile != null) {
			Set<IFile> dependent = deps.get(identifier);
			if (dependent == null) {
				dependent = new HashSet<IFile>();
				deps.put(identifier, dependent);
			}
			dependent.add(dependentFile);
			// The reverse mapping is stored only when the resolver can turn the identifier into a
			// file.
			IFile file = resolver.resolveToFile(identifier);
			if (file != null) {
				ids.put(file, identifier);
			}
		}
	}
	
	/**
	 * Add a dependency from the specified unique identifier to the dependent files.
	 * 
	 * @param identifier
	 *            the file unique identifier.
	 * @param dependentFiles
	 *            the dependent files.
	 */
	public synchronized void addDependency(String identifier, Collection<? extends IFile> dependentFiles) {
		if (identifier != null && dependentFiles != null) {
			Set<IFile> dependent = deps.get(identifier);
			if (dependent == null) {
				dependent = new HashSet<IFile>();
				deps.put(identifier, dependent);
			}
			dependent.addAll(dependentFiles);
			IFile file = resolver.resolveToFile(identifier);
			if (file != null) {
				ids.put(file, identifier);
			}
		}
	}
	
	/**
	 * Removes all dependencies towards the specified resource.
	 * 
	 * @param dependentFile
	 *            a workspace file.
	 */
	public synchronized void removeDependencies(IFile dependentFile) {
		if (dependentFile != null) {
			for (Iterator<Set<IFile>> i = deps.values().iterator(); i.hasNext();) {
				Set<IFile> dependent = i.next();
				dependent.remove(dependentFile);
				// Empty sets are dropped, so save never writes an entry without dependents.
				if (dependent.size() <= 0) {
					i.remove();
				}
			}
						
		}
	}

	public synchronized void removeFile(IFile file) {
		if (file != null) {
			// Drops the files depending on this one together with its identifier, then removes it
			// as a dependent elsewhere. With no cached identifier, deps.remove(null) is a no-op,
			// because no null key is ever added.
			deps.remove(ids.remove(file));
			removeDependencies(file);
		}
	}

	public Set<IFile> getDependentFiles(IFile file) {
		return getDependentFiles(file, 1);
	}

	public Set<IFile> getDependentFiles(IFile file, int depth) {
		Set<String> idSet = new HashSet<String>();
		{
			// Both the resolver's current identifier and the cached one are looked up, so
			// dependents recorded under either are found.
			String resolvedIdentifier = resolver.resolveToIdentifier(file);
			if (resolvedIdentifier != null) {
				idSet.add(resolvedIdentifier);
			}
		}
		String cachedIdentifier = ids.get(file);
		if (cachedIdentifier != null) {
			idSet.add(cachedIdentifier);
		}
		return findDependencies(idSet, depth);
	}
	
	public Set<IFile> getDependentFiles(String identifier) {
		return getDependentFiles(identifier, 1);
	}
	
	public Set<IFile> getDependentFiles(String identifier, int depth) {
		Set<String> idSet = new HashSet<String>();
		if (identifier != null) {
			idSet.add(identifier);
		}
		return findDependencies(idSet, depth);
	}

	private synchronized Set<IFile> findDependencies(Set<String> identifiers,
			int depth) {
		Set<IFile> result = new HashSet<IFile>(0);
		// Depth 1 gives direct dependents, and each further level adds their dependents too. For
		// example, with B depending on A and C depending on B, depth 2 from A gives {B, C}. Depth
		// 0 or less gives an empty set, and the depth limit ends cycles.
		if (identifiers != null && depth > 0) {
			for (String id : identifiers) {
				Set<IFile> dependent = deps.get(id);
				if (dependent != null) {
					result.addAll(dependent);
				}
			}
			if (depth > 1) {
				Set<String> resultIds = new HashSet<String>();
				for (IFile f : result) {
					String id = ids.get(f);
					if (id != null) {
						resultIds.add(id);
					}
				}
				result.addAll(findDependencies(resultIds, depth - 1));
			}
		}
		return result;
	}

	
	public synchronized void clear() {
		this.deps.clear();
		this.ids.clear();
	}

	public synchronized void save(File file) {
		Properties props = new Properties();
		for (Map.Entry<IFile, String> id : ids.entrySet()) {
			// Only identifiers that still have dependents are written, as "id.<identifier>" =
			// portable workspace path.
			if (deps.containsKey(id.getValue())) {
				props.setProperty(new StringBuilder(SAVED_ID_PREFIX).append(
						id.getValue()).toString(),
						id.getKey().getFullPath().toPortableString());
			}
		}
		for (Map.Entry<String, Set<IFile>> dep : deps.entrySet()) {
			
			StringBuffer depFiles = new StringBuffer();
			for (IFile depFile : dep.getValue()) {
				depFiles.append(depFile.getFullPath().toPortableString());
				depFiles.append('|');
			}
			// Empty sets produce no entry; the trailing '|' is removed from "a|b|".
			if (depFiles.length() > 0) {
				depFiles.deleteCharAt(depFiles.length()-1);
				props.setProperty(dep.getKey(), depFiles.toString());
			}
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			props.store(out, "Resource Dependency Graph");
		} catch (IOException e) {
			Logs.logError(
					e,
					new StringBuilder(
							"Error writing dependency graph to file ").append(
							file).toString(),
					MFUIPlugin.getDefault().getBundle());
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	public synchronized void load(File file) {
		// Cleared first. A missing or unreadable file is logged and leaves the graph empty rather
		// than keeping stale entries.
		clear();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			Properties props = new Properties();
			props.load(in);
			for (Map.Entry<Object, Object> entry : props.entrySet()) {
				String name = entry.getKey().toString();
				String value = entry.getValue().toString();
				if (name.startsWith(SAVED_ID_PREFIX)) {
					IFile f = ResourcesPlugin.getWorkspace().getRoot().getFile(
							new Path(value));
					ids.put(f, StringUtils.substringAfter(name,
							SAVED_ID_PREFIX));
				} else {
					Set<IFile> ff = new HashSet<IFile>();
					// Paths are split on '|', the separator written by save.
					for (String fPath : StringUtils.split(value, '|')) {
						ff.add(ResourcesPlugin.getWorkspace().getRoot()
								.getFile(new Path(fPath)));
					}
					deps.put(name, ff);
				}
			}
		} catch (IOException e) {
			Logs.logError(
					e,
					new StringBuilder(
							"Error reading dependency graph from file ")
							.append(file).toString(),
					MFUIPlugin.getDefault().getBundle());
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

}
