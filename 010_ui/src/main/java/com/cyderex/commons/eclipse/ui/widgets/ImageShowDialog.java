package com.cyderex.commons.eclipse.ui.widgets;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.CommonUIPlugin;
import com.cyderex.commons.eclipse.ui.dialogs.CommonTrayDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.eclipse.ui.graphics.SystemColor;

import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * Custom dialog to show a list of image.
 * The dialog alone handle input shortcut to change the image of the next or previous image.
 * In the constructor you have to specifies {@link DataProvider data provider} that setup a callback method
 * invoked, separetely for each index meaning, whenerver the user request to change the dialog current image
 * or when the dialog is first open. 
 */
public class ImageShowDialog extends CommonTrayDialog
{
	private static final int MIN_WIDTH = 320; // pixel
	private static final int MIN_HEIGHT = 200; // pixel
	private static final int RIGHT_WIDTH = 200; // pixel
	private static final int BOTTOM_BAR_HEIGHT = 50; // pixel
	
	private static final String COUTER_SEP =" / "; //$NON-NLS-1$

	/**
	 * Each constant requires a live image when the enum is initialised; a missing or disposed
	 * image makes the first use of ButtonCode fail.
	 */
	private enum ButtonCode {
		PREVIOUS(CommonImage.BACK.get(), "Previous"),
		NEXT(CommonImage.FORWARD.get(), "Next"),
		;
		
		public final Image image;
		public final String tooltip;
		ButtonCode(Image image, String tooltip) {
			this.image = image;
			this.tooltip = Strings.nullToEmpty(tooltip);
			Preconditions.checkArgument(this.image != null && !this.image.isDisposed());
		}
		
	}
	
	/**
	 * The common data interface with {@link Image} as the data content and
	 * {@link #getIndex() index} a progressive number respect the data context.
	 * 
	 * @see DataProvider
	 */
	private interface IData {

		/**
		 * @return the image not disposed
		 */
		Image getImage();
		
		/**
		 * @return the preogressive index relative to a context
		 */
		int getIndex();
		
		/**
		 * dispose this data
		 */
		void dispose();
		
	}
	
	/**
	 * {@link IData Data} that store an {@link Image image} and
	 * its index
	 */
	private static class Data implements IData {
		
		private Image fImage;
		private final int fIndex;
		
		/**
		 * Create data
		 * @param image the store imamge
		 * @param index the data index
		 */
		public Data(Image image, int index) {
			super();
			fIndex = index;
			setImage(image);
		}

		private final void setImage(Image image) {
			Preconditions.checkState(image != null && !image.isDisposed());
			fImage = image;
		}
		
		@Override
		public final Image getImage() {
			return fImage;
		}
		
		@Override
		public final int getIndex() {
			return fIndex;
		}
		
		@Override
		public void dispose() {
			if (fImage != null && !fImage.isDisposed()) {
				fImage.dispose();
			}
			fImage = null;
		}
		
	}

	/**
	 * Defines a method that provide a image for a specifid index.
	 * This method is invoked by the dialog
	 */
	public interface DataProvider {
		/**
		 * @return the data size
		 */
		int getSize();
		
		/**
		 * Create the new image data
		 * @param index the data index
		 * @param device the used {@link Device}.
		 * @return the creted image
		 */
		Image create(int index, Device device);
	}

	private static final class FixedImageData extends Data {
		
		/**
		 * 
		 * @param image the fixed data to store
		 * @param index the data index
		 */
		public FixedImageData(Image image, int index) {
			super(image, index);
		}
		
		/**
		 * Fixed data holds shared images, so disposing it must not release them.
		 */
		@Override
		public void dispose() {
			// prevent to dispose fixed data
		}
		
	}

	// Shared images, never disposed by the dialog
	private static final Image ERROR_IMAGE = CommonImage.ERROR.get();
	private static final Image NO_INPUT_IMAGE = CommonImage.ERROR.get();
	private static final Image LOADING_IMAGE = CommonImage.TRANSPARENT.get();
	
	private final DataProvider fDataProvider;
	private final int fSize;
	private final int fPreferredCanvasWidth;
	private final int fPreferredCanvasHeight;
	
	/**
	 * The current {@link Data}
	 */
	private IData fCurrentData = new FixedImageData(LOADING_IMAGE, -1);
	private Label fCanvas;
	private Label fCouterLabel;
	
	private boolean first = true;
	
	private final Map<ButtonCode, Control> fButtonsMap = Maps.newHashMap();
	private final Listener fKeyListener = new Listener() {
		@Override
		public void handleEvent(Event event) {
			try {
				// Enter and Escape both close the dialog.
				if (event.character == SWT.CR || event.character == SWT.ESC) {
					cancelPressed();
					return;
				}
				ButtonCode code = null;
				switch(event.keyCode) {
					case SWT.ARROW_RIGHT:
					case SWT.ARROW_DOWN:
						code = ButtonCode.NEXT;
						break;
					case SWT.ARROW_LEFT:
					case SWT.ARROW_UP:
						code = ButtonCode.PREVIOUS;
						break;
				}
				if (code == null) {
					return;
				}
				// Arrow keys act only while the matching button is enabled, which keeps the index
				// in range. doit=false consumes the key so the focused widget does not handle it
				// too.
				if (fButtonsMap.get(code).isEnabled()) {
					performButton(code);
					event.doit = false;
				}
			}
			catch(Throwable exception) {
				Logs.logError(exception, null, CommonUIPlugin.getDefault().getBundle());
			}
		}
	};
	
	public ImageShowDialog(Shell shell, DialogConfiguration config, DataProvider dataProvider) {
		this(shell, config, dataProvider, -1, -1);
	}

	public ImageShowDialog(Shell shell, DialogConfiguration config, DataProvider dataProvider, int preferredCanvasWidth, int preferredCanvasHeight) {
		super(shell, config);
		Preconditions.checkNotNull(dataProvider);
		fDataProvider = dataProvider;
		// A negative size from the provider is treated as empty.
		fSize = Math.max(fDataProvider.getSize(), 0);
		fPreferredCanvasWidth = preferredCanvasWidth;
		fPreferredCanvasHeight = preferredCanvasHeight;
	}
	
	@Override
	public void create() {
		super.create();
		// Runs after super.create() so every existing child gets the key listener. Controls added
		// later do not get it.
		installListener(getShell(), fKeyListener);
		// set the first data
		getShell().addListener(SWT.Show,new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					// The loading image is shown first. The real image is created in a later
					// event-loop turn, so the dialog can paint before the provider runs.
					if (fSize > 0) {
						showImage(LOADING_IMAGE);
						event.display.asyncExec(new Runnable() {
							@Override
							public void run() {
								try {
									changeImage(true);
								}
								catch(Throwable exception) {
									Logs.logError(exception, null, CommonUIPlugin.getDefault().getBundle());
								}
							}
						});
					}
					else {
						showImage(NO_INPUT_IMAGE);
					}
				}
				catch(Throwable exception) {
					Logs.logError(exception, null, CommonUIPlugin.getDefault().getBundle());
				}
			}
		});
		
		// Releases the provider's image when the dialog closes.
		getShell().addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event event) {
				disposeCurrentData();
			}
		});
	}
	
	private void installListener(Control ctrl, Listener listener) {
		if (ctrl == null || ctrl.isDisposed()) {
			return;
		}
		ctrl.addListener(SWT.KeyDown, listener);
		if (ctrl instanceof Composite) {
			for(Control child: ((Composite) ctrl).getChildren()) {
				installListener(child, listener);
			}
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setBackground(SystemColor.WIDGET_BACKGROUND.get());
		Composite mainArea = (Composite) super.createDialogArea(parent);
		
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(mainArea);
		mainArea.setBackground(mainArea.getParent().getBackground());
		fCanvas = new Label(mainArea, SWT.NONE); 
		fCanvas.setBackground(fCanvas.getParent().getBackground());
		fCanvas.setSize(0, 0);
		fCanvas.setAlignment(SWT.CENTER);
		Label label = new Label(mainArea, SWT.SEPARATOR | SWT.HORIZONTAL);
		label.setBackground(label.getParent().getBackground());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(label);
		return mainArea;
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		Composite bar = new Composite(parent, SWT.NONE);
		bar.setFont(bar.getParent().getFont());
		bar.setBackground(bar.getParent().getBackground());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).hint(SWT.DEFAULT, BOTTOM_BAR_HEIGHT).applyTo(bar);
		// The bar has three columns: an empty left bar, the navigation buttons, and the counter
		// with Close. The side bars share RIGHT_WIDTH, which keeps the navigation centred.
		GridLayoutFactory.swtDefaults().numColumns(3).spacing(0, 0).margins(0, 0).applyTo(bar);
		// empty left bar
		createExtBar(bar);
		
		Composite dirCtrlBar = new Composite(bar, SWT.NONE);
		dirCtrlBar.setBackground(dirCtrlBar.getParent().getBackground());
		dirCtrlBar.setFont(dirCtrlBar.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(dirCtrlBar);
		// There is one column per button plus two grabbing spacer labels that centre the buttons.
		GridLayoutFactory.swtDefaults().numColumns(ButtonCode.values().length + 2).equalWidth(false).spacing(2, 0).margins(0, 0).applyTo(dirCtrlBar);
		
		Label label = new Label(dirCtrlBar, SWT.NONE);
		label.setBackground(label.getParent().getBackground());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(label);
		for(final ButtonCode code: ButtonCode.values()) {
			final ImageHyperlink btn = new ImageHyperlink(dirCtrlBar, SWT.NONE);
			btn.setToolTipText(code.tooltip);
			btn.setImage(code.image);
			btn.setUnderlined(false);
			btn.setBackground(btn.getParent().getBackground());
			btn.setFont(btn.getParent().getFont());
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, true).applyTo(btn);
			btn.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					performButton(code);
				}
			});
			// The buttons stay disabled until the first updateButtonBar call sets them from the
			// current index.
			btn.setEnabled(false);
			fButtonsMap.put(code, btn);
		}
		label = new Label(dirCtrlBar, SWT.NONE);
		label.setBackground(label.getParent().getBackground());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(label);
	
		
		Composite rightBar = createExtBar(bar);
		GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(7, 0).applyTo(rightBar);
		fCouterLabel = new Label(rightBar, SWT.NONE);
		fCouterLabel.setAlignment(SWT.RIGHT);
		fCouterLabel.setFont(fCouterLabel.getParent().getFont());
		fCouterLabel.setBackground(fCouterLabel.getParent().getBackground());
		// The width fits "n / n" at the largest n. For 120 images that is 3*2+3 = 9 characters.
		GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).grab(true, false)
				.hint(Dialogs.charsToPixels(fCouterLabel, Integer.toString(fSize).length() * 2 +COUTER_SEP.length(), 1).x, SWT.DEFAULT)
				.applyTo(fCouterLabel);
		
		Button okButton = new Button(rightBar, SWT.NONE);
		okButton.setText(IDialogConstants.CLOSE_LABEL);
		okButton.setFont(okButton.getParent().getFont());
		setButtonLayoutData(okButton);
		GridData layoutData = (GridData) okButton.getLayoutData();
		layoutData.verticalAlignment = SWT.CENTER;
		layoutData.grabExcessVerticalSpace = true;
		okButton.setLayoutData(layoutData);
		okButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				cancelPressed();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
		okButton.setEnabled(true);
		return bar;
	}

	private final static Composite createExtBar(Composite bar) {
		Composite extbar = new Composite(bar, SWT.NONE);
		extbar.setFont(extbar.getParent().getFont());
		extbar.setBackground(extbar.getParent().getBackground());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, true).hint(RIGHT_WIDTH,SWT.DEFAULT).applyTo(extbar);
		return extbar;
	}
	
	/**
	 * Update the buttons bar after changes of the current data
	 */
	private final void updateButtonBar() {
		int currentIndex = -1;
		if (fCurrentData == null || fSize <= 0) {
			fCouterLabel.setText(""); //$NON-NLS-1$
		}
		else {
			currentIndex = fCurrentData.getIndex();
			fCouterLabel.setText(new StringBuilder().append(currentIndex + 1).append(COUTER_SEP).append(fSize).toString());
		}
		fCouterLabel.setToolTipText(fCouterLabel.getText());
		// Example with 3 images at index 0: Previous is disabled and Next is enabled. With no
		// data, or a size of 0, both are disabled.
		fButtonsMap.get(ButtonCode.PREVIOUS).setEnabled(fCurrentData !=null && currentIndex > 0 ? true : false);
		fButtonsMap.get(ButtonCode.NEXT).setEnabled(fCurrentData !=null && currentIndex < fSize-1 ? true : false);
		for(Control btn: fButtonsMap.values()) {
			btn.update();
		}
	}
	
	/**
	 * dispose current data image 
	 */
	private final void disposeCurrentData() {
		try {
			if (fCurrentData != null) {
				fCurrentData.dispose();
			}
		}
		catch(Throwable exception) {
			Logs.logError(exception, null, CommonUIPlugin.getDefault().getBundle());
		}
		finally {
			// The field is cleared even if dispose throws, so the same data is never disposed
			// twice.
			fCurrentData = null;
		}
	}
	
	/**
	 * 
	 * Change the current image according the provided direction.
	 * @param next the forward flag. If <code>true</code> the data next index is created, otherwise 
	 * the previous index is created. if the index ins't valid or a problem occurrs on
	 * data creation, the error image is used
	 */
	private final void changeImage(final boolean next) {
		try {
			// The new index comes from the current data before it is disposed. The initial
			// placeholder has index -1, so the first forward step lands on 0.
			final int newIndex = fCurrentData.getIndex() + (next ? 1 : -1);
			// Only one image from the provider is alive at a time: the old one is released before
			// the next one is created.
			disposeCurrentData();
			showImage(LOADING_IMAGE);
			BusyIndicator.showWhile(null, new Runnable() {
				@Override
				public void run() {
					try {
						// An out-of-range index is only logged here. fCurrentData stays null, so
						// the next line throws and the error image is shown with both buttons
						// disabled.
						Preconditions.checkState(newIndex >= 0 && newIndex < fSize);
						fCurrentData = createData(fDataProvider,newIndex, getShell().getDisplay());
					}
					catch(Throwable exception) {
						Logs.logError(exception, null, CommonUIPlugin.getDefault().getBundle());
					}
				}
			});
			showImage(fCurrentData.getImage());
		}
		catch(Throwable exception) {
			showImage(ERROR_IMAGE);
			Logs.logError(exception, null, CommonUIPlugin.getDefault().getBundle());
		}
	}
	
	/**
	 * Create {@link Data}
	 * @return a {@link IData} associated to index.
	 */
	private final static IData createData(DataProvider dataProvider, int index, Device device) {
		try {
			Image image = dataProvider.create(index, device);
			return new Data(image, index);
		}
		catch(Throwable exception) {
			// If the provider throws, or returns a null or disposed image, a shared error image is
			// used. It is wrapped as fixed data so it is never disposed.
			Logs.logError(exception, null, CommonUIPlugin.getDefault().getBundle());
			return new FixedImageData(ERROR_IMAGE, index);
		}
	}

	/**
	 * Show the image resizing the dialog if the new image has enough large bounds
	 * @param image the image to show
	 */
	private void showImage(Image image) {
		try {
			
			Rectangle displayBounds = getShell().getDisplay().getBounds();
			displayBounds.width -= 50;
			displayBounds.height -= 50;
			Point oldSize = fCanvas.getSize();
			Rectangle imageBounds = image.getBounds();
			// The canvas never shrinks. It is at least MIN_WIDTH x MIN_HEIGHT, and the image size
			// is capped to the display less 50 px. Example: display 1920x1080, old 320x200, image
			// 2500x600 gives 1870x600.
			Point newSize = new Point(
				Math.max(MIN_WIDTH, Math.max(oldSize.x, Math.min(displayBounds.width, imageBounds.width))),
				Math.max(MIN_HEIGHT, Math.max(oldSize.y, Math.min(displayBounds.height, imageBounds.height)))
			);
			// The preferred size applies only on the first show. It overrides the computed value,
			// even if that value is smaller.
			if (first) {
				// on first show use the preferred canvas size, when given
				if (fPreferredCanvasWidth > 0) {
					newSize.x = fPreferredCanvasWidth;
				}
				if (fPreferredCanvasHeight > 0) {
					newSize.y = fPreferredCanvasHeight;
				}
			}
			
			fCanvas.setImage(image);
			fCanvas.update();
			// Relayout is skipped when the size is unchanged. The canvas starts at 0x0, and the
			// minimum size is larger, so the first show always lays out.
			if (oldSize.equals(newSize)) {
				return;
			}
			// The old shell centre is recorded so the resized shell can be moved back around the
			// same point.
			Rectangle oldShellBounds = getShell().getBounds();
			Point oldCenter = new Point(
				oldShellBounds.x + oldShellBounds.width / 2,
				oldShellBounds.y + oldShellBounds.height / 2
			);
			GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).grab(true, true).hint(newSize).applyTo(fCanvas);
			getShell().pack();
			Rectangle newShellBounds = getShell().getBounds();
			Point newCenter = new Point(
				newShellBounds.x + newShellBounds.width / 2,
				newShellBounds.y + newShellBounds.height / 2
			);
			
			Point offset = new Point(
				oldCenter.x - newCenter.x,
				oldCenter.y - newCenter.y
			);
			
			Point location = getShell().getLocation();
			// The shell is kept at non-negative coordinates, then pulled back so its right and
			// bottom edges stay inside the reduced display bounds.
			location.x = Math.max(location.x + offset.x, 0);
			location.y = Math.max(location.y + offset.y, 0);
			location.x -= Math.max(
				location.x + newShellBounds.width - (displayBounds.x + displayBounds.width), 0);
			location.y -= Math.max(
				location.y + newShellBounds.height - (displayBounds.y + displayBounds.height), 0);
			
			getShell().setLocation(location);
		}
		finally {
			// Runs even if showing failed, so the preferred size is used once and the buttons
			// always reflect fCurrentData.
			first = false;
			updateButtonBar();
		}
	}
	
	/**
	 * Perfom action for the provided {@link ButtonCode}
	 * @param code then code to perform
	 */
	private void performButton(final ButtonCode code) {
		if (code == ButtonCode.PREVIOUS) {
			changeImage(false);
		}
		else if (code == ButtonCode.NEXT) {
			changeImage(true);
		}
		else {
			throw new RuntimeException("Unexpected code " + code); //$NON-NLS-1$
		}
	}
}
