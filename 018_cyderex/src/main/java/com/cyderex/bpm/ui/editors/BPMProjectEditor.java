/*
 * Adapts the generic multi-page model editor to BPM projects. It reports the model id, and its
 * factory methods give the base editor BPM-specific collaborators: resource provider, creation
 * pre-checker, part listener, contributor, navigation and clipboard helpers, and print, export and
 * doc actions. getEditorInfos reads the input model as an IBPMProject and lists a project page
 * followed by pages for the graphical embedded processes. The global action handlers put four BPM
 * toolbar actions ahead of the base editor's own. Every factory method builds a new object on each
 * call; the only shared state is the static select-and-reveal set.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.BPMModelPersister;
import com.cyderex.bpm.ui.actions.BPMPrintAction;
import com.cyderex.bpm.ui.actions.ExportBPMDiagramImageAction;
import com.cyderex.bpm.ui.actions.GenerateBPMDocAction;
import com.cyderex.bpm.ui.actions.HideAllActivityParametersAction;
import com.cyderex.bpm.ui.actions.SearchInDiagramAction;
import com.cyderex.bpm.ui.actions.ShowAllActivityParametersAction;
import com.cyderex.commons.mf.ui.actions.AbstractGenerateModelDocAction;
import com.cyderex.commons.mf.ui.actions.ExportDiagramImageAction;
import com.cyderex.commons.mf.ui.actions.MFPrintAction;
import com.cyderex.commons.mf.ui.actions.ShowGraphWarningsLayerAction;
import com.cyderex.commons.mf.ui.editors.AbstractMFMultiEditorHelper;
import com.cyderex.commons.mf.ui.editors.IMFMultiEditorHelper;
import com.cyderex.commons.mf.ui.editors.IMFResourceProvider;
import com.cyderex.commons.mf.ui.editors.IModelCreationPreChecker;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditorClipboardHelper;
import com.cyderex.commons.mf.ui.editors.MFMultiEditorContributor;
import com.cyderex.commons.mf.ui.editors.MFNavigationLocationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Business Process Manager Editor 
 */
public final class BPMProjectEditor extends MFMultiEditor {

	/** disable select and reveal for selected parts **/
	private static final Set<String> DISABLE_SELECT_REVEAL_PART_IDS;
	
	static{
		// The set is wrapped while still empty, so no part id has select-and-reveal disabled. The
		// unmodifiable wrapper stops callers of getDisableSelectRevealPartIds from adding ids to
		// this shared static set.
		Set<String> tempDisableSet = new HashSet<String>();
		DISABLE_SELECT_REVEAL_PART_IDS = Collections.unmodifiableSet(tempDisableSet);
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.MFMultiEditor#getModelId()
	 */
	public final String getModelId() {
		// Fixed id reported to the base editor for this model kind; the same string is returned
		// for every instance.
		return "bpm";
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.MFMultiEditor#getResourceProvider()
	 */
	protected final IMFResourceProvider getResourceProvider() {
		return new BPMProjectEditorResourceProvider();
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.MFMultiEditor#getModelCreationPreChecker()
	 */
	protected final IModelCreationPreChecker getModelCreationPreChecker() {
		return new BPMProjectModelCreationPreChecker();
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.MFMultiEditor#createPartListener()
	 */
	protected final IPartListener2 createPartListener() {
		return new BPMProjectEditorPartListener(this);
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.MFMultiEditor#getEditorInfos()
	 */
	protected final List<MFMultiEditor.EditorInfo> getEditorInfos() {
		// The cast requires the input model to be an IBPMProject; any other root model fails here
		// with a ClassCastException before any page info is built.
		IBPMProject rootElem = (IBPMProject) getInputModel();
		List<MFMultiEditor.EditorInfo> infos = new ArrayList<MFMultiEditor.EditorInfo>();
		// The project entry goes into the list first, using ProjectEditor; the trailing null is
		// passed to addEditorInfos unchanged in both calls.
		this
				.addEditorInfos(infos, rootElem.getBPMProject(),
						ProjectEditor.class, null);
		// Entries for the list returned by getAllGraphicalEmbeddedProcessList are appended after
		// the project entry, all using EmbeddedProcessEditor.
		this.addEditorInfos(infos, rootElem
				.getAllGraphicalEmbeddedProcessList(),
				EmbeddedProcessEditor.class, null);
		return infos;
	}

	/**
	 * The BPM editor keeps the multi editor's defaults (title image, the placeholder's handler, no
	 * loading progress bar); its title is the BPM persister's.
	 */
	protected final IMFMultiEditorHelper createMFMultiEditorHelper() {
		// Anonymous helper: the lifecycle callbacks do nothing, the title image is null and no
		// loading progress bar is requested, so only the title comes from BPM code.
		return new AbstractMFMultiEditorHelper() {
			public void openedEditor(MFMultiEditor me) {
			}

			public Image getEditorTitleImage(ImageDescriptor projectIcon, IFile file) {
				return null;
			}

			public void createdPages(MFMultiEditor editor, long requestTS) {
			}

			public boolean computeLoadingProgressBarRequired(IFile file) {
				return false;
			}

			public void dispose(MFMultiEditor editor) {
			}

			public String getModelTitle(IEditorInput input) {
				// A new BPMModelPersister is built on every call just to read the title from the
				// editor input.
				return new BPMModelPersister().getModelTitle(input);
			}
		};
	}
	
	/**
	 * @see com.cyderex.commons.mf.ui.editors.MFMultiEditor#createGlobalActionHandlers(org.eclipse.ui.IWorkbenchPart)
	 */
	public List<IAction> createGlobalActionHandlers(IWorkbenchPart part) {
		// Initial capacity 4 matches the four BPM actions built below; the list grows when the
		// base editor's handlers are appended.
		List<IAction> actions = new ArrayList<IAction>(
				4);
		IAction action = null;

		// Search in Diagram
		action = new SearchInDiagramAction(part);
		// Each action's id is its class name, so every action type gets a distinct id.
		action.setId(SearchInDiagramAction.class.getName());
		action.setText("Search in Diagram");
		action.setDescription("Search in Diagram");
		action.setImageDescriptor(BPMImages
				.getDescriptor(BPMImages.Key.SEARCH));
		actions.add((action));
		
		// Show All Activity Parameters
		action = new ShowAllActivityParametersAction(part);
		action.setId(ShowAllActivityParametersAction.class.getName());
		action.setText("Show All Activity Parameters");
		action.setDescription("Show All Activity Parameters");
		action.setImageDescriptor(BPMImages
				.getDescriptor(BPMImages.Key.SHOW_ALL_ACTIVITY_PARAMETERS));
		actions.add((action));
		
		// Hide All Activity Parameters
		action = new HideAllActivityParametersAction(part);
		action.setId(HideAllActivityParametersAction.class.getName());
		action.setText("Hide All Activity Parameters");
		action.setDescription("Hide All Activity Parameters");
		action.setImageDescriptor(BPMImages
				.getDescriptor(BPMImages.Key.HIDE_ALL_ACTIVITY_PARAMETERS));
		actions.add((action));

		// Show Graph Warnings Layer
		action = new ShowGraphWarningsLayerAction(part);
		action.setId(ShowGraphWarningsLayerAction.class.getName());
		// The visible label is "Show Problems" even though the action class is the graph warnings
		// layer action.
		action.setText("Show Problems");
		action.setDescription("Show Problems");
		action.setImageDescriptor(BPMImages
				.getDescriptor(BPMImages.Key.SHOW_GRAPH_WARNINGS_LAYER));
		actions.add((action));

		// super actions
		actions.addAll(super.createGlobalActionHandlers(part));
		return actions;
	}
	
	/**
	 * @see com.cyderex.commons.mf.ui.editors.MFMultiEditor#getEditorContributor()
	 */
	protected MFMultiEditorContributor getEditorContributor() {
		return new BPMProjectEditorContributor();
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.MFMultiEditor#getDisableSelectRevealPartIds()
	 */
	public Set<String> getDisableSelectRevealPartIds() {
		// Hands out the shared unmodifiable set, which is empty, so callers cannot change it.
		return DISABLE_SELECT_REVEAL_PART_IDS;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.MFMultiEditor#getExportDiagramImageAction()
	 */
	public ExportDiagramImageAction getExportDiagramImageAction() {
		// A new export action bound to this editor is created on each call.
		return new ExportBPMDiagramImageAction(this);
	}
	
	/**
	 * @see com.cyderex.commons.mf.ui.editors.MFMultiEditor#getGenerateModelDocAction()
	 */
	public AbstractGenerateModelDocAction getGenerateModelDocAction() {
		return new GenerateBPMDocAction();
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.MFMultiEditor#createPrintAction(org.eclipse.ui.IWorkbenchPart)
	 */
	public MFPrintAction createPrintAction(IWorkbenchPart part) {
		return new BPMPrintAction(part);
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.MFMultiEditor#createMFNavigationLocationProvider()
	 */
	protected MFNavigationLocationProvider createMFNavigationLocationProvider() {
		return new BPMNavigationLocationProvider();
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.MFMultiEditor#createMFMultiEditorClipboardHelper()
	 */
	protected MFMultiEditorClipboardHelper createMFMultiEditorClipboardHelper() {
		return new BPMMultiEditorClipboardHelper();
	}

	@Override
	protected int getZoomToolBarComboBoxPosition() {
		// Constant toolbar position handed to the base editor for the zoom combo box; changing it
		// moves where that combo box is placed.
		return 3;
	}
}
