/*
 * Multi-page editor for the "webml" model. It supplies the factories that MFMultiEditor calls for
 * resources, creation checks, part listening, navigation labels, debug locations and the
 * clipboard, and it builds editor pages for each project section. It registers twelve WebML
 * actions ahead of the base ones. Most factory methods return a new object on each call, while the
 * select-reveal exclusion set is built once and shared read-only. The input model must be an
 * IWebProject, because page creation casts it.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.actions.AbstractGenerateModelDocAction;
import com.cyderex.commons.mf.ui.actions.ExportDiagramImageAction;
import com.cyderex.commons.mf.ui.actions.MFPrintAction;
import com.cyderex.commons.mf.ui.actions.ShowToolTipAction;
import com.cyderex.commons.mf.ui.editors.AbstractMFMultiEditorHelper;
import com.cyderex.commons.mf.ui.editors.IMFDebugLocationManager;
import com.cyderex.commons.mf.ui.editors.IMFMultiEditorHelper;
import com.cyderex.commons.mf.ui.editors.IMFResourceProvider;
import com.cyderex.commons.mf.ui.editors.IModelCreationPreChecker;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditorClipboardHelper;
import com.cyderex.commons.mf.ui.editors.MFMultiEditorContributor;
import com.cyderex.commons.mf.ui.editors.MFNavigationLocationProvider;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRModelPersister;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.ExportWebMLDiagramImageAction;
import com.cyderex.ide.ui.actions.FindModelProblemsDropDownAction;
import com.cyderex.ide.ui.actions.GenerateAndRunWebProjectAction;
import com.cyderex.ide.ui.actions.GeneratePagesOnlyDropDownAction;
import com.cyderex.ide.ui.actions.GenerateSelectedElementsDropDownAction;
import com.cyderex.ide.ui.actions.GenerateWebMLDocAction;
import com.cyderex.ide.ui.actions.HideAttributesAction;
import com.cyderex.ide.ui.actions.LocalizeGlobalAction;
import com.cyderex.ide.ui.actions.SearchInProjectAction;
import com.cyderex.ide.ui.actions.ShowAttributesAction;
import com.cyderex.ide.ui.actions.ShowUnitContentAction;
import com.cyderex.ide.ui.actions.UseERStyleAction;
import com.cyderex.ide.ui.actions.UseUMLStyleAction;
import com.cyderex.ide.ui.actions.WRPrintAction;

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

public final class WebProjectEditor extends MFMultiEditor {
	/**
	 * Part ids for which select-and-reveal is disabled; it is wrapped unmodifiable once, so
	 * callers of getDisableSelectRevealPartIds cannot change it.
	 */
	private static final Set<String> DISABLE_SELECT_REVEAL_PART_IDS;
	static{
		Set<String> tempDisableSet=new HashSet<String>();
		// The grid view is the only part in the set.
		tempDisableSet.add("com.cyderex.ide.ui.grid.views.GridView");
		DISABLE_SELECT_REVEAL_PART_IDS = Collections.unmodifiableSet(tempDisableSet);
	}
	
	public final String getModelId() {
		return "webml";
	}

	/**
	 * The resource provider, pre-checker and part listener are created anew on each call; the part
	 * listener is bound to this editor instance.
	 */
	protected final IMFResourceProvider getResourceProvider() {
		return new WebProjectEditorResourceProvider();
	}

	protected final IModelCreationPreChecker getModelCreationPreChecker() {
		return new WebProjectModelCreationPreChecker();
	}

	protected final IPartListener2 createPartListener() {
		return new WebProjectEditorPartListener(this);
	}

	protected final List<EditorInfo> getEditorInfos() {
		// The cast is unchecked, so an input model that is not an IWebProject fails here with a
		// ClassCastException.
		IWebProject rootElem = (IWebProject) getInputModel();
		List<EditorInfo> infos = new ArrayList<EditorInfo>();
		// Sections are added in a fixed order: project, data model, site views, service views and
		// module views, each with its own editor class and a null last argument.
		addEditorInfos(infos, rootElem.getWebProject(), ProjectEditor.class, null);
		addEditorInfos(infos, rootElem.getDataModel(), DataModelEditor.class, null);
		addEditorInfos(infos, rootElem.getSiteViewList(),
				SiteViewEditor.class, null);
		addEditorInfos(infos, rootElem.getServiceViewList(),
				ServiceViewEditor.class, null);
		addEditorInfos(infos, rootElem.getModuleViewList(),
				ModuleViewEditor.class, null);
		return infos;
	}

	/**
	 * The web project editor keeps the multi editor's defaults (title image, the placeholder's handler,
	 * no loading progress bar); its title is the WebML persister's.
	 */
	protected final IMFMultiEditorHelper createMFMultiEditorHelper() {
		// The lifecycle callbacks do nothing, and each title request creates a new
		// WRModelPersister.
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
				return new WRModelPersister().getModelTitle(input);
			}
		};
	}

	public List<IAction> createGlobalActionHandlers(IWorkbenchPart part) {
		// Capacity 12 matches the WebML actions below; the base handlers appended at the end make
		// the list grow past it.
		List<IAction> actions = new ArrayList<IAction>(12);
		IAction action = null;

		// Each action gets its class name as id, one string as both text and description, and an
		// icon from WebMLImages; all twelve follow this pattern.
		action = new SearchInProjectAction(part);
		action.setId(SearchInProjectAction.class.getName());
		action.setText("Search in Project");
		action.setDescription("Search in Project");
		action.setImageDescriptor(WebMLImages
				.getDescriptor(WebMLImages.Key.SEARCH));
		actions.add(action);

		action = new FindModelProblemsDropDownAction(part);
		action.setId(FindModelProblemsDropDownAction.class.getName());
		action.setText("Find Model Problems");
		action.setDescription("Find Model Problems");
		action.setImageDescriptor(WebMLImages
				.getDescriptor(WebMLImages.Key.FIND_MODEL_PROBLEMS));
		actions.add(action);

		action = new GeneratePagesOnlyDropDownAction(part);
		action.setId(GeneratePagesOnlyDropDownAction.class.getName());
		action.setText("Generate Layout Pages Only");
		action.setDescription("Generate Layout Pages Only");
		action.setImageDescriptor(WebMLImages
				.getDescriptor(WebMLImages.Key.GENERATE_PAGES_ONLY));
		actions.add(action);

		action = new GenerateSelectedElementsDropDownAction(part);
		action.setId(GenerateSelectedElementsDropDownAction.class.getName());
		action.setText("Generate Selection");
		action.setDescription("Generate Selection");
		action.setImageDescriptor(WebMLImages
				.getDescriptor(WebMLImages.Key.GENERATE_SELECTED_ELEMENTS));
		actions.add(action);

		action = new GenerateAndRunWebProjectAction(part);
		action.setId(GenerateAndRunWebProjectAction.class.getName());
		action.setText("Generate and Run");
		action.setDescription("Generate and Run");
		action.setImageDescriptor(WebMLImages
				.getDescriptor(WebMLImages.Key.GENERATE_AND_RUN));
		actions.add(action);

		action = new ShowAttributesAction(part);
		action.setId(ShowAttributesAction.class.getName());
		action.setText("Show All Attributes");
		action.setDescription("Show All Attributes");
		action.setImageDescriptor(WebMLImages
				.getDescriptor(WebMLImages.Key.SHOW_ALL_ATTRIBUTES));
		actions.add(action);

		action = new HideAttributesAction(part);
		action.setId(HideAttributesAction.class.getName());
		action.setText("Hide All Attributes");
		action.setDescription("Hide All Attributes");
		action.setImageDescriptor(WebMLImages
				.getDescriptor(WebMLImages.Key.HIDE_ALL_ATTRIBUTES));
		actions.add(action);

		action = new ShowUnitContentAction(part);
		action.setId(ShowUnitContentAction.class.getName());
		action.setText("Show Unit Content");
		action.setDescription("Show Unit Content");
		action.setImageDescriptor(WebMLImages
				.getDescriptor(WebMLImages.Key.SHOW_UNIT_CONTENT));
		actions.add(action);

		// The ER and UML style actions are separate handlers for the same relationship cardinality
		// display.
		action = new UseERStyleAction(part);
		action.setId(UseERStyleAction.class.getName());
		action.setText("Show Relationship Cardinality using ER style");
		action.setDescription("Show Relationship Cardinality using ER style");
		action.setImageDescriptor(WebMLImages
				.getDescriptor(WebMLImages.Key.USE_ER_STYLE));
		actions.add(action);

		action = new UseUMLStyleAction(part);
		action.setId(UseUMLStyleAction.class.getName());
		action.setText("Show Relationship Cardinality using UML style");
		action.setDescription("Show Relationship Cardinality using UML style");
		action.setImageDescriptor(WebMLImages
				.getDescriptor(WebMLImages.Key.USE_UML_STYLE));
		actions.add(action);

		action = new ShowToolTipAction(part);
		action.setId(ShowToolTipAction.class.getName());
		action.setText("Show Tooltips on Nodes and Connections");
		action.setDescription("Show Tooltips on Nodes and Connections");
		action.setImageDescriptor(WebMLImages
				.getDescriptor(WebMLImages.Key.SHOW_TOOLTIP));
		actions.add(action);

		action = new LocalizeGlobalAction(part);
		action.setId(LocalizeGlobalAction.class.getName());
		action.setText("Localize");
		action.setDescription("Localize");
		action.setImageDescriptor(WebMLImages
				.getDescriptor(WebMLImages.Key.I18N));
		actions.add(action);

		// Base handlers go last, so the WebML actions keep the leading positions in the list.
		actions.addAll(super.createGlobalActionHandlers(part));

		return actions;
	}

	protected MFMultiEditorContributor getEditorContributor() {
		return new WebProjectEditorContributor();
	}

	/**
	 * Returns the shared unmodifiable set, built once in the static block.
	 */
	public Set<String> getDisableSelectRevealPartIds() {
		return DISABLE_SELECT_REVEAL_PART_IDS;
	}

	/**
	 * The export, documentation and print actions are WebML subclasses of the base types, and each
	 * call builds a new instance.
	 */
	public ExportDiagramImageAction getExportDiagramImageAction() {
		return new ExportWebMLDiagramImageAction(this);
	}

	public AbstractGenerateModelDocAction getGenerateModelDocAction() {
		return new GenerateWebMLDocAction();
	}

	public MFPrintAction createPrintAction(IWorkbenchPart part) {
		return new WRPrintAction(part);
	}

	/**
	 * These three hooks plug in the WebML navigation label provider, debug location manager and
	 * clipboard helper.
	 */
	protected MFNavigationLocationProvider createMFNavigationLocationProvider() {
		return new WebMLNavigationLocationProvider();
	}

	protected IMFDebugLocationManager createMFDebugLocationManager() {
		return new WebMLDebugLocationManager();
	}

	/**
	 * This helper provides the special paste slot used for mixed content and operation selections.
	 */
	protected MFMultiEditorClipboardHelper createMFMultiEditorClipboardHelper() {
		return new WebMLMultiEditorClipboardHelper();
	}

	protected int getZoomToolBarComboBoxPosition() {
		return 3;
	}

	protected boolean isEnableLeftToolText() {
		return false;
	}

	@Override
	public int getFloatingMenuAlpha() {
		return 255;
	}

}
