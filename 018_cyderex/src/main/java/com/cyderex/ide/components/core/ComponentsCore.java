/*
 * Singleton that keeps one ComponentsProject per unit project and answers rule queries across
 * them. getDefault registers it for workspace post-change events and unit-model changes. The
 * project map is read lazily on the first getProjects; after that it is rebuilt when unit projects
 * change, and a project reloads its rules when a rule descriptor changes. Each handler collects
 * deltas, then notifies listeners in one event. Installed projects have no workspace project and
 * are always available, while workspace projects are available only to web projects that reference
 * them.
 */
package com.cyderex.ide.components.core;

import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.core.model.validation.ValidationSearchCriteria;
import com.cyderex.ide.components.internal.core.ComponentsProject;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitModelChangedListener;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.UnitModelChangedEvent;
import com.cyderex.ide.units.core.UnitModelElementDelta;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;

/**
 * The components model: the validation rules that unit projects provide in their folder
 * ValidationRules (one folder with a ValidationRule.xml per rule), as the generator finds them in
 * the unit plug-in directories. A components project stands for each unit project of the unit
 * model; changes of the workspace projects' rule folders and of the unit model are told to the
 * listeners.
 */
public final class ComponentsCore implements IResourceChangeListener, IUnitModelChangedListener {

	/** The attribute of a goto marker that names the validation rule to show. */
	public static final String VALIDATION_RULE_MARKER_ATTRIBUTE = "validationRule";

	/**
	 * Created once by getDefault under the class lock and never replaced.
	 */
	private static ComponentsCore instance;

	/**
	 * Copy-on-write, so fire can iterate while listeners are added or removed, even by a listener
	 * during its own notification.
	 */
	private final List<IComponentsModelChangedListener> listeners = new CopyOnWriteArrayList<IComponentsModelChangedListener>();
	/**
	 * Null until getProjects first reads it; both change handlers return early while it is null,
	 * so no event fires before anyone has asked for the projects. Keys are the unit projects'
	 * internal names, in unit-model order.
	 */
	private Map<String, ComponentsProject> projects;

	private ComponentsCore() {
	}

	public static synchronized ComponentsCore getDefault() {
		if (instance == null) {
			instance = new ComponentsCore();
			// If registration fails the instance is still kept, and since it is no longer null the
			// registration is never tried again.
			try {
				ResourcesPlugin.getWorkspace().addResourceChangeListener(instance, IResourceChangeEvent.POST_CHANGE);
				UnitsPlugin.getDefault().getUnitModelManager().addModelChangedListener(instance);
			} catch (RuntimeException e) {
				// without a workspace (no OSGi platform) the model is read but not kept up to date
			}
		}
		return instance;
	}

	public void addModelChangedListener(IComponentsModelChangedListener listener) {
		listeners.add(listener);
	}

	public void removeModelChangedListener(IComponentsModelChangedListener listener) {
		listeners.remove(listener);
	}

	/** Every components project, by the unit projects of the unit model. */
	public synchronized List<IComponentsProject> getProjects() {
		if (projects == null) {
			projects = readProjects(null);
		}
		// A copy, so callers cannot change the map and the returned list is not affected by later
		// rereads.
		return new ArrayList<IComponentsProject>(projects.values());
	}

	/**
	 * The projects available to a web project that references the given workspace projects:
	 * projects installed as bundles and the referenced workspace projects; all projects for null.
	 */
	public List<IComponentsProject> filterProjects(Collection<IProject> referencedProjects) {
		List<IComponentsProject> available = new ArrayList<IComponentsProject>();
		for (IComponentsProject project : getProjects()) {
			// An installed project has no workspace project and is therefore kept for every web
			// project.
			if (referencedProjects == null || project.getWorkspaceProject() == null
					|| referencedProjects.contains(project.getWorkspaceProject())) {
				available.add(project);
			}
		}
		return available;
	}

	/** The rules of every project. */
	public List<IValidationRule> getValidationRules() {
		return getValidationRules(getProjects());
	}

	private static List<IValidationRule> getValidationRules(Collection<IComponentsProject> projects) {
		List<IValidationRule> rules = new ArrayList<IValidationRule>();
		for (IComponentsProject project : projects) {
			rules.addAll(project.getValidationRules());
		}
		return rules;
	}

	/** The rules of every project that meet the criteria. */
	public List<IValidationRule> findValidationRules(ValidationSearchCriteria criteria) {
		List<IValidationRule> rules = new ArrayList<IValidationRule>();
		for (IValidationRule rule : getValidationRules()) {
			if (criteria == null || criteria.matches(rule)) {
				rules.add(rule);
			}
		}
		return rules;
	}

	/**
	 * The rule of the given name among the projects available to the referenced projects (null:
	 * all); a workspace project's rule comes before an installed one of the same name.
	 */
	public IValidationRule getValidationRule(String name, Collection<IProject> referencedProjects) {
		IValidationRule found = null;
		for (IComponentsProject project : filterProjects(referencedProjects)) {
			for (IValidationRule rule : project.getValidationRules()) {
				// A match replaces found when nothing was found yet or when it comes from a
				// workspace project. With installed A before workspace B, B wins; with workspace B
				// before installed A, B stays. Among several workspace matches the last wins, and
				// among installed ones the first.
				if (rule.getName().equals(name) && (found == null || project.getWorkspaceProject() != null)) {
					found = rule;
				}
			}
		}
		return found;
	}

	/**
	 * A marker on the rule's descriptor (on the workspace root for an installed rule) that tells an
	 * editor of the descriptor which rule to show.
	 */
	public IMarker newGotoMarker(IValidationRule validationRule) throws CoreException {
		IResource resource = validationRule.getWorkspaceFolder() != null
				? validationRule.getWorkspaceFolder().getFile(ComponentsProject.VALIDATION_RULE_FILE)
				: ResourcesPlugin.getWorkspace().getRoot();
		IMarker marker = resource.createMarker(IMarker.MARKER);
		// Transient, so the marker is not saved with the workspace.
		marker.setAttribute(IMarker.TRANSIENT, true);
		marker.setAttribute(IMarker.LINE_NUMBER, 1);
		marker.setAttribute(VALIDATION_RULE_MARKER_ATTRIBUTE, validationRule.getName());
		return marker;
	}

	/** The libraries (Bundle-ClassPath of its manifest) that the project's rules run with. */
	public static List<File> getClassPathFiles(IComponentsProject project) {
		// Without the units plug-in, or with no unit project of this name, there is nothing to
		// resolve and the list is empty.
		IUnitProject unitProject = UnitsPlugin.getDefault() != null
				? UnitsPlugin.getUnitModel().getUnitProject(project.getName(), null) : null;
		return unitProject != null ? UnitHelper.getClassPathFiles(unitProject) : Collections.<File> emptyList();
	}

	/**
	 * One components project per unit project, keeping those already read (and their rules).
	 */
	private Map<String, ComponentsProject> readProjects(Map<String, ComponentsProject> previous) {
		Map<String, ComponentsProject> read = new LinkedHashMap<String, ComponentsProject>();
		if (UnitsPlugin.getDefault() == null) {
			// without the units plug-in (no platform) there are no unit projects
			return read;
		}
		for (IUnitProject unitProject : UnitsPlugin.getUnitModel().getUnitProjects(null)) {
			String name = unitProject.getInternalName();
			IProject workspaceProject = null;
			// A workspace project is found only when the unit project can adapt to a resource;
			// otherwise the project is handled like an installed one.
			if (unitProject.isWorkspaceProject() && unitProject instanceof IAdaptable) {
				workspaceProject = (IProject) ((IAdaptable) unitProject).getAdapter(IResource.class);
			}
			ComponentsProject project = previous != null ? previous.get(name) : null;
			// An existing instance is reused only if its workspace project is the same object; a
			// project that moved between workspace and installed gets a new instance, which
			// unitModelChanged reports as removed and added.
			if (project == null || project.getWorkspaceProject() != workspaceProject) {
				project = new ComponentsProject(name, new File(unitProject.getAbsolutePath()), workspaceProject);
			}
			read.put(name, project);
		}
		return read;
	}

	/** Unit projects added or removed add or remove their components projects. */
	public void unitModelChanged(UnitModelChangedEvent event) {
		boolean projectsChanged = false;
		for (UnitModelElementDelta delta : event.getDeltas()) {
			// Only deltas whose element is a unit project matter; deltas of any other element are
			// ignored.
			projectsChanged |= delta.getElement() instanceof IUnitProject;
		}
		if (!projectsChanged) {
			return;
		}
		List<ComponentsDelta> deltas = new ArrayList<ComponentsDelta>();
		synchronized (this) {
			// Before the first getProjects there is no old map to compare with, so the change is
			// skipped; the next getProjects reads the current state.
			if (projects == null) {
				return;
			}
			Map<String, ComponentsProject> previous = projects;
			projects = readProjects(previous);
			for (ComponentsProject project : projects.values()) {
				// The comparison is by identity: a name missing from the old map, or mapped there
				// to another instance, gives PROJECT_ADDED. The second loop gives PROJECT_REMOVED
				// the same way, so a replaced project yields both.
				if (previous.get(project.getName()) != project) {
					deltas.add(new ComponentsDelta(ComponentsDelta.Type.PROJECT_ADDED, project, null, null));
				}
			}
			for (ComponentsProject project : previous.values()) {
				if (projects.get(project.getName()) != project) {
					deltas.add(new ComponentsDelta(ComponentsDelta.Type.PROJECT_REMOVED, project, null, null));
				}
			}
		}
		// Listeners run only after the lock has been released.
		fire(deltas);
	}

	/**
	 * Files added, changed or removed under ValidationRules of a workspace components project; a
	 * rule's descriptor among them also adds, changes or removes the rule, whose project reads
	 * its rules again.
	 */
	public void resourceChanged(IResourceChangeEvent event) {
		final List<ComponentsDelta> deltas = new ArrayList<ComponentsDelta>();
		// A snapshot of the workspace projects taken under the lock, so the visitor below runs
		// without holding it.
		final Map<IProject, ComponentsProject> byProject = new LinkedHashMap<IProject, ComponentsProject>();
		synchronized (this) {
			if (projects == null || event.getDelta() == null) {
				return;
			}
			for (ComponentsProject project : projects.values()) {
				if (project.getWorkspaceProject() != null) {
					byProject.put(project.getWorkspaceProject(), project);
				}
			}
		}
		try {
			event.getDelta().accept(new IResourceDeltaVisitor() {
				public boolean visit(IResourceDelta delta) {
					IResource resource = delta.getResource();
					if (resource.getType() == IResource.PROJECT) {
						// Only projects that back a components project are entered; the root and
						// all folders are entered so that the files below them are reached.
						return byProject.containsKey(resource);
					}
					if (resource.getType() != IResource.FILE) {
						return true;
					}
					IPath path = resource.getProjectRelativePath();
					// A file must lie inside a subfolder of ValidationRules, as in
					// ValidationRules/MyRule/ValidationRule.xml with three segments; a file
					// directly in ValidationRules has two segments and is ignored.
					if (path.segmentCount() < 3 || !ComponentsProject.VALIDATION_RULES_FOLDER.equals(path.segment(0))) {
						return false;
					}
					// Never null here, since only projects in byProject are entered.
					ComponentsProject project = byProject.get(resource.getProject());
					int kind = delta.getKind();
					// A change without new content, such as a marker change, produces no delta.
					if (kind == IResourceDelta.CHANGED && (delta.getFlags() & IResourceDelta.CONTENT) == 0) {
						return false;
					}
					deltas.add(new ComponentsDelta(kind == IResourceDelta.ADDED ? ComponentsDelta.Type.FILE_ADDED
							: kind == IResourceDelta.REMOVED ? ComponentsDelta.Type.FILE_REMOVED
									: ComponentsDelta.Type.FILE_CHANGED, project, null, (IFile) resource));
					// Only a descriptor directly in a rule folder touches the rules, and the
					// rule's name is that folder's name; any other file yields only the file
					// delta.
					if (path.segmentCount() == 3 && ComponentsProject.VALIDATION_RULE_FILE.equals(path.segment(2))) {
						String ruleName = path.segment(1);
						// The rule is looked up before and after the reload. Absent then present
						// gives VALIDATION_RULE_ADDED, and present then absent gives REMOVED.
						// Present afterwards gives CHANGED even if nothing differs, and absent
						// both times gives nothing.
						IValidationRule old = project.getValidationRule(ruleName);
						project.reload();
						IValidationRule rule = project.getValidationRule(ruleName);
						if (old == null && rule != null) {
							deltas.add(new ComponentsDelta(ComponentsDelta.Type.VALIDATION_RULE_ADDED, project, rule, null));
						} else if (old != null && rule == null) {
							deltas.add(new ComponentsDelta(ComponentsDelta.Type.VALIDATION_RULE_REMOVED, project, old, null));
						} else if (rule != null) {
							deltas.add(new ComponentsDelta(ComponentsDelta.Type.VALIDATION_RULE_CHANGED, project, rule, null));
						}
					}
					return false;
				}
			});
		} catch (CoreException e) {
			// the visitor throws nothing
		}
		// File and rule deltas of one workspace change go out as one event, in visit order.
		fire(deltas);
	}

	private void fire(List<ComponentsDelta> deltas) {
		// No deltas means no event, so listeners are not called for unrelated changes.
		if (deltas.isEmpty()) {
			return;
		}
		ComponentsModelChangedEvent event = new ComponentsModelChangedEvent(deltas);
		for (IComponentsModelChangedListener listener : listeners) {
			listener.componentsModelChanged(event);
		}
	}

	public String toString() {
		return "Components";
	}
}
