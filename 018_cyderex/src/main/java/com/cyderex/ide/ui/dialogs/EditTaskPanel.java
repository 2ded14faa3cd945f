/*
 * Builds a property editor for deployment tasks. The constructor creates one Card per
 * DeploymentTaskType and fills it with PropertyRow widgets, choosing each row class through
 * PROPERTY_ROW_MAP and creating it by reflection. setTask stores the task in the one shared field,
 * asks the stack helper to show the card mapped to the task's type, and calls refresh to copy the
 * task's values into that card's rows. When the user edits a row, the row writes the new value to
 * the task with setValue and calls refresh again, so every row on the card re-reads the task. With
 * no task, the stack shows the empty card at index 0.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.properties.TextChangeHelper;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.commons.startup.commons.dialogs.StackLayoutHelper;
import com.cyderex.ide.core.DeploymentTaskType;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.model.IDeploymentPlan;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConstructorUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.osgi.framework.Bundle;

public class EditTaskPanel extends Composite {

	/**
	 * Row classes are found with the property's exact runtime class (getClass()), so a subclass of
	 * a listed property type finds no row unless it has its own entry.
	 */
	private static final Map<Class<? extends DeploymentTaskType.Property>, Class<? extends PropertyRow>> PROPERTY_ROW_MAP = new HashMap<Class<? extends DeploymentTaskType.Property>, Class<? extends PropertyRow>>();

	static {
		PROPERTY_ROW_MAP.put(DeploymentTaskType.BooleanProperty.class, BooleanPropertyRow.class);
		PROPERTY_ROW_MAP.put(DeploymentTaskType.StringProperty.class, StringPropertyRow.class);
		PROPERTY_ROW_MAP.put(DeploymentTaskType.FileProperty.class, FilePropertyRow.class);
		PROPERTY_ROW_MAP.put(DeploymentTaskType.WorkspaceFileProperty.class, WorkspaceFilePropertyRow.class);
		PROPERTY_ROW_MAP.put(DeploymentTaskType.DeploymentConfigurationProperty.class,
				DeploymentConfigurationPropertyRow.class);
		PROPERTY_ROW_MAP.put(DeploymentTaskType.DeploymentPlanProperty.class, DeploymentPlanPropertyRow.class);

		// Runs once when the class loads. For each property of each task type it logs an error if
		// no row class is mapped. Assert.isNotNull throws when the lookup gives null, and a null
		// property fails on getClass(). Both are caught as Throwable, so class loading goes on and
		// only a log entry is written ("NULL" for a null property).
		for (DeploymentTaskType type : DeploymentTaskType.values()) {
			for (DeploymentTaskType.Property property : type.getProperties()) {
				try {
					Class<? extends PropertyRow> propertyRowClass = PROPERTY_ROW_MAP
							.get(property.getClass());
					Assert.isNotNull(propertyRowClass);
				} catch (Throwable exc) {
					WRUIStartupPlugin
							.logException(
									new Exception("Missing property row for the following property "
											+ (property != null ? property.getClass().getSimpleName() : "NULL")),
									"com.cyderex.ide.ui");
				}
			}
		}
	}

	private final EditDeploymentTasksHelper helper;
	private EditDeploymentTasksHelper.Task task;

	private final StackLayoutHelper stackLayoutHelper;
	/**
	 * Used as the height hint of each row's image label.
	 */
	public static final int ROW_HEIGHT = 22;

	/**
	 * Filled in the constructor, one card per task type. setTask and refresh use it to find the
	 * card for the current task's type.
	 */
	private final Map<DeploymentTaskType, Card> typeCardMap = new HashMap<DeploymentTaskType, Card>();

	/**
	 * Reads from formToolkit, so it works only after the constructor has created the toolkit. The
	 * card paint listeners call it each time they repaint.
	 */
	private final Color getPropertyForegroundColor() {
		return formToolkit.getColors().getColor(IFormColors.TITLE);
	}

	private final Color getPropertyBorderColor() {
		return formToolkit.getColors().getColor(IFormColors.BORDER);
	}

	private final FormToolkit formToolkit;

	public EditTaskPanel(Composite parent, EditDeploymentTasksHelper helper) {
		super(parent, SWT.BORDER);
		formToolkit = new FormToolkit(parent.getDisplay());
		this.helper = helper;

		// Made first and added to the list first, so it is card 0, which turnCard(0) shows when
		// there is no task.
		Card emptyCard = new Card(this);
		List<Composite> cards = new ArrayList<Composite>();
		cards.add(emptyCard);

		for (DeploymentTaskType type : DeploymentTaskType.values()) {
			Card card = new Card(this);

			for (DeploymentTaskType.Property property : type.getProperties()) {
				try {
					Class<? extends PropertyRow> propertyRowClass = PROPERTY_ROW_MAP
							.get(property.getClass());
					// The first argument is the enclosing panel because the row classes are inner
					// classes. Each row constructor registers itself with the card through
					// addPropertyRow, so the returned object is only checked, not stored. A
					// missing mapping or a failing constructor is logged, and the remaining rows
					// are still built.
					PropertyRow propertyRow = (PropertyRow) ConstructorUtils.invokeConstructor(propertyRowClass,
							new Object[] { EditTaskPanel.this, card, property });
					Assert.isNotNull(propertyRow);
				} catch (Throwable exc) {
					WRUIStartupPlugin.logException(exc,
							"Could not create the property row for the following property "
									+ (property.getClass()),
							"com.cyderex.ide.ui");
				}
			}

			typeCardMap.put(type, card);
		}

		stackLayoutHelper = new StackLayoutHelper(cards.toArray(new Composite[0]));

		stackLayoutHelper.turnCard(0);
	}

	/**
	 * Also disposes the FormToolkit created in the constructor, after the composite and its
	 * children are disposed.
	 */
	public void dispose() {
		super.dispose();
		formToolkit.dispose();
	}

	public void setTask(EditDeploymentTasksHelper.Task task) {
		this.task = task;
		// A null task, or an exception while turning the card or refreshing, falls through to the
		// empty card at index 0.
		if (task != null) {
			try {
				Card card = typeCardMap.get(task.getType());
				stackLayoutHelper.turnCard(card);
				refresh();
				return;
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}

		stackLayoutHelper.turnCard(0);
	}

	public EditDeploymentTasksHelper.Task getTask() {
		return task;
	}

	/**
	 * Uses a 5-column grid. PropertyRow adds three cells (spacer, label, image label), and each
	 * subclass fills the other two: one control spanning 2 columns, or a text field plus a "..."
	 * button. So every row fills exactly one grid line.
	 */
	private final class Card extends Composite {
		private List<PropertyRow> propertyRows = new ArrayList<PropertyRow>();

		public Card(Composite parent) {
			super(parent, SWT.NONE);
			setFont(parent.getFont());

			final GridLayout cardLayout = new GridLayout(5, false);
			cardLayout.marginWidth = 0;
			cardLayout.marginHeight = 0;
			cardLayout.horizontalSpacing = 1;
			cardLayout.verticalSpacing = 0;

			setLayout(cardLayout);
			setBackground(ColorConstants.listBackground);

			// Draws a separator under each row and one vertical line at the widest label area.
			// Example: two rows of height 24 with verticalSpacing 0 give lines at y=24 and y=48,
			// and a vertical line from 0 to 48. y starts at minus the spacing so that the first
			// row does not add a gap above itself.
			addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					GC gc = e.gc;
					gc.setForeground(getPropertyBorderColor());

					Rectangle cardBounds = getBounds();
					int y = 0 - cardLayout.verticalSpacing;
					int labelWidth = 0;
					for (PropertyRow propertyRow : propertyRows) {
						Rectangle controlBounds = propertyRow.getControlBounds();
						Rectangle labelBounds = propertyRow.getLabelBounds();

						int h = Math.max(labelBounds.height, controlBounds.height);
						y += h + cardLayout.verticalSpacing;
						gc.drawLine(0, y, cardBounds.width, y);
						labelWidth = Math.max(labelWidth, labelBounds.width);
					}
					gc.drawLine(labelWidth, 0, labelWidth, y);
				}
			});
		}

		/**
		 * Rows are added in creation order, which is the order of type.getProperties() and the
		 * order of the grid. The paint listener needs this order to place the separators under the
		 * right rows.
		 */
		void addPropertyRow(PropertyRow propertyRow) {
			propertyRows.add(propertyRow);
		}

		/**
		 * A read-only view, so callers cannot add or remove rows and get the paint loop out of
		 * step with the grid.
		 */
		public List<PropertyRow> getPropertyRows() {
			return Collections.<PropertyRow>unmodifiableList(propertyRows);
		}
	}

	private abstract class PropertyRow {

		public final DeploymentTaskType.Property property;
		public final Card card;
		private final Label imgLabel;
		private final Label label;
		private final Label spacerLabel;

		/**
		 * The row is registered on the card before its widgets exist. The widgets are then created
		 * in grid order, and subclass constructors add their controls after super returns.
		 */
		PropertyRow(final Card card, DeploymentTaskType.Property property) {
			this.card = card;

			card.addPropertyRow(this);

			this.property = property;

			spacerLabel = DialogUtils.createLabel(card, "", SWT.NONE);
			spacerLabel.setBackground(card.getBackground());
			GridData gd = new GridData(SWT.FILL, SWT.FILL, false,
					false);
			// A 1-pixel-wide cell whose height hint of 24 sets the minimum height of the row.
			gd.widthHint = 1;
			gd.heightHint = 24;
			spacerLabel.setLayoutData(gd);

			label = DialogUtils.createLabel(card, property.label, SWT.NONE);
			gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
			gd.horizontalIndent = 6;
			label.setLayoutData(gd);
			label.setForeground(getPropertyForegroundColor());
			label.setBackground(card.getBackground());
			label.setEnabled(true);

			imgLabel = DialogUtils.createLabel(card, "", SWT.NONE);
			imgLabel.setBackground(card.getBackground());
			gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
			gd.widthHint = 10;
			gd.heightHint = ROW_HEIGHT;
			imgLabel.setLayoutData(gd);
		}

		public abstract void refreshRow();

		public abstract Rectangle getControlBounds();

		/**
		 * Measures the three left-hand cells as one area for the paint listener. It adds the
		 * spacer width, the image width, the label indent and three column gaps to the label
		 * width, and takes the tallest height. Example: label 80, spacer 1, image 10, indent 6,
		 * hSpacing 1 gives 80+1+10+6+3 = 100.
		 */
		public final Rectangle getLabelBounds() {
			int hSpacing = ((GridLayout) label.getParent().getLayout()).horizontalSpacing;

			Rectangle labelBounds = label.getBounds();
			Rectangle spacerLabelBounds = spacerLabel.getBounds();
			Rectangle imgLabelBounds = imgLabel.getBounds();
			labelBounds.width += spacerLabelBounds.width;
			labelBounds.width += imgLabelBounds.width;
			labelBounds.width += ((GridData) label.getLayoutData()).horizontalIndent;
			labelBounds.width += (hSpacing * 3);
			labelBounds.height = Math.max(labelBounds.height, spacerLabelBounds.height);
			labelBounds.height = Math.max(labelBounds.height, imgLabelBounds.height);

			return labelBounds;
		}

	}

	/**
	 * Stores the value as the string "true" or "false". refreshRow checks the box only for exactly
	 * "true", so null or any other value shows unchecked.
	 */
	public class BooleanPropertyRow extends PropertyRow {

		protected final Button checkbox;

		public BooleanPropertyRow(final Card card,
				DeploymentTaskType.Property property) {
			super(card, property);

			checkbox = DialogUtils.createCheckButton(card, "");
			checkbox.setBackground(card.getBackground());
			GridData gd = new GridData(SWT.CENTER, SWT.CENTER,
					true, false, 2, 1);
			checkbox.setLayoutData(gd);
			checkbox.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					setValue(checkbox.getSelection() ? "true" : "false");
				}
			});
		}

		/**
		 * Writes the value to the current task and then refreshes all rows of the card. With no
		 * task set, the call throws, and the exception is caught and logged.
		 */
		protected void setValue(String value) {
			try {
				EditDeploymentTasksHelper.Task task = getTask();
				task.setValue(property.attrName, value);
				refresh();
			} catch (Exception exc) {
				WRUIStartupPlugin.logException(exc, "com.cyderex.ide.ui");
			}
		}

		@Override
		public void refreshRow() {
			EditDeploymentTasksHelper.Task task = getTask();
			String value = task
					.getValue(property.attrName);
			checkbox.setSelection("true".equals(value));
		}

		@Override
		public Rectangle getControlBounds() {
			return checkbox.getBounds();
		}
	}

	public class StringPropertyRow extends PropertyRow {
		protected final Text text;
		private TextChangeHelper textListener;

		public StringPropertyRow(Card card, DeploymentTaskType.Property property) {
			this(card, property, false);
		}

		/**
		 * With hasExternalEditor the text field takes one column, which leaves the fifth column
		 * for the button a subclass adds.
		 */
		protected StringPropertyRow(Card card, DeploymentTaskType.Property property, boolean hasExternalEditor) {
			super(card, property);
			text = DialogUtils.createText(card);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false,
					hasExternalEditor ? 1 : 2, 1);
			text.setLayoutData(gd);
			textListener = new TextChangeHelper() {
				public void textChanged(Control control) {
					setValue(text.getText());
				}
			};
			textListener.startListeningTo(text);
		}

		protected void setValue(String value) {
			try {
				EditDeploymentTasksHelper.Task task = getTask();
				task.setValue(property.attrName, value);
				refresh();
			} catch (Exception exc) {
				WRUIStartupPlugin.logException(exc, "com.cyderex.ide.ui");
			}
		}

		@Override
		public void refreshRow() {
			EditDeploymentTasksHelper.Task task = getTask();
			String value = task
					.getValue(property.attrName);
			// The programmatic setText is bracketed by startNonUserChange and finishNonUserChange,
			// so the helper does not report it as a user edit that would call setValue again. A
			// null value makes SWT's setText throw; refresh logs that error.
			try {
				textListener.startNonUserChange();
				text.setText(value);
			} finally {
				textListener.finishNonUserChange();
			}
		}

		@Override
		public Rectangle getControlBounds() {
			return text.getBounds();
		}
	}

	/**
	 * The "..." button lets the user pick a path. A blank result, such as the null that
	 * FileDialog.open returns on cancel, leaves the stored value unchanged.
	 */
	public class FilePropertyRow extends StringPropertyRow {
		private final Button btn;

		public FilePropertyRow(Card card,
				DeploymentTaskType.Property property) {
			super(card, property, true);

			btn = DialogUtils.createButton(card, "...");
			GridData gd = new GridData(SWT.FILL, SWT.FILL, false,
					false);
			btn.setLayoutData(gd);
			btn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					String filePath = askNexFilePath();

					if (StringUtils.isBlank(filePath)) {
						return;
					}

					setValue(filePath);
				}
			});
		}

		/**
		 * The dialog starts from the current text. Extension filters are set only when the
		 * FileProperty gives a non-empty array.
		 */
		protected String askNexFilePath() {
			FileDialog dialog = new FileDialog(EditTaskPanel.this.getShell());
			dialog.setText("Select a file."); //$NON-NLS-1$
			dialog.setFileName(text.getText());
			String[] filterExtensions = ((DeploymentTaskType.FileProperty) property).getFilterExtensions();
			if (filterExtensions != null && filterExtensions.length > 0) {
				dialog.setFilterExtensions(filterExtensions);
			}
			return dialog.open();
		}

		/**
		 * Combines the text field and the button into one area: the width is the sum of the two,
		 * the height the larger, and the position is the button's. Example: text width 200 plus
		 * button width 30 gives 230.
		 */
		@Override
		public Rectangle getControlBounds() {
			final Rectangle superBounds = super.getControlBounds();
			final Rectangle btnBounds = btn.getBounds();

			btnBounds.width += superBounds.width;
			btnBounds.height = Math.max(btnBounds.height, superBounds.height);
			return btnBounds;
		}
	}

	public class WorkspaceFilePropertyRow extends FilePropertyRow {

		public WorkspaceFilePropertyRow(Card card, DeploymentTaskType.Property property) {
			super(card, property);
		}

		@Override
		protected String askNexFilePath() {

			// Lets the user choose a file under the plan's root element, starting from the current
			// text. The chosen path is returned as the row's new value.
			WorkspaceFileSelectionDialog.DialogResult path_file = WorkspaceFileSelectionDialog.chooseFileWithInitialValue(
					helper.deploymentPlan.getRootElement(), text.getText(), null, EditTaskPanel.this.getShell(), "Select a file:", //$NON-NLS-1$
					false, false, null);

			IPath path = path_file != null ? path_file.path : null;
			IFile wsFile = path_file != null ? path_file.file : null;
			String deploymentSourceFile = ((DeploymentTaskType.WorkspaceFileProperty) property)
					.getDeploymentSourceFile();
			// The bundled template is copied only when a template is configured and the chosen
			// workspace file does not yet exist. An existing file is left untouched. Without a
			// template, the chosen path is returned as it is.
			if (path != null && wsFile != null && !StringUtils.isBlank(deploymentSourceFile)) {
				// Create the file if it doesn't exist...
				InputStream inputStream = null;
				InputStream deploymentCustomFileInStream = null;
				try {
					String currentText = ""; //$NON-NLS-1$
					final Bundle bundle = Platform.getBundle("com.cyderex.ide.ui"); //$NON-NLS-1$

					// The template is read from the bundle by its entry path, turned into bytes
					// with MFPlugin.getContents, and used as the new file's contents.
					URL url = bundle.getEntry(deploymentSourceFile);
					deploymentCustomFileInStream = url.openStream();
					currentText = IOUtils.toString(deploymentCustomFileInStream);
					inputStream = new ByteArrayInputStream(MFPlugin.getContents(currentText));
					// Creates the file only when it does not exist yet.
					if (!wsFile.exists()) {
						wsFile.create(inputStream, true, null);
					}
				} catch (final Throwable exc) {
					// On any failure the user sees an error and the error is logged. The method
					// still returns the chosen path, so the field is updated.
					MessageDialog.openError(card.getShell(), "Error", //$NON-NLS-1$
							"Unable to write the file: " + (wsFile != null ? wsFile.getFullPath() : "?")); //$NON-NLS-1$ //$NON-NLS-2$
					WRUIStartupPlugin.logException(exc, "Unable to write the file: " + (wsFile != null ? wsFile.getFullPath() : "?"), //$NON-NLS-1$ //$NON-NLS-2$
							"com.cyderex.ide.ui"); //$NON-NLS-1$
				} finally {
					// closeQuietly accepts null, which covers a stream that was never opened
					// because an earlier step failed.
					IOUtils.closeQuietly(deploymentCustomFileInStream);
					IOUtils.closeQuietly(inputStream);
				}
				return path.toString();
			}
			return path != null ? path.toString() : null;
		}

	}

	/**
	 * Shows a combo of labels while the task stores the matching ids. label2valueMap is built in a
	 * field initializer, which runs after the PropertyRow constructor and before this
	 * constructor's body. Two entries with the same label leave only the last one put. The reverse
	 * map likewise keeps one label per id.
	 */
	abstract class IdRefPropertyRow extends PropertyRow {

		private final CCombo2 control;
		private final Map<String, String> label2valueMap = Collections.unmodifiableMap(createLabel2ValueMap());
		private final Map<String, String> value2labelMap;

		public IdRefPropertyRow(Card card,
				DeploymentTaskType.Property property) {
			super(card, property);

			Map<String, String> invMap = new HashMap<String, String>();
			for (Map.Entry<String, String> entry : label2valueMap.entrySet()) {
				invMap.put(entry.getValue(), entry.getKey());
			}
			value2labelMap = Collections.unmodifiableMap(invMap);

			List<String> values = new ArrayList<String>(label2valueMap.keySet());
			// Items are sorted by label. The selection handler reads the label back from the items
			// by index.
			Collections.sort(values);
			control = CCombo2.createCCombo2(card, values.toArray(new String[0]));

			GridData gd = new GridData(SWT.FILL, SWT.FILL, true,
					false, 2, 1);
			control.setLayoutData(gd);
			control.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					try {
						EditDeploymentTasksHelper.Task task = getTask();

						int index = control.getSelectionIndex();
						String[] items = control.getItems();
						if (index >= 0 && index < items.length) {
							String newValue = items[index];
							// Turns the chosen label back into its id. A label with no entry is
							// stored as an empty string.
							newValue = StringUtils.defaultString(label2valueMap.get(newValue));
							task.setValue(property.attrName, newValue);
							refresh();
						}
					} catch (Exception exc) {
						WRUIStartupPlugin.logException(exc, "com.cyderex.ide.ui");
					}
				}
			});
		}

		protected abstract Map<String, String> createLabel2ValueMap();

		@Override
		public void refreshRow() {
			EditDeploymentTasksHelper.Task task = getTask();

			String[] items = control.getItems();
			String value = task.getValue(property.attrName);
			String item = value2labelMap.get(task.getValue(property.attrName));
			int index = ArrayUtils.indexOf(items, item);

			if (index < 0) {
				EditDeploymentTasksHelper.Attribute attribute = task.getAttributeByName(property.attrName);
				if (attribute != null && StringUtils.isBlank(value)) {
					index = ArrayUtils.indexOf(items, attribute.defaultValue);
				}
			}

			if (index >= 0) {
				control.select(index);
			} else if (!StringUtils.isBlank(value)) {
				control.setText(value);
			} else {
				control.deselectAll();
			}
		}

		@Override
		public final Rectangle getControlBounds() {
			return control.getBounds();
		}
	}

	public class DeploymentConfigurationPropertyRow extends IdRefPropertyRow {

		public DeploymentConfigurationPropertyRow(Card card, DeploymentTaskType.Property property) {
			super(card, property);
		}

		@Override
		protected Map<String, String> createLabel2ValueMap() {
			Map<String, String> map = new HashMap<String, String>();
			for (IDeploymentConfiguration conf : helper.deploymentPlan.getWebProject().getDeploymentConfigurationList()) {
				String name = WebMLElementLabelProvider.INSTANCE.getText(conf);
				String id = conf.valueOf("@id"); //$NON-NLS-1$
				map.put(name, id);
			}
			// Adds an empty label for the empty id, which sorts first and lets the user clear the
			// reference. The plan map below has no such entry.
			map.put("", ""); //$NON-NLS-1$//$NON-NLS-2$
			return map;
		}

	}

	public class DeploymentPlanPropertyRow extends IdRefPropertyRow {

		public DeploymentPlanPropertyRow(Card card, DeploymentTaskType.Property property) {
			super(card, property);
		}

		@Override
		protected Map<String, String> createLabel2ValueMap() {
			Map<String, String> map = new HashMap<String, String>();
			for (IDeploymentPlan conf : helper.deploymentPlan.getWebProject().getDeploymentPlanList()) {
				String name = WebMLElementLabelProvider.INSTANCE.getText(conf);
				String id = conf.valueOf("@id"); //$NON-NLS-1$
				map.put(name, id);
			}
			return map;
		}
	}

	/**
	 * Does nothing without a task or without a card for its type. An exception from one row is
	 * logged, and the remaining rows are still refreshed.
	 */
	public void refresh() {
		if (task == null) {
			return;
		}
		Card card = typeCardMap.get(task.getType());
		if (card == null) {
			return;
		}

		for (PropertyRow propertyRow : card.getPropertyRows()) {
			try {
				propertyRow.refreshRow();
			} catch (Exception exc) {
				WRUIStartupPlugin.logException(exc, "com.cyderex.ide.ui");
			}
		}

	}

}
