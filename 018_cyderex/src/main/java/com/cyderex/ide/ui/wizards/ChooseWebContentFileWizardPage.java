/*
 * Wizard page for choosing a new file under a deploy folder. Selecting a node in the web-content
 * tree fills in its path relative to the tree root, and the user can then edit that path. On each
 * selection, key release or text change, updateState recomputes fileTemplate from the text, sets a
 * message and updates page completion. Double-clicking advances to the next page when the page is
 * complete.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.mf.ui.properties.TextChangeHelper;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.dialogs.WorkspaceFileSelectionDialog.RootWrapper;
import com.cyderex.ide.ui.dialogs.WorkspaceFileSelectionDialog.WebContentTreeProvider;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class ChooseWebContentFileWizardPage extends WizardPage {

	private final boolean showRoot = true;
	private final IWizard wizard;
	private final IFolder deployFolder;

	private TreeViewer treeViewer;
	private Text textField;	
	private TextChangeHelper textListener;
	private IFile fileTemplate;
	/**
	 * Appended to a name whose last segment has no dot; a blank value turns this off.
	 */
	private String extension = "xml.template";
	private final boolean canExists = false;
	private final String helpId;
		
	public ChooseWebContentFileWizardPage(IFolder deployFolder, IWizard wizard,
			String description, String helpId) {
		super(ChooseWebContentFileWizardPage.class.getSimpleName());
		this.deployFolder = deployFolder;
		this.wizard = wizard;
		this.helpId = helpId;
		setTitle("File Selection");
		setDescription(description);
	}
	
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		
		Composite topLevel = DialogUtils.createComposite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL + GridData.VERTICAL_ALIGN_FILL));

		
		ILabelProvider fLabelProvider = new WorkbenchLabelProvider();
		ITreeContentProvider fContentProvider = new WebContentTreeProvider(showRoot);
		
		// Create the tree viewer
		Tree treeWidget = new Tree(topLevel, SWT.MULTI + SWT.BORDER);
		treeViewer = new TreeViewer(treeWidget);
		treeViewer.setAutoExpandLevel(4);
		treeViewer.setContentProvider(fContentProvider);
		treeViewer.setLabelProvider(fLabelProvider);
		GridData treeViewerDataLayout = new GridData(GridData.FILL_BOTH);
		treeViewerDataLayout.widthHint  = convertWidthInCharsToPixels(60);
		treeViewerDataLayout.heightHint = convertHeightInCharsToPixels(18);
		treeWidget.setLayoutData(treeViewerDataLayout);
		treeWidget.setFont(topLevel.getFont());

		
		// The text is refreshed before validation so that the state reflects the newly selected
		// path.
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateTextField();
				updateState();				
			}
		});
		
		
		
		// Validates first, because fireDoubleClick only advances on a complete page.
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				updateState();
				fireDoubleClick();
			}
		});
		
		treeViewer.setInput(new RootWrapper(deployFolder));		
		
		// The new file part
		Composite newFileArea = DialogUtils.createComposite(topLevel, SWT.NONE);
		GridLayout gl = new GridLayout(2, false); 
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 10;
		newFileArea.setLayout(gl);
		
		
		textField = DialogUtils.createStringField(newFileArea, "File:");
		textField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				updateState();									
			};
		});			
		
		// Reacts to text changes and to Enter in the field, in addition to the key listener above.
		textListener = new TextChangeHelper() {
			@Override
			public void textChanged(Control control) {
				updateState();									
			}
		};		
		
		textListener.startListeningForEnter(textField);
		textListener.startListeningTo(textField);		

		GridData newFileAreaDataLayout = new GridData(GridData.FILL_HORIZONTAL);
		newFileArea.setLayoutData(newFileAreaDataLayout);
		// The file area takes the tree widget's enabled state.
		newFileArea.setEnabled(treeWidget.isEnabled());

		
		setPageComplete(false);
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel, helpId);
	}

	protected void fireDoubleClick() {
		if (wizard!=null && isPageComplete()) {
			// The target page is whichever page the wizard puts after this one.
			wizard.getContainer().showPage(wizard.getNextPage(this));
		}
	}

	/**
	 * Unwraps the RootWrapper given as input in createControl; the input must end up as an
	 * IContainer or the cast fails.
	 */
	private IContainer getRoot() {
		Object root = treeViewer.getInput();
		if (root instanceof RootWrapper)
			root = ((RootWrapper) root).root;
		return ((IContainer) root);
	}

	private IPath getRootPath() {
		return getRoot().getFullPath();
	}

	/**
	 * Clears the result first, so every early return leaves fileTemplate null. Trace: "pages/home"
	 * has last segment "home" with no dot, so it becomes "/pages/home.xml.template", while
	 * "pages/home.xml" is kept as is. For "home", there is no "/" once the leading one is
	 * stripped, so substringAfterLast returns "" and no extension is added.
	 */
	protected void computeResult() {
	    fileTemplate = null;

		// File name typed in the text field
		String newFileName= textField.getText().trim();
		// Empty text or a trailing slash names a folder, so no file results.
		if (newFileName.equals("") || newFileName.endsWith("/")) return;

		if (!newFileName.startsWith("/")) {
			newFileName = "/" + newFileName;
		}

		if (!StringUtils.isBlank(extension)) {
			String relativeName = StringUtils.removeStart(newFileName, "/");
			String lastSegment = StringUtils.substringAfterLast(relativeName, "/");
			if (lastSegment.length()>0 && lastSegment.indexOf('.')<0) {
				newFileName += '.' + extension ;
			}
		}
						
		// The path is resolved against the root container; only a file that does not exist yet is
		// accepted.
		IResource newRes= getRoot().getFile(new Path(newFileName));
		if ((newRes instanceof IFile) && !newRes.exists()) {
			fileTemplate= (IFile)newRes;
		}
	}

	public IFile getFileTemplate() {
		return fileTemplate;
	}

	
	/**
	 * Shows the first selected resource relative to the root, without a leading slash and with a
	 * trailing slash for containers. E.g. root /P/W and file /P/W/a/b.xml give "a/b.xml", and
	 * folder /P/W/a gives "a/". A selection that is not a resource empties the field.
	 */
	protected final void updateTextField() {
		// The programmatic setText is marked as a non-user change, and the finally block ends that
		// mark even if reading the selection throws.
		if (textListener!=null) textListener.startNonUserChange();
		try {
			Object treeSel= ((IStructuredSelection)treeViewer.getSelection()).getFirstElement();
			String newValue= "";
		    if (treeSel instanceof IResource) {
		    	IResource res= (IResource) treeSel;
		    	
		    	IPath fullPath= res.getFullPath();
		        IPath rootPath= getRootPath();
		        newValue= StringUtils.removeStart(fullPath.toString(), rootPath.toString());
	        	if (res instanceof IContainer) {
	        		newValue += "/";
	        	}
	        	newValue=StringUtils.removeStart(newValue, "/");
		    }
		    
		    textField.setText(newValue);			
		} finally {
			if (textListener!=null) textListener.finishNonUserChange();
		}		
	}	

	protected final void updateState() {
		computeResult();
		if (fileTemplate!=null) {
			// The suffix is tested on the file's string form and only produces a warning, so it
			// never blocks completion.
			if (!fileTemplate.toString().endsWith(".template")) {
				setMessage("The file name should end with '.template'", WizardPage.WARNING);				
			} else {
				setMessage(null);
			}
		} else {			
			// Shown when the text is empty, names a folder, or resolves to a file that already
			// exists.
			setMessage("A new file is required", WizardPage.ERROR);
		}
		setPageComplete(fileTemplate!=null);		
	}	

	
}
