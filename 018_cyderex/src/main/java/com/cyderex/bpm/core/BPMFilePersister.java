/*
 * Shared plumbing for the persisters of the process-side model files: each persister supplies a
 * Reader, a Writer and a Failure factory, and load and save run the workspace I/O around them.
 * load streams the file's contents into the reader and maps every exception onto the model's own
 * exception type. save serialises the whole model to memory first and only then hands the bytes to
 * the workspace. The document helpers fix the shared format: the "bpm" version instruction, the
 * two comment paths and pretty-printed UTF-8 output.
 */
package com.cyderex.bpm.core;

import com.cyderex.commons.startup.commons.UnmodifiablePair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * What the files of the process-side models (business objects, roles, signals, global tasks) share:
 * a "bpm" processing instruction with the model version, comments as AnalystNotes/AnalystNote and
 * ProjectDocumentation/Documentation, pretty-printed UTF-8, and their reading and writing through
 * the workspace with each model's own exception.
 */
public final class BPMFilePersister {

	/** Reads one model file. */
	public interface Reader<R> {
		/**
		 * Returns the model and a flag whose meaning the persister defines; BOPersister sets it
		 * when the file has no version instruction.
		 */
		UnmodifiablePair<R, Boolean> read(InputStream in, IFile file) throws Exception;
	}

	/** Writes one model file. */
	public interface Writer<R> {
		void write(R root, OutputStream out) throws IOException;
	}

	/** The model's own exception for a file that cannot be read or written. */
	public interface Failure<E extends Exception> {
		/**
		 * Called with a message and the original exception; a model exception's (String,
		 * Throwable) constructor fits it directly, as BOException::new does.
		 */
		E create(String message, Throwable cause);
	}

	private BPMFilePersister() {
	}

	/**
	 * The model of the file; a failure of the model's own type passes as it is, any other is
	 * wrapped in it as "Unable to read the &lt;kind&gt; file".
	 */
	public static <R, E extends Exception> UnmodifiablePair<R, Boolean> load(IFile file, Reader<R> reader,
			Class<E> failureType, Failure<E> failure, String kind) throws E {
		InputStream in = null;
		try {
			in = file.getContents(true);
			return reader.read(in, file);
		} catch (Exception e) {
			if (failureType.isInstance(e)) {
				throw failureType.cast(e);
			}
			throw failure.create("Unable to read the " + kind + " file " + file, e); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			// Also runs when getContents failed and in is still null; closeQuietly ignores a null
			// stream and any failure to close.
			IOUtils.closeQuietly(in);
		}
	}

	public static <R, E extends Exception> void save(R root, IFile file, IProgressMonitor monitor, Writer<R> writer,
			Failure<E> failure, String kind) throws E {
		// Writing to memory first means a writer failure is thrown before the workspace file is
		// touched, so a half-written model never replaces the old contents.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			writer.write(root, out);
			InputStream in = new ByteArrayInputStream(out.toByteArray());
			if (file.exists()) {
				// Both flags true: force the update even if the file is out of sync with the local
				// file system, and keep the old contents in local history.
				file.setContents(in, true, true, monitor);
			} else {
				file.create(in, true, monitor);
			}
		} catch (Exception e) {
			// Every failure is wrapped in a new model exception, including a CoreException from
			// the workspace and an exception thrown by the writer.
			throw failure.create("Unable to write the " + kind + " file " + file, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * A new document that starts with the "bpm" processing instruction of the version (none when
	 * the version is null).
	 */
	public static Document createDocument(String version) {
		Document doc = DocumentHelper.createDocument();
		if (version != null) {
			doc.addProcessingInstruction("bpm", "version=\"" + version + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return doc;
	}

	/**
	 * The version attribute of the "bpm" processing instruction; null when there is none.
	 */
	@SuppressWarnings("unchecked")
	public static String readVersion(Document doc) {
		for (Node node : (List<Node>) doc.content()) {
			// Only the first "bpm" instruction among the document's top-level nodes is read; later
			// ones are never looked at.
			if (node instanceof ProcessingInstruction && "bpm".equals(((ProcessingInstruction) node).getTarget())) { //$NON-NLS-1$
				return ((ProcessingInstruction) node).getValue("version"); //$NON-NLS-1$
			}
		}
		return null;
	}

	public static void write(Document doc, OutputStream out) throws IOException {
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8"); //$NON-NLS-1$
		XMLWriter writer = new XMLWriter(out, format);
		writer.write(doc);
		writer.flush();
	}

	public static String analystNote(Element elem) {
		// valueOf gives the string value of the first matching node, or an empty string when
		// nothing matches, so a missing note reads as empty, never null.
		return elem.valueOf("AnalystNotes/AnalystNote"); //$NON-NLS-1$
	}

	public static String projectDocumentation(Element elem) {
		return elem.valueOf("ProjectDocumentation/Documentation"); //$NON-NLS-1$
	}

	/**
	 * Adds the analyst note and the project documentation that are not empty.
	 */
	public static void addComments(Element elem, String analystNote, String projectDocumentation) {
		if (StringUtils.isNotEmpty(analystNote)) {
			elem.addElement("AnalystNotes").addElement("AnalystNote").setText(analystNote); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (StringUtils.isNotEmpty(projectDocumentation)) {
			elem.addElement("ProjectDocumentation").addElement("Documentation").setText(projectDocumentation); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
