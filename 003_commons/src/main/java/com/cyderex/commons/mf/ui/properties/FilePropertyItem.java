/*
 * A property row for a path attribute, shown in a text that is never enabled and changed only
 * through its links. Link 0 opens a directory dialog seeded with the current value and writes the
 * choice back. When externalEditorsCount is above 2, link 1 opens the resolved workspace file and
 * link 2 clears the value; otherwise link 1 clears. refresh shows the value, abbreviated when a
 * width is configured, and sets the "Resource not found" error when a non-blank path does not
 * resolve to an accessible file.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class FilePropertyItem extends AbstractMFPropertyItem {
    /**
     * Attribute read as "@" + attrName and written through valueChanged.
     */
    public final String attrName;

    public FilePropertyItem(String attrName, String labelText, int externalEditorsCount) {
        super(labelText, externalEditorsCount);
        this.attrName = attrName;
    }

    protected final Control createPropertyControl(Composite parent, MFPropertySection propSection) {
        Text fileText = propSection.getWidgetFactory().createText(parent, "");
        return fileText;
    }

    @Override
    protected final void setEnabledCtrl(boolean ctrlEditable) {
        // Always passes false, whatever the argument says.
        super.setEnabledCtrl(false); // never enable property item
    }

    protected ImageHyperlink createImageHyperlink(final Composite parent, final MFPropertySection propSection, int index) {
        if (index == 0) {
            final ImageHyperlink link = createBrowseHyperlink(parent, propSection);
            link.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                public void linkActivated(HyperlinkEvent e) {
                    IMFElement model = propSection.getSingleModel();
                    if (model == null) {
                        return;
                    }
                    String oldValue = model.valueOf(new StringBuilder().append('@').append(attrName).toString());
                    // A null result, such as a cancelled dialog, leaves the attribute unchanged.
                    String newValue = openDialog(link.getShell(), oldValue, model);
                    if (newValue != null) {
                        propSection.valueChanged(attrName, newValue, "Change " + getLabelText());
                    }
                }
            });
            return link;
        } else if (index == 1 && externalEditorsCount > 2) {
            final ImageHyperlink link = createImageHyperlink(parent, propSection, "Edit", MFImages.EDIT.get(),
                MFImages.EDIT.get());

            link.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                public void linkActivated(HyperlinkEvent e) {
                    IMFElement model = propSection.getSingleModel();
                    if (model == null) {
                        return;
                    }
                    String attrValue = model.valueOf(new StringBuilder().append('@').append(attrName).toString());
                    IFile file = computeFile(attrValue, model);
                    if (file == null) {
                        return;
                    }
                    // Opens the file only when it is accessible; otherwise the link does nothing.
                    if (file.isAccessible()) {
                        MFUIPlugin.openFile(file, false, link.getDisplay());
                    }
                }
            });
            return link;
        } else if ((index == 1 && externalEditorsCount <= 2) || (index == 2 && externalEditorsCount > 2)) {
            ImageHyperlink clearLink = createClearHyperlink(parent, propSection);
            clearLink.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                public void linkActivated(HyperlinkEvent e) {
                    propSection.valueChanged(attrName, "", "Clear " + getLabelText());
                }
            });
            return clearLink;
        } else {
            return null;
        }
    }

    /**
     * Returns the chosen directory or null on cancel. Subclasses may override this to use another
     * dialog.
     */
    protected String openDialog(Shell shell, String oldValue, IMFElement model) {
        DirectoryDialog dialog = new DirectoryDialog(shell, SWT.OPEN);
        dialog.setMessage("Select the output path");
        dialog.setFilterPath(oldValue);
        return dialog.open();
    }

    /**
     * Treats the value as a path relative to the workspace root.
     */
    protected IFile computeFile(String attrValue, IMFElement model) {
        return Workspaces.getRoot().getFile(new Path(attrValue));
    }

    public final void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
        // Unlike the other items, this shows a value only for a non-null model.
        if (model == null) {
            setErrorStatus(null);
            ((Text) ctrl).setText("");
            return;
        }
        final String attrValue = model.valueOf(new StringBuilder().append('@').append(attrName).toString());
        // Clears any earlier error first, so blank values never show one. An exception while
        // resolving is logged, and the text is still shown.
        setErrorStatus(null);
        try {
            if (StringUtils.isNotBlank(attrValue)) {
                IFile file = computeFile(attrValue, model);
                if (file == null || !file.isAccessible()) {
                    setErrorStatus("Resource not found");
                }
            }
        } catch (Throwable e) {
            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
        }
        String displayText = attrValue;

        // Example with width 10: "abcdefghijkl" is shown as "abcdefg...".
        if (IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0) {
            displayText = StringUtils.abbreviate(displayText, IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
        }
        ((Text) ctrl).setText(displayText);
    }
}
