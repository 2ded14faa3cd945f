package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.FilteredXMLWriter;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.IMFWriterFilter;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.generator.helpers.MultiFileHelper;
import com.cyderex.generator.helpers.XMLUtils;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.UnitsPlugin;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard for exporting a opened CydeRex project in a single WebML model file.
 */
public class ExportSingleProjectFileWizard extends Wizard implements IExportWizard {

	private Map<String, Object> wizardContext = new HashMap<String, Object>();
	private ExportSingleProjectFileWizardPage selectionPage;

	/**
	 * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
	 *      org.eclipse.jface.viewers.IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setDialogSettings(UnitsPlugin.getDefault().retrieveDialogSettings(getClass().getSimpleName()));
		wizardContext.put("selection", selection);
		setWindowTitle("Export Monolitic Project File");
		setDefaultPageImageDescriptor(UnitsImages.getDescriptor(UnitsImages.Key.ADD_UNITS_PROJECT_WIZBAN));
	}

	/**
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	public void addPages() {
		selectionPage = new ExportSingleProjectFileWizardPage("ExportSingleProjectFile", wizardContext);
		selectionPage.setTitle("Export Single Project File");
		selectionPage.setDescription("Select the project to export and the target location.");
		addPage(selectionPage);
	}

	/**
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	public boolean performFinish() {
		// Runs on the UI thread with a busy cursor, so the workbench is blocked until the export
		// ends. The page's validatePage fills the "project" and "targetPath" entries.
		BusyIndicator.showWhile(Workbenches.getActiveShell().getDisplay(), new Runnable() {
			public void run() {
				try {
					IProject project = (IProject)wizardContext.get("project");
					String targetPath = (String)wizardContext.get("targetPath");
					perform(project, targetPath);
				} catch (Throwable t) {
					WRUIPlugin.getDefault().getLog().log(new Status(Status.ERROR, "com.cyderex.ide.ui", 0, t.toString(), t));
					ExceptionDialog.openException(Workbenches.getActiveShell(), "Export Problems", "Unable to export project in single model file.", t);
				}
			}
		});
		// Always true: the wizard closes even when the export failed. Failures are only logged and
		// shown in a dialog.
		return true;
	}

	/**
	 * Performs the Single Project File export
	 * @param project the project to export
	 * @param targetPath the path where to write the exported project
	 * @throws Throwable in case of errors
	 */
	private static final void perform(IProject project, String targetPath) throws Throwable {
		// creates the target folder
		File targetFolder = new File(targetPath, project.getName());
		// An existing folder is reused, and .project, Model.wr and ConversionMap.txt inside it are
		// overwritten.
		targetFolder.mkdirs();
		// copy the .project file
		IFile dotProjectFile = project.getFile(".project");
		File dotProjectSrcFile = dotProjectFile.getLocation().toFile();
		File dotProjectDestFile = new File(targetFolder, ".project");
		FileUtils.copyFile(dotProjectSrcFile, dotProjectDestFile);
		// retrieve the monolithic model
		IFile modelFile = project.getFile("Model.wr");
		File targetFile = new File(targetFolder, "Model.wr");
		// creates the conversion map file
		File resultConversionMapFile = new File(targetFolder, "ConversionMap.txt");
		IMFRootElement rootMFElement = MFPlugin.getModelOrCreate(modelFile, "webml");
		Element rootElement = ((MFElement)rootMFElement).getDOMElement();
		// writes the monolithic model to the target file
		FileUtils.writeStringToFile(targetFile, XMLUtils.serializeXML(rootElement, false, null));
		// parses the copied model file
		rootElement = XMLUtils.parseXMLFile(targetFile, null).getRootElement();
		// simplify the id of the model
		MultiFileHelper mfHelper = new MultiFileHelper(rootElement);
		mfHelper.simplifyIds(rootElement);
		// compute the control CRC of the model
		rootElement.addAttribute("control", computeCRC(rootElement));
		// add the header
		String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?webml version=\"4.0.3\"?>\n";
		// serializeXML strips leading whitespace, so the fixed header is the very start of the
		// file.
		FileUtils.writeStringToFile(targetFile, header + serializeXML(rootElement));
		// dumps the id conversion map
		List<String> simplifiedIds = new ArrayList<String>();
		List<String> notSimplifiedIds = new ArrayList<String>();
		Map<String, String> conversionMap = mfHelper.getIdConversionMap();
		Iterator<Map.Entry<String, String>> iterator = conversionMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			String oldId = entry.getValue();
			String newId = entry.getKey();
			// An id counts as not simplified when dropping its '#' characters gives the new id. So
			// "#a12" mapped to "a12" is listed alone, while "page#12" mapped to "p1" is written as
			// "page#12=p1".
			if (StringUtils.remove(oldId, '#').equals(newId)) {
				notSimplifiedIds.add(oldId);
			} else {
				simplifiedIds.add(oldId + "=" + newId);
			}
		}
		Collections.sort(notSimplifiedIds, String.CASE_INSENSITIVE_ORDER);
		Collections.sort(simplifiedIds, String.CASE_INSENSITIVE_ORDER);
		StringBuffer buf = new StringBuffer();
		// headers
		buf.append("# NOT SIMPLIFIED IDS\n");
		buf.append(StringUtils.join(notSimplifiedIds, "\n"));
		buf.append("\n\n# SIMPLIFIED IDS\n");
		buf.append(StringUtils.join(simplifiedIds, "\n"));
		// writes the conversion map file
		FileUtils.writeStringToFile(resultConversionMapFile, buf.toString());
	}
	
	/**
	 * Computes the CRC of the model
	 * @param root the xml representation of the model
	 * @return a String that is the CRC of the model
	 * @throws Throwable in case of errors
	 */
	private static final String computeCRC(Element root) throws Throwable {
		// Joins baseVersion, each Database url and each SiteView name in document order. For "4",
		// "jdbc:x" and "Home" that gives "4jdbc:xHome", which is Base64-encoded. Only the first
		// DataModel and WebModel are read, and missing attributes count as "".
		List<String> args = new ArrayList<String>();
		// get the baseVerson
		String baseVersion = root.attributeValue("baseVersion", "");
		args.add(baseVersion);
		// appends all the database urls
		List<?> children = root.elements("DataModel");
		if (!children.isEmpty()) {
			Element node = (Element) children.get(0);
			children = node.elements(QName.get("Database", "db", "http://www.cyderex.com/2006/WebML/Database"));
			for (int i=0; children != null && i<children.size(); i++) {
				Element elem = (Element) children.get(i);
				args.add(elem.attributeValue("url", ""));
			}
		}
		// appends all the site view
		children = root.elements("WebModel");
		if (!children.isEmpty()) {
			Element node = (Element) children.get(0);
			children = node.elements("SiteView");
			for (int i=0; children != null && i<children.size(); i++) {
				Element elem = (Element) children.get(i);
				args.add(elem.attributeValue("name", ""));
			}
			// In dom4j a null value removes the attribute. This changes the WebModel element in
			// the tree that is written out afterwards.
			node.addAttribute("baseVersion", null);
			node.addAttribute("control", null);
		}
		// computes string and its crc
		String value = new String(StringUtils.join(args, "").getBytes("ASCII"));
		return new String(Base64.encodeBase64(value.getBytes("ISO-8859-1")), "ISO-8859-1");
	}
	
	/**
	 * Writes the xml representation of elem
	 * @param elem the xml representation of the model to dump
	 * @return representation of elem
	 * @throws IOException in case of errors
	 */
	private static String serializeXML(Element elem) throws IOException {
		IMFWriterFilter filter = null;
		StringWriter sw = new StringWriter();
		OutputFormat outFormat = OutputFormat.createPrettyPrint();
		outFormat.setEncoding("UTF-8");
		FilteredXMLWriter xmlWriter = new FilteredXMLWriter(sw, outFormat, filter);
		// Characters above 0x7F are written as character references, so the output stays ASCII.
		xmlWriter.setMaximumAllowedCharacter('\u007F');
		xmlWriter.write(elem);
		xmlWriter.flush();
		xmlWriter.close();
		sw.flush();
		sw.close();
		return StringUtils.stripStart(sw.toString(), null);
	}

}
