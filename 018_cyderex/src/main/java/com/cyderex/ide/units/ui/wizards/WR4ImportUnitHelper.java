/*
 * Builds a unit inside an Eclipse workspace project from an external unit directory. It parses
 * base/descriptor.xml with dom4j, transforms it through an XSL stylesheet from the plug-in bundle
 * into Unit.xml, copies bundled logic templates, and copies or converts the referenced icons into
 * the Images folder. createUnitFolderHierarchy must run before importUnitConfiguration, because
 * the latter writes into the Units/<name>, Logic and Images folders that the former creates.
 * Descriptor, stylesheet and transform failures reach the caller as CoreException, while missing
 * templates and unusable images are skipped.
 */
package com.cyderex.ide.units.ui.wizards;

import com.icl.saxon.TransformerFactoryImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.osgi.framework.Bundle;

/**
 * Static helpers that build Units/<unitName> in a workspace project from a CydeRex 4.x unit
 * directory, which must hold base/descriptor.xml and may hold an images folder.
 */
public class WR4ImportUnitHelper {

	/**
	 * Never instantiated; every member is static.
	 */
	private WR4ImportUnitHelper() {
		// Do nothing
	}
	
	/**
	 * dom4j valueOf yields an empty string when the root element or its tag-name attribute is
	 * missing, so callers must check for blank rather than null.
	 */
	public static final String getUnitName(File sourceDir) throws DocumentException, IOException {
		return getUnitDescriptor(sourceDir).valueOf("unit-descriptor/@tag-name");
	}
	
	public static final void createUnitFolderHierarchy(String unitName,
			IProject targetProject) throws CoreException {
		// Units is created only when absent, so several imported units can share it.
		IFolder unitsFolder = targetProject.getFolder("Units");
		if (!unitsFolder.exists())
			unitsFolder.create(true, true, null);
		IFolder unitFolder = unitsFolder.getFolder(unitName);
		// IFolder.create throws CoreException if the unit folder already exists, which is why the
		// wizard page rejects existing unit names first.
		unitFolder.create(true, true, null);
		unitFolder.getFolder("Images").create(true, true, null);
		unitFolder.getFolder("Logic").create(true, true, null);
	}

	/**
	 * Precondition: createUnitFolderHierarchy has already run for the same unitName and project.
	 */
	public static void importUnitConfiguration(File sourceDir, String unitName, IProject targetProject) throws CoreException {
		InputStream inStream = null;
		try {
			IFolder unitFolder = targetProject.getFolder(new Path("Units/"+unitName));
			Document unitDescr = getUnitDescriptor(sourceDir);
			IFile unitFile = unitFolder.getFile("Unit.xml");
			Bundle bundle = Platform.getBundle("com.cyderex.ide.units");
			inStream = FileLocator.openStream(bundle, new Path("WR4Import/XSL/DescriptorToUnit.xsl"), false);
			
			// The Saxon factory is instantiated directly, so the XSLT processor does not depend on
			// the JAXP factory lookup.
			TransformerFactoryImpl factory = new TransformerFactoryImpl(); 
			Transformer transformer = factory.newTransformer(new StreamSource(inStream));
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			// The transform output is buffered in memory and then written as Unit.xml; create
			// fails if Unit.xml already exists.
			transformer.transform(new DocumentSource(unitDescr), new StreamResult(outStream));
			unitFile.create(new ByteArrayInputStream(outStream.toByteArray()), true, null);

			// Create the layout folder only for content units
			if (unitDescr.valueOf("/unit-descriptor/@type").contains("content"))
				unitFolder.getFolder("Layout").create(true, true, null);
			
			IFolder logicFolder = unitFolder.getFolder("Logic");
			copyLogicTemplate("Input.template", logicFolder);
			copyLogicTemplate("Logic.template", logicFolder);
			copyLogicTemplate("Output.template", logicFolder);
			
			// The tree icon becomes Images/16.png and the diagram icon becomes Images/32.png. If
			// the attribute is absent, the empty path resolves to the images directory itself,
			// isFile rejects it, and nothing is written.
			importImage(sourceDir, unitDescr.valueOf("unit-descriptor/@tree-icon-file"), unitFolder, "16.png");
			importImage(sourceDir, unitDescr.valueOf("unit-descriptor/@diagram-icon-file"), unitFolder, "32.png");
			
			// "//sub-unit" matches sub-unit elements at any depth. Each one's icon is saved as
			// Images/<tag-name>.png, and when two share a tag name, the first one written is kept.
			Iterator subUnitIterator= unitDescr.selectNodes("unit-descriptor//sub-unit").iterator();
			while (subUnitIterator.hasNext()) {
				Element subUnit= (Element)subUnitIterator.next();
				importImage(sourceDir, subUnit.valueOf("@tree-icon-file"), unitFolder, subUnit.valueOf("@tag-name")+".png");
			}
		} catch (DocumentException e) {
			// All four handlers wrap the cause in the same status, naming the source directory.
			throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.ide.units", 0, "Could not import configuration for unit: "+sourceDir, e));
		} catch (FileNotFoundException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.ide.units", 0, "Could not import configuration for unit: "+sourceDir, e));
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.ide.units", 0, "Could not import configuration for unit: "+sourceDir, e));
		} catch (TransformerException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.ide.units", 0, "Could not import configuration for unit: "+sourceDir, e));
		} finally {
			// closeQuietly accepts null, which covers a failure that happens before the stylesheet
			// stream is opened.
			IOUtils.closeQuietly(inStream);
		}
	}

	/**
	 * An IOException, such as the template not being found in the bundle, skips that file. A
	 * CoreException from create, such as the file already existing, still propagates.
	 */
	private static void copyLogicTemplate(String name, IFolder logicFolder) throws CoreException {
		InputStream inStream = null;
		try {
			Bundle bundle = Platform.getBundle("com.cyderex.ide.units");
			inStream = FileLocator.openStream(bundle, new Path("WR4Import/Logic/"+name), false);
			logicFolder.getFile(name).create(inStream, true, null);
		} catch (IOException e) {
			// No template for unit, skip it
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}

	private static void importImage(File sourceDir, String sourcePath, IFolder unitFolder, String targetName) {
		// The path resolves to <sourceDir>/images/<sourcePath>.
		File icon = new File(sourceDir, "images"+IOUtils.DIR_SEPARATOR+sourcePath);
		if (icon.exists() && icon.isFile()) {
			int dotIndex = icon.getName().lastIndexOf('.');
			if (dotIndex != -1) {
				// Only .png and .gif are handled, case-insensitively. For example, "tree.GIF" is
				// converted to PNG under targetName, and "tree.bmp" is ignored.
				if (icon.getName().toLowerCase().endsWith(".png")) {
					copyImage(icon, unitFolder.getFile(new Path("Images/"+targetName)));
				} else if (icon.getName().toLowerCase().endsWith(".gif")) {
					convertGIFImage(icon, unitFolder.getFile(new Path("Images/"+targetName)));
				}
			}
		}
		
	}

	private static void copyImage(File imageFile, IFile file) {
		// An existing target is left untouched, and any failure leaves the image unimported.
		if (!file.exists()) {
			InputStream inStream = null;
			try {
				inStream = new FileInputStream(imageFile);
				file.create(inStream, true, null);
			} catch (Throwable e) {
				// Do nothing
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		}
	}
	
	private static void convertGIFImage(File imageFile, IFile file) {
		if (!file.exists()) {
			try {
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				// ImageIO.read returns the first frame, or null for an unreadable file. In the
				// null case write throws IllegalArgumentException, which the Throwable catch
				// swallows.
				BufferedImage image = ImageIO.read(imageFile);
				ImageIO.write(image, "png", outStream);
				file.create(new ByteArrayInputStream(outStream.toByteArray()), true, null);
			} catch (Throwable e) {
				// Do nothing, the file is not imported
			}
		}
	}

	/**
	 * External entities in the descriptor are resolved through
	 * UnitDescriptorEntityResolver.INSTANCE. A missing descriptor raises FileNotFoundException,
	 * and malformed XML raises DocumentException.
	 */
	private static final Document getUnitDescriptor(File sourceDir) throws FileNotFoundException, DocumentException {
		File descrFile= new File(sourceDir, "base"+IOUtils.DIR_SEPARATOR+"descriptor.xml");
		SAXReader xmlReader = new SAXReader();
		xmlReader.setEntityResolver(UnitDescriptorEntityResolver.INSTANCE);
		InputStream inStream = null;
		try {
			inStream= new FileInputStream(descrFile);
			return xmlReader.read(inStream);
		} finally {
			// read has already built the whole document, so closing the stream here does not
			// affect the returned Document.
			IOUtils.closeQuietly(inStream);
		}
	}

	public static void openFile(final IFile file, Display display) {
		// asyncExec queues the work on the display's UI thread and returns at once, so this can be
		// called from a non-UI thread.
		display.asyncExec(new Runnable() {
			public void run() {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				IWorkbenchPage page = window.getActivePage();
				IWorkbenchPart focusPart = page.getActivePart();
				// The file is first revealed in the active part when that part accepts selections,
				// and then opened in an activated editor. A PartInitException leaves it revealed
				// but not opened.
				if (focusPart instanceof ISetSelectionTarget) {
					ISelection selection = new StructuredSelection(file);
					((ISetSelectionTarget) focusPart).selectReveal(selection);
				}
				try {
					IDE.openEditor(page, file, true);
				} catch (PartInitException e) {
					// Open editor failed, do nothing
				}
			}
		});
	}
	
}
