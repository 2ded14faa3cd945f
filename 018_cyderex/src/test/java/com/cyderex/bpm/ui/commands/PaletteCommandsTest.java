/*
 * Runs each palette creation command against a lane of a loaded process model. It checks that the
 * command adds exactly one element of the expected type with an id, name, uuid and x position, and
 * that undo restores the lane's children. Commands are built reflectively through a constructor
 * that takes a model id, and all of them run one after another on the same lane, each undone
 * before the next. load registers the models with images and installs IdProvider on the root, so
 * new elements can be given ids.
 */
package com.cyderex.bpm.ui.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.bpm.model.BPMTestModels;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IEndError;
import com.cyderex.bpm.model.IExclusiveGateway;
import com.cyderex.bpm.model.IGroup;
import com.cyderex.bpm.model.IIntermediateThrowingMessage;
import com.cyderex.bpm.model.IStartTimer;
import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.bpm.model.ITask;
import com.cyderex.bpm.model.ITextAnnotation;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.AbstractMFIdProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.geometry.Point;
import org.junit.Test;

/**
 * The palette's creation commands (job: draw a process): each adds its element to the selected
 * lane at the tool's location, with id, name and uuid, and undo takes it away.
 */
public class PaletteCommandsTest {

	/**
	 * Each row pairs a command class, which needs a public constructor taking a String, with the
	 * model interface that its new element must implement.
	 */
	private static final Object[][] COMMANDS = {
			{ AddUserTaskCommand.class, ITask.class }, { AddSubprocessCommand.class, ISubprocess.class },
			{ AddEmbeddedSubprocessCommand.class, IEmbeddedSubprocess.class },
			{ AddStartTimerCommand.class, IStartTimer.class }, { AddEndErrorCommand.class, IEndError.class },
			{ AddExclusiveGatewayCommand.class, IExclusiveGateway.class },
			{ AddIntermediateThrowingMessageCommand.class, IIntermediateThrowingMessage.class },
			{ AddTextAnnotationCommand.class, ITextAnnotation.class }, { AddGroupCommand.class, IGroup.class } };

	@Test
	public void eachCreationCommandAddsItsElementToTheLaneAndUndoes() throws Exception {
		// The gr prefix is bound on the root so that the gr:x attribute of each new element can be
		// read back.
		IMFRootElement project = load("<BPMProject id='prj' uuid='p1' xmlns:gr='http://www.cyderex.com/2006/WebML/Graph'>"
						+ "<Pool id='pool1' uuid='u1' laneOrder='lane1'><Lane id='lane1'/></Pool></BPMProject>");
		IMFElement lane = project.getElementById("lane1");

		for (Object[] entry : COMMANDS) {
			AbstractAddBPMElementCommand command = (AbstractAddBPMElementCommand) ((Class<?>) entry[0])
					.getConstructor(String.class).newInstance(IBPMElement.MODEL_ID);
			command.setSelection(Collections.singletonList(lane));
			// The location's x of 40 is expected back as gr:x "40"; the y of 30 is not checked.
			command.setLocation(new Point(40, 30));
			String name = ((Class<?>) entry[0]).getSimpleName();
			assertTrue(name, command.canExecute());

			// Snapshots before and after, minus the earlier one, leave just the new element,
			// because children returns a fresh list each time.
			List<IMFElement> before = children(lane);
			command.execute();
			List<IMFElement> added = children(lane);
			added.removeAll(before);
			assertEquals(name, 1, added.size());
			IMFElement element = added.get(0);
			assertTrue(name, ((Class<?>) entry[1]).isInstance(element));
			assertTrue(name, StringUtils.isNotBlank(element.valueOf("@id")));
			assertTrue(name, StringUtils.isNotBlank(element.valueOf("@name")));
			assertTrue(name, StringUtils.isNotBlank(element.valueOf("@uuid")));
			assertEquals(name, "40", element.valueOf("@gr:x"));

			command.undo();
			// After undo the lane's children match the snapshot in content and order, and the new
			// id no longer resolves.
			assertEquals(name, before, children(lane));
			assertTrue(name, project.getElementById(element.valueOf("@id")) == null);
		}
	}

	@Test
	public void nodesAreNotAddedOutsideANodesContainer() throws Exception {
		IMFRootElement project = load("<BPMProject id='prj' uuid='p1'><Pool id='pool1' uuid='u1'><Lane id='lane1'/></Pool></BPMProject>");
		AddUserTaskCommand command = new AddUserTaskCommand(IBPMElement.MODEL_ID);
		command.setSelection(Collections.singletonList(project.getElementById("pool1")));
		// The pool, which contains a lane but is not a container for nodes itself, is refused.
		assertFalse(command.canExecute());
	}

	/** The process model; the commands label the new elements through the UI plug-in's registry. */
	static IMFRootElement load(String text) throws Exception {
		BPMTestModels.registerWithImages();
		IMFRootElement root = BPMTestModels.load(IBPMElement.MODEL_ID, text);
		IdProvider idProvider = new IdProvider();
		idProvider.init(root, null);
		root.setIdProvider(idProvider);
		return root;
	}

	/** BPMIdProvider without the UI plug-in's preference store: every type gets the prefix "n". */
	private static final class IdProvider extends AbstractMFIdProvider {
		/**
		 * The set of prefixes in use matches what getIdPrefixFor returns, so both sides agree on
		 * the single prefix.
		 */
		protected Set<String> computeAllCurrentIdPrefixSet() {
			return Collections.singleton("n");
		}

		public String getIdPrefixFor(Class<? extends IMFElement> publicType) {
			return "n";
		}
	}

	private static List<IMFElement> children(IMFElement parent) {
		// "*" selects direct child elements; copying them into a new list lets removeAll run
		// without touching the model's own list.
		return new ArrayList<IMFElement>(parent.<IMFElement> selectElements("*"));
	}
}
