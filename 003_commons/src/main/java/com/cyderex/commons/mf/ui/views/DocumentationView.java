/*
 * Shows documentation for the single model element selected in the active MFMultiEditor,
 * delegating the content to controllers supplied by perspective contributors. createPartControl
 * stacks an empty placeholder card with one card per controller. Each selection change picks the
 * card whose controller accepts the element and refreshes every controller with it. Part
 * activation and closing decide which MFMultiEditor is current. Switching editors moves a listener
 * to that editor's command stack, so executed commands refresh the controllers, and re-registers
 * the editor's global actions on this view's action bars.
 */
package com.cyderex.commons.mf.ui.views;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.gef.actions.ActionRegistries;
import com.cyderex.commons.eclipse.ui.dialogs.StackLayoutHelper;
import com.cyderex.commons.eclipse.ui.graphics.SystemColor;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.contributors.IMFPerspectiveContributor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;

import java.util.EventObject;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.IContributedContentsView;
import org.eclipse.ui.part.ViewPart;

public final class DocumentationView extends ViewPart {

	/**
	 * Loaded once when the class initialises; code in this package reaches it through
	 * getResourceBundle.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle( //
			"com.cyderex.commons.mf.ui.views.DocumentationViewResourceBundleMessages" //$NON-NLS-1$
	);

	public static final String VIEW_ID = "com.cyderex.commons.mf.ui.views.DocumentationView";

	/**
	 * Command stack of the current editor's edit domain, listened to only while that editor is
	 * current; null when there is no editor.
	 */
	private CommandStack commandStack;

	/**
	 * Editor whose model is documented, or null; getAdapter also reports it as the contributing
	 * part.
	 */
	private MFMultiEditor multiEditor;

	private IPartListener2 partListener;

	/**
	 * Filled once in createPartControl, in the same order as cards 1 onward of the stack; card 0
	 * is the empty panel.
	 */
	private final List<IDocumentationViewController> controllers = Lists.newArrayList();

	private ActionRegistry actionRegistry;

	/**
	 * Card 0, shown whenever no controller accepts the current selection.
	 */
	private Composite emptyPanel;

	private StackLayoutHelper stackLayoutHelper;

	private final ISelectionListener fSelectionListener = new ISelectionListener() {
		/*
		 * (non-Javadoc) Method declared on ISelectionListener.
		 */
		public void selectionChanged(IWorkbenchPart part, ISelection selection) {
			// Ignores this view's own selections and anything that is not a non-empty structured
			// selection whose first element is an EditPart, so such selections leave the shown
			// documentation as it is.
			if (part == DocumentationView.this || selection == null //
					|| !(selection instanceof IStructuredSelection) //
					|| selection.isEmpty() //
					|| !(((IStructuredSelection) selection).getFirstElement() instanceof EditPart)) {
				return;
			}
			doSelectionChanged(part, selection);
		}
	};

	private final CommandStackListener fCommandStackListener = new CommandStackListener() {
		/*
		 * (non-Javadoc)
		 * @see org.eclipse.gef.commands.CommandStackListener#commandStackChanged(java.util.EventObject)
		 */
		@Override
		public void commandStackChanged(EventObject event) {
			// Refreshes every controller without a new model, so they redraw what they already
			// show after the command stack changes.
			refresh();
		}
	};

	private final void setMultiEditor(MFMultiEditor multiEditor, boolean refresh) {
		// Does nothing, not even a refresh, when the editor is unchanged.
		if (!doSetMultiEditor(multiEditor)) {
			return;
		}
		if (refresh) {
			// Runs the selection path with a null selection instead of reading the new editor's
			// own selection, then refreshes every controller.
			doSelectionChanged(multiEditor, null);
			refresh();
		}
	}

	/**
	 * Returns true only when the editor actually changed; setMultiEditor uses this to skip
	 * redundant refreshes.
	 */
	private boolean doSetMultiEditor(MFMultiEditor multiEditor) {
		if (this.multiEditor == multiEditor) {
			return false;
		}
		// The listener leaves the old stack before the field changes, so commands run in the
		// previous editor no longer refresh this view.
		if (commandStack != null) {
			commandStack.removeCommandStackListener(fCommandStackListener);
			commandStack = null;
		}
		this.multiEditor = multiEditor;
		if (multiEditor != null) {
			// The command stack comes from the plugin's edit domain for the editor's input model,
			// not from the editor itself.
			MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(multiEditor.getInputModel());
			CommandStack newCommandStack = editDomain.getCommandStack();
			commandStack = newCommandStack;
			commandStack.addCommandStackListener(fCommandStackListener);
		}
		// Also runs when the new editor is null, which just clears the previously registered
		// global actions.
		initActions(getViewSite(), multiEditor);
		return true;
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
		partListener = new IPartListener2() {
			@Override
			public void partActivated(IWorkbenchPartReference partRef) {
				// Activating an editor that is not an MFMultiEditor clears the current editor;
				// activating a view leaves it unchanged.
				IWorkbenchPart part = partRef.getPart(false);
				if (part instanceof MFMultiEditor) {
					MFMultiEditor multiEditor = (MFMultiEditor) part;
					setMultiEditor(multiEditor, true);
				} else if (part instanceof IEditorPart) {
					setMultiEditor(null, true);
				}
			}

			@Override
			public void partBroughtToTop(IWorkbenchPartReference partRef) {
			}

			@Override
			public void partClosed(IWorkbenchPartReference partRef) {
				IWorkbenchPart part = partRef.getPart(false);
				// Closing any MFMultiEditor clears the current editor, whichever one is shown.
				if (part instanceof MFMultiEditor) {
					setMultiEditor(null, true);
				}
			}

			@Override
			public void partDeactivated(IWorkbenchPartReference partRef) {
			}

			@Override
			public void partHidden(IWorkbenchPartReference partRef) {
			}

			@Override
			public void partInputChanged(IWorkbenchPartReference partRef) {
			}

			@Override
			public void partOpened(IWorkbenchPartReference partRef) {
			}

			@Override
			public void partVisible(IWorkbenchPartReference partRef) {
			}
		};
		getSite().getWorkbenchWindow().getPartService().addPartListener(partListener);
		getSite().getWorkbenchWindow().getSelectionService().addSelectionListener(fSelectionListener);
	}

	@Override
	public void dispose() {
		// Listeners are removed first so no selection or part event reaches controllers while they
		// are being disposed.
		getSite().getWorkbenchWindow().getSelectionService().removeSelectionListener(fSelectionListener);
		if (partListener != null) {
			getSite().getWorkbenchWindow().getPartService().removePartListener(partListener);
		}
		if (stackLayoutHelper != null) {
			stackLayoutHelper.dispose();
			stackLayoutHelper = null;
		}
		// Each controller is disposed in its own try, so one failure is logged and the rest still
		// run.
		for (IDocumentationViewController controller : controllers) {
			try {
				controller.dispose();
			} catch (Throwable t) {
				Logs.logError(t, MFUIPlugin.getDefault().getBundle());
			}
		}
		try {
			// Detaches the command stack listener and removes the editor's global actions from the
			// bars.
			setMultiEditor(null, true);
		} catch (Throwable t) {
			Logs.logError(t, MFUIPlugin.getDefault().getBundle());
		}
		try {
			// Clears any action registry still present, unsetting its handlers on the action bars.
			clearActionRegistry(getViewSite());
		} catch (Throwable t) {
			Logs.logError(t, MFUIPlugin.getDefault().getBundle());
		}
		super.dispose();
	}

	@Override
	public void createPartControl(Composite parent) {
		// Card order matters: index 0 is the empty panel, which turnCard(0) falls back to.
		List<Composite> cardList = Lists.newArrayList();
		emptyPanel = new Composite(parent, SWT.NONE);
		emptyPanel.setBackground(SystemColor.WIDGET_BACKGROUND.get());
		Label label = new Label(emptyPanel, SWT.NONE);
		label.setText("Not available documentation.");
		GridDataFactory.swtDefaults().indent(5, 5).applyTo(label);
		emptyPanel.setFont(emptyPanel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(emptyPanel);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(emptyPanel);
		cardList.add(emptyPanel);
		for (IMFPerspectiveContributor perspectiveContributor : MFUIPlugin
				.getMFUIContributorsByType(IMFPerspectiveContributor.class)) {
			IDocumentationViewController controller = perspectiveContributor.getDocumentationViewController();
			if (controller == null) {
				continue;
			}
			controllers.add(controller);
			// Each controller builds its card directly under parent, beside the empty panel, so
			// StackLayoutHelper can show one at a time.
			Composite panelsContainer = controller.createControl(this, parent);
			cardList.add(panelsContainer);
		}
		stackLayoutHelper = new StackLayoutHelper(cardList.toArray(new Composite[0]));
		stackLayoutHelper.turnCard(0);

		// Activations that happened before this view existed never reached the part listener, so
		// the active editor and its current selection are picked up here.
		MFMultiEditor activeMultiEditor = MFUIPlugin.getActiveMultiEditor();
		if (activeMultiEditor != null) {
			// This first resets to the state for a null selection; the next call applies the
			// editor's real selection.
			setMultiEditor(activeMultiEditor, true);
			ISelection selection = activeMultiEditor.getSite().getSelectionProvider().getSelection();
			doSelectionChanged(activeMultiEditor, selection);
		}
	}

	@Override
	public Object getAdapter(Class adapter) {
		// Lets workbench code asking for IContributedContentsView treat this view's content as
		// coming from the current editor; the anonymous class reads the field on each call, so it
		// follows later editor changes and gives null when there is none.
		if (adapter == IContributedContentsView.class) {
			return new IContributedContentsView() {

				@Override
				public IWorkbenchPart getContributingPart() {
					return multiEditor;
				}
			};
		}
		return super.getAdapter(adapter);
	}

	private void doSelectionChanged(IWorkbenchPart part, ISelection selection) {
		// A selection from any part that is not an MFMultiEditor clears the editor.
		if (part instanceof MFMultiEditor) {
			doSetMultiEditor((MFMultiEditor) part);
		} else {
			doSetMultiEditor(null);
		}
		List<IMFElement> elements = SelectionHelper.getModelElements(selection, false);
		IMFElement model = null;
		// Only a selection of exactly one model element is documented; zero or several elements,
		// or an element without a root, give a null model and the empty card.
		if (elements != null && elements.size() == 1) {
			model = elements.get(0);
		}
		if (model != null && model.getRootElement() == null) {
			model = null;
		}
		if (model != null && multiEditor != null) {
			// A selected element must belong to the current editor's input model, otherwise this
			// throws IllegalStateException.
			Preconditions.checkState(multiEditor.getInputModel() == model.getRootElement());
		}
		// Null until createPartControl has run, because the selection listener is registered
		// earlier in init; then only the controllers are refreshed.
		if (stackLayoutHelper != null) {
			Composite card = null;
			if (model != null) {
				for (IDocumentationViewController controller : controllers) {
					try {
						if (!controller.isAffected(model)) {
							continue;
						}
						// A second accepting controller throws, but the surrounding catch only
						// logs it, so the first controller's card is kept and the loop goes on.
						if (card != null) {
							throw new RuntimeException("More controllers are affected to " + model);
						}
						card = controller.getCard();
					} catch (Throwable t) {
						Logs.logError(t, MFUIPlugin.getDefault().getBundle());
					}
				}
			}
			// No model, or no controller accepting it, shows the empty panel.
			if (card == null) {
				stackLayoutHelper.turnCard(0);
			} else {
				stackLayoutHelper.turnCard(card);
			}
		}
		// Every controller is refreshed with the model, including those whose card is hidden, and
		// with null when nothing is documented.
		refresh(model);
	}

	private void refresh(IMFElement model) {
		for (IDocumentationViewController controller : controllers) {
			try {
				controller.refresh(model);
			} catch (Throwable t) {
				Logs.logError(t, MFUIPlugin.getDefault().getBundle());
			}
		}
	}

	private void refresh() {
		for (IDocumentationViewController controller : controllers) {
			try {
				controller.refresh();
			} catch (Throwable t) {
				Logs.logError(t, MFUIPlugin.getDefault().getBundle());
			}
		}
	}

	private void initActions(IViewSite viewSite, MFMultiEditor multiEditor) {
		// Handlers from the previous editor are always removed first, so a null editor leaves the
		// bars with none from this view.
		clearActionRegistry(viewSite);
		if (multiEditor == null) {
			return;
		}
		ActionRegistry registry = getActionRegistry();
		for (IAction globalAction : multiEditor.createGlobalActionHandlers(multiEditor)) {
			registry.registerAction(globalAction);
		}
		IActionBars bars = viewSite.getActionBars();
		// Handlers are set by action id on this view's bars, so the editor's global actions keep
		// working while this view has focus.
		for (IAction action : ActionRegistries.actionIterable(registry)) {
			bars.setGlobalActionHandler(action.getId(), action);
		}
		bars.updateActionBars();
	}

	protected ActionRegistry getActionRegistry() {
		// Created lazily, and built afresh after clearActionRegistry sets the field to null.
		if (actionRegistry == null) {
			actionRegistry = new ActionRegistry();
		}
		return actionRegistry;
	}

	private void clearActionRegistry(IViewSite viewSite) {
		if (actionRegistry != null) {
			IActionBars bars = viewSite.getActionBars();
			// Handlers are unset on the bars before the registry disposes its actions, so the bars
			// keep no disposed action.
			for (IAction action : ActionRegistries.actionIterable(actionRegistry)) {
				bars.setGlobalActionHandler(action.getId(), null);
			}
			bars.updateActionBars();
			actionRegistry.dispose();
		}
		// Nulled in every case, so the next getActionRegistry starts a fresh registry.
		actionRegistry = null;
	}

	ResourceBundle getResourceBundle() {
		return RESOURCE_BUNDLE;
	}

}
