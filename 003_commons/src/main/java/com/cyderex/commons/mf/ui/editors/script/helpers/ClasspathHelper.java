/*
 * Builds a synthetic Java project for the script editor and uses it to resolve types, list
 * class-name completions and create a class loader. The constructor fills every field from the
 * given IClasspathInfo. The synthetic project's classpath is the default JRE container followed by
 * the CydeRexClassPath entries chosen by a bit mask. Lookups try the synthetic project first and
 * then each referenced project in order. Completion walks package fragment roots, and newLoader
 * turns the same classpath entries plus the referenced projects' runtime paths into file URLs. If
 * the info passed in is null, every field stays null.
 */
package com.cyderex.commons.mf.ui.editors.script.helpers;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.classpath.CydeRexClassPath;
import com.cyderex.commons.mf.ui.editors.script.IClasspathInfo;
import com.cyderex.commons.mf.ui.editors.script.assistant.ClassProposal;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.WorkingCopyOwner;
import org.eclipse.jdt.launching.JavaRuntime;

/**
 * Expose functionality required to use the classpath provided to the script editor.
 *
 */
public class ClasspathHelper extends WorkingCopyOwner
{
	/**
	 * When null, the other three fields are never set.
	 */
	private IClasspathInfo classpathInfo;
	private IClasspathEntry[] classpathEntries;
	private IJavaProject fakeJavaProject;
	/**
	 * Searched only after the synthetic project has failed to resolve a name.
	 */
	private IJavaProject[] referencedJavaProjects;

	public ClasspathHelper(IClasspathInfo classpathInfo)
	{
		this.classpathInfo = classpathInfo;
		if(classpathInfo!=null)
		{
			referencedJavaProjects = classpathInfo.getJavaProjects();
			// COMMONS_LIBS is always set; runtime code adds four more bits to the mask handed to
			// CydeRexClassPath.
			int mask = CydeRexClassPath.COMMONS_LIBS;
			if (classpathInfo.isRuntimeCode()) {
				mask |= CydeRexClassPath.RUNTIME | CydeRexClassPath.WR_UNITS | CydeRexClassPath.MVC_LAYER | CydeRexClassPath.BPM_COMPONENTS;
			}
			CydeRexClassPath wrClasspath = new CydeRexClassPath(mask);
			
			List<IClasspathEntry> cpEntryList = new ArrayList<IClasspathEntry>();
			// The JRE container goes at the head of the list, so JDK types resolve in the
			// synthetic project before any CydeRex entry.
			cpEntryList.add(JavaRuntime.getDefaultJREContainerEntry());
			IClasspathEntry[] classpathEntries = wrClasspath.getClasspathEntries();
			for (int i = 0; i < classpathEntries.length; i++)
			{
				cpEntryList.add(classpathEntries[i]);
			}
			// The assignment also rebinds the local array, so the working copy below gets the full
			// list with the JRE entry, not just the CydeRex entries.
			this.classpathEntries = (classpathEntries = cpEntryList
					.toArray(new IClasspathEntry[0]));
			
			// WorkingCopyOwner.newWorkingCopy places the working copy in a synthetic project with
			// exactly this classpath. If creation fails, this field stays null and getType returns
			// null.
			fakeJavaProject = new WRWorkingCopyOwner("FAKE_JAVA_PROJECT", classpathEntries)
					.getJavaProject();
		}
	}

	/**
	 * Looks the name up in the synthetic project, then in each referenced project, and returns the
	 * first match. A JavaModelException ends the search and returns whatever was found so far,
	 * usually null.
	 */
	public IType getType(String typeName)
	{
		if (fakeJavaProject == null)
			return null;
		
		IType type = null;
		try {
			type = fakeJavaProject.findType(typeName);
			if(type==null && classpathInfo!=null)
			{
				for (int i = 0; i < referencedJavaProjects.length; i++)
				{
					type = referencedJavaProjects[i].findType(typeName);
					if(type!=null)
						return type;
				}
			}
		}
		catch (JavaModelException e) {
		}
		return type;
	}

	/**
	 * Gathers every root of the synthetic project, but only source roots from referenced projects,
	 * so their binary libraries are not listed twice. Any throwable stops collection, and the
	 * roots gathered so far are returned.
	 */
	public IPackageFragmentRoot[] getPackageFragmentRoots() {
		List<IPackageFragmentRoot> roots = new ArrayList<IPackageFragmentRoot>();
		try
		{
			IPackageFragmentRoot[] defRoots = fakeJavaProject.getPackageFragmentRoots();
			for (int i = 0; i < defRoots.length; i++) {
				roots.add(defRoots[i]);
			}
			if(classpathInfo!=null)
			{
				for (int i = 0; i < referencedJavaProjects.length; i++)
				{
					IJavaProject javaProject = referencedJavaProjects[i];
					IPackageFragmentRoot[] iRoots = javaProject.getPackageFragmentRoots();
					for (int r = 0; r < iRoots.length; r++)
					{
						if(iRoots[r].getKind()==IPackageFragmentRoot.K_SOURCE)
							roots.add(iRoots[r]);
					}
				}
			}
		}
		catch (Throwable e) {
		}
		return roots.toArray(new IPackageFragmentRoot[0]);
	}

	/**
	 * The match is case-insensitive against element names, which include the file extension. For
	 * example, "str" matches both String.class and StringUtils.java. A null or empty prefix
	 * matches every element. Results are de-duplicated by fully qualified name, limited to public
	 * non-anonymous types, and sorted by ClassProposal's natural order.
	 */
	public List<ClassProposal> getClassProposals(String typePrefix) {
		typePrefix = StringUtils.defaultString(typePrefix).toLowerCase();
		List<ClassProposal> result = new ArrayList<ClassProposal>();
		Set<String> temp = new HashSet<String>();
		IPackageFragmentRoot[] roots = getPackageFragmentRoots();
		for(int r=0; r<roots.length; r++)
		{
			try
			{
				IJavaElement[] pfs = roots[r].getChildren();
				for (int p = 0; p < pfs.length; p++)
				{
					try {
						if (pfs[p] instanceof IPackageFragment)
						{
							IJavaElement[] elements = ((IPackageFragment) pfs[p]).getChildren();
							for (int t = 0; t < elements.length; t++)
							{
								String key = elements[t].getElementName().toLowerCase();
								if (key.startsWith(typePrefix))
								{
									IType type = getType(elements[t]);
									if (type == null)
										continue;
									// The key switches to the qualified name so a class found
									// under several roots yields one proposal.
									key = type.getFullyQualifiedName();
									if(!temp.contains(key))
									{
										temp.add(key);
										if (type != null) {
											if (!type.isAnonymous()) {
												int flags = type.getFlags();
												if(Flags.isPublic(flags))
												{
													result.add(new ClassHelper(type, this).getClassProposal());
												}
											}
										}
									}
								}
							}
						}
					}
					catch (Throwable e)
					{
					}
				}
			}
			catch (Throwable th) {
			}
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * A compilation unit is represented by the first type from getAllTypes. Any other element kind
	 * yields null.
	 */
	private IType getType(IJavaElement javaElement) throws JavaModelException {
		if (javaElement instanceof IClassFile)
			return ((IClassFile) javaElement).getType();
		if (javaElement instanceof ICompilationUnit) {
			IType[] types = ((ICompilationUnit) javaElement).getAllTypes();
			return types.length > 0 ? types[0] : null;
		}
		return null;
	}

	public Set<String> getImpliedImports() {
		return classpathInfo.getImpliedImports();
	}

	private static class WRWorkingCopyOwner extends WorkingCopyOwner
	{
		private ICompilationUnit compilationUnit;
		
		public WRWorkingCopyOwner(String id, IClasspathEntry[] classpath) {
			super();
			try
			{
				compilationUnit = newWorkingCopy(id, classpath, new NullProgressMonitor());
			}
			catch (Throwable th)
			{
			}
		}
		
		public IJavaProject getJavaProject()
		{
			return compilationUnit == null ? null : compilationUnit.getJavaProject();
		}
	}
	/**
	 * Container entries such as the JRE are skipped, so JDK classes come from the parent loader.
	 * URL order sets lookup precedence among the added paths.
	 */
	public synchronized ClassLoader newLoader(ClassLoader parent) throws CoreException
	{
		List<URL> urls = new ArrayList<URL>();
        // first add standard resolved classpath entries
        for (IClasspathEntry cpEntry : this.classpathEntries)
        {
            IClasspathEntry resolved = JavaCore.getResolvedClasspathEntry(cpEntry);
            // do not try to add a classpath container
            if (resolved.getEntryKind() != IClasspathEntry.CPE_CONTAINER)
            {
                String absPath = resolved.getPath().toString();
                addClasspathPath(urls, absPath);
            }
        }
        //for every referenced project take all entries
        for(IJavaProject javaProject:referencedJavaProjects)
        {
            String[] runtimePaths = JavaRuntime.computeDefaultRuntimeClassPath(javaProject);
            for (String absPath : runtimePaths)
            {
            	addClasspathPath(urls, absPath);
            }
        }
		return new URLClassLoader(urls.toArray(new URL[urls.size()]), parent);
	}
	
	/**
	 * A trailing slash makes URLClassLoader treat the path as a directory rather than a JAR. Null
	 * paths and paths missing on disk are skipped, and URL errors are logged.
	 */
	private void addClasspathPath(List<URL> urls, String entryPath)
	{
		if(entryPath==null)
			return;
		File file = new File(entryPath);
		if(file.exists())
		{
	        try
	        {
				if(file.isDirectory())
					urls.add(new URL("file:///" + entryPath + "/"));
				else
					urls.add(new URL("file:///" + entryPath));
			}
			catch (Exception e)
			{
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
		}
	}
}
