/*
 * Business object lookups by uuid, all answered from BOsResourceCache.INSTANCE. Plain uuids
 * resolve to files or models. Qualified uuids are split on dots: the first part is resolved
 * through getBOByUUID, and the rest is matched against the object's properties and a property's
 * case values. getBOByUUID checks duplicates through findBOFile, so each model lookup here throws
 * BOException when two files share a business object uuid; getUserFriendlyLabel instead returns
 * null.
 */
package com.cyderex.bpm.core.bo;

import com.cyderex.bpm.core.BOsResourceCache;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * The business objects of the workspace by uuid (parameters refer to a business object by its
 * uuid, to a property by "business object uuid.property uuid" and to a case value by "business
 * object uuid.property uuid.case value uuid").
 */
public final class BOHelper {

	private BOHelper() {
	}

	public static boolean isExistingBOFile(IResource resource) {
		return resource instanceof IFile && BOsResourceCache.isBPMBOFile((IFile) resource);
	}

	/**
	 * The uuid of the business object of the file; null when it cannot be read.
	 */
	public static String getBOUUID(IFile file) {
		BOsResourceCache.BOCachedResource resource = BOsResourceCache.INSTANCE.getCachedResourceByFile(file);
		return resource != null ? resource.getMainId() : null;
	}

	public static Set<IFile> findBOFiles(String uuid) {
		// LinkedHashSet keeps the order in which the cache returns the resources and drops
		// repeated files.
		Set<IFile> files = new LinkedHashSet<IFile>();
		for (BOsResourceCache.BOCachedResource resource : BOsResourceCache.INSTANCE.getCachedResourcesById(uuid, true)) {
			files.add(resource.getFile());
		}
		return files;
	}

	/**
	 * The file of the business object; null when there is none. With checkDuplicates, several
	 * files with this uuid are an error.
	 */
	public static IFile findBOFile(String uuid, boolean checkDuplicates) throws BOException {
		Set<BOsResourceCache.BOCachedResource> resources = BOsResourceCache.INSTANCE.getCachedResourcesById(uuid, true);
		if (checkDuplicates && resources.size() > 1) {
			throw new BOException("Duplicated business object uuid '" + uuid + "'", null); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Without the check, one of several files is returned, whichever the set's iterator yields
		// first.
		return resources.isEmpty() ? null : resources.iterator().next().getFile();
	}

	public static IFile getBOFileByUUID(String uuid) {
		BOsResourceCache.BOCachedResource resource = BOsResourceCache.INSTANCE.getCachedResourceById(uuid, true);
		return resource != null ? resource.getFile() : null;
	}

	public static BORoot getBOByUUID(String uuid) throws BOException {
		if (findBOFile(uuid, true) == null) {
			return null;
		}
		return BOsResourceCache.INSTANCE.getCachedResourceById(uuid, true).getModel();
	}

	/**
	 * The property of a qualified uuid ("business object uuid.property uuid").
	 */
	public static BOProperty getBOProperty(String qualifiedUUID) throws BOException {
		// defaultString turns null into empty and split drops empty parts, so null, or a uuid with
		// no dot, gives fewer than two parts and a null result; parts after the second are
		// ignored.
		String[] parts = StringUtils.split(StringUtils.defaultString(qualifiedUUID), '.');
		BORoot root = parts.length >= 2 ? getBOByUUID(parts[0]) : null;
		if (root == null) {
			return null;
		}
		for (BOProperty property : root.getPropertyList()) {
			if (property.getUUID().equals(parts[1])) {
				return property;
			}
		}
		return null;
	}

	/**
	 * The case value of a qualified uuid ("business object uuid.property uuid.case value uuid").
	 */
	public static BOProperty.BOCaseValue getBOCaseValue(String qualifiedUUID) throws BOException {
		// Splits at the last dot: "b.p.c" asks getBOProperty for "b.p" and that property for case
		// value "c". With no dot, the whole string reaches getBOProperty, which finds no property,
		// so the result is null.
		BOProperty property = getBOProperty(StringUtils.substringBeforeLast(qualifiedUUID, ".")); //$NON-NLS-1$
		return property != null ? property.getBOCaseValue(StringUtils.substringAfterLast(qualifiedUUID, ".")) : null; //$NON-NLS-1$
	}

	/**
	 * The name of the business object, with ".property" for a property uuid, followed by its
	 * project in brackets when that is not the current project; null when nothing has the uuid.
	 */
	public static String getUserFriendlyLabel(String uuid, IProject currentProject) {
		try {
			BORoot root = getBOByUUID(StringUtils.substringBefore(uuid, ".")); //$NON-NLS-1$
			if (root == null) {
				return null;
			}
			String label = root.getBOName();
			// Any dot means a property uuid; getBOProperty reads its first two parts.
			if (uuid.indexOf('.') >= 0) {
				BOProperty property = getBOProperty(uuid);
				if (property == null) {
					return null;
				}
				label = label + "." + property.getName(); //$NON-NLS-1$
			}
			IFile file = root.getFile();
			// The project suffix is added only when both the current project and the object's file
			// are known and they differ, as in "Order.amount (Sales)".
			if (currentProject != null && file != null && !currentProject.equals(file.getProject())) {
				label = label + " (" + file.getProject().getName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			return label;
		} catch (BOException e) {
			return null;
		}
	}
}
