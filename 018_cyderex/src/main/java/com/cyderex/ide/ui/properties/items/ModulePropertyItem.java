/*
 * Lets the user pick a module as the value of an id-reference attribute, through a tree dialog.
 * getModuleFilter decides which module kinds are allowed from where the edited element sits, as
 * tag names plus matching XPath expressions. getAvailableModules walks every module view of the
 * project through the recursive fillAvailableModulesMap, mapping each container to its qualifying
 * children and leaving out the module that encloses the element. editLinkActivated shows that map
 * through an anonymous content provider, preselects the current module's path, and writes the
 * chosen module's id back through the property section.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IGenericModule;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.GoToModuleAction;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class ModulePropertyItem extends WebMLIdRefPropertyItem {

	/**
	 * Only the attribute, label and external editor count vary; the dialog prompt, the jump
	 * tooltip and the generic module icon are fixed here.
	 */
	public ModulePropertyItem(final String attrName, 
			final String labelText, int externalEditorsCount) {
		super(	attrName,
				labelText,
				"Choose a Module:", 
				-1,
				externalEditorsCount,
				"Jump to Module",
				WebMLImages.get(WebMLImages.Key.GENERIC_MODULE),
				null);
	}
	
	/**
	 * Returns true only when the container holds a matching module, or a package that in turn
	 * holds one, and only then puts the container in the map, so the tree never shows empty
	 * packages. For example, view V holding package P with OperationModule M yields map {P:{M},
	 * V:{P}}, modules {M}, and true.
	 */
	private static final boolean fillAvailableModulesMap(
			Map<IMFElement, Set<IMFElement>> map, 
			IMFElement moduleContainer, 
			IMFElement ownerParentModule, 
			String[] moduleXPaths, 
			Set<IGenericModule> modules) {
		Set<IMFElement> set = new HashSet<IMFElement>();
		boolean added = false;
		// The set joins the matches of all expressions, so an element matched twice appears once.
		for (String moduleXPath : moduleXPaths) {
			set.addAll(moduleContainer.selectElements(moduleXPath));
		}
		// Dropping the enclosing module keeps the element from referencing the module it lives in.
		if (ownerParentModule != null) {
			set.remove(ownerParentModule);
		}
		// Nested packages are recursed into first and kept as children only if the recursion found
		// something under them.
		for (IMFElement modulePackage : moduleContainer.selectElements("ModulePackage")) {
			boolean moduleAdded = fillAvailableModulesMap(map, modulePackage, ownerParentModule, moduleXPaths, modules);
			if (moduleAdded) {
				set.add(modulePackage);
			}
		}
		if (!set.isEmpty()) {
			// Packages are skipped here, so modules collects only selectable modules from every
			// level.
			for (IMFElement e: set) {
				if (e instanceof IGenericModule) {
					modules.add((IGenericModule) e);
				}
			}
			map.put(moduleContainer, set);
			added = true;
		}
		return added;
	}
	
	/**
	 * Returns (allowed tags, XPaths to select them); both are null when elem is null or its parent
	 * is neither operation units nor content units, and getAvailableModules then returns null.
	 * Hybrid modules are told apart by their contentPage attribute: empty ones are offered under
	 * operation units in a site view, area or hybrid module, non-empty ones under content units.
	 */
	private static final Pair<String[], String[]> getModuleFilter(IWebMLElement elem) { 
		String[] moduleTags = null;
		String[] moduleXPaths = null;
		if (elem != null) {
			IMFElement parent = elem.getParentElement();
			if (parent instanceof IOperationUnits) {
				IMFElement container = parent.getParentElement();
				if (container instanceof ISiteView || container instanceof IArea || container instanceof IHybridModule) {
					moduleTags = new String[] {"OperationModule", "HybridModule"};
					moduleXPaths = new String[] {"OperationModule", "HybridModule[string(@contentPage) = '']"};
				} else {
					// One array serves for both, since a bare tag name is also a valid XPath.
					moduleTags = moduleXPaths = new String[] {"OperationModule"};
				}
			} else if (parent instanceof IContentUnits) {
				moduleTags = new String[] {"ContentModule", "OperationModule", "HybridModule"};
				moduleXPaths = new String[] {"ContentModule", "OperationModule", "HybridModule[string(@contentPage) != '']"};
			}
		}
		return new Pair<String[], String[]>(moduleTags, moduleXPaths);
	}
	
	/**
	 * Result holder; availableModules is also the dialog's input and acts as the hidden tree root.
	 */
	public static final class AvailableModules {
		public Pair<String[], String[]> moduleFilter;
        public Map<IMFElement, Set<IMFElement>> availableModules; 
        public List<IModuleView> moduleViews;
        public Set<IGenericModule> modules;
	}
	
	/**
	 * Returns null when elem is null or no module kind is allowed for it.
	 */
	public static final AvailableModules getAvailableModules(IWebMLElement elem) {
		if (elem == null) {
			return null;
		}
		final Pair<String[], String[]> moduleFilter = getModuleFilter(elem);
		if (moduleFilter.first != null && moduleFilter.first.length > 0) {
			Set<IGenericModule> modules = new HashSet<IGenericModule>();
			List<IModuleView> moduleViews = new ArrayList<IModuleView>();
	        final Map<IMFElement, Set<IMFElement>> availableModules = new HashMap<IMFElement, Set<IMFElement>>();
	        // The nearest enclosing content, operation or hybrid module is passed down so every
	        // level excludes it.
	        IMFElement ownerParentModule = elem.selectSingleElement("ancestor::*[self::ContentModule or self::OperationModule or self::HybridModule]");
	        // Only views that end up holding something are listed, in the project's own order.
	        for (IModuleView moduleView : elem.getWebProject().getModuleViewList()) {
	        	boolean added = fillAvailableModulesMap(availableModules, moduleView, ownerParentModule, moduleFilter.second, modules);
	        	if (added) {
	        		moduleViews.add(moduleView);
	        	}
	        }
	        AvailableModules availableModulesData = new AvailableModules();
	        availableModulesData.moduleFilter = moduleFilter;
	        availableModulesData.availableModules = availableModules;
	        availableModulesData.moduleViews = moduleViews;
	        availableModulesData.modules = modules;
	        return availableModulesData;
		} else {
			return null;
		}
	}
	
	@Override
	protected void editLinkActivated(ImageHyperlink editLink, final MFPropertySection propSection) {
		IWebMLElement elem = (IWebMLElement) propSection.getSingleModel();
		if (elem == null) {
			return;
		}
				
		final AvailableModules availableModulesData = getAvailableModules(elem);
        
        if (availableModulesData == null) {
        	return;
        }
		
		IGenericModule currentModule = null;
		// Read before the dialog opens so the chosen id can be compared with it afterwards.
		String oldIdRef = elem.valueOf('@' + getAttributeName());
		// A blank reference, or one that resolves to something other than a module, leaves no
		// current module to preselect.
		IMFElement temp = (StringUtils.isBlank(oldIdRef) ? null : elem.getElementById(oldIdRef));
		if (temp instanceof IGenericModule) {
			currentModule = (IGenericModule) temp;
		}
        // The map object is the root, whose children are the module views; any other element is
        // looked up in the map, and modules, which have no entry, become leaves.
        ITreeContentProvider contentProvider = new ITreeContentProvider() {

        	@Override
            public Object[] getChildren(Object parentElement) {
            	if (parentElement == availableModulesData.availableModules) {
            		return availableModulesData.moduleViews.toArray();
            	}
                Set<IMFElement> set = availableModulesData.availableModules.get(parentElement);
                if (set == null)
                    return null;
                else
                    return new ArrayList<IMFElement>(set).toArray(
                            new IMFElement[0]);
            }

        	@Override
            public Object getParent(Object element) {
            	// Module views report the map root as parent so the tree can walk back up to the
            	// input.
            	if (element instanceof IModuleView) {
            		return availableModulesData.availableModules;
            	} else if (element instanceof IMFElement) {
            		return ((IMFElement) element).getParentElement();	
            	}
                return null;
            }

        	@Override
            public boolean hasChildren(Object element) {
                Object[] children = getChildren(element);
                if (children == null || children.length <= 0)
                    return false;
                else
                    return true;
            }

        	@Override
            public Object[] getElements(Object inputElement) {
                return getChildren(inputElement);
            }

        	@Override
        	public void dispose() {
        		// do nothing
        	}
        	
        	@Override
            public void inputChanged(Viewer viewer, Object oldInput,
                    Object newInput) {
            	// do nothing
            }
            };
              // Built from the module upwards with inserts at index 0, so the path runs outer to
              // inner and stops below the view: view V > package P > module M gives [P, M].
              List<IMFElement> initialSelectionPath = new ArrayList<IMFElement>();
              if (currentModule != null) {
      			IMFElement currentModuleView = currentModule.selectSingleElement("ancestor::*[self::ModuleView]");
      			Assert.isNotNull(currentModuleView, "ModuleView not found");
      			IMFElement element = currentModule;
      			do {
      				Assert.isTrue(element == currentModule || (element instanceof IModulePackage || element instanceof IModuleView));
      				initialSelectionPath.add(0, element);
      				element = element.getParentElement();
      			} while (element != currentModuleView);
          	}   
          	NavigateTreeSelectionDialog selDialog = new NavigateTreeSelectionDialog(
          			editLink.getShell(),
          			getTitleDialog(),
          			getDescriptionDialog(),
          			WebMLElementLabelProvider.INSTANCE,
          			contentProvider,
          			availableModulesData.availableModules,
          			initialSelectionPath);
          	// Built from the runtime class, e.g. "com.cyderex.ide.ui.ModulePropertyItemDialog".
          	selDialog.setHelpContextId("com.cyderex.ide.ui." + 
          			this.getClass().getSimpleName() + "Dialog");
          	selDialog.setWidthChars(50);
          	selDialog.setComparator(
          			WebMLTreeChildrenComparator.INSTANCE);
          	selDialog.setAutoExpandLevel(true);
          	// Only a single selected element whose tag is an allowed module kind can be confirmed,
          	// so packages and views cannot be chosen.
          	selDialog.setSelectionValidation(
          			new Predicate() {
          				@Override
          				public boolean evaluate(Object object) {
          				if (object instanceof IStructuredSelection) {
          					IStructuredSelection sSel = (IStructuredSelection) object;
          					if (sSel != null && sSel.size() == 1
          							&& sSel.getFirstElement() instanceof IWebMLElement) {
          						String tag = ((IWebMLElement) sSel.getFirstElement()).getQName().getQualifiedName();
          						return ArrayUtils.contains(availableModulesData.moduleFilter.first, tag);
          					}
          				}
          				return false;
          				}
          			});

        if (selDialog.open() == Dialog.OK) {
			Object[] res = selDialog.getResult();
			if (res != null && res.length > 0 && res[0] instanceof IWebMLElement) {
				String tag = ((IWebMLElement) res[0]).getQName().getQualifiedName();
				// The result is checked against the allowed tags again before its id is used.
				if (ArrayUtils.contains(availableModulesData.moduleFilter.first, tag)) {
					String newIdRef = ((IWebMLElement) res[0]).valueOf("@id");
					// Choosing the module already referenced records no change.
					if (!oldIdRef.equals(newIdRef)) {
						propSection.valueChanged(getAttributeName(), newIdRef, "Change " + getLabelText());
					}
				}
			}
        }
	}
	
	/**
	 * The jump link opens the referenced module through GoToModuleAction.
	 */
	@Override
	protected Class<? extends GoToMFElementAction> getActionClass() {
		return GoToModuleAction.class;
	}

}
