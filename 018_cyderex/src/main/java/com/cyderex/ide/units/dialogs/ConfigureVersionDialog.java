/*
 * Shows a dialog that edits the author and version attributes on the root element of a unit's
 * Unit.xml. The constructor parses the file once into unitDoc and keeps its root in unitElem. The
 * key listeners write the typed text into that element, and doSave writes the whole document back
 * to the workspace file. Author edits are saved on every key release. Version edits reach the file
 * only when OK runs computeResult, which then looks the unit type up again in the model and
 * returns it as the selection.
 */
package com.cyderex.ide.units.dialogs;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitType;
import com.cyderex.ide.units.core.UnitTypeConfigurationHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;
import org.xml.sax.SAXException;

/**
 * Dialog to configure the version of a component
 */
public class ConfigureVersionDialog extends SelectionStatusDialog {
	
	/**
	 * The unit whose folder holds Unit.xml; it also supplies the text the two fields start with.
	 */
	private IUnitType unitType;
	
	private Text author;
	private Text version;
	/**
	 * Root element of unitDoc, or null when parsing failed; each listener checks it before writing
	 * an attribute.
	 */
	private Element unitElem;
	/**
	 * Parsed Unit.xml; doSave writes this whole document, so attributes set through unitElem are
	 * saved with it.
	 */
	private Document unitDoc;
	
	
    public ConfigureVersionDialog(Shell parent, IUnitType unitType) {
        super(parent);
        setTitle("Configure Unit Version");
        this.setShellStyle(this.getShellStyle() | SWT.RESIZE);
        this.unitType = unitType;
        // Parses the file before any widget exists, so the listeners can rely on the parse having
        // already run.
        unitElem = getUnitElement();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite selComponent = createSelectionComponent(area);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        selComponent.setLayoutData(gd);
        return area;
    }
    
    private Composite createSelectionComponent(Composite parent) {
        Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        // Each row has four cells: a caption, a status label, the text field, and a trailing label
        // that is blank for author and holds the format hint for version.
        layout.numColumns = 4;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout(layout);
        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.verticalAlignment = GridData.VERTICAL_ALIGN_BEGINNING;

        Label label = DialogUtils.createLabel(composite, "Author", SWT.NONE);
        label = DialogUtils.createLabel(composite, "", SWT.NONE);
        author = DialogUtils.createText(composite);
        // SWT's Text.setText throws on null, so the unit type must report a non-null author.
        author.setText(unitType.getAuthor());
        label = DialogUtils.createLabel(composite, "", SWT.NONE);
        author.addKeyListener(new KeyAdapter() {
        	public void keyReleased(KeyEvent e) {
        		if (unitElem != null) {
        			// Each key release sets the attribute and rewrites the whole file at once;
        			// when nothing was parsed, nothing is changed or written.
        			UnitTypeConfigurationHelper.setAttribute(unitElem, "author", author.getText());
        			doSave();
        		}
        	}
        });
        
        gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.verticalAlignment = GridData.VERTICAL_ALIGN_BEGINNING;
        label = DialogUtils.createLabel(composite, "Version", SWT.NONE);
        final Label versionLabel = DialogUtils.createLabel(composite, "", SWT.NONE);
        // The status label starts blank; the version listener swaps in the error overlay while the
        // text fails validation.
        versionLabel.setImage(MFImages.get(MFImages.Key.BLANK));
        version = DialogUtils.createText(composite);
        version.setText(unitType.getVersion());
        label = DialogUtils.createLabel(composite, "(e.g. 1.0.0)", SWT.NONE);
        label.setEnabled(false);
        version.addKeyListener(new KeyAdapter() {
        	public void keyReleased(KeyEvent e) {
        		// Version edits only change the in-memory element here; they are written when OK
        		// calls computeResult.
        		if (unitElem != null) {
        			UnitTypeConfigurationHelper.setAttribute(unitElem, "version", version.getText());
        		}

        		// Validation runs even when unitElem is null, so the marker still follows the
        		// typed text.
        		if (!UnitTypeConfigurationHelper.checkVersion(version.getText())) {
        			versionLabel.setImage(MFImages.get(MFImages.Key.ERROR_OVR));
        			versionLabel.setToolTipText("Invalid version. Required format: major.minor.micro");
        		} else {
        			versionLabel.setImage(MFImages.get(MFImages.Key.BLANK));
        			versionLabel.setToolTipText("");
        		}
        	}
        });
        
        // The help context id is the plugin prefix plus the simple class name, e.g.
        // "com.cyderex.ide.units.ConfigureVersionDialog".
        PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, new StringBuilder("com.cyderex.ide.units.").append(this.getClass().getSimpleName()).toString());
        
        return composite;
    }
    
    protected void computeResult() {
    	// Writes the version edits, which the listener kept only in memory, before the result is
    	// built.
    	doSave();
    	
    	List<IUnitType> newList = new ArrayList<IUnitType>();
    	// Fetches the unit type from the model again by folder name instead of reusing the field;
    	// if the model has no entry, the result holds a single null.
    	IUnitType newUnitType = UnitsPlugin.getUnitModel().getUnitType(unitType.getFolder().getName(), null);
        newList.add(newUnitType);
        // The result is always a one-element array.
        setSelectionResult(newList.toArray());
    }
    
	/**
	 * Parses Unit.xml from the unit's workspace folder and returns its root element. On a read or
	 * parse error it shows an error dialog and returns null. The stream is closed on every path.
	 */
	private Element getUnitElement() {
		InputStream inStream = null;
		SAXReader xmlReader = new SAXReader();
		try {
			// Don't resolve external entities
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			inStream = unitType.getFolder().getFile("Unit.xml").getContents();
			unitDoc = xmlReader.read(inStream);
        } catch (CoreException e1) {
        	ExceptionDialog.openException(getShell(), "Error", "Unable to read the unit configuration", e1);
		} catch (DocumentException e1) {
        	ExceptionDialog.openException(getShell(), "Error", "Unable to read the unit configuration", e1);
		} catch (SAXException e1) {
        	ExceptionDialog.openException(getShell(), "Error", "Unable to read the unit configuration", e1);
		} finally {
			IOUtils.closeQuietly(inStream);
		}
		
		// unitDoc stays null after any failure, which turns off both attribute edits and saving.
		return(unitDoc != null)? unitDoc.getRootElement(): null;
    }

    /**
     * Pretty-prints unitDoc as UTF-8 and replaces the workspace file's contents; this is a no-op
     * when the parse failed.
     */
    private void doSave() {
    	if (unitDoc == null) {
    		return;
    	}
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
            // keeps the previous contents in local history.
            file.setContents(IOUtils.toInputStream(stringWriter.toString()), IResource.FORCE | IResource.KEEP_HISTORY, null);
		} catch (IOException e) {
        	ExceptionDialog.openException(getShell(), "Error", "Unable to save the unit configuration", e);
		} catch (CoreException e) {
        	ExceptionDialog.openException(getShell(), "Error", "Unable to save the unit configuration", e);
		}
    }

    @Override
    protected void okPressed() {
        // Builds the selection result before the superclass closes the dialog.
        computeResult();
        super.okPressed();
    }    
    
    
}
