/*
 * Runs an Eclipse import wizard that copies chosen model elements from one workspace project into
 * another. Every page shares one ImportProjectFragmentsWizardResult: the project pages set source,
 * target and id prefix, the container page sets the destination id, the elements page sets what to
 * import, the next two pages record destinations for missing modules and choices of missing
 * providers, and the preview page reads it all back. Listeners hooked in setContainer call each
 * page's updateActivating before it shows and updateActivated after it shows. Page navigation
 * skips pages whose computeIsUseless returns true, and performFinish hands the gathered context to
 * ImportProjectFragmentsHelper.importFragments before disposing the shared data.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.dialogs.SimpleTreeTableViewer;
import com.cyderex.commons.mf.ui.wizards.MFWizard;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IGenericModule;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * The wizard owns the seven pages and the single result object they share, and drives them through
 * the page-change listeners registered in setContainer; the nested page classes hold all user
 * interaction.
 */
public class ImportProjectFragmentsWizard extends MFWizard implements IImportWizard {
	/**
	 * Shared state for all pages, handed to each page constructor; a value written on one page is
	 * what the next page sees when its updateActivating runs.
	 */
	private final ImportProjectFragmentsWizardResult data ;

	/**
	 * Page fields are final and built in the constructor, so addPages, navigation and the
	 * cross-page calls (for example targetIdChanged) can rely on them being non-null.
	 */
	private final SourceProjectWizardPage sourceProjectWizardPage ;
	private final TargetProjectWizardPage targetProjectWizardPage ;
	private final TargetContainerWizardPage targetContainerWizardPage ;
	private final SourceElementsWizardPage sourceElementsWizardPage ;
	private final MissingRequiredModulesWizardPage missingRequiredModulesWizardPage ;
	private final MissingRequiredDatabasesWizardPage missingRequiredDatabasesWizardPage ;
	private final PreviewWizardPage previewWizardPage ;

	/**
	 * Guards setContainer so the page listeners are attached once; a second non-null container
	 * makes setContainer throw.
	 */
	private boolean containerSet ;

	/**
	 * Base for every page: createControl is final and builds a borderless one-column panel that
	 * subclasses fill through fillMainPanel, while updateActivating, updateActivated,
	 * doUpdatePageComplete and computeIsUseless are the hooks the wizard calls around page
	 * switches and navigation.
	 */
	public static abstract class AbstractWizardPage extends WizardPage{
		protected final ImportProjectFragmentsWizardResult data ;

		protected AbstractWizardPage(final String name, final String title, final String description, final String helpId, final ImportProjectFragmentsWizardResult data){
			super(name);
			setTitle(title);
			setDescription(description);
			this.data = data ;
			// data must be assigned before updateWizardComplete below, because every
			// doUpdatePageComplete override reads it.
			Assert.isNotNull(this.data);
			// Runs inside the superclass constructor, so the wizard is not yet known and only this
			// page is updated; subclass field initialisers have not run yet, so overrides see
			// default values such as activated being false.
			updateWizardComplete();
		}

		/**
		 * Called before the page is shown, from a non-forked container run; exceptions thrown here
		 * are logged by doHandlePageChanging and the page switch goes on.
		 */
		public void updateActivating() throws MFException, CoreException {
		}

		/**
		 * Called after the page has become the visible page; the default does nothing.
		 */
		public void updateActivated() {
		}

		protected final void logException(final Throwable exception) {
			WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
		}

		/**
		 * Refreshes completeness of every AbstractWizardPage in the wizard, not just this one,
		 * because data changed on one page (say the source project) can change whether another
		 * page is complete; the return value is this page's own state. Before the page belongs to
		 * a wizard the array holds only this page.
		 */
		protected final boolean updateWizardComplete(){
			IWizardPage[] pages = null ;
			if(getWizard() != null){
				final IWizard wizard = getWizard();
				pages = wizard.getPages();
			}else{
				pages = new IWizardPage[]{ this} ;
			}
			for (final IWizardPage page : pages) {
				if(page instanceof AbstractWizardPage){
					final AbstractWizardPage abstractWizardPage = (AbstractWizardPage) page;
					abstractWizardPage.doUpdatePageComplete();
				}
			}
			return isPageComplete();
		}

		/**
		 * Default rule: the page is complete regardless of data.
		 */
		protected void doUpdatePageComplete() {
			setPageComplete(true);
		}

		/**
		 * Completeness is refreshed first because the source-project and source-elements overrides
		 * of computeIsUseless test isPageComplete().
		 */
		private final boolean isUseless(){
			doUpdatePageComplete();
			return computeIsUseless();
		}

		/**
		 * Default: the page stays in the navigation sequence.
		 */
		public boolean computeIsUseless() {
			return false ;
		}

		/**
		 * Used by double-click listeners to advance as if Next had been pressed; getWizard() must
		 * be this wizard type, so the page only works inside ImportProjectFragmentsWizard.
		 */
		protected final void forceNextPressed() {
			((ImportProjectFragmentsWizard)getWizard()).nextPressed();
		}

		@Override
		public final void createControl(final Composite parent) {
			// Dialog units must be initialised before subclasses call convertWidthInCharsToPixels
			// or convertHeightInCharsToPixels in fillMainPanel.
			initializeDialogUnits(parent);
			final Composite mainPanel = new Composite(parent, SWT.NONE);
			mainPanel.setFont(mainPanel.getParent().getFont());
			final GridData mainPanelGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
			mainPanel.setLayoutData(mainPanelGridData);
			final GridLayout mainPanelGridLayout = new GridLayout();
			mainPanelGridLayout.verticalSpacing = 0 ;
			mainPanelGridLayout.horizontalSpacing = 0 ;
			mainPanelGridLayout.marginHeight = 0 ;
			mainPanelGridLayout.marginWidth = 0 ;
			mainPanel.setLayout(mainPanelGridLayout);

			fillMainPanel(mainPanel);

			// Completeness is computed once the controls exist; the messages are then cleared so a
			// freshly built page opens without the error text doUpdatePageComplete may have set.
			updateWizardComplete();
			setErrorMessage(null);
			setMessage(null);
			setControl(mainPanel);
			// The help context id is built from the wizard class name, so every page shares the
			// same help topic.
			PlatformUI.getWorkbench().getHelpSystem().setHelp(mainPanel, "com.cyderex.ide.ui."+ImportProjectFragmentsWizard.class.getSimpleName()) ;
		}

		protected abstract void fillMainPanel(Composite mainPanel);

	}
	/**
	 * Lists the eligible workspace projects in a table; a selection flows through
	 * fireSelectionChanged() into the subclass hook fireSelectionChanged(IProject), after which
	 * completeness of all pages is refreshed.
	 */
	private static abstract class AbstractProjectWizardPage extends AbstractWizardPage {
		private TableViewer projectsViewer ;
		private String label;

		protected AbstractProjectWizardPage(final String name, final String title, final String description, final String label, final String helpId, final ImportProjectFragmentsWizardResult data){
			super(name, title, description, helpId, data) ;
			// Null becomes an empty string so fillMainPanel can test with isBlank and leave out
			// the label row.
			this.label = StringUtils.defaultString(label);
		}

		@Override
		public void updateActivated() {
			doUpdatePageComplete();
		}

		@Override
		protected abstract void doUpdatePageComplete();

		@Override
		public void updateActivating() throws MFException, CoreException {
			// Restores the project already stored in data when the page is revisited, then pushes
			// it through fireSelectionChanged so data and completeness agree with the table.
			final IProject currentProject = getCurrentProject() ;
			if(currentProject != null){
				projectsViewer.setSelection(new StructuredSelection(currentProject), true);
				fireSelectionChanged();
			}
		}

		protected abstract IProject getCurrentProject();

		@Override
		protected void fillMainPanel(final Composite mainPanel) {
			// The label and a 6-pixel spacer row are added only for a non-blank label.
			if(!StringUtils.isBlank(label)){
				final Label projectLabel = new Label(mainPanel, SWT.LEFT) ;
				projectLabel.setFont(mainPanel.getFont());
				projectLabel.setText(label);
				final GridData projectLabelGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
				projectLabel.setLayoutData(projectLabelGridData);

				final GridData spaceLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
				spaceLabelGridData.heightHint = 6 ;
				new Label(mainPanel, SWT.LEFT).setLayoutData(spaceLabelGridData);
			}

			final Table table = new Table(mainPanel, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL ) ;
			projectsViewer = new TableViewer(table);
			final GridData tableGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
			table.setLayoutData(tableGridData);

			projectsViewer.setLabelProvider(new WorkbenchLabelProvider());

			// The project list is computed once when the controls are built and the content
			// provider returns that array whatever input it gets, so projects opened or created
			// later appear only in a new wizard.
			final IProject[] input = computeAllAvailableProjects() ;
			projectsViewer.setContentProvider(new ArrayContentProvider(){
				@Override
				public Object[] getElements(final Object inputElement) {
					return input ;
				}
			});
			projectsViewer.setInput(input);
			projectsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(final SelectionChangedEvent event) {
					fireSelectionChanged();
				}
			});
			// Double-click refreshes completeness first so the Next step sees the updated state,
			// then advances.
			projectsViewer.addDoubleClickListener(new IDoubleClickListener() {
				public void doubleClick(final DoubleClickEvent event) {
					updateWizardComplete();
					forceNextPressed();
				}
			});
		}

		/**
		 * Reads the first selected element as the project, or null when the selection is empty;
		 * any failure is logged and the finally block still refreshes completeness so the buttons
		 * match whatever data now holds.
		 */
		final void fireSelectionChanged() {
			try{
				final StructuredSelection selection = (StructuredSelection) projectsViewer.getSelection();
				IProject selectedProject = null ;
				if(selection != null && !selection.isEmpty()){
					selectedProject = (IProject) selection.getFirstElement();
				}
				fireSelectionChanged(selectedProject);
			}catch (final Throwable exception) {
				WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
			}finally{
				updateWizardComplete();
			}
		}

		/**
		 * Only open projects with the CydeRex nature and a Model.wr at their root are offered.
		 * hasNature() throws for closed or missing projects, which are skipped.
		 */
		private static final IProject[] computeAllAvailableProjects() {
			final List<IProject> projectList = new ArrayList<IProject>();
			// Every project in the workspace root is checked; the project nature id and the
			// Model.wr path are fixed strings, and the file is looked up at the project root.
			for (final IProject prj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				try{
					if(prj.hasNature("com.cyderex.ide.wrprojectnature")){
						final IFile modelFile = prj.getFile("Model.wr");
						if(modelFile != null && modelFile.exists()){
							projectList.add(prj);
						}
					}
				}catch (final CoreException ignore) {
				}
			}
			return projectList.toArray(new IProject[0]);
		}

		/**
		 * Receives null when the table has no selection.
		 */
		protected abstract void fireSelectionChanged(IProject selectedProject);
	}
	/**
	 * Inner, not static, so it can read the enclosing wizard's selectedTargetProject.
	 */
	public final class SourceProjectWizardPage extends AbstractProjectWizardPage {

		protected SourceProjectWizardPage(final ImportProjectFragmentsWizardResult data) {
			super(SourceProjectWizardPage.class.getSimpleName(), "Source Project", "", "Select the source project:", "com.cyderex.ide.ui."+SourceProjectWizardPage.class.getSimpleName(), data) ;
		}
		
		@Override
		public boolean computeIsUseless() {
			// When the wizard was opened with a source project and that project is set, the page
			// is dropped; addPages does not even add it in that case.
			if(isPageComplete() && data.calledByContextualMenu()){
				return true ;
			}
			return false;
		}
		
		@Override
		protected IProject getCurrentProject() {
			return data.getSourceProject() ;
		}

		@Override
		protected void doUpdatePageComplete() {
			// The page is complete exactly when data holds a source project; the message is the
			// same in both cases.
			setErrorMessage(null);
			setPageComplete(true);
			final IProject sourceProject = data.getSourceProject();
			if(sourceProject != null){
				setPageComplete(true);
			}else{
				setPageComplete(false);
			}
			setMessage("Select a project");
		}

		@Override
		protected void fireSelectionChanged(final IProject selectedProject) {
			if(!ObjectUtils.equals(selectedProject, data.getSourceProject())){
				data.setSourceProject(selectedProject);
				// If the workbench selection at init pointed at a resource, its project is set
				// again as target after each source change.
				if(selectedTargetProject != null){
					data.setTargetProject(selectedTargetProject);
				}
			}
		}
	}
	/**
	 * Adds an id prefix field under the project table; the prefix is written to data on every edit
	 * and validated in doUpdatePageComplete.
	 */
	private final class TargetProjectWizardPage extends AbstractProjectWizardPage {
		private Text idPrefixText ;
		/**
		 * Copies the text into data, logs failures and refreshes completeness; it is also called
		 * directly with a null event from the key listener and fireSelectionChanged, so it does
		 * not read the event.
		 */
		private ModifyListener idPrefixTextModifyListener = new ModifyListener() {
			public void modifyText(final ModifyEvent e) {
				try{
					data.setIdPrefix(idPrefixText.getText());
				}catch (final Throwable exception) {
					WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
				}finally{
					updateWizardComplete();
				}
			}
		};

		protected TargetProjectWizardPage(final ImportProjectFragmentsWizardResult data) {
			super(TargetProjectWizardPage.class.getSimpleName(), "Target Project", "", "Select the target project:", "com.cyderex.ide.ui."+TargetProjectWizardPage.class.getSimpleName(), data);
		}

		@Override
		protected IProject getCurrentProject() {
			return data.getTargetProject() ;
		}

		/**
		 * The field is filled from data before the base refresh; SWT setText fires the modify
		 * listener, which writes the same value back.
		 */
		@Override
		public void updateActivated() {
			idPrefixText.setText(StringUtils.defaultString(data.getIdPrefix()));
			super.updateActivated();
		}

		/**
		 * Checks run in order: no source, same source and target, then prefix errors only when a
		 * target exists. Example: source A, target A gives "must be different"; source A, target
		 * B, prefix "my app" gives the space error; source A, no target clears the error and shows
		 * only the prompt.
		 */
		@Override
		protected void doUpdatePageComplete() {
			final IProject sourceProject = data.getSourceProject();
			final IProject targetProject = data.getTargetProject();
			final String idPrefix = data.getIdPrefix();
			final String errorMsgIdPrefixValidation = validateIdPrefix(idPrefix);
			if(sourceProject == null || targetProject == null || sourceProject.equals(targetProject) || errorMsgIdPrefixValidation != null){
				setPageComplete(false);
				if(sourceProject == null){
					setErrorMessage("Select a source project");
				}else if(sourceProject.equals(targetProject)){
					setErrorMessage("Source and target projects must be different.");
				}else if(targetProject != null && errorMsgIdPrefixValidation != null){
					setErrorMessage(errorMsgIdPrefixValidation);
				}else{
					setErrorMessage(null);
					setMessage("Select a project");
				}
			}else{
				setPageComplete(true);
				setErrorMessage(null);
				setMessage("Select a project");
			}
		}

		/**
		 * Returns null when the prefix is valid, otherwise the first failing rule. Example: "  "
		 * is blank, "ab c" hits the space rule before isAlpha, "ab1" fails the letters rule, "abc"
		 * passes.
		 */
		private final String validateIdPrefix(final String idPrefix) {
			if(StringUtils.isBlank(idPrefix)){
				return "Id prefix cannot be blank." ;
			}
			if(idPrefix.indexOf(' ') >= 0){
				return "Id prefix cannot contain space." ;
			}
			if(!StringUtils.isAlpha(idPrefix)){
				return "Id prefix must contain only unicode letters." ;
			}
			return null ;
		}

		@Override
		protected void fillMainPanel(final Composite mainPanel) {
			super.fillMainPanel(mainPanel);

			final GridData spaceLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
			spaceLabelGridData.heightHint = 6 ;
			new Label(mainPanel, SWT.LEFT).setLayoutData(spaceLabelGridData);

			final Composite idPrefixPanel = new Composite(mainPanel, SWT.NONE);
			idPrefixPanel.setFont(idPrefixPanel.getParent().getFont());
			final GridData idPrefixPanelGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
			idPrefixPanel.setLayoutData(idPrefixPanelGridData);
			final GridLayout idPrefixPanelGridLayout = new GridLayout(2, false);
			idPrefixPanelGridLayout.verticalSpacing = 5 ;
			idPrefixPanelGridLayout.horizontalSpacing = 5 ;
			idPrefixPanelGridLayout.marginHeight = 0 ;
			idPrefixPanelGridLayout.marginWidth = 0 ;
			idPrefixPanel.setLayout(idPrefixPanelGridLayout);
			idPrefixText = DialogUtils.createStringField(idPrefixPanel, "Id prefix :");
			idPrefixText.addModifyListener(idPrefixTextModifyListener);
			// Key release calls the modify listener again with a null event, so data and
			// completeness are refreshed after each keystroke as well.
			idPrefixText.addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(final KeyEvent e) {
					idPrefixTextModifyListener.modifyText(null);
				}
			});
		}

		/**
		 * On a real change, setTargetProject returns a candidate prefix that is put in the field;
		 * the listener is then called directly so data and completeness reflect the field text.
		 */
		@Override
		protected void fireSelectionChanged(final IProject selectedProject) {
			if(!ObjectUtils.equals(selectedProject, data.getTargetProject())){
				final String candidateIdPrefix = data.setTargetProject(selectedProject);
				idPrefixText.setText(candidateIdPrefix);
				idPrefixTextModifyListener.modifyText(null);
			}
		}
	}

	/**
	 * Shows the destination tree of TargetNode objects supplied by the import context; the
	 * selected node's fullId and qualifiedName become data's target id and target qualified name.
	 */
	private final class TargetContainerWizardPage extends AbstractWizardPage {
		/**
		 * Root currently shown, compared by identity so the tree is rebuilt only when the context
		 * supplies a new root object.
		 */
		private ImportProjectFragmentsContext.TargetNode targetNodes = null ;
		private final TargetTreeLabelProvider labelProvider = new TargetTreeLabelProvider();
		private final TargetTreeContentProvider contentProvider = new TargetTreeContentProvider();
		private TreeViewer treeViewer;

		protected TargetContainerWizardPage(final ImportProjectFragmentsWizardResult data) {
			super(TargetContainerWizardPage.class.getSimpleName(), "Target Element", "", "com.cyderex.ide.ui."+TargetContainerWizardPage.class.getSimpleName(), data);
		}

		@Override
		public void updateActivating() throws MFException, CoreException {
			final ImportProjectFragmentsContext.TargetNode newTargetNodes = data.getImportProjectFragmentsContext().targetNodes;
			// The root is not a visible row, since the content provider's getElements returns its
			// children; it is set as input and then selected.
			if(targetNodes != newTargetNodes){
				targetNodes = newTargetNodes ;
				Assert.isNotNull(targetNodes);
				treeViewer.setInput(targetNodes);
				treeViewer.setSelection(new StructuredSelection(targetNodes));
			}
		}

		/**
		 * Complete as soon as data holds a non-blank target id.
		 */
		@Override
		protected void doUpdatePageComplete() {
			setPageComplete(!StringUtils.isBlank(data.getTargetId()));
		}

		@Override
		protected void fillMainPanel(final Composite mainPanel) {
			final Label projectLabel = new Label(mainPanel, SWT.LEFT) ;
			projectLabel.setFont(mainPanel.getFont());
			projectLabel.setText("Select the destination element:");
			final GridData projectLabelGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
			projectLabel.setLayoutData(projectLabelGridData);

			final GridData spaceLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
			spaceLabelGridData.heightHint = 6 ;
			new Label(mainPanel, SWT.LEFT).setLayoutData(spaceLabelGridData);

			this.treeViewer = new TreeViewer(mainPanel, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE ) ;
			final Tree tree = treeViewer.getTree();
			final GridData treeGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
			tree.setLayoutData(treeGridData);

			treeViewer.setLabelProvider(labelProvider);
			treeViewer.setContentProvider(contentProvider);
			treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(final SelectionChangedEvent event) {
					fireSelectionChanged();
				}
			});
			treeViewer.addDoubleClickListener(new IDoubleClickListener() {
				public void doubleClick(final DoubleClickEvent event) {
					try {
						updateWizardComplete();
						forceNextPressed();
					}catch (final Throwable exception) {
						WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
					}
				}
			});
		}

		/**
		 * Reads the first selected node, or null for an empty selection, and forwards it; failures
		 * are logged.
		 */
		private void fireSelectionChanged() {
			try{
				final StructuredSelection selection = (StructuredSelection) treeViewer.getSelection();
				ImportProjectFragmentsContext.TargetNode selectedTargetNode = null ;
				if(selection != null && !selection.isEmpty()){
					selectedTargetNode = (ImportProjectFragmentsContext.TargetNode) selection.getFirstElement();
				}
				fireSelectionChanged(selectedTargetNode);
			}catch (final Throwable exception) {
				WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
			}finally{
				// The completeness refresh is queued with asyncExec, so it runs on the UI thread
				// after the current selection event has been handled; its own failures are also
				// logged.
				getShell().getDisplay().asyncExec(new Runnable() {
					public void run() {
						try{
							updateWizardComplete();
						}catch (final Throwable exception) {
							WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
						}
					}
				});
			}
		}

		/**
		 * Acts when the selection is empty or its fullId differs from data's target id. A node
		 * whose fullId is blank clears the target, just like an empty selection; otherwise id and
		 * qualified name are stored together.
		 */
		protected void fireSelectionChanged(final ImportProjectFragmentsContext.TargetNode selectedTargetNode) throws MFException, CoreException {
			if(selectedTargetNode == null || !ObjectUtils.equals(selectedTargetNode.fullId, data.getTargetId())){
				if(selectedTargetNode != null && !StringUtils.isBlank(selectedTargetNode.fullId)){
					data.setTargetId(selectedTargetNode.fullId, selectedTargetNode.qualifiedName);
				}else{
					data.clearTargetId();
				}
				// Lets the wizard react to the new target with the elements page in hand, then
				// re-evaluates only this page's completeness.
				targetIdChanged(sourceElementsWizardPage);
				doUpdatePageComplete();
			}
		}

	}
	/**
	 * Hook called after the destination id changes; this class leaves it empty, and a subclass may
	 * override it to update the source elements page.
	 */
	protected void targetIdChanged(final SourceElementsWizardPage sourceElementsWizardPage) {
	}

	/**
	 * Reads label and image straight from the node; any element that is not a TargetNode fails the
	 * cast.
	 */
	private static final class TargetTreeLabelProvider extends LabelProvider {
		@Override
		public Image getImage(final Object element) {
			return ((ImportProjectFragmentsContext.TargetNode) element).image;
		}

		@Override
		public String getText(final Object element) {
			return ((ImportProjectFragmentsContext.TargetNode) element).label;
		}
	}
	/**
	 * Tree structure comes from the nodes themselves: children array downward, getParentNode
	 * upward; getElements returns the input's children, so the root node is hidden.
	 */
	private static final class TargetTreeContentProvider implements ITreeContentProvider {
		public Object[] getChildren(final Object parentElement) {
			return ((ImportProjectFragmentsContext.TargetNode) parentElement).children ;
		}

		public Object getParent(final Object element) {
			return ((ImportProjectFragmentsContext.TargetNode) element).getParentNode();
		}

		public boolean hasChildren(final Object element) {
			if(getChildren(element).length > 0){
				return true ;
			}
			return false;
		}

		public Object[] getElements(final Object inputElement) {
			return getChildren(inputElement);
		}

		public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
		}

		public void dispose() {
		}
	}

	/**
	 * Shows the source project's elements as a checkbox tree. Elements the context does not report
	 * as available for the current target are drawn gray; checking a node gray-checks all its
	 * descendants, and only non-gray checked nodes are stored in data.
	 */
	public static final class SourceElementsWizardPage extends AbstractWizardPage{
		/**
		 * Last source root and target id that were shown, kept to detect when the tree must be
		 * rebuilt.
		 */
		private IWebProject sourceWebProject ;
		private String targetId ;

		/**
		 * Package-visible because setSourceElementsToImport and the label provider read its
		 * availableElements.
		 */
		final SourceTreeContentProvider treeContentProvider = new SourceTreeContentProvider();
		private final LabelProvider labelProvider = new SourceElementsLabelProvider() ;
		CheckboxTreeViewer treeViewer;
		/**
		 * Propagates the new check state to all descendants, then rewrites data from the viewer's
		 * check marks.
		 */
		private ICheckStateListener checkStateListener = new ICheckStateListener() {
			public void checkStateChanged(final CheckStateChangedEvent event) {
				updateTreeViewerCheckStates(treeViewer, event.getElement(), event.getChecked());
				updateSourceElementsToImport();
			}
		};
		/**
		 * Set on first display, so the "no elements" error appears only after the user has seen
		 * the page.
		 */
		private boolean activated = false;

		protected SourceElementsWizardPage(final ImportProjectFragmentsWizardResult data) {
			super(SourceElementsWizardPage.class.getSimpleName(), "Source Elements", "", "com.cyderex.ide.ui."+SourceElementsWizardPage.class.getSimpleName(), data) ;
		}

		/**
		 * Presets the elements to import by id: the provider is asked to recompute (it does so
		 * only when marked invalid or when the new root differs from the viewer input), each id is
		 * resolved in the source root, and the reduced set replaces data's selection.
		 */
		public final void setSourceElementsToImport(final Collection<String> sourceElementsToImportIds) throws MFException, CoreException {
			final IWebProject newSourceWebProject = data.getImportProjectFragmentsContext().getSourceRootElement();
			treeContentProvider.inputChanged(treeViewer, treeViewer.getInput(), newSourceWebProject);

			final Collection<IMFElement> selectedElements = new HashSet<IMFElement>();
			for (final String id : sourceElementsToImportIds) {
				IMFElement elem = newSourceWebProject.getElementById(id);
				selectedElements.add(elem) ;
			}
			// keeps only the topmost selected elements that can be imported
			final Collection<IMFElement> elementsToImport = new HashSet<IMFElement>();
			// Walks up the parent chain until a selected ancestor is found or the top is reached.
			// Example: ids for module M and its child page P make P skipped because M is in the
			// set.
			for (final IMFElement elem : selectedElements) {
				boolean skip = false ;
				IMFElement parent = elem.getParentElement();
				while (parent != null && !skip) {
					if(selectedElements.contains(parent)){
						skip = true ;
					}else{
						parent = parent.getParentElement();
					}
				}
				// Elements absent from the provider's availableElements are dropped as well, so
				// data only receives elements shown in black.
				if(!skip && treeContentProvider.availableElements.contains(elem)){
					elementsToImport.add(elem) ;
				}
			}

			data.setSourceElementsToImport(elementsToImport);
		}

		/**
		 * Rebuilds the tree when the source root object or the target id has changed, then
		 * re-applies the stored selection.
		 */
		@Override
		public void updateActivating() throws MFException, CoreException {
			final IWebProject newSourceWebProject = data.getImportProjectFragmentsContext().getSourceRootElement();
			final String targetId = data.getTargetId();
			// Availability depends on the target, but the source root can be the same object, and
			// inputChanged returns early for an unchanged input unless the provider is marked
			// invalid.
			final boolean chagendTargetId = !ObjectUtils.equals(this.targetId, targetId);
			if(sourceWebProject != newSourceWebProject || chagendTargetId){
				if(chagendTargetId){
					treeContentProvider.setInvalid(true);
				}
				this.sourceWebProject = newSourceWebProject ;
				this.targetId = targetId ;
				Assert.isNotNull(sourceWebProject);
				treeViewer.setInput(sourceWebProject);
			}
			// setChecked does not notify check listeners, so the listener is called by hand to
			// gray-check descendants and rewrite data from the viewer.
			final Collection<IMFElement> sourceElementsToImport = data.getSourceElementsToImport();
			if(sourceElementsToImport != null){
				for (final IMFElement elem : sourceElementsToImport) {
					treeViewer.setChecked(elem, true);
					checkStateListener.checkStateChanged(new CheckStateChangedEvent(treeViewer, elem, true));
				}
			}
		}

		@Override
		public void updateActivated(){
			activated = true ;
		}

		/**
		 * Incomplete with an error only after the page has been shown and nothing is selected;
		 * before its first display it counts as complete.
		 */
		@Override
		protected void doUpdatePageComplete() {
			final Collection<IMFElement> sourceElementsToImport = data.getSourceElementsToImport();
			if((sourceElementsToImport == null || sourceElementsToImport.isEmpty()) && activated){
				setErrorMessage("There are no elements currently selected for export.");
				setPageComplete(false);
			}else{
				setErrorMessage(null);
				setPageComplete(true);
			}
		}

		/**
		 * With a source project given at launch the page is skipped while it is complete, which
		 * holds before its first display and whenever elements are selected.
		 */
		@Override
		public boolean computeIsUseless() {
			if(isPageComplete() && data.calledByContextualMenu()){
				return true;
			}
			return false;
		}

		@Override
		protected void fillMainPanel(final Composite mainPanel) {
			final Label projectLabel = new Label(mainPanel, SWT.LEFT) ;
			projectLabel.setFont(mainPanel.getFont());
			projectLabel.setText("Select the elements to import:");
			final GridData projectLabelGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
			projectLabel.setLayoutData(projectLabelGridData);

			final GridData spaceLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
			spaceLabelGridData.heightHint = 6 ;
			new Label(mainPanel, SWT.LEFT).setLayoutData(spaceLabelGridData);

			// SWT.CHECK makes the tree a checkbox tree and SWT.MULTI allows several rows to be
			// selected at once.
			this.treeViewer = new CheckboxTreeViewer(mainPanel, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.CHECK | SWT.MULTI ) ;
			final Tree tree = treeViewer.getTree();
			final GridData treeGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
			tree.setLayoutData(treeGridData);

			treeViewer.setLabelProvider(labelProvider);
			treeViewer.setContentProvider(treeContentProvider);
			treeViewer.addCheckStateListener(checkStateListener);

			// A context menu on the tree offers the expand and collapse actions from
			// SimpleTreeTableViewer.
			final MenuManager popupMenuManager = new MenuManager() ;
			popupMenuManager.add(SimpleTreeTableViewer.createExpandCollapseAction(treeViewer, true));
			popupMenuManager.add(SimpleTreeTableViewer.createExpandCollapseAction(treeViewer, false));
			tree.setMenu(popupMenuManager.createContextMenu(tree));
		}

		/**
		 * Gray-checked rows are descendants implied by a checked ancestor and are excluded.
		 * Example: checking module M with pages P1 and P2 gray-checks P1 and P2, and data receives
		 * only {M}.
		 */
		protected void updateSourceElementsToImport() {
			final Collection<IMFElement> sourceElementsToImport = new HashSet<IMFElement>();
			for (final Object checkedElement : treeViewer.getCheckedElements()) {
				if(!treeViewer.getGrayed(checkedElement)){
					sourceElementsToImport.add((IMFElement) checkedElement);
				}
			}
			data.setSourceElementsToImport(sourceElementsToImport);
			updateWizardComplete();
		}

		/**
		 * Serves the tree from a map of parent to sorted children, built from the MultiValueMap
		 * and available-element set that the import context computes for the target's qualified
		 * name.
		 */
		final class SourceTreeContentProvider implements ITreeContentProvider {
			/**
			 * Null until the first successful computation; getChildren then returns an empty array
			 * for every parent.
			 */
			private Map<IMFElement, IMFElement[]> content;
			Collection<IMFElement> availableElements;
			/**
			 * Starts true so the first input change always computes content, even if old and new
			 * input compare equal.
			 */
			private boolean invalid = true;

			private SourceTreeContentProvider() {
			}

			public Object[] getChildren(final Object parentElement) {
				if(content == null){
					return ArrayUtils.EMPTY_OBJECT_ARRAY ;
				}
				Object parentElement2 = parentElement ;
				// A web project input is swapped for its web model, because the map keys top-level
				// children under the model.
				if(parentElement2 instanceof IWebProject){
					parentElement2 = ((IWebProject) parentElement2).getWebModel();
				}
				final IMFElement[] children = content.get(parentElement2);
				if(children == null){
					return ArrayUtils.EMPTY_OBJECT_ARRAY;
				}
				return children ;
			}

			/**
			 * Project and model parents are reported as null, so the tree treats top-level
			 * elements as roots.
			 */
			public Object getParent(final Object element) {
				final IMFElement parent = ((IMFElement) element).getParentElement();
				if(parent instanceof IWebProject || parent instanceof IWebModel){
					return null ;
				}
				return parent ;
			}

			public boolean hasChildren(final Object element) {
				if(getChildren(element).length > 0){
					return true ;
				}
				return false;
			}

			public Object[] getElements(final Object inputElement) {
				return getChildren(inputElement);
			}

			/**
			 * Recomputes content for the current target unless nothing changed; failures are
			 * logged.
			 */
			public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
				try{
					// Skips the work only when the provider is valid and the input is unchanged.
					if(!invalid && ObjectUtils.equals(oldInput, newInput)){
						return ;
					}
					// A null input leaves the previous content in place; the finally block still
					// marks the provider valid.
					if(newInput == null){
						return ;
					}
					final ImportProjectFragmentsContext importProjectFragmentsContext = data.getImportProjectFragmentsContext();
					final UnmodifiablePair<MultiValueMap, Collection<IMFElement>> pair = importProjectFragmentsContext.computeAvailableSourceElementsTree(data.getTargetQualifiedName());
					final MultiValueMap inputMap = pair.first;
					final Collection<IMFElement> availableElements = pair.second;
					recomputeContent(inputMap, availableElements);
				}catch (final Throwable exception) {
					WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
				}finally{
					// Cleared even when computation fails, so a failed attempt is not retried
					// until the input changes or setInvalid(true) is called.
					invalid = false ;
				}
			}

			/**
			 * Replaces availableElements and the whole map; keys from the MultiValueMap are cast
			 * to IMFElement.
			 */
			@SuppressWarnings("unchecked")
			private void recomputeContent(final MultiValueMap inputMap, final Collection<IMFElement> availableElements) {
				this.availableElements = availableElements ;
				content = new HashMap<IMFElement, IMFElement[]>();
				for (final Object key : inputMap.keySet()) {
					final Collection<IMFElement> set = inputMap.getCollection(key);
					// Keys with a null or empty collection get no entry, so getChildren returns an
					// empty array for them.
					if(set == null || set.isEmpty()){
						continue ;
					}
					final List<IMFElement> list = new ArrayList<IMFElement>(set);
					// Children are sorted with WebMLTreeChildrenComparator so the tree order does
					// not depend on the map's iteration order.
					Collections.sort(list, WebMLTreeChildrenComparator.INSTANCE);
					final IMFElement[] children = list.toArray(new IMFElement[0]);
					content.put((IMFElement) key, children);
				}
			}

			public void dispose() {
			}

			public void setInvalid(final boolean invalid) {
				this.invalid = invalid ;
			}
		}
		/**
		 * Text and image come from WebMLElementLabelProvider; only the foreground color is decided
		 * here.
		 */
		private final class SourceElementsLabelProvider extends LabelProvider implements IColorProvider {

			@Override
			public Image getImage(final Object element) {
				return WebMLElementLabelProvider.INSTANCE.getImage(element) ;
			}

			@Override
			public String getText(final Object element) {
				return WebMLElementLabelProvider.INSTANCE.getText(element) ;
			}

			public Color getBackground(final Object element) {
				return null;
			}

			/**
			 * Black marks an element available for import under the current target, gray one that
			 * is not.
			 */
			public Color getForeground(final Object element) {
				if(treeContentProvider.availableElements.contains(element)){
					return ColorConstants.black;
				}
				return ColorConstants.gray;
			}

		}
		/**
		 * Clears the gray state of the clicked element, then gives every descendant the same
		 * gray-checked state: checking gray-checks them, unchecking clears both marks. Works with
		 * any ITreeContentProvider set on the viewer.
		 */
		static final void updateTreeViewerCheckStates(final CheckboxTreeViewer treeViewer, final Object element, final boolean checking) {
			final ITreeContentProvider treeContentProvider = (ITreeContentProvider) treeViewer.getContentProvider();

			treeViewer.setGrayed(element, false);
			final Collection<Object> allChildren = new HashSet<Object>();
			fillAllChildrenDeeply(element, treeContentProvider, allChildren);
			// setGrayChecked sets checked and gray together, which is what
			// updateSourceElementsToImport uses to tell implied rows from chosen ones.
			for (final Object child : allChildren) {
				treeViewer.setGrayChecked(child, checking);
			}
		}

		/**
		 * Collects every descendant depth first through the content provider; a node with no
		 * children ends the recursion.
		 */
		private static void fillAllChildrenDeeply(final Object element, final ITreeContentProvider treeContentProvider, final Collection<Object> allChildren) {
			final Object[] children = treeContentProvider.getChildren(element);
			if(children == null || children.length == 0){
				return ;
			}
			for (final Object child : children) {
				allChildren.add(child) ;
				fillAllChildrenDeeply(child, treeContentProvider, allChildren) ;
			}
		}
	}

	/**
	 * Lists the modules the imported elements require and records a destination id for each in
	 * data's getTargetMissingRequiredOtherElementsMap. "Import All" writes one common destination
	 * for every module; "Import Selectively" enables the table so each row gets its own through
	 * the browse and clear cells.
	 */
	private static final class MissingRequiredModulesWizardPage extends AbstractWizardPage{
		/**
		 * Column properties double as the cell modifier's keys; the last two are button columns
		 * whose headers are left blank.
		 */
		final static String[] PROPERTY_NAMES = new String[]{ "Missing Module", "Destination", "SELECT_BTN", "CLEAR_BTN" };
		/**
		 * Column widths in characters: 40 + 40 + 4 + 4 = 88, also used for the table width hint.
		 */
		private final static int[] PROPERTY_COLUMN_WIDTH = new int[]{ 40, 40, 4, 4 };
		TableViewer viewer;
		private Table table;
		private ImportProjectFragmentsContext.TargetNode missingModulesTargetNodes = null;
		/**
		 * Common destination id, null after the clear button; read by the label provider to show
		 * the common name.
		 */
		String commonMissingModulesTargetId ;
		private String commonMissingModulesTargetName ;
		private Collection<IGenericModule> missingRequiredModules;
		private Button selectCommonTargetBtn;
		private Button clearCommonTargetBtn;
		Button importAllBtn;
		Button importSelectivelyBtn;
		private Text commonTargetField;
		/**
		 * Set on first display; from then on the page counts as complete.
		 */
		private boolean activated = false ;

		protected MissingRequiredModulesWizardPage(final ImportProjectFragmentsWizardResult data) {
			super(MissingRequiredModulesWizardPage.class.getSimpleName(), "Missing Required Modules",
					"In order to import the selected elements the following referenced modules must also be imported.\n"
					+ "Please select their destinations.",
					"com.cyderex.ide.ui."+MissingRequiredModulesWizardPage.class.getSimpleName(), data);
		}

		/**
		 * Complete once shown, or when the page would be skipped anyway; a failure is logged and
		 * leaves it incomplete.
		 */
		@Override
		protected void doUpdatePageComplete() {
			try {
				setPageComplete(activated || computeIsUseless());
			}catch (final Throwable e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
				setPageComplete(false);
			}
		}

		/**
		 * Runs only on the first display; the completeness refresh is queued with asyncExec so it
		 * runs after the page switch finishes.
		 */
		@Override
		public void updateActivated() {
			if(activated){
				return ;
			}
			activated = true ;
			getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					doUpdatePageComplete();
				}
			});
		}

		/**
		 * Rebuilds only when the set of missing modules differs from the one last shown.
		 */
		@Override
		public void updateActivating() throws MFException, CoreException {
			final Set<IGenericModule> missingRequiredModulesTemp = data.getMissingRequiredModules();
			if(ObjectUtils.equals(missingRequiredModules, missingRequiredModulesTemp)){
				return ;
			}
			missingRequiredModules = missingRequiredModulesTemp ;

			try {
				final ImportProjectFragmentsContext importProjectFragmentsContext = data.getImportProjectFragmentsContext();
				// The context's suggested default destination becomes the common one, written into
				// the map for each missing module; any failure is rethrown unchecked, so the rest
				// of this method does not run.
				setCommonMissingModulesTargetId(importProjectFragmentsContext.candidatedNewDefaultMissingModulesTargetId, importProjectFragmentsContext.candidatedNewDefaultMissingModulesTargetName);
			}catch (final Throwable e) {
				throw new RuntimeException(e);
			}

			final ImportProjectFragmentsContext.TargetNode newMissingModulesTargetNodes = data.getImportProjectFragmentsContext().missingModulesTargetNodes;
			if(missingModulesTargetNodes != newMissingModulesTargetNodes){
				missingModulesTargetNodes = newMissingModulesTargetNodes ;
				Assert.isNotNull(missingModulesTargetNodes);
			}
			@SuppressWarnings("unchecked")
			final List<IGenericModule> input = new ArrayList<IGenericModule>(missingRequiredModules);
			Collections.sort(input, WebMLTreeChildrenComparator.INSTANCE);
			viewer.setInput(input);
			// The page opens in Import All mode, which re-applies the common destination to every
			// row.
			chooseImportAll();
		}

		/**
		 * The page is skipped only when data reports no missing modules and source project, target
		 * project and a non-empty element set all exist; a failure keeps the page in the sequence.
		 */
		@Override
		public boolean computeIsUseless() {
			try{
				if(data.hasMissingRequiredModules()){
					return false ;
				}
				if(data.getSourceProject() == null || data.getTargetProject() == null){
					return false ;
				}
				if(data.getSourceElementsToImport() == null || data.getSourceElementsToImport().isEmpty()){
					return false ;
				}
				return true ;
			}catch (final Throwable exception) {
				logException(exception);
				return false ;
			}
		}


		@Override
		protected void fillMainPanel(final Composite mainPanel) {
			// Two-column radio panel: row one holds Import All and the common destination
			// controls, row two Import Selectively and an empty filler label.
			final Composite radioPanel = new Composite(mainPanel, SWT.NONE);
			radioPanel.setFont(radioPanel.getParent().getFont());
			final GridData radioPanelGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
			radioPanel.setLayoutData(radioPanelGridData);
			final GridLayout radioPanelGridLayout = new GridLayout(2, false);
			radioPanel.setLayout(radioPanelGridLayout);

			importAllBtn = DialogUtils.createRadioButton(radioPanel, "Import All");
			importAllBtn.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, false, 1, 1));
			importAllBtn.addSelectionListener(new SelectionListener(){
				public void widgetDefaultSelected(final SelectionEvent e) {
					widgetSelected(e);
				}

				public void widgetSelected(final SelectionEvent e) {
					try{
						chooseImportAll();
					}catch (final Throwable exception) {
						WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
					}
				}
			});

			// Four columns: caption, read-only destination field, browse button and clear button.
			final Composite commonTargetPanel = new Composite(radioPanel, SWT.NONE);
			commonTargetPanel.setFont(commonTargetPanel.getParent().getFont());
			final GridData commonTargetPanelGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			commonTargetPanel.setLayoutData(commonTargetPanelGridData);
			final GridLayout commonTargetPanelGridLayout = new GridLayout(4, false);
			commonTargetPanelGridLayout.verticalSpacing = 0 ;
			commonTargetPanelGridLayout.horizontalSpacing = 0 ;
			commonTargetPanelGridLayout.marginHeight = 0 ;
			commonTargetPanelGridLayout.marginWidth = 0 ;
			commonTargetPanel.setLayout(commonTargetPanelGridLayout);

			final Label commonTargetLabel = new Label(commonTargetPanel, SWT.NONE);
			commonTargetLabel.setText("Destination: ");
			final GridData commonTargetLabelGridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
			commonTargetLabel.setLayoutData(commonTargetLabelGridData);

			commonTargetField = new Text(commonTargetPanel, SWT.READ_ONLY | SWT.BORDER);
			final GridData commonTargetFieldGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
			commonTargetField.setLayoutData(commonTargetFieldGridData);
			commonTargetField.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

			// Shared by both buttons: sets the common destination (null id and empty name when
			// clearing) and re-applies Import All so every row takes it.
			final IButtonListener buttonListener = new IButtonListener() {
				public void select(final String targetId, final String targetName) {
					setCommonMissingModulesTargetId(targetId, targetName);
					chooseImportAll() ;
				}
			};
			selectCommonTargetBtn = createSelectTargetButton(commonTargetPanel, buttonListener);
			clearCommonTargetBtn  = createClearTargetButton(commonTargetPanel,  buttonListener);

			importSelectivelyBtn = DialogUtils.createRadioButton(radioPanel, "Import Selectively");
			importSelectivelyBtn.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, false, 1, 1));
			importSelectivelyBtn.addSelectionListener(new SelectionListener(){
				public void widgetDefaultSelected(final SelectionEvent e) {
					widgetSelected(e);
				}

				public void widgetSelected(final SelectionEvent e) {
					try{
						chooseImportSelectively();
					}catch (final Throwable exception) {
						WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
					}
				}
			});

			final Control emptyPanel = new Label(radioPanel, SWT.NONE);
			emptyPanel.setFont(emptyPanel.getParent().getFont());
			final GridData emptyPanelGridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1);
			// The filler copies the common panel's height hint, which is never set and so stays at
			// the GridData default.
			emptyPanelGridData.heightHint = commonTargetPanelGridData.heightHint ;
			emptyPanel.setLayoutData(emptyPanelGridData);

			table = DialogUtils.createTable(mainPanel, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
			table.setLinesVisible(true);
			table.setHeaderVisible(true);
			TableColumn column = null;
			int widthChars = 0;
			// Columns 0 and 1 show their property name; 2 and 3 get empty headers. Widths add up
			// in characters, 88 in total.
			for (int c = 0; c < PROPERTY_NAMES.length; c++) {
				column = new TableColumn(table, SWT.LEFT, c);
				if(c == 2 || c == 3){
					column.setText("");
				}else{
					column.setText(PROPERTY_NAMES[c]);
				}
				widthChars += PROPERTY_COLUMN_WIDTH[c];
				column.setWidth(convertWidthInCharsToPixels(PROPERTY_COLUMN_WIDTH[c]));
			}
			// The table asks for the summed width and 20 character rows of height, and fills the
			// remaining space.
			final GridData gd = new GridData(GridData.FILL_BOTH);
			gd.grabExcessHorizontalSpace = true;
			gd.widthHint = convertWidthInCharsToPixels(widthChars);
			gd.heightHint = convertHeightInCharsToPixels(20);
			table.setLayoutData(gd);

			viewer = new TableViewer(table);
			// Text editors for the two label columns, checkbox editors for the two button columns.
			final CellEditor[] editors= new CellEditor[PROPERTY_NAMES.length];
			editors[0]= new TextCellEditor(table);
			editors[1]= new TextCellEditor(table);
			editors[2]= new CheckboxCellEditor(table);
			editors[3]= new CheckboxCellEditor(table);

			viewer.setColumnProperties(PROPERTY_NAMES);
			viewer.setCellEditors(editors);

			// Only the two button columns are editable, so clicking those cells acts like pressing
			// a button; the property name is mapped to its index by a linear search of
			// PROPERTY_NAMES.
			viewer.setCellModifier(new ICellModifier(){
				public boolean canModify(final Object element, final String property) {
					int columnIndex = -1 ;
					for (int i = 0; i < PROPERTY_NAMES.length; i++) {
						if(PROPERTY_NAMES[i].equals(property)){
							columnIndex = i ;
						}
					}
					final int index = columnIndex ;
					if(index == 2 || index == 3){
						return true ;
					}
					return false;
				}
				// Column 0 yields the module label, column 1 whether the module has a non-blank
				// destination, and the button columns report FALSE.
				public Object getValue(final Object element, final String property) {
					final IGenericModule missingRequiredModule = (IGenericModule) element ;
					int columnIndex = -1 ;
					for (int i = 0; i < PROPERTY_NAMES.length; i++) {
						if(PROPERTY_NAMES[i].equals(property)){
							columnIndex = i ;
						}
					}
					final int index = columnIndex ;

					if(index==0) return WebMLElementLabelProvider.INSTANCE.getText(missingRequiredModule) ;
					if(index==1) return missingRequiredModules.contains(missingRequiredModule) && StringUtils.isNotBlank(data.getTargetMissingRequiredOtherElementsMap().get(missingRequiredModule));
					if(index==2 || index==3) return Boolean.FALSE;
					return null;
				}
				// JFace hands in the TableItem, whose data is the module. The browse cell opens
				// the destination chooser at the row's current target, the clear cell removes the
				// row's mapping.
				public void modify(final Object element, final String property, final Object value) {
					final IGenericModule missingRequiredModule = (IGenericModule) ((TableItem)element).getData();
					int columnIndex = -1 ;
					for (int i = 0; i < PROPERTY_NAMES.length; i++) {
						if(PROPERTY_NAMES[i].equals(property)){
							columnIndex = i ;
						}
					}
					final int index = columnIndex ;
					// A blank new value keeps the module's current destination.
					if(index == 1){
						final String currentTargetId = data.getTargetMissingRequiredOtherElementsMap().get(missingRequiredModule);
						final String newTargetId = (String) value;
						final String targetId = StringUtils.isBlank(newTargetId) ? currentTargetId : newTargetId;
						setTargetModuleId(missingRequiredModule, targetId);
					}else if(index == 2){
						final ImportProjectFragmentsContext.TargetNode newSelection = chooseTargetNode(data.getTargetMissingRequiredOtherElementsMap().get(missingRequiredModule));
						if(newSelection != null){
							setTargetModuleId(missingRequiredModule, newSelection.fullId);
						}
					}else if(index == 3){
						data.getTargetMissingRequiredOtherElementsMap().remove(missingRequiredModule);
						viewer.refresh();
					}
				}

				// Writes one module's destination and refreshes so the Destination column redraws.
				private void setTargetModuleId(final IGenericModule missingRequiredModule, final String targetId) {
					data.getTargetMissingRequiredOtherElementsMap().put(missingRequiredModule, targetId);
					viewer.refresh();
				}
			});
			viewer.setLabelProvider(new TableViewerLabelProvider()) ;
			viewer.setContentProvider(new ArrayContentProvider()) ;
		}

		/**
		 * Callback through which the common browse and clear buttons report the new destination id
		 * and display name.
		 */
		interface IButtonListener{
			void select(final String targetId, final String targetName);
		}
		/**
		 * Column 0 shows the module, columns 2 and 3 the browse and remove icons, and column 1 the
		 * row's destination.
		 */
		final class TableViewerLabelProvider extends LabelProvider implements ITableLabelProvider{
			public Image getColumnImage(final Object element, final int columnIndex) {
				final IGenericModule missingRequiredModule = (IGenericModule) element ;
				if(columnIndex==0){
					return WebMLElementLabelProvider.INSTANCE.getImage(missingRequiredModule);
				}else if(columnIndex==1){
					if(missingModulesTargetNodes == null){
						return null ;
					}
					final String missingModulesTargetId = data.getTargetMissingRequiredOtherElementsMap().get(missingRequiredModule);
					// A row whose id equals the common id, including both being null, shows the
					// common name with the module-view image.
					if(ObjectUtils.equals(commonMissingModulesTargetId, missingModulesTargetId)){
						return WebMLElementLabelProvider.INSTANCE.getGenericImage(IModuleView.class) ;
					}
					// Otherwise the id is looked up in the destination tree; an unknown id yields
					// no image and an empty label.
					final ImportProjectFragmentsContext.TargetNode targetNode = missingModulesTargetNodes.getTargetNodeByFullId(missingModulesTargetId);
					if(targetNode == null){
						return null ;
					}
					// The model factory from MFRegistry maps the node's qualified name to an
					// element type, and that type's generic image is shown.
					final Class<? extends IMFElement> publicType = MFRegistry.getModelFactory("webml").getPublicTypeByQualifiedName(targetNode.qualifiedName);
					return WebMLElementLabelProvider.INSTANCE.getGenericImage(publicType) ;
				}else if(columnIndex==2){
					return MFImages.get(MFImages.Key.BROWSE);
				}else if(columnIndex==3){
					return MFImages.get(MFImages.Key.REMOVE);
				}
				return null;
			}

			public String getColumnText(final Object element, final int columnIndex) {
				final IGenericModule missingRequiredModule = (IGenericModule) element ;
				if(columnIndex==0){
					return WebMLElementLabelProvider.INSTANCE.getText(missingRequiredModule) ;
				}else if(columnIndex==1){
					if(missingModulesTargetNodes == null){
						return null ;
					}
					final String missingModulesTargetId = data.getTargetMissingRequiredOtherElementsMap().get(missingRequiredModule);
					if(ObjectUtils.equals(commonMissingModulesTargetId, missingModulesTargetId)){
						return commonMissingModulesTargetName;
					}
					final ImportProjectFragmentsContext.TargetNode targetNode = missingModulesTargetNodes.getTargetNodeByFullId(missingModulesTargetId);
					if(targetNode != null){
						return targetNode.label ;
					}
					return "";
				}
				return null;
			}
		}

		/**
		 * Stores the common destination, shows its name in the read-only field and overwrites
		 * every module's entry in data with it, or removes every entry when the id is null; this
		 * replaces any per-row choices. Needs the controls built and missingRequiredModules set.
		 */
		final void setCommonMissingModulesTargetId(final String newCommonMissingModulesTargetId, final String newCommonMissingModulesTargetName) {
			commonMissingModulesTargetId = newCommonMissingModulesTargetId;
			commonMissingModulesTargetName = newCommonMissingModulesTargetName;
			commonTargetField.setText(newCommonMissingModulesTargetName);
			for (final IGenericModule missingRequiredModule : missingRequiredModules) {
				if(commonMissingModulesTargetId == null){
					data.getTargetMissingRequiredOtherElementsMap().remove(missingRequiredModule);
				}else{
					data.getTargetMissingRequiredOtherElementsMap().put(missingRequiredModule, commonMissingModulesTargetId);
				}
			}
			viewer.refresh();
		}

		/**
		 * 22x22 browse button with a 2-pixel indent; it opens the chooser at the current common id
		 * and reports the chosen node's fullId and qualifiedName, which then shows in the field.
		 */
		private final Button createSelectTargetButton(final Composite parent, final IButtonListener buttonListener) {
			final Button btn = new Button(parent, SWT.PUSH);
			final GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
			gd.horizontalIndent = 2 ;
			gd.widthHint = 22;
			gd.heightHint = 22;
			btn.setLayoutData(gd);
			btn.setImage(MFImages.get(MFImages.Key.BROWSE));
			btn.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(final SelectionEvent e) {
					widgetSelected(e);
				}
				public void widgetSelected(final SelectionEvent e) {
					try{
						final String initialId = commonMissingModulesTargetId ;
						final ImportProjectFragmentsContext.TargetNode newSelection = chooseTargetNode(initialId);
						if(newSelection != null){
							buttonListener.select(newSelection.fullId, newSelection.qualifiedName);
						}

					}catch (final Throwable exception) {
						WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
					}
				}
			});
			return btn ;
		}

		/**
		 * Opens a tree dialog over the missing-modules destination tree, preselecting the node for
		 * initialId when that id resolves. Returns the first chosen node on OK and null on cancel.
		 */
		final ImportProjectFragmentsContext.TargetNode chooseTargetNode(final String initialId) {
			final List initialSelectionPath = new ArrayList();
			final ImportProjectFragmentsContext.TargetNode initialTargetNode = missingModulesTargetNodes.getTargetNodeByFullId(initialId);
			if (initialTargetNode != null) {
				initialSelectionPath.add(initialTargetNode);
			}
			final NavigateTreeSelectionDialog selDialog = new NavigateTreeSelectionDialog(getContainer().getShell(),
							"Target Selection", "Select the destination:", new TargetTreeLabelProvider(),
							new TargetTreeContentProvider(), missingModulesTargetNodes, initialSelectionPath);
			selDialog.setHelpAvailable(false);
			selDialog.setWidthChars(50);
			selDialog.setAutoExpandLevel(true);
			if (selDialog.open() == Window.OK) {
				final Object[] res = selDialog.getResult();
				return (ImportProjectFragmentsContext.TargetNode) res[0];
			}else{
				return null ;
			}
		}

		/**
		 * Static because it uses only the listener; pressing it reports a null id and an empty
		 * name.
		 */
		private static final Button createClearTargetButton(final Composite parent, final IButtonListener buttonListener) {
			final Button btn = new Button(parent, SWT.PUSH);
			final GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
			gd.widthHint = 22;
			gd.heightHint = 22;
			btn.setLayoutData(gd);
			btn.setImage(MFImages.get(MFImages.Key.REMOVE));
			btn.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(final SelectionEvent e) {
					widgetSelected(e);
				}
				public void widgetSelected(final SelectionEvent e) {
					try{
						buttonListener.select(null, "");
					}catch (final Throwable exception) {
						WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
					}
				}
			});
			return btn ;
		}

		/**
		 * The common destination controls are enabled only in Import All mode, the per-row table
		 * only in Import Selectively mode.
		 */
		private void enableControls() {
			final boolean importAllSelected = importAllBtn.getSelection();
			commonTargetField.setEnabled(importAllSelected);
			selectCommonTargetBtn.setEnabled(importAllSelected);
			clearCommonTargetBtn.setEnabled(importAllSelected);
			table.setEnabled(!importAllSelected);
			viewer.refresh();
		}

		/**
		 * Switching back to Import All re-applies the common destination, so per-row choices are
		 * replaced. Example: module M1 set to X selectively gets the common id again.
		 */
		final void chooseImportAll() {
			importAllBtn.setSelection(true);
			importSelectivelyBtn.setSelection(false);
			enableControls();
			setCommonMissingModulesTargetId(commonMissingModulesTargetId, commonMissingModulesTargetName) ;
		}

		/**
		 * Keeps the current mapping as the starting point for per-row edits.
		 */
		final void chooseImportSelectively() {
			importSelectivelyBtn.setSelection(true);
			importAllBtn.setSelection(false);
			enableControls();
		}
	}
	/**
	 * Lists missing databases, SMTP servers and web service providers in one checkbox table; each
	 * check adds the element to, or removes it from, data's matching chosen set.
	 */
	private static final class MissingRequiredDatabasesWizardPage extends AbstractWizardPage{

		/**
		 * Last list shown, compared by equality so an unchanged list does not reset the viewer.
		 */
		private List<IMFElement> viewerInput;

		private CheckboxTableViewer viewer;

		protected MissingRequiredDatabasesWizardPage(final ImportProjectFragmentsWizardResult data) {
			super(MissingRequiredDatabasesWizardPage.class.getSimpleName(), "Missing Required "+WebMLElementLabelProvider.getGenericText(IServiceDataProviders.class), "", "com.cyderex.ide.ui."+MissingRequiredDatabasesWizardPage.class.getSimpleName(), data);
		}

		/**
		 * Skipped only when all five missing collections are empty, sub types and context
		 * parameters included; a failure keeps the page shown.
		 */
		@Override
		public boolean computeIsUseless() {
			try{
				if(data.getMissingRequiredSubTypes().isEmpty()
						&& data.getMissingRequiredContextParameters().isEmpty()
						&& data.getMissingRequiredDatabases().isEmpty()
						&& data.getMissingRequiredSMTPServers().isEmpty()
						&& data.getMissingRequiredWebProviders().isEmpty()){
					return true ;
				}
				return false ;
			}catch (final Throwable exception) {
				logException(exception);
				return false ;
			}
		}

		/**
		 * Each kind is sorted on its own and the lists are joined databases first, then SMTP
		 * servers, then web service providers.
		 */
		@Override
		public void updateActivating() throws MFException, CoreException {
			@SuppressWarnings("unchecked")
			final List<IMFElement> newViewerInputDBs = new ArrayList<IMFElement>(data.getMissingRequiredDatabases());
			Collections.sort(newViewerInputDBs, WebMLTreeChildrenComparator.INSTANCE);

			@SuppressWarnings("unchecked")
			final List<IMFElement> newViewerInputSMTPSs = new ArrayList<IMFElement>(data.getMissingRequiredSMTPServers());
			Collections.sort(newViewerInputSMTPSs, WebMLTreeChildrenComparator.INSTANCE);

			@SuppressWarnings("unchecked")
			final List<IMFElement> newViewerInputWSPs = new ArrayList<IMFElement>(data.getMissingRequiredWebProviders());
			Collections.sort(newViewerInputWSPs, WebMLTreeChildrenComparator.INSTANCE);

			final List<IMFElement> newViewerInput = new ArrayList<IMFElement>();
			newViewerInput.addAll(newViewerInputDBs);
			newViewerInput.addAll(newViewerInputSMTPSs);
			newViewerInput.addAll(newViewerInputWSPs);
			// Unchanged content returns early, leaving the viewer as it is.
			if(ObjectUtils.equals(newViewerInput, viewerInput)){
				return ;
			}
			viewerInput = newViewerInput ;
			viewer.setInput(viewerInput);
			updateViewerChecking();
		}

		/**
		 * Clears all marks and then checks exactly the elements in data's three chosen sets, so
		 * the table mirrors data.
		 */
		final void updateViewerChecking() {
			viewer.setAllChecked(false);
			viewer.setAllGrayed(false);
			final Collection<IMFElement> checkedElements = new HashSet<IMFElement>();
			checkedElements.addAll(data.getChosenMissingRequiredDatabases());
			checkedElements.addAll(data.getChosenMissingRequiredSMTPServers());
			checkedElements.addAll(data.getChosenMissingRequiredWebProviders());
			viewer.setCheckedElements(checkedElements.toArray());
		}


		@Override
		protected void fillMainPanel(final Composite mainPanel) {
			final Label projectLabel = new Label(mainPanel, SWT.LEFT) ;
			projectLabel.setFont(mainPanel.getFont());
			projectLabel.setText("Select the elements to import:");
			final GridData projectLabelGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
			projectLabel.setLayoutData(projectLabelGridData);

			final GridData spaceLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
			spaceLabelGridData.heightHint = 6 ;
			new Label(mainPanel, SWT.LEFT).setLayoutData(spaceLabelGridData);

			final Table table = DialogUtils.createTable(mainPanel, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.CHECK | SWT.MULTI);
			table.setFont(JFaceResources.getDialogFont());
			final GridData tableGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
			table.setLayoutData(tableGridData);

			viewer = new CheckboxTableViewer(table);
			viewer.setLabelProvider(WebMLElementLabelProvider.INSTANCE);
			viewer.setContentProvider(new ArrayContentProvider());
			// The element type picks which chosen set changes; elements of other types are
			// ignored.
			viewer.addCheckStateListener(new ICheckStateListener() {
				public void checkStateChanged(final CheckStateChangedEvent event) {
					final Object element = event.getElement();
					if(element instanceof IDatabase){
						final IDatabase database = (IDatabase) element;
						if(event.getChecked()){
							data.getChosenMissingRequiredDatabases().add(database);
						}else{
							data.getChosenMissingRequiredDatabases().remove(database);
						}
					}else if(element instanceof ISMTPServer){
						final ISMTPServer smtpServer = (ISMTPServer) element;
						if(event.getChecked()){
							data.getChosenMissingRequiredSMTPServers().add(smtpServer);
						}else{
							data.getChosenMissingRequiredSMTPServers().remove(smtpServer);
						}
					}else if(element instanceof IWebServiceProvider){
						final IWebServiceProvider webProvider = (IWebServiceProvider) element;
						if(event.getChecked()){
							data.getChosenMissingRequiredWebProviders().add(webProvider);
						}else{
							data.getChosenMissingRequiredWebProviders().remove(webProvider);
						}
					}
				}
			});
		}
	}
	/**
	 * Read-only summary of what the import will add, rebuilt from data each time the page is
	 * entered.
	 */
	private static final class PreviewWizardPage extends AbstractWizardPage{
		private final PreviewTreeLabelProvider labelProvider = new PreviewTreeLabelProvider();
		private final PreviewTreeContentProvider contentProvider = new PreviewTreeContentProvider();
		private TreeViewer treeViewer;

		protected PreviewWizardPage(final ImportProjectFragmentsWizardResult data) {
			super(PreviewWizardPage.class.getSimpleName(), "Preview Changes", "", "com.cyderex.ide.ui."+PreviewWizardPage.class.getSimpleName(), data);
		}

		/**
		 * Earlier pages may have changed data since the last visit, so the tree is recomputed
		 * before being shown.
		 */
		@Override
		public void updateActivating() throws MFException, CoreException {
			contentProvider.recompute();
			treeViewer.setInput(contentProvider.getRoot()) ;
			treeViewer.setSelection(new StructuredSelection(contentProvider.getRoot()));
		}

		@Override
		protected void fillMainPanel(final Composite mainPanel) {
			final Label projectLabel = new Label(mainPanel, SWT.LEFT) ;
			projectLabel.setFont(mainPanel.getFont());
			projectLabel.setText("The following elements are going to be imported:");
			final GridData projectLabelGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
			projectLabel.setLayoutData(projectLabelGridData);

			final GridData spaceLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
			spaceLabelGridData.heightHint = 6 ;
			new Label(mainPanel, SWT.LEFT).setLayoutData(spaceLabelGridData);

			this.treeViewer = new TreeViewer(mainPanel, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE ) ;
			final Tree tree = treeViewer.getTree();
			final GridData treeGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
			tree.setLayoutData(treeGridData);

			treeViewer.setLabelProvider(labelProvider);
			treeViewer.setContentProvider(contentProvider);
		}

		/**
		 * Immutable preview node; passing children to the constructor sets their parent link, so
		 * trees are built bottom up.
		 */
		private static final class PreviewNode{
			public final String label;
			public final Image image;
			public final PreviewNode[] children;
			private PreviewNode parentNode;

			/**
			 * Leaf node with no children.
			 */
			public PreviewNode(final String label, final Image image) {
				this(label, image, new ArrayList<PreviewNode>()) ;
			}
			public PreviewNode(final String label, final Image image, final List<PreviewNode> childrenList) {
				this.label = label ;
				this.image = image ;
				this.children = childrenList.toArray(new PreviewNode[0]);
				for (final PreviewNode child : children) {
					child.parentNode = this ;
				}
			}
			public PreviewNode getParentNode() {
				return parentNode ;
			}
		}

		private static final class PreviewTreeLabelProvider extends LabelProvider {
			@Override
			public Image getImage(final Object element) {
				return ((PreviewNode) element).image;
			}

			@Override
			public String getText(final Object element) {
				return ((PreviewNode) element).label;
			}
		}
		/**
		 * Serves the tree built by recompute; like the target tree, getElements returns the root's
		 * children, so the root itself is hidden.
		 */
		final class PreviewTreeContentProvider implements ITreeContentProvider {
			private PreviewNode root;
			private PreviewTreeContentProvider() {
			}
			public Object[] getChildren(final Object parentElement) {
				return ((PreviewNode) parentElement).children ;
			}
			public PreviewNode getRoot() {
				return root;
			}
			public Object getParent(final Object element) {
				return ((PreviewNode) element).getParentNode();
			}
			public boolean hasChildren(final Object element) {
				if(getChildren(element).length > 0){
					return true ;
				}
				return false;
			}
			public Object[] getElements(final Object inputElement) {
				return getChildren(inputElement);
			}
			public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
			}
			public void dispose() {
			}
			/**
			 * Lists groups in fixed order: selected elements, referenced modules, data model
			 * elements, providers, context parameters, localization, project dependencies. A group
			 * appears only when non-empty and its header carries the count, e.g. "Selected
			 * Elements (3)".
			 */
			public void recompute() throws MFException, CoreException {
				final ImportProjectFragmentsContext importProjectFragmentsContext = data.getImportProjectFragmentsContext() ;
				// Brings data's missing projects and bundle entries up to date before the context
				// is read for them below.
				data.updateMissingRequiredProjectsAndBundles();
				final List<PreviewNode> mainNodes = new ArrayList<PreviewNode>();

				final List<IMFElement> sourceElementsToImport = new ArrayList<IMFElement>(data.getSourceElementsToImport());
				Collections.sort(sourceElementsToImport, WebMLTreeChildrenComparator.INSTANCE);
				final List<PreviewNode> nodes = new ArrayList<PreviewNode>();
				for (final IMFElement elem : sourceElementsToImport) {
					nodes.add(new PreviewNode(WebMLElementLabelProvider.INSTANCE.getText(elem), WebMLElementLabelProvider.INSTANCE.getImage(elem))) ;
				}
				if(!nodes.isEmpty()){
					mainNodes.add(new PreviewNode("Selected Elements ("+nodes.size()+")", WebMLImages.get(WebMLImages.Key.MODEL_WR), nodes)) ;
				}

				final Map<IMFElement, String> targetMissingRequiredOtherElementsMap = data.getTargetMissingRequiredOtherElementsMap();
				final List<IGenericModule> modules = new ArrayList<IGenericModule>();
				// Keys of the destination map that are not modules are logged as warnings and left
				// out of the preview.
				for (final IMFElement elem : targetMissingRequiredOtherElementsMap.keySet()) {
					if(elem instanceof IGenericModule){
						modules.add((IGenericModule) elem);
					}else{
						final Exception exc = new Exception("Unexpected element '"+ (elem != null ? elem.getQName().getQualifiedName():null) +"'");
						WRUIStartupPlugin.logException(exc, exc.getMessage(), "com.cyderex.ide.ui", Status.WARNING);
					}
				}
				
				final List<IMFElement> dataModelElems = new ArrayList<IMFElement>();
				// Missing data model elements are listed by id and resolved in the source root; an
				// id that does not resolve fails the assertion.
				for (final String missingDataModelElementId : data.getMissingDataModelElements().keySet()) {
					final IMFElement missingDataModelElement = data.getImportProjectFragmentsContext().getSourceRootElement().getElementById(missingDataModelElementId);
					Assert.isNotNull(missingDataModelElement, "Element not found in source project by id='"+missingDataModelElementId+"'");
					dataModelElems.add(missingDataModelElement);
				}
				// Chosen sub types join the same data model group and are sorted with it.
				for (final ISubType subType : data.getChosenMissingRequiredSubTypes()) {
					dataModelElems.add(subType) ;
				}

				Collections.sort(modules, WebMLTreeChildrenComparator.INSTANCE);
				final List<PreviewNode> moduleNodes = new ArrayList<PreviewNode>() ;
				for (final IMFElement elem : modules) {
					moduleNodes.add(new PreviewNode(WebMLElementLabelProvider.INSTANCE.getText(elem), WebMLElementLabelProvider.INSTANCE.getImage(elem))) ;
				}
				if(!moduleNodes.isEmpty()){
					mainNodes.add(new PreviewNode("Referenced Modules ("+moduleNodes.size()+")", WebMLElementLabelProvider.INSTANCE.getGenericImage(IModuleView.class), moduleNodes)) ;
				}

				Collections.sort(dataModelElems, WebMLTreeChildrenComparator.INSTANCE);
				final List<PreviewNode> dataModelNodes = new ArrayList<PreviewNode>() ;
				for (final IMFElement elem : dataModelElems) {
					dataModelNodes.add(new PreviewNode(WebMLElementLabelProvider.INSTANCE.getText(elem), WebMLElementLabelProvider.INSTANCE.getImage(elem))) ;
				}
				if(!dataModelNodes.isEmpty()){
					mainNodes.add(new PreviewNode("Data Model Elements ("+dataModelNodes.size()+")", WebMLElementLabelProvider.INSTANCE.getGenericImage(IDataModel.class), dataModelNodes)) ;
				}

				// Databases, SMTP servers and web service providers share one group, each kind
				// sorted on its own; the header shows the combined count.
				final List<PreviewNode> providerNodes = new ArrayList<PreviewNode>() ;
				final List<IDatabase> chosenMissingRequiredDatabases = new ArrayList<IDatabase>(data.getChosenMissingRequiredDatabases());
				Collections.sort(chosenMissingRequiredDatabases, WebMLTreeChildrenComparator.INSTANCE);
				for (final IMFElement elem : chosenMissingRequiredDatabases) {
					providerNodes.add(new PreviewNode(WebMLElementLabelProvider.INSTANCE.getText(elem), WebMLElementLabelProvider.INSTANCE.getImage(elem))) ;
				}
				final List<ISMTPServer> chosenMissingRequiredSMTPServers = new ArrayList<ISMTPServer>(data.getChosenMissingRequiredSMTPServers());
				Collections.sort(chosenMissingRequiredSMTPServers, WebMLTreeChildrenComparator.INSTANCE);
				for (final IMFElement elem : chosenMissingRequiredSMTPServers) {
					providerNodes.add(new PreviewNode(WebMLElementLabelProvider.INSTANCE.getText(elem), WebMLElementLabelProvider.INSTANCE.getImage(elem))) ;
				}
				final List<IWebServiceProvider> chosenMissingRequiredWebProviders = new ArrayList<IWebServiceProvider>(data.getChosenMissingRequiredWebProviders());
				Collections.sort(chosenMissingRequiredWebProviders, WebMLTreeChildrenComparator.INSTANCE);
				for (final IMFElement elem : chosenMissingRequiredWebProviders) {
					providerNodes.add(new PreviewNode(WebMLElementLabelProvider.INSTANCE.getText(elem), WebMLElementLabelProvider.INSTANCE.getImage(elem))) ;
				}
				if(!providerNodes.isEmpty()){
					mainNodes.add(new PreviewNode(WebMLElementLabelProvider.getGenericText(IServiceDataProviders.class)+" ("+providerNodes.size()+")", WebMLElementLabelProvider.INSTANCE.getGenericImage(IServiceDataProviders.class), providerNodes)) ;
				}

				final List<PreviewNode> contextParameterNodes = new ArrayList<PreviewNode>() ;
				final List<IContextParameter> chosenMissingRequiredContextParameters = new ArrayList<IContextParameter>(data.getChosenMissingRequiredContextParameters());
				Collections.sort(chosenMissingRequiredContextParameters, WebMLTreeChildrenComparator.INSTANCE);
				for (final IMFElement elem : chosenMissingRequiredContextParameters) {
					contextParameterNodes.add(new PreviewNode(WebMLElementLabelProvider.INSTANCE.getText(elem), WebMLElementLabelProvider.INSTANCE.getImage(elem))) ;
				}
				if(!contextParameterNodes.isEmpty()){
					mainNodes.add(new PreviewNode("Context Parameters ("+contextParameterNodes.size()+")", WebMLElementLabelProvider.INSTANCE.getGenericImage(IWebModel.class), contextParameterNodes)) ;
				}

				final List<PreviewNode> nodes2 = new ArrayList<PreviewNode>() ;
				// Per bundle file, the second collection of the pair is counted as missing
				// messages; files with none are left out and the header shows the total.
				final Map<IFile, UnmodifiablePair<Collection<Element>, Collection<Element>>> missingBundleEntries = importProjectFragmentsContext.getMissingBundleEntries();
				int allMsgSize = 0;
				for (final Map.Entry<IFile, UnmodifiablePair<Collection<Element>, Collection<Element>>> entry : missingBundleEntries.entrySet()) {
					final UnmodifiablePair<Collection<Element>, Collection<Element>> pair = entry.getValue();
					final Collection<Element> missingEntries = pair.second;
					final int msgSize = missingEntries.size();
					if(msgSize > 0){
						allMsgSize += msgSize ;
						// bundle file names are expected as <name>_<language>[_<country>]
						final String fileName = StringUtils.substringBeforeLast(entry.getKey().getName(), ".");
						final String[] parts = StringUtils.split(fileName, "_");
						// The second underscore part is the language and an optional third the
						// country. Example: "Messages_it_IT.properties" gives "Italian [Italy]: 2
						// messages" for two entries, and "Messages_en.properties" with one gives
						// "English: 1 message".
						final String language = parts[1];
						final String country = parts.length>2 ? parts[2] : "";
						final Locale locale = new Locale(language, country);
						// The country is shown in brackets only when Locale knows a display name
						// for it.
						final String countryName = locale.getDisplayCountry(Locale.ENGLISH).equals("") ? "" : " ["+locale.getDisplayCountry(Locale.ENGLISH)+"]";
						final String label = locale.getDisplayLanguage(Locale.ENGLISH) + countryName;
						nodes2.add(new PreviewNode(label+": "+msgSize+" message"+(msgSize!=1?"s":""), WebMLImages.get(WebMLImages.Key.I18N))) ;
					}
				}
				if(!nodes2.isEmpty()){
					mainNodes.add(new PreviewNode("Localization ("+allMsgSize+")", WebMLImages.get(WebMLImages.Key.I18N), nodes2)) ;
				}

				final List<PreviewNode> nodes3 = new ArrayList<PreviewNode>() ;
				// Projects are sorted and labelled with the decorated workbench label provider, so
				// the order follows their displayed names.
				final ILabelProvider labelProvider = WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider();
				final List<IProject> missingRequiredProjects = new ArrayList<IProject>(importProjectFragmentsContext.getMissingRequiredProjects());
				Collections.sort(missingRequiredProjects, new Comparator<IProject>(){
					public int compare(final IProject o1, final IProject o2) {
						return labelProvider.getText(o1).compareTo(labelProvider.getText(o2));
					}
				});
				for (final IProject prj : missingRequiredProjects) {
					nodes3.add(new PreviewNode(labelProvider.getText(prj), labelProvider.getImage(prj))) ;
				}
				if(!nodes3.isEmpty()){
					mainNodes.add(new PreviewNode("Project Dependencies ("+nodes3.size()+")", MFImages.get(MFImages.Key.PROJECT_OBJECT), nodes3)) ;
				}

				// The root carries no image; its label is never displayed because getElements
				// returns its children.
				root = new PreviewNode("Root", null, mainNodes) ;
			}
		}
	}

	/**
	 * No default source project, so the wizard runs without the contextual-menu shortcuts.
	 */
	public ImportProjectFragmentsWizard() {
		this(null);
	}
	/**
	 * A non-null project marks the wizard as launched from a contextual menu; pages are built on
	 * the shared data before the source project is stored, so addPages can then find the source
	 * page complete and leave it out.
	 */
	public ImportProjectFragmentsWizard(final IProject defaultSourceProject) {
		setWindowTitle("Import Project Fragments");
		setNeedsProgressMonitor(true);
		setDialogSettings(WRUIPlugin.getDefault().retrieveDialogSettings(getClass().getSimpleName()));
		// Drives both computeIsUseless overrides that skip pages when a source project was given.
		boolean calledByContextualMenu = defaultSourceProject != null;
		data = new ImportProjectFragmentsWizardResult(calledByContextualMenu) {
		};

		sourceProjectWizardPage = new SourceProjectWizardPage(data) ;
		targetProjectWizardPage = new TargetProjectWizardPage(data) ;
		targetContainerWizardPage = new TargetContainerWizardPage(data) ;
		sourceElementsWizardPage = new SourceElementsWizardPage(data) ;
		missingRequiredModulesWizardPage = new MissingRequiredModulesWizardPage(data) ;
		missingRequiredDatabasesWizardPage = new MissingRequiredDatabasesWizardPage(data) ;

		previewWizardPage = new PreviewWizardPage(data) ;
		if(calledByContextualMenu){
			data.setSourceProject(defaultSourceProject);
		}
	}

	@Override
	public void setContainer(final IWizardContainer wizardContainer) {
		super.setContainer(wizardContainer);
		// super is called first; a null container returns without touching the flag or adding
		// listeners.
		if(wizardContainer == null){
			return ;
		}
		if (containerSet) {
			throw new RuntimeException("Container already set");
		}
		// The container must be a WizardDialog, since the listeners are added through it.
		containerSet = true;
		((WizardDialog) wizardContainer).addPageChangingListener(new IPageChangingListener() {
			public void handlePageChanging(final PageChangingEvent event) {
				try {
					final Object targetPageObj = event.getTargetPage();
					final Object currentPageObj = event.getCurrentPage();
					// Pages of other types are ignored; listener failures are logged so the page
					// switch continues.
					if (!(targetPageObj instanceof AbstractWizardPage)) {
						return;
					}
					final AbstractWizardPage targetPage = (AbstractWizardPage) targetPageObj;
					AbstractWizardPage currentPage = null ;
					if(currentPageObj instanceof AbstractWizardPage){
						currentPage = (AbstractWizardPage) currentPageObj ;
					}
					ImportProjectFragmentsWizard.this.handlePageChanging(targetPage, currentPage);
				}catch (final Throwable exception) {
					WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
				}
			}
		});
		((WizardDialog) wizardContainer).addPageChangedListener(new IPageChangedListener() {
			public void pageChanged(final PageChangedEvent event) {
				try {
					final Object selectedPage = event.getSelectedPage();
					if (!(selectedPage instanceof AbstractWizardPage)) {
						return;
					}
					final AbstractWizardPage currentPage = (AbstractWizardPage) selectedPage;
					handlePageChanged(currentPage);
				}catch (final Throwable exception) {
					WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
				}
			}
		});
	}

	/**
	 * Runs page preparation in a non-forked, non-cancelable container run, so it stays on the UI
	 * thread while an indeterminate progress task shows; failures are logged rather than thrown.
	 */
	@SuppressWarnings("unchecked")
	protected final void handlePageChanging(final AbstractWizardPage targetPage, final AbstractWizardPage currentPage) {
		try {
			// monitor.done() is called in both the inner and outer finally blocks; the outer call
			// swallows any error.
			getContainer().run(false, false, new IRunnableWithProgress() {
				public void run(final IProgressMonitor monitor) {
					try {
						monitor.beginTask("Page changing...", IProgressMonitor.UNKNOWN);
						try {
							doHandlePageChanging(targetPage, currentPage);
						} finally {
							monitor.done();
						}
					}catch (final Throwable exception) {
						WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
					}finally{
						try{
							monitor.done();
						}catch (final Throwable ignore) {}
					}
				}
			});
		}catch (final Throwable exception) {
			WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
		}
	}

	protected final void doHandlePageChanging(final AbstractWizardPage targetPage, final AbstractWizardPage currentPage) {
		try{
			// The target page is prepared first; the leaving page then refreshes completeness of
			// all pages against the data the target has just seen.
			targetPage.updateActivating() ;
			if(currentPage != null){
				currentPage.updateWizardComplete() ;
			}
		}catch (final Throwable exception) {
			WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
		}
	}

	/**
	 * Same non-forked progress wrapping as handlePageChanging, around updateActivated of the newly
	 * shown page.
	 */
	@SuppressWarnings("unchecked")
	protected final void handlePageChanged(final AbstractWizardPage currentPage) {
		try {
			getContainer().run(false, false, new IRunnableWithProgress() {
				public void run(final IProgressMonitor monitor) {
					try {
						monitor.beginTask("Page changed...", IProgressMonitor.UNKNOWN);
						try {
							doHandlePageChanged(currentPage);
						} finally {
							monitor.done();
						}
					}catch (final Throwable exception) {
						WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
					}finally{
						try{
							monitor.done();
						}catch (final Throwable ignore) {}
					}
				}
			});
		}catch (final Throwable exception) {
			WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
		}
	}

	/**
	 * Failures are logged so the dialog remains usable.
	 */
	protected final void doHandlePageChanged(final AbstractWizardPage currentPage) {
		try{
			currentPage.updateActivated() ;
		}catch (final Throwable exception) {
			WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
		}
	}

	/**
	 * Releases the shared data; performFinish calls it after the import.
	 */
	public void disposeData() {
		data.dispose();
	}

	/**
	 * Runs the import of the selected fragments; the wizard data is disposed in any case.
	 *
	 * @return boolean
	 */
	@Override
	public boolean performFinish() {
		// Couplings are registered before the context is read; with no context nothing is imported
		// and the result is still true. Errors from the import run itself are logged inside
		// runImport and do not turn the result false.
		try{
			data.registerCouplings();
			final ImportProjectFragmentsContext context = data.getImportProjectFragmentsContext();
			if(context != null){
				runImport(context, data.getRequiredElementsAlreadyExisting());
			}
		}catch (final Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
			return false ;
		}finally{
			disposeData() ;
		}
		return true ;
	}

	/**
	 * Runs the import in a non-forked, non-cancelable container run with a progress monitor;
	 * errors are logged, not rethrown, so performFinish cannot see them.
	 */
	@SuppressWarnings("unchecked")
	protected final void runImport(final ImportProjectFragmentsContext context, final Collection<ImportProjectFragmentsHelper.RequiredId> requiredElementsAlreadyExisting) {
		try {
			getContainer().run(false, false, new IRunnableWithProgress() {
				public void run(final IProgressMonitor monitor) {
					try {
						ImportProjectFragmentsHelper.importFragments(context, requiredElementsAlreadyExisting, monitor) ;
					}catch (final Throwable exception) {
						WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
					}finally{
						try{
							monitor.done();
						}catch (final Throwable ignore) {}
					}
				}
			});
		}catch (final Throwable exception) {
			WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
		}
	}

	/**
	 * Adds the pages to this wizard.
	 */
	@Override
	public void addPages() {
		// The source page is left out entirely when isUseless holds, that is a source project was
		// given at launch; the cast reaches the private isUseless of the base class.
		if(!((AbstractWizardPage) sourceProjectWizardPage).isUseless()){
			addPage(sourceProjectWizardPage);
		}
		addPage(targetProjectWizardPage);
		addPage(targetContainerWizardPage);
		addPage(sourceElementsWizardPage);
		addPage(missingRequiredModulesWizardPage);
		addPage(missingRequiredDatabasesWizardPage);
		addPage(previewWizardPage);
	}

	// pages that have nothing to show are skipped
	@Override
	public IWizardPage getPreviousPage(IWizardPage page) {
		// Steps back repeatedly until it reaches a page that is not skippable, a
		// non-AbstractWizardPage or null; each check also refreshes that page's completeness
		// through isUseless.
		page = super.getPreviousPage(page) ;
		while(page instanceof AbstractWizardPage && ((AbstractWizardPage)page).isUseless()){
			page = super.getPreviousPage(page) ;
		}
		return page ;
	}
	/**
	 * Same skipping rule as getPreviousPage, walking forward.
	 */
	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		page = super.getNextPage(page) ;
		while(page instanceof AbstractWizardPage && ((AbstractWizardPage)page).isUseless()){
			page = super.getNextPage(page) ;
		}
		return page ;
	}

	/**
	 * Project of the single resource selected when the wizard was opened, or null; the source page
	 * re-applies it as target.
	 */
	private IProject selectedTargetProject = null ;
	
	/**
	 * allows to initialize the wizard from current selection: if a resource is selected, its project becomes the default target project
	 */
	public void init(final IWorkbench workbench, final IStructuredSelection selection) {
		// Only a single selected element that is or adapts to a resource is used.
		final IResource res = getSingleSelectedResource(selection);
		selectedTargetProject = res != null ? res.getProject() : null ;
	}
	
	/**
	 * Returns null for a null selection, an empty one or one with more than one element. Example:
	 * two selected files give null.
	 */
	protected static IResource getSingleSelectedResource(final IStructuredSelection sel) {
		if (sel == null)
			return null;
		if (sel.size() != 1)
			return null;
		Object elem = sel.getFirstElement();
		if (elem instanceof IResource){
			return (IResource) elem;
		}
		// Elements that are not resources directly are adapted to IResource; a failed adaptation
		// gives null.
		if (elem instanceof IAdaptable) {
			elem = ((IAdaptable) elem).getAdapter(IResource.class);
			if (elem instanceof IResource)
				return (IResource) elem;
		}
		return null;
	}
}
