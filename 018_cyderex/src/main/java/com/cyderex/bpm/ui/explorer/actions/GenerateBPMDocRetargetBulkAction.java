/*
 * Generates PDF or RTF documentation for every process diagram reachable from the explorer
 * selection. getBusinessModelingResource turns the selection into a de-duplicated set of .bpm
 * files; updateSelection uses it to enable the action and run uses it as its work list. run asks
 * once for generation settings and confirms overwriting existing output files. For each diagram it
 * then opens the editor, points the shared settings at a per-diagram target and starts a
 * generation job, closing editors it opened itself. Errors are collected and logged rather than
 * shown in a dialog.
 */
package com.cyderex.bpm.ui.explorer.actions;

import com.cyderex.bpm.core.modeldoc.BPMGenerationSettingsFactory;
import com.cyderex.bpm.ui.BusinessModelingNature;
import com.cyderex.bpm.ui.actions.GenerateBPMDocAction;
import com.cyderex.bpm.ui.editors.BPMProjectEditor;
import com.cyderex.bpm.ui.explorer.views.BPMExplorerContentProvider;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ModelDocDialog;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.jobs.AbstractGenerateModelDocJob;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.actions.WorkspaceAction;

/**
 * Retarget action to generate BPM documentation in bulk mode
 * 
 */
public class GenerateBPMDocRetargetBulkAction extends WorkspaceAction {

	public GenerateBPMDocRetargetBulkAction(IShellProvider shellProvider) {
		super(shellProvider, "Generate Documentation...");
	}
	
	protected String getOperationMessage() {
		return "Generating Documentation:";
	}

	protected String getProblemsMessage() {
		return "Problems occurred generating the documentations for the selected processes";
	}

	protected String getProblemsTitle() {
		return "Documention Generation Problems";
	}
	

	/**
	 * Returns the diagram files found in the selected resources.
	 * 
	 * @return a collection of diagram files, or an empty list if the selection
	 *         is not compatible.
	 */
	protected Collection<IFile> getBusinessModelingResource() {
		Set<IFile> diagrams = new HashSet<IFile>();
		for (Object obj : getSelectedResources()) {
			IResource res = (IResource) obj;
			// Containers are expanded through getDiagrams; a single selected file counts only if
			// the content provider treats it as a diagram. The set drops duplicates, so a project
			// and one of its own diagrams selected together yield that diagram once.
			if (res instanceof IContainer)
				diagrams.addAll(getDiagrams(res));
			else if (BPMExplorerContentProvider.isDiagramFile(res))
				diagrams.add((IFile) res);
		}
		return diagrams;
	}
	
	/**
	 * Walks at most two levels. A BPM project maps to its Processes folder; a missing folder gives
	 * an empty set. The Processes folder of a BPM project yields its .bpm files plus those of each
	 * direct subfolder. A folder whose parent is named Processes under a project yields only its
	 * own .bpm files. Any other resource yields an empty set, and a failure while listing members
	 * is logged, returning the diagrams found so far.
	 */
	private static final Collection<? extends IFile> getDiagrams(IResource res) {
		Set<IFile> diagrams = new HashSet<IFile>();
		if (res instanceof IProject && BusinessModelingNature.isBusinessModelingProject((IProject) res))
			return getDiagrams(((IProject) res).findMember("Processes"));
		if (res instanceof IFolder && res.getName().equals("Processes") && res.getParent() instanceof IProject
				&& BusinessModelingNature.isBusinessModelingProject((IProject)res.getParent()) ) {
			try {
				for (IResource child : ((IFolder) res).members()) 
					if (child instanceof IFile && "bpm".equals(((IFile) child).getFileExtension()))
						diagrams.add((IFile) child);
					else if (child instanceof IFolder)
						diagrams.addAll(getDiagrams(child));
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
			}
		} else if (res instanceof IFolder && res.getParent().getName().equals("Processes") && 
				res.getParent().getParent() instanceof IProject) 
			try {
				for (IResource child : ((IFolder) res).members()) 
					if (child instanceof IFile && "bpm".equals(((IFile) child).getFileExtension()))
						diagrams.add((IFile) child);
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
			} 
		return diagrams;
	}
	
	/**
	 * Checks whether there is at least one {@link IResource} selected and whether
	 * {@link #getBusinessModelingResource() meets the requirements} to be used.
	 */
	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		// Enabled only for a non-empty selection that the base class accepts and that holds at
		// least one diagram; the diagram search runs on each selection update.
		if (selection.size() <= 0)
			return false;
		// Check super selection first
		if (!super.updateSelection(selection))
			return false;
		// Check
		Collection<IFile> diagrams = getBusinessModelingResource();
		return !diagrams.isEmpty();
	}
	

	@Override
	public final void run() {
		try {
			Collection<IFile> diagrams = getBusinessModelingResource();
			if (diagrams.isEmpty())
				return;
			// Open model doc dialog
			ModelDocDialog modelDocDialog = new ModelDocDialog(MFUIPlugin
					.getActiveWorkbenchShell(), null, null, false, BPMGenerationSettingsFactory.INSTANCE, null, true, "bpm");
			// Cancelling the dialog, getting no settings, or picking a kind other than PDF or RTF
			// ends the action before anything is generated.
			if (modelDocDialog.open() != Window.OK) {
				return;
			}
			GenerationSettings generationSettings = modelDocDialog.getGenerationSettings();
			if (generationSettings == null)
				return;
			// Delete after
			generationSettings.setDeleteXMLFolder(true);
			generationSettings.setOpenCreatedFile(false);
			// Captured once because setTargetPath overwrites the target for each diagram; every
			// per-diagram path is built from this base, not from the previous diagram's path.
			String baseTargetPatg = generationSettings.getTargetPath();
			IGenerationModeKindFactory.Kind kind = generationSettings.getKind();
			String ext = null;
			if (kind == IGenerationModeKindFactory.Kind.PDF)
				ext = "pdf";
			else if (kind == IGenerationModeKindFactory.Kind.RTF)
				ext = "rtf";
			if (ext == null)
				return;
			// Loop
			List<Throwable> exceptions = new ArrayList<Throwable>();
			List<String> alreadyExistFileNames = new ArrayList<String>();
			for (IFile file : diagrams) {
				// Replaces the last extension, e.g. Order.bpm becomes Order.pdf; a name with no
				// dot is kept whole and gets .pdf appended. With a target of /out, the file
				// checked is /out/Order.pdf.
				String newFileName = new StringBuilder(StringUtils.substringBeforeLast(file.getName(), 
						".")).append('.').append(ext).toString();
				File newFile = new File(new StringBuilder(String.valueOf(baseTargetPatg)).append(File.separator).append(newFileName).toString());
				if (newFile.isFile())
					alreadyExistFileNames.add(newFileName);
			}
			if (!alreadyExistFileNames.isEmpty()) {
				Collections.sort(alreadyExistFileNames);
				// Picks singular or plural wording: one name reads "file ... already exists", two
				// or more read "files ... already exist". The names are listed sorted, one per
				// line.
				boolean single = alreadyExistFileNames.size() == 1;
				String msg = new StringBuilder("The following file")
						.append(single ? "" : "s").append(" already exist").append(single ? "s" : "")
						.append(" and will be replaced.\n").append(StringUtils.join(alreadyExistFileNames, "\n")).append("\n\nContinue?")
						.toString();
				if (!MessageDialog.openConfirm(MFUIPlugin
					.getActiveWorkbenchShell(), "Overwrite", msg)) {
					return;
				}
			}
			// Generate each diagram, closing editors opened only for the generation
			for (IFile file : diagrams) {
				boolean wasOpened = false;
				MFMultiEditor multiEditor = null;
				try {
					// True when MFPlugin already holds a model for the file; only editors opened
					// without one are closed in the finally block.
					wasOpened = MFPlugin.getDefault().getModel(file) != null;
					multiEditor = MFMultiEditor.openMultiEditor(file, BPMProjectEditor.class.getName());
					Assert.isNotNull(multiEditor, new StringBuilder("Cannot open ").append(file).toString());
					// Complete the filename setting
					generationSettings.setTargetPath(new StringBuilder(String.valueOf(baseTargetPatg)).append(File.separator)
						.append(StringUtils.substringBeforeLast(file.getName(), "."
				)).toString());
					GenerateBPMDocAction action = new GenerateBPMDocAction(true) {};
					action.updateGenerationActionProvider();
					AbstractGenerateModelDocJob job = action.runGenerationJob(generationSettings);
					Assert.isNotNull(job,"Missing job");
				} catch (Throwable e) {
					exceptions.add(e);
					continue;
				} finally {
					try {
						if (!wasOpened && multiEditor != null) {
							// The editor is closed with save set to true, so it must not be dirty;
							// if it is, the assertion throws, the editor stays open and the error
							// joins the list.
							Assert.isTrue(!multiEditor.isDirty());
							IWorkbenchPage workbenchPage = multiEditor.getSite().getWorkbenchWindow().getActivePage();
							workbenchPage.closeEditor(multiEditor, true);
						}
					} catch (Throwable e) {
						exceptions.add(e);
					}
				}
			}
			// Check exceptions
			for (Throwable e : exceptions)
				WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		} catch (Throwable e) {
			// Catches failures outside the per-diagram loop, such as in the dialogs or the
			// overwrite check, and logs them like the per-diagram errors; nothing is shown to the
			// user.
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
	}	
}
