/*
 * Exports the three sides of the viewer's current compare input into one zip archive, in a
 * directory the user picks. run opens a directory dialog preset with the last directory chosen,
 * which is kept in the plugin's dialog settings. writeInput then writes the left, right and
 * ancestor contents into a fresh numbered temp folder under that directory, archives those files
 * beside the folder and deletes the folder. Any Throwable raised along the way is logged against
 * the plugin bundle and not rethrown.
 */
package com.cyderex.commons.mf.ui.compare.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.compare.MFCompareImages;
import com.cyderex.commons.mf.ui.compare.MFComparePlugin;
import com.cyderex.commons.mf.ui.compare.MFStructureDiffViewer;
import com.cyderex.commons.startup.commons.resources.JarHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Action to export compare projects.
 */
public class ExportCompareProjectsAction extends Action {

	/** Viewer to export */
	private final MFStructureDiffViewer viewer;

	/**
	 * The action is enabled as soon as it is built; if no viewer was given, run returns without
	 * doing anything.
	 */
	public ExportCompareProjectsAction(final MFStructureDiffViewer viewer) {
		super("Export Compare Projects", Action.AS_PUSH_BUTTON);
		setImageDescriptor(MFCompareImages.getDescriptor(MFCompareImages.Key.EXPORT_COMPARE_PROJECTS, true));
		setToolTipText(getText());
		this.viewer = viewer;
		setEnabled(true);
	}

	/** {@inheritDoc} */
	@Override
	public void run() {
		BusyIndicator.showWhile(null, new Runnable() {
			// Key under which the last chosen output directory is stored in this action's dialog
			// settings section.
			private static final String PATH = "PATH";

			public void run() {
				try {
					if (viewer == null)
						return;
					Object input = viewer.getInput();
					String rootElementId = viewer.getRootElementId();
					// Any input that is not an ICompareInput leaves compareInput null, so no
					// dialog opens and nothing is exported.
					final ICompareInput compareInput = ((input instanceof ICompareInput) ? (ICompareInput) input
							: null);
					if (compareInput != null) {

						// Open the dialog
						Shell shell = viewer.getControl().getShell();
						DirectoryDialog dialog = new DirectoryDialog(shell);
						dialog.setMessage("Output path:");

						// Use the stored settings for auto filling
						IDialogSettings settings = MFComparePlugin.getDefault().retrieveDialogSettings(
								ExportCompareProjectsAction.this.getClass().getSimpleName() + ".DirectoryDialog");
						// With null settings the dialog opens without a preset path and the choice
						// is not remembered.
						if (settings != null) {
							String filterPath = settings.get(PATH);
							if (filterPath != null)
								dialog.setFilterPath(filterPath);
						}

						// Get outputPath
						String dir = dialog.open();
						// A null result means the user cancelled the dialog.
						if (dir != null) {
							if (settings != null)
								settings.put(PATH, dir);

							// Write the compare input
							File jarFile = writeInput(compareInput, new File(dir), rootElementId);
							// The confirmation is shown only if the archive exists as a regular
							// file after writing.
							if (jarFile != null && jarFile.isFile())
								MessageDialog.openInformation(shell, "Projects saved",
										"Compare projects exported to\n" + jarFile.getAbsolutePath());
						}
					}
				} catch (final Throwable e) {
					// The message comes from the action text, e.g. "Export Compare Projects" gives
					// "Unable to export Compare Projects".
					Logs.logError(e, "Unable to " + StringUtils.uncapitalize(getText()), MFComparePlugin.getDefault()
							.getBundle());
				}
			}
		});
	}

	/**
	 * @return the exported file
	 * @throws Throwable
	 */
	private File writeInput(ICompareInput compareInput, File baseDir, String rootElementId) throws Throwable {
		// Returns null without touching the disk when either argument is null.
		if (compareInput != null && baseDir != null) {
			
			// All three side files share the extension reported by the compare manager, e.g.
			// "LeftModel." followed by that extension.
			String ext = viewer.getCompareManager().getResourceExtension();
			String leftResourceName = "LeftModel." + ext;
			String rightResourceName = "RightModel." + ext;
			String ancestorResourceName = "AncestorModel." + ext;
			
			File tempDir = createTempDir(baseDir);
			List<File> files = new ArrayList<File>();
			
			// A side that fails to write is left out of the list, while a side with no content
			// still yields an empty file, so the archive holds at most three entries.
			File file = writeFile(tempDir, compareInput.getLeft(), leftResourceName);
			if (file != null) 
				files.add(file);
			file = writeFile(tempDir, compareInput.getRight(), rightResourceName);
			if (file != null) 
				files.add(file);
			file = writeFile(tempDir, compareInput.getAncestor(), ancestorResourceName);
			if (file != null) 
				files.add(file);
			
			
			// The parent of tempDir is baseDir, so the zip lands beside the temp folder, named
			// from the root element id and a minute-precision yyyyMMddHHmm timestamp.
			File jarFile = new File(tempDir.getParentFile(), "CompareInput_" + rootElementId + "_" + new SimpleDateFormat("yyyyMMddHHmm").format(new Date()) + ".zip");
			JarHelper.makeJar(FileUtils.convertFileCollectionToFileArray(files), jarFile, null, true);

			// The temp folder is removed only after the archive has been built, so only the zip
			// stays in baseDir.
			FileUtils.deleteDirectory(tempDir);
			return jarFile;
		}
		return null;
	}

	/**
	 * Picks the first of _temp0, _temp1, ... that does not yet exist under baseDir; with _temp0
	 * and _temp1 present, cnt reaches 2 and _temp2 is created.
	 */
	private static File createTempDir(File baseDir) {
		File dir = null;
		int cnt = 0;
		do {
			dir = new File(baseDir, "_temp" + cnt);
			cnt++;
		} while (dir.exists());
		dir.mkdirs();
		return dir;
	}

	/**
	 * Creates folder/fileName and copies the element's stream into it; an element that is not an
	 * IStreamContentAccessor, or whose contents are null, gives an empty file. Returns null on any
	 * failure after printing to stderr, and closes both streams in every case.
	 */
	private static File writeFile(File folder, ITypedElement element, String fileName) {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			if (element instanceof IStreamContentAccessor) {
				inputStream = ((IStreamContentAccessor) element).getContents();
			}
			File file = new File(folder, fileName);
			// createNewFile leaves an existing file in place; the FileOutputStream below then
			// truncates it before the copy.
			file.createNewFile();

			if (inputStream == null)
				return file;

			outputStream = new FileOutputStream(file);
			IOUtils.copy(inputStream, outputStream);
			return file;
		} catch (Throwable th) {
			System.err.println("ERROR! writingFile fileName='" + fileName + "'");
			th.printStackTrace();
			return null;
		} finally {
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(outputStream);
		}
	}
}
