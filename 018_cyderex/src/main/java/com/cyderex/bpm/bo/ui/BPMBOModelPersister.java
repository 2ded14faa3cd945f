/*
 * Reads and writes business object files for the bpmbo model, mapping between the on-disk
 * attribute uuid and the in-memory attribute id. On read, processReadDocument tags the document
 * with a bpmbo processing instruction and renames uuid to id on every non-root element. On write,
 * the model is serialized into the file through BOEditorWriterFilter. The file is then parsed
 * again from its filesystem location, the instruction is removed, id is renamed back to uuid, and
 * the result is written over the file before the workspace is refreshed.
 */
package com.cyderex.bpm.bo.ui;

import com.cyderex.bpm.bo.ui.editors.BOEditorWriterFilter;
import com.cyderex.bpm.core.BOsResourceCache;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFModelResourcesInfo;
import com.cyderex.commons.mf.model.AbstractModelPersister;
import com.cyderex.generator.helpers.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;

/**
 * 
 * Model persister reading and writing BPM business object files.
 * 
 */
public final class BPMBOModelPersister extends AbstractModelPersister {

	public BPMBOModelPersister() {
		super("bpmbo");
	}

	@Override
	public String getModelFolderName() {
		return null;
	}

	public String getModelTitle(IEditorInput input) {
		IFileEditorInput fileEditorInput = (input instanceof IFileEditorInput) ? (IFileEditorInput) input : null;
		if (fileEditorInput != null) {
			IFile file = fileEditorInput.getFile();
			if (BOsResourceCache.isBPMBOFile(file)) {
				// The title is the file name without its last extension; for example, order.bo
				// gives order.
				return StringUtils.substringBeforeLast(file.getName(), ".");
			}
		}

		// Other inputs fall back to the input's own name, and a null input gives an empty string.
		return input != null ? input.getName() : "";
	}

	public final MFModelResourcesInfo.ResourcesInfo readModel(IFile projectFile, IProgressMonitor monitor) throws MFException, CoreException {
		IMFRootElement oldRootElement = readModel(projectFile.getContents(), projectFile.getProject());
		MFModelResourcesInfo.ResourcesInfo descriptorsInfo = new MFModelResourcesInfo.ResourcesInfo(oldRootElement);
		return descriptorsInfo;
	}

	@Override
	protected void processReadDocument(Document doc) {
		super.processReadDocument(doc);

		Element root = doc.getRootElement();
		// This instruction only exists in memory, because processSavingDocument removes it before
		// the file is rewritten.
		doc.addProcessingInstruction("bpmbo", "version=\"1.0.0\"");
		processLoadingElement(root);
	}

	/**
	 * Recursive pass that skips the root element. In dom4j, adding an attribute with a null value
	 * removes it, so uuid is dropped and its value moves to id, while a blank uuid is left as is.
	 */
	private static final void processLoadingElement(final Element element) {
		if (!element.isRootElement()) {
			String uuid = element.valueOf("@uuid");
			if (StringUtils.isNotBlank(uuid)) {
				element.addAttribute("uuid", null);
				element.addAttribute("id", uuid);
			}
		}

		for (Object child : element.elements()) {
			if (child instanceof Element) {
				processLoadingElement((Element) child);
			}
		}
	}

	@Override
	public Set<IFile> writeModel(IMFRootElement inputModel, IFile file, boolean registering) throws IOException,
			CoreException {
		Set<IFile> changedResources = new HashSet<IFile>();
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		inputModel.write(outStream, BOEditorWriterFilter.INSTANCE);
		// Both flags are true: the write is forced even if the workspace is out of sync, and local
		// history is kept.
		file.setContents(new ByteArrayInputStream(outStream.toByteArray()), true, true, null);
		outStream.close();
		changedResources.add(file);

		try {
			// The second pass reads and writes the file's local filesystem path directly, outside
			// the workspace API, which is why refreshLocal is needed afterwards.
			File f = file.getLocation().toFile();
			Document doc = XMLUtils.parseXMLFile(f, null);
			processSavingDocument(doc);
			XMLUtils.writeXMLToFile(doc, f);
			file.refreshLocal(IResource.DEPTH_ONE, null);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
		// Only the written file itself is reported as changed.
		return changedResources;
	}
	public static final void processSavingDocument(final Document doc) {
		// remove version processing instruction
		doc.removeProcessingInstruction("bpmbo");
		
		Element root = doc.getRootElement();
		processSavingElement(root);
	}
	/**
	 * Reverse of processLoadingElement: a non-blank id replaces any existing uuid and is removed.
	 */
	private static final void processSavingElement(final Element element) {
		if (!element.isRootElement()) {
			String uuid = element.valueOf("@id");
			if (StringUtils.isNotBlank(uuid)) {
				element.addAttribute("uuid", uuid);
				element.addAttribute("id", null);
			}
		}

		for (Object child : element.elements()) {
			if (child instanceof Element) {
				processSavingElement((Element) child);
			}
		}
	}

	public boolean isAffectedByDelete(IFile file) {
		return BOsResourceCache.isBPMBOFileName(file.getName());
	}

	@Override
	public Collection<IFile> getEditableFiles(IProject project) {
		return BOsResourceCache.doGetEditableFiles(project);
	}

}
