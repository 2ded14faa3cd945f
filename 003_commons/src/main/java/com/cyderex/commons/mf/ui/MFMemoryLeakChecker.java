/*
 * Checks whether the running VM holds more instances of one model class than there are open
 * editors of a given id, and offers a heap dump when it does. The constructor asks
 * InstancesInspector once for the process id and the JDK bin folder, and check() does nothing if
 * that lookup failed or the workbench is closing. Each check seeds a map with the watched class
 * names and lets InstancesInspector fill in instance counts. It then compares those counts with
 * the editors that MFUIPlugin reports. An excess is thrown as a RuntimeException and the check is
 * retried once; only after that is it logged and shown as a dialog on the UI thread.
 */
package com.cyderex.commons.mf.ui;

import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.startup.commons.Pair;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;

public final class MFMemoryLeakChecker {
	private final String mainPrjClass;
	private final String editorId;
	private final Set<String> classNames;
	private final String jdkBinFolderPath;
	private final String pid;
	/**
	 * Set only by the constructor, when no process id was found; while it is true, check() returns
	 * at once.
	 */
	private boolean running;
	private static final String WARNING_SHORT_MSG = "Candidate memory leak detected";
	private static final String WARNING_MSG = WARNING_SHORT_MSG+"\n\nWould you like to dump the current heap?\n";

	public MFMemoryLeakChecker(String mainPrjClass, String editorId) {
		this.mainPrjClass = mainPrjClass;
		this.editorId = editorId;
		classNames = new HashSet<String>();
		classNames.add(mainPrjClass);
		Pair<String, String> pair = null;
		// Any failure, even an Error, leaves pair null, so pid becomes null and the checker
		// disables itself below.
		try {pair = InstancesInspector.getPID();} catch (Throwable e) {e.printStackTrace();}
		pid = pair != null ? pair.first : null;
		jdkBinFolderPath = pair != null ? pair.second : null;
		if (StringUtils.isBlank(pid)) {
			running = true;
		}
	}

	/**
	 * Synchronized so that two callers never run the inspection at the same time on one instance.
	 */
	synchronized public void check() {
		if (!isReady()) return;
		doCheckMemoryLeak();
	}

	private boolean isReady() {
		try {
			// getWorkbench throws when no workbench is running; that is treated like a closing
			// workbench, and the check is skipped.
			if (running || PlatformUI.getWorkbench().isClosing()) return false;
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	/**
	 * A first failure triggers one full repeat, and the user is warned only when the second run
	 * also throws. An excess seen once and gone on the retry is not reported.
	 */
	private void doCheckMemoryLeak(){
		try {
			doCheckMemoryLeakWithException();
		} catch (Throwable e1) {
			try {
				doCheckMemoryLeakWithException();
			} catch (final Throwable e2) {
				try {
					// asyncExec queues the dialog on the UI thread and returns, so the checking
					// thread is not held by the modal dialog.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							try {
								File workspaceFolder = Workspaces.getRoot().getLocation().toFile();
								MFMemoryLeakChecker.openWarningDialog(Workbenches.getActiveShell(), workspaceFolder.getCanonicalPath(), pid, jdkBinFolderPath);
							} catch (final Throwable e) {
									e.printStackTrace();
							}
						}
					});
				} catch (Throwable e) {}
				// Logged whether or not the dialog could be queued; the logged exception carries
				// the instance and editor counts.
				Logs.logWarning(e2, WARNING_SHORT_MSG, MFUIPlugin.getDefault().getBundle());
			}
		}
	}

	private static void openWarningDialog(final Shell shell, String targetFolderPath, String pid, String jdkBinFolderPath) throws IOException {
		// Button index 0 is Dump, and it is also the default button.
		final MessageDialog dialog = new MessageDialog(shell, "Warning", null, WARNING_MSG, MessageDialog.WARNING, new String[] { "Dump", "Cancel" }, 0);
		int res = dialog.open();
		// Any other result, including closing the dialog, ends here without a dump.
		if (res != 0)
			return;
		File targetFile = null;
		try {
			File targetFolder = new File(targetFolderPath);
			targetFolder.mkdirs();
			// The file name is fixed, so each dump replaces the previous one in the workspace root
			// once the user confirms.
			targetFile = new File(targetFolder, "ModelHeapDump.hprof");
			if (targetFile.isFile()) {
				if (!MessageDialog.openConfirm(shell, "Question", "The target file " + targetFile + "\n"
						+ "already exists: would you like to overwrite it?"))
					return;
				targetFile.delete();
			}
		} catch (Throwable e) {
			// Folder or file problems are rethrown with the path attached; the Runnable that calls
			// this only prints them.
			throw new RuntimeException("Invalid target folder path : " + targetFolderPath, e);
		}
		InstancesInspector.dumpHeap(targetFile, pid, jdkBinFolderPath);
		MessageDialog.openInformation(shell, "Information", "The memory dump has been saved in\n" + targetFile.getCanonicalPath());
	}

	private void doCheckMemoryLeakWithException(){
		if (StringUtils.isBlank(pid)) return;
		Map<String, Integer> inspectionMap = new HashMap<String, Integer>();
		// Keys start with null counts, and the counts are read back from this same map after
		// inspect, so inspect must fill them in place.
		for (String k: classNames) inspectionMap.put(k, null);
		InstancesInspector.inspect(inspectionMap, pid, jdkBinFolderPath);
		List<IEditorReference> refs = MFUIPlugin.getEditors();
		int wrEditors = 0;
		int compareEditors = 0;
		for (IEditorReference ref: refs) {
			String id = ref.getId();
			if (editorId.equals(id)) wrEditors ++;
			else 
				if ("org.eclipse.compare.CompareEditor".equals(id)) compareEditors++;
		}
		Integer intTempCnt = inspectionMap.get(mainPrjClass);
		if (intTempCnt == null) intTempCnt = 0;
		// Math.max lets one instance survive with no editor open. For example, 2 matching editors
		// and 3 instances gives 3 > 2, which throws; 0 editors and 1 instance gives 1 > 1, which
		// is false, so the check passes.
		if (intTempCnt > Math.max(wrEditors, 1)) 
			throw new RuntimeException(WARNING_SHORT_MSG+" (instances:"+intTempCnt+" editors:"+wrEditors+")");
		int cnt = 0;
		// Counts of the other watched classes matter only while no compare editor is open; then
		// any instance at all, even a count of 1, is reported.
		if (compareEditors == 0) {
			for (String k: inspectionMap.keySet()) {
				if (!mainPrjClass.equals(k)) {
					Integer intTemp = inspectionMap.get(k);
					if (intTemp != null) cnt += intTemp;
				}
			}
			if (cnt>0) 
				throw new RuntimeException(WARNING_SHORT_MSG+" (compare instances:"+cnt+" editors:"+compareEditors+")");
		}
	}
}
