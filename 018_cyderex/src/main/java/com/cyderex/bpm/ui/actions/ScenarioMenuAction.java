package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.IScenario;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.editors.BPMTopToolBarContributor;
import com.cyderex.bpm.ui.editors.ScenariosManager;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.ITopToolBarDropDownButtonInfo;
import com.cyderex.commons.mf.ui.editors.GraphToolBarToolEntryButton;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.FontHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Toolbar drop-down listing the project's scenarios as toggle entries, followed by "Manage..."
 * and, only when exactly one scenario is active, "Edit...". Each run builds a new shell, which is
 * disposed on close.
 */
public class ScenarioMenuAction extends AbstractScenarioMenuAction {

	/**
	 * The checked image.
	 */
	private static final Image CHECKED_IMG = BPMImages
			.get(BPMImages.Key.SCENARIO_CHECKED);

	public ScenarioMenuAction(final BPMTopToolBarContributor helper) {
		super(helper, "Scenarios", false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		openShell(this.getButtonCtrl());
	}

	/**
	 * Opens the drop down menu below the given button.
	 * 
	 * @param buttonCtrl
	 *            the button control the menu belongs to
	 * @return the opened shell
	 */
	private final Shell openShell(final Control buttonCtrl) {
		/*
		 * The shell represent the drop down button menu.
		 */
		final Shell shell = new Shell(MFUIPlugin.getActiveWorkbenchShell(),
				SWT.DROP_DOWN | SWT.NO_TRIM | SWT.ON_TOP);
		shell.setAlpha(200);
		shell.setFont(FontHelper.GRAPH_TOOL_BAR_ENTRY_BUTTON_FONT);
		shell.setBackground(MFGraphEditor.TOOLBAR_SUB_BTN_BG_COLOR_1);

		/*
		 * The scenario manager (used for get the active scenarios)
		 */
		final ScenariosManager scenarioManager = this.getScenariosManager();

		/*
		 * Initialize the main layout.
		 */
		final GridLayout shellGridLayout = new GridLayout();
		shellGridLayout.verticalSpacing = 0;
		shellGridLayout.horizontalSpacing = 0;
		shellGridLayout.marginHeight = 0;
		shellGridLayout.marginWidth = 0;
		shell.setLayout(shellGridLayout);

		/*
		 * Retrieve all scenario buttons info to show in the drop down menu.
		 */
		List<ITopToolBarDropDownButtonInfo> scenarioButtonInfoList = this
				.createScenarioButtonInfo();

		/*
		 * Init scenario button info list (If it is null)
		 */
		if (scenarioButtonInfoList == null) {
			// A null list means building the scenario entries failed. An empty list keeps the menu
			// usable, so "Manage..." is still shown.
			scenarioButtonInfoList = new ArrayList<ITopToolBarDropDownButtonInfo>();
		}

		/*
		 * Add the ManageScenarioButton
		 */
		scenarioButtonInfoList.add(new MenageScenarioButtonInfo(
				scenarioManager, scenarioButtonInfoList == null
						|| scenarioButtonInfoList.isEmpty()));

		/*
		 * Add the EditScenarioButton
		 */
		if (scenarioManager.getActiveScenarioIds().size() == 1) {
			// This entry's isFirst is never true, because "Manage..." is already in the list at
			// this point.
			final EditScenarioButtonInfo editButton = new EditScenarioButtonInfo(
					scenarioManager, scenarioButtonInfoList == null
							|| scenarioButtonInfoList.isEmpty());
			scenarioButtonInfoList.add(editButton);
		}
		/*
		 * Compute the shell preferred size.
		 */
		int shellWidth = 0;
		// All entries share one width: the widest label text plus the checked image width plus a 5
		// pixel gap. For example, a 80 pixel label and a 16 pixel image give 101, and
		// createControl adds 2 more for the width hint.
		for (final ITopToolBarDropDownButtonInfo info : scenarioButtonInfoList) {
			final Dimension requiredTextSize = info.getRequiredTextSize();
			shellWidth = Math.max(shellWidth, requiredTextSize.width);
		}
		shellWidth += CHECKED_IMG.getBounds().width + 5;

		/*
		 * Add the associated button for each info.
		 */
		for (final ITopToolBarDropDownButtonInfo info : scenarioButtonInfoList) {
			this.createControl(shell, info, shellWidth);
		}

		/*
		 * Reduce the shell to the size of its content.
		 */
		shell.pack();

		/*
		 * Compute the shell real location to locate and displat it.
		 */
		final Rectangle parentRect = buttonCtrl.getDisplay().map(
				buttonCtrl.getParent(), null, buttonCtrl.getBounds());
		// Place the shell one pixel left of the button and 3 pixels below its bottom edge, in
		// display coordinates.
		int x = parentRect.x - 1;
		final int y = parentRect.y + buttonCtrl.getSize().y
				+ 3;
		// Use the packed width, not the computed one. Any overflow past the display's right edge
		// shifts the shell left, never below 0. For example, x 1800, width 200 and display 1920
		// give x 1720.
		shellWidth = shell.getSize().x;
		final int windowWidth = shell.getDisplay().getBounds().width;
		final int rightShell = x + shellWidth;
		x = Math.max(0, x - Math.max(0, rightShell - windowWidth));
		shell.setLocation(x, y);
		shell.setVisible(true);
		// Focus is needed so that a later FocusOut or Deactivate closes the menu.
		shell.setFocus();

		/*
		 * Notify the shell opening.
		 */
		this.notifyShellOpened();

		/*
		 * Return created shell
		 */
		return shell;
	}

	/**
	 * Creates the menu entry control for the given button info.
	 */
	private final void createControl(final Shell shell,
			final ITopToolBarDropDownButtonInfo info, final int shellWidth) {
		/*
		 * Create the string representation control.
		 */
		final Composite ctrl = new Composite(shell, SWT.NONE);
		ctrl.setFont(ctrl.getParent().getFont());
		final GridData ctrlGridData = new GridData(SWT.FILL, SWT.FILL, false,
				false, 1, 1);
		ctrlGridData.widthHint = shellWidth + 2;
		// Fixed 27 pixel row height for every entry.
		ctrlGridData.heightHint = 27;
		ctrl.setLayoutData(ctrlGridData);
		final GridLayout ctrlGridLayout = new GridLayout();
		ctrlGridLayout.verticalSpacing = 0;
		ctrlGridLayout.horizontalSpacing = 0;
		ctrlGridLayout.marginHeight = 0;
		ctrlGridLayout.marginWidth = 0;
		ctrl.setLayout(ctrlGridLayout);

		/*
		 * Add the painting listener.
		 */
		final ITopToolBarDropDownButtonInfo._PaintingListener paintingListener = new ITopToolBarDropDownButtonInfo._PaintingListener(
				info, ctrl, CHECKED_IMG);
		ctrl.addPaintListener(paintingListener);
		ctrl.addListener(SWT.MouseExit, paintingListener);
		ctrl.addListener(SWT.MouseMove, paintingListener);

		/*
		 * Add a listener for close all involved shell.
		 */
		final _Listener listener = new _Listener(shell);
		GraphToolBarToolEntryButton.addCloseOnMouseExitListener(ctrl, listener,
				SWT.NONE);
		// Any key press or release on the shell or an entry closes the menu.
		shell.addKeyListener(listener);
		ctrl.addKeyListener(listener);

		/*
		 * Add a destroy listener to update the corrisponding scenario action.
		 */
		final Listener closeListener = new Listener() {
			// Every entry registers its own copy of this listener, and Close, Deactivate and
			// FocusOut can all fire. The first call disposes the shell, and later calls return
			// early in disposeLastShell.
			public void handleEvent(final Event event) {
				listener.disposeLastShell();
				try {
					// Failures are logged so they do not escape the SWT event handler.
					ScenarioMenuAction.this.notifyShellClosed();
				} catch (final Throwable e1) {
					WRUIStartupPlugin.logException(e1, "com.cyderex.commons.mf.ui");
				}
			}
		};

		/*
		 * Add listener.
		 */
		shell.addListener(SWT.Close, closeListener);
		shell.addListener(SWT.Deactivate, closeListener);
		shell.addListener(SWT.FocusOut, closeListener);

		/*
		 * Add the scenario button runner
		 */
		ctrl.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				// The action runs first, and only then is the menu shell disposed.
				info.perform();
				listener.disposeLastShell();
			}
		});
	}

	/**
	 * Called on shell opening.
	 */
	protected void notifyShellOpened() {
		// Shows the toolbar button as pressed while the menu is open.
		this.toggleButton(true);
	}

	/**
	 * Called on shell closed.
	 */
	protected void notifyShellClosed() {
		this.toggleButton(false);
	}

	/**
	 * Create a scenario button info for each scenario of the project, sorted
	 * by label.
	 * 
	 * @return the list of buttons, or <code>null</code> on error.
	 */
	private List<ITopToolBarDropDownButtonInfo> createScenarioButtonInfo() {
		// Any failure, such as no active editor or an input that is not a BPM project, yields null
		// instead of an exception.
		try {
			final ScenariosManager scenarioManager = this
					.getScenariosManager();
			final Set<String> activeScenarios = scenarioManager
					.getActiveScenarioIds();
			final IBPMProject bpmProject = (IBPMProject) MFUIPlugin
					.getActiveMultiEditor().getInputModel();
			final List<ITopToolBarDropDownButtonInfo> list = new ArrayList<ITopToolBarDropDownButtonInfo>();
			boolean isFirst = true;
			/*
			 * Create a tool drop down button info for each scenario
			 */
			final List<IScenario> scenarioList = bpmProject.getScenarioList();
			// Scenarios are ordered by displayed label, ignoring case.
			Collections.sort(scenarioList, new Comparator<IScenario>() {
				public int compare(final IScenario o1, final IScenario o2) {
					return BPMElementLabelProvider.INSTANCE.getText(o1)
							.compareToIgnoreCase(
									BPMElementLabelProvider.INSTANCE
											.getText(o2));
				}
			});
			// An explicit iterator lets hasNext, checked after next, mark the last scenario.
			final Iterator<IScenario> i = scenarioList.iterator();
			while (i.hasNext()) {
				final IScenario scenario = i.next();
				final String id = scenario.valueOf("@id");
				// The selected state is taken from the active set when the menu opens and is not
				// updated afterwards.
				list.add(new ScenarioButtonInfo(id, activeScenarios
						.contains(id), isFirst, !i.hasNext(), scenario,
						scenarioManager));
				isFirst = false;
			}
			/*
			 * Return created list of button info.
			 */
			return list;
		} catch (final Throwable e2) {
			return null;
		}
	}

	/**
	 * The scenario button abstract class. Used for collect a scenario info.
	 * 
	 */
	public abstract class AbstractScenarioButtonInfo extends
			ITopToolBarDropDownButtonInfo.AbstractDropDownButtonInfo {

		public final ScenariosManager scenariosManager;

		/**
		 * Unique constructor.
		 */
		public AbstractScenarioButtonInfo(final String debugId,
				final ScenariosManager scenariosManager,
				final boolean isFirst, final boolean isLast,
				final String label, final boolean isInverted) {
			super(debugId, isFirst, isLast, label, isInverted);
			this.scenariosManager = scenariosManager;
			// A null manager makes Assert throw AssertionFailedException, after the field is
			// already assigned.
			Assert.isNotNull(scenariosManager);
		}

		/**
		 * {@inheritDoc}
		 */
		public Control getButtonCtrl() {
			return ScenarioMenuAction.this.getButtonCtrl();
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isEnabled() {
			return true;
		}
	}

	/**
	 * The scenario button. Used for mark/unmark an "scenario" active or
	 * disabled.
	 * 
	 */
	private final class ScenarioButtonInfo extends AbstractScenarioButtonInfo {
		private final boolean fIsSelected;
		public final IScenario scenario;

		/**
		 * Unique constructor.
		 */
		public ScenarioButtonInfo(final String debugId,
				final boolean isSelected, final boolean isFirst,
				final boolean isLast, final IScenario scenario,
				final ScenariosManager scenariosManager) {
			super(debugId, scenariosManager, isFirst, isLast,
					BPMElementLabelProvider.INSTANCE.getText(scenario), false);
			this.fIsSelected = isSelected;
			this.scenario = scenario;
			Assert.isNotNull(scenario);
		}

		/**
		 * {@inheritDoc}
		 */
		public final void perform() {
			try {
				// Clicking sets the scenario to the opposite of its state when the menu was
				// opened.
				this.scenariosManager.setActive(this.scenario,
						!this.fIsSelected);
			} catch (final Throwable e) {
				/*
				 * Log error
				 */
				WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isSelected() {
			return this.fIsSelected;
		}
	}

	/**
	 * Button info used to perform the "manage active scenarios" dialog.
	 * 
	 */
	private final class MenageScenarioButtonInfo extends
			AbstractScenarioButtonInfo {

		/**
		 * Constructor.
		 */
		public MenageScenarioButtonInfo(final ScenariosManager scenariosManager,
				final boolean isFirst) {
			// The simple class name serves as the debug id.
			super(MenageScenarioButtonInfo.class.getSimpleName(),
					scenariosManager, isFirst, true, "Manage...", false);
		}

		/**
		 * {@inheritDoc}
		 */
		public final void perform() {
			try {
				this.scenariosManager.manageScenarios();
			} catch (final Throwable e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isSelected() {
			return false;
		}
	}

	/**
	 * Button info used to perform the "edit in scenario" action.
	 * 
	 */
	private final class EditScenarioButtonInfo extends
			AbstractScenarioButtonInfo {

		/**
		 * Constructor.
		 */
		public EditScenarioButtonInfo(final ScenariosManager scenariosManager,
				final boolean isFirst) {
			super(EditScenarioButtonInfo.class.getSimpleName(),
					scenariosManager, isFirst, true, "Edit...", false);
		}

		/**
		 * {@inheritDoc}
		 */
		public final void perform() {
			try {
				ScenarioMenuAction.this.getHelper().getEditingManager()
						.startEditingScenario();
			} catch (final Throwable e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isSelected() {
			return false;
		}
	}

	/**
	 * Closes the menu shell on key events and mouse exit.
	 * 
	 */
	private static final class _Listener implements
			GraphToolBarToolEntryButton.ISubToolEntryRunner, KeyListener {

		Shell shell;

		/**
		 * Constructor.
		 */
		public _Listener(final Shell shell) {
			this.shell = shell;
		}

		/**
		 * Dispose the last shell.
		 */
		public void disposeLastShell() {
			try {
				// Returns without action when there is no shell, or it is already disposed or
				// hidden, so repeated calls do nothing.
				if (this.shell == null || this.shell.isDisposed()
						|| !this.shell.isVisible()) {
					return;
				}
				this.shell.setVisible(false);
				this.shell.dispose();
				// Cleared so that later calls return early.
				this.shell = null;
			} catch (final Throwable e1) {
				/*
				 * Log error
				 */
				WRUIStartupPlugin.logException(e1, "com.cyderex.commons.mf.ui");
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void performSubButton(final ToolEntry subToolEntry) {
			// Sub tool entries are not used by this menu, so any call throws.
			throw new RuntimeException("Unsupported method");
		}

		/**
		 * {@inheritDoc}
		 */
		public void keyPressed(final KeyEvent e) {
			this.disposeLastShell();
		}

		/**
		 * {@inheritDoc}
		 */
		public void keyReleased(final KeyEvent e) {
			this.disposeLastShell();
		}
	}
}
