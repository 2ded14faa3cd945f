/*
 * Writes an Ant project XML file whose path element, with id "cyderex.classpath", lists a fileset
 * of root and lib jars for every installed plugin named by
 * CydeRexClassPath.getCommonsLibPluginIds, plus that plugin's bin folder when it has one.
 * createClassPath resolves each bundle to a local directory, builds the tree with dom4j and hands
 * it to writeXMLToFile, which creates the parent folders and writes indented UTF-8.
 */
package com.cyderex.commons.mf.ui.classpath;

import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * A builder for the Ant file describing the plugin libraries classpath
 */
public final class AntClassPathBuilder {

	private static final String CLASSPATH_ID = "cyderex.classpath";

	private AntClassPathBuilder() {
	}

	/**
	 * Creates the Ant file holding the classpath of the commons library plugins
	 * 
	 * @param project
	 *            the project whose temporary folder receives the file or
	 *            <code>null</code> to use a temporary file
	 * @return the absolute path of the created file
	 * @throws CoreException
	 *             if the file could not be created
	 */
	public static String createClassPath(IProject project)
			throws CoreException {
		try {
			File buildFile;
			// With a project, the file goes under .Temp~ in its location and is overwritten on
			// each call; without one, a new temporary file is used and deleted when the JVM exits.
			if (project != null) {
				buildFile = new File(project.getLocation().toFile(),
						".Temp~/AntClassPath.xml");
			} else {
				buildFile = File.createTempFile("AntClassPath", ".xml");
				buildFile.deleteOnExit();
			}

			Document doc = DocumentFactory.getInstance().createDocument();
			Element root = doc.addElement("project") //$NON-NLS-1$
					.addAttribute("name", CLASSPATH_ID); //$NON-NLS-1$
			Element path = root.addElement("path") //$NON-NLS-1$
					.addAttribute("id", CLASSPATH_ID); //$NON-NLS-1$
			for (String pluginId : CydeRexClassPath.getCommonsLibPluginIds()) {
				Bundle bundle = Platform.getBundle(pluginId);
				// Plugins that are not installed yield a null bundle and are skipped without
				// error, so the file may list fewer entries.
				if (bundle != null) {
					URL pluginDir = bundle.getEntry("/"); //$NON-NLS-1$
					if (pluginDir != null) {
						// FileLocator.toFileURL turns the bundle entry into a file: URL, so the
						// path points at a real directory on disk.
						String pluginPath = new File(FileLocator
								.toFileURL(pluginDir).getFile()).getAbsolutePath();
						path.addElement("fileset") //$NON-NLS-1$
								.addAttribute("dir", pluginPath) //$NON-NLS-1$
								.addAttribute("includes", "*.jar,lib/*.jar"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					URL binDir = bundle.getEntry("/bin"); //$NON-NLS-1$
					if (binDir != null) {
						String binPath = new File(FileLocator.toFileURL(binDir)
								.getFile()).getAbsolutePath();
						path.addElement("pathelement").addAttribute("location", //$NON-NLS-1$ //$NON-NLS-2$
								binPath);
					}
				}
			}
			writeXMLToFile(doc, buildFile);
			return buildFile.getAbsolutePath();
		} catch (Exception e) {
			throw new CoreException(Statuses.getErrorStatus(e,
					"An error occurred computing the ANT classpath", MFUIPlugin.getDefault().getBundle())); //$NON-NLS-1$
		}
	}

	public static void writeXMLToFile(Document doc, File file)
			throws IOException {
		OutputStream out = null;
		try {
			// Creates .Temp~ on first use; the boolean result of mkdirs is ignored.
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			OutputFormat outFormat = new OutputFormat();
			outFormat.setIndent(true);
			outFormat.setNewlines(true);
			outFormat.setTrimText(true);
			outFormat.setEncoding("UTF-8"); //$NON-NLS-1$
			outFormat.setNewLineAfterDeclaration(true);
			XMLWriter xmlWriter = new XMLWriter(out, outFormat);
			// Characters above 127 are written as character references, so the output is plain
			// ASCII even though it declares UTF-8.
			xmlWriter.setMaximumAllowedCharacter(127);
			xmlWriter.write(doc);
			xmlWriter.flush();
		} finally {
			// Closes the stream even when writing fails; errors from close are swallowed, while
			// errors from writing still propagate.
			IOUtils.closeQuietly(out);
		}
	}

}
