package com.cyderex.bpm.core.bo;

import com.cyderex.commons.startup.commons.UnmodifiablePair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reads and writes business object files: a "bpm" processing instruction with the model version,
 * then BusinessObject (uuid) / Property (uuid, name, type, selectionPolicy, referencedItem,
 * caseValueOrder) / CaseValue (uuid, the value as text), with their analyst notes
 * (AnalystNotes/AnalystNote) and project documentation (ProjectDocumentation/Documentation).
 */
public final class BOPersister {

	private BOPersister() {
	}

	/**
	 * The business object of the file; the flag tells whether the file has no version (it was
	 * written by an older release and is rewritten with the current one on the next save).
	 */
	public static UnmodifiablePair<BORoot, Boolean> loadBO(IFile file) throws BOException {
		InputStream in = null;
		try {
			in = file.getContents(true);
			return readBO(in, file);
		} catch (BOException e) {
			throw e;
		} catch (Exception e) {
			throw new BOException("Unable to read the business object file " + file, e); //$NON-NLS-1$
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	public static void saveBO(BORoot root, IFile file, IProgressMonitor monitor) throws BOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			writeBO(root, out);
			InputStream in = new ByteArrayInputStream(out.toByteArray());
			if (file.exists()) {
				file.setContents(in, true, true, monitor);
			} else {
				file.create(in, true, monitor);
			}
		} catch (Exception e) {
			throw new BOException("Unable to write the business object file " + file, e); //$NON-NLS-1$
		}
	}

	@SuppressWarnings("unchecked")
	static UnmodifiablePair<BORoot, Boolean> readBO(InputStream in, IFile file) throws Exception {
		Document doc = new SAXReader().read(in);
		String version = readVersion(doc);
		Element rootElem = doc.getRootElement();
		BORoot root = new BORoot(version, file, rootElem.attributeValue("uuid", ""), analystNote(rootElem)); //$NON-NLS-1$ //$NON-NLS-2$
		root.setProjectDocumentation(projectDocumentation(rootElem));
		List<BOProperty> properties = new ArrayList<BOProperty>();
		for (Element propElem : (List<Element>) rootElem.elements("Property")) { //$NON-NLS-1$
			BOProperty property = root.createBOProperty(propElem.attributeValue("uuid", "")); //$NON-NLS-1$ //$NON-NLS-2$
			property.setName(propElem.attributeValue("name")); //$NON-NLS-1$
			property.setType(propElem.attributeValue("type")); //$NON-NLS-1$
			property.setReferencedItem(propElem.attributeValue("referencedItem")); //$NON-NLS-1$
			property.setMultipleSelectionPolicy("multiple".equals(propElem.attributeValue("selectionPolicy"))); //$NON-NLS-1$ //$NON-NLS-2$
			property.setAnalystNote(analystNote(propElem));
			property.setProjectDocumentation(projectDocumentation(propElem));
			// The case values in the order of caseValueOrder, then those it does not name.
			Map<String, BOProperty.BOCaseValue> byUUID = new LinkedHashMap<String, BOProperty.BOCaseValue>();
			for (String uuid : StringUtils.split(StringUtils.defaultString(propElem.attributeValue("caseValueOrder")))) { //$NON-NLS-1$
				byUUID.put(uuid, null);
			}
			for (Element cvElem : (List<Element>) propElem.elements("CaseValue")) { //$NON-NLS-1$
				String uuid = cvElem.attributeValue("uuid", ""); //$NON-NLS-1$ //$NON-NLS-2$
				byUUID.put(uuid, root.createBOCaseValue(uuid, cvElem.getText()));
			}
			List<BOProperty.BOCaseValue> caseValues = new ArrayList<BOProperty.BOCaseValue>();
			for (BOProperty.BOCaseValue caseValue : byUUID.values()) {
				if (caseValue != null) {
					caseValues.add(caseValue);
				}
			}
			property.setBOCaseValues(caseValues);
			properties.add(property);
		}
		root.setPropertyList(properties);
		return new UnmodifiablePair<BORoot, Boolean>(root, Boolean.valueOf(version == null));
	}

	static void writeBO(BORoot root, OutputStream out) throws IOException {
		Document doc = DocumentHelper.createDocument();
		if (root.getVersion() != null) {
			doc.addProcessingInstruction("bpm", "version=\"" + root.getVersion() + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		Element rootElem = doc.addElement("BusinessObject").addAttribute("uuid", root.getUUID()); //$NON-NLS-1$ //$NON-NLS-2$
		addComments(rootElem, root.getAnalystNote(), root.getProjectDocumentation());
		for (BOProperty property : root.getPropertyList()) {
			Element propElem = rootElem.addElement("Property").addAttribute("uuid", property.getUUID()) //$NON-NLS-1$ //$NON-NLS-2$
					.addAttribute("name", property.getName()).addAttribute("type", property.getType()); //$NON-NLS-1$ //$NON-NLS-2$
			if (property.isMultipleSelectionPolicy()) {
				propElem.addAttribute("selectionPolicy", "multiple"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (StringUtils.isNotEmpty(property.getReferencedItem())) {
				propElem.addAttribute("referencedItem", property.getReferencedItem()); //$NON-NLS-1$
			}
			addComments(propElem, property.getAnalystNote(), property.getProjectDocumentation());
			List<String> order = new ArrayList<String>();
			for (BOProperty.BOCaseValue caseValue : property.getBOCaseValues()) {
				propElem.addElement("CaseValue").addAttribute("uuid", caseValue.getUUID()).setText(caseValue.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
				order.add(caseValue.getUUID());
			}
			if (!order.isEmpty()) {
				propElem.addAttribute("caseValueOrder", StringUtils.join(order, ' ')); //$NON-NLS-1$
			}
		}
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8"); //$NON-NLS-1$
		XMLWriter writer = new XMLWriter(out, format);
		writer.write(doc);
		writer.flush();
	}

	/**
	 * The version attribute of the "bpm" processing instruction; null when there is none.
	 */
	@SuppressWarnings("unchecked")
	private static String readVersion(Document doc) {
		for (Node node : (List<Node>) doc.content()) {
			if (node instanceof ProcessingInstruction && "bpm".equals(((ProcessingInstruction) node).getTarget())) { //$NON-NLS-1$
				return ((ProcessingInstruction) node).getValue("version"); //$NON-NLS-1$
			}
		}
		return null;
	}

	private static String analystNote(Element elem) {
		return elem.valueOf("AnalystNotes/AnalystNote"); //$NON-NLS-1$
	}

	private static String projectDocumentation(Element elem) {
		return elem.valueOf("ProjectDocumentation/Documentation"); //$NON-NLS-1$
	}

	private static void addComments(Element elem, String analystNote, String projectDocumentation) {
		if (StringUtils.isNotEmpty(analystNote)) {
			elem.addElement("AnalystNotes").addElement("AnalystNote").setText(analystNote); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (StringUtils.isNotEmpty(projectDocumentation)) {
			elem.addElement("ProjectDocumentation").addElement("Documentation").setText(projectDocumentation); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
