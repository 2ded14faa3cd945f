package com.cyderex.bpm.core.signal;

import com.cyderex.commons.startup.commons.UnmodifiablePair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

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
 * Reads and writes signal files: a "bpm" processing instruction with the model version, then
 * Signal (uuid, analyst note) / Parameter (uuid, name, type).
 */
public final class SignalPersister {

	private SignalPersister() {
	}

	/**
	 * The signal of the file; the flag tells whether the file has no version (it was written by an
	 * older release and is rewritten with the current one on the next save).
	 */
	public static UnmodifiablePair<Signal, Boolean> loadSignal(IFile file) throws SignalException {
		InputStream in = null;
		try {
			in = file.getContents(true);
			return readSignal(in, file);
		} catch (SignalException e) {
			throw e;
		} catch (Exception e) {
			throw new SignalException("Unable to read the signal file " + file, e); //$NON-NLS-1$
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	public static void saveSignal(Signal signal, IFile file, IProgressMonitor monitor) throws SignalException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			writeSignal(signal, out);
			InputStream in = new ByteArrayInputStream(out.toByteArray());
			if (file.exists()) {
				file.setContents(in, true, true, monitor);
			} else {
				file.create(in, true, monitor);
			}
		} catch (Exception e) {
			throw new SignalException("Unable to write the signal file " + file, e); //$NON-NLS-1$
		}
	}

	@SuppressWarnings("unchecked")
	static UnmodifiablePair<Signal, Boolean> readSignal(InputStream in, IFile file) throws Exception {
		Document doc = new SAXReader().read(in);
		String version = readVersion(doc);
		Element rootElem = doc.getRootElement();
		Signal signal = new Signal(version, file, rootElem.attributeValue("uuid", ""), //$NON-NLS-1$ //$NON-NLS-2$
				rootElem.valueOf("AnalystNotes/AnalystNote")); //$NON-NLS-1$
		List<SignalParameter> parameters = new ArrayList<SignalParameter>();
		for (Element paramElem : (List<Element>) rootElem.elements("Parameter")) { //$NON-NLS-1$
			SignalParameter parameter = signal.createParameter(paramElem.attributeValue("uuid", "")); //$NON-NLS-1$ //$NON-NLS-2$
			parameter.setName(paramElem.attributeValue("name")); //$NON-NLS-1$
			parameter.setType(paramElem.attributeValue("type")); //$NON-NLS-1$
			parameters.add(parameter);
		}
		signal.setParameterList(parameters);
		return new UnmodifiablePair<Signal, Boolean>(signal, Boolean.valueOf(version == null));
	}

	static void writeSignal(Signal signal, OutputStream out) throws IOException {
		Document doc = DocumentHelper.createDocument();
		if (signal.getVersion() != null) {
			doc.addProcessingInstruction("bpm", "version=\"" + signal.getVersion() + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		Element rootElem = doc.addElement("Signal").addAttribute("uuid", signal.getUUID()); //$NON-NLS-1$ //$NON-NLS-2$
		if (StringUtils.isNotEmpty(signal.getAnalystNote())) {
			rootElem.addElement("AnalystNotes").addElement("AnalystNote").setText(signal.getAnalystNote()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		for (SignalParameter parameter : signal.getParameterList()) {
			rootElem.addElement("Parameter").addAttribute("uuid", parameter.getUUID()) //$NON-NLS-1$ //$NON-NLS-2$
					.addAttribute("name", parameter.getName()).addAttribute("type", parameter.getType()); //$NON-NLS-1$ //$NON-NLS-2$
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
