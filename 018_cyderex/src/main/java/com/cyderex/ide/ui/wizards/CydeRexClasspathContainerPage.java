/*
 * Lets the user choose which CydeRex libraries a classpath container holds, and stores that choice
 * as a bit mask in the last segment of the container path. setSelection keeps the path of the
 * entry being edited. createControl builds four check boxes and ticks them from that mask, or
 * ticks only commons when there is no entry. getSelection reads the boxes back into a new
 * container entry, so createControl must run before it.
 */
package com.cyderex.ide.ui.wizards;

import org.apache.commons.beanutils.PropertyUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.wizards.IClasspathContainerPage;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.PlatformUI;

public class CydeRexClasspathContainerPage extends WizardPage implements IClasspathContainerPage {
    private Button commonsButton;
    private Button runtimeButton;
	private Button unitsButton;
	private Button strutsButton;

    /**
     * Base path of the container; getNewContainerPath appends the decimal mask to it as a new last
     * segment.
     */
    private final IPath containerPath = new Path("com.cyderex.ide.ui.CYDEREX_CONTAINER");
    /**
     * Null for a new container. It is read only in createControl, so it must be set before the
     * control is built.
     */
    private IPath currentContainerPath;

    public CydeRexClasspathContainerPage() {
        super("CydeRex Classpath Container Page");
        setTitle("CydeRex Library");
        setDescription("Select the CydeRex libraries to add.");
    }

    @Override
	public boolean finish() {
        return true;
    }

    @Override
	public IClasspathEntry getSelection() {
        // With no box ticked the mask is 0 and the path ends in "/0".
        return JavaCore.newContainerEntry(this.getNewContainerPath());
    }

    /**
     * Bits: commons 0x02, runtime 0x04, components 0x08, struts 0x10. For example, commons plus
     * runtime gives 6, so the path becomes ".../CYDEREX_CONTAINER/6".
     */
    private IPath getNewContainerPath() {
        int containerMask = 0;
        if (this.commonsButton.getSelection()) {
            containerMask |= 0x02;
        }
        if (this.runtimeButton.getSelection()) {
            containerMask |= 0x04;
        }
        if (this.unitsButton.getSelection()) {
            containerMask |= 0x08;
        }
        if (this.strutsButton.getSelection()) {
            containerMask |= 0x10;
        }
        return this.containerPath.append(Integer.toString(containerMask));
    }

    @Override
	public void setSelection(IClasspathEntry containerEntry) {
        // A null entry leaves the stored path as it was.
        if (containerEntry != null) {
            this.currentContainerPath = containerEntry.getPath();
        }
    }

    @Override
	public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout());

        Group layoutGroup = new Group(container, SWT.NONE);
        layoutGroup.setText("Libraries");
        layoutGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        layoutGroup.setLayout(new GridLayout(1, false));

        this.commonsButton = new Button(layoutGroup, SWT.CHECK);
        this.commonsButton.setText("Commons Libraries");
        this.runtimeButton = new Button(layoutGroup, SWT.CHECK);
        this.runtimeButton.setText("CydeRex Runtime Framework");
        this.unitsButton = new Button(layoutGroup, SWT.CHECK);
        this.unitsButton.setText("CydeRex Components");
        this.strutsButton = new Button(layoutGroup, SWT.CHECK);
        this.strutsButton.setText("CydeRex Struts Extensions");

        setControl(container);

        Dialog.applyDialogFont(container);

        // Decodes the stored mask: a last segment of "20" is 0x14, which ticks runtime and struts
        // and leaves commons and components clear.
        if (this.currentContainerPath != null) {
            int containerMask = Integer.parseInt(this.currentContainerPath.lastSegment());
            this.commonsButton.setSelection((containerMask & 0x2) != 0);
            this.runtimeButton.setSelection((containerMask & 0x4) != 0);
            this.unitsButton.setSelection((containerMask & 0x8) != 0);
            this.strutsButton.setSelection((containerMask & 0x10) != 0);
        } else {
            this.commonsButton.setSelection(true);
        }

		// Runs after the restore, so it overrides the stored mask. The disabled boxes stay ticked,
		// so for such projects getNewContainerPath always sets 0x02 and 0x04.
		if (isUnitsProject()) {
			commonsButton.setSelection(true);
			runtimeButton.setSelection(true);
			commonsButton.setEnabled(false);
			runtimeButton.setEnabled(false);
		}

		// The help context id is "com.cyderex.ide.ui.CydeRexClasspathContainerPage".
		PlatformUI
		    .getWorkbench()
		    .getHelpSystem()
		    .setHelp(
		        container,
		        new StringBuilder("com.cyderex.ide.ui.")
		            .append(
		                CydeRexClasspathContainerPage.class
		                    .getSimpleName()).toString());
	}

	/**
	 * Finds the project behind the current workbench selection and reports whether it has the
	 * units nature. Any failure on the way, such as no active window or no usable selection, gives
	 * false.
	 */
	private boolean isUnitsProject() {
		try {
			IProject project = null;
			Object selection = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService().getSelection();
			if (selection instanceof TreeSelection) {
				selection = ((TreeSelection) selection).getFirstElement();
			}
			// The specific types are tested before IAdaptable because Java projects and resources
			// are themselves adaptable.
			if (selection instanceof IJavaProject) {
				project = ((IJavaProject) selection).getProject();
			} else if (selection instanceof IResource) {
				project = ((IResource) selection).getProject();
			} else if (selection instanceof IAdaptable) {
				IResource res = ((IAdaptable) selection).getAdapter(IResource.class);
				if (res!=null) {
					project = res.getProject();
				}
			}
			// As a last resort, reads a "javaProject" bean property by reflection. If the object
			// has no such property or its value is null, the exception is caught below and the
			// result is false.
			if (project==null) {
				project = ((IJavaProject) PropertyUtils.getProperty(selection, "javaProject")).getProject();
			}
			if (project ==null) {
				return false;
			}
			return project.hasNature("com.cyderex.ide.units.wrunitsnature");
		} catch (Throwable t) {
			return false;
		}
	}

}
