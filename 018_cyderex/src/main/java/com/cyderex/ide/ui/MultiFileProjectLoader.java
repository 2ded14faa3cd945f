/*
 * Rebuilds a project's model as one dom4j document from a folder tree. The Model folder maps to
 * Model.wr beside it, and each folder below has a Properties.wr for its own element plus further
 * element files. Reading recurses depth-first: a folder's main file is appended under its parent's
 * root, the other files in that folder go under the main file's root, and subfolders follow in
 * name order. Every file read is recorded in the caller's map against its root element. Each root
 * element is checked against its folder location, and a mismatch ends the read with an
 * MFException.
 */
package com.cyderex.ide.ui;

import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.resources.ResourceHelper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;

class MultiFileProjectLoader {

	/**
	 * Returns the document read from Model.wr, or null when that file is missing, and fills the
	 * map as a side effect. The map is written to directly and must not be null.
	 */
	public static Document readModel(IProject project, SAXReader xmlReader, Map<IFile, Element> dom4jElementsByFiles)
			throws MFException, CoreException {
		if (project == null || !project.exists()) {
			throw new MFException("Could not read from a null prject");
		}
		return readModel(project.getFolder("Model"), xmlReader, null, dom4jElementsByFiles);
	}

	/**
	 * A missing folder is logged and a missing main file is skipped silently. Both return
	 * parentDoc unchanged, which is null on the top-level call.
	 */
	private static final Document readModel(IFolder elementFolder, SAXReader xmlReader, Document parentDoc,
			Map<IFile, Element> dom4jElementsByFiles) throws MFException, CoreException {
		String elementFolderName = elementFolder.getName();
		String elementFolderFullPath = elementFolder.getLocation().toFile().getAbsolutePath();
		if (!elementFolder.exists()) {
			MFException exception = new MFException("Folder " + elementFolderFullPath + " not found");
			WRUIStartupPlugin.logException(exception, "com.cyderex.commons.mf.model");
			return parentDoc;
		}
		boolean isRootElement = elementFolderName.equals("Model");
		// Only the top folder reads its file from the project folder above it. Every other folder
		// reads its own Properties.wr.
		String fileName = isRootElement ? "../Model.wr" : "Properties.wr";
		IFile elementFile = elementFolder.getFile(fileName);
		if (!elementFile.exists()) {
			return parentDoc;
		}
		Document docElement = null;
		Pair<Document, Document> pair = readAndAppendDOMSegment(elementFile, //
				xmlReader, parentDoc, isRootElement, //
				elementFolderName, elementFolderFullPath, dom4jElementsByFiles);
		parentDoc = pair.first;
		docElement = pair.second;
		// The other files are appended under the root of this folder's main document, so they
		// become children of its element rather than siblings. Their returned pair is not used.
		for (IFile file : MultiFileProjectSaver.findElementFiles(elementFolder)) {
			if (file.equals(elementFile)) {
				continue;
			}
			readAndAppendDOMSegment(file, //
					xmlReader, docElement, isRootElement, //
					elementFolderName, elementFolderFullPath, dom4jElementsByFiles);
		}
		if (docElement == null) {
			throw new MFException("Missing document " + elementFile.getFullPath());
		}
		List<IFolder> subFolders = new ArrayList<IFolder>();
		for (IResource resource : elementFolder.members()) {
			if (!(resource instanceof IFolder)) {
				continue;
			}
			IFolder subFolder = (IFolder) resource;
			String folderName = resource.getName();
			if (ResourceHelper.RESERVED_TEAM_FOLDER_NAMES.contains(folderName)) {
				continue;
			}
			subFolders.add(subFolder);
		}
		// String.compareTo makes the child order fixed and case-sensitive, so a folder named B is
		// read before one named a.
		Collections.sort(subFolders, new Comparator<IFolder>() {
			public int compare(IFolder o1, IFolder o2) {
				String n1 = o1.getName();
				String n2 = o2.getName();
				return n1.compareTo(n2);
			}
		});
		for (IFolder subFolder : subFolders) {
			// docElement is passed as the parent, so each subfolder's main element is attached
			// under this folder's element.
			readModel(subFolder, xmlReader, docElement, dom4jElementsByFiles);
		}
		return parentDoc;
	}

	/**
	 * With a null parent, the file's document becomes the parent. Otherwise the file's root
	 * element is moved under the parent's root. The pair returned is (parent, this file's
	 * document). A failed location check is first logged by doCheckFolderName and then raised here
	 * as an MFException. Parse errors are wrapped, and the stream is closed in finally.
	 */
	private static final Pair<Document, Document> readAndAppendDOMSegment(IFile file, //
			SAXReader xmlReader, Document parentDoc, boolean isRootElement, //
			String elementFolderName, String elementFolderFullPath, //
			Map<IFile, Element> dom4jElementsByFiles) throws MFException, CoreException {
		Document docElement = null;
		InputStream inStream = null;
		String fileName = file.getName();
		try {
			inStream = file.getContents();
			docElement = xmlReader.read(inStream);
			boolean errorFlag = false;
			String elemDescr = "";
			if (parentDoc == null) {
				Element currentRootElement = docElement.getRootElement();
				elemDescr = currentRootElement.getQualifiedName() + "@" + currentRootElement.valueOf("@id");
				if (checkFolderName(currentRootElement, isRootElement,
						elementFolderName, elementFolderFullPath, fileName)) {
					parentDoc = docElement;
				} else {
					errorFlag = true;
				}
			} else {
				if (docElement == null) {
					throw new MFException("Could not read " + file.getFullPath());
				}
				Element parentRootElement = parentDoc.getRootElement();
				Element currentRootElement = docElement.getRootElement();
				elemDescr = currentRootElement.getQualifiedName() + "@" + currentRootElement.valueOf("@id");
				if (checkFolderName(currentRootElement, isRootElement,
						elementFolderName, elementFolderFullPath, fileName)) {
					parentRootElement.add(currentRootElement);
				} else {
					errorFlag = true;
				}
			}
			if (parentDoc == null) {
				throw new MFException("Could not read " + file.getFullPath());
			}
			if (errorFlag) {
				throw new MFException("Wrong content for folder " + //
						elementFolderFullPath + //
						" [elemDescr=" + elemDescr + "]");
			}
			Element currentRootElement = docElement.getRootElement();
			// The map entry is written only after every check has passed. When a parent exists,
			// the recorded element already lives inside the parent's tree.
			dom4jElementsByFiles.put(file, currentRootElement);
		} catch (DocumentException e) {
			throw new MFException("Error parsing file " + file, e);
		} finally {
			IOUtils.closeQuietly(inStream);
		}
		return new Pair<Document, Document>(parentDoc, docElement);
	}

	private static final boolean checkFolderName(Element currentElement, boolean isRootElement, String elementFolderName,
			String elementFolderFullPath, String fileName) {
		return doCheckFolderName(currentElement, isRootElement, elementFolderName,
				elementFolderFullPath, fileName);
	}

	/**
	 * A top-level element must have no id and sit in Model. An element without an id must have a
	 * tag equal to its folder name. An element with an id must match an id derived from its path.
	 * Assert failures are caught, logged and turned into false.
	 */
	private static final boolean doCheckFolderName(Element currentElement, boolean isRootElement, String elementFolderName,
			String elementFolderFullPath, String fileName) {
		// check that the element id and tag name match the location of the element in the folder tree
		String rootElementId = currentElement.valueOf("@id");
		String tagName = currentElement.getQualifiedName();
		try {
			if (isRootElement) {
				Assert.isTrue(StringUtils.isBlank(rootElementId), "rootElementId=" + rootElementId);
				Assert.isTrue("Model".equals(elementFolderName),
						"elementFolderName=" + elementFolderName);
			} else if (StringUtils.isBlank(rootElementId)) {
				Assert.isTrue(tagName.equals(elementFolderName), //
						"tagName=" + tagName + " elementFolderName=" + //
								elementFolderName);
			} else {
				// derive the expected id from the folder path below the first folder inside "Model"
				int index1 = elementFolderFullPath.lastIndexOf(File.separatorChar + "Model" + File.separatorChar) + 1
						+ "Model".length() + 1;
				String subS1 = elementFolderFullPath.substring(index1);
				int index2 = subS1.indexOf(File.separatorChar) + 1;
				String subS2 = subS1.substring(index2);
				String expectedRootElementId = subS2.replace(File.separatorChar, '#');
				if (!"Properties.wr".equals(fileName)) {
					// Files other than Properties.wr add the path separator constant and their
					// base name. For example, C.wr in A/B gives A#B, the separator, then C.
					expectedRootElementId += IMFIdProvider.ID_SEPARATOR_PATH + StringUtils.substringBeforeLast(fileName, ".");
				}
				// Only a suffix match is required, so a stored id of B passes against an expected
				// A#B.
				Assert.isTrue(expectedRootElementId.endsWith(rootElementId), "elementFolderName=" + //
						elementFolderName + " rootElementId=" + rootElementId + //
						"  expectedRootElementId=" + expectedRootElementId);
			}
			return true;
		} catch (Throwable e) {
			MFException exception = new MFException(e);
			WRUIStartupPlugin.logException(exception, "com.cyderex.commons.mf.model");
			return false;
		}
	}
}
