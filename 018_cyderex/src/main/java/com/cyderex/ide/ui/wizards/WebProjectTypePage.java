/*
 * Offers a radio choice between the default web project and each type contributed to the web
 * project type extension point, and remembers the template file of the chosen one. createControl
 * loads the types sorted by name and builds a preselected default radio followed by one radio per
 * type. Each radio's listener writes its type's template into the shared field, which stays null
 * for the default. The static helpers read the same extension point to list the types, find one by
 * id or locate the bundled default template.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.ui.wizards.WebProjectWizard.WebProjectType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.osgi.framework.Bundle;

public class WebProjectTypePage extends WizardPage {

    private static final String WEB_PROJECT_TYPE_EXTENSION_POINT = "com.cyderex.webProjectType";

    /**
     * Null while the default radio is selected, since selecting a radio from code sends no event.
     */
    private File projectTemplateFile;

    public WebProjectTypePage(String pageName) {
        super(pageName);
    }

    @Override
    public void createControl(Composite parent) {
        List<WebProjectType> projectTypes = null;
        try {
            projectTypes = getWebProjectTypes();
        } catch (Throwable t) {
            ExceptionDialog.openException(Workbenches.getActiveShell(),
                    "Error Creating Project", "Unable to load the project type",
                    t);
        }

        Composite topLevel = new Composite(parent, SWT.NONE);
        topLevel.setLayout(new GridLayout());
        topLevel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
        topLevel.setFont(parent.getFont());

        // The default is preselected, so the page is complete at once.
        createTypeItem(null, topLevel).setSelection(true);
        if (projectTypes != null) {
            for (Iterator<WebProjectType> iterator = projectTypes.iterator(); iterator
                    .hasNext();) {
                createTypeItem(iterator.next(), topLevel);
            }
        }

        setErrorMessage(null);
        setMessage(null);
        setControl(topLevel);
        setPageComplete(true);

    }

    /**
     * A null type makes the default radio, whose listener stores null.
     */
    private Button createTypeItem(WebProjectType type, Composite parent) {
        String text = type != null ? type.typeName
                : "CydeRex Default Web Project";
        Button typeButton = new Button(parent, SWT.RADIO);
        typeButton.setText(text);
        typeButton.addSelectionListener(new TypeButtonListener(type));
        return typeButton;
    }

    private class TypeButtonListener extends SelectionAdapter {
        private WebProjectType type;

        public TypeButtonListener(WebProjectType type) {
            this.type = type;
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            // SWT sends a selection event to the radio that loses its selection as well as to the
            // one that gains it. Ignoring the deselected one keeps the field on the newly chosen
            // type.
            if (!((Button) e.getSource()).getSelection()) {
                return;
            }
            projectTemplateFile = type != null ? type.projectTemplateFile : null;
        }
    }

    public File getProjectTemplateFile() {
        return projectTemplateFile;
    }

    /**
     * Each element becomes a WebProjectType, whose constructor throws when its template cannot be
     * resolved, so one bad contribution fails the whole list. Names are compared ignoring case:
     * "beta", "Alpha", "gamma" sort as "Alpha", "beta", "gamma".
     */
    public static List<WebProjectType> getWebProjectTypes() throws CoreException {
        IConfigurationElement[] points = getWebProjectTypeExtensionPoints();
        List<WebProjectType> types = new ArrayList<WebProjectType>();
        for (int i = 0; i < points.length; i++) {
            types.add(new WebProjectType(points[i]));
        }
        Collections.sort(types, new Comparator<WebProjectType>() {
            @Override
            public int compare(WebProjectType o1, WebProjectType o2) {
                return o1.typeName.compareToIgnoreCase(o2.typeName);
            }
        });
        return types;
    }

    public static IConfigurationElement[] getWebProjectTypeExtensionPoints() {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint extensionPoint = registry
                .getExtensionPoint(WEB_PROJECT_TYPE_EXTENSION_POINT);
        // Returns the elements of every extension contributed to the point, in registry order.
        return extensionPoint.getConfigurationElements();
    }

    /**
     * Resolves Projects/Standard.template inside the com.cyderex.ide.ui bundle to a local file
     * URL. An IOException becomes a CoreException that names that path.
     */
    public static File getDefaultTemplateFile() throws CoreException {
        try {
            Bundle bundle = Platform.getBundle("com.cyderex.ide.ui");
            return new File(FileLocator.toFileURL(
                bundle.getEntry("Projects/Standard.template")).getFile());
        } catch (IOException e) {
            throw new CoreException(new Status(Status.ERROR,
                    "com.cyderex.ide.ui", 0,
                    "Could not read Projects/Standard.template", e));
        }
    }

    /**
     * Scans the contributions for a typeId equal to projectTypeId, which must not be null. The
     * first match wins, and no match gives null.
     */
    public static WebProjectType getWebProjectType(String projectTypeId) throws CoreException {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint extensionPoint = registry.getExtensionPoint(WEB_PROJECT_TYPE_EXTENSION_POINT);
        IConfigurationElement[] points = extensionPoint.getConfigurationElements();
        for (int i = 0; i < points.length; i++) {
            if (projectTypeId.equals(points[i].getAttribute("typeId"))) {
                return new WebProjectType(points[i]);
            }
        }
        return null;
    }
}
