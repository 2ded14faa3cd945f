package com.cyderex.commons.mf.ui.wizards;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;

/**
 * Lets the user pick a container and enter a resource name, and keeps the first problem found in
 * problemType and problemMessage.
 */
public abstract class MFResourceAndContainerGroup implements Listener{

	public static final int PROBLEM_NONE = 0;

	public static final int PROBLEM_RESOURCE_EMPTY = 1;

	public static final int PROBLEM_RESOURCE_EXIST = 2;

	public static final int PROBLEM_PATH_INVALID = 4;

	public static final int PROBLEM_CONTAINER_EMPTY = 5;

	public static final int PROBLEM_PROJECT_DOES_NOT_EXIST = 6;

	public static final int PROBLEM_NAME_INVALID = 7;
	
	public static final int PROBLEM_PATH_OCCUPIED = 8;

	private Listener client;

	private boolean allowExistingResources = false;

	private String resourceType = IDEWorkbenchMessages.ResourceGroup_resource;

	private boolean showClosedProjects = true;

	private String problemMessage = ""; //$NON-NLS-1$

	private int problemType = PROBLEM_NONE;

	private MFContainerSelectionGroup containerGroup;

	private Text resourceNameField;

	private String resourceExtension;

	private static final int SIZING_TEXT_FIELD_WIDTH = 250;

	/**
	 * Shows closed projects and uses the default height of the container group.
	 */
	public MFResourceAndContainerGroup(Composite parent, Listener client,
			String resourceFieldLabel, String resourceType) {
		this(parent, client, resourceFieldLabel, resourceType, true);
	}

	public MFResourceAndContainerGroup(Composite parent, Listener client,
			String resourceFieldLabel, String resourceType,
			boolean showClosedProjects) {
		this(parent, client, resourceFieldLabel, resourceType,
				showClosedProjects, -1);
	}

	/**
	 * Until createContents returns, client is null, so events fired while the widgets are built
	 * are validated but not forwarded.
	 */
	public MFResourceAndContainerGroup(Composite parent, Listener client,
			String resourceFieldLabel, String resourceType,
			boolean showClosedProjects, int heightHint) {
		this.resourceType = resourceType;
		this.showClosedProjects = showClosedProjects;

		createContents(parent, resourceFieldLabel, heightHint);
		this.client = client;
	}

	/**
	 * Reflects only the most recent validateControls run.
	 */
	public boolean areAllValuesValid() {

		if (problemType == PROBLEM_NONE) {
			return true;
		}

		return false;

	}

	protected void createContents(Composite parent, String resourceLabelString,
			int heightHint) {
		Font font = parent.getFont();

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		composite
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setFont(font);

		// A heightHint of -1 means the container group keeps its default size. Any other value
		// also fixes the width of the text field.
		if (heightHint == -1) {
			containerGroup = new MFContainerSelectionGroup(composite, this, allowNewContainerName(),
					getContainerSelectionGroupMessage(), showClosedProjects) {

				@Override
				protected MFContainerContentProvider createContainerContentProvider() {
					return MFResourceAndContainerGroup.this.createContainerContentProvider();
				}

				@Override
				protected IPath adjustPath(IPath path){
					return MFResourceAndContainerGroup.this.adjustPath(path);
				}
				
			};
		} else {
			containerGroup = new MFContainerSelectionGroup(composite,this, allowNewContainerName(),
					getContainerSelectionGroupMessage(), showClosedProjects,
					heightHint, SIZING_TEXT_FIELD_WIDTH) {
				@Override
				protected MFContainerContentProvider createContainerContentProvider() {
					return MFResourceAndContainerGroup.this.createContainerContentProvider();
				}

				@Override
				protected IPath adjustPath(IPath path){
					return MFResourceAndContainerGroup.this.adjustPath(path);
				}
			};
		}

		// new resource label and text field
		Composite nameGroup = new Composite(composite, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginWidth = 0;
		nameGroup.setLayout(layout);
		nameGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		nameGroup.setFont(font);

		Label label = new Label(nameGroup, SWT.NONE);
		label.setText(resourceLabelString);
		label.setFont(font);

		resourceNameField = new Text(nameGroup, SWT.BORDER);
		resourceNameField.addListener(SWT.Modify, this);
		resourceNameField.addFocusListener(new FocusAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * org.eclipse.swt.events.FocusAdapter#focusLost(org.eclipse.swt
			 * .events.FocusEvent)
			 */
			public void focusLost(FocusEvent e) {
				handleResourceNameFocusLostEvent();
			}
		});
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = SIZING_TEXT_FIELD_WIDTH;
		resourceNameField.setLayoutData(data);
		resourceNameField.setFont(font);
		// Sets the initial problem state, such as an empty name, before the user has typed
		// anything.
		validateControls();
	}

	protected boolean allowNewContainerName(){
		return true;
	}
	
	/**
	 * Get the optional display message for the container selection group.
	 * 
	 * @return The message to be displayed or <code>null</code> if there is no
	 *         message
	 */
	public String getContainerSelectionGroupMessage() {
		return null;
	}

	protected abstract IPath adjustPath(IPath path);

	protected abstract MFContainerContentProvider createContainerContentProvider();
	
	/**
	 * Return the full path of the selected container.
	 * 
	 * @return the container path
	 */
	public IPath getContainerFullPath() {
		return containerGroup.getContainerFullPath();
	}

	/**
	 * Returns the problem message. If there is a problem, returns the message
	 * describing it. If there is no problem, the return value is undefined.
	 * 
	 * @return The problem message
	 * @see getProblemType()
	 */
	public String getProblemMessage() {
		return problemMessage;
	}

	/**
	 * Returns the problem type. This value is only valid if there is a problem
	 * with the resource name and/or path.
	 * 
	 * @return The problem type
	 */
	public int getProblemType() {
		return problemType;
	}

	/**
	 * Returns the value of the resource field - with an extension if set using
	 * setResourceExtension.
	 * 
	 * @return java.lang.String
	 */
	public String getResource() {
		// Example: with extension "xml", the text "model" gives "model.xml", while "model.xml"
		// stays as it is.
		String resource = resourceNameField.getText();
		if (useResourceExtension())
			return resource + '.' + resourceExtension;
		return resource;
	}

	/**
	 * Returns the String that will be appended to the end of the name if any
	 * exists.
	 * 
	 * @return java.lang.String
	 */
	public String getResourceExtension() {
		return resourceExtension;
	}
	
	
	/*
	 * Check whether or not to include the resource extension in the text field.
	 */
	private boolean useResourceExtension() {
		// False when there is no extension, when the name is empty, or when the name already ends
		// with "." plus the extension.
		String resource = resourceNameField.getText();

		if (resourceExtension == null || (resourceExtension.length() <= 0))
			return false;

		if (resource.length() <= 0)
			return false;

		return !resource.endsWith('.' + resourceExtension);
	}

	// Private method for handling focus lost from the resourceNameField
	private void handleResourceNameFocusLostEvent() {
		// Writes the extension into the field itself when focus leaves, which also runs validation
		// again.
		if (useResourceExtension())
			setResource(resourceNameField.getText() + '.' + resourceExtension);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
	 */
	public void handleEvent(Event e) {
		validateControls();

		if (client != null)
			client.handleEvent(e);
	}

	/**
	 * Sets whether this selection group should allow the user to select
	 * existing resources. If existing resources are allowed then it is the
	 * responsibility of the receiver to verify that they wish to override the
	 * existing resource elsewhere. In some cases overwriting existing resources
	 * is acceptable and in others it is not.
	 * 
	 * @param value
	 *            The value to set. (The default value is
	 *            <code>false</code>.)
	 */
	public void setAllowExistingResources(boolean value) {
		allowExistingResources = value;
	}

	/*
	 * Select the container at the given path, or the parent of the resource
	 * found there.
	 */
	public void setContainerFullPath(IPath path) {
		// A path that is not a container selects its parent. A path with no member leaves the
		// selection unchanged but is still validated.
		Object o = ResourcesPlugin.getWorkspace().getRoot().findMember(path);

		if (o != null) {
			if (!(o instanceof IContainer)) {
				o = ((IResource) o).getParent();
			}
			containerGroup.setSelectedContainer((IContainer) o);
		}
		validateControls();
	}

	/**
	 * Sets the focus on the receiver. If resource was specified give focus to
	 * the resource
	 */
	public void setFocus() {
		resourceNameField.setSelection(0, resourceNameField.getText().length());
		resourceNameField.setFocus();
	}

	/*
	 * Set the resource name to value.
	 */
	public void setResource(String value) {
		resourceNameField.setText(value);
		validateControls();
	}

	/**
	 * Sets the string that will be appended to the end of the name if any
	 * exists.
	 * 
	 * @param value
	 *            the file extension
	 */
	public void setResourceExtension(String value) {
		resourceExtension = value;
		validateControls();
	}

	/*
	 * Return whether or not the container name field is valid.
	 */
	protected boolean validateContainer() {

		IPath path = containerGroup.getContainerFullPath();
		if (path == null) {
			problemType = PROBLEM_CONTAINER_EMPTY;
			problemMessage = IDEWorkbenchMessages.ResourceGroup_folderEmpty;
			return false;
		}

		// If the project doesn't exist then it is invalid.
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// Segment 0 is the project, so a path with no segments counts as a missing project.
		String projectName = path.segment(0);
		if (projectName == null
				|| !workspace.getRoot().getProject(projectName).exists()) {
			problemType = PROBLEM_PROJECT_DOES_NOT_EXIST;
			problemMessage = IDEWorkbenchMessages.ResourceGroup_noProject;
			return false;
		}

		// if the entire path of the resource has been selected
		IWorkspaceRoot root = workspace.getRoot();
		// Walks up from the full path to the first segment below the project. For example, /p/a/b
		// checks /p/a/b and then /p/a. Any existing file on that chain blocks the path.
		while (path.segmentCount() > 1) {
			IFile file = root.getFile(path);
			if (file.exists()) {
				problemType = PROBLEM_PATH_OCCUPIED;
				problemMessage = NLS.bind(IDEWorkbenchMessages.ResourceGroup_pathOccupied, 
						path.makeRelative());
				return false;
			}
			path = path.removeLastSegments(1);
		}
		
		return true;
	}

	/*
	 * Validate the input fields.
	 */
	protected boolean validateControls() {
		// Calls that come before containerGroup is assigned do nothing and report invalid.
		if (containerGroup == null)
			return false;

		// Clears the state first and then stops at the first failing check, in this order:
		// container, name, full path.
		problemType = PROBLEM_NONE;
		problemMessage = ""; //$NON-NLS-1$

		if (!validateContainer()) {
			return false;
		}

		if (!validateResourceName())
			return false;

		IPath path = containerGroup.getContainerFullPath().append(getResource());
		return validateFullResourcePath(path);
	}

	/*
	 * Validates the full path of the resource.
	 */
	protected boolean validateFullResourcePath(IPath path) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();

		// The full path is checked against folder rules whatever the resource type.
		IStatus result = workspace.validatePath(path.toString(),
				IResource.FOLDER);
		if (!result.isOK()) {
			problemType = PROBLEM_PATH_INVALID;
			problemMessage = result.getMessage();
			return false;
		}

		// An existing folder and an existing file at the path both count as a conflict.
		if (!allowExistingResources) {
			if (workspace.getRoot().getFolder(path).exists()
					|| workspace.getRoot().getFile(path).exists()) {
				problemType = PROBLEM_RESOURCE_EXIST;
				problemMessage = NLS
						.bind(
								IDEWorkbenchMessages.ResourceGroup_nameExists, 
								getResource()); 
				return false;
			}
		}
		return true;
	}

	/*
	 * Validate the resource name field.
	 */
	protected boolean validateResourceName() {
		// The name is checked with the extension applied, as getResource returns it.
		String resourceName = getResource();
		if (resourceName.length() == 0) {
			problemType = PROBLEM_RESOURCE_EMPTY;
			problemMessage = NLS.bind(
					IDEWorkbenchMessages.ResourceGroup_emptyName, 
					resourceType); 
			return false;
		}

		if (!Path.ROOT.isValidPath(resourceName)) {
			problemType = PROBLEM_NAME_INVALID;
			problemMessage = NLS.bind(
					IDEWorkbenchMessages.ResourceGroup_invalidFilename, 
					resourceName); 
			return false;
		}

		return true;
	}

	/**
	 * Returns whether the group allows the user to select existing resources.
	 * 
	 * @return <code>true</code> if existing resources are allowed
	 * @see setAllowExistingResources
	 */
	public boolean getAllowExistingResources() {
		return allowExistingResources;
	}

}
