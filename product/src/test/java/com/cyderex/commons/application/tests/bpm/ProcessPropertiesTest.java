package com.cyderex.commons.application.tests.bpm;

import com.cyderex.commons.application.tests.ide.WebPropertiesTest;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIRegistry;

import org.eclipse.core.resources.IFile;
import org.junit.Test;

/**
 * The Properties view of the process editor, as WebPropertiesTest checks the web one: the tabs and sections the bpm.ui
 * bundle declares for the editor's contributor id, for a task, a gateway and a pool of a process read as the editor reads it.
 */
public class ProcessPropertiesTest {

	@Test
	public void taskGatewayAndPoolShowTheirTabsAndEditTheModel() throws Exception {
		IFile file = BPMWorkspace.write(BPMWorkspace.createProject("bpmProperties"), "Processes/Order.bpm", BPMWorkspace.BPM
				+ "<BPMProject id='prj' uuid='pprops' name='Order'" + BPMWorkspace.GR + "><Pool id='pool' uuid='pool1' name='Office' "
				+ "laneOrder='lane'><Lane id='lane' uuid='lane1' name='Desk'><Task id='check' uuid='t1' name='Check order'/>"
				+ "<ExclusiveGateway id='gw' uuid='g1' name='Valid?'/></Lane></Pool></BPMProject>");
		IMFRootElement root = MFUIRegistry.getModelPersister("bpm").readModel(file).rootElement;
		String editor = "com.cyderex.bpm.ui.editors.BPMProjectEditor";
		WebPropertiesTest.check(editor, root.selectSingleElement("//Task"),
				"general:TaskPropertySection duration:TaskDurationPropertySection appearance:GenericTaskAppearancePropertySection");
		WebPropertiesTest.check(editor, root.selectSingleElement("//ExclusiveGateway"),
				"general:ExclusiveGatewayPropertySection publish:ExclusiveGatewayPublishPropertySection");
		WebPropertiesTest.check(editor, root.selectSingleElement("//Pool"), "general:PoolPropertySection");
	}
}
