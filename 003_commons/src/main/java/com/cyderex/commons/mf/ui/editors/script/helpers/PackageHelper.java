/*
 * Offers package and class completions for a partly typed package path by scanning the package
 * fragments of every classpath root. The constructor gathers packages whose names start with the
 * typed text and the package named by the text before its last dot; the getters turn these into
 * sorted proposals, or empty lists when nothing was found.
 */
package com.cyderex.commons.mf.ui.editors.script.helpers;

import com.cyderex.commons.mf.ui.editors.script.assistant.ClassProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.PackageProposal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;

public class PackageHelper {
	private ClasspathHelper classpathHelper;
	private Set<IPackageFragment> packages = new HashSet<IPackageFragment>();
	private IPackageFragment currentPackage;	

	public PackageHelper(String packageFragment, ClasspathHelper classpathHelper) {
		try {
			this.classpathHelper = classpathHelper;
			// Keeps one fragment per package name, so a package split over several roots is
			// offered once, from the first root listing it.
			Set<String> visited = new HashSet<String>();
			// For java.util.Li this is java.util; text with no dot is kept whole.
			String packagePart = StringUtils.substringBeforeLast(packageFragment, ".");
			IPackageFragmentRoot[] roots = classpathHelper.getPackageFragmentRoots();
			for (int i = 0; i < roots.length; i++) {
				try {
					IPackageFragmentRoot root = roots[i];
					IJavaElement[] elements = root.getChildren();
					for (int j = 0; j < elements.length; j++) {
						if (elements[j].getElementType() == IJavaElement.PACKAGE_FRAGMENT) {
							String packageName = elements[j].getElementName();
							if (packageName.startsWith(packageFragment) && !visited.contains(packageName)) {
								packages.add((IPackageFragment) elements[j]);								
								visited.add(packageName);								
							}
							// Assigned on every match, so the last root holding this package
							// supplies the class proposals.
							if (packageName.equals(packagePart)) {
								currentPackage = (IPackageFragment)elements[j];
							}
						}
					}
				} catch (Throwable t) {
				}
			}
		} catch (Throwable t) {
		}
	}

	public List<PackageProposal> getPackagesProposals() {
		List<PackageProposal> result = new ArrayList<PackageProposal>();
		if (packages.isEmpty()) {
			return result;
		}
		try {
			PackageProposal proposal;
			for(IPackageFragment p : packages){
				String packageName = p.getElementName();
				// The flag marks a fragment with no children; if getChildren throws, the partial
				// list is returned unsorted.
				proposal = new PackageProposal(packageName, p.getChildren().length==0);
				result.add(proposal);
			}
			Collections.sort(result);
		} catch (Throwable t) {
		}
		return result;
	}

	public List<ClassProposal> getClassProposals() {
		List<ClassProposal> result = new ArrayList<ClassProposal>();
		if (currentPackage == null) {
			return result;
		}
		try {
			
			for (IJavaElement javaElement:currentPackage.getChildren()) {
				try {
					IType type = getType(javaElement);
					// Only public, non-anonymous types become proposals; a failing element is
					// skipped alone.
					if (type == null || type.isAnonymous() 
                            || !Flags.isPublic(type.getFlags())) {
						continue;
                    }
					ClassHelper ch = new ClassHelper(type, classpathHelper);
					result.add(ch.getClassProposal());
				} catch (Throwable t) {
				}
			}
			Collections.sort(result);
		} catch (Throwable t) {
		}
		return result;
	}

    /**
     * A compilation unit gives the first of getAllTypes; one declaring no types throws and the
     * caller skips it.
     */
    private IType getType(IJavaElement javaElement) throws JavaModelException {
        if (javaElement instanceof IClassFile) {
            return ((IClassFile) javaElement).getType();
        }
        if (javaElement instanceof ICompilationUnit) {
            return ((ICompilationUnit) javaElement).getAllTypes()[0];
        }
        return null;
    }
}
