/*
 * Packs the unit chosen on the wizard pages, plus any extra resources, into one zip archive. Both
 * pages write into a shared map created in init ("files", "paths", "location", "name", "unit"),
 * and performFinish reads it when the user finishes. The unit's folder is walked for files, each
 * placed under "Units/", and a Unit.properties holding name, author and version is written to a
 * temporary directory and added at the archive root. The files and paths lists are parallel: the
 * file at index i is stored under the entry name at index i, so both lists must always grow
 * together and in the same order.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

public class WR5ExportUnitWizard extends Wizard implements IExportWizard {

	public static final String SOURCE_DIR = "SOURCE_DIR";
	private Map<String, Object> wizardContext;
	private WR5ExportUnitWizardPage unitSelPage;
	private WR5ExportResourcesWizardPage javaSelPage;

	public boolean performFinish() {
		List<File> files = new ArrayList<File>();
		if (wizardContext.get("files") != null) {
			files.addAll((List) wizardContext.get("files"));
		}
		List<String> paths = new ArrayList<String>();
		if (wizardContext.get("paths") != null) {
			paths.addAll((List<String>) wizardContext.get("paths"));
		}
		String location = (String) wizardContext.get("location");
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			// The chosen location is saved under SOURCE_DIR so the page can offer it again next
			// time the dialog settings are read.
			settings.put(SOURCE_DIR, (String) wizardContext.get("location"));
		}
		String name = (String) wizardContext.get("name");
		// A name without the suffix gets one added, so "myunit" becomes "myunit.zip" and the
		// overwrite check below tests the real target.
		if (!name.endsWith(".zip")) {
			name += ".zip";
		}
		File zipFile = new File(location, name);
		boolean proceed = true;
		if (zipFile.exists()) {
			// Answering No returns false, which keeps the wizard open so the user can pick another
			// name or location.
			proceed = MessageDialog.openQuestion(getShell(), "Overwrite File",
					"A file with the name " + name +
							" already exists in the selected location. " +
					"Do you want to overwrite it?");
		}
		if (proceed) {
			IUnitType unitType = (IUnitType) wizardContext.get("unit");
			File unitFolder = unitType.getFolder().getLocation().toFile();
			Set<File> unitFiles = new HashSet<File>();
			// getFiles fills unitFiles and returns a copy of it; the loop below walks the same
			// unchanged HashSet, so both iterations give the same order and each path lines up
			// with its file.
			files.addAll(getFiles(unitFolder, unitFiles));
			for (File f : unitFiles) {
				// For unit "MyUnit", the file ".../MyUnit/templates/a.xml" becomes
				// "Units/templates/a.xml". The text below the unit folder is kept, with the
				// platform separator turned into '/'.
				String path = ("Units" + File.separator + StringUtils.substringAfter(f.getPath(), unitFolder.getPath() + File.separator)).replace(File.separatorChar, '/');
				paths.add(path);
			}
			// create properties file
			File unitProperties = null;
			File tempDir = null;
			try {
				// Unit.properties is written to a fresh temporary directory, so it never collides
				// with a file of that name in the unit folder.
				tempDir = createTempDirectory();
				unitProperties = new File(tempDir, "Unit.properties");
				BufferedWriter out = new BufferedWriter(new FileWriter(unitProperties));
				out.write("name=" + unitType.getName() + "\n");
				out.write("author=" + unitType.getAuthor() + "\n");
				out.write("version=" + unitType.getVersion() + "\n");
				out.close();
				files.add(unitProperties);
				// Only the bare name is used as the entry path, so the properties file sits at the
				// archive root.
				paths.add(unitProperties.getName());
				createZip(files, paths, new File(location, name));
			} catch (IOException e) {
				// Any I/O failure is shown to the user and returns false, leaving the wizard open.
				MessageDialog.openError(getShell(), "Export Unit", "The unit could not be exported: " + e.getMessage());
				return false;
			} finally {
				if (tempDir != null) {
					tempDir.delete();
				}
			}
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Writes files.get(i) as a zip entry named paths.get(i) for every index, copying through an 8
	 * KB buffer; the lists must be the same length.
	 */
	private void createZip(List<File> files, List<String> paths, File zipFile) throws IOException {
		byte[] buf = new byte[8192];
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(zipFile));
			for (int i=0; i<files.size(); i++) {
				FileInputStream in = null;
				try {
					in = new FileInputStream(files.get(i));
					out.putNextEntry(new ZipEntry(paths.get(i)));
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					out.closeEntry();
				} catch (IOException e) {
				} finally {
					IOUtils.closeQuietly(in);
				}
			}
		} finally {
			IOUtils.closeQuietly(out);
		}
	}
	
	/**
	 * Recursively adds every regular file below element to files; the CVS- and SVN-aware filters
	 * skip those tools' metadata folders. listFiles returns null for a non-directory or on I/O
	 * error, so such an element adds nothing. Either way a new list copied from the set is
	 * returned.
	 */
	private List<File> getFiles(Object element, Set<File> files) {
		if (element != null && element instanceof File) {
			File[] listed = ((File) element).listFiles((FileFilter) FileFilterUtils.makeCVSAware(FileFilterUtils.makeSVNAware(null)));
			List<File> children = listed == null ? null : Arrays.asList(listed);
			if (children != null) {
				for (File child : children) {
					if (child.isFile() && !files.contains(child)) {
						files.add(child);
					} else {
						getFiles(child, files);
					}
				}
			}
			return new ArrayList<File>(files);
		} else {
			return new ArrayList<File>(files);
		}
	}
	
	/**
	 * Reserves a unique name with createTempFile, deletes that file and makes a directory with the
	 * same name; each failed step throws IOException, and the directory is also scheduled for
	 * deletion when the JVM exits.
	 */
	private File createTempDirectory() throws IOException {
		File tempFile = File.createTempFile("wrtmp", null);
		if (!tempFile.getName().startsWith("wrtmp")) {
		throw new IOException();
		}
		if (!tempFile.delete()) {
		throw new IOException();
		}
		if (!tempFile.mkdir()) {
		throw new IOException();
		}
		FileUtils.forceDeleteOnExit(tempFile);
		return tempFile;
	}
	
	@Override
	public void addPages() {
		super.addPages();
		// The unit page comes before the resources page; both are created in init, so init must
		// run first.
		super.addPage(unitSelPage);
		super.addPage(javaSelPage);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// Dialog settings are stored under this class's simple name.
		setDialogSettings(UnitsPlugin.getDefault().retrieveDialogSettings(getClass().getSimpleName()));
		// The same map instance is handed to both pages, and performFinish later reads what they
		// put in it.
		wizardContext = new HashMap<String, Object>();
		setNeedsProgressMonitor(true);
		setWindowTitle("Export Unit");
		setDefaultPageImageDescriptor(UnitsImages.getDescriptor(UnitsImages.Key.ADD_UNITS_PROJECT_WIZBAN));
		unitSelPage = new WR5ExportUnitWizardPage("UnitSelectionPage", selection, wizardContext);
		unitSelPage.setTitle("Select Unit");
		unitSelPage.setDescription("Select the custom unit you want to export.");
		javaSelPage = new WR5ExportResourcesWizardPage("JavaFileSelectionPage", wizardContext);
		javaSelPage.setTitle("Select Resources");
		javaSelPage.setDescription("Select the files you want to export with the unit.");
	}

}
