package com.cyderex.bpm.model;

import static org.junit.Assert.*;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFInitializer;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.CreateMFOperation;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E4 (model side): a process model built through the model framework's operations (pool, lanes,
 * events, task, gateway, sequence flows), undone, redone, written and read back.
 */
public class BPMModelTest {

	/** The initializers of the models of 018, as the plug-ins declare them. */
	static final String[] INITIALIZERS = { "com.cyderex.ide.model.WebMLModelInitializer",
			BPMModelInitializer.class.getName() };

	/**
	 * Declares the framework's initializer extension point and the models' initializers. When
	 * another test made the registry first, the framework has already run its initializers, and
	 * the ones of this test are run as the framework runs them.
	 */
	@BeforeClass
	public static void registerModels() throws Exception {
		if (RegistryFactory.getRegistry() == null) {
			Object token = new Object();
			IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
			registry.addContribution(xml("<plugin><extension-point id='model.initializer' name='initializer'/></plugin>"),
					ContributorFactorySimple.createContributor("com.cyderex.commons.mf"), false, null, null, token);
			StringBuilder ext = new StringBuilder("<plugin><extension point='com.cyderex.commons.mf.model.initializer'>");
			for (String initializer : INITIALIZERS) {
				ext.append("<initializer class='").append(initializer).append("'/>");
			}
			registry.addContribution(xml(ext.append("</extension></plugin>").toString()),
					ContributorFactorySimple.createContributor("com.cyderex.bpm"), false, null, null, token);
			RegistryFactory.setDefaultRegistryProvider(() -> registry);
		}
		if (MFPlugin.getDefault() == null) {
			new MFPlugin();
		}
		for (String initializer : INITIALIZERS) {
			IMFInitializer init = (IMFInitializer) Class.forName(initializer).getDeclaredConstructor().newInstance();
			if (MFRegistry.getModelFactory(modelIdOf(init)) == null) {
				init.init();
			}
		}
	}

	static String modelIdOf(IMFInitializer init) {
		return init instanceof BPMModelInitializer ? IBPMElement.MODEL_ID : "webml";
	}

	static ByteArrayInputStream xml(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	static IBPMProject load(String text) throws Exception {
		return (IBPMProject) MFRegistry.getModelFactory(IBPMElement.MODEL_ID)
				.bindDocument(MFPlugin.createReader(IBPMElement.MODEL_ID).read(xml(text)));
	}

	static <T extends IMFElement> T add(Class<T> type, IMFElement parent, String id, RedoUndoOperations ops,
			IBPMProject project) {
		T elem = type.cast(new CreateMFOperation(type, IBPMElement.MODEL_ID).execute());
		Operations.addNode(elem, parent, null, false, ops, project);
		Operations.changeAttributeValue(elem, "id", id, ops, project);
		return elem;
	}

	static IFlowConnector flow(IBPMNode source, IBPMNode target, String id, RedoUndoOperations ops, IBPMProject project) {
		IFlowConnector flow = add(IFlowConnector.class, source, id, ops, project);
		Operations.changeAttributeValue(flow, "to", target.valueOf("@id"), ops, project);
		return flow;
	}

	@Test
	public void buildUndoRedoSaveAndLoad() throws Exception {
		IBPMProject project = load("<BPMProject id='prj' uuid='p1'/>");
		RedoUndoOperations ops = new RedoUndoOperations();
		IPool pool = add(IPool.class, project, "pool1", ops, project);
		ILane lane1 = add(ILane.class, pool, "lane1", ops, project);
		ILane lane2 = add(ILane.class, pool, "lane2", ops, project);
		Operations.changeAttributeValue(pool, "laneOrder", "lane2 lane1", ops, project);
		IStartEvent start = add(IStartEvent.class, lane1, "start", ops, project);
		ITask task = add(ITask.class, lane1, "task", ops, project);
		IExclusiveGateway gateway = add(IExclusiveGateway.class, lane2, "xor", ops, project);
		IEndEvent end = add(IEndEvent.class, lane2, "end", ops, project);
		flow(start, task, "f1", ops, project);
		flow(task, gateway, "f2", ops, project);
		IFlowConnector f3 = flow(gateway, end, "f3", ops, project);

		assertEquals(2, lane1.getBPMNodeList().size());
		assertEquals(lane2, pool.getGraphLaneList().get(0));
		assertSame(pool, end.getPool());
		assertSame(lane2, f3.getLane());
		assertSame(end, f3.getTargetBPMNode());
		assertEquals(f3, end.getIncomingFlowConnectorList().get(0));
		assertEquals("f2", gateway.getIncomingFlowConnectorList().get(0).valueOf("@id"));

		ops.executeUndoOperations();
		assertTrue(project.getPoolList().isEmpty());
		assertTrue(end.getIncomingFlowConnectorList().isEmpty());
		ops.executeRedoOperations();
		assertEquals(2, project.getPoolList().get(0).getLaneList().size());
		assertEquals(f3, end.getIncomingFlowConnectorList().get(0));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((MFElement) project).write(out, null);
		IBPMProject reread = load(out.toString("UTF-8"));
		IBPMNode xor = (IBPMNode) reread.getElementById("xor");
		assertTrue(xor instanceof IExclusiveGateway);
		assertEquals("task", xor.getIncomingFlowConnectorList().get(0).getParentElement().valueOf("@id"));
		assertTrue(xor.getOutgoingFlowConnectorList().get(0).getTargetBPMNode() instanceof IEndEvent);
		assertEquals(2, reread.getGraphPoolList().get(0).getGraphLaneList().get(1).getBPMNodeList().size());
	}
}
