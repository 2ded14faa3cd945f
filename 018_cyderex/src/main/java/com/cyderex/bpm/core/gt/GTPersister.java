package com.cyderex.bpm.core.gt;

import com.cyderex.commons.startup.commons.UnmodifiablePair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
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
		InputStream in = null;
		try {
			in = file.getContents(true);
			return readGT(in, file);
		} catch (Exception e) {
			throw new GTException("Unable to read the global task file " + file, e); //$NON-NLS-1$
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	public static void saveGT(GTRoot root, IFile file, IProgressMonitor monitor) throws GTException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			writeGT(root, out);
			InputStream in = new ByteArrayInputStream(out.toByteArray());
			if (file.exists()) {
				file.setContents(in, true, true, monitor);
			} else {
				file.create(in, true, monitor);
			}
		} catch (Exception e) {
			throw new GTException("Unable to write the global task file " + file, e); //$NON-NLS-1$
		}
	}

	@SuppressWarnings("unchecked")
	static UnmodifiablePair<GTRoot, Boolean> readGT(InputStream in, IFile file) throws Exception {
		Document doc = new SAXReader().read(in);
		String version = readVersion(doc);
		Element rootElem = doc.getRootElement();
		GTRoot root = new GTRoot(version, file, rootElem.attributeValue("uuid", "")); //$NON-NLS-1$ //$NON-NLS-2$
		for (Attribute attribute : (List<Attribute>) rootElem.attributes()) {
			if (!"uuid".equals(attribute.getQualifiedName())) { //$NON-NLS-1$
				root.setValue(attribute.getQualifiedName(), attribute.getValue());
			}
		}
		root.setComment(rootElem.valueOf("AnalystNotes/AnalystNote")); //$NON-NLS-1$
		return new UnmodifiablePair<GTRoot, Boolean>(root, Boolean.valueOf(version == null));
	}

	static void writeGT(GTRoot root, OutputStream out) throws IOException {
		Document doc = DocumentHelper.createDocument();
		if (root.getVersion() != null) {
			doc.addProcessingInstruction("bpm", "version=\"" + root.getVersion() + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		Element rootElem = doc.addElement("GlobalTask").addAttribute("uuid", root.getUUID()); //$NON-NLS-1$ //$NON-NLS-2$
		for (Map.Entry<String, String> entry : root.getValues().entrySet()) {
			rootElem.addAttribute(entry.getKey(), entry.getValue());
		}
		if (StringUtils.isNotEmpty(root.getComment())) {
			rootElem.addElement("AnalystNotes").addElement("AnalystNote").setText(root.getComment()); //$NON-NLS-1$ //$NON-NLS-2$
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
}
