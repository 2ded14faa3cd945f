/*
 * Shows a modal dialog that collects the settings for generating a model's documentation and
 * returns them as a DefaultGenerationSettings object. The constructor asks the factory for empty
 * settings and fills them from stored dialog values keyed by modelId. createDialogArea then builds
 * each widget group from those settings. Every widget listener writes its value back into
 * currentGenerationSettings and calls valueChanged, which enables or disables dependent controls
 * and sets the dialog status from the settings' error message. On OK, computeResult publishes the
 * settings and stores them for the next opening. AvailableViews and ViewInfo supply the checkable
 * view list, whose unchecked entries become XPaths to skip.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.GenerationSettings.CustomBooleanPref;
import com.cyderex.commons.mf.modeldoc.GenerationSettings.CustomBooleanValue;
import com.cyderex.commons.mf.modeldoc.GenerationSettings.SectionFilter;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory.Kind;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin.ImageFormat;
import com.cyderex.commons.mf.ui.dialogs.ModelDocDialogSettingsHelper.ViewsToSkipSettingsInfo;
import com.cyderex.commons.mf.ui.modeldoc.DefaultGenerationSettings;
import com.cyderex.commons.mf.ui.modeldoc.IGenerationSettingsFactory;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Extends SelectionStatusDialog, so the status passed to updateStatus also decides whether OK can
 * be pressed, and computeResult runs only when OK is pressed.
 */
public final class ModelDocDialog extends SelectionStatusDialog {

	/**
	 * Status with an empty message, passed to updateStatus whenever the settings report no error,
	 * so the OK button stays enabled.
	 */
	private final Status OK_STATUS = new Status(IStatus.OK, "com.cyderex.commons.mf.ui", IStatus.OK, "", null); //$NON-NLS-1$

	/**
	 * Result seen by callers; it stays null unless computeResult runs, so getGenerationSettings
	 * returns null after Cancel.
	 */
	private DefaultGenerationSettings generationSettings;
	/**
	 * Working settings that every widget listener edits in place; created in the constructor, so
	 * it exists before any widget reads it.
	 */
	private DefaultGenerationSettings currentGenerationSettings;

	/**
	 * Fixed to PNG then JPEG; the combo items are built in this order, so a combo index maps
	 * straight to an entry here.
	 */
	private final ImageFormat[] availableDiagramFormat;
	/**
	 * In bulk mode the two HTML kinds get no radio button and the generation options group is not
	 * built.
	 */
	private final boolean bulk;

	// Generation option
	private final Map<Kind, Button> genKind2btnMap = new HashMap<>();

	// Target path
	private Text targetFolderText;
	/**
	 * Stays null in bulk mode, because its group is not created then; valueChanged and
	 * updateGenWidgets check for that.
	 */
	private Button deleteXMLFolderBtn;

	private Button openGeneratedFileBtn;

	// Model doc summary

	private final Map<Button, SectionFilter> summaryFilterBtn2FilterMap = new HashMap<>();

	// Model doc details
	private final Map<Button, SectionFilter> detailsFilterBtn2FilterMap = new HashMap<>();
	/**
	 * Kept so valueChanged can enable or disable the whole details filter group depending on the
	 * output kind.
	 */
	private Composite detailsGroup;

	// Model doc properties
	private Text modelDocAuthorText;
	private Text modelDocTitleText;
	private Text modelDocCompanyText;
	private Text modelDocLogoText;

	/**
	 * This label, the text field and the combo with its label are created only when
	 * canModifyDiagramFormat is true, so all four are either null or set together.
	 */
	private Label maxDiagramWidthLabel;
	private Text maxDiagramWidthText;

	private Label diagramFormatComboBoxLabel;
	private CCombo diagramFormatComboBox;

	private final String projectName;

	// Contents preferences (inclusion/exclusion about some model elements)
	private final List<CustomBooleanPref> customBooleanPrefList;
	/**
	 * Filled in createContentDetails with one checkbox per custom preference; used by the Check
	 * All and Uncheck All buttons and by updateContentWidgets.
	 */
	private final Map<CustomBooleanPref, Button> customCheckboxMap = new HashMap<>();
	private final String currentUser;
	private final boolean canModifyDiagramFormat;
	private final IGenerationSettingsFactory generationSettingsFactory;

	/**
	 * Vertical indent in pixels placed above each group to space the sections apart.
	 */
	public final static int VERTICAL_SPACE = 12;

	/**
	 * Read in createDialogArea, so setHelpId must be called before the dialog is opened.
	 */
	private String helpId;

	private final String modelId;

	/**
	 * Stays null when there are no views; every use of it is guarded by that fact.
	 */
	private CheckboxTableViewer viewsViewer;
	/**
	 * Never null: the constructor falls back to AvailableViews.EMPTY.
	 */
	private final AvailableViews<? extends IMFRootElement> fAvailableViews;

	/**
	 * Order matters here: availableDiagramFormat must be assigned before initCurrentInfo runs,
	 * because initCurrentInfo reads its first entry as the default diagram format.
	 */
	public ModelDocDialog(Shell parent, String currentUser, String projectName, boolean canModifyDiagramFormat,
			IGenerationSettingsFactory generationSettingsFactory, AvailableViews<? extends IMFRootElement> availableViews, boolean bulk, String modelId) {
		super(parent);
		this.modelId = modelId;
		// Checked only when Java assertions are enabled; modelId is the key for most stored
		// settings.
		assert !StringUtils.isBlank(modelId);
		this.bulk = bulk;
		this.canModifyDiagramFormat = canModifyDiagramFormat;
		this.generationSettingsFactory = generationSettingsFactory;
		// Modal with title and close button only; leaving out SWT.RESIZE and SWT.MAX gives a
		// fixed-size shell.
		setShellStyle(SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE | getDefaultOrientation());
		this.currentUser = currentUser;
		fAvailableViews = availableViews != null ? availableViews : AvailableViews.EMPTY;
		this.projectName = projectName;
		// A null list from the factory becomes an empty one, so later loops over the preferences
		// never need a null check.
		List<CustomBooleanPref> prefs = getCustomBooleanPrefList();
		if (prefs == null) {
			prefs = new ArrayList<>();
		}
		customBooleanPrefList = Collections.unmodifiableList(prefs);
		setTitle("Generate Documentation"); //$NON-NLS-1$
		availableDiagramFormat = new ImageFormat[] { ImageFormat.PNG, ImageFormat.JPEG };
		// Builds the working settings from the factory, which receives the bulk flag, and loads
		// the stored values into them before any widget exists.
		initCurrentInfo(createEmptySettings());
	}

	/**
	 * The help button is offered only when the id is non-blank.
	 */
	public void setHelpId(String helpId) {
		this.helpId = helpId;
		setHelpAvailable(StringUtils.isNotBlank(helpId));
	}
	
	/**
	 * Returning null tells JFace not to save or restore this dialog's size and position.
	 */
	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		return null;
	}

	/**
	 * Copies stored values into the new settings, each read with an explicit default: 1200 for the
	 * max width, the current user for the author, PNG for the format, SHOW_ALL for both filters,
	 * delete-temp true and open-file false. The title always comes from the project name and is
	 * never read from storage.
	 */
	private void initCurrentInfo(DefaultGenerationSettings newGenSettings) {
		currentGenerationSettings = newGenSettings;
		// The stored mode is matched against each Kind id; if nothing matches, the kind set by
		// createEmptySettings is kept.
		String mode = ModelDocDialogSettingsHelper.getMode(Kind.MULTI_HTML.id, modelId);
		for (Kind k : Kind.values()) {
			if (mode.equals(k.id)) {
				newGenSettings.setKind(k);
				break;
			}
		}
		newGenSettings.setMaxDiagramWidth(ModelDocDialogSettingsHelper.getMaxDiagramWidth(1200, modelId));
		newGenSettings.setAuthor(ModelDocDialogSettingsHelper.getAuthor(currentUser, null));
		newGenSettings.setTitle(StringUtils.defaultString(projectName));
		// Author, company and logo are read with null in place of modelId, so they are shared
		// across models, unlike the per-model values around them.
		newGenSettings.setCompanyName(ModelDocDialogSettingsHelper.getCompany(null, null));
		newGenSettings.setLogoFilePath(ModelDocDialogSettingsHelper.getLogo(null, null));
		newGenSettings.setTargetPath(ModelDocDialogSettingsHelper.getTarget(null, modelId));
		newGenSettings.setDeleteXMLFolder(ModelDocDialogSettingsHelper.isDeleteTempFolder(true, modelId));
		newGenSettings.setOpenCreatedFile(ModelDocDialogSettingsHelper.isOpenGeneratedFile(false, modelId));
		// availableDiagramFormat[0] is PNG, so PNG's name is the fallback format name.
		ImageFormat defaultImageFormat = availableDiagramFormat[0];
		newGenSettings.setDiagramFormat(ImageFormat.valueOf(ModelDocDialogSettingsHelper.getDiagramFormat(defaultImageFormat.name(), modelId)));

		// Each custom preference starts from its stored value, falling back to the preference's
		// own defaultValue.
		for (CustomBooleanPref cbp : customBooleanPrefList) {
			newGenSettings.setCustomPref(cbp.key,//
					ModelDocDialogSettingsHelper.getContentsBooleanProperty(cbp.key,//
							cbp.defaultValue, modelId));
		}
		newGenSettings.setSummaryFilter(SectionFilter.valueOf(//
				ModelDocDialogSettingsHelper.getSummaryFilter(SectionFilter.SHOW_ALL.name(), modelId)));
		newGenSettings.setDetailsFilter(SectionFilter.valueOf(//
				ModelDocDialogSettingsHelper.getDetailsFilter(SectionFilter.SHOW_ALL.name(), modelId)));

		// The stored views-to-skip list is reused only when it was saved for the same project
		// name; otherwise null leaves every view checked.
		ViewsToSkipSettingsInfo viewsToSkipSettingsInfo = ModelDocDialogSettingsHelper.getViewsToSkipSettingsInfo();
		if (viewsToSkipSettingsInfo.fProjectName.equals(projectName)) {
			newGenSettings.setXPathsToSkip(viewsToSkipSettingsInfo.fXPathsToSkip);
		} else {
			newGenSettings.setXPathsToSkip(null);
		}
	}

	/* (non Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */

	@Override
	protected Control createDialogArea(Composite parent) {
		// Widgets are created in display order: output format, target path, document properties,
		// generation options (not in bulk mode), content options, then the summary and details
		// filters side by side.
		final Composite comp = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 0;
		comp.setLayout(gridLayout);
		createOutputFormatGroup(comp);
		createTargetPathComposite(comp);
		createDocumentationPropertiesGroup(comp);
		if (!bulk) {
			createGenerationOptionsGroup(comp);
		}
		createContentDetails(comp); // includes custom options and views to skip.
		Composite composite = DialogUtils.createComposite(comp, SWT.NONE);
		// Two equal-width columns so the summary and details groups share the row evenly.
		GridLayout compositeGridLayout = new GridLayout(2, true);
		composite.setLayout(compositeGridLayout);
		GridData compositeGridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		compositeGridData.verticalIndent = VERTICAL_SPACE;
		composite.setLayoutData(compositeGridData);

		createModelDocSummaryGroup(composite);
		createModelDocDetailsGroup(composite);
		// Runs once after every widget exists, so the first enablement state and status match the
		// loaded settings.
		valueChanged();
		PlatformUI.getWorkbench().getHelpSystem().setHelp(comp, helpId);
		return comp;
	}

	/**
	 * Programmatic setSelection does not fire SWT selection events, so each custom preference is
	 * written into the settings here directly instead of through the checkbox listener.
	 */
	private void setAllSettingsChecked(boolean value) {
		for (Map.Entry<CustomBooleanPref, Button> entry : customCheckboxMap.entrySet()) {
			CustomBooleanPref pref = entry.getKey();
			Button customCheckboxPref = entry.getValue();
			customCheckboxPref.setSelection(value);
			currentGenerationSettings.setCustomPref(pref.key, value);
		}
	}

	/**
	 * Checks every view when value is true and none when false; setCheckedElements does not notify
	 * check-state listeners, so viewsViewerChanged is called explicitly to update the settings.
	 */
	private void setAllViewsChecked(boolean value) {
		try {
			final Set<ViewInfo> checkedViews;
			if (value) {
				checkedViews = Sets.newHashSet(fAvailableViews.fViews);
			} else {
				checkedViews = Sets.newHashSet();
			}
			viewsViewer.setCheckedElements(checkedViews.toArray(new ViewInfo[0]));
			viewsViewerChanged();

		} catch (Throwable ex) {
			Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Rebuilds the skip set from scratch: for views a, b and c with only b unchecked it stores
	 * {b.xPath}. When all views are checked it stores an empty set, not null.
	 */
	private void viewsViewerChanged() {
		try {
			Set<String> uncheckedXPaths = Sets.newHashSet();
			for (ViewInfo view : fAvailableViews.fViews) {
				if (!viewsViewer.getChecked(view)) {
					uncheckedXPaths.add(view.xPath);
				}
			}
			currentGenerationSettings.setXPathsToSkip(uncheckedXPaths);
			valueChanged();
		} catch (Throwable ex) {
			Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
		}

	}

	/**
	 * One radio button per Kind, except the two HTML kinds in bulk mode; each button's listener
	 * stores its own kind through the captured loop variable.
	 */
	private void createOutputFormatGroup(Composite parent) {
		Group group = DialogUtils.createGroup(parent, "Output format", SWT.NONE); //$NON-NLS-1$
		GridLayout groupGridLayout = new GridLayout();
		group.setLayout(groupGridLayout);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		for (final Kind kind : Kind.values()) {
			if (bulk && (kind == Kind.MULTI_HTML || kind == Kind.SINGLE_HTML)) {
				continue;
			}
			Button radioBtn = DialogUtils.createRadioButton(group, kind.label);
			genKind2btnMap.put(kind, radioBtn);

			GridData gd = new GridData();
			gd.horizontalAlignment = SWT.BEGINNING;
			gd.grabExcessHorizontalSpace = true;
			radioBtn.setLayoutData(gd);
			radioBtn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						currentGenerationSettings.setKind(kind);
						valueChanged();
					} catch (Throwable ex) {
						Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
					}
				}
			});
		}
		updatetModeBtns();
	}

	/**
	 * Selects the radio button whose kind equals the settings' kind and clears the others.
	 */
	private void updatetModeBtns() {
		for (Map.Entry<Kind, Button> entry : genKind2btnMap.entrySet()) {
			entry.getValue().setSelection(currentGenerationSettings.getKind() == entry.getKey());
		}
	}

	/**
	 * Three-column row: the label and text created by DialogUtils.createStringField, then the
	 * Browse button.
	 */
	private void createTargetPathComposite(Composite parent) {
		Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout compositeGridLayout = new GridLayout(3, false);
		compositeGridLayout.marginWidth = 0;
		compositeGridLayout.marginHeight = 0;
		composite.setLayout(compositeGridLayout);
		GridData groupGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		groupGridData.verticalIndent = VERTICAL_SPACE;
		groupGridData.horizontalIndent = 5;
		// A width hint of 560 pixels for this row also sets the minimum width of the whole dialog
		// area.
		groupGridData.widthHint = 560;
		composite.setLayoutData(groupGridData);
		targetFolderText = DialogUtils.createStringField(composite, "Path:"); //$NON-NLS-1$
		// Key and mouse events both trigger a re-read of the full text, so edits made by typing or
		// by mouse are copied into the settings.
		Listener listener = new Listener() {
			@Override
			public void textChanged() {
				modelDocTargetTextChanged();
			}
		};
		targetFolderText.addKeyListener(listener);
		targetFolderText.addMouseListener(listener);
		targetFolderText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		Button targetFolderBrowserBtn = DialogUtils.createButton(composite, "Browse..."); //$NON-NLS-1$
		targetFolderBrowserBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
		targetFolderBrowserBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				chooseTargetDir();
			}
		});
		// Called after the text field exists so that setModelDocTargetText does not return early
		// on a null field.
		setTargetPath();
	}

	private void setTargetPath() {
		setModelDocTargetText(currentGenerationSettings.getTargetPath());
	}

	/**
	 * Cancelling the directory dialog, or picking something that is not an existing directory,
	 * leaves the path unchanged.
	 */
	private void chooseTargetDir() {
		try {
			DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.OPEN);
			dialog.setMessage("Select the output path"); //$NON-NLS-1$
			dialog.setFilterPath(currentGenerationSettings.getTargetPath());
			String dir = dialog.open();
			if (dir == null) {
				return;
			}
			File targetDir = new File(dir);
			if (!targetDir.isDirectory()) {
				return;
			}
			setModelDocTargetText(dir);
		} catch (Throwable ex) {
			Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * The same guard pattern as the other setters: skip when the widget is missing or disposed,
	 * and skip when the text already matches. Because the listeners react only to key and mouse
	 * events, not to setText, the change handler is called here by hand to keep the settings in
	 * sync.
	 */
	private void setModelDocTargetText(String textValue) {
		if (targetFolderText == null || targetFolderText.isDisposed()) {
			return;
		}
		if (targetFolderText.getText().equals(textValue)) {
			return;
		}
		targetFolderText.setText(textValue);
		modelDocTargetTextChanged();
	}

	private void modelDocTargetTextChanged() {
		try {
			currentGenerationSettings.setTargetPath(targetFolderText.getText());
			valueChanged();
		} catch (Throwable ex) {
			Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Three columns: label, field spanning two columns for author, title and company, and for the
	 * logo a one-column field followed by a Browse button.
	 */
	private void createDocumentationPropertiesGroup(Composite parent) {
		final Group group = DialogUtils.createGroup(parent, "Document properties", SWT.NONE); //$NON-NLS-1$
		GridLayout groupGridLayout = new GridLayout(3, false);
		group.setLayout(groupGridLayout);
		GridData groupGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		groupGridData.verticalIndent = VERTICAL_SPACE;
		group.setLayoutData(groupGridData);

		// modelDocAuthorText
		modelDocAuthorText = DialogUtils.createStringField(group, "Author: ");//$NON-NLS-1$
		GridData modelDocAuthorTextGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		modelDocAuthorText.setLayoutData(modelDocAuthorTextGridData);
		Listener modelDocAuthorTextListener = new Listener() {
			@Override
			public void textChanged() {
				modelDocAuthorTextChanged();
			}
		};
		modelDocAuthorText.addKeyListener(modelDocAuthorTextListener);
		modelDocAuthorText.addMouseListener(modelDocAuthorTextListener);

		// modelDocSubjectText
		modelDocTitleText = DialogUtils.createStringField(group, "Title: ");//$NON-NLS-1$
		GridData modelDocSubjectTextGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		modelDocTitleText.setLayoutData(modelDocSubjectTextGridData);
		Listener modelDocSubjectTextListener = new Listener() {
			@Override
			public void textChanged() {
				modelDocTitleTextChanged();
			}
		};
		modelDocTitleText.addKeyListener(modelDocSubjectTextListener);
		modelDocTitleText.addMouseListener(modelDocSubjectTextListener);

		// modelDocCompanyText
		modelDocCompanyText = DialogUtils.createStringField(group, "Company: ");//$NON-NLS-1$
		GridData modelDocCompanyTextGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		modelDocCompanyText.setLayoutData(modelDocCompanyTextGridData);
		Listener modelDocCompanyTextListener = new Listener() {
			@Override
			public void textChanged() {
				modelDocCompanyTextChanged();
			}
		};
		modelDocCompanyText.addKeyListener(modelDocCompanyTextListener);
		modelDocCompanyText.addMouseListener(modelDocCompanyTextListener);

		// logoText
		modelDocLogoText = DialogUtils.createStringField(group, "Logo: ");//$NON-NLS-1$
		GridData modelDocLogoTextGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		modelDocLogoText.setLayoutData(modelDocLogoTextGridData);
		Listener modelDocLogoTextListener = new Listener() {
			@Override
			public void textChanged() {
				modelDocLogoTextChanged();
			}
		};
		modelDocLogoText.addKeyListener(modelDocLogoTextListener);
		modelDocLogoText.addMouseListener(modelDocLogoTextListener);

		Button logoBrowserBtn = DialogUtils.createButton(group, "Browse..."); //$NON-NLS-1$
		logoBrowserBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
		logoBrowserBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				chooseLogoPath();
			}
		});
		updateDocPropWidgets();
	}

	/**
	 * Each of these four handlers copies one text field into the matching setting and
	 * re-validates; they run on every key or mouse release, so a repeat call just writes the same
	 * value again.
	 */
	private void modelDocAuthorTextChanged() {
		try {
			currentGenerationSettings.setAuthor(modelDocAuthorText.getText());
			valueChanged();
		} catch (Throwable ex) {
			Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
		}
	}

	private void modelDocTitleTextChanged() {
		try {
			currentGenerationSettings.setTitle(modelDocTitleText.getText());
			valueChanged();
		} catch (Throwable ex) {
			Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
		}
	}

	private void modelDocCompanyTextChanged() {
		try {
			currentGenerationSettings.setCompanyName(modelDocCompanyText.getText());
			valueChanged();
		} catch (Throwable ex) {
			Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
		}
	}

	private void modelDocLogoTextChanged() {
		try {
			currentGenerationSettings.setLogoFilePath(modelDocLogoText.getText());
			valueChanged();
		} catch (Throwable ex) {
			Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Pushes the loaded settings into the four fields; fields whose text already matches are
	 * skipped by the setters.
	 */
	private void updateDocPropWidgets() {
		setModelDocAuthorText(currentGenerationSettings.getAuthor());
		setModelDocSubjectText(currentGenerationSettings.getTitle());
		setModelDocCompanyText(currentGenerationSettings.getCompanyName());
		setModelDocLogoText(currentGenerationSettings.getLogoFilePath());
	}

	private void setModelDocAuthorText(String textValue) {
		if (modelDocAuthorText == null || modelDocAuthorText.isDisposed()) {
			return;
		}
		if (modelDocAuthorText.getText().equals(textValue)) {
			return;
		}
		modelDocAuthorText.setText(textValue);
		modelDocAuthorTextChanged();
	}

	private void setModelDocSubjectText(String textValue) {
		if (modelDocTitleText == null || modelDocTitleText.isDisposed()) {
			return;
		}
		if (modelDocTitleText.getText().equals(textValue)) {
			return;
		}
		modelDocTitleText.setText(textValue);
		modelDocTitleTextChanged();
	}

	private void setModelDocCompanyText(String textValue) {
		if (modelDocCompanyText == null || modelDocCompanyText.isDisposed()) {
			return;
		}
		if (modelDocCompanyText.getText().equals(textValue)) {
			return;
		}
		modelDocCompanyText.setText(textValue);
		modelDocCompanyTextChanged();
	}

	private void setModelDocLogoText(String textValue) {
		if (modelDocLogoText == null || modelDocLogoText.isDisposed()) {
			return;
		}
		if (modelDocLogoText.getText().equals(textValue)) {
			return;
		}
		modelDocLogoText.setText(textValue);
		modelDocLogoTextChanged();
	}

	/**
	 * Public and static so other code can reuse the picker. The four image patterns are joined
	 * with ';' into a single filter entry, so one filter shows all of them together. Returns null
	 * on cancel, when the chosen path is not an existing file, or when an error is logged.
	 */
	public final static String chooseLogoPath(Shell shell, String initLogFilePath) {
		try {
			FileDialog dialog = new FileDialog(shell, SWT.OPEN);
			dialog.setText("Select the logo file path");//$NON-NLS-1$
			dialog.setFilterExtensions(new String[] { //
					"*." + ImageFormat.PNG.extension + ';' + //$NON-NLS-1$
							"*." + ImageFormat.JPEG.extension + ';' + //$NON-NLS-1$
							"*." + ImageFormat.GIF.extension + ';' + //$NON-NLS-1$
							"*." + ImageFormat.BMP.extension //$NON-NLS-1$
			});
			dialog.setFileName(initLogFilePath);
			String logoFilePath = dialog.open();
			if (logoFilePath == null) {
				return null;
			}
			File logoFile = new File(logoFilePath);
			if (logoFile.isFile()) {
				return logoFilePath;
			}
			return null;
		} catch (Throwable ex) {
			Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
			return null;
		}
	}

	/**
	 * Starts the picker at the current logo path and changes the field only when a valid file
	 * comes back.
	 */
	private void chooseLogoPath() {
		try {
			String logoFilePath = chooseLogoPath(getShell(), currentGenerationSettings.getLogoFilePath());
			if (logoFilePath == null) {
				return;
			}
			setModelDocLogoText(logoFilePath);

		} catch (Throwable ex) {
			Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Built only outside bulk mode. Four columns hold width label, width field, format label and
	 * format combo on one row; the two checkboxes below each span all four columns.
	 */
	private void createGenerationOptionsGroup(Composite parent) {
		Group group = DialogUtils.createGroup(parent, "Generation options", SWT.NONE); //$NON-NLS-1$
		GridLayout groupGridLayout = new GridLayout(4, false);
		group.setLayout(groupGridLayout);
		GridData groupGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		groupGridData.verticalIndent = VERTICAL_SPACE;
		group.setLayoutData(groupGridData);

		if (canModifyDiagramFormat) {
			maxDiagramWidthLabel = DialogUtils.createLabel(group, "Max diagram width:", SWT.NONE); //$NON-NLS-1$

			maxDiagramWidthText = DialogUtils.createText(group);
			maxDiagramWidthText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			Listener maxDiagramWidthTextListener = new Listener() {
				@Override
				public void textChanged() {
					try {
						// Text that does not parse as an int, such as "12a" or an empty field, is
						// stored as 0 rather than kept as the previous value.
						int newMaxDiagramWidth = 0;
						try {
							newMaxDiagramWidth = Integer.parseInt(maxDiagramWidthText.getText());
						} catch (Throwable ex) {
							// ignore
						}

						currentGenerationSettings.setMaxDiagramWidth(newMaxDiagramWidth);
						valueChanged();
					} catch (Throwable ex) {
						Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
					}
				}
			};
			maxDiagramWidthText.addKeyListener(maxDiagramWidthTextListener);
			maxDiagramWidthText.addMouseListener(maxDiagramWidthTextListener);

			GridData diagramFormatComboBoxLabelGridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			diagramFormatComboBoxLabelGridData.horizontalIndent = 10;
			diagramFormatComboBoxLabel = DialogUtils.createLabel(group, "Format:", SWT.NONE); //$NON-NLS-1$
			diagramFormatComboBoxLabel.setLayoutData(diagramFormatComboBoxLabelGridData);
			String[] items = new String[availableDiagramFormat.length];
			for (int i = 0; i < availableDiagramFormat.length; i++) {
				items[i] = availableDiagramFormat[i].name();
			}
			diagramFormatComboBox = DialogUtils.createCCombo(group, items);
			diagramFormatComboBox.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						// The combo's text is mapped back to its index; because the items were
						// built from availableDiagramFormat in order, "JPEG" gives index 1 and
						// thus ImageFormat.JPEG.
						int index = diagramFormatComboBox.indexOf(diagramFormatComboBox.getText());
						if (index >= 0) {
							currentGenerationSettings.setDiagramFormat(availableDiagramFormat[index]);
							valueChanged();
						}
					} catch (Throwable ex) {
						Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
					}
				}
			});
		}

		deleteXMLFolderBtn = new Button(group, SWT.CHECK | SWT.FLAT);
		deleteXMLFolderBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, groupGridLayout.numColumns, 1));
		deleteXMLFolderBtn.setFont(deleteXMLFolderBtn.getParent().getFont());
		deleteXMLFolderBtn.setText("Delete temporary folder"); //$NON-NLS-1$
		deleteXMLFolderBtn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					currentGenerationSettings.setDeleteXMLFolder(deleteXMLFolderBtn.getSelection());
					valueChanged();
				} catch (Throwable ex) {
					Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
				}
			}
		});

		openGeneratedFileBtn = new Button(group, SWT.CHECK | SWT.FLAT);
		openGeneratedFileBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, groupGridLayout.numColumns, 1));
		openGeneratedFileBtn.setFont(openGeneratedFileBtn.getParent().getFont());
		openGeneratedFileBtn.setText("Open generated file when done"); //$NON-NLS-1$
		openGeneratedFileBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					currentGenerationSettings.setOpenCreatedFile(openGeneratedFileBtn.getSelection());
					valueChanged();
				} catch (Throwable ex) {
					Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
				}
			}
		});
		updateGenWidgets();
	}

	/**
	 * Safe to call with any group missing: the two setters check for null widgets, and the
	 * checkboxes are guarded here.
	 */
	private void updateGenWidgets() {
		setModelDocMaxDiagramWidthText(Integer.toString(currentGenerationSettings.getMaxDiagramWidth()));
		setDiagramFormatText(currentGenerationSettings.getDiagramFormat().name());
		if (deleteXMLFolderBtn != null) {
			deleteXMLFolderBtn.setSelection(currentGenerationSettings.isDeleteXMLFolder());
		}
		if (openGeneratedFileBtn != null) {
			openGeneratedFileBtn.setSelection(currentGenerationSettings.isOpenCreatedFile());
		}
	}

	/**
	 * Unlike the other text setters, this one does not call a change handler after setText; the
	 * value it shows already comes from the settings.
	 */
	private void setModelDocMaxDiagramWidthText(String textValue) {
		if (maxDiagramWidthText == null || maxDiagramWidthText.isDisposed()) {
			return;
		}
		if (maxDiagramWidthText.getText().equals(textValue)) {
			return;
		}
		maxDiagramWidthText.setText(textValue);
	}

	/**
	 * A format name not among the combo items falls back to index 0, which is PNG.
	 */
	private void setDiagramFormatText(String label) {
		if (diagramFormatComboBox == null || diagramFormatComboBox.isDisposed()) {
			return;
		}
		int index = diagramFormatComboBox.indexOf(label);
		if (index < 0) {
			index = 0;
		}
		diagramFormatComboBox.select(index);
	}

	/**
	 * Two equal columns: custom preference checkboxes on the left and, when views exist, the
	 * checkable views table on the right, each with its own Check All and Uncheck All row
	 * underneath.
	 */
	private void createContentDetails(Composite parent) {
		final Group group = DialogUtils.createGroup(parent, "Content options", SWT.NONE); //$NON-NLS-1$
		GridLayout groupGridLayout = new GridLayout(2, true);
		group.setLayout(groupGridLayout);
		GridData groupGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		groupGridData.verticalIndent = VERTICAL_SPACE;
		group.setLayoutData(groupGridData);

		final boolean hasViewsViewer = fAvailableViews != null && !fAvailableViews.fViews.isEmpty();

		// Left panel

		final Composite leftPanel = new Composite(group, SWT.NONE);
		leftPanel.setFont(leftPanel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(leftPanel);
		GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(leftPanel);
		for (final CustomBooleanPref cbp : customBooleanPrefList) {
			final Button customCheckboxPref = new Button(leftPanel, SWT.CHECK | SWT.FLAT);
			customCheckboxPref.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			customCheckboxPref.setFont(customCheckboxPref.getParent().getFont());
			customCheckboxPref.setText(cbp.label);
			customCheckboxPref.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						currentGenerationSettings.setCustomPref(cbp.key, customCheckboxPref.getSelection());
						valueChanged();
					} catch (Throwable ex) {
						Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
					}
				}
			});
			customCheckboxMap.put(cbp, customCheckboxPref);
		}

		// Right panel

		final Composite rightPanel = new Composite(group, SWT.NONE);
		rightPanel.setFont(rightPanel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(rightPanel);
		GridLayoutFactory.swtDefaults().margins(0, 0).extendedMargins(0, 2, 0, 0).applyTo(rightPanel);

		if (hasViewsViewer) {
			final Table table = DialogUtils.createTable(rightPanel, SWT.CHECK | SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
			table.setFont(JFaceResources.getDialogFont());
			// The height hint comes from Dialogs.charsToPixels, with the number of custom
			// preferences passed as its third argument.
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).minSize(0, 0)
					.hint(SWT.DEFAULT, Dialogs.charsToPixels(table, 0, customBooleanPrefList.size()).y).applyTo(table);
			viewsViewer = new CheckboxTableViewer(table);
			viewsViewer.setLabelProvider(new ViewsLabelProvider());
			viewsViewer.setContentProvider(new ArrayContentProvider());
			viewsViewer.setInput(fAvailableViews.fViews);
			viewsViewer.addCheckStateListener(new ICheckStateListener() {
				@Override
				public void checkStateChanged(CheckStateChangedEvent event) {
					viewsViewerChanged();
				}
			});
		}

		final Composite composite = DialogUtils.createComposite(group, SWT.NONE);
		GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).margins(0, 0).applyTo(composite);
		// Without a views table the preference buttons span both columns; with it they take the
		// left column and the views buttons take the right.
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, hasViewsViewer ? 1 : 2, 1));

		final Button checkAllBtn = DialogUtils.createButton(composite, " Check All ");
		checkAllBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		checkAllBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setAllSettingsChecked(true);
			}
		});

		final Button uncheckAllBtn = DialogUtils.createButton(composite, " Uncheck All ");
		uncheckAllBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		uncheckAllBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setAllSettingsChecked(false);
			}
		});
		
		if (hasViewsViewer) {
	
			final Composite viewsComposite = DialogUtils.createComposite(group, SWT.NONE);
			GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).margins(0, 0).applyTo(viewsComposite);
			viewsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

			final Button viewsCheckAllBtn = DialogUtils.createButton(viewsComposite, " Check All ");
			viewsCheckAllBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			viewsCheckAllBtn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					setAllViewsChecked(true);
				}
			});

			final Button viewsUncheckAllBtn = DialogUtils.createButton(viewsComposite, " Uncheck All ");
			viewsUncheckAllBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			viewsUncheckAllBtn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					setAllViewsChecked(false);
				}
			});
		}

		updateContentWidgets();
	}

	/**
	 * The table has a single column, so columnIndex is ignored and each row shows the view's label
	 * and image.
	 */
	private static class ViewsLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return ((ViewInfo) element).image;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			return ((ViewInfo) element).label;
		}
	}

	/**
	 * Sets each checkbox from its preference value, then checks every view whose XPath is not in
	 * the skip set; a null skip set leaves all views checked.
	 */
	private void updateContentWidgets() {
		for (Map.Entry<CustomBooleanPref, Button> entry : customCheckboxMap.entrySet()) {
			CustomBooleanPref pref = entry.getKey();
			Button customCheckboxPref = entry.getValue();
			customCheckboxPref.setSelection(currentGenerationSettings.getCustomBooleanValue(pref));
		}

		if (viewsViewer != null) {
			final Set<ViewInfo> checkedViews = Sets.newHashSet();
			final Set<String> xPathsToSkip = currentGenerationSettings.getXPathsToSkip();
	
			for (ViewInfo view : fAvailableViews.fViews) {
				if (xPathsToSkip != null && xPathsToSkip.contains(view.xPath)) {
					continue;
				}
				checkedViews.add(view);
			}
			viewsViewer.setCheckedElements(checkedViews.toArray(new ViewInfo[0]));
		}
	}

	/**
	 * Summary offers two filters, SHOW_ALL and SHOW_ONLY_COMMENTED_ELEMENTS; details also offers
	 * SHOW_NONE.
	 */
	private void createModelDocSummaryGroup(Composite parent) {
		Group summaryGroup = DialogUtils.createGroup(parent, "Summary section", SWT.NONE);
		GridLayout compositeGridLayout = new GridLayout();
		summaryGroup.setLayout(compositeGridLayout);
		summaryGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// In SWT, a radio change sends selection events to both the button being cleared and the
		// one being set, so the listener scans the map for the selected button instead of using
		// the event source.
		SelectionListener summarySelectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					for (Map.Entry<Button, SectionFilter> entry : summaryFilterBtn2FilterMap.entrySet()) {
						if (entry.getKey().getSelection()) {
							currentGenerationSettings.setSummaryFilter(entry.getValue());
							break;
						}
					}
					valueChanged();
				} catch (Throwable ex) {
					Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
				}
			}
		};
		createFilterButton(summaryGroup, SectionFilter.SHOW_ALL, summaryFilterBtn2FilterMap)//
				.addSelectionListener(summarySelectionListener);
		createFilterButton(summaryGroup, SectionFilter.SHOW_ONLY_COMMENTED_ELEMENTS, summaryFilterBtn2FilterMap)//
				.addSelectionListener(summarySelectionListener);
		updateSectionFilterBnts(summaryFilterBtn2FilterMap, currentGenerationSettings.getSummaryFilter());
	}

	private void createModelDocDetailsGroup(Composite parent) {
		detailsGroup = DialogUtils.createGroup(parent, "Details section", SWT.NONE);
		GridLayout detailsFilterChooserGridLayout = new GridLayout();
		detailsGroup.setLayout(detailsFilterChooserGridLayout);
		detailsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		SelectionListener detailsSelectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					for (Map.Entry<Button, SectionFilter> entry : detailsFilterBtn2FilterMap.entrySet()) {
						if (entry.getKey().getSelection()) {
							currentGenerationSettings.setDetailsFilter(entry.getValue());
							break;
						}
					}
					valueChanged();
				} catch (Throwable ex) {
					Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
				}
			}
		};
		createFilterButton(detailsGroup, SectionFilter.SHOW_ALL, detailsFilterBtn2FilterMap)//
				.addSelectionListener(detailsSelectionListener);
		createFilterButton(detailsGroup, SectionFilter.SHOW_ONLY_COMMENTED_ELEMENTS, detailsFilterBtn2FilterMap)//
				.addSelectionListener(detailsSelectionListener);
		createFilterButton(detailsGroup, SectionFilter.SHOW_NONE, detailsFilterBtn2FilterMap)//
				.addSelectionListener(detailsSelectionListener);
		updateSectionFilterBnts(detailsFilterBtn2FilterMap, currentGenerationSettings.getDetailsFilter());
	}

	/**
	 * Registering the button in the map is what lets the shared listener and
	 * updateSectionFilterBnts work out which filter each radio stands for.
	 */
	private Button createFilterButton(Composite parent, SectionFilter filter, Map<Button, SectionFilter> btn2FilterMap) {
		final Button btn = DialogUtils.createRadioButton(parent, filter.label);
		btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btn2FilterMap.put(btn, filter);
		return btn;
	}

	/**
	 * Selects only the button whose filter equals the given one.
	 */
	private void updateSectionFilterBnts(Map<Button, SectionFilter> btn2FilterMap, SectionFilter defaultSectionFilter) {
		for (Map.Entry<Button, SectionFilter> entry : btn2FilterMap.entrySet()) {
			entry.getKey().setSelection(entry.getValue() == defaultSectionFilter);
		}
	}

	/**
	 * Central refresh run after every edit. The open-file checkbox is available only for the two
	 * HTML kinds. Width and format are enabled only for kinds other than PDF and RTF and only
	 * while GENERATE_DIAGRAMS is on. The details group is disabled for RTF. The status is then set
	 * from the settings' error message.
	 */
	private void valueChanged() {
		Kind kind = currentGenerationSettings.getKind();

		if (openGeneratedFileBtn != null && !openGeneratedFileBtn.isDisposed()) {
			boolean enabled = kind == Kind.MULTI_HTML || kind == Kind.SINGLE_HTML;
			openGeneratedFileBtn.setEnabled(enabled);
			if (!enabled) {
				// Clearing the checkbox and the setting together keeps the stored value false for
				// any kind that cannot open its output.
				openGeneratedFileBtn.setSelection(false);
				currentGenerationSettings.setOpenCreatedFile(openGeneratedFileBtn.getSelection());
			}
		}
		// The four diagram widgets are non-null together, so checking the text field is enough
		// before using the labels and combo.
		if (maxDiagramWidthText != null) {
			boolean htmlKind = kind != Kind.PDF && kind != Kind.RTF;
			boolean enabled = htmlKind && currentGenerationSettings.getCustomBooleanValue(IGenerationSettingsFactory.GENERATE_DIAGRAMS);
			maxDiagramWidthLabel.setEnabled(enabled);
			diagramFormatComboBoxLabel.setEnabled(enabled);
			maxDiagramWidthText.setEnabled(enabled);
			diagramFormatComboBox.setEnabled(enabled);
		}
		if (detailsGroup != null) {
			boolean enabled = kind != Kind.RTF;
			// Disabling an SWT composite blocks input to its children without drawing them as
			// disabled, so each radio button is disabled as well.
			detailsGroup.setEnabled(enabled);
			for (Control child : detailsGroup.getChildren()) {
				if (child instanceof Button) {
					child.setEnabled(enabled);
				}
			}
		}
		String errorMsg = currentGenerationSettings.getErrorMessage();
		if (errorMsg == null) {
			updateStatus(OK_STATUS);
		} else {
			updateStatus(Statuses.getErrorStatus(null, errorMsg, MFUIPlugin.getDefault().getBundle()));
		}
	}

	/**
	 * Called by SelectionStatusDialog when OK is pressed: it publishes the working settings and
	 * writes them back with the same keys that initCurrentInfo reads. Author, company and logo are
	 * stored with null in place of modelId, the views to skip are stored under the project name,
	 * and the title is not stored.
	 */
	@Override
	protected void computeResult() {
		generationSettings = currentGenerationSettings;
		
		ModelDocDialogSettingsHelper.putMode(currentGenerationSettings.getKind().id, modelId);
		ModelDocDialogSettingsHelper.putTarget(currentGenerationSettings.getTargetPath(), modelId);
		ModelDocDialogSettingsHelper.putDeleteTempFolder(currentGenerationSettings.isDeleteXMLFolder(), modelId);
		ModelDocDialogSettingsHelper.putOpenGeneratedFile(currentGenerationSettings.isOpenCreatedFile(), modelId);
		ModelDocDialogSettingsHelper.putMaxDiagramWidth(currentGenerationSettings.getMaxDiagramWidth(), modelId);

		// The format is saved only when the combo exists, so in bulk mode or without diagram
		// format rights the previous stored value remains.
		if (diagramFormatComboBox != null && !diagramFormatComboBox.isDisposed()) {
			ModelDocDialogSettingsHelper.putDiagramFormat(availableDiagramFormat[diagramFormatComboBox.getSelectionIndex()].name(), modelId);
		}
		ModelDocDialogSettingsHelper.putSummaryFilter(currentGenerationSettings.getSummaryFilter().name(), modelId);
		ModelDocDialogSettingsHelper.putDetailsFilter(currentGenerationSettings.getDetailsFilter().name(), modelId);

		for (CustomBooleanValue cbv : currentGenerationSettings.getCustomBooleanValues()) {
			ModelDocDialogSettingsHelper.putContentsBooleanProperty(cbv.pref.key, cbv.getValue(), modelId);
		}
		ModelDocDialogSettingsHelper.putAuthor(currentGenerationSettings.getAuthor(), null);
		ModelDocDialogSettingsHelper.putCompany(currentGenerationSettings.getCompanyName(), null);
		ModelDocDialogSettingsHelper.putLogo(currentGenerationSettings.getLogoFilePath(), null);
		ModelDocDialogSettingsHelper.putViewsToSkipSettingsInfo(new ViewsToSkipSettingsInfo(projectName, currentGenerationSettings.getXPathsToSkip()));
	}

	public DefaultGenerationSettings getGenerationSettings() {
		return generationSettings;
	}

	/**
	 * Treats every key release and mouse-button release on a text field as a possible edit and
	 * calls textChanged; presses and double-clicks are ignored.
	 */
	abstract static class Listener implements KeyListener, MouseListener {
		@Override
		public void keyPressed(KeyEvent e) {
			// do nothing
		}

		@Override
		public void keyReleased(KeyEvent e) {
			textChanged();
		}

		@Override
		public void mouseDoubleClick(MouseEvent e) {
			// do nothing
		}

		@Override
		public void mouseDown(MouseEvent e) {
			// do nothing
		}

		@Override
		public void mouseUp(MouseEvent e) {
			textChanged();
		}

		public abstract void textChanged();
	}

	/**
	 * The factory receives the bulk flag, so bulk and single runs can start from different empty
	 * settings.
	 */
	private final DefaultGenerationSettings createEmptySettings() {
		return generationSettingsFactory.createEmptySettings(bulk);
	}

	private final List<CustomBooleanPref> getCustomBooleanPrefList() {
		return generationSettingsFactory.getCustomBooleanPrefList();
	}

	/**
	 * Subclasses list the views of a root element. fillViews runs inside this constructor, before
	 * the subclass's own field initializers, so it must not rely on subclass fields. The resulting
	 * list cannot be modified.
	 */
	public static abstract class AvailableViews<T extends IMFRootElement> {

		/**
		 * Built with a null root, so fillViews is never called and fViews is always empty.
		 */
		private static final AvailableViews<IMFRootElement> EMPTY = new AvailableViews<IMFRootElement>(null) {

			@Override
			protected void fillViews(IMFRootElement rootElement, List<ViewInfo> views) {
				// does nothing
			}
		};
		public final List<ViewInfo> fViews;

		public AvailableViews(T rootElement) {
			List<ViewInfo> views = Lists.newArrayList();
			if (rootElement != null) {
				fillViews(rootElement, views);
			}
			fViews = Collections.unmodifiableList(views);
		}

		/**
		 * Receives a non-null root and a modifiable list to append ViewInfo entries to.
		 */
		protected abstract void fillViews(@Nonnull T rootElement, @Nonnull List<ViewInfo> modifiableList);
	}

	/**
	 * One checkable view: xPath is what ends up in the skip set, while label and image are shown
	 * in the table. The constructor throws when the path or label is null or empty, or when the
	 * image is null.
	 */
	public static final class ViewInfo {
		public final String xPath;
		public final String label;
		public final Image image;

		public ViewInfo(String xPath, String label, Image image) {
			this.xPath = xPath;
			Preconditions.checkArgument(!Strings.isNullOrEmpty(xPath));
			this.label = label;
			Preconditions.checkArgument(!Strings.isNullOrEmpty(label));
			this.image = image;
			Preconditions.checkNotNull(image);
		}
	}
}
