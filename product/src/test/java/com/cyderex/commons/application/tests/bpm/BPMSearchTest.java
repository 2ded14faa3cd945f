/*
 * Writes one process with the task 'Settle claim', opens the search dialog on the BPM page, types
 * that name into the first combo and presses Search. It then waits for the query to finish and
 * flattens the results into "project:element" strings, expecting exactly one.
 */
package com.cyderex.commons.application.tests.bpm;

import static com.cyderex.commons.application.tests.bpm.BPMWorkbench.*;
import static org.junit.Assert.assertEquals;

import com.cyderex.bpm.ui.search.SearchResult;
import com.cyderex.bpm.ui.search.SearchResultProject;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;
import com.cyderex.commons.mf.ui.wizards.WidgetTestHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.ui.IWorkbenchWindow;
import org.junit.Test;

/**
 * Search > Search... on the BPM page (the search page registry): the name of a task finds the task in its process.
 */
public class BPMSearchTest {

	@Test
	public void searchFindsATaskByName() throws Exception {
		IProject project = BPMWorkspace.createProject("bpmSearch");
		// The process is built from BPMWorkspace.BPM and the GR attributes; its only task is named
		// 'Settle claim'.
		BPMWorkspace.write(project, "Processes/Claims.bpm", BPMWorkspace.BPM + "<BPMProject id='prj' uuid='pclaims' name='Claims'" + BPMWorkspace.GR + ">"
				+ "<Pool id='pool' uuid='pool1' name='Office' laneOrder='lane'><Lane id='lane' uuid='lane1' name='Desk'>"
				+ "<Task id='approve' uuid='t1' name='Settle claim' gr:x='120' gr:y='30'/></Lane></Pool></BPMProject>");
		IWorkbenchWindow window = window();
		// The second lambda works on the dialog that the first one opens: it fills the first combo
		// it finds and presses Search.
		run(() -> NewSearchUI.openSearchDialog(window, "com.cyderex.bpm.ui.search.SearchPage"), dialog -> {
			((Combo) WidgetTestHelper.findWidget(Combo.class, dialog, null).get(0)).setText("Settle claim");
			press("Search").to(dialog);
		});
		// The first query the search UI holds is taken as the one just run.
		ISearchQuery query = NewSearchUI.getQueries()[0];
		// Polls at most 100 times, 200 ms apart, for about 20 seconds, and then reads whatever
		// results there are.
		for (int i = 0; i < 100 && NewSearchUI.isQueryRunning(query); i++) {
			Thread.sleep(200);
		}
		List<String> found = new ArrayList<String>();
		for (SearchResultProject resultProject : ((SearchResult) query.getSearchResult()).getResultProjects()) {
			for (ISearchResultElement element : resultProject.getResultElements()) {
				found.add(resultProject.getWorkspaceProject().getName() + ":" + element.getElementName());
			}
		}
		// Comparing whole lists checks that there is a single hit and that it belongs to the right
		// project.
		assertEquals(Arrays.asList("bpmSearch:Settle claim"), found);
	}
}
