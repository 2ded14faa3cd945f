/*
 * Shows a tree of workspace resources under a project or its WebContent folder, next to a text
 * field, and turns the typed or selected path into a single IFile result. Picking a tree node
 * writes its root-relative path into the text field. Every selection change, key release and text
 * change then rebuilds the result from that field, and OK is enabled only when the result is an
 * IFile. The content provider filters children and can hide folders that have no visible
 * descendants. When showRoot is set, the input is wrapped so the root itself becomes the one top
 * node. The static chooseFile helpers build the dialog, may offer to create
 * WebContent/WEB-INF/descr, and open it. After OK they pass the file to MFPlugin.mkdirs, can
 * create it empty, and return a DialogResult.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.properties.TextChangeHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class WorkspaceFileSelectionDialog extends ElementTreeSelectionDialog
{
	private String extension;
	/**
	 * Size hints measured in characters, not pixels; createDialogArea converts them with the
	 * dialog font, and setSize overwrites both.
	 */
	private int fWidth = 100;
	private int fHeight = 24;
	private Text textField;
	/**
	 * When true, setInput wraps the input in a RootWrapper and the tree auto-expands one level
	 * deeper.
	 */
	private final boolean showRoot;
	/**
	 * Stays null until createNewFileArea runs, which is why updateTextField checks it before use.
	 */
	private TextChangeHelper textListener;
	/**
	 * Never null after construction; a blank value turns off the overwrite confirmation, and a
	 * non-blank value doubles as that confirmation's title.
	 */
	private final String askConfirmTitleIfExists;
	public static final String WEB_CONTENT_FOLDER = "WebContent";
	private String textFieldLabel = "File";

	/**
	 * Builds the WebContentTreeProvider and delegates; the filter is installed on that provider,
	 * not on the dialog.
	 */
	public WorkspaceFileSelectionDialog(Shell parent,
			ILabelProvider labelProvider, IFilter filter, String extension,
			boolean showRoot, String askConfirmTitleIfExists, boolean showEmtpyFolder)
	{
		this(parent, labelProvider, new WebContentTreeProvider(showEmtpyFolder),
				filter, extension, showRoot, askConfirmTitleIfExists);
	}

	/**
	 * Receives the provider as a parameter so it can still be referenced after super() and given
	 * the filter; the public constructor creates it inline inside this(...), so it cannot keep a
	 * handle of its own.
	 */
	private WorkspaceFileSelectionDialog(Shell parent,
			ILabelProvider labelProvider,
			WebContentTreeProvider contentProvider, IFilter filter,
			String extension, boolean showRoot, String askConfirmTitleIfExists)
	{
		super(parent, labelProvider, contentProvider);
		this.showRoot = showRoot;
		this.extension = extension;
		this.askConfirmTitleIfExists = StringUtils.defaultString(askConfirmTitleIfExists);
		contentProvider.setFilter(filter);
	}

	/**
	 * Read once, when createNewFileArea builds the field, so it must be set before the dialog is
	 * opened.
	 */
	public void setTextFieldLabel(String textFieldLabel) {
		this.textFieldLabel = textFieldLabel;
	}

	public String getTextFieldLabel() {
		return textFieldLabel;
	}

	@Override
	protected TreeViewer doCreateTreeViewer(Composite parent, int style)
	{
		TreeViewer treeViewer = super.doCreateTreeViewer(parent, style);
		// Expands three levels below the input; the extra level covers the RootWrapper node that
		// sits above the real root.
		treeViewer.setAutoExpandLevel(3 + (showRoot ? 1 : 0));
		return treeViewer;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite composite = (Composite) super.createDialogArea(parent);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = convertWidthInCharsToPixels(fWidth);
		data.heightHint = convertHeightInCharsToPixels(fHeight);
		composite.setLayoutData(data);
		Composite newFileArea = createNewFileArea(composite);
		data = new GridData(GridData.FILL_HORIZONTAL);
		newFileArea.setLayoutData(data);
		TreeViewer treeViewer = getTreeViewer();
		Tree treeWidget = treeViewer.getTree();
		// Keeps the new-file area's enabled state in step with the tree.
		newFileArea.setEnabled(treeWidget.isEnabled());
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				updateTextField();
				updateOKButton();
			}
		});
		return composite;
	}

	@Override
	protected Control createContents(Composite parent)
	{
		Control ctrl = super.createContents(parent);
		// Runs after the buttons exist, so the OK state matches the text field from the start.
		updateOKButton();
		return ctrl;
	}

	@Override
	public void setSize(int width, int height)
	{
		super.setSize(width, height);
		fWidth = width;
		fHeight = height;
	}
	
	/**
	 * Unwraps a RootWrapper when showRoot is on; the result is null if no input was set, a case
	 * computeResult guards against.
	 */
	private IContainer getRoot() {
		Object root = getTreeViewer().getInput();
		if (root instanceof RootWrapper)
			root = ((RootWrapper)root).root;
		return (IContainer) root;
	}

	private IPath getRootPath() {
		return getRoot().getFullPath();
	}

	/**
	 * Writes the selection's path relative to the root into the field. With root /P/WebContent,
	 * file /P/WebContent/a.html gives "a.html" and folder /P/WebContent/css gives "css/".
	 * Selecting the root itself gives "/", which is then stripped to "". A non-resource selection
	 * also gives "". The setText call is marked to textListener as a non-user change.
	 */
	protected final void updateTextField()
	{
		if (textListener != null)
			textListener.startNonUserChange();
		try
		{
			Object treeSel = ((IStructuredSelection) getTreeViewer()
					.getSelection()).getFirstElement();
			String newValue = "";
			if (treeSel instanceof IResource)
			{
				IResource res = (IResource) treeSel;
				IPath fullPath = res.getFullPath();
				IPath rootPath = getRootPath();
				// Only the leading root path is removed, so the value stays relative to the input,
				// whichever project or folder that is.
				newValue = StringUtils.removeStart(fullPath.toString(), rootPath.toString());
				if (res instanceof IContainer)
					newValue += "/";
				
				newValue = StringUtils.removeStart(newValue, "/");
			}
			textField.setText(newValue);
		}
		finally
		{
			if (textListener != null)
				textListener.finishNonUserChange();
		}
	}

	/**
	 * Both statuses have empty messages; only their severity matters, because updateStatus in the
	 * selection-status dialog enables OK for OK severity and disables it for ERROR.
	 */
	private static final Status OK_STATUS = new Status(Status.OK,
			"com.cyderex.ide.ui", Status.OK, "", null);
	private static final Status ERROR_STATUS = new Status(Status.ERROR,
			"com.cyderex.ide.ui", Status.ERROR, "", null);

	/**
	 * Recomputes the result from the text field first, so the OK state always reflects the current
	 * text, not just the tree selection.
	 */
	protected final void updateOKButton()
	{
		computeResult();
		if (getFirstResult() instanceof IFile)
		{
			updateStatus(OK_STATUS);
		}
		else
		{
			updateStatus(ERROR_STATUS);
		}
	}

	protected void updateOKStatus()
	{

	}
	
	/**
	 * OK goes ahead only when the result is an IFile. If a confirmation title is set and that file
	 * already exists, the user is asked first, and declining keeps the dialog open. Example: root
	 * /P/WebContent and existing /P/WebContent/pages/x.html produce the message naming
	 * "pages/x.html". Other buttons go to the superclass.
	 */
	protected void buttonPressed(int buttonId) {
		if (buttonId == Window.OK) {
			Object res = getFirstResult();
			if (!(res instanceof IFile))
				return;

			if (!StringUtils.isBlank(askConfirmTitleIfExists)) {
				computeResult();
				if (getFirstResult() instanceof IFile) {
					IFile file = (IFile) res;
					if (file.exists()) {
						IPath fullPath = file.getFullPath();
						IPath rootPath = getRootPath();
						String temp = StringUtils.removeStart(fullPath.toString(), rootPath.toString());
						temp = StringUtils.removeStart(temp, "/");
						final String message = "Are you sure you want to replace the file " + temp + " ?";
						if (!MessageDialog.openConfirm(getShell(), askConfirmTitleIfExists, message)) {
							return;
						}
					}
				}
			}
			okPressed();
		} else
			super.buttonPressed(buttonId);
	}

	/**
	 * The text field decides the result in every branch, replacing whatever super.computeResult
	 * took from the tree. Empty text or a trailing "/" (a folder) gives no result. Otherwise the
	 * text is made absolute and resolved against the root with getFile, which yields a handle
	 * whether or not the file exists.
	 */
	@Override
	protected void computeResult()
	{
		super.computeResult();
		String newFileName = textField.getText().trim();
		if (newFileName.equals("") || newFileName.endsWith("/"))
			setResult(null);
		else
		{
			if (!newFileName.startsWith("/"))
			{
				newFileName = "/" + newFileName;
			}
			// The extension is added only when the last segment has no dot. With extension "html",
			// "pages/index" becomes "/pages/index.html", while "pages/index.jsp" is left
			// unchanged.
			if (!StringUtils.isBlank(extension))
			{
				String temp = StringUtils.removeStart(newFileName, "/");
				String temp2 = temp.substring(temp.lastIndexOf('/') + 1);
				if (temp2.length() > 0 && temp2.indexOf('.') < 0)
					newFileName += '.' + extension;
			}
			IContainer root = getRoot();
			IResource newRes = (root == null) ? null : root.getFile(new Path(newFileName));
			if (newRes instanceof IFile)
				setResult(Collections.singletonList((IFile) newRes));
			else
				setResult(null);
		}
	}

	/**
	 * Lays out a two-column row, label and field, with no margins. Key releases and the
	 * TextChangeHelper's textChanged both feed updateOKButton, so typed and pasted edits refresh
	 * the OK state.
	 */
	protected Composite createNewFileArea(Composite parent)
	{
		Composite newFileArea = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 10;
		newFileArea.setLayout(gl);

		textField = DialogUtils.createStringField(newFileArea, textFieldLabel+':');
		textField.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{
				updateOKButton();
			}
		});
		textListener = new TextChangeHelper()
		{
			public void textChanged(Control control)
			{
				updateOKButton();
			}
		};
		textListener.startListeningForEnter(textField);
		textListener.startListeningTo(textField);
		return newFileArea;
	}

	/**
	 * With showRoot on, the provider answers the RootWrapper with the root alone, so the root
	 * shows as the single top node.
	 */
	public void setInput(Object input)
	{
		if (showRoot)
			super.setInput(new RootWrapper(input));
		else
			super.setInput(input);
	}

	public static class RootWrapper
	{
		public final Object root;

		public RootWrapper(Object root)
		{
			this.root = root;
		}
	}
	
	/**
	 * Returns true if WebContent exists or was just created. It returns false if the user
	 * declines, or if creation fails, after showing the error. The folders are created parent
	 * first: WebContent, then WEB-INF, then descr, each with force and local set to true.
	 */
	public static boolean checkDeployFolder(IProject project, Shell shell) {
		IFolder deployFolder = project.getFolder(WEB_CONTENT_FOLDER);
		if (!deployFolder.exists()) {
			boolean create = MessageDialog.openConfirm(shell,
					"Missing " + WEB_CONTENT_FOLDER + " Folder",
					"In order to select a file, a special folder named "
							+ WEB_CONTENT_FOLDER
							+ " must be created under the project, where all the extra resources to be published to the server must be stored."
							+ "\n\nWhen possible, it is recommended to store such extra resources under "
							+ WEB_CONTENT_FOLDER
							+ "/WEB-INF, to prevent unauthorized access at run-time."
							+ "\n\nWould you like to create the "
							+ WEB_CONTENT_FOLDER + " folder ?");
			if (!create)
				return false;

			try {
				deployFolder.create(true, true, null);
				IFolder webInfFolder = deployFolder.getFolder("WEB-INF");
				webInfFolder.create(true, true, null);
				IFolder descrFolder = webInfFolder.getFolder("descr");
				descrFolder.create(true, true, null);
			} catch (CoreException e) {
				ExceptionDialog.openException(shell,
						"Deploy Folder Error",
						"Unable to create the deploy folder.", e);
				return false;
			}
		}
		return true;
	}

	public static final DialogResult chooseFile(IMFElement elem, String attrName, String extension,
			Shell shell, String descriptionDialog, String askConfirmTitleIfExists) {
		return chooseFileWithInitialValue(elem.getRootElement(), (attrName!=null) ? elem.valueOf("@"+attrName) : "",
				extension, shell, descriptionDialog, true, true, askConfirmTitleIfExists);
	}

	/**
	 * Uses defaults: no extra filter, the field label unchanged ("File"), title "File Selection",
	 * empty folders shown, and the deploy folder checked.
	 */
	public static final DialogResult chooseFileWithInitialValue(IMFRootElement rootElement, String initialValue,
			String extension, Shell shell, String descriptionDialog, boolean showOnlyWebContent, boolean ensureCreatedFile,
			String askConfirmTitleIfExists) {
		return chooseFileWithInitialValue(rootElement, initialValue, extension, shell, descriptionDialog, showOnlyWebContent,
				ensureCreatedFile, askConfirmTitleIfExists, null, null, "File Selection", true,true);
	}
	
	/**
	 * The combined filter works in this order: with showOnlyWebContent, a direct child of a
	 * project passes only if it is named WebContent. Folders whose names start with "." or equal
	 * "Model" in any case are hidden. Anything left goes to the caller's filter, if one is given.
	 * Returns null on cancel, on a declined or failed deploy-folder check, or when the result is
	 * not a file.
	 */
	public static final DialogResult chooseFileWithInitialValue(IMFRootElement rootElement, String initialValue,
			String extension, Shell shell, String descriptionDialog, boolean showOnlyWebContent, boolean ensureCreatedFile,
			String askConfirmTitleIfExists, final IFilter filter, String textFieldLabel, String title, boolean showEmtpyFolder, boolean needCheckDeployFolder) {
		WorkspaceFileSelectionDialog dialog = new WorkspaceFileSelectionDialog(
				shell, new WorkbenchLabelProvider(), new IFilter() {
					public boolean select(Object toTest) {
						if (showOnlyWebContent && toTest instanceof IResource) {
							IResource resource = (IResource)toTest;
							IContainer parent = resource.getParent();
							if (parent instanceof IProject) {
								return WEB_CONTENT_FOLDER.equals(resource.getName());
							}
						}
						if (toTest instanceof IFolder) {
							String folderName = ((IFolder)toTest).getName();
							if (folderName.startsWith(".") || "Model".equalsIgnoreCase(folderName))
								return false;
						}
						if (filter != null)
							return filter.select(toTest);
						return true;
					}
				}, extension, true, askConfirmTitleIfExists, showEmtpyFolder);
		if (textFieldLabel != null) {
			dialog.setTextFieldLabel(textFieldLabel);
		}
		// If the root element has no backing file, no input or initial selection is set and the
		// dialog opens on an empty tree.
		IFile file = MFPlugin.getDefault().getFile(rootElement);
		if (file != null) {
			
			IProject project = file.getProject();

			if (needCheckDeployFolder) {
				if (!checkDeployFolder(project, shell))
					return null;
			}

			if (showOnlyWebContent) {
				IFolder deployFolder = project.getFolder(WEB_CONTENT_FOLDER);
				dialog.setInput(deployFolder);
				// The initial value is looked up relative to the same container used as input, so
				// its format must match that base.
				dialog.setInitialSelection(deployFolder.findMember(initialValue));
			} else {
				dialog.setInput(project);
				dialog.setInitialSelection(project.findMember(initialValue));
			}
		}

		dialog.setTitle(title);
		dialog.setMessage(descriptionDialog);
		dialog.setAllowMultiple(false);
		if (dialog.open() == Window.OK)
		{
			if (dialog.getFirstResult() instanceof IFile)
			{
				IFile wsFile = (IFile) dialog.getFirstResult();
				boolean fileCreatedFlag = false;
				// Any failure while preparing or creating the file is logged and swallowed; the
				// result is still returned, with fileCreatedFlag false.
				try {
					MFPlugin.mkdirs(wsFile);
					if (ensureCreatedFile && !wsFile.exists())
					{
						wsFile.create(IOUtils.toInputStream(""), true, null);
						fileCreatedFlag = true;
					}
				} catch (Throwable ex) {
					WRUIStartupPlugin.logException(ex, ex.getLocalizedMessage(), "com.cyderex.ide.ui");
				}
				// The path is relative to the project; in WebContent mode its first segment is
				// dropped, so WebContent/pages/a.html becomes pages/a.html.
				IPath path = wsFile.getProjectRelativePath();
				if (showOnlyWebContent)
					path = path.removeFirstSegments(1);
				return new DialogResult(path, wsFile, fileCreatedFlag);
			}
		}
		return null;
	}
	
	public static final class DialogResult {
		public final IPath path;
		public final IFile file;
		public final boolean fileCreatedFlag;
		
		public DialogResult(IPath path, IFile file, boolean fileCreatedFlag) {
			this.path = path;
			this.file = file;
			this.fileCreatedFlag = fileCreatedFlag;
		}
	}

	/**
	 * Supplies filtered children of containers. When showEmtpyFolder is false, a folder is kept
	 * only if its own filtered children, computed recursively, are non-empty. So a folder holding
	 * only empty folders is hidden too.
	 */
	public static class WebContentTreeProvider implements ITreeContentProvider
	{
		private final boolean showEmtpyFolder;
		private IFilter filter;
		
		public WebContentTreeProvider(boolean showEmtpyFolder) {
			this.showEmtpyFolder = showEmtpyFolder;
		}
		
		void setFilter(IFilter filter) {
			this.filter = filter;
		}
		
		public Object[] getChildren(Object element)
		{
			return getChildrenAsList(element).toArray();
		}
		
		private List<? extends Object> getChildrenAsList(Object element)
		{
			// The wrapper's single child is the root itself, returned without passing through the
			// filter.
			if (element instanceof RootWrapper)
				return Collections.singletonList((((RootWrapper) element).root));
			
			List<IResource> children = new ArrayList<IResource>();
			if (element instanceof IContainer)
			{
				IContainer container = (IContainer) element;
				try
				{
					// If members() throws, the exception is swallowed and the container shows no
					// children.
					IResource[] resources = container.members();
					for (int i = 0; i < resources.length; i++)
					{
						IResource res = resources[i];
						if (filter != null && !filter.select(res))
							continue;
						if (!showEmtpyFolder && res instanceof IFolder) {
							List<? extends Object> subChildren = getChildrenAsList(res);
							if (subChildren.isEmpty())
								continue;
						}
						children.add(res);
					}
				}
				catch (CoreException e)
				{
				}
			}
			return children;
		}

		/**
		 * Builds the full child list, including the recursive empty-folder checks, just to test
		 * whether it is empty.
		 */
		public boolean hasChildren(Object element)
		{
			if (getChildren(element).length > 0)
				return true;
			return false;
		}

		/**
		 * The viewer's top-level elements are the input's filtered children, or the root alone
		 * when the input is wrapped.
		 */
		public Object[] getElements(Object element)
		{
			return getChildren(element);
		}

		public Object getParent(Object element)
		{
			return ((IResource) element).getParent();
		}

		public void dispose()
		{
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
		}
	}
}
