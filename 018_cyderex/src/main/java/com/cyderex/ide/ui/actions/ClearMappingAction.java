/*
 * Removes database mapping information from data model elements after the user confirms.
 * calculateEnabled accepts any multi-element selection, but a single element only if its public
 * type is in VALID_CLASSES. run builds one CompositeCommand labelled "Clear Mapping" inside a busy
 * indicator and passes each selected edit part's model element to processElement. processElement
 * recurses through containers down to leaf elements. For each leaf, it prepares attribute resets
 * or deletions on the root's model updater and collects the redo and undo operations returned by
 * update(). The composite is then executed on the editor's command stack as a single step.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.commands.CompositeCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.IRelationshipRole1;
import com.cyderex.ide.model.IRelationshipRole2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchPart;

public class ClearMappingAction extends LazySelectionAction {

	private static final Set<Class<?>> VALID_CLASSES = new HashSet<Class<?>>();

	static {
		VALID_CLASSES.add(IDataModel.class);
		VALID_CLASSES.add(IDatabase.class);
		VALID_CLASSES.add(IPackage.class);
		VALID_CLASSES.add(IEntity.class);
		VALID_CLASSES.add(IGeneralization.class);
		VALID_CLASSES.add(IRelationship.class);
		VALID_CLASSES.add(IRelationshipRole.class);
		VALID_CLASSES.add(IRelationshipRole1.class);
		VALID_CLASSES.add(IRelationshipRole2.class);
		VALID_CLASSES.add(IAttribute.class);
	}

	public ClearMappingAction(IWorkbenchPart part) {
		super(part);
	}

	protected final boolean calculateEnabled() {
		List<IMFElement> elems = SelectionHelper.getModelElements(getSelection(), true);
		// A null or empty selection disables the action. With more than one element, no type check
		// is made at all.
		if (elems == null || elems.isEmpty()) {
			return false;
		} else if (elems.size() > 1) {
			return true;
		} else {
			return VALID_CLASSES.contains(elems.get(0).getPublicType());
		}
	}

	@SuppressWarnings("unchecked")
	public void run() {
		if (!MessageDialog.openQuestion(Workbenches.getActiveShell(), "Remove mapping",
				"The mapping of the selected elements will be removed.\nContinue ?")) {
			return;
		}

		BusyIndicator.showWhile(Workbenches.getActiveShell().getDisplay(), new Runnable() {

			@SuppressWarnings("rawtypes")
			public void run() {

				CompositeCommand compCommand = new CompositeCommand(
						SelectionHelper.getModelElement(getSelection(), false));
				compCommand.setLabel("Clear Mapping");
				// Every selected object must be an EditPart whose model is an IMFElement, or the
				// casts below throw ClassCastException.
				List<EditPart> selection = getSelectedObjects();
				for (Iterator<EditPart> iter = selection.iterator(); iter.hasNext();) {
					Object item = iter.next();
					IMFElement element = (IMFElement) ((EditPart) item).getModel();
					processElement(element, compCommand);
				}
				compCommand.setEditor((MFGraphEditor) getWorkbenchPart());
				getWorkbenchPart().getAdapter(CommandStack.class).execute(compCommand);
			}
		});
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void processElement(IMFElement element, CompositeCommand compCommand) {

		// Containers are not modified themselves. A data model recurses into its packages,
		// entities and relationships, and a package recurses into its subpackages and entities but
		// not relationships.
		if (element instanceof IDataModel) {
			List<IMFElement> elems = new ArrayList<IMFElement>();
			elems.addAll(((IDataModel) element).getPackageList());
			elems.addAll(((IDataModel) element).getEntityList());
			elems.addAll(((IDataModel) element).getRelationshipList());
			for (IMFElement elem : elems) {
				processElement(elem, compCommand);
			}
			return;
		} else if (element instanceof IPackage) {
			List<IMFElement> elems = new ArrayList<IMFElement>();
			elems.addAll(((IPackage) element).getPackageList());
			elems.addAll(((IPackage) element).getEntityList());
			for (IMFElement elem : elems) {
				processElement(elem, compCommand);
			}
			return;
		}

		// A database is cleared indirectly: its @id is read, and the parent data model is searched
		// for child elements whose db:database equals that id. Example: id db1 builds
		// "*[@db:database = 'db1']", and each match is processed in turn. The parent must be an
		// IDataModel for the cast to succeed.
		if (element instanceof IDatabase) {
			String db = element.valueOf("@id");
			IDataModel datamodel = (IDataModel) element.getParentElement();
			List<IMFElement> elems = datamodel.selectElements("*[@db:database = '" + db + "']");
			for (IMFElement elem : elems) {
				processElement(elem, compCommand);
			}
			return;
		}

		// Each leaf uses its own root's model updater, and update() runs once per element, so
		// every element contributes its own pair of operation lists.
		MFUpdater updater = element.getRootElement().getModelUpdater();
		Pair<List<IMFOperation>, List<IMFOperation>> undoRedoOperations;

		if (element instanceof IAttribute) {
			// Every attribute loses db:column; one with db:table also loses db:schema, prepared
			// first. A generalization loses its JoinColumn children, and every other element
			// loses db:database.
			if (StringUtils.isNotBlank(element.valueOf("@db:table"))) {
				updater.prepareToSetAttribute(element, "db:schema", null);
			}
			updater.prepareToSetAttribute(element, "db:column", null);
		} else if (element instanceof IGeneralization) {
			updater.prepareToDelete(element.selectElements("db:JoinColumn"));
		} else {
			updater.prepareToSetAttribute(element, "db:database", null);
		}
		undoRedoOperations = updater.update();
		// The first list of the pair is added as redo operations and the second as undo
		// operations; the raw casts fit them to the composite's parameter types.
		compCommand.addRedoOperations((List) undoRedoOperations.first);
		compCommand.addUndoOperations((List) undoRedoOperations.second);
	}
}
