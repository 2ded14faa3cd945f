/*
 * Describes each kind of deployment task: the id stored in a task element's type attribute, a
 * short label, a description, an optional attribute whose value labels the task, and an ordered,
 * read-only list of Property descriptors. Each descriptor names the attribute that holds one
 * setting, along with its label, its value when the attribute is absent and its value on a new
 * task. The Property subclasses add no behaviour of their own except the file filters and the
 * bundled source file. Their class tells editors what kind of value to offer. getType turns a
 * stored type attribute back into a constant, and ids lists the ids in declaration order.
 */
package com.cyderex.ide.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The kinds of task of a deployment plan. A task element (DeploymentTask) names its kind in its
 * type attribute (the id) and keeps the settings of its kind in the attributes of the
 * properties below; the deployment jobs read the same attributes.
 */
public enum DeploymentTaskType {

	/**
	 * Passes null as mainAttrName, so an Ant task is labelled by its kind alone. Its build file is
	 * filtered to "*.xml" and gets null as the bundled deployment source file.
	 */
	ANT("Custom Ant", "Ant", "Runs an Ant build file of the workspace.", null,
			new WorkspaceFileProperty("buildFile", "Build File", "", "", "The Ant build file to run",
					new String[] { "*.xml" }, null)),
	/**
	 * With no Property arguments, the varargs array is empty and getProperties returns an empty
	 * list.
	 */
	CLEAR_DEPLOYMENT_FOLDER("Clear Deployment Folder", "Clear", "Clears the deployment folder.", null),
	COPY_LOCAL_WEBAPP("Copy Local WebApp", "Copy",
			"Copies the local web application into the deployment folder.", null),
	DELETE_HIBERNATE_JAVA_SOURCES("Delete Hibernate Java Sources", "Delete Sources",
			"Deletes the Java sources of the Hibernate classes from the deployment folder.", null),
	/**
	 * mainAttrName equals the attrName of its only property, so the chosen configuration id labels
	 * the task.
	 */
	GENERATE_FULL_WEB_PROJECT("Generate Full Web Project", "Generate",
			"Generates the whole web application into the deployment folder.", "deploymentConfiguration",
			new DeploymentConfigurationProperty("deploymentConfiguration", "Deployment Configuration", "", "",
					"The deployment configuration applied while generating")),
	JAR_DESCRIPTOR_FOLDER("JAR Descriptor Folder", "JAR Descriptors",
			"Prepares the JAR descriptor folder in the deployment folder.", null),
	/**
	 * The file name labels the task. deleteDeploymentFolder is stored as the text "false", both
	 * when missing and on a new task.
	 */
	WAR("WAR", "WAR", "Packs the deployment folder into a WAR file.", "fileName",
			new StringProperty("fileName", "File Name", "", "", "The name of the WAR file"),
			new BooleanProperty("deleteDeploymentFolder", "Delete Deployment Folder", "false", "false",
					"Whether the deployment folder is deleted once the WAR file is made"));

	/**
	 * A setting of a task, kept in the attribute attrName of the task element.
	 */
	public static class Property {
		public final String attrName;
		public final String label;
		/** The value of a task that lacks the attribute. */
		public final String defaultValue;
		/** The value of a new task. */
		public final String initialValue;
		public final String description;

		/**
		 * Stores the values as given, with no null or blank checks; an empty string is a valid
		 * default or initial value.
		 */
		public Property(String attrName, String label, String defaultValue, String initialValue, String description) {
			this.attrName = attrName;
			this.label = label;
			this.defaultValue = defaultValue;
			this.initialValue = initialValue;
			this.description = description;
		}
	}

	public static class BooleanProperty extends Property {
		public BooleanProperty(String attrName, String label, String defaultValue, String initialValue,
				String description) {
			super(attrName, label, defaultValue, initialValue, description);
		}
	}

	public static class StringProperty extends Property {
		public StringProperty(String attrName, String label, String defaultValue, String initialValue,
				String description) {
			super(attrName, label, defaultValue, initialValue, description);
		}
	}

	/**
	 * A file of the file system, chosen among the given extensions.
	 */
	public static class FileProperty extends Property {
		/**
		 * May be null, in which case getFilterExtensions returns null and no filter is given.
		 */
		private final String[] filterExtensions;

		public FileProperty(String attrName, String label, String defaultValue, String initialValue,
				String description, String[] filterExtensions) {
			super(attrName, label, defaultValue, initialValue, description);
			this.filterExtensions = filterExtensions;
		}

		public String[] getFilterExtensions() {
			// Returns a clone, so a caller that changes the array cannot alter the filters shared
			// by every task of the kind.
			return filterExtensions != null ? filterExtensions.clone() : null;
		}
	}

	/**
	 * A file of the workspace; when the chosen file does not exist, it is made from the bundled
	 * deployment source file (if there is one).
	 */
	public static class WorkspaceFileProperty extends FileProperty {
		/**
		 * Null when there is no bundled file to make a missing workspace file from.
		 */
		private final String deploymentSourceFile;

		public WorkspaceFileProperty(String attrName, String label, String defaultValue, String initialValue,
				String description, String[] filterExtensions, String deploymentSourceFile) {
			super(attrName, label, defaultValue, initialValue, description, filterExtensions);
			this.deploymentSourceFile = deploymentSourceFile;
		}

		public String getDeploymentSourceFile() {
			return deploymentSourceFile;
		}
	}

	/**
	 * The id of a deployment configuration of the project.
	 */
	public static class DeploymentConfigurationProperty extends Property {
		public DeploymentConfigurationProperty(String attrName, String label, String defaultValue,
				String initialValue, String description) {
			super(attrName, label, defaultValue, initialValue, description);
		}
	}

	/**
	 * The id of a deployment plan of the project.
	 */
	public static class DeploymentPlanProperty extends Property {
		public DeploymentPlanProperty(String attrName, String label, String defaultValue, String initialValue,
				String description) {
			super(attrName, label, defaultValue, initialValue, description);
		}
	}

	/** The value of the type attribute of the task element. */
	public final String id;

	/** The label of the kind in front of a task's label. */
	public final String shortLabel;

	public final String description;

	/** The attribute that labels a task of this kind (or null). */
	public final String mainAttrName;

	/**
	 * Fixed when the constant is built and shared by all callers; its order is the order of the
	 * constructor arguments.
	 */
	private final List<Property> properties;

	private DeploymentTaskType(String id, String shortLabel, String description, String mainAttrName,
			Property... properties) {
		this.id = id;
		this.shortLabel = shortLabel;
		this.description = description;
		this.mainAttrName = mainAttrName;
		// Arrays.asList wraps the varargs array, and unmodifiableList makes add, remove and set
		// through getProperties throw UnsupportedOperationException.
		this.properties = Collections.unmodifiableList(Arrays.asList(properties));
	}

	public List<Property> getProperties() {
		return properties;
	}

	/**
	 * The kind with the given id, or null.
	 */
	public static DeploymentTaskType getType(String id) {
		// Linear search in declaration order; a null or unknown id matches nothing, so the result
		// is null rather than an exception.
		for (DeploymentTaskType type : values()) {
			if (type.id.equals(id)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * The ids of all kinds.
	 */
	public static List<String> ids() {
		// Builds a new mutable list on each call, e.g. "Custom Ant", "Clear Deployment Folder", …
		// , "WAR", so callers may change it freely.
		List<String> ids = new ArrayList<String>();
		for (DeploymentTaskType type : values()) {
			ids.add(type.id);
		}
		return ids;
	}
}
