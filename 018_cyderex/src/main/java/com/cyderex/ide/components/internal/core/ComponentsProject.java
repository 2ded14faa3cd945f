/*
 * Backs a components project with a directory on disk. Each subfolder of ValidationRules that has
 * a ValidationRule.xml is parsed with dom4j into a ValidationRule named after its folder. The
 * rules are cached on first request and dropped by reload(); both methods synchronize on this
 * object. Each rule is linked either to its workspace folder or, for a project installed as a
 * bundle while the platform runs, to an entry in that bundle.
 */
package com.cyderex.ide.components.internal.core;

import com.cyderex.commons.eclipse.core.resources.BundleEntry;
import com.cyderex.ide.components.core.IComponentsProject;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.google.common.io.InputSupplier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * A project that provides validation rules: each folder ValidationRules/&lt;name&gt; of the
 * project's directory that holds a ValidationRule.xml is a rule. The rules are read when first
 * asked for and again after {@link #reload()}.
 */
public final class ComponentsProject implements IComponentsProject {

	public static final String VALIDATION_RULES_FOLDER = "ValidationRules";
	public static final String VALIDATION_RULE_FILE = "ValidationRule.xml";

	private final String name;
	private final File dir;
	private final IProject workspaceProject;
	/**
	 * Null means "not read yet". It is set and cleared only inside the synchronized methods, and
	 * once set it holds an unmodifiable list.
	 */
	private List<IValidationRule> validationRules;

	/**
	 * @param name the project's name (a bundle's symbolic name)
	 * @param dir the project's directory
	 * @param workspaceProject the workspace project, or null for a project installed as a bundle
	 */
	public ComponentsProject(String name, File dir, IProject workspaceProject) {
		this.name = name;
		this.dir = dir;
		this.workspaceProject = workspaceProject;
	}

	public String getName() {
		return name;
	}

	public File getDirectory() {
		return dir;
	}

	public IProject getWorkspaceProject() {
		return workspaceProject;
	}

	public InputSupplier<InputStream> getResourceInput(String path) {
		// The path is resolved against the project directory. A missing path or a directory gives
		// null, and each getInput opens a new stream that the caller must close.
		final File file = new File(dir, path);
		if (!file.isFile()) {
			return null;
		}
		return new InputSupplier<InputStream>() {
			public InputStream getInput() throws IOException {
				return new FileInputStream(file);
			}
		};
	}

	public synchronized List<IValidationRule> getValidationRules() {
		if (validationRules == null) {
			// The first caller pays for parsing; later callers share the same list until reload().
			validationRules = Collections.unmodifiableList(readValidationRules());
		}
		return validationRules;
	}

	/** Forgets the rules read so far. */
	public synchronized void reload() {
		// The next getValidationRules call reads the folder again. Lists already handed out keep
		// the old rule objects.
		validationRules = null;
	}

	/** The rule of the given name, or null. */
	public IValidationRule getValidationRule(String ruleName) {
		// This reads the rules first if needed, then compares names exactly and case-sensitively;
		// the first match in folder-name order wins.
		for (IValidationRule rule : getValidationRules()) {
			if (rule.getName().equals(ruleName)) {
				return rule;
			}
		}
		return null;
	}

	/** Rules in folder-name order; a descriptor that cannot be read or parsed gives no rule. */
	private List<IValidationRule> readValidationRules() {
		List<IValidationRule> rules = new ArrayList<IValidationRule>();
		File[] ruleDirs = new File(dir, VALIDATION_RULES_FOLDER).listFiles();
		// listFiles gives null when ValidationRules is missing, is not a directory, or cannot be
		// read, which leaves the list empty.
		if (ruleDirs == null) {
			return rules;
		}
		// listFiles promises no order, so sorting by path keeps the rule order the same from one
		// read to the next.
		Arrays.sort(ruleDirs);
		// A bundle is looked up only for a project installed as a bundle and only while the OSGi
		// platform runs. getBundle can still return null, and then the rules get no entry.
		Bundle bundle = workspaceProject == null && Platform.isRunning() ? Platform.getBundle(name) : null;
		for (File ruleDir : ruleDirs) {
			File descriptor = new File(ruleDir, VALIDATION_RULE_FILE);
			// This skips plain files and subfolders that have no descriptor.
			if (!descriptor.isFile()) {
				continue;
			}
			try {
				Document doc = new SAXReader().read(descriptor);
				String ruleName = ruleDir.getName();
				String path = VALIDATION_RULES_FOLDER + "/" + ruleName;
				// For a workspace project, folder is set and entry is null. For a bundle project,
				// folder is null and entry is set only when the bundle was found.
				IFolder folder = workspaceProject != null ? workspaceProject.getFolder(path) : null;
				BundleEntry entry = bundle != null ? new BundleEntry(bundle, new Path(path)) : null;
				rules.add(new ValidationRule(doc.getRootElement(), ruleName, this, folder, entry));
			} catch (DocumentException e) {
				// an unreadable descriptor defines no rule
			}
		}
		return rules;
	}

	public String toString() {
		return name;
	}
}
