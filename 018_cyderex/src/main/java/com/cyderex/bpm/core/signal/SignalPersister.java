/*
 * Converts between signal files and Signal objects with dom4j. loadSignal and saveSignal hand
 * readSignal and writeSignal to BPMFilePersister, together with the exception type, its
 * constructor and the kind name "signal", so this class holds only the XML mapping. Reading
 * creates every parameter through the signal's createParameter, so setParameterList accepts them.
 * Writing walks the parameters in list order, so a round trip keeps their order.
 */
package com.cyderex.bpm.core.signal;

import static com.cyderex.bpm.core.BPMFilePersister.readVersion;
import static com.cyderex.bpm.core.BPMFilePersister.analystNote;
import static com.cyderex.bpm.core.BPMFilePersister.addComments;

import com.cyderex.bpm.core.BPMFilePersister;
import com.cyderex.commons.startup.commons.UnmodifiablePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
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
		return BPMFilePersister.load(file, SignalPersister::readSignal, SignalException.class, SignalException::new, "signal"); //$NON-NLS-1$
	}

	public static void saveSignal(Signal signal, IFile file, IProgressMonitor monitor) throws SignalException {
		BPMFilePersister.save(signal, file, monitor, SignalPersister::writeSignal, SignalException::new, "signal"); //$NON-NLS-1$
	}

	@SuppressWarnings("unchecked")
	static UnmodifiablePair<Signal, Boolean> readSignal(InputStream in, IFile file) throws Exception {
		Document doc = new SAXReader().read(in);
		String version = readVersion(doc);
		Element rootElem = doc.getRootElement();
		// A missing uuid attribute is read as ""; the signal's name is not stored in the XML but
		// taken from the file.
		Signal signal = new Signal(version, file, rootElem.attributeValue("uuid", ""), //$NON-NLS-1$ //$NON-NLS-2$
				analystNote(rootElem));
		List<SignalParameter> parameters = new ArrayList<SignalParameter>();
		for (Element paramElem : (List<Element>) rootElem.elements("Parameter")) { //$NON-NLS-1$
			SignalParameter parameter = signal.createParameter(paramElem.attributeValue("uuid", "")); //$NON-NLS-1$ //$NON-NLS-2$
			// Name and type are read without a default: a missing attribute gives null, which the
			// setters turn into "".
			parameter.setName(paramElem.attributeValue("name")); //$NON-NLS-1$
			parameter.setType(paramElem.attributeValue("type")); //$NON-NLS-1$
			parameters.add(parameter);
		}
		// Set once, after all parameters are built; all of them were made by this signal, so the
		// ownership check passes.
		signal.setParameterList(parameters);
		return new UnmodifiablePair<Signal, Boolean>(signal, Boolean.valueOf(version == null));
	}

	static void writeSignal(Signal signal, OutputStream out) throws IOException {
		Document doc = BPMFilePersister.createDocument(signal.getVersion());
		Element rootElem = doc.addElement("Signal").addAttribute("uuid", signal.getUUID()); //$NON-NLS-1$ //$NON-NLS-2$
		// Signals carry no project documentation, so only the analyst note is passed.
		addComments(rootElem, signal.getAnalystNote(), null);
		for (SignalParameter parameter : signal.getParameterList()) {
			rootElem.addElement("Parameter").addAttribute("uuid", parameter.getUUID()) //$NON-NLS-1$ //$NON-NLS-2$
					.addAttribute("name", parameter.getName()).addAttribute("type", parameter.getType()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		BPMFilePersister.write(doc, out);
	}
}
