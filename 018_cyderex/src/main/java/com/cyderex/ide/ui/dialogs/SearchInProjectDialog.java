/*
 * Shows a dialog whose five tabs each pick a different kind of search target: a text pattern over
 * the model, unit types, validation rules, styles, or referenced files. Each search is run as an
 * Eclipse search query against the workspace project that holds the web project. Double-clicking
 * in a tree tab runs a query for that pick at once and closes the dialog. OK instead goes through
 * computeResult, which switches on the selected tab index. The explicit indexes given when the
 * tabs are built must match those switch cases. The files tab fills filesMap, which its
 * double-click handler and computeResult both read later.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.commons.eclipse.ui.viewers.AbstractTreeContentProvider;
import com.cyderex.commons.eclipse.ui.viewers.BasicLabelProvider;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.IComponentsProject;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.ui.graphics.ValidationImage;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.ui.viewers.ElementLayoutGroupNode;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.search.FilesSearchQuery;
import com.cyderex.ide.ui.search.SearchPatternData;
import com.cyderex.ide.ui.search.SearchQuery;
import com.cyderex.ide.ui.search.StyleSearchQuery;
import com.cyderex.ide.ui.search.UnitSearchQuery;
import com.cyderex.ide.ui.search.ValidationRuleSearchQuery;
import com.cyderex.ide.ui.search.CydeRexSearchComposite;
import com.cyderex.ide.ui.viewers.SearchStylesContentProvider;
import com.cyderex.ide.ui.viewers.SearchStylesLabelProvider;
import com.cyderex.ide.ui.viewers.SearchUnitsContentProvider;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitModel;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitPropertyHolder;
import com.cyderex.ide.units.core.IUnitType;
import com.cyderex.ide.units.ui.viewers.UnitsLabelProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Dialog class for search in project components.
 * 
 */
@SuppressWarnings("restriction")
public class SearchInProjectDialog extends SelectionStatusDialog {

  private IWebProject project;

  private TreeViewer unitsViewer;
  private TreeViewer validationRulesViewer;
  private TreeViewer stylesViewer;
  private TreeViewer filesViewer;
  /**
   * Maps each referenced file path, as written in an element attribute, to the model elements that
   * reference it. It is filled once when the files tab is built and is only read after that.
   */
  private Map<String, Set<IMFElement>> filesMap;
  private TabFolder tabFolder;

  /**
   * A one-element array holding the workspace project of the web project's file. Every query
   * receives element 0, and the search page returns the whole array as its scope.
   */
  private IProject[] projectScope;
  /**
   * Attached to the SearchPatternData in computeResult, so a text search on the Model tab knows
   * the element that was selected.
   */
  private IWebMLElement selection;
  
  /**
   * Builds the Model tab's content and supplies its pattern data, its selected tab and the storing
   * of settings.
   */
  private CydeRexSearchComposite wrSearchComposite;

  /**
   * Create the dialog.
   * @param parent the parent shell.
   */
  public SearchInProjectDialog(IWebProject project, 
      IWebMLElement selection, Shell parent) {
    super(parent);
    setTitle("Search in Project");

     setShellStyle(getShellStyle()|SWT.RESIZE);

    this.project = project;
    this.selection = selection;

    // Must be assigned before the search page below is created, because that page's getSearchScope
    // returns this array.
    projectScope = new IProject[] { 
        MFPlugin.getDefault().getFile(project).getProject() };
    
    // getSelectedTab reads tabFolder, which stays null until createSelectionComponent runs. The
    // composite must not call it before the dialog area exists.
    CydeRexSearchComposite.ICydeRexSearchPage wrSearchPage = new CydeRexSearchComposite.ICydeRexSearchPage() {
      public ISearchPageContainer getContainer() {
        return null;
      }
      
      public IProject[] getSearchScope() {
        return projectScope;
      }
      
      public int getSelectedTab() {
        return tabFolder.getSelectionIndex();
      }
    };
    wrSearchComposite = new CydeRexSearchComposite(
        SearchInProjectDialog.class.getName(), wrSearchPage, true);

  }

  @Override
  protected IDialogSettings getDialogBoundsSettings() {
    WRUIPlugin plugin = WRUIPlugin.getDefault();
    // Bounds are keyed by the class's simple name, for example
    // "DialogBounds_SearchInProjectDialog". Size and position then persist between openings of
    // this dialog.
    return plugin.retrieveDialogSettings(
        "DialogBounds_" + getClass().getSimpleName());
  }

  @Override
  protected Control createDialogArea(Composite parent) {

    Composite area = (Composite) super.createDialogArea(parent);

    Composite selComponent = createSelectionComponent(area);

    // FILL_BOTH lets the tab area grow together with the resizable shell.
    GridData gd = new GridData(GridData.FILL_BOTH);
    selComponent.setLayoutData(gd);

    return area;
  }

  private Composite createSelectionComponent(Composite parent) {
    Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
    GridLayout layout = new GridLayout(1, false);
    composite.setLayout(layout);
    GridData gd = new GridData(GridData.FILL_BOTH);
    gd.grabExcessHorizontalSpace = true;
    // Preferred height of 20 lines of dialog text, so the trees show several rows before they
    // scroll.
    gd.heightHint = convertHeightInCharsToPixels(20);
    composite.setLayoutData(gd);

    tabFolder = new TabFolder(composite, SWT.NONE);
    tabFolder.setLayoutData(gd);
    
    // Each creator inserts its tab at a fixed index from 0 (Model) to 4 (Files). computeResult's
    // switch cases depend on exactly this order.
    createModelSearchTab(tabFolder);
    createUnitSearchTab(tabFolder);
    createValidationRuleSearchTab(tabFolder);
    createStyleSearchTab(tabFolder);
    createFileSearchTab(tabFolder);
    
  		// Opens on whichever tab index the search composite reports rather than always on Model.
  		tabFolder.setSelection(wrSearchComposite.getSelectedTab());
    
    // The help context id is built from the simple class name, giving
    // "com.cyderex.ide.ui.SearchInProjectDialog".
    PlatformUI
        .getWorkbench()
        .getHelpSystem()
        .setHelp(composite,
            "com.cyderex.ide.ui." + getClass().getSimpleName()); //$NON-NLS-1$
    return composite;
  }

  private TabItem createModelSearchTab(TabFolder tabFolder) {
    
    TabItem tabItem = new TabItem(tabFolder, SWT.NONE, 0);
    tabItem.setText("Model");
    tabItem.setImage(WebMLImages.get(WebMLImages.Key.WEB_MODEL));

    // The search composite owns this tab's widgets, so its pattern data reflects what the user
    // typed here.
    Composite comp = wrSearchComposite.createComposite(tabFolder);
    tabItem.setControl(comp);
    
    wrSearchComposite.setSearchStringFocus();
    return tabItem;
  }

  private TabItem createUnitSearchTab(TabFolder tabFolder) {
    
    TabItem tabItem = new TabItem(tabFolder, SWT.NONE, 1);
    tabItem.setText("Units");
    tabItem.setImage(UnitsImages.get(UnitsImages.Key.UNITS));
    
    // The viewer's input is the global unit model, and the content provider is handed the web
    // project.
    IUnitModel unitModel = UnitsPlugin.getUnitModel();

    unitsViewer = new TreeViewer(tabFolder, SWT.V_SCROLL | SWT.H_SCROLL
        | SWT.MULTI | SWT.BORDER);
    unitsViewer.setContentProvider(new SearchUnitsContentProvider(project));
    unitsViewer.setLabelProvider(new UnitsLabelProvider());
    unitsViewer.setInput(unitModel);
    
    unitsViewer.addDoubleClickListener(new IDoubleClickListener() {
      @Override
      public void doubleClick(DoubleClickEvent event) {
        if (! (event.getSelection() instanceof IStructuredSelection)) {
          return;
        }
        Object sel = ((IStructuredSelection) 
            event.getSelection()).getFirstElement();
        // A unit type is searched alone, while a unit project expands to all its unit types. Any
        // other element leaves the list empty, yet a query is still launched.
        List<IUnitType> selection = new ArrayList<IUnitType>();
        if (sel instanceof IUnitType) {
          selection.add((IUnitType) sel);
        } else if (sel instanceof IUnitProject) {
          selection.addAll(((IUnitProject) sel).getUnitTypes());
        }

        NewSearchUI.activateSearchResultView();
        ISearchResultViewPart view = NewSearchUI.getSearchResultView();
        UnitSearchQuery query = new UnitSearchQuery(selection, projectScope[0]);
        NewSearchUI.runQueryInBackground(query, view);
        // Closing here skips computeResult, so storeSettings is not called on a double-click.
        close();
      }
    });
    
    tabItem.setControl(unitsViewer.getControl());
    return tabItem;
  }

  private TabItem createValidationRuleSearchTab(TabFolder tabFolder) {
  	TabItem tabItem = new TabItem(tabFolder, SWT.NONE, 2);
    tabItem.setText("Validation Rules");
    tabItem.setImage(ValidationImage.VALIDATION_RULE.get());
    validationRulesViewer = new TreeViewer(tabFolder, SWT.V_SCROLL | SWT.H_SCROLL
        | SWT.MULTI | SWT.BORDER);
    validationRulesViewer.setContentProvider(new ValidationRulesContentProvider(project));
    validationRulesViewer.setLabelProvider(ValidationRulesLabelProvider.INSTANCE);
    // Input is the ComponentsCore singleton, which ValidationRulesContentProvider treats as the
    // root whose children are components projects.
    validationRulesViewer.setInput(ComponentsCore.getDefault());
    
    validationRulesViewer.addDoubleClickListener(new IDoubleClickListener() {
      @Override
      public void doubleClick(DoubleClickEvent event) {
        Object sel = Selections.getFirstElement(event.getSelection());
        List<IValidationRule> validationRules = Lists.newArrayList();
        if (sel instanceof IComponentsProject) {
          Iterables.addAll(validationRules, ((IComponentsProject) sel).getValidationRules());
        } else if (sel instanceof IValidationRule) {
          validationRules.add((IValidationRule) sel);
        }
        // If neither a components project nor a rule was picked, nothing runs and the dialog stays
        // open.
        if (validationRules.isEmpty()) {
          return;
        }
        
        NewSearchUI.activateSearchResultView();
        ISearchResultViewPart view = NewSearchUI.getSearchResultView();
        ValidationRuleSearchQuery query = new ValidationRuleSearchQuery(validationRules, projectScope[0]);
        NewSearchUI.runQueryInBackground(query, view);
        close();
      }
    });
    
    tabItem.setControl(validationRulesViewer.getControl());
    return tabItem;
  }

  private TabItem createStyleSearchTab(TabFolder tabFolder) {
    
    TabItem tabItem = new TabItem(tabFolder, SWT.NONE, 3);
    tabItem.setText("Styles");
    tabItem.setImage(StylesImages.get(StylesImages.Key.STYLE)); 

    stylesViewer = new TreeViewer(tabFolder, SWT.V_SCROLL
        | SWT.H_SCROLL | SWT.MULTI | SWT.BORDER);
    stylesViewer.setContentProvider(new SearchStylesContentProvider(project));
    stylesViewer.setLabelProvider(new SearchStylesLabelProvider(
    		MFPlugin.getDefault().getReferencedProjects(project.getRootElement())));
    stylesViewer.setInput(StylesPlugin.getStyleModel());  
    
    // Nodes that are ElementLayoutGroupNode sort by their own category. Everything else keeps
    // ViewerComparator's default category of 0, and ties are then ordered by label.
    stylesViewer.setComparator(new ViewerComparator() {
      @Override
      public int category(Object element) {
        if (element instanceof ElementLayoutGroupNode) {
          return ((ElementLayoutGroupNode) element).getCategory();
        }
        return super.category(element);
      }
    });
        
    stylesViewer.addDoubleClickListener(new IDoubleClickListener() {
      @Override
      public void doubleClick(DoubleClickEvent event) {
        // Reads the viewer's full selection instead of only the first element. A multi-selection
        // double-click therefore searches every selected node.
        IStructuredSelection viewerSelection = 
            (IStructuredSelection) stylesViewer.getSelection();
        List<IElementLayout> layout = new ArrayList<IElementLayout>();
        List<IStylePage> stylePages = new ArrayList<IStylePage>();
        List<IStyleProject> styleProjects = new ArrayList<IStyleProject>();
        Object[] objs = null;        
        // With no selection it returns without closing, so the user can pick again.
        if (viewerSelection.size() <= 0) {
          return;
        } else {
          objs = viewerSelection.toArray();
        }
        // A style project is recorded as a target itself and is also walked for its layouts and
        // pages, so it contributes to all three lists.
        for (Object node : objs) {
          if (node instanceof IStyleProject) {
            styleProjects.add((IStyleProject) node);
          }
          findElementLayouts(node, layout, stylePages, 
              (ITreeContentProvider) stylesViewer.getContentProvider());
        }

        NewSearchUI.activateSearchResultView();
        ISearchResultViewPart view = NewSearchUI.getSearchResultView();
        StyleSearchQuery query = new StyleSearchQuery(layout, stylePages, styleProjects,
            projectScope[0]);
        NewSearchUI.runQueryInBackground(query, view); 
        close();
      }
    });
    
    tabItem.setControl(stylesViewer.getControl());

    return tabItem;
  }
  
  /**
   * Collects targets depth-first. Element layouts and style pages are leaves and are not descended
   * into, while any other node is expanded through the content provider's getChildren. For
   * example, a group node with two layouts adds both. Because lists are used, selecting both a
   * node and its descendant adds the descendant twice.
   */
  private void findElementLayouts(Object node, List<IElementLayout> layouts, 
      List<IStylePage> stylePages, ITreeContentProvider provider) {
    if (node instanceof IElementLayout) {
      layouts.add((IElementLayout) node);
    } else if (node instanceof IStylePage) {
      stylePages.add((IStylePage) node);
    } else {
      Object[] children = provider.getChildren(node);
      for (Object child : children) {
        findElementLayouts(child, layouts, stylePages, provider);
      }
    }
  }
  
  private TabItem createFileSearchTab(final TabFolder tabFolder) {
    
    TabItem tabItem = new TabItem(tabFolder, SWT.NONE, 4);
    tabItem.setText("Files");
    tabItem.setImage(UnitsImages.get(UnitsImages.Key.FILE_TYPE)); 
    
    IProject[] referencedProjects = MFUIPlugin.getDefault()
        .getReferencedProjects(project.getRootElement());
    
    filesMap = new HashMap<String, Set<IMFElement>>();
    
    // Maps each unit property holder to those of its properties whose type is FILE, gathered
    // across the referenced projects.
    Map<IUnitPropertyHolder, Collection<IUnitProperty>> map = 
    		UnitHelper.getUnitProperyHoldersByPropertyType(IUnitProperty.Type.FILE, 
    				referencedProjects);
    
    for (Map.Entry<IUnitPropertyHolder, Collection<IUnitProperty>> entry : 
      map.entrySet()) {
      IUnitPropertyHolder filePropHolder = entry.getKey();
      // The holder's qualified name is used as an element tag, so every project element of that
      // kind is checked.
      String tag = UnitHelper.getQualifiedName(filePropHolder);

      for (IUnitProperty fileProp : entry.getValue()) {
        // The property's attributeName names the element attribute that holds a file path. A blank
        // name contributes nothing.
        String attrName = fileProp.get("attributeName");
        for (IMFElement element : project.getElementsByQName(tag)) {
          if (!StringUtils.isBlank(attrName)) {
            // Example: with attributeName "template", an element whose template attribute is
            // "pages/a.jsp" is filed under "pages/a.jsp".
            String value = 
                element.valueOf('@' + attrName);
            if (!StringUtils.isBlank(value)) {
              // Get-or-create keyed by path. The HashSet keeps an element only once even when two
              // properties point it at the same file.
              Set<IMFElement> set = filesMap.get(value);
              if (set == null) {
                set = new HashSet<IMFElement>();
                filesMap.put(value, set);
              }
              set.add(element);
            }
          }
        }
      }
    }
    // Script files of ConditionExpression elements are indexed the same way, through their
    // scriptFile attribute.
    for (IMFElement element : project.getElementsByQName("ConditionExpression")) { //$NON-NLS-1$
      String value = element.valueOf("@scriptFile"); //$NON-NLS-1$
      if (!StringUtils.isBlank(value)) {
        Set<IMFElement> set = filesMap.get(value);
        if (set == null) {
          set = new HashSet<IMFElement>();
          filesMap.put(value, set);
        }
        set.add(element);
      }  
    }
    
    // Sorted alphabetically for display. This same list instance is both the viewer input and the
    // object FilesTreeContentProvider recognises as root.
    List<String> files = new ArrayList<String>(filesMap.keySet());
    Collections.sort(files);
    
    filesViewer = new TreeViewer(tabFolder, SWT.V_SCROLL
          | SWT.H_SCROLL | SWT.MULTI | SWT.BORDER);
    // The provider compares its input to its list by identity, so setInput must receive the very
    // list passed here.
    filesViewer.setContentProvider(new FilesTreeContentProvider(files));
    filesViewer.setLabelProvider(new FileLabelProvider());
    filesViewer.setInput(files);
        
    filesViewer.addDoubleClickListener(new IDoubleClickListener() {
      @Override
      public void doubleClick(DoubleClickEvent event) {
        if (! (event.getSelection() instanceof IStructuredSelection)) {
          return;
        }
        Object sel = ((IStructuredSelection) 
            event.getSelection()).getFirstElement();
        // Only file-path strings map to elements, and anything else is ignored.
        if (! (sel instanceof String)) {
          return;
        }
        String file = (String) sel;
        Set<IMFElement> elements = filesMap.get(file);
        if (elements == null || elements.isEmpty()) {
          return;
        }

        NewSearchUI.activateSearchResultView();
        ISearchResultViewPart view = NewSearchUI.getSearchResultView();
        // A double-click searches just the one file with the elements recorded for it.
        FilesSearchQuery query = new FilesSearchQuery(Collections.singleton(file), 
            elements, projectScope[0]);
        NewSearchUI.runQueryInBackground(query, view);
        close();
      }
    });
    
    tabItem.setControl(filesViewer.getControl());

    return tabItem;
  }

  @Override
  protected void computeResult() {
    ISearchQuery query = null;
    SearchPatternData searchPatternData = wrSearchComposite.getSearchPatternData();
    // Set regardless of tab, but only the Model query on tab 0 consumes the pattern data.
    searchPatternData.setSelectedElement(selection);
    switch (tabFolder.getSelectionIndex()) {
    case 0 :
      query = new SearchQuery(searchPatternData);
      break;
      
    case 1 :
      IStructuredSelection viewerSelection = 
          (IStructuredSelection) unitsViewer.getSelection();
      if (viewerSelection.size() <= 0) {
        return;
      }
      List<IUnitType> unitSelection = new ArrayList<IUnitType>();
      for (Object sel : viewerSelection.toArray()) {
        if (sel instanceof IUnitType) {
          unitSelection.add((IUnitType) sel);
        } else if (sel instanceof IUnitProject) {
          unitSelection.addAll(((IUnitProject) sel).getUnitTypes());
        }
      }
      // Unlike the double-click handler, this gathers every selected node, so several unit types
      // or projects can be searched at once.
      query = new UnitSearchQuery(unitSelection, projectScope[0]);
      break;
      
    case 2 :
      IStructuredSelection validationRulesSelection = Selections.toStructuredSelection(validationRulesViewer.getSelection());
      if (validationRulesSelection.size() <= 0) {
        return;
      }
      List<IValidationRule> validationRules = Lists.newArrayList();
	    for (Object sel : validationRulesSelection.toArray()) {
	       if (sel instanceof IComponentsProject) {
	         Iterables.addAll(validationRules, ((IComponentsProject) sel).getValidationRules());
	       } else if (sel instanceof IValidationRule) {
	         validationRules.add((IValidationRule) sel);
	       }
	    }
      query = new ValidationRuleSearchQuery(validationRules, projectScope[0]);
      break;
      
    case 3 :
      IStructuredSelection viewerStyleSelection = 
          (IStructuredSelection) stylesViewer.getSelection();
      if (viewerStyleSelection.size() <= 0) {
        return;
      }
      List<IElementLayout> layouts = new ArrayList<IElementLayout>();
      List<IStylePage> stylePages = new ArrayList<IStylePage>();
      List<IStyleProject> styleProject = new ArrayList<IStyleProject>();
      // Same traversal as the style double-click handler, so both entry points search identical
      // targets.
      for (Object node : viewerStyleSelection.toArray()) {
        if (node instanceof IStyleProject) {
          styleProject.add((IStyleProject) node);
        }
        findElementLayouts(node, layouts, stylePages, 
            (ITreeContentProvider) stylesViewer.getContentProvider());
      }
      query = new StyleSearchQuery(layouts, stylePages, styleProject, projectScope[0]);
      break;
      
    case 4 :
      IStructuredSelection viewerFileSelection = 
          (IStructuredSelection) filesViewer.getSelection();
      if (viewerFileSelection.size() <= 0) {
        return;
      }
      // Sets merge multiple selected files, so an element referencing two selected files appears
      // once.
      Set<String> files = new HashSet<String>();
      Set<IMFElement> set = new HashSet<IMFElement>();
      for (Object sel : viewerFileSelection.toArray()) {
        if (! (sel instanceof String)) {
          continue;
        }
        String file = (String) sel;
        Set<IMFElement> elements = filesMap.get(file);
        if (elements != null) {
          set.addAll(elements);
          files.add(file);
        }
      }
      query = new FilesSearchQuery(files, set, projectScope[0]);
      break;
      
    // An unknown index leaves query null, and the check below then returns.
    default :;
    }
    if (query == null) {
      return;
    }

    NewSearchUI.activateSearchResultView();
    ISearchResultViewPart view = NewSearchUI.getSearchResultView();
    NewSearchUI.runQueryInBackground(query, view);
    // Settings are stored only after a query has actually been launched.
    wrSearchComposite.storeSettings();
  }

  @Override
  protected void okPressed() {
    // The dialog closes whether or not computeResult launched a query.
    computeResult();
    close();
  }

	/**
	 * Serves a two-level tree. The ComponentsCore root yields components projects, and each
	 * project yields its rules. Only rules the web project references are shown, and both sets are
	 * computed once at construction.
	 */
	private static final class ValidationRulesContentProvider extends
			AbstractTreeContentProvider {
		private Set<IComponentsProject> componentProjects;
		private Set<IValidationRule> projectValidationRules;

		public ValidationRulesContentProvider(IWebProject project) {
			projectValidationRules = Sets.newHashSet(VRuleHelper.getReferencedValidationRules(project));
			componentProjects = Sets.newHashSet();
			for (IValidationRule validationRule : projectValidationRules) {
				// Projects are derived from the referenced rules, so a components project with no
				// referenced rule never appears.
				componentProjects.add(validationRule.getProject());
			}
		}

		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof ComponentsCore) {
				return Iterables.toArray(componentProjects, Object.class);
			} else if (parentElement instanceof IComponentsProject) {
				Set<IValidationRule> compValidationRules = Sets
						.newHashSet(((IComponentsProject) parentElement)
								.getValidationRules());
				// Intersects the project's rules with the referenced ones. For example, a project
				// with rules A, B and C where only B is referenced shows just B.
				compValidationRules.retainAll(projectValidationRules);
				return Iterables.toArray(compValidationRules, Object.class);
			}
			return new Object[0];
		}

		public Object getParent(Object element) {
			return null;
		}

	}

	/**
	 * Uses the components label and image, but adds a suffix to a rule's label when another rule
	 * in the same project has the same text.
	 */
	private static final class ValidationRulesLabelProvider extends
			BasicLabelProvider {
		private static final ILabelProvider INSTANCE = new ValidationRulesLabelProvider();

		@Override
		public String getText(Object element) {
			if (element instanceof IValidationRule) {
				IValidationRule validationRule = (IValidationRule) element;
				// Example: two rules in one project both labelled "Mandatory" become "Mandatory -
				// on field" for the single-field type and "Mandatory - on unit" for the other.
				if (hasSiblingWithSameLabel(validationRule)) {
					boolean isForSingleField = IValidationRule.Type.Value.SINGLE_FIELD
							.get().equals(validationRule.getType());
					return ComponentsViewers.LABEL_PROVIDER.getText(element)
							+ " - on "
							+ (isForSingleField ? "field" : "unit");
				}
			}
			return ComponentsViewers.LABEL_PROVIDER.getText(element);
		}

		/**
		 * Scans every other rule of the same project, skipping itself by identity, and recomputes
		 * labels each time. The cost per rule therefore grows with the project's rule count.
		 */
		private boolean hasSiblingWithSameLabel(
				IValidationRule validationRule) {
			for (IValidationRule other : validationRule.getProject()
					.getValidationRules()) {
				if (validationRule != other) {
					String label1 = ComponentsViewers.LABEL_PROVIDER
							.getText(validationRule);
					String label2 = ComponentsViewers.LABEL_PROVIDER
							.getText(other);
					if (label1.equals(label2)) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public Image getImage(Object element) {
			return ComponentsViewers.LABEL_PROVIDER.getImage(element);
		}
	}

	/**
	 * A flat tree: the input list is the only parent, and its path strings are leaves.
	 */
	private static final class FilesTreeContentProvider 
	  implements ITreeContentProvider {
	  
	  private final List<String> files;
	  
	  public FilesTreeContentProvider(List<String> files) {
	    this.files = files;
	  }

	  @Override
	  public Object[] getChildren(Object parentElement) {
	    // Root is matched by identity against the stored list. Any other element, including a path
	    // string, yields null children.
	    if (parentElement == files) {
	      return files.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	    }
	    return null;
	  }
	  
	  @Override
	  public Object getParent(Object element) {
	    // Every element reports the list as its parent, since the tree has only one level below
	    // the root.
	    return files;
	  }

	  @Override
	  public boolean hasChildren(Object element) {
	    // An empty list reports no children, so the viewer shows nothing.
	    if (element == files && !files.isEmpty()) {
	      return true;
	    }
	    return false;
	  }

	  @Override
	  public Object[] getElements(Object inputElement) {
	    return getChildren(inputElement);
	  }

	  @Override
	  public void dispose() {}

	  @Override
	  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
	}

	/**
	 * A non-static inner class because it reads the dialog's project. The text comes from
	 * LabelProvider's default toString of the path.
	 */
	private final class FileLabelProvider extends LabelProvider {
	  private ILabelProvider workbenchLabelProvider =
	    new WorkbenchLabelProvider();

	  @Override
	  public Image getImage(Object element) {
	    // Each path is resolved under WebContent of the workspace project, so "img/logo.png"
	    // becomes WebContent/img/logo.png. An accessible file gets the workbench's icon, and
	    // otherwise the generic file-type image is used.
	    IProject wsProject = 
	        MFPlugin.getDefault().getFile(project).getProject();
	    IFile file = wsProject.getFile(new Path(
	        "WebContent/" + element.toString()));
	    if (file.isAccessible()) {
	      return workbenchLabelProvider.getImage(file);
	    } 
	    return UnitsImages.get(UnitsImages.Key.FILE_TYPE);
	  }  
	}

}
