/*
 * Supplies reusable Guava predicates that test workspace resources by type, existence,
 * accessibility or name, and projects by nature. Predicates without parameters are enum
 * singletons, so callers share one instance; the name and nature tests build a new object per
 * call. Each predicate's toString gives a short readable label, such as "IsFolder" or "HasName
 * src".
 */
package com.cyderex.commons.eclipse.core.resources;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class WorkspacePredicates {

	/**
	 * An enumeration for exists predicate on a resource.
	 * 
	 */
	private static enum ExistsPredicate implements Predicate<IResource> {

		INSTANCE;

		private ExistsPredicate() {
		}

		public boolean apply(IResource resource) {
			return resource.exists();
		}

		@Override
		public String toString() {
			return "Exists";
		}
		
	}
	
	/**
	 * Predicates matching resources of a given type.
	 * 
	 */
	private static enum IsResourceTypePredicate implements Predicate<IResource> {

		/**
		 * Each constant compares IResource.getType() exactly against one resource type constant.
		 */
		FILE(IResource.FILE), FOLDER(IResource.FOLDER), PROJECT(IResource.PROJECT), ROOT(IResource.ROOT);

		private int type;

		private IsResourceTypePredicate(int type) {
			this.type = type;
		}

		public boolean apply(IResource resource) {
			return resource.getType() == type;
		}
		
		@Override
		public String toString() {
			// Example: FOLDER becomes "Is" + "F" + "older", giving "IsFolder".
			return new StringBuilder("Is").append(Character.toUpperCase(name().charAt(0))).append(name().substring(1).toLowerCase()).toString();
		}
		
	}

	/**
	 * Predicate matching resources with the specified name.
	 * 
	 */
	private static final class HasNamePredicate implements Predicate<IResource> {

		private final String name;

		public HasNamePredicate(String name) {
			this.name = name;
		}

		public boolean apply(IResource resource) {
			// Exact, case-sensitive match on the resource's last name segment.
			return resource.getName().equals(name);

		}
		
		@Override
		public String toString() {
			return new StringBuilder("HasName ").append(name).toString();
		}

	}
	
	/**
	 * Predicate matching accessible resources.
	 * 
	 */
	private static enum IsAccessiblePredicate implements Predicate<IResource> {
	
		INSTANCE;
	
		private IsAccessiblePredicate() {
		}
	
		public boolean apply(IResource resource) {
				return resource.isAccessible();			
			
		}
		
		@Override
		public String toString() {
			return "IsAccessible";
		}
	
	}

	
	/**
	 * Predicate matching accessible projects having the specified nature.
	 * 
	 */
	private static final class HasNaturePredicate implements Predicate<IProject> {

		private final String natureId;

		public HasNaturePredicate(String natureId) {
			this.natureId = natureId;
		}

		public boolean apply(IProject project) {
			try {
				// Inaccessible projects never match, and the nature is not checked for them.
				if(project.isAccessible() && project.hasNature(natureId)){
					return true;
				}else{
					return false;
				}
			} catch (CoreException e) {
				// A nature lookup failure is treated as no match instead of being propagated.
				return false;
			}

		}
		
		@Override
		public String toString() {
			return new StringBuilder("HasNature ").append(natureId).toString();
		}

	}

	/**
	 * True for anything not of type FILE, so folders, projects and the workspace root all count as
	 * containers.
	 */
	private static final Predicate<IResource> IS_CONTAINER = Predicates.not(isFile());
	
	/**
	 * Disabled constructors for static class.
	 */
	private WorkspacePredicates() {
	}

	public static final Predicate<IResource> isFile() {
		return IsResourceTypePredicate.FILE;
	}

	public static final Predicate<IResource> isFolder() {
		return IsResourceTypePredicate.FOLDER;
	}

	public static final Predicate<IResource> isProject() {
		return IsResourceTypePredicate.PROJECT;
	}

	public static final Predicate<IResource> isRoot() {
		return IsResourceTypePredicate.ROOT;
	}

	public static final Predicate<IResource> isContainer() {
		return IS_CONTAINER;
	}

	public static final Predicate<IResource> exists() {
		return ExistsPredicate.INSTANCE;
	}

	public static final Predicate<IResource> isAccessible() {
		return IsAccessiblePredicate.INSTANCE;
	}

	public static final Predicate<IProject> hasNature(
			String natureId) {
		// A new predicate is built per call; no instances are cached by nature id.
		return new HasNaturePredicate(natureId);
	}

	public static final Predicate<IResource> hasName(String name) {
		return new HasNamePredicate(name);
	}

}
