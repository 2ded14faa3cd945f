/*
 * Collects the inputs for generating an adapter template: a template file, the entities and
 * attributes to include, and a set of output styles. addPages builds two or three pages and adds
 * the file page only when no template file was passed in. Subclasses supply the page descriptions
 * and help identifiers. performFinish copies the pages' choices into fields, which callers read
 * through the getters once the wizard closes.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IEntity;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

public abstract class AdapterTemplateWizard extends Wizard implements IWorkbenchWizard {
	public static final String HELP_ID = "com.cyderex.ide.ui."
			+ AdapterTemplateWizard.class.getSimpleName();

	/**
	 * Each style has a display label and an optional style it depends on; SOAP_ENVELOPE depends on
	 * XML, and the others depend on none.
	 */
	public enum AdapterTemplateStyle {
		INPUT("Input Parameters", null),
		OUTPUT("Output Parameters", null),
		XML("Entity Canonical XML", null),
		SOAP_ENVELOPE("SOAP Envelope", AdapterTemplateStyle.XML);
		
		public final String label;
		public final AdapterTemplateStyle dependsOn;
		
		private AdapterTemplateStyle(String label, AdapterTemplateStyle dependsOn) {
			this.label = label;
			this.dependsOn = dependsOn;
		}
	}

	private IFile fileTemplate;
	private IFolder deployFolder;
	private IDataModel dataModel;
	private AdapterTemplateStyle[] availableStyles;
	private AdapterTemplateStyle defaultStyle;
	
	private ChooseWebContentFileWizardPage chooseFileWzPage;
	private ChooseAdapterTemplateElementsWizardPage chooseEntityAttributesWzPage;	
	private ChooseStyleWizardPage chooseStyleWizardPage;

	private Map<IEntity, Set<IAttribute>> checkedElements;
	private Set<AdapterTemplateStyle> adapterTemplateStyles;

	public AdapterTemplateWizard(String title, IFolder deployFolder, IFile fileTemplate,
			IDataModel dataModel, AdapterTemplateStyle[] availableStyles,
			AdapterTemplateStyle defaultStyle) {
		super();
		this.setWindowTitle(title);
		this.deployFolder = deployFolder;
		this.fileTemplate = fileTemplate;
		this.dataModel = dataModel;
		this.availableStyles = availableStyles;
		this.defaultStyle = defaultStyle;
	}

	@Override
	public void addPages() {
		// Indexes 0, 1 and 2 serve the file, elements and style pages, so subclasses must return
		// at least three entries even when the file page is skipped.
		String[] helpIds = getPageHelpIds();
		if (fileTemplate == null) {
			this.chooseFileWzPage = new ChooseWebContentFileWizardPage(deployFolder,
					this, getWebContentFileWizardPageDescription(), helpIds[0]);
			this.addPage(chooseFileWzPage);
		}
		this.chooseEntityAttributesWzPage = new ChooseAdapterTemplateElementsWizardPage(dataModel,
				this, getAdapterTemplateElementsWizardPageDescription(), helpIds[1]);
		this.chooseStyleWizardPage = new ChooseStyleWizardPage(availableStyles, 
				defaultStyle, this, helpIds[2]);
		this.addPage(chooseEntityAttributesWzPage);
		this.addPage(chooseStyleWizardPage);
	}

	public abstract String getWebContentFileWizardPageDescription();

	public abstract String getAdapterTemplateElementsWizardPageDescription();

	public abstract String[] getPageHelpIds();

	@Override
	public boolean performFinish() {
		// chooseFileWzPage exists only when no template was given, and that is also the only case
		// in which it is read here.
		if (fileTemplate == null)
			fileTemplate = this.chooseFileWzPage.getFileTemplate();
		this.checkedElements = this.chooseEntityAttributesWzPage.getCheckedElements();
		this.adapterTemplateStyles = this.chooseStyleWizardPage.getAdapterTemplateStyles();
		// Finishing needs a template file and at least one checked entity; the styles are stored
		// but not checked, so an empty style set still finishes.
		if (fileTemplate != null && checkedElements != null
				&& ! checkedElements.isEmpty())
			return true;
		return false;
	}

	/**
	 * @return the fileTemplate
	 */
	public IFile getFileTemplate() {
		return fileTemplate;
	}

	/**
	 * @return the checkedElements
	 */
	public Map<IEntity, Set<IAttribute>> getCheckedElements() {
		return checkedElements;
	}

	public Set<AdapterTemplateStyle> getAdapterTemplateStyles() {
		return adapterTemplateStyles;
	}

	/**
	 * The workbench and the selection are ignored; every input comes through the constructor.
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}
}
