/*
 * Business object persistence on top of BPMFilePersister: loadBO and saveBO pass readBO and
 * writeBO to its load and save, with BOException as the failure type. readBO parses the whole file
 * with SAXReader into a BORoot, creating each property and case value through the root. writeBO
 * builds a fresh document from the root and writes it pretty-printed. Optional content is written
 * only when set, and readBO supplies defaults for whatever is absent: single selection, empty
 * uuids and comments, and document order.
 */
package com.cyderex.bpm.core.bo;

import static com.cyderex.bpm.core.BPMFilePersister.readVersion;
import static com.cyderex.bpm.core.BPMFilePersister.analystNote;
import static com.cyderex.bpm.core.BPMFilePersister.projectDocumentation;
import static com.cyderex.bpm.core.BPMFilePersister.addComments;

import com.cyderex.bpm.core.BPMFilePersister;
import com.cyderex.commons.startup.commons.UnmodifiablePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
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
		// A BOException thrown by readBO passes through unchanged; any other exception arrives
		// wrapped in one.
		return BPMFilePersister.load(file, BOPersister::readBO, BOException.class, BOException::new, "business object"); //$NON-NLS-1$
	}

	public static void saveBO(BORoot root, IFile file, IProgressMonitor monitor) throws BOException {
		BPMFilePersister.save(root, file, monitor, BOPersister::writeBO, BOException::new, "business object"); //$NON-NLS-1$
	}

	@SuppressWarnings("unchecked")
	static UnmodifiablePair<BORoot, Boolean> readBO(InputStream in, IFile file) throws Exception {
		Document doc = new SAXReader().read(in);
		String version = readVersion(doc);
		Element rootElem = doc.getRootElement();
		// A missing uuid becomes empty rather than null, for the root, the properties and the case
		// values alike.
		BORoot root = new BORoot(version, file, rootElem.attributeValue("uuid", ""), analystNote(rootElem)); //$NON-NLS-1$ //$NON-NLS-2$
		root.setProjectDocumentation(projectDocumentation(rootElem));
		List<BOProperty> properties = new ArrayList<BOProperty>();
		for (Element propElem : (List<Element>) rootElem.elements("Property")) { //$NON-NLS-1$
			BOProperty property = root.createBOProperty(propElem.attributeValue("uuid", "")); //$NON-NLS-1$ //$NON-NLS-2$
			property.setName(propElem.attributeValue("name")); //$NON-NLS-1$
			property.setType(propElem.attributeValue("type")); //$NON-NLS-1$
			property.setReferencedItem(propElem.attributeValue("referencedItem")); //$NON-NLS-1$
			// Anything other than exactly "multiple", including a missing attribute, means single
			// selection.
			property.setMultipleSelectionPolicy("multiple".equals(propElem.attributeValue("selectionPolicy"))); //$NON-NLS-1$ //$NON-NLS-2$
			property.setAnalystNote(analystNote(propElem));
			property.setProjectDocumentation(projectDocumentation(propElem));
			// The case values in the order of caseValueOrder, then those it does not name.
			Map<String, BOProperty.BOCaseValue> byUUID = new LinkedHashMap<String, BOProperty.BOCaseValue>();
			// Splitting with no separator breaks on whitespace and drops empty tokens, matching
			// the single spaces writeBO joins with. Putting the listed uuids in first, with null,
			// reserves their positions in the linked map.
			for (String uuid : StringUtils.split(StringUtils.defaultString(propElem.attributeValue("caseValueOrder")))) { //$NON-NLS-1$
				byUUID.put(uuid, null);
			}
			for (Element cvElem : (List<Element>) propElem.elements("CaseValue")) { //$NON-NLS-1$
				String uuid = cvElem.attributeValue("uuid", ""); //$NON-NLS-1$ //$NON-NLS-2$
				// Putting an existing key keeps its first position, so a listed case value lands
				// where caseValueOrder puts it. An unlisted one is appended in document order, and
				// a later CaseValue with the same uuid replaces an earlier one. Example: order "c2
				// c1" with elements c1, c3, c2 gives c2, c1, c3.
				byUUID.put(uuid, root.createBOCaseValue(uuid, cvElem.getText()));
			}
			List<BOProperty.BOCaseValue> caseValues = new ArrayList<BOProperty.BOCaseValue>();
			for (BOProperty.BOCaseValue caseValue : byUUID.values()) {
				// Listed uuids with no CaseValue element are still null and are dropped here.
				if (caseValue != null) {
					caseValues.add(caseValue);
				}
			}
			property.setBOCaseValues(caseValues);
			properties.add(property);
		}
		root.setPropertyList(properties);
		// True when the file has no "bpm" version instruction.
		return new UnmodifiablePair<BORoot, Boolean>(root, Boolean.valueOf(version == null));
	}

	static void writeBO(BORoot root, OutputStream out) throws IOException {
		// A root whose version is null gets no instruction, so reading the file back flags it
		// again as unversioned.
		Document doc = BPMFilePersister.createDocument(root.getVersion());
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
				// Records the list order as space-separated uuids for readBO to restore; omitted
				// when the property has no case values.
				propElem.addAttribute("caseValueOrder", StringUtils.join(order, ' ')); //$NON-NLS-1$
			}
		}
		BPMFilePersister.write(doc, out);
	}
}
