/*
 * Maps a global task between its XML file and GTRoot. loadGT and saveGT hand the file and stream
 * handling to BPMFilePersister, passing readGT or writeGT for the format itself and
 * GTException::new so that failures are wrapped. readGT puts every root attribute except uuid into
 * the root's value map, and writeGT writes that map back as attributes, so attributes this code
 * has no getter for are still kept.
 */
package com.cyderex.bpm.core.gt;

import static com.cyderex.bpm.core.BPMFilePersister.readVersion;
import static com.cyderex.bpm.core.BPMFilePersister.analystNote;
import static com.cyderex.bpm.core.BPMFilePersister.addComments;

import com.cyderex.bpm.core.BPMFilePersister;
import com.cyderex.commons.startup.commons.UnmodifiablePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reads and writes global task files: a "bpm" processing instruction with the model version, then
 * GlobalTask with its uuid and task attributes, and its comment as analyst note
 * (AnalystNotes/AnalystNote).
 */
public final class GTPersister {

	private GTPersister() {
	}

	/**
	 * The global task of the file; the flag tells whether the file has no version (it was written
	 * by an older release and is rewritten with the current one on the next save).
	 */
	public static UnmodifiablePair<GTRoot, Boolean> loadGT(IFile file) throws GTException {
		// The "global task" string is passed to BPMFilePersister together with the reader and the
		// exception type.
		return BPMFilePersister.load(file, GTPersister::readGT, GTException.class, GTException::new, "global task"); //$NON-NLS-1$
	}

	public static void saveGT(GTRoot root, IFile file, IProgressMonitor monitor) throws GTException {
		BPMFilePersister.save(root, file, monitor, GTPersister::writeGT, GTException::new, "global task"); //$NON-NLS-1$
	}

	@SuppressWarnings("unchecked")
	static UnmodifiablePair<GTRoot, Boolean> readGT(InputStream in, IFile file) throws Exception {
		Document doc = new SAXReader().read(in);
		String version = readVersion(doc);
		Element rootElem = doc.getRootElement();
		// A file without a uuid attribute gives a root with uuid "".
		GTRoot root = new GTRoot(version, file, rootElem.attributeValue("uuid", "")); //$NON-NLS-1$ //$NON-NLS-2$
		// dom4j's attributes() returns a raw list, which is why the cast and the unchecked
		// suppression are needed. setValue drops empty values, so an attribute written as code=""
		// is not kept after loading.
		for (Attribute attribute : (List<Attribute>) rootElem.attributes()) {
			if (!"uuid".equals(attribute.getQualifiedName())) { //$NON-NLS-1$
				root.setValue(attribute.getQualifiedName(), attribute.getValue());
			}
		}
		// The comment is read from the analyst note below the root element; setComment turns a
		// missing note into "".
		root.setComment(analystNote(rootElem));
		// The flag is true when readVersion found no version.
		return new UnmodifiablePair<GTRoot, Boolean>(root, Boolean.valueOf(version == null));
	}

	static void writeGT(GTRoot root, OutputStream out) throws IOException {
		Document doc = BPMFilePersister.createDocument(root.getVersion());
		// The root element is always written as GlobalTask; readGT never checks the name of the
		// root element it reads.
		Element rootElem = doc.addElement("GlobalTask").addAttribute("uuid", root.getUUID()); //$NON-NLS-1$ //$NON-NLS-2$
		// The map is a TreeMap, so attributes are written in alphabetical order of their names,
		// and the same values always give the same output.
		for (Map.Entry<String, String> entry : root.getValues().entrySet()) {
			rootElem.addAttribute(entry.getKey(), entry.getValue());
		}
		// Writes the comment back as the analyst note that readGT reads, with null for the last
		// argument.
		addComments(rootElem, root.getComment(), null);
		BPMFilePersister.write(doc, out);
	}
}
