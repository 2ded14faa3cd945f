/*
 * Collects a target file path, image metadata (author, title, company, logo path) and an image
 * format for exporting a diagram image, keeping every value in the nested Data object. Data reads
 * its starting values from ModelDocDialogSettingsHelper when the dialog is constructed, before any
 * widget exists. createDialogArea then builds a path row, a properties group and a format radio
 * group, each filling its widgets from Data. Edits flow back from the widgets into Data through
 * the *Changed handlers. okPressed writes Data back to the settings, and callers read the result
 * through getData.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin.ImageFormat;
import com.cyderex.commons.mf.ui.actions.ExportDiagramImageAction;
import com.cyderex.commons.mf.ui.actions.ExportDiagramImageAction.DiagramFormat;
import com.cyderex.commons.mf.ui.dialogs.ModelDocDialog.Listener;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog that loads the export options
 * 
 * @see ExportDiagramImageAction
 */
public class ExportImageDialog extends TrayDialog {

	/**
	 * Help context id attached to the dialog area in createDialogArea.
	 */
	private final String helpId;

	private Text targetFolderText;

	private Text modelDocAuthorText;

	private Text modelDocTitleText;

	private Text modelDocCompanyText;

	private Text modelDocLogoText;

	/**
	 * Created in the constructor, so it is non-null for the whole life of the dialog and already
	 * holds the loaded settings when the widgets are built.
	 */
	private Data data;

	/**
	 * Order matters: element 0 is the default format in Data, so an empty array makes construction
	 * fail with an index exception.
	 */
	private final DiagramFormat[] diagramFormats;

	/**
	 * Filled together with format2btn, one entry per DiagramFormat, so a selected radio button can
	 * be mapped back to its format.
	 */
	private final Map<Button, ImageFormat> btn2format = new HashMap<Button, ImageFormat>();

	/**
	 * Reverse of btn2format, used to select the button for the current format; if two
	 * DiagramFormats share one ImageFormat, only the last button is kept here.
	 */
	private final Map<ImageFormat, Button> format2btn = new HashMap<ImageFormat, Button>();

	/**
	 * Constructor with image formats
	 *
	 * @param shell
	 * @param defaultTitle
	 * @param diagramFormats The supported image formats
	 * @param helpId
	 */
	public ExportImageDialog(Shell shell, String defaultTitle, DiagramFormat[] diagramFormats,
			String helpId) {
		super(shell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.helpId = helpId;
		this.diagramFormats = diagramFormats;
		// Data loads the saved settings here, before createDialogArea runs, so the widgets can be
		// filled from it as they are created.
		this.data = new Data(defaultTitle, diagramFormats);
		setHelpAvailable(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#getDialogBoundsSettings()
	 */
	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		// Returning null tells JFace not to store or restore the dialog's size and position
		// between openings.
		return null;
	}

	@Override
	protected void okPressed() {
		// Settings are written before super.okPressed closes the dialog; the title is never
		// written, so it starts from defaultTitle each time.
		data.save();
		super.okPressed();
	}

	/**
	 * @return dialog data holder
	 */
	public final Data getData() {
		return data;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite comp = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 12;
		comp.setLayout(gridLayout);

		// Build order sets the vertical order of the three sections; each builder pushes the
		// current Data values into its own widgets.
		createTargetPathComposite(comp);

		createDocumentationPropertiesGroup(comp);

		createImageFormatGroup(comp);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(comp, helpId);
		return comp;
	}

	@Override
	protected void constrainShellSize() {
		super.constrainShellSize();
		Point size = getShell().getSize();
		// Only the width is forced to 600 after the default constraint; the computed height is
		// kept.
		size.x = 600;
		getShell().setSize(size);
	}

	// Target

	private void createTargetPathComposite(Composite parent) {
		Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout compositeGridLayout = new GridLayout(3, false);
		compositeGridLayout.marginWidth = 0;
		compositeGridLayout.marginHeight = 0;
		composite.setLayout(compositeGridLayout);
		GridData groupGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		groupGridData.verticalIndent = 5;
		groupGridData.horizontalIndent = 5;
		groupGridData.widthHint = 560;
		composite.setLayoutData(groupGridData);
		// The listener below copies the path into Data on key and mouse events, so typed paths are
		// stored without pressing OK first.
		targetFolderText = DialogUtils.createStringField(composite, "Path:");
		Listener listener = new Listener() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see com.cyderex.commons.mf.ui.dialogs.
			 * ModelDocDialog.Listener#textChanged()
			 */
			public void textChanged() {
				modelDocTargetTextChanged();
			}
		};
		targetFolderText.addKeyListener(listener);
		targetFolderText.addMouseListener(listener);
		targetFolderText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

		Button targetFolderBrowserBtn = DialogUtils.createButton(composite, "Browse...");
		targetFolderBrowserBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
		targetFolderBrowserBtn.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.swt.events.SelectionAdapter#
			 * widgetSelected
			 * (org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				chooseTargetDir();
			}
		});
		// On first build the text is empty, so a non-empty saved path is set and then written back
		// into Data unchanged.
		setTargetPath();
	}

	private void setTargetPath() {
		setModelDocTargetText(data.getTargetPath());
	}

	/**
	 * Opens a save-style file dialog filtered by the current format's extensionFile, for example
	 * "*.png" when that field is "png", and starts from the current target path.
	 */
	private void chooseTargetDir() {
		try {
			FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);

			fileDialog.setText("Export Diagram Image");
			fileDialog.setFilterExtensions(new String[] { "*." + data.getDiagramFormat().extensionFile });
			fileDialog.setFileName(data.getTargetPath());
			// A null result means the user cancelled, and the current path is left as it is.
			String target = fileDialog.open();
			if (target == null) {
				return;
			} else {
				// Data is updated first; setTargetPath then shows the new value, and because the
				// text differs, the change handler writes the same value back.
				data.setTargetPath(target);
				setTargetPath();
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Pushes a value into the path field; the equality check skips setText and the change handler
	 * when nothing would change, so the two stay in step without extra rounds of updates.
	 */
	private void setModelDocTargetText(String textValue) {
		if (targetFolderText == null || targetFolderText.isDisposed()) {
			return;
		}
		// Data's setters turn null into an empty string, so textValue here is never null when it
		// comes from Data.
		if (targetFolderText.getText().equals(textValue)) {
			return;
		}
		targetFolderText.setText(textValue);
		modelDocTargetTextChanged();
	}

	private void modelDocTargetTextChanged() {
		try {
			data.setTargetPath(targetFolderText.getText());
			valueChanged();
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
	}

	// Image format

	private void createImageFormatGroup(Composite parent) {
		Group group = DialogUtils.createGroup(parent, "Image format", SWT.NONE);
		GridLayout groupGridLayout = new GridLayout(1, false);
		group.setLayout(groupGridLayout);
		GridData groupGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		group.setLayoutData(groupGridData);

		SelectionAdapter selAdapt = new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.swt.events.SelectionAdapter#
			 * widgetSelected
			 * (org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				imageFormatChanged();
			}
		};
		// One radio button per DiagramFormat, in array order, all sharing a single selection
		// listener.
		for (DiagramFormat dFormat : diagramFormats) {
			ImageFormat format = dFormat.format;
			Button btn = DialogUtils.createRadioButton(group, dFormat.label);
			btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
			btn.addSelectionListener(selAdapt);

			btn2format.put(btn, format);
			format2btn.put(format, btn);
		}
		// Selects the radio for the format loaded into Data.
		updateImageFormatWidgets();
	}

	/**
	 * SWT fires selection events on both the radio being deselected and the one being selected, so
	 * the handler scans for the button that is selected now instead of trusting the event source;
	 * if none is selected, the old format is kept.
	 */
	private void imageFormatChanged() {
		try {
			ImageFormat oldImageFormat = data.getImageFormat();
			ImageFormat newImageFormat = oldImageFormat;
			for (Button btn : format2btn.values()) {
				if (btn.getSelection()) {
					newImageFormat = btn2format.get(btn);
					data.setImageFormat(newImageFormat);
					break;
				}
			}
			// When the format really changes, the path's extension is swapped: with old extension
			// "png" and new extension "jpg", the path "out/diagram.PNG" matches without regard to
			// case, loses its last 3 characters and becomes "out/diagram.jpg".
			if (oldImageFormat != newImageFormat) {
				String oldPath = data.getTargetPath();
				if (oldPath.toLowerCase().endsWith(oldImageFormat.extension.toLowerCase())) {
					String pathWithoutExtension = oldPath.substring(0, oldPath.length()
							- oldImageFormat.extension.length());
					String newPath = pathWithoutExtension + newImageFormat.extension;
					data.setTargetPath(newPath);
				} else {
					// A path that does not end in the old extension is cleared rather than left
					// with a wrong one.
					data.setTargetPath("");
				}
				// Pushes the rewritten path into the text field so that what is shown matches
				// Data.
				setTargetPath();
			}
			valueChanged();
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * If the current format has no button, selBtn is null and every radio is cleared.
	 */
	private void updateImageFormatWidgets() {
		Button selBtn = format2btn.get(data.getImageFormat());
		for (Button btn : format2btn.values()) {
			btn.setSelection(btn == selBtn);
		}
	}

	// ModelDoc Properties

	private void createDocumentationPropertiesGroup(Composite parent) {
		Group group = DialogUtils.createGroup(parent, "Image properties", SWT.NONE);
		// Three columns: the author, title and company fields span two, while the logo field uses
		// one and leaves the third for its Browse button.
		GridLayout groupGridLayout = new GridLayout(3, false);
		group.setLayout(groupGridLayout);
		GridData groupGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		group.setLayoutData(groupGridData);

		// Author

		modelDocAuthorText = DialogUtils.createStringField(group, "Author: ");
		GridData modelDocAuthorTextGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		modelDocAuthorText.setLayoutData(modelDocAuthorTextGridData);
		Listener modelDocAuthorTextListener = new Listener() {

			public void textChanged() {
				modelDocAuthorTextChanged();
			}
		};
		modelDocAuthorText.addKeyListener(modelDocAuthorTextListener);
		modelDocAuthorText.addMouseListener(modelDocAuthorTextListener);

		// Title

		modelDocTitleText = DialogUtils.createStringField(group, "Title: ");
		GridData modelDocSubjectTextGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		modelDocTitleText.setLayoutData(modelDocSubjectTextGridData);
		Listener modelDocSubjectTextListener = new Listener() {

			public void textChanged() {
				modelDocTitleTextChanged();
			}
		};
		modelDocTitleText.addKeyListener(modelDocSubjectTextListener);
		modelDocTitleText.addMouseListener(modelDocSubjectTextListener);

		// Company

		modelDocCompanyText = DialogUtils.createStringField(group, "Company: ");
		GridData modelDocCompanyTextGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		modelDocCompanyText.setLayoutData(modelDocCompanyTextGridData);
		Listener modelDocCompanyTextListener = new Listener() {

			public void textChanged() {
				modelDocCompanyTextChanged();
			}
		};
		modelDocCompanyText.addKeyListener(modelDocCompanyTextListener);
		modelDocCompanyText.addMouseListener(modelDocCompanyTextListener);

		// Logo Path

		modelDocLogoText = DialogUtils.createStringField(group, "Logo: ");
		GridData modelDocLogoTextGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		modelDocLogoText.setLayoutData(modelDocLogoTextGridData);
		Listener modelDocLogoTextListener = new Listener() {

			public void textChanged() {
				modelDocLogoTextChanged();
			}
		};
		modelDocLogoText.addKeyListener(modelDocLogoTextListener);
		modelDocLogoText.addMouseListener(modelDocLogoTextListener);

		Button logoBrowserBtn = DialogUtils.createButton(group, "Browse...");
		logoBrowserBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
		logoBrowserBtn.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.swt.events.SelectionAdapter#
			 * widgetSelected
			 * (org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				chooseLogoPath();
			}
		});

		// Fills all four fields from Data once they exist; each setter skips values that already
		// match.
		updateDocPropWidgets();
	}

	/**
	 * Each of the four handlers below copies its field's text into the matching Data setter;
	 * failures are logged instead of being thrown into the SWT event loop.
	 */
	private void modelDocAuthorTextChanged() {
		try {
			data.setAuthor(modelDocAuthorText.getText());
			valueChanged();
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
	}

	private void modelDocTitleTextChanged() {
		try {
			data.setTitle(modelDocTitleText.getText());
			valueChanged();
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
	}

	private void modelDocCompanyTextChanged() {
		try {
			data.setCompany(modelDocCompanyText.getText());
			valueChanged();
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
	}

	private void modelDocLogoTextChanged() {
		try {
			data.setLogoFilePath(modelDocLogoText.getText());
			valueChanged();
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Runs after all four fields are created, since each setter returns early while its field is
	 * still null.
	 */
	private void updateDocPropWidgets() {
		setModelDocAuthorText(data.getAuthor());
		setModelDocSubjectText(data.getTitle());
		setModelDocCompanyText(data.getCompany());
		setModelDocLogoText(data.getLogoFilePath());
	}

	/**
	 * The four setters below share one pattern: they skip null or disposed widgets and equal text,
	 * otherwise they set the text and run the field's change handler so that Data follows.
	 */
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
	 * Uses ModelDocDialog's chooser, starting from the current logo path; a null result means
	 * cancel and changes nothing.
	 */
	private void chooseLogoPath() {
		try {
			String logoFilePath = ModelDocDialog.chooseLogoPath(getShell(), data.getLogoFilePath());
			if (logoFilePath == null) {
				return;
			} else {
				// Going through the setter updates both the text field and Data.
				setModelDocLogoText(logoFilePath);
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
	}

	private void valueChanged() {
	}

	/**
	 * Export documentation data holder
	 */
	public static final class Data {

		/**
		 * The simple class name is used as the settings key for the target path and format; the
		 * author, company and logo calls pass null in its place.
		 */
		private static final String LOCAL_SETTINGS_NAME = ExportImageDialog.class.getSimpleName();

		private String targetPath;

		private String author;

		private String title;

		private String company;

		private String logoFilePath;

		private ImageFormat imageFormat;

		private final DiagramFormat[] diagramFormats;

		/**
		 * Constructor
		 * 
		 * @param defaultTitle
		 * @param diagramFormats
		 */
		public Data(String defaultTitle, DiagramFormat[] diagramFormats) {
			// Each text value goes through a setter that turns null into an empty string, so the
			// string getters never return null.
			this.diagramFormats = diagramFormats;
			setTargetPath(ModelDocDialogSettingsHelper.getTarget(null, LOCAL_SETTINGS_NAME));
			setAuthor(ModelDocDialogSettingsHelper.getAuthor(null, null));
			// The title comes from the caller, not from settings, and save never stores it.
			setTitle(defaultTitle);
			setCompany(ModelDocDialogSettingsHelper.getCompany(null, null));
			setLogoFilePath(ModelDocDialogSettingsHelper.getLogo(null, null));
			// The first format is the fallback, and its name is also passed as the default when no
			// format has been saved.
			ImageFormat defaultDiagramFormat = diagramFormats[0].format;
			String imgFormatName = ModelDocDialogSettingsHelper.getDiagramFormat(defaultDiagramFormat.name(),
					LOCAL_SETTINGS_NAME);
			setImageFormat(defaultDiagramFormat);
			// The saved name is matched against each supported format's name(); a name that is not
			// in diagramFormats leaves the first format selected.
			for (DiagramFormat format : diagramFormats) {
				if (format.format.name().equals(imgFormatName)) {
					setImageFormat(format.format);
					break;
				}
			}
		}

		/**
		 * Saves dialog values
		 */
		public void save() {
			// The target path and format are saved under this dialog's key, and author, company
			// and logo under the null key, which matches how the constructor reads them.
			ModelDocDialogSettingsHelper.putTarget(getTargetPath(), LOCAL_SETTINGS_NAME);
			ModelDocDialogSettingsHelper.putAuthor(getAuthor(), null);
			ModelDocDialogSettingsHelper.putCompany(getCompany(), null);
			ModelDocDialogSettingsHelper.putLogo(getLogoFilePath(), null);
			ModelDocDialogSettingsHelper.putDiagramFormat(getImageFormat().name(), LOCAL_SETTINGS_NAME);
		}

		/**
		 * Private, but the enclosing dialog calls it; outside callers cannot change the target
		 * path or format.
		 */
		private void setTargetPath(String targetPath) {
			this.targetPath = StringUtils.defaultString(targetPath);
		}

		/**
		 * Sets image author
		 * 
		 * @param author Image author
		 */
		public void setAuthor(String author) {
			this.author = StringUtils.defaultString(author);
		}

		/**
		 * Sets image title
		 * 
		 * @param title Image title
		 */
		public void setTitle(String title) {
			this.title = StringUtils.defaultString(title);
		}

		/**
		 * Sets image company
		 * 
		 * @param company Image company
		 */
		public void setCompany(String company) {
			this.company = StringUtils.defaultString(company);
		}

		public void setLogoFilePath(String logoFilePath) {
			this.logoFilePath = StringUtils.defaultString(logoFilePath);
		}

		private void setImageFormat(ImageFormat imageFormat) {
			this.imageFormat = imageFormat;
		}

		/**
		 * @return image target path
		 */
		public String getTargetPath() {
			return targetPath;
		}

		/**
		 * @return Image author
		 */
		public String getAuthor() {
			return author;
		}

		/**
		 * @return Image title
		 */
		public String getTitle() {
			return title;
		}

		/**
		 * @return Image company
		 */
		public String getCompany() {
			return company;
		}

		public String getLogoFilePath() {
			return logoFilePath;
		}

		/**
		 * @return Image format
		 */
		public ImageFormat getImageFormat() {
			return imageFormat;
		}

		/**
		 * Linear scan by identity; because the constructor and imageFormatChanged only ever store
		 * formats taken from diagramFormats, a match is found.
		 */
		public DiagramFormat getDiagramFormat() {
			for (DiagramFormat dFormat : diagramFormats) {
				if (dFormat.format == getImageFormat()) {
					return dFormat;
				}
			}
			return null;
		}

	}

}
