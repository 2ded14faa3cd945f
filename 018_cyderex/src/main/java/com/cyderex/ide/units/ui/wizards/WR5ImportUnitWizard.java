/*
 * Runs the two-page import of a single unit packed as a zip. Both pages share one context map that
 * the first page fills with the source location, the unpacked temporary directory, the target
 * project and the unit's name, version and author. On Finish the wizard saves the chosen location
 * in dialog settings and asks for confirmation when the target project already holds a unit of
 * that name. It then copies the unpacked files into the project inside a workspace operation and
 * opens the imported Unit.xml.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitType;
import com.cyderex.ide.units.core.UnitTypeConfigurationHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * This class is the CydeRex Import Unit wizard.
 */
public class WR5ImportUnitWizard extends Wizard implements IImportWizard {

	private WR5ImportUnitWizardPage mainPage;
	private WR5ImportUnitSummaryWizardPage summaryPage;
	/**
	 * Created once per wizard and handed to both pages in init, so values written by the main page
	 * are visible to the summary page and to performFinish.
	 */
	private Map<String, Object> wizardContext = new HashMap<String, Object>();
	/**
	 * Same key the main page reads in createControl to prefill the zip path, so a saved path comes
	 * back the next time the wizard opens.
	 */
	private static final String SOURCE_DIR_ID = "SOURCE_DIR";
	
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("CydeRex Import Unit Wizard");
		setNeedsProgressMonitor(true);
		setDialogSettings(UnitsPlugin.getDefault().retrieveDialogSettings(getClass().getSimpleName()));
		// Both pages must be built here, before addPages runs, because addPages adds these fields.
		mainPage = new WR5ImportUnitWizardPage("CydeRex Unit", selection, wizardContext);
		summaryPage = new WR5ImportUnitSummaryWizardPage("CydeRex Unit", selection, wizardContext);
	}
	
	@Override
	public void addPages() {
		super.addPages();
		addPage(mainPage);
		addPage(summaryPage);
	}
	
	@Override
	public boolean performFinish() {
		final File tempDir = (File)wizardContext.get("tempDir");
		final IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			// Storing the location here is what lets the main page restore it on the next run.
			settings.put(SOURCE_DIR_ID, (String)wizardContext.get("location"));
		}
		final File sourceDir = new File(tempDir.getPath());
		final String unitName = (String)wizardContext.get("unitName");
		final IProject targetProject = (IProject)wizardContext.get("project");
		IUnitProject unitProject = UnitsPlugin.getUnitModel().getUnitProject(targetProject.getName(), null);
		IUnitType unitType = unitProject.getUnitModel().getUnitType(unitName, null);
		boolean importUnit = true;
		// Only a unit type that belongs to this project's own unit types triggers the version
		// check; otherwise the import goes ahead without asking.
		if (unitType != null && unitProject.getUnitTypes().contains(unitType)){
			String oldVersion = unitType.getVersion();
			String version = (String)wizardContext.get("version");
			
			// Four cases: equal versions, an invalid workspace version and a lower incoming
			// version each get a warning with Yes as the default button, while a higher version
			// gets a plain question. For example, importing 1.3.0 over 1.2.9 reaches the last
			// branch.
			if (version.equals(oldVersion)){
				if (!openWarningQuestion(getShell(), "Unit Exists", new StringBuilder().append(
						"The target project already contains a unit with name ").append(unitName).append(
						". The version of the unit to be imported (").append(oldVersion).append(") is equal to the workspace unit. ").append(
				"The workspace unit will be overwritten.\nAre you sure you want to proceed?").toString())){
					importUnit = false;
				}
			} else if (!UnitTypeConfigurationHelper.checkVersion(oldVersion)){
				if (!openWarningQuestion(getShell(), "Unit Exists", new StringBuilder().append(
						"The target project already contains a unit with name ").append(unitName).append(
						". The version of the workspace unit is invalid. ").append(
				"The workspace unit will be overwritten.\nAre you sure you want to proceed?").toString())){
					importUnit = false;
				}
			} else if (isOldVersion(version, oldVersion)){
				if (!openWarningQuestion(getShell(), "Unit Exists", new StringBuilder().append(
						"The target project already contains a unit with name ").append(unitName).append(
						". The version of the unit to be imported (").append(version).append(") is lower than the workspace unit (").append(
						oldVersion).append("). ").append(
						"The workspace unit will be overwritten.\nAre you sure you want to proceed?").toString())){
					importUnit = false;
				}
			} else {
				if (!MessageDialog.openQuestion(getShell(), "Unit Exists", new StringBuilder().append(
						"The target project already contains a unit with name ").append(unitName).append(
						". The version of the unit to be imported (").append(version).append(") is higher than the workspace unit (").append(
						oldVersion).append("). ").append(
						"The workspace unit will be overwritten.\nAre you sure you want to proceed?").toString())){
					importUnit = false;
				}
			}
		}
		// Declining still returns true, so the wizard closes without importing anything.
		if (!importUnit){
			return true;
		}
		// The copy runs as a workspace modification; the monitor reports all 2000 units of work
		// only after importUnitFiles returns.
		WorkspaceModifyOperation op = new WorkspaceModifyOperation(null) {
			@Override
			protected void execute(IProgressMonitor monitor) throws CoreException {
				try {
					monitor.beginTask("Importing", 2000);
					WR5ImportUnitHelper.importUnitFiles(sourceDir, unitName, targetProject);
					monitor.worked(2000);
				} finally {
					monitor.done();
				}
			}
		};

		try {
			// Runs forked and cancelable; a cancel raises InterruptedException, and returning
			// false keeps the wizard open.
			getContainer().run(true, true, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			// CoreException failures get the detailed exception dialog; any other failure only
			// shows its message.
			if(e.getTargetException() instanceof CoreException){
				ExceptionDialog.openException(getShell(), "Import problems", "Unable to import the unit", e.getTargetException());
			} else {
				MessageDialog.openError(getContainer().getShell(), "Import problems", NLS.bind("Internal error: {0}",e.getTargetException().getMessage()));
			}
			return false;
		}
		
		// For a unitName of "Orders" this opens Units/Orders/Unit.xml in the target project.
		IFile modelFile = targetProject.getFile(new Path(new StringBuilder().append("Units/").append(unitName).append("/Unit.xml").toString()));
		WR5ImportUnitHelper.openFile(modelFile, getShell().getDisplay());
		// The temporary directory is removed only after a successful import.
		if (tempDir != null && tempDir.exists()){
			tempDir.delete();
		}
		return true;
	}

	/**
	 * Compares major, minor and patch numerically and returns true when the incoming version is
	 * lower than the workspace one, or when the two are equal. For example, for "1.2.0" against
	 * "1.10.0" the majors differ by 0 and the minors by 2 - 10 = -8, so the result is true,
	 * whereas a plain string comparison would rank "1.2.0" higher.
	 */
	private boolean isOldVersion(String version, String oldVersion) {
		String[] news = StringUtils.split(version, ".");
		String[] olds = StringUtils.split(oldVersion, ".");
		int[] nums = getNums(news);
		int[] oldNums = getNums(olds);
		int result = nums[0] - oldNums[0];
		if (result > 0){
			return false;
		}
		if (result < 0){
			return true;
		}
		result = nums[1] - oldNums[1];
		if (result > 0){
			return false;
		}
		if (result < 0){
			return true;
		}
		result = nums[2] - oldNums[2];
		if (result > 0){
			return false;
		}
		return true;
	}
	
	/**
	 * Needs at least three dot-separated parts, each a decimal int; fewer parts throw
	 * ArrayIndexOutOfBoundsException and non-numeric parts throw NumberFormatException. Parts
	 * beyond the third are ignored.
	 */
	private int[] getNums(String[] nums){
		return new int[]{Integer.parseInt(nums[0]), Integer.parseInt(nums[1]), Integer.parseInt(nums[2])};
	}
	
	/**
	 * Yes is button 0 and also the default; any other result, including closing the dialog, gives
	 * false.
	 */
	public static boolean openWarningQuestion(Shell parent, String title, String message) {
		MessageDialog dialog= new MessageDialog(parent, title, null, message, MessageDialog.WARNING,
		new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 0); 
		if (dialog.open() == 0) {
			return true;
		} else {
			return false;
		}
	}
}
