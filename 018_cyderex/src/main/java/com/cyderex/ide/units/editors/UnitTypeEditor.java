/*
 * Multi-page form editor for a single unit type's Unit.xml. init checks the workspace location and
 * resolves the IUnitType, either directly or through the file's parent folder. It then parses
 * Unit.xml into one dom4j Document, which all six pages share through getUnitDocument. doSave
 * writes that document back and clears every page's dirty flag. When the editor is opened from a
 * workspace file, it also listens for model changes and closes once the file no longer maps to a
 * unit type.
 */
package com.cyderex.ide.units.editors;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.ErrorTickUpdater;
import com.cyderex.commons.mf.ui.editors.IUpdatableTitleEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitModelChangedListener;
import com.cyderex.ide.units.core.IUnitModelElement;
import com.cyderex.ide.units.core.IUnitType;
import com.cyderex.ide.units.core.UnitModelChangedEvent;
import com.cyderex.ide.units.internal.editors.DocPage;
import com.cyderex.ide.units.internal.editors.GeneralPage;
import com.cyderex.ide.units.internal.editors.LayoutPage;
import com.cyderex.ide.units.internal.editors.LogicPage;
import com.cyderex.ide.units.internal.editors.SubElementsPage;
import com.cyderex.ide.units.internal.editors.VersionPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.ide.IGotoMarker;
import org.xml.sax.SAXException;

/**
 * Editor for Unit Types.
 */
public class UnitTypeEditor extends FormEditor implements IUnitModelChangedListener, IUpdatableTitleEditor, IGotoMarker {
    /**
     * Shared by every page; the pages edit it in place and doSave writes it out.
     */
    private Document unitDoc;
    private IUnitType unitType;
    /**
     * Set only when the input adapts to IFile but not to IUnitType; unitModelChanged relies on it,
     * and it stays null for other inputs.
     */
    private IFile file;
    /**
     * True for unit types outside the workspace; it is passed to each page and makes doSave return
     * without writing.
     */
    private boolean readOnly;
    /**
     * Created only in the file branch of init, hence the null check in dispose.
     */
    private ErrorTickUpdater errorTickUpdater;
    private GeneralPage unitGeneralPage;
    private SubElementsPage unitPropertiesPage;
    private LogicPage unitLogicPage;
    private LayoutPage unitLayoutPage;
    private DocPage unitDocPage;
    private VersionPage unitVersionPage;

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
    	
    	// Check Local Project Folder
        IFileEditorInput fileEditorInput = (input instanceof IFileEditorInput) ? 
        		(IFileEditorInput) input : null;
    	if (fileEditorInput != null) {
			IFile file = fileEditorInput.getFile();
			try {
				// The file's third ancestor must be its project, as in
				// Project/Units/Order/Unit.xml. A file nearer the root yields either a mismatch or
				// a null ancestor, and both failures end in the handler below.
				if (!file.getParent().getParent().getParent().equals(file.getProject())) {
					throw new RuntimeException();
				}
			} catch (Throwable t) {
				//dialog with validation error
				MessageDialog.openError(Workbenches.getActiveShell(), "Error", 
						new StringBuilder("Not a valid Components Project: ")
								.append(file.getName())
								.append(" must be an immediate child of the workspace project").toString());
				PartInitException pie = new PartInitException(
						new Status(Status.ERROR, "com.cyderex.ide.units", Status.ERROR, "Not a valid Components Project", null));
				// The user has already seen the dialog; the exception carries an empty stack
				// trace.
				pie.setStackTrace(new StackTraceElement[0]);
				throw pie;
			}
    	}
    	
        // The superclass init runs only after the location check passes.
        super.init(site, input);
        InputStream inStream = null;
        try {
            // Inputs such as UnitTypeEditorInput adapt straight to IUnitType; file inputs are
            // resolved through the unit model below.
            unitType = input.getAdapter(IUnitType.class);
            if (unitType == null) {
            	file = input.getAdapter(IFile.class);
            	if (file != null) {
            		// The unit type is the model element registered for the file's folder, not for
            		// the file itself.
            		IUnitModelElement elem = UnitsPlugin.getUnitModel().getElementByResource(file.getParent());
            		if (elem instanceof IUnitType) {
            			unitType = (IUnitType) elem;
            		}
                    // Registered only for file inputs, because unitModelChanged needs file to test
                    // whether the unit still exists.
                    UnitsPlugin.getDefault().getUnitModelManager().addModelChangedListener(this);
                    errorTickUpdater = new ErrorTickUpdater(this);
                    errorTickUpdater.updateEditorImage(file);
            	}
            }
            if (unitType == null) {
            	if (file != null) {
            		// With a file, the message suggests reopening that project; without one, a
            		// generic error is raised.
            		throw new PartInitException(new Status(Status.ERROR, "com.cyderex.ide.units", Status.ERROR, 
            				new StringBuilder("Not a valid unit type. Please close and reopen the Components project '")
            				.append(file.getProject().getName())
            				.append("' and try again.").toString(), null));
            	} else {
            		throw new PartInitException(new Status(Status.ERROR, "com.cyderex.ide.units", Status.ERROR,
                    		"Not a valid unit type", null));
            	}
            }
            // Read-only types are read from their filesystem path, and workspace types through the
            // IFile, so the editor sees workspace contents.
            readOnly = !unitType.isWorkspaceUnitType();
            setPartName(unitType.getName());
            SAXReader xmlReader = new SAXReader();
            // Don't resolve external entities
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            if (readOnly) {
                inStream = new FileInputStream(unitType.getAbsolutePath() + File.separator + "Unit.xml");
            } else {
                inStream = unitType.getFolder().getFile("Unit.xml").getContents();
            }
            unitDoc = xmlReader.read(inStream);
        } catch (DocumentException e) {
            throw new PartInitException(new Status(Status.ERROR, "com.cyderex.ide.units", Status.ERROR, "Unable to parse Unit.xml", e));
        } catch (FileNotFoundException e) {
            throw new PartInitException(new Status(Status.ERROR, "com.cyderex.ide.units", Status.ERROR, "Unable to parse Unit.xml", e));
        } catch (SAXException e) {
            throw new PartInitException(new Status(Status.ERROR, "com.cyderex.ide.units", Status.ERROR, "Unable to parse Unit.xml", e));
        } catch (CoreException e) {
        	// Rethrows with the original status so the cause is kept.
        	throw new PartInitException(e.getStatus());
		} finally {
			IOUtils.closeQuietly(inStream);
		}
    }

    public void updatedTitleImage(Image image) {
    	setTitleImage(image);
    }
    
    protected void addPages() {
        try {
        	// Every page gets the same readOnly flag; the addPage order below sets the tab order.
        	unitGeneralPage = new GeneralPage(this, readOnly);
            unitPropertiesPage = new SubElementsPage(this, readOnly);
            unitLogicPage = new LogicPage(this, readOnly);
            unitLayoutPage = new LayoutPage(this, readOnly);
            unitDocPage = new DocPage(this, readOnly);
            unitVersionPage = new VersionPage(this, readOnly);
            addPage(unitGeneralPage);
            addPage(unitPropertiesPage);
            addPage(unitLogicPage);
            addPage(unitLayoutPage);
            addPage(unitDocPage);
            addPage(unitVersionPage);
        } catch (PartInitException e) {
			WRUIStartupPlugin.logException(e, "Unable to create unit type editor", "com.cyderex.ide.units");
        }
    }
    
    public void doSave(IProgressMonitor monitor) {
    	if(readOnly) {
    		return;
    	}
        // Always the workspace file; read-only editors have already returned above.
        IFile file = unitType.getFolder().getFile("Unit.xml");
        StringWriter stringWriter = new StringWriter();
        OutputFormat outFormat = OutputFormat.createPrettyPrint();
		outFormat.setEncoding("UTF-8");
        XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
        // Characters above 127 are written as character references rather than raw text.
        xmlWriter.setMaximumAllowedCharacter(127);
        try {
            xmlWriter.write(unitDoc);
            xmlWriter.flush();
            xmlWriter.close();
            
            // FORCE writes even when the workspace copy is out of sync with disk; KEEP_HISTORY
            // keeps the old contents in local history, and the monitor reports progress.
            file.setContents(IOUtils.toInputStream(stringWriter.toString()), IResource.FORCE | IResource.KEEP_HISTORY, monitor);
        } catch (IOException e) {
        	ExceptionDialog.openException(getSite().getShell(), "Error", "Unable to save the unit configuration", e);
        	// Returning early leaves every page dirty, so the user can save again.
        	return;
		} catch (CoreException e) {
        	ExceptionDialog.openException(getSite().getShell(), "Error", "Unable to save the unit configuration", e);
        	return;
		}
        // Dirty flags are cleared only after a successful write; editorDirtyStateChanged then
        // updates the editor's dirty indicator.
        unitGeneralPage.resetDirty();
        unitPropertiesPage.resetDirty();
        unitLogicPage.resetDirty();
        unitLayoutPage.resetDirty();
        unitDocPage.resetDirty();
        unitVersionPage.resetDirty();
        
        editorDirtyStateChanged();
    }

    /**
     * Save As does nothing; isSaveAsAllowed returns false so the workbench does not offer it.
     */
    public void doSaveAs() {
    }

    public boolean isSaveAsAllowed() {
        return false;
    }
    
    public Document getUnitDocument() {
        return unitDoc;
    }
    
    public IUnitType getUnitType() {
    	return unitType;
    }
    
    public boolean isReadOnly() {
    	return readOnly;
    }
    
    public final void refreshPages() {
        // Refreshes all six pages so they redisplay the shared document.
        unitGeneralPage.refresh();
        unitPropertiesPage.refresh();
        unitLogicPage.refresh();
        unitLayoutPage.refresh();
        unitDocPage.refresh();
        unitVersionPage.refresh();
    }

	public void unitModelChanged(UnitModelChangedEvent event) {
		// Runs on every model change; the editor closes once its file no longer resolves to a unit
		// type, and close(true) lets pending changes be saved.
		if (file != null && UnitsPlugin.getUnitModel().getUnitTypeByResource(file) == null) {
			close(true);
		}
	}
	
	public void gotoMarker(IMarker marker) {
		// Markers go only to the first four pages; the doc and version pages are not asked.
		unitGeneralPage.gotoMarker(marker);
		unitPropertiesPage.gotoMarker(marker);
		unitLogicPage.gotoMarker(marker);
		unitLayoutPage.gotoMarker(marker);
	}

	@Override
	public void dispose() {
		if (errorTickUpdater != null) {
			errorTickUpdater.dispose();
		}
        // Runs for every input, including those that never registered the listener.
        UnitsPlugin.getDefault().getUnitModelManager().removeModelChangedListener(this);
		super.dispose();
	}
}
