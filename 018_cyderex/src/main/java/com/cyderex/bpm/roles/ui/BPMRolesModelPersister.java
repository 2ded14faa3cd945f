/*
 * Reads and writes the roles model file, which is recognised by the name "Roles.rl" compared
 * case-insensitively. On read, every non-root element's uuid attribute is moved to id, and a
 * bpmroles processing instruction is added if absent. On write, the model is serialised through
 * RolesEditorWriterFilter. The file is then reparsed from disk, the instruction is removed, id is
 * moved back to uuid, and the result is rewritten. The model therefore works with id while the
 * stored file carries uuid.
 */
package com.cyderex.bpm.roles.ui;

import com.cyderex.bpm.roles.ui.editors.RolesEditorWriterFilter;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.ProcessingInstruction;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;

public final class BPMRolesModelPersister extends AbstractModelPersister {

	public BPMRolesModelPersister() {
		super("bpmroles");
	}

	@Override
	public String getModelFolderName() {
		return null;
	}

	/**
	 * For an existing roles file, the title is the file name without its last extension, so
	 * "Roles.rl" gives "Roles". Otherwise the title is the input's own name, or an empty string
	 * when the input is null.
	 */
	public String getModelTitle(IEditorInput input) {
		IFileEditorInput fileEditorInput = input instanceof IFileEditorInput ? (IFileEditorInput) input : null;
		if (fileEditorInput != null) {
			IFile file = fileEditorInput.getFile();
			if (isBPMRolesFile(file)) {
				return StringUtils.substringBeforeLast(file.getName(), ".");
			}
		}
		if (input != null) {
			return input.getName();
		} else {
			return "";
		}
	}

	@Override
	public final MFModelResourcesInfo.ResourcesInfo readModel(IFile projectFile, IProgressMonitor monitor) throws MFException, CoreException {
		IMFRootElement oldRootElement = readModel(projectFile.getContents(), projectFile.getProject());
		return new MFModelResourcesInfo.ResourcesInfo(oldRootElement);
	}
	
	@Override
	protected void processReadDocument(Document doc) {
		super.processReadDocument(doc);
		Element root = doc.getRootElement();
		ProcessingInstruction prInstr = doc.processingInstruction("bpmroles");
		if (prInstr == null) {
			doc.addProcessingInstruction("bpmroles", "version=\"1.0.0\"");
		}
		
		processLoadingElement(root);
	}

	private final static void processLoadingElement(Element element) {
		// The root element is skipped and keeps its attributes. A blank uuid leaves the element
		// untouched. Adding an attribute with a null value removes it in dom4j, so uuid is
		// replaced rather than duplicated.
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
	public Set<IFile> writeModel(IMFRootElement inputModel, IFile file, boolean registering) throws IOException, CoreException {
		Set<IFile> changedResources = new HashSet<IFile>();
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		// The content first goes through the workspace (forced, keeping local history) and is then
		// rewritten directly on disk. The refresh afterwards is what makes the workspace see the
		// rewritten file.
		inputModel.write(outStream, RolesEditorWriterFilter.INSTANCE);
		file.setContents(new ByteArrayInputStream(outStream.toByteArray()), true, true, null);
		outStream.close();
		changedResources.add(file);
		
		try {
			File f = file.getLocation().toFile();
			Document doc = XMLUtils.parseXMLFile(f, null);
			processSavingDocument(doc);
			XMLUtils.writeXMLToFile(doc, f);
			file.refreshLocal(IResource.DEPTH_ONE, null);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
		
		return changedResources;
	}
	
	public static final void processSavingDocument(Document doc) {
		doc.removeProcessingInstruction("bpmroles");
		Element root = doc.getRootElement();
		processSavingElement(root);
	}

	private final static void processSavingElement(Element element) {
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
	
	@Override
	public boolean isAffectedByDelete(IFile file) {
		return isBPMRolesFileName(file.getName());
	}
	
	@Override
	public Collection<IFile> getEditableFiles(IProject project) {
		Set<IFile> res = new HashSet<IFile>();
		// At most one file is returned, and the returned set cannot be modified.
		IFile file = project.getFile("Roles.rl");
		if (file.exists()) {
			res.add(file);
		}
		return Collections.unmodifiableSet(res);
	}
	
	public static final boolean isBPMRolesFile(IFile file) {
		if (file != null && file.exists()) {
			return isBPMRolesFileName(file.getName());
		} else {
			return false;
		}
	}

	public static final boolean isBPMRolesFileName(String fileName) {
		if (fileName != null && fileName.equalsIgnoreCase("Roles.rl")) {
			return true;
		} else {
			return false;
		}
	}

}
