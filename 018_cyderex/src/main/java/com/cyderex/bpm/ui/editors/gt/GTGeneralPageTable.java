/*
 * Builds a form section that shows and edits the properties of one GTRoot as a six-column grid of
 * bordered cells. These cover code, execution, instance name, the next-activity flag, distribution
 * and release policy, and processing and wait times split into days, hours, minutes and seconds.
 * _FormViewer creates every widget once, and its refresh copies the root's values into them. A
 * user edit goes from a widget listener to _FormViewer.modify, which records a (new, old) value
 * pair in a ChangeElementInfo and wraps it in an undoable ChangeElementOperation run through
 * GTEditor. Each cell paints its own partial border and a blue focus frame, so focus changes
 * trigger a repaint of the whole client area.
 */
package com.cyderex.bpm.ui.editors.gt;

import com.cyderex.bpm.core.gt.GTRoot;
import com.cyderex.bpm.ui.dialogs.CompositeMessageDialog;
import com.cyderex.bpm.ui.properties.AbstractBPMPropertySection;
import com.cyderex.bpm.ui.properties.TaskPropertySection;
import com.cyderex.commons.mf.ui.editors.script.assistant.IProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.TextProposal;
import com.cyderex.commons.mf.ui.properties.TextChangeHelper;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.mf.ui.viewers.AbstractTextViewer;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Form part for general properties
 * 
 */
public class GTGeneralPageTable extends SectionPart {
	/**
	 * Supplies the current project and the GTRoot on the first refresh, and the editor whose undo
	 * context every operation is bound to.
	 */
	private GTGeneralPage editorPage;
	private _FormViewer formViewer;
	private IProject currentProject;
	private Text commentText;
	private TextChangeHelper textListener;
	/**
	 * True until the first refresh has bound the input root; later refreshes only reload widget
	 * values.
	 */
	private boolean firstRefresh = true;
	public final Composite client;
	/**
	 * Border and title colors are read once from the toolkit and used by every paint listener and
	 * label.
	 */
	private final Color borderColor;
	private final Color titleColor;

	public GTGeneralPageTable(Composite parent, FormToolkit toolkit,
			GTGeneralPage editorPage) {
		// The numeric style value is handed unchanged to SectionPart, which builds the Section
		// this part wraps.
		super(parent, toolkit, 4160);
		this.borderColor = toolkit.getColors().getBorderColor();
		this.titleColor = toolkit.getColors().getColor(IFormColors.TITLE);
		this.editorPage = editorPage;
		// The client composite must exist before the viewer, because the viewer builds its grid
		// panel inside it and createClientComposite installs it as the section's client.
		client = createClientComposite(getSection(), 1, toolkit);
		formViewer = new _FormViewer(client, toolkit);
		updateGUI();
	}

	/**
	 * Repaints the whole client area with all children, so every cell's paint listener redraws its
	 * borders and the focus frame moves to the newly focused control.
	 */
	protected void redrawAll() {
		Rectangle bounds = client.getBounds();
		client.redraw(bounds.x, bounds.y, bounds.width, bounds.height, true);
	}

	// Update the GUI and enabled state
	private final void updateGUI() {
		updateButtons();
	}

	// Update this part buttons
	private final void updateButtons() {

	}

	// Build the client section composite
	protected final Composite createClientComposite(Section section,
			int numCols, FormToolkit toolkit) {
		// Creates the composite, gives it a grid layout with numCols columns and 4-pixel margins,
		// makes it the section's client and lets the toolkit paint borders for it.
		Composite client = toolkit.createComposite(section);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 4;
		layout.marginHeight = 4;
		layout.numColumns = numCols;
		client.setLayout(layout);
		section.setClient(client);
		toolkit.paintBordersFor(client);
		return client;
	}

	/**
	 * Binding a root also refreshes every widget from it, because the viewer's setInputElement
	 * calls refresh.
	 */
	protected final void setInputElement(GTRoot root) {
		formViewer.setInputElement(root);
	}

	@Override
	public void refresh() {
		// On the first call the input is read from the editor page and bound, which already fills
		// the widgets; on later calls the existing root is reread into the widgets.
		super.refresh();
		if (firstRefresh) {
			currentProject = editorPage.getCurrentProject();
			setInputElement(editorPage.getGTRoot());
			firstRefresh = false;
		} else {
			formViewer.refresh();
		}
	}

	/**
	 * Reloading values is the same as a form refresh.
	 */
	public void adjustValues() {
		refresh();
	}

	public void adjustEnabledStates() {
		updateButtons();
	}

	// Viewer for this part
	private final class _FormViewer  {

		/**
		 * Element being edited; null until setInputElement, and while it is null refresh shows
		 * empty values and an unchecked box.
		 */
		private GTRoot root;
		
		private Text codeText;
		private CCombo2 executionCombo;
		private AbstractTextViewer defaultNameText;
		private Button nextActivityNodeButton;
		private CCombo2 distributionPolicyCombo;
		private CCombo2 leavePolicyCombo;
		private Text processingTimeDays;
		private Text processingTimeHours;
		private Text processingTimeMinutes;
		private Text processingTimeSeconds;
		private Text waitTimeDays;
		private Text waitTimeHours;
		private Text waitTimeMinutes;
		private Text waitTimeSeconds;

		public _FormViewer(Composite client, FormToolkit toolkit) {
			createViewer(client, toolkit);
		}

		// Create all viewer widgets
		private void createViewer(Composite client, FormToolkit toolkit) {
			// Every row fills six columns: a 1-wide spacer cell, a 1-wide label and a 4-wide value
			// (or four 1-wide time fields), so the cells line up as a table.
			Composite panel = toolkit.createComposite(client);
			GridLayout layout = new GridLayout(6, false);

			layout.marginWidth = 0;
			layout.marginHeight = 0;
			layout.horizontalSpacing = 0;
			layout.verticalSpacing = layout.horizontalSpacing;
			panel.setLayout(layout);
			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true,
					true);
			panel.setLayoutData(gridData);

			// The header row is a spacer (1) plus an empty cell (1) plus the "Property Value"
			// title (4), which gives 1 + 1 + 4 = 6 columns.
			createPropertyNewRowCell(panel, toolkit, 1,
					this);
			createPropertyEmptyCell(panel, toolkit, 1, this);
			createPropertyLabel(panel, toolkit, "Property Value", 4,	this, SWT.TOP | SWT.RIGHT | SWT.LEFT);

			createPropertyNewRowCell(panel, toolkit, 1,
					this);
			createPropertyLabel(panel, toolkit, "Code", 1,
					this, SWT.TOP | SWT.LEFT);
			// Top, left and right borders on the value cell and top and left on its label let
			// adjacent cells share one line between them, so together they draw a grid.
			codeText = createTextProperty(panel, toolkit, "code", 4, this, SWT.TOP | SWT.RIGHT | SWT.LEFT);

			createPropertyNewRowCell(panel, toolkit, 1,
					this);
			createPropertyLabel(panel, toolkit, "Execution", 1,
					this, SWT.TOP | SWT.LEFT);
			// An empty execution value shows the label "User" instead of a list entry; see
			// setCombo.
			executionCombo = createComboProperty(panel, toolkit,
					"execution",
					TaskPropertySection.EXECUTION_VALUES,
					TaskPropertySection.EXECUTION_LABELS, "User", 4,
					this, SWT.TOP | SWT.RIGHT | SWT.LEFT);
			
			createPropertyNewRowCell(panel, toolkit, 1,
					this);
			createPropertyLabel(panel, toolkit,
					"Instance Name", 1, this, SWT.TOP | SWT.LEFT);
			// Instance name uses a single-line script viewer with variable proposals instead of a
			// plain Text.
			defaultNameText = createInstanceNameProperty(panel, toolkit,
					"defaultName", 4,
					this, SWT.TOP | SWT.RIGHT | SWT.LEFT);
			
			createPropertyNewRowCell(panel, toolkit, 1,
					this);
			createPropertyLabel(panel, toolkit,
					"Next Activity Note", 1, this, SWT.TOP | SWT.LEFT);
			nextActivityNodeButton = createBooleanProperty(panel, toolkit,
					"nextActivityNote",
					4, this, SWT.TOP | SWT.RIGHT | SWT.LEFT);

			createPropertyNewRowCell(panel, toolkit, 1,
					this);
			createPropertyLabel(panel, toolkit,
					"Distribution Policy", 1, this, SWT.TOP | SWT.LEFT);
			distributionPolicyCombo = createComboProperty(
					panel,
					toolkit,
					"distributionPolicy",
					AbstractBPMPropertySection.DISTRIBUTION_POLICY_VALUES,
					AbstractBPMPropertySection.DISTRIBUTION_POLICY_LABELS,
					"Default", 4, this, SWT.TOP | SWT.RIGHT | SWT.LEFT);

			createPropertyNewRowCell(panel, toolkit, 1,
					this);
			// The last policy row also draws a bottom border, which closes off the upper table.
			createPropertyLabel(panel, toolkit,
					"Release Policy", 1, this, SWT.TOP | SWT.LEFT | SWT.BOTTOM);
			leavePolicyCombo = createComboProperty(panel, toolkit,
					"leavePolicy",
					AbstractBPMPropertySection.LEAVE_POLICY_VALUES,
					AbstractBPMPropertySection.LEAVE_POLICY_LABELS, "Default",
					4, this, SWT.TOP | SWT.RIGHT | SWT.LEFT | SWT.BOTTOM);

			// A 6-column blank label with no borders separates the property table from the time
			// table.
			createPropertyEmptyCell(panel, toolkit, 6, this);

			createPropertyNewRowCell(panel, toolkit, 1,
					this);
			// Time header row: spacer (1), blank cell (1) and four unit titles (4 × 1), which also
			// gives 6 columns.
			createPropertyEmptyCell(panel, toolkit, 1, this);
			createPropertyLabel(panel, toolkit, "Days", 1,
					this, SWT.TOP | SWT.LEFT);
			createPropertyLabel(panel, toolkit, "Hours", 1,
					this, SWT.TOP | SWT.LEFT);
			createPropertyLabel(panel, toolkit, "Minutes",
					1, this, SWT.TOP | SWT.LEFT);
			createPropertyLabel(panel, toolkit, "Seconds",
					1, this, SWT.TOP | SWT.RIGHT | SWT.LEFT);

			createPropertyNewRowCell(panel, toolkit, 1,
					this);
			createPropertyLabel(panel, toolkit, "Processing Time", 1, this,
					SWT.TOP | SWT.LEFT);
			processingTimeDays = createTextProperty(panel, toolkit,
					"processingTimeDays", 1, this, SWT.TOP | SWT.LEFT);
			processingTimeHours = createTextProperty(panel, toolkit,
					"processingTimeHours", 1, this, SWT.TOP | SWT.LEFT);
			processingTimeMinutes = createTextProperty(panel, toolkit,
					"processingTimeMinutes", 1, this, SWT.TOP | SWT.LEFT);

			// Only the seconds column draws a right border, closing the row on the right.
			processingTimeSeconds= createTextProperty(panel, toolkit,
					"processingTimeSeconds", 1, this, SWT.TOP | SWT.RIGHT | SWT.LEFT);
			
			createPropertyNewRowCell(panel, toolkit, 1,
					this);
			createPropertyLabel(panel, toolkit, "Wait Time", 1,
					this, SWT.TOP | SWT.LEFT | SWT.BOTTOM);
			// The wait-time row is the last row, so all its cells add a bottom border.
			waitTimeDays = createTextProperty(panel, toolkit, "waitTimeDays", 1, this, SWT.TOP | SWT.LEFT | SWT.BOTTOM);
			waitTimeHours = createTextProperty(panel, toolkit, "waitTimeHours", 1, this, SWT.TOP | SWT.LEFT | SWT.BOTTOM);
			waitTimeMinutes = createTextProperty(panel, toolkit, "waitTimeMinutes", 1, this, SWT.TOP | SWT.LEFT | SWT.BOTTOM);
			waitTimeSeconds = createTextProperty(panel, toolkit, "waitTimeSeconds", 1, this, SWT.TOP | SWT.RIGHT | SWT.LEFT | SWT.BOTTOM);
		}

		// Update all widgets with elements' properties
		public void refresh() {
			// Every setter may call setFocus on its widget, so the control that had focus before
			// the reload is remembered and forced back at the end.
			Control focusControl = client.getDisplay().getFocusControl();
			setText(codeText,
					root != null ? root.getCode(): null);
			setCombo(executionCombo, root != null ? root.getExecution() : null);
			setText(defaultNameText,
					root != null ? root.getDefaultName() : null);
			// The flag is boxed so that, when there is no root, null reaches setButton and becomes
			// an unchecked box.
			setButton(nextActivityNodeButton, root != null ? Boolean.valueOf(root.isNextActivityNote()) : null);
			setCombo(distributionPolicyCombo, root != null ? root.getDistributionPolicy() : null);
			setCombo(leavePolicyCombo, root != null ? root.getLeavePolicy() : null);
			setText(processingTimeDays, root != null ? root.getProcessingTimeDays() : null);
			setText(processingTimeHours, root != null ? root.getProcessingTimeHours() : null);
			setText(processingTimeMinutes, root != null ? root.getProcessingTimeMinutes() : null);
			setText(processingTimeSeconds, root != null ? root.getProcessingTimeSeconds() : null);
			setText(waitTimeDays, root != null ? root.getWaitTimeDays() : null);
			setText(waitTimeHours, root != null ? root.getWaitTimeHours() : null);
			setText(waitTimeMinutes, root != null ? root.getWaitTimeMinutes() : null);
			setText(waitTimeSeconds, root != null ? root.getWaitTimeSeconds() : null);
			if (focusControl != null) {
				focusControl.forceFocus();
			}
		}

		// Set input element
		public void setInputElement(GTRoot root) {
			// The root must be set before refresh, which reads every value from it.
			this.root = root;
			refresh();
		}

		// Modify a property
		public final void modify(String property, String value) {
			// Any Throwable from building or executing the change is logged through
			// WRUIStartupPlugin and not rethrown, so a failing edit does not propagate out of the
			// SWT listener that called modify.
			try {
				doModify(root, property, value);
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e,
						"com.cyderex.bpm.ui");
			}
		}
		
		// Do modifications to element
		private boolean doModify(GTRoot root, String property,
				String newValue) {
			// For example, if property "code" changes from "A1" to "B2", the info holds the pair
			// (B2, A1) and the operation is labelled "Change code B2"; if the value is unchanged,
			// getOperation returns null and executeOperation returns false without running
			// anything.
			_OperationFactory.ChangeElementInfo info = new _OperationFactory.ChangeElementInfo(
					root);
			info.setChange(property, newValue);
			_OperationFactory._AbstractOperation op = _OperationFactory.getOperation(
					"Change " + property + " " + newValue, info,
					getUndoContext());
			return executeOperation(op);
		}

	}

	// Factory operation for this form part
	final static class _OperationFactory {

		// Create and return the operation
		public final static _AbstractOperation getOperation(String operationLabel,
				Object data, IUndoContext undoContext) {
			// Returns null when there is no label, when data is not a ChangeElementInfo, or when
			// the info holds no change; callers treat null as "nothing to do".
			if (operationLabel == null) {
				return null;
			}
			if (data instanceof ChangeElementInfo) {
				ChangeElementInfo info = (ChangeElementInfo) data;
				if (info.isEmpty()) {
					return null;
				}
				return new ChangeElementOperation(operationLabel, info,
						undoContext);
			}
			return null;
		}

		// Real workbench operation
		abstract static class _AbstractOperation extends AbstractOperation {

			/**
			 * Funnels execute and redo into doRedo and undo into doUndo; the progress monitor and
			 * adaptable arguments are ignored.
			 */
			public _AbstractOperation(String label) {
				super(label);
			}

			// Execute this operation
			public final IStatus execute(IProgressMonitor monitor,
					IAdaptable adaptableInfo) throws ExecutionException {
				// First execution and a later redo run the same code, so both apply the new
				// values.
				return redo(monitor, adaptableInfo);
			}
			
			// Redo this operation
			public final IStatus redo(IProgressMonitor monitor,
					IAdaptable info) throws ExecutionException {
				return doRedo();
			}

			// Do real redo operation
			protected abstract IStatus doRedo() throws ExecutionException;

			// Undo this operation
			public final IStatus undo(IProgressMonitor monitor,
					IAdaptable info) throws ExecutionException {
				return doUndo();
			}

			// Do real undo operation
			protected abstract IStatus doUndo() throws ExecutionException;
		}

		// Change element info
		final static class ChangeElementInfo { 

			/**
			 * Element to change; the value and comment pairs are relative to its state when the
			 * change was recorded.
			 */
			public final GTRoot element;
			public String property;
			/**
			 * Pair of (new value, old value) for property, or null if the property does not
			 * change.
			 */
			public Pair<String, String> changingInfo;
			/**
			 * Pair of (new comment, old comment), or null if the comment does not change.
			 */
			public Pair<String, String> commentInfo;

			private ChangeElementInfo(GTRoot element) {
				this.element = element;
			}
			
			// Create a (new, old) value pair, or null if nothing changes
			private Pair<String, String> createChange(String newValue,
					String oldValue) {
				// Null counts as the empty string, so changing null to "" or "" to null is no
				// change and returns null.
				oldValue = StringUtils.defaultString(oldValue);
				newValue = StringUtils.defaultString(newValue);
				if (oldValue.equals(newValue)) {
					return null;
				}
				return new Pair<String, String>(newValue, oldValue);
			}

			// Add property change
			public void setChange(String property, String newValue) {
				this.property = property;
				// The old value is read from the element now, which is what undo later restores.
				changingInfo = createChange(newValue,
						element.getValue(property));
			}

			// Add comment change
			public void setCommentChange(String newValue) {
				commentInfo = createChange(newValue,
						element.getComment());
			}

			// True if this operation modifies nothing
			public boolean isEmpty() {
				// Empty only when neither the property nor the comment changes; getOperation then
				// creates no operation.
				if (changingInfo == null && commentInfo == null) {
					return true;
				}
				return false;
			}
		}

		// Change element operation
		final static class ChangeElementOperation extends _AbstractOperation {

			public final ChangeElementInfo info;

			// Operation constructor
			public ChangeElementOperation(String operationLabel,
					ChangeElementInfo info, IUndoContext undoContext) {
				super(operationLabel);
				// Binding to the editor's undo context is what places this operation in that
				// editor's undo history.
				addContext(undoContext);
				this.info = info;
			}

			// Do real redo operation
			@Override
			public IStatus doRedo() throws ExecutionException {
				// Applies the new side (first) of each recorded pair; any failure from the element
				// becomes an ExecutionException carrying the original cause.
				try {
					Pair<String, String> c = null;
					c = info.changingInfo;
					if (c != null) {
						info.element.setValue(info.property, c.first);
					}
					c = info.commentInfo;
					if (c != null) {
						info.element.setComment(c.first);
					}
				} catch (Throwable e) {
					throw new ExecutionException(e.getLocalizedMessage(), e);
				}
				return Status.OK_STATUS;
			}

			// Do real undo operation
			@Override
			public IStatus doUndo() throws ExecutionException {
				// Restores the old side (second) of each pair that redo applied; pairs that are
				// null were never changed and are skipped.
				try {
					Pair<String, String> c = null;
					c = info.changingInfo;
					if (c != null) {
						info.element.setValue(info.property, c.second);
					}
					c = info.commentInfo;
					if (c != null) {
						info.element.setComment(c.second);
					}
				} catch (Throwable e) {
					throw new ExecutionException(e.getLocalizedMessage(), e);
				}
				return Status.OK_STATUS;
			}
		}
	}
	
	// Execute a workbench operation
	private final static boolean executeOperation(IUndoableOperation op) {
		// A null operation means there was nothing to change, and false is returned without
		// calling the editor.
		if (op == null) {
			return false;
		}
		return GTEditor.executeOperation(op);
	}

	// Get undo context
	private final IUndoContext getUndoContext() {
		// The editor page's editor is cast to GTEditor, which supplies the undo context through
		// getAdapter.
		return getUndoContext((GTEditor) editorPage.getEditor());
	}

	// Get the undo context from editor
	private final static IUndoContext getUndoContext(GTEditor editor) {
		IUndoContext undoContext = (IUndoContext) editor
				.getAdapter(IUndoContext.class);
		// Eclipse's Assert throws an AssertionFailedException when the editor gives no undo
		// context, so operations are never created without one.
		Assert.isNotNull(undoContext, "Missing "
				+ IUndoContext.class.getSimpleName());
		return undoContext;
	}

	// Text listener
	private final static class TextListener extends MouseAdapter implements
			FocusListener {
		/**
		 * Either a Text or an AbstractTextViewer; the other methods branch on its type.
		 */
		private Object text;
		/**
		 * Set by the first mouse-up after focus arrives and cleared on focus loss, so only that
		 * first click selects the whole text and later clicks place the caret normally.
		 */
		private boolean editing = false;

		public TextListener(Object text) {
			this.text = text;
		}

		public void mouseUp(MouseEvent e) {
			if (editing) {
				return;
			}
			// The flag is set before the selection check, so a click that keeps an existing user
			// selection also ends select-on-click until the next focus loss.
			editing = true;
			if (text instanceof Text) {
				if (((Text) text).getSelectionCount() > 0) {
					return;
				}
				((Text) text).selectAll();
			} else if (text instanceof AbstractTextViewer) {
				if (((AbstractTextViewer) text).getStyledText()
						.getSelectionCount() > 0) {
					return;
				}
				((AbstractTextViewer) text).getStyledText().selectAll();
			}
		}

		public void focusGained(FocusEvent e) {
		}

		public void focusLost(FocusEvent e) {
			editing = false;
		}
	}

	// Set the text to a text field
	private final static void setText(Object text, String textValue) {
		try {
			// The text argument may be a Text or an AbstractTextViewer; a null argument or a
			// missing or disposed control makes the call a no-op.
			if (text == null) {
				return;
			}
			Control control = text instanceof Text ? (Text) text
					: ((AbstractTextViewer) text).getStyledText();
			if (control == null || control.isDisposed()) {
				return;
			}

			// Null is shown as empty text, and an unchanged value returns early, so an unchanged
			// field neither takes focus nor loses its caret.
			textValue = StringUtils.defaultString(textValue);
			String oldValue = text instanceof Text ? ((Text) text).getText()
					: ((AbstractTextViewer) text).getScript();
			if (oldValue.equals(textValue)) {
				return;
			}
			// The helper stored by adjustText is looked up under the same key, and the update is
			// wrapped in startNonUserChange and finishNonUserChange so the helper marks the change
			// as not made by the user.
			TextChangeHelper textListener = (TextChangeHelper) control
					.getData(TextChangeHelper.class.toString());
			if (textListener != null) {
				textListener.startNonUserChange();
			}
			try {
				if (text instanceof Text) {
					((Text) text).setText(textValue);
					((Text) text).setFocus();
					((Text) text).selectAll();
				} else {
					((AbstractTextViewer) text).setScript(textValue);
					((AbstractTextViewer) text).getStyledText().setFocus();
				}
			} finally {
				// Finishing in finally keeps the helper's non-user mode from staying on when
				// setting the text throws.
				if (textListener != null) {
					textListener.finishNonUserChange();
				}
			}
		} catch (Throwable e) {
			// Failures are logged and not rethrown, so one bad field does not stop refresh from
			// filling the rest.
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
	}

	// Create a combo property
	private final CCombo2 createComboProperty(Composite panel,
			FormToolkit toolkit, final String property, final String[] values,
			final String[] labels, String emptyInheritedLabel,
			int horizontalSpan, final _FormViewer viewer, final int borderStyle) {
		
		// Each combo sits in a composite with a 1-pixel margin, which leaves room for the border
		// and focus frame painted around it.
		Composite temp = toolkit.createComposite(panel, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 1;
		layout.marginHeight = 1;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		temp.setLayout(layout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.horizontalSpan = horizontalSpan;
		temp.setLayoutData(gridData);

		final CCombo2 combo = CCombo2.createFormCCombo2(temp, SWT.READ_ONLY,
				toolkit);
		combo.setEditable(false);
		// values and labels are parallel arrays: the selected index picks the shown label and the
		// stored value; oldValue holds the value last shown by setCombo.
		combo.setData("values", values);
		combo.setData("labels", labels);
		combo.setData("emptyInheritedLabel", emptyInheritedLabel);
		combo.setData("oldValue", "");
		combo.setItems(labels);
		combo.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent event) {
				int index = combo.getSelectionIndex();
				// An index outside values (nothing selected, or more labels than values) is
				// ignored.
				if (index < 0 || index >= values.length) {
					return;
				}
				String oldValue = StringUtils.defaultString((String) combo
						.getData("oldValue"));
				String newValue = values[index];
				// Choosing the entry that already matches the model's value starts no operation;
				// for example, with oldValue "A" and the user choosing value "A" again, modify is
				// not called.
				if (oldValue.equals(newValue)) {
					return;
				}
				viewer.modify(property, newValue);
			}
		});
		combo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		temp.addPaintListener(new PaintListener() {

			public void paintControl(PaintEvent e) {
				paintBorder(e, borderStyle, combo);
			}
		});
		// redraw on focus gain / loss to update the focus border
		combo.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				redrawAll();
			}

			public void focusLost(FocusEvent e) {
				redrawAll();
			}
		});
		return combo;
	}

	// Set a combo with value
	private final static void setCombo(CCombo2 combo, String value) {
		// A null value is treated as empty, and an empty value shows the fallback label given at
		// creation, such as "Default".
		value = StringUtils.defaultString(value);
		String[] values = (String[]) combo.getData("values");
		String emptyInheritedLabel = (String) combo
				.getData("emptyInheritedLabel");

		if (!value.equals("")) {
			int index = ArrayUtils.indexOf(values, value);
			// A value found in values shows its label at the same index; a value not in the list
			// is shown as raw text.
			if (index != -1) {
				combo.setText(combo.getItem(index));
				combo.setTextForeground(combo.getForeground());
			} else {
				combo.setText(value);
			}
		} else {
			combo.setText(emptyInheritedLabel);
		}
		// Stores what the model holds, which the selection listener compares against to skip
		// choices that change nothing.
		combo.setData("oldValue", value);
		combo.setFocus();
		combo.setTextForeground(combo.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
	}

	// Create a boolean property
	private final Button createBooleanProperty(Composite panel, FormToolkit toolkit,
			String property, int horizontalSpan, _FormViewer viewer, final int borderStyle) {
		// The checkbox cell has no margin and centres the box within its span.
		Composite temp = toolkit.createComposite(panel, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		temp.setLayout(layout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.horizontalSpan = horizontalSpan;
		temp.setLayoutData(gridData);
		
		final Button checkbox = toolkit.createButton(temp, "", SWT.CHECK);

		final String p = property;
		SelectionListener checkboxListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// The flag is written back as the string "true" or "false", the same string form
				// the other widgets pass to modify.
				viewer.modify(p, checkbox.getSelection() ? "true" : "false");
			}
		};
		checkbox.addSelectionListener(checkboxListener);
		checkbox.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));

		temp.addPaintListener(new PaintListener() {

			public void paintControl(PaintEvent e) {
				paintBorder(e, borderStyle, checkbox);
			}
		});
		// redraw on focus gain / loss to change focus color
		checkbox.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				redrawAll();
			}

			public void focusLost(FocusEvent e) {
				redrawAll();
			}
		});
		return checkbox;
	}

	// Set button value
	private final static void setButton(Button checkbox, Boolean value) {
		try {
			// Null counts as false, and an unchanged selection returns early without taking focus.
			if (value == null) {
				value = Boolean.FALSE;
			}
			if (checkbox.getSelection() == value.booleanValue()) {
				return;
			}
			// Changing the selection in code is expected not to fire the selection listener in
			// SWT, so loading values does not create an operation.
			checkbox.setSelection(value);
			checkbox.setFocus();
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
	}
	
	// Create a text property
	private final Text createTextProperty(Composite panel, FormToolkit toolkit,
			String property, int horizontalSpan, _FormViewer viewer, int borderStyle) {
		// The plain text field fills a margin-1 cell; adjustText wires model updates and focus
		// behaviour and returns the same Text.
		Composite temp = createParentText(panel, toolkit, horizontalSpan,
				borderStyle);
		final Text text = (Text) adjustText(toolkit.createText(temp,
				"", SWT.NULL), toolkit, property, viewer);
		temp.addPaintListener(new PaintListener() {

			public void paintControl(PaintEvent e) {
				paintBorder(e, borderStyle, text);
			}
		});		
		return text;
	}

	// Create instance name property
	private final AbstractTextViewer createInstanceNameProperty(Composite panel, FormToolkit toolkit,
			final String property, int horizontalSpan, _FormViewer viewer, final int borderStyle) {
		Composite temp = createParentText(panel, toolkit, horizontalSpan,
				borderStyle);
		// The instance name is edited in a single-line SourceViewer that offers variable names as
		// proposals.
		final AbstractTextViewer scriptViewer = new AbstractTextViewer(true) {

			@Override
			protected TextViewer createTextViewer(Composite parent) {
				return new SourceViewer(parent, null, SWT.SINGLE);
			}

			@Override
			protected IProposalProvider getProposalProvider() {
				return new IProposalProvider() {
					
					public void addTextProposal(TextProposal proposal) {
						
					}

					// Each request builds a new list from
					// CompositeMessageDialog.getVariables(true, null), sorted in TextProposal's
					// natural order; adding or sorting proposals from outside has no effect.
					public List<TextProposal> getTextProposals() {
						List<TextProposal> vars = new ArrayList<TextProposal>();
						vars.addAll(CompositeMessageDialog.getVariables(true, null));
						Collections.sort(vars);
						return vars;
					}
					
					public void sortProposals() {
						
					}
				};
			}
		};
		// The viewer's control is created with an SWT border inside the painted cell and fills it.
		Composite scriptComp = scriptViewer.createControl(temp, SWT.BORDER);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		scriptComp.setLayoutData(gridData);
		
		adjustText(scriptViewer, toolkit, property, viewer);
		

		// The focus frame and repaint follow the StyledText, since that is the control that
		// actually receives focus.
		Control control = scriptViewer.getStyledText();
		control.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				redrawAll();
			}

			public void focusLost(FocusEvent e) {
				redrawAll();
			}
		});

		temp.addPaintListener(new PaintListener() {

			public void paintControl(PaintEvent e) {
				paintBorder(e, borderStyle, control);
			}
		});
		
		return scriptViewer;
	}


	// Create parent composite for a text field
	private final Composite createParentText(Composite panel,
			FormToolkit toolkit, int horizontalSpan,
			final int borderStyle) {
		Composite temp;
		// The composite has a 1-pixel margin so the text widget leaves room for the painted border
		// and 2-pixel focus frame; it grows horizontally and spans horizontalSpan grid columns.
		temp = toolkit.createComposite(panel, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 1;
		layout.marginHeight = 1;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		temp.setLayout(layout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.horizontalSpan = horizontalSpan;
		temp.setLayoutData(gridData);
		return temp;
	}

	// Adjust the text field
	private final Object adjustText(Object text, FormToolkit toolkit,
			final String property, final _FormViewer viewer) {
		// Listeners go on the real control: the Text itself, or the StyledText inside the viewer.
		Control control = text instanceof Text ? (Text) text
				: ((AbstractTextViewer) text).getStyledText();
		TextChangeHelper textListener = new TextChangeHelper() {

			public void textChanged(Control control) {
				// Each text change reported by the helper sends the full current text (or script)
				// to modify under this widget's property name.
				viewer.modify(property,
						text instanceof Text ? ((Text) text).getText()
								: ((AbstractTextViewer) text).getScript());
			}
		};
		// Stored under the helper's class-name key so setText can find it later and mark
		// programmatic updates as non-user changes.
		control.setData(TextChangeHelper.class.toString(), textListener);
		textListener.startListeningForEnter(control);
		textListener.startListeningTo(control);
		// A single TextListener serves as both the mouse and focus listener, so focus loss resets
		// its click-to-select state.
		TextListener listener = new TextListener(text);
		control.addMouseListener(listener);
		control.addFocusListener(listener);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		control.setLayoutData(gridData);

		// select text on focus gain, clear the selection on loss, and redraw
		control.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// Gaining focus selects the entire contents; losing it clears a StyledText
				// selection, and the repaint keeps the focus frame current.
				if (text instanceof Text) {
					((Text) text).selectAll();
				} else {
					((StyledText) control).selectAll();
				}
				redrawAll();
			}

			public void focusLost(FocusEvent e) {
				if (control instanceof StyledText) {
					((StyledText) control).setSelection(0, 0);
				}
				redrawAll();
			}
		});
		return text;
	}

	// Create a property empty cell
	private final Label createPropertyEmptyCell(Composite panel,
			FormToolkit toolkit, int horizontalSpan, _FormViewer viewer) {
		// An empty cell is a blank label with border style SWT.NULL, so paintBorder draws no lines
		// for it.
		return createPropertyLabel(panel, toolkit, "", horizontalSpan, viewer,
				SWT.NULL);
	}
	
	// Create a property name cell
	private final Label createPropertyLabel(Composite panel, FormToolkit toolkit,
			String text, int horizontalSpan, _FormViewer viewer, final int borderStyle) {

		Composite temp;
		temp = toolkit.createComposite(panel, SWT.NULL);
		temp.addPaintListener(new PaintListener() {
		
			public void paintControl(PaintEvent e) {
				// Label cells pass no control, so they get border lines but never the focus frame.
				paintBorder(e, borderStyle, null);
			}
		});
		GridLayout layout = new GridLayout();
		// A 4-pixel left and 24-pixel right inset keep the label text off the cell borders; the
		// cell takes only the label's width.
		layout.marginLeft = 4;
		layout.marginRight = 24;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		temp.setLayout(layout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		gridData.horizontalSpan = horizontalSpan;
		temp.setLayoutData(gridData);

		Label label = toolkit.createLabel(temp, text, SWT.NULL);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));

		label.setForeground(titleColor);

		return label;
	}

	// Create a new row property cell
	private final Composite createPropertyNewRowCell(Composite panel, FormToolkit toolkit,
			int horizontalSpan, _FormViewer viewer) {
		Composite temp;
		temp = toolkit.createComposite(panel, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		temp.setLayout(layout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		// A narrow 5 × 25 pixel spacer opens every row, so each row is at least 25 pixels high.
		gridData.widthHint = 5;
		gridData.heightHint = 25;
		temp.setLayoutData(gridData);
		return temp;
	}

	// Paint the border
	private final void paintBorder(PaintEvent e, int borderStyle, Control control) {
		e.gc.setForeground(borderColor);
		int x = e.x;
		int y = e.y;
		// One is subtracted so lines fall on the last pixel inside the area; for a 100 × 25 area
		// the right edge is at x + 99 and the bottom at y + 24.
		int width = e.width - 1;
		int height = e.height - 1;
		// Only the sides named in borderStyle are drawn, which lets neighbouring cells share
		// borders without doubling them.
		if ((borderStyle & SWT.TOP) != 0) {
			e.gc.drawLine(x, y, x + width, y);
		}
		if ((borderStyle & SWT.LEFT) != 0) {
			e.gc.drawLine(x, y, x, y + height);
		}
		if ((borderStyle & SWT.BOTTOM) != 0) {
			e.gc.drawLine(x, y + height, x + width, y + height);
		}
		if ((borderStyle & SWT.RIGHT) != 0) {
			e.gc.drawLine(x + width, y, x + width, y + height);
		}
		// The focused control's cell also gets a 2-pixel blue rectangle inset by one pixel;
		// redrawAll calls from the focus listeners make it appear and disappear.
		if (control != null && control.isFocusControl() ) {
			e.gc.setForeground(ColorConstants.blue);
			e.gc.setLineWidth(2);
			e.gc.drawRectangle(x + 1, y + 1, width - 1, height - 1);
		}
	}
}
