/*
 * Picks out, when built, the diagrams whose model version differs from the converter's last
 * version, then converts just those on demand. The selection is fixed at construction and kept in
 * input order, which convertAll also keeps in its result; the diagrams map passed in is not
 * changed.
 */
package com.cyderex.bpm.model;

import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IMFModelConverter.ModelConverterException;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.SubMonitor;
import org.dom4j.Document;

/**
 * Converts several process diagrams to the last model version at once: those whose version is
 * not the last one.
 */
public class MultipleBPMModelConverter {

	private final Map<IFile, Document> diagramsToConvert = new LinkedHashMap<IFile, Document>();
	private final MFFactory factory;
	private final IMFModelConverter converter;

	public MultipleBPMModelConverter(Map<IFile, Document> diagrams, MFFactory factory) throws MFException {
		this.factory = factory;
		this.converter = MFRegistry.getModelConverter(IBPMElement.MODEL_ID);
		String lastVersion = converter.getLastVersion();
		for (Map.Entry<IFile, Document> entry : diagrams.entrySet()) {
			// Any version other than the last, whether older, newer or null, puts the diagram on
			// the list.
			if (!lastVersion.equals(converter.getVersion(entry.getValue()))) {
				diagramsToConvert.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public int getDiagramsToConvert() {
		return diagramsToConvert.size();
	}

	public String getLastVersion() {
		return converter.getLastVersion();
	}

	/**
	 * The converted documents of the diagrams that needed it, by file.
	 */
	public Map<IFile, Document> convertAll() throws MFException, ModelConverterException {
		Map<IFile, Document> result = new LinkedHashMap<IFile, Document>();
		for (Map.Entry<IFile, Document> entry : diagramsToConvert.entrySet()) {
			IFile file = entry.getKey();
			// Runs with no progress reporting; an exception on one diagram ends the loop and the
			// partial result is lost to the caller.
			result.put(file, converter.convertDocument(entry.getValue(), factory, file.getProject(), SubMonitor.convert(null)));
		}
		return result;
	}
}
