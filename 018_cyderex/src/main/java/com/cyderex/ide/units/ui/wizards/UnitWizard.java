/*
 * Creates a new unit inside a project the user picks. Two wizard pages and performFinish share the
 * wizardContext map. The pages get it seeded with the current selection, and performFinish reads
 * project, unitName, className, type and formBased from it. One workspace operation then creates
 * Units/<unitName> with Unit.xml, a Java class under src when that folder exists, three templates
 * under Logic, and two icons copied from the plugin bundle under Images. Each created file is
 * stored back into wizardContext, and after the operation performFinish reads them out to open
 * editors and select the new files in the part that had focus.
 */
package com.cyderex.ide.units.ui.wizards;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;
import org.osgi.framework.Bundle;

public class UnitWizard extends BasicNewResourceWizard implements INewWizard {

	private WizardUnitTargetPage targetPage;
	private WizardUnitCreationPage initPage;

	/**
	 * Key/value store shared by the pages and performFinish. addPages puts "selection", the
	 * operation puts "unitDescr", "classFile", "logicFile", "16.png" and "32.png", and
	 * performFinish reads the unit settings and the created files from it.
	 */
	private Map<String, Object> wizardContext = new HashMap<String, Object>();

	@Override
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
	}
	
	@Override
	public void addPages() {
		
		// Put in before the pages are built, so the map already holds the selection when both page
		// constructors receive it.
		wizardContext.put("selection", getSelection());
		targetPage = new WizardUnitTargetPage("UnitWizardPage1", wizardContext);
		initPage = new WizardUnitCreationPage("UnitWizardPage2", wizardContext);

		// Added in this order, so the target page is shown before the creation page.
		addPage(targetPage);
		addPage(initPage);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		super.init(workbench, selection);
		
		setWindowTitle("New Unit");
		// Lets getContainer().run in performFinish show the operation's progress in the dialog.
		setNeedsProgressMonitor(true);
	}

	@Override
	public boolean performFinish() {
		
		final IProject unitsProject = (IProject)wizardContext.get("project");
		final String unitName = (String)wizardContext.get("unitName");
		final String className = (String)wizardContext.get("className");
		final String type = (String)wizardContext.get("type");
		// type is compared as a string: "Both" sets both flags, "Content" or "Operation" sets one,
		// and any other value or null sets neither. isFormBased needs formBased equal to "true"
		// and a type other than "Operation", so type "Both" with formBased "true" sets all three
		// flags.
		final boolean isContent = "Content".equals(type) || "Both".equals(type);
		final boolean isOperation = "Operation".equals(type) || "Both".equals(type);
		final boolean isFormBased = "true".equals( wizardContext.get("formBased") ) && !"Operation".equals(type);
	
		// All creation runs inside one workspace operation built with a null scheduling rule. The
		// monitor total of 4000 is reported in four steps of 1000: folders, descriptor, class, and
		// templates plus images.
		final WorkspaceModifyOperation op = new WorkspaceModifyOperation(null) {
			protected void execute(IProgressMonitor monitor) throws CoreException {
				
				try {
					monitor.beginTask("Creating", 4000);
					
					// Units Folder
					IFolder unitsFolder = unitsProject.getFolder("Units");
					// The Units folder and the unit folder are created only when missing, so an
					// existing folder is reused.
					if (!unitsFolder.exists())
						unitsFolder.create(true, true, null);
					IFolder unitFolder = unitsFolder.getFolder(unitName);
					if (!unitFolder.exists())
						unitFolder.create(true, true, null);
					
					monitor.worked(1000);

					//////////////////////
					// Create unit descriptor
					//
					StringBuffer buf = new StringBuffer();
					buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
					buf.append(System.getProperty("line.separator"));
					buf.append("<Unit type=\"");
					// For example, type "Both" with formBased "true" gives
					// type="content|operation" formBased="true" canPlaceLayoutUnit="true"
					// version="1.0.0". If neither flag is set, the type attribute is left empty.
					if (isContent && isOperation)
						buf.append("content|operation");
					else if (isContent)
						buf.append("content");
					else if (isOperation)
						buf.append("operation");
					buf.append("\"");
					if (isFormBased)
						buf.append(" formBased=\"true\"");
					if (isContent)
						buf.append(" canPlaceLayoutUnit=\"true\"");
					buf.append(" version=\"1.0.0\" />");

					IFile unitDescr = unitFolder.getFile("Unit.xml");
					// IOUtils.toInputStream encodes the text with the platform default charset,
					// although the XML header declares UTF-8.
					unitDescr.create( IOUtils.toInputStream(buf.toString()), true, null);
					// Kept in the map so performFinish can open it after the operation has
					// finished.
					wizardContext.put("unitDescr", unitDescr);

					monitor.worked(1000);
					
					///////////////////////
					// Create Class file
					//
					IFolder srcFolder = unitsProject.getFolder("src");
					// The class is generated only when the project has a src folder. Otherwise
					// classFile never enters the map, and performFinish then opens no editors.
					if (srcFolder.exists()) {
						// For example, "p.q.MyUnit" gives the package "p.q", the class "MyUnit" and
						// the path "p/q" on Unix. A name without a dot is in the default package,
						// directly in src.
						String packagePart = className.substring(0, Math.max(className.lastIndexOf("."), 0));
						String classNamePart = className.substring(className.lastIndexOf(".")+1);
						String packagePath = StringUtils.replace(packagePart, ".", File.separator);
						
						// The default package uses src itself; any other package gets its nested
						// folders created by mkdirs.
						IFolder classFolder = packagePart.length() == 0 ? srcFolder : srcFolder.getFolder(packagePath);
						mkdirs(classFolder);
						
						StringBuffer classContent = new StringBuffer();
						computeClassContent(
								classContent,
								isContent,
								isOperation,
								isFormBased,
								packagePart,
								classNamePart);
						
						// The file is named after the last dotted segment only, which matches the
						// class name written by computeClassContent.
						IFile classFile = classFolder.getFile(classNamePart + ".java");
						classFile.create( IOUtils.toInputStream(classContent.toString()), true, null);
						wizardContext.put("classFile", classFile);
					}
					
					monitor.worked(1000);

					//////////////////////
					// Create template files
					//
					IFolder logicFolder = unitFolder.getFolder("Logic");
					if (!logicFolder.exists())
						logicFolder.create(true, true, null);
					// Logic.template receives the full className, package included, as its service
					// attribute. The Input and Output templates take no arguments.
					IFile logicFile = logicFolder.getFile("Logic.template");
					logicFile.create(
							IOUtils.toInputStream(getLogicContent(className)),
							true,
							null);
					logicFolder.getFile("Input.template").create(
							IOUtils.toInputStream(getInputContent()),
							true,
							null);
					logicFolder.getFile("Output.template").create(
							IOUtils.toInputStream(getOutputContent()),
							true,
							null);
					wizardContext.put("logicFile", logicFile);

					monitor.worked(1000);

					///////////////////////
					// Create images
					//
					IFolder imagesFolder = unitFolder.getFolder("Images");
					if (!imagesFolder.exists())
						imagesFolder.create(true, true, null);

					// The two icons come from this plugin bundle's icons/obj16 entries and are
					// saved in Images as 16.png and 32.png.
					Bundle bundle = Platform.getBundle("com.cyderex.ide.units");
					IFile wsImage16File = imagesFolder.getFile("16.png");
					IFile wsImage32File = imagesFolder.getFile("32.png");
					
					InputStream inStream = null;
					try {
						URL image16URL = bundle.getEntry("icons/obj16/unknown_unit_obj.png");
						inStream = image16URL.openStream();
						wsImage16File.create(inStream, true, null);

						URL image32URL = bundle.getEntry("icons/obj16/unknown_unit_32_obj.png");
						inStream = image32URL.openStream();
						wsImage32File.create(inStream, true, null);
						
						// Reached only when both copies succeed. An IOException skips these puts,
						// and the operation still completes.
						wizardContext.put("16.png", wsImage16File);
						wizardContext.put("32.png", wsImage32File);
					} catch (IOException e) {
					} finally {
						IOUtils.closeQuietly(inStream);
					}

					monitor.worked(1000);

				} finally {
					monitor.done();
				}
			}
		};

		try {
			// Runs the operation forked and cancelable. Cancellation arrives as
			// InterruptedException and returns false, so the wizard stays open. A CoreException or
			// other failure inside execute arrives wrapped in InvocationTargetException and its
			// message is shown in an error dialog.
			getContainer().run(true, true, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			MessageDialog.openError(getShell(), "New Unit", e.getTargetException().getMessage());
			return false;
		}
		
		// These values were put into the map by the operation and are read only after run has
		// returned.
		IFile unitDescr = (IFile)wizardContext.get("unitDescr");
		IFile classFile = (IFile)wizardContext.get("classFile");
		IFile logicFile = (IFile)wizardContext.get("logicFile");
		if (unitDescr != null && classFile != null) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = window.getActivePage();
			// The active part is captured before the editors open, because opening them changes
			// which part is active.
			IWorkbenchPart focusPart = page.getActivePart();
			
			try {
				// Each editor is opened and activated in turn, so the Unit.xml editor ends up
				// active. A PartInitException stops the sequence, and editors already opened stay
				// open.
				IDE.openEditor(page, logicFile, true);
				IDE.openEditor(page, classFile, true);
				IDE.openEditor(page, unitDescr, true);
			} catch (PartInitException e) {
			}
			
			// When the earlier part can take a selection, both new files are revealed in it. The
			// class file is selected last, so it is the one left selected.
			if (focusPart instanceof ISetSelectionTarget) {
				ISelection selection = new StructuredSelection(unitDescr);
				((ISetSelectionTarget) focusPart).selectReveal(selection);
				selection = new StructuredSelection(classFile);
				((ISetSelectionTarget) focusPart).selectReveal(selection);
			}
			
			return true;
		}
		return true;
	}

	/**
	 * Builds the service class source. Imports, implemented interfaces and extra form methods
	 * depend on the three flags. The package line, left out for the default package, ends with the
	 * platform separator; the other generated lines end with "\n".
	 */
	private void computeClassContent(StringBuffer buf,
			boolean isContent, boolean isOperation, boolean isFormBased,
			String packagePart, String className) {
		
		String LS = System.getProperty("line.separator");
		if (packagePart.length() > 0) {
			buf.append("package " + packagePart + ";");
			buf.append(LS);
		}
		// Imports
		if (isFormBased) {
			buf.append("import java.util.List;\n");
			buf.append("import java.util.Collections;\n");
			buf.append("import java.util.Locale;\n");
		}
		buf.append("import java.util.Map;\n");
		buf.append("import org.dom4j.Element;\n");
		if (isContent)
			buf.append("import com.cyderex.rtx.RTXContentUnitService;\n");
		buf.append("import com.cyderex.rtx.RTXException;\n");
		buf.append("import com.cyderex.rtx.RTXManager;\n");
		if (isOperation)
			buf.append("import com.cyderex.rtx.RTXOperationUnitService;\n");
		if (isFormBased) {
			buf.append("import com.cyderex.rtx.RTXFormUnitService;\n");
			buf.append("import com.cyderex.rtx.validation.ValidationSupport;\n");
		}
		buf.append("import com.cyderex.rtx.core.AbstractService;\n");
		buf.append(LS);
		buf.append(LS);
		
		// Class
		buf.append("public class " + className + " extends AbstractService implements ");
		// For example, with only isOperation set the header reads "public class X extends
		// AbstractService implements RTXOperationUnitService{".
		List<String> interfaces = new ArrayList<String>();
		if (isContent)
			interfaces.add("RTXContentUnitService");
		if (isOperation)
			interfaces.add("RTXOperationUnitService");
		if (isFormBased)
			interfaces.add("RTXFormUnitService");
		buf.append(StringUtils.join(interfaces, ", "));
		buf.append("{");
		buf.append(LS);
		buf.append(LS);
		
		// Attributes
		if (isFormBased) {
			// Set in the generated constructor and returned by the generated getValidationSupport.
			buf.append("private ValidationSupport validationSupport;");
			buf.append(LS);
			buf.append(LS);
		}
		
		// RTXService Constructor
		buf.append("    public " +className+ "(String id, RTXManager mgr, Element descr) throws RTXException {\n");
		buf.append("        super(id, mgr, descr);\n");
		if (isFormBased)
			buf.append("        validationSupport = new ValidationSupport(this);\n");
		buf.append("        // TODO Auto-generated constructor stub\n");
		buf.append("    }");
		buf.append(LS);
		buf.append(LS);
		
		// RTXContentService
		if (isContent) {
			buf.append("    public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {\n");
			buf.append("        // TODO Auto-generated method stub\n");
			buf.append("        return null;\n");
			buf.append("    }");
			buf.append(LS);
			buf.append(LS);
		}
		
		// RTXOperationService/RTXContentService
		String ctxMap = (isContent && isOperation) ? "localContext" : (isContent ? "pageContext" : "operationContext");
		buf.append("    public Object execute(Map " +ctxMap+ ", Map sessionContext) throws RTXException {\n");
		buf.append("        // TODO Auto-generated method stub\n");
		buf.append("        return null;\n");
		buf.append("    }");
		buf.append(LS);
		buf.append(LS);
		
		// RTXFormService
		if (isFormBased) {
			// These six methods are written only for form-based units. getFieldValue returns the
			// map entry for the field name, and getFields returns an empty list.
			buf.append("    public Object getFieldValue(Map formProperties, String fieldName) throws RTXException {\n");
			buf.append("        // TODO Auto-generated method stub\n");
			buf.append("        return formProperties.get(fieldName);\n");
			buf.append("    }");
			buf.append(LS);
			buf.append(LS);
			buf.append("    public void localizeFields(Object formBean, Locale locale, Map pageContext) throws RTXException {\n");
			buf.append("        // TODO Auto-generated method stub\n");
			buf.append("    }");
			buf.append(LS);
			buf.append(LS);
			buf.append("    public void resetFormFields(Object formBean, Map formParameters, String linkId) throws RTXException {\n");
			buf.append("        // TODO Auto-generated method stub\n");
			buf.append("    }");
			buf.append(LS);
			buf.append(LS);
			buf.append("    public void postPopulate(Object formBean, Map formParameters, String linkId) throws RTXException {\n");
			buf.append("        // TODO Auto-generated method stub\n");
			buf.append("    }");
			buf.append(LS);
			buf.append(LS);
			buf.append("    public ValidationSupport getValidationSupport() {\n");
			buf.append("        return validationSupport;\n");
			buf.append("    }");
			buf.append(LS);
			buf.append(LS);
			buf.append("    public List getFields() {\n");
			buf.append("        // TODO Auto-generated method stub\n");
			buf.append("        return Collections.EMPTY_LIST;\n");
			buf.append("    }");
			buf.append(LS);
			buf.append(LS);
		}

		// Dispose
		buf.append("    public void dispose() {\n");
		buf.append("        // TODO Auto-generated method stub\n");
		buf.append("    }");
		buf.append(LS);
		buf.append(LS);
		
		// Close class
		buf.append("}");
	}

	/**
	 * Builds Logic.template: a header setting the <% %> and <%= %> delimiters, a script block that
	 * reads the unit id with unit["id"], then a Descriptor element whose service attribute is the
	 * class name inserted as is.
	 */
	private String getLogicContent(String service) {
		StringBuffer buf = new StringBuffer();
		buf.append("#?delimiters <%,%>,<%=,%>\n");
		buf.append("<%\n");
		buf.append("setXMLOutput()\n");
		buf.append("def unitId = unit[\"id\"]\n");
		buf.append("%>\n\n");
		buf.append("<Descriptor service=\"");
		buf.append( service );
		buf.append("\">\n");
		buf.append("   <% printRaw(serializeXML(unit, false)) %>\n");
		buf.append("</Descriptor>");
		return buf.toString();
	}

	private String getInputContent()  {
		StringBuffer buf = new StringBuffer();
		buf.append("#?delimiters <%,%>,<%=,%>\n");
		buf.append("<%\n");
		buf.append("setXMLOutput()\n");
		buf.append("def unitId = unit.valueOf(\"@id\")\n");
		buf.append("%>\n\n");
		buf.append("<InputParameters>\n\n</InputParameters>");
		return buf.toString();
	}

	/**
	 * Same as getInputContent, except that the empty root element is OutputParameters.
	 */
	private String getOutputContent() {
		StringBuffer buf = new StringBuffer();
		buf.append("#?delimiters <%,%>,<%=,%>\n");
		buf.append("<%\n");
		buf.append("setXMLOutput()\n");
		buf.append("def unitId = unit.valueOf(\"@id\")\n");
		buf.append("%>\n\n");
		buf.append("<OutputParameters>\n\n</OutputParameters>");
		return buf.toString();
	}

	/**
	 * Creates the folder and any missing ancestors, working from the outermost missing one inward
	 * through recursion. The recursion stops at the first ancestor that exists. For src/p/q with
	 * only src present, it creates p and then q.
	 */
	protected void mkdirs(IFolder folder) throws CoreException {
		if (folder.exists())
			return;
		IContainer container = folder.getParent();
		if (!container.exists())
			mkdirs((IFolder)container);
		folder.create(true, true, null);
	}
}
