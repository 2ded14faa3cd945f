/*
 * Builds the "Page Zoom" tab of the print setup dialog, which keeps a print zoom, a grid of
 * printer sheets and a scaled preview in step through the shared MFPrintSetupData. In "Adjust to"
 * mode the zoom combo sets the scale, and dataChanged works out how many sheets across and down
 * the drawing needs. In "Fit to" mode the column and row fields set the grid, and dataChanged
 * works out the largest scale that fits it. Widget listeners store parsed input in the shared data
 * and call notifyDataChanged; dataChanged then refreshes the summary labels, enables the active
 * mode's controls, writes derived values back into the widgets and redraws the preview, whose
 * paint listener reads the same data on every paint.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.ExportDiagramImageAction;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.properties.TextChangeHelper;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.commons.MultipleRunner;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * One tab of the print setup dialog; the inherited getPrintSetupData gives the shared settings,
 * and notifyDataChanged is called after each stored change.
 */
public class MFPrintSetZoom extends MFPrintSetupDialog.MFPrintSetupTab {

	/**
	 * Unit for the paper-size labels in dataChanged: a length in inches is multiplied by ratio and
	 * shown with suffix, so with INCH (ratio 1) an 8.0-inch page reads "8.0 in.".
	 */
	public static enum METRIC {
		MM(254f, "mm"), //$NON-NLS-1$
		INCH(1f, "in."); //$NON-NLS-1$
		public final float ratio;
		public final String suffix;
		METRIC(float ratio, String suffix) {this.ratio=ratio; this.suffix=suffix;}
	}
	
	// ------------------------------------
	
	private static final String[] ZOOM_VALUES = 
		new String[]{ "10%", "20%", "50%", "75%", "100%", "200%", "400%" };
		
	/**
	 * Lower color of the preview background; it is set as the GC background, and
	 * fillGradientRectangle blends from the foreground color to the background color.
	 */
	private static final Color PREVIEW_BG_COLOR_0 = 
		new Color(null, 120, 120, 120);
	
	/**
	 * Upper color of the preview background, passed as the GC foreground.
	 */
	private static final Color PREVIEW_BG_COLOR_1 = 
		new Color(null, 200, 200, 200);
	
	/**
	 * Fill of the folded corner drawn when the thumbnail preview is off.
	 */
	private static final Color PREVIEW_PAGE_BG_COLOR = 
		new Color(null, 240, 240, 240);
	
	/**
	 * Color of the diagonal hatching that marks the whole sheet area behind the drawing page.
	 */
	private static final Color PREVIEW_PAGE_BG_LINE_COLOR = 
		new Color(null, 0, 160, 0);
	
	/**
	 * Inset in pixels of the preview from the panel's top-left corner; it is also taken twice off
	 * the preview's width and height.
	 */
	private static final int PREVIEW_MARGIN = 10;

	/**
	 * Extra pixels taken off the preview width and height on top of both margins; a 400x300 panel
	 * gives a 376x276 preview at (10,10).
	 */
	private static final int PREVIEW_BG_GAP = 4;

	// ------------------------------------
	
	private Button enablePreviewBtn;
	/**
	 * Summary labels, filled by dataChanged; they stay empty until the first refresh.
	 */
	private Label printerPaperLabel;
	private Label drawingPageLabel;
	private Label printZoomLabel;
	/**
	 * Panel whose paint listener draws the preview; dataChanged calls redraw on it after every
	 * update.
	 */
	private Composite previewPanel;
	/**
	 * Printable layer figure of the editor's root edit part, painted scaled into the preview as a
	 * thumbnail.
	 */
	private IFigure thumbnailFigure;
	/**
	 * Only INCH is assigned here, so the summary labels use inches.
	 */
	private METRIC metric = METRIC.INCH;
	/**
	 * Copy of the preview check box state that the paint listener reads; only dataChanged
	 * refreshes it, so a toggle shows once that refresh has run.
	 */
	private boolean showThumbnail = true;
	/**
	 * Mode radio buttons; dataChanged tests only fitBtn, so whenever fitBtn is not selected the
	 * tab behaves as adjust mode.
	 */
	private Button adjustBtn;
	private Button fitBtn;
	/**
	 * Editable zoom combo for adjust mode; dataChanged disables it in fit mode.
	 */
	private CCombo2 adjustCombo;
	/**
	 * Sheet count fields for fit mode; dataChanged disables them in adjust mode and writes the
	 * derived counts back into them.
	 */
	private Text columnsText;
	private Text rowsText;
	
	// ------------------------------------
	
	public MFPrintSetZoom(MFPrintSetupDialog printSetupDialog) {
		super(printSetupDialog);
	}

	// ------------------------------------
	
	@Override
	public TabItem createControl(TabFolder tabFolder) {
		// Appends the tab after any existing ones by using the current tab count as the insertion
		// index.
		TabItem tabItem = new TabItem(tabFolder, SWT.NONE, tabFolder.getTabList().length);
		tabItem.setText("Page Zoom"); //$NON-NLS-1$

		// Two-column grid: a left column for the controls and summary, and a right column for the
		// preview.
		Composite panel = new Composite(tabFolder, SWT.NONE);
		panel.setBackground( panel.getParent().getBackground() );
		panel.setFont( panel.getParent().getFont() );
		GridData compGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		panel.setLayoutData(compGridData);
		{
			GridLayout compGridLayout = new GridLayout(2, false);
			compGridLayout.verticalSpacing = 6;
			compGridLayout.horizontalSpacing = 6;
			compGridLayout.marginHeight = 6;
			compGridLayout.marginWidth = 6;
			panel.setLayout(compGridLayout);
		}
		
		Composite leftPanel = new Composite(panel, SWT.NONE);
		leftPanel.setFont( leftPanel.getParent().getFont() );
		// The left column neither grabs nor fills extra space, so resizing the dialog enlarges
		// only the preview.
		GridData leftPanelGridData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		leftPanel.setLayoutData(leftPanelGridData);
		{
			GridLayout leftPanelGridLayout = new GridLayout();
			leftPanelGridLayout.verticalSpacing = 0;
			leftPanelGridLayout.horizontalSpacing = 0;
			leftPanelGridLayout.marginHeight = 0;
			leftPanelGridLayout.marginWidth = 0;
			leftPanel.setLayout(leftPanelGridLayout);
		}
		fillLeftPanel(leftPanel);
		
		Composite rightPanel = new Composite(panel, SWT.NONE);
		rightPanel.setFont( rightPanel.getParent().getFont() );
		GridData rightPanelGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		rightPanel.setLayoutData(rightPanelGridData);
		{
			GridLayout rightPanelGridLayout = new GridLayout();
			rightPanelGridLayout.verticalSpacing = 0;
			rightPanelGridLayout.horizontalSpacing = 0;
			rightPanelGridLayout.marginHeight = 0;
			rightPanelGridLayout.marginWidth = 0;
			rightPanel.setLayout(rightPanelGridLayout);
		}
		// Depends on the dialog's edit part viewer in the print setup data, because the preview
		// paints from its root.
		fillRightPanel(rightPanel);
		
		tabItem.setControl(panel);
		return tabItem;
	}
	
	/**
	 * Stacks the mode controls, a separator and the summary grid from top to bottom; only the
	 * controls panel grabs vertical space, which keeps the summary at the bottom.
	 */
	private void fillLeftPanel(Composite leftPanel) {
		Composite ctrlsPanel = new Composite(leftPanel, SWT.NONE);
		ctrlsPanel.setFont( ctrlsPanel.getParent().getFont() );
		GridData ctrlsPanelGridData = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		ctrlsPanel.setLayoutData(ctrlsPanelGridData);
		fillControlsPanel(ctrlsPanel);
		
		Label separator = DialogUtils.createSeparator(leftPanel, SWT.NONE);
		GridData separatorGridData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		separatorGridData.heightHint = 10;
		separator.setLayoutData(separatorGridData);
		
		Composite summaryPanel = new Composite(leftPanel, SWT.NONE);
		summaryPanel.setFont( summaryPanel.getParent().getFont() );
		GridData summaryPanelGridData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		summaryPanel.setLayoutData(summaryPanelGridData);
		{
			GridLayout summaryPanelGridLayout = new GridLayout(2, false);
			summaryPanelGridLayout.horizontalSpacing = 5;
			summaryPanelGridLayout.verticalSpacing = 2;
			summaryPanelGridLayout.marginHeight = 0;
			summaryPanelGridLayout.marginWidth = 0;
			summaryPanel.setLayout(summaryPanelGridLayout);
		}
		{

			// The check box spans both summary columns and starts from showThumbnail.
			enablePreviewBtn = DialogUtils.createCheckButton(summaryPanel, " Enable preview"); //$NON-NLS-1$
			enablePreviewBtn.setLayoutData( new GridData(SWT.FILL,SWT.FILL, false,false, 2,1) );
			enablePreviewBtn.setSelection(showThumbnail);
			enablePreviewBtn.addSelectionListener( new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					// Only requests a refresh; the new state reaches showThumbnail when
					// dataChanged reads the button.
					notifyDataChanged();
				}
			});

			// Each summary row is a caption plus a label that grabs the horizontal space and is
			// filled by dataChanged.
			Label printerPaperCaption = new Label(summaryPanel, SWT.NONE);
			printerPaperCaption.setText("Printer paper:"); //$NON-NLS-1$
			printerPaperCaption.setLayoutData( new GridData(SWT.FILL,SWT.FILL, false,false, 1,1) );
			printerPaperLabel = new Label(summaryPanel, SWT.NONE);
			printerPaperLabel.setText("");
			printerPaperLabel.setLayoutData( new GridData(SWT.FILL,SWT.FILL, true,false, 1,1) );

			Label drawingPageCaption = new Label(summaryPanel, SWT.NONE);
			drawingPageCaption.setText("Drawing page:"); //$NON-NLS-1$
			drawingPageCaption.setLayoutData( new GridData(SWT.FILL,SWT.FILL, false,false, 1,1) );
			drawingPageLabel = new Label(summaryPanel, SWT.NONE);
			drawingPageLabel.setText("");
			drawingPageLabel.setLayoutData( new GridData(SWT.FILL,SWT.FILL, true,false, 1,1) );

			Label printZoomCaption = new Label(summaryPanel, SWT.NONE );
			printZoomCaption.setText("Print zoom:"); //$NON-NLS-1$
			printZoomCaption.setLayoutData( new GridData(SWT.FILL,SWT.FILL, false,false, 1,1) );
			printZoomLabel = new Label(summaryPanel, SWT.NONE);
			printZoomLabel.setText("");
			printZoomLabel.setLayoutData( new GridData(SWT.FILL,SWT.FILL, true,false, 1,1) );
		}		
	}
	
	/**
	 * Four-column grid. Row one holds the adjust radio and the combo, two columns each. Row two
	 * holds the fit radio, the columns field across two columns and the "across" label. Row three
	 * holds the "by" label, the rows field across two columns and the "down" label.
	 */
	private void fillControlsPanel(Composite ctrlsPanel) {
		GridLayout ctrlsPanelGridLayout = new GridLayout(4, false);
		ctrlsPanelGridLayout.horizontalSpacing = 2;
		ctrlsPanelGridLayout.verticalSpacing = 6;
		ctrlsPanelGridLayout.marginHeight = 0;
		ctrlsPanelGridLayout.marginWidth = 0;
		ctrlsPanelGridLayout.marginTop = 3;
		ctrlsPanelGridLayout.marginRight = 12;
		ctrlsPanel.setLayout(ctrlsPanelGridLayout);
		{
			adjustBtn = DialogUtils.createRadioButton(ctrlsPanel, " Adjust to "); //$NON-NLS-1$
			adjustBtn.setLayoutData( new GridData(SWT.FILL,SWT.CENTER, false,false, 2,1) );
			// Adjust mode is selected first, so the first refresh derives the sheet counts from
			// the current scale.
			adjustBtn.setSelection(true);
			adjustBtn.addSelectionListener( new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					notifyDataChanged();
				}
			});
			
			// Preset zooms; the combo is editable so that any percentage can be typed.
			adjustCombo = CCombo2.createCCombo2( ctrlsPanel, ZOOM_VALUES );
	        adjustCombo.setEditable(true);
			adjustCombo.setLayoutData( new GridData(SWT.FILL,SWT.CENTER, false,false, 2,1) );
			{
				final TextChangeHelper adjustComboTextListener = new TextChangeHelper() {
					@Override
					public void textChanged(Control control) {
						try {
							// Parses typed text such as "75%" or "75": a trailing percent sign is
							// cut off, the rest is trimmed and divided by 100, giving 0.75. Text
							// that does not parse, such as "abc" or "75% " with a space after the
							// sign, returns without touching the scale.
							float oldScale = getPrintSetupData().getScale();
							String newValue = adjustCombo.getTextWidget().getText();
							float scale = 1f;
							try {
								if (newValue.endsWith("%")) newValue = newValue.substring(0, newValue.length()-1);//$NON-NLS-1$
								newValue = newValue.trim();
								scale = Float.parseFloat(newValue) / 100f;
							} catch (Throwable t) {
								return;
							}
							// The scale is stored even when it is equal, but notification happens
							// only on a change, so retyping the same value causes no refresh.
							getPrintSetupData().setScale(scale);
							if (oldScale!=scale) {
								notifyDataChanged();
							}
						} catch (Exception exc) {
							Logs.logError(exc, MFUIPlugin.getDefault().getBundle());
						}
					}
				};
				// The same handler is registered on the combo's inner text widget through both
				// TextChangeHelper calls.
				adjustComboTextListener.startListeningForEnter( adjustCombo.getTextWidget() );
				adjustComboTextListener.startListeningTo(adjustCombo.getTextWidget());
				// Picking a preset does not go through the text handler: the selected item is
				// trimmed and its percent sign removed, so "200%" becomes a scale of 2.0.
				adjustCombo.addSelectionListener( new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						try {
							int index = adjustCombo.getSelectionIndex();
							String[] items = adjustCombo.getItems();
							// Guards against no selection (index -1) and against an index past the
							// item list.
							if (index >= 0 && index < items.length) {
								float oldScale = getPrintSetupData().getScale();
								String newValue = items[index].trim();
								if (newValue.endsWith("%")) newValue = newValue.substring(0, newValue.length()-1);//$NON-NLS-1$
								newValue = newValue.trim();
								float scale = Float.parseFloat(newValue) / 100f;
								getPrintSetupData().setScale(scale);
								if (oldScale!=scale) {
									notifyDataChanged();
								}
							}
						} catch (Exception exc) {
							Logs.logError(exc, MFUIPlugin.getDefault().getBundle());
						}
					}
				});
			}

			// The fit radio takes one column, followed on the same row by the columns field.
			fitBtn = DialogUtils.createRadioButton(ctrlsPanel, " Fit to "); //$NON-NLS-1$
			fitBtn.setLayoutData( new GridData(SWT.FILL,SWT.CENTER, false,false) );
			fitBtn.addSelectionListener( new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					notifyDataChanged();
				}
			});
			
			columnsText = DialogUtils.createText(ctrlsPanel);
			GridData columnsGridData = new GridData(SWT.FILL,SWT.CENTER, false,false, 2,1);
			// Width hint of six average characters; the rows field below shares the same two grid
			// columns.
			columnsGridData.widthHint = DialogUtils.convertWidthInCharsToPixels(columnsText, 6);
			columnsText.setLayoutData( columnsGridData );

			Label acrossLabel = new Label(ctrlsPanel, SWT.NONE);
			acrossLabel.setText(" sheet(s) across"); //$NON-NLS-1$
			acrossLabel.setLayoutData( new GridData(SWT.FILL,SWT.CENTER, false,false, 1,1) );

			Label byLabel = new Label(ctrlsPanel, SWT.NONE);
			byLabel.setText("by  "); //$NON-NLS-1$
			byLabel.setAlignment(SWT.RIGHT);
			byLabel.setLayoutData( new GridData(SWT.FILL,SWT.CENTER, false,false, 1,1) );

			rowsText = DialogUtils.createText(ctrlsPanel);
			rowsText.setLayoutData( new GridData(SWT.FILL,SWT.CENTER, false,false, 2,1) );

			Label downLabel = new Label(ctrlsPanel, SWT.NONE);
			downLabel.setText(" sheet(s) down"); //$NON-NLS-1$
			downLabel.setLayoutData( new GridData(SWT.FILL,SWT.CENTER, false,false, 1,1) );

			// Shared by both sheet-count fields. Each value is parsed on its own, and anything
			// that is not a positive integer, such as "", "0" or "-3", falls back to 1 because the
			// failed parse or assertion is caught.
			final TextChangeHelper sizeTextListener = new TextChangeHelper() {
				@Override
				public void textChanged(Control control) {
					try {
						int oldColumns = getPrintSetupData().getColumns();
						int oldRows = getPrintSetupData().getRows();

						int c = 1;
						try {
							c = Integer.parseInt( columnsText.getText() );
							Assert.isTrue(c>0);
						} catch (Throwable t) {
							c = 1;
						}
						int r = 1;
						try {
							r = Integer.parseInt( rowsText.getText() );
							Assert.isTrue(r>0);
						} catch (Throwable t) {
							r = 1; 
						}

						// Both counts are written on every call, even when only one field changed;
						// a refresh is requested only if either differs from its stored value.
						getPrintSetupData().setColumns(c);
						getPrintSetupData().setRows(r);

						if (oldColumns!=c || oldRows!=r) {
							notifyDataChanged();
						}
					} catch (Exception exc) {
						Logs.logError(exc, MFUIPlugin.getDefault().getBundle());
					}
				}
			};
			// Both fields are registered with the helper in the same two ways as the zoom combo.
			sizeTextListener.startListeningForEnter(columnsText);
			sizeTextListener.startListeningTo(columnsText);
			sizeTextListener.startListeningForEnter(rowsText);
			sizeTextListener.startListeningTo(rowsText);
			// Key releases in either field also reach the size handler through this runner, with
			// the field as the context and the panel's display passed in.
			final MultipleRunner multipleRunner = new MultipleRunner(
					new MultipleRunner.IMultipleRunnable() {
						@Override
						public Object run(Object context) throws Throwable {
							Text t = (Text)context;
							// Blank text is skipped; passed on, it would parse to the fallback 1
							// and overwrite the count while it is being retyped.
							if (StringUtils.isBlank( t.getText() )) return null; // do nothing
							sizeTextListener.textChanged(t);
							return null;
						}
					},
					500, ctrlsPanel.getDisplay());
			// Failed runs whose result data is a Throwable are logged; all other results are
			// ignored.
			multipleRunner.addListener(new MultipleRunner.MultipleRunnerAdapter() {
				@Override
				public void notifyThreadFinished(Thread ownerThread,
						MultipleRunner.ExecutionResult executionResult, Object data) {
					if (executionResult==MultipleRunner.ExecutionResult.FAILED && data instanceof Throwable) Logs.logError((Throwable)data, MFUIPlugin.getDefault().getBundle());
				}
			});
			// An extra test listener is attached only when debug output is enabled at level "2".
			if (MFDebugHelper.DEBUGLEVEL.equals("2") && MFDebugHelper.ENABLED) { //$NON-NLS-1$
				multipleRunner.addListener(new MultipleRunner.MultipleRunnerListenerTest());
			}
			// One adapter serves both fields; e.widget tells the runnable which field to read.
			KeyAdapter keyAdapter = new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					multipleRunner.run(e.widget);
				}
			};
			columnsText.addKeyListener(keyAdapter);
			rowsText.addKeyListener(keyAdapter);
		}
	}

	/**
	 * Finds the figure to preview and installs the paint listener. The casts throw
	 * ClassCastException if the viewer is not an MFScrollingGraphicalViewer or its root is not a
	 * ScalableFreeformRootEditPart.
	 */
	private void fillRightPanel(final Composite rightPanel) {
		MFScrollingGraphicalViewer graphicalViewer = (MFScrollingGraphicalViewer) getPrintSetupData().editPartViewer;
		RootEditPart rootEditPart = graphicalViewer.getRootEditPart();
		ScalableFreeformRootEditPart root = (ScalableFreeformRootEditPart) rootEditPart;
		// Layer looked up by name on the scalable root; its bounds set the thumbnail scale in the
		// paint listener.
		thumbnailFigure = root.getLayer("Printable Layers"); //$NON-NLS-1$

		previewPanel = new Composite(rightPanel, SWT.BORDER);
		previewPanel.setFont( previewPanel.getParent().getFont() );
		GridData previewPanelGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		previewPanel.setLayoutData(previewPanelGridData);
		{
			GridLayout previewPanelGridLayout = new GridLayout();
			previewPanelGridLayout.verticalSpacing = 0;
			previewPanelGridLayout.horizontalSpacing = 0;
			previewPanelGridLayout.marginHeight = 0;
			previewPanelGridLayout.marginWidth = 0;
			previewPanel.setLayout(previewPanelGridLayout);
		}
		// Repaints the whole preview from the current print setup data on every paint event, so
		// each change shows after a redraw.
		previewPanel.addPaintListener( new PaintListener() {
			public void paintControl(PaintEvent e) {
				try {
					GC gc = e.gc;

			        MFPrintSetupDialog.MFPrintSetupData printSetupData = getPrintSetupData();
			        float scale = printSetupData.getScale();
			        int columns = printSetupData.getColumns();
			        int rows = printSetupData.getRows();
			        
			        // The printer's client area in device pixels stands for one sheet, and every
			        // preview size is derived from it.
			        Rectangle printerBounds = printSetupData.printer.getClientArea();
			        Dimension printerSize = new Dimension(printerBounds.width, printerBounds.height); // in pixels
			        
			        Rectangle previewPanelBounds = previewPanel.getBounds();

			        gc.setBackground(PREVIEW_BG_COLOR_0);
			        gc.setForeground(PREVIEW_BG_COLOR_1);
			        // Vertical gradient over the whole panel, from the foreground color at the top
			        // to the background color at the bottom.
			        gc.fillGradientRectangle(0, 0, previewPanelBounds.width, previewPanelBounds.height, true);
			        
			        // Preview area in panel coordinates. The origin is reset to zero because the
			        // GC draws relative to the panel, then inset by the margin; a 400x300 panel
			        // gives (10, 10, 376, 276).
			        Rectangle previewBounds = new Rectangle(
			        		previewPanelBounds.x, previewPanelBounds.y, 
			        		previewPanelBounds.width, previewPanelBounds.height);
					previewBounds.y = 0;
					previewBounds.x = 0;
					previewBounds.x += PREVIEW_MARGIN;
					previewBounds.y += PREVIEW_MARGIN;
					previewBounds.width -= (2*PREVIEW_MARGIN + PREVIEW_BG_GAP);
					previewBounds.height -= (2*PREVIEW_MARGIN + PREVIEW_BG_GAP);

			        // The whole grid of sheets in printer pixels; two 4800x6600 sheets across and
			        // one down make 9600x6600.
			        Dimension fullPrinterSize = 
			        	new Dimension(printerSize.width*columns, printerSize.height*rows);
			        
			        float horizontalScale = ((float)previewBounds.width) / fullPrinterSize.width;
					float verticalScale = ((float)previewBounds.height) / fullPrinterSize.height;
					// The smaller ratio keeps the grid's aspect and fits both sides. 376/9600 is
					// about 0.0392 and 276/6600 about 0.0418, so 0.0392 is used and the grid is
					// drawn 376x258.
					float previewScale = Math.min(horizontalScale, verticalScale);
					
					Rectangle fullPrinterRect = new Rectangle(
							previewBounds.x, 
							previewBounds.y, 
							(int) (fullPrinterSize.width * previewScale),
							(int) (fullPrinterSize.height * previewScale));
					
					// Full printer paper [with space for many printer paper sheets]
					
					gc.setLineStyle(SWT.LINE_SOLID);
					gc.setBackground(ColorConstants.white);
					// White sheet area with a black outline, covering the whole grid of sheets.
					gc.fillRectangle(fullPrinterRect);
					gc.setForeground(ColorConstants.black);
					gc.drawRectangle(fullPrinterRect);
					
					
					// The clip is saved so the hatching can be confined to the sheet area and the
					// old clip restored afterwards.
					Rectangle oldClip = gc.getClipping();
		        	gc.setClipping(fullPrinterRect);
		        	
		        	gc.setForeground(PREVIEW_PAGE_BG_LINE_COLOR);
					// Each line runs from (x+i, y) to (x, y+i), four pixels apart. i reaches twice
					// the longer side, which is at least width plus height, so the diagonals reach
					// the far corner before the clip cuts them.
					for (int i=0; i<Math.max(fullPrinterRect.width, fullPrinterRect.height)*2; i+=4) {
						gc.drawLine(previewBounds.x + i, previewBounds.y, previewBounds.x, previewBounds.y + i);
					}
					
					gc.setClipping(oldClip);

					gc.setForeground(ColorConstants.black);
					
					// ------------- only drawing page
					
					int headerWidth = printSetupData.figureSizeWidth0;
					// The header height is the full figure height minus figureSizeHeight0. Both
					// rectangles below go from figure units to preview pixels through scale times
					// previewScale.
					int headerHeight = printSetupData.getFigureSizeHeight() - printSetupData.figureSizeHeight0;
					
					Rectangle headerRect = new Rectangle(
							previewBounds.x, 
							previewBounds.y, 
							(int) (headerWidth * scale * previewScale),
							(int) (headerHeight * scale * previewScale));
					
					// The drawing page at print zoom, anchored at the preview origin like the
					// sheet grid, so it lies over the hatching.
					Rectangle contentRect = new Rectangle(
							previewBounds.x, 
							previewBounds.y, 
							(int) (printSetupData.figureSizeWidth0 * scale * previewScale),
							(int) (printSetupData.getFigureSizeHeight() * scale * previewScale));

					gc.setLineStyle(SWT.LINE_SOLID);
					gc.setForeground(ColorConstants.black);
					gc.setBackground(ColorConstants.white);
	
					if (showThumbnail) {
				        // Clipped to the page so that the scaled thumbnail and header cannot spill
				        // onto the sheet area.
				        gc.setClipping(contentRect);
						gc.fillRectangle(contentRect.x, contentRect.y, contentRect.width, contentRect.height);
						
			            // draw thumbnail
			            
			            Point adjustingValue = new Point(300, 700);
						// The offsets are scaled like the page, and compound assignment to an int
						// field truncates: with scale 1 and previewScale 0.0392 they become 11 and
						// 27 pixels.
						adjustingValue.x *= scale * previewScale;
						adjustingValue.y *= scale * previewScale;
						
						// Area left for the diagram: shifted right by the x offset and down by the
						// y offset plus the header height, and shrunk by the same amounts.
						Rectangle diagramRect = new Rectangle(
								contentRect.x + adjustingValue.x, 
								contentRect.y + adjustingValue.y + headerRect.height, 
								contentRect.width - adjustingValue.x, 
								contentRect.height - headerRect.height - adjustingValue.y);

			            SWTGraphics thumbnailFigureGraphics = new SWTGraphics(gc);
			            
			            // One scale for both axes that fits the layer's bounds into the diagram
			            // area and keeps its aspect ratio.
			            float thumbnailFigureGraphicsScale = Math.min( 
			            		((float)diagramRect.width)/thumbnailFigure.getBounds().width,
			            		((float)diagramRect.height)/thumbnailFigure.getBounds().height);
			            
			            Point translateValue = new Point(diagramRect.x, diagramRect.y);
			            
			            thumbnailFigureGraphics.translate(translateValue.x, translateValue.y);
			            thumbnailFigureGraphics.scale(thumbnailFigureGraphicsScale);
			            // The translate and scale are undone in reverse order in finally, and the
			            // Graphics wrapper is disposed, even if painting the figure throws.
			            try {
			            	thumbnailFigure.paint(thumbnailFigureGraphics);
			            } finally {
				            thumbnailFigureGraphics.scale(1f/thumbnailFigureGraphicsScale);
			            	thumbnailFigureGraphics.translate(-translateValue.x, -translateValue.y);
			            	thumbnailFigureGraphics.dispose();
			            }
						
						gc.setLineStyle(SWT.LINE_SOLID);
						gc.setForeground(ColorConstants.black);
						gc.setBackground(ColorConstants.white);
						
						// draw thumbnail header
						
						org.eclipse.draw2d.geometry.Rectangle headerClip = new org.eclipse.draw2d.geometry.Rectangle(
								0, 
								0, 
								headerRect.width - adjustingValue.x, 
								headerRect.height - adjustingValue.y);

						// The header area minus the offsets is divided by the factors that scale
						// the header graphics, which turns preview pixels back into the header's
						// own units; the int fields truncate.
						headerClip.width /=    printSetupData.dpiScaleFactorX *  previewScale * printSetupData.getScale();
						headerClip.height /=   printSetupData.dpiScaleFactorY *  previewScale * printSetupData.getScale();
			        	
			            SWTGraphics headerFigureGraphics = new SWTGraphics(gc);
			            org.eclipse.draw2d.geometry.Point headerTranslate = 
			            	new org.eclipse.draw2d.geometry.Point(previewBounds.x, previewBounds.y);
			            // The header scale on each axis combines the dpi scale factor with the
			            // preview scale and the print zoom, so drawHeader draws in unscaled units.
			            float headerScaleX = printSetupData.dpiScaleFactorX * previewScale * printSetupData.getScale();
			            float headerScaleY = printSetupData.dpiScaleFactorY * previewScale * printSetupData.getScale();
			            try {

				            headerFigureGraphics.translate(headerTranslate);
				            headerFigureGraphics.scale(headerScaleX, headerScaleY);
			            	// drawHeader gets the clip, the scaled offsets, the logo image and the
			            	// print data; the graphics state is unwound in finally, as for the
			            	// thumbnail.
			            	ExportDiagramImageAction.drawHeader(headerFigureGraphics, headerClip, 
			            			new org.eclipse.draw2d.geometry.Rectangle(0, 0, 1, 1),
			            			new org.eclipse.draw2d.geometry.Point(adjustingValue.x, adjustingValue.y), 
			            			printSetupData.getLogoImage(), 
			            			printSetupData.data
		    				);
			            } finally {
				            headerFigureGraphics.scale(1f/headerScaleX, 1f/headerScaleY);
				            headerFigureGraphics.translate(-headerTranslate.x, -headerTranslate.y);
				            headerFigureGraphics.dispose();
			            }
						
			            // Width and height minus one keep the outline inside the clip, since SWT's
			            // drawRectangle covers width+1 by height+1 pixels.
			            gc.drawRectangle(contentRect.x, contentRect.y, contentRect.width-1, contentRect.height-1);
			            gc.setClipping(oldClip);
					} else {
						// Without the thumbnail, a plain page with a folded top-right corner is
						// drawn. The fold is a fifth of the shorter side, so a 100x150 page gets a
						// 20-pixel fold.
						int arrowSize = Math.min(contentRect.width, contentRect.height)/5;
						int[] polygon = new int[]{ 
								contentRect.x, 
								contentRect.y, 
								contentRect.x+contentRect.width-arrowSize, 
								contentRect.y, 
								contentRect.x+contentRect.width-arrowSize, 
								contentRect.y+arrowSize, 
								contentRect.x+contentRect.width, 
								contentRect.y+arrowSize, 
								contentRect.x+contentRect.width, 
								contentRect.y+contentRect.height, 
								contentRect.x, 
								contentRect.y+contentRect.height, 
						};
						// Filled in white and outlined in black, using the colors set before the
						// branch.
						gc.fillPolygon(polygon);
						gc.drawPolygon(polygon);
						
						gc.setForeground(ColorConstants.black);
						gc.setBackground(PREVIEW_PAGE_BG_COLOR);
						
						// Triangle under the fold, shifted one pixel right of the outline's notch
						// and filled with the page background color.
						int[] arrow = new int[]{ 
								1+contentRect.x+contentRect.width-arrowSize, 
								contentRect.y, 
								1+contentRect.x+contentRect.width-arrowSize, 
								contentRect.y+arrowSize, 
								1+contentRect.x+contentRect.width, 
								contentRect.y+arrowSize, 
						};
						gc.fillPolygon(arrow);
						
						gc.setForeground(ColorConstants.lightGray);
						
						// Light gray diagonal along the crease of the fold.
						gc.drawLine(
								1+contentRect.x+contentRect.width-arrowSize, 
								contentRect.y, 
								1+contentRect.x+contentRect.width, 
								contentRect.y+arrowSize);

					}

					
					// ------------- margins lines
					
					Dimension singlePrinterPageDim = new Dimension(
							(int) (printerSize.width * previewScale),
							(int) (printerSize.height * previewScale)); 

					// Sheet boundaries are drawn as dashed light gray lines over everything
					// painted so far.
					gc.setForeground(ColorConstants.lightGray);
					gc.setBackground(ColorConstants.white);
					gc.setLineStyle(SWT.LINE_DASH);

					// Only interior boundaries are drawn: columns-1 vertical lines, so none for a
					// single column. Each sits at a whole multiple of one sheet's truncated
					// preview width, for example x = 10 + 188 for 4800 pixels at previewScale
					// 0.0392.
					for (int c=1; c<columns; c++) {
						int i = previewBounds.x + singlePrinterPageDim.width * c;
						gc.drawLine(i, previewBounds.y, i, previewBounds.y + fullPrinterRect.height);
					}				

					// Likewise rows-1 horizontal lines, each as wide as the whole grid.
					for (int r=1; r<rows; r++) {
						int i = previewBounds.y + singlePrinterPageDim.height * r;
						gc.drawLine(previewBounds.x, i, previewBounds.x + fullPrinterRect.width, i);
					}				
				} catch (Throwable exception) {
					// Any failure while painting is logged instead of leaving the paint listener.
					Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
				}
			}
		});
	}
	
	/**
	 * Brings the stored settings, the widgets and the preview into agreement; it reads fitBtn and
	 * the other widgets, so it can run only after createControl.
	 */
	@Override
	public void dataChanged() {
		MFPrintSetupDialog.MFPrintSetupData printSetupData = getPrintSetupData();
		Point dpi = printSetupData.printer.getDPI();
		Rectangle printerBounds = printSetupData.printer.getClientArea(); // pixels
		Dimension printerSize = new Dimension(printerBounds.width, printerBounds.height);
		
		// In fit mode the scale comes from the sheet grid as the smaller of the width and height
		// ratios, so the figure fits both ways. Two 4800x6600 sheets across and one down give
		// 9600x6600, and a 12000x5000 figure yields 0.8 and 1.32, so the scale becomes 0.8.
		if (fitBtn.getSelection()) {
			// "Fit To" radio selected -> setup new scale for current columns and rows
			
			float columns = printSetupData.getColumns();
			float rows = printSetupData.getRows();

			Dimension availableSize = new Dimension(
					(int) (columns * printerSize.width), 
					(int) (rows * printerSize.height));

			float cScale = ((float) availableSize.width) / printSetupData.figureSizeWidth0;
			float rScale = ((float) availableSize.height) / printSetupData.getFigureSizeHeight();
			float newScale = Math.min( cScale, rScale );
			
			printSetupData.setScale( newScale );
			
			// Trace of the inputs and results, printed only at debug level "2" with debug output
			// enabled.
			if ("2".equals(MFDebugHelper.DEBUGLEVEL) && MFDebugHelper.ENABLED) { //$NON-NLS-1$
				MFDebugHelper.printOutTraceLine("chosen columns and rows:" + MFDebugHelper.MULTI_SPACE); //$NON-NLS-1$
				MFDebugHelper.printOutTraceLine("   figureSize  = " + printSetupData.figureSizeWidth0 + "x" + printSetupData.getFigureSizeHeight() + MFDebugHelper.MULTI_SPACE); //$NON-NLS-1$ //$NON-NLS-2$
				MFDebugHelper.printOutTraceLine("   printerSize = " + printerSize + MFDebugHelper.MULTI_SPACE); //$NON-NLS-1$
				MFDebugHelper.printOutTraceLine("   columns = " + columns + MFDebugHelper.MULTI_SPACE); //$NON-NLS-1$
				MFDebugHelper.printOutTraceLine("   rows    = " + rows + MFDebugHelper.MULTI_SPACE); //$NON-NLS-1$
				MFDebugHelper.printOutTraceLine("=> recompute scale:" + MFDebugHelper.MULTI_SPACE); //$NON-NLS-1$
				MFDebugHelper.printOutTraceLine("   availableSize = " + availableSize + MFDebugHelper.MULTI_SPACE); //$NON-NLS-1$
				MFDebugHelper.printOutTraceLine("   cScale   = " + cScale + MFDebugHelper.MULTI_SPACE); //$NON-NLS-1$
				MFDebugHelper.printOutTraceLine("   rScale   = " + rScale + MFDebugHelper.MULTI_SPACE); //$NON-NLS-1$
				MFDebugHelper.printOutTraceLine("   newScale = " + newScale + MFDebugHelper.MULTI_SPACE); //$NON-NLS-1$
			}
		} else {
			// "Adjust to" -> setup new columns and rows for current scale 
			
			float scale = printSetupData.getScale();
			// In adjust mode the sheet counts come from the scale: the scaled figure size over one
			// sheet, rounded up. A 12000x5000 figure at 0.75 needs 9000x3750, which is 2 sheets
			// across and 1 down for 4800x6600 sheets.
			Dimension requiredSize = new Dimension(
					(int) (printSetupData.figureSizeWidth0 * scale), 
					(int) (printSetupData.getFigureSizeHeight() * scale));
			
			int newColumns = (int) Math.ceil(((float) requiredSize.width) / printerSize.width);
			int newRows = (int) Math.ceil(((float) requiredSize.height) / printerSize.height);
			
			printSetupData.setColumns(newColumns);
			printSetupData.setRows(newRows);
			
			if ("2".equals(MFDebugHelper.DEBUGLEVEL) && MFDebugHelper.ENABLED) { //$NON-NLS-1$
				MFDebugHelper.printOutTraceLine(("chosen scale:") + MFDebugHelper.MULTI_SPACE); //$NON-NLS-1$
				MFDebugHelper.printOutTraceLine("   figureSize  = " + printSetupData.figureSizeWidth0 + "x" + printSetupData.getFigureSizeHeight() + MFDebugHelper.MULTI_SPACE); //$NON-NLS-1$ //$NON-NLS-2$
				MFDebugHelper.printOutTraceLine("   printerSize = " + printerSize + MFDebugHelper.MULTI_SPACE); //$NON-NLS-1$
				MFDebugHelper.printOutTraceLine("   scale = " + scale + MFDebugHelper.MULTI_SPACE); //$NON-NLS-1$
				MFDebugHelper.printOutTraceLine("=> recompute columns and rows:" + MFDebugHelper.MULTI_SPACE); //$NON-NLS-1$
				MFDebugHelper.printOutTraceLine("   requiredSize = " + requiredSize + MFDebugHelper.MULTI_SPACE); //$NON-NLS-1$
				MFDebugHelper.printOutTraceLine("   newColumns   = " + newColumns + MFDebugHelper.MULTI_SPACE); //$NON-NLS-1$
				MFDebugHelper.printOutTraceLine("   newRows   = " + newRows + MFDebugHelper.MULTI_SPACE); //$NON-NLS-1$
			}
		}
		
		// The label and the enabled controls follow the mode. The counts are floats here, so the
		// label reads "Fit to 2.0 x 1.0 sheets", plural whenever either count is above one.
		if (fitBtn.getSelection()) {
			float columns = printSetupData.getColumns();
			float rows = printSetupData.getRows();
			printZoomLabel.setText(
					"Fit to " //$NON-NLS-1$
					+ columns + " x " + rows + " sheet"  //$NON-NLS-1$ //$NON-NLS-2$
					+ ((columns > 1 || rows > 1) ? "s" : "")); //$NON-NLS-1$ //$NON-NLS-2$
			adjustCombo.setEnabled(false);
			columnsText.setEnabled(true);
			rowsText.setEnabled(true);
		} else {
			float scale = printSetupData.getScale();
			// The adjust label shows the raw float percentage, so 0.75 becomes "75.0%".
			printZoomLabel.setText( scale*100 + "%" ); //$NON-NLS-1$
			adjustCombo.setEnabled(true);
			columnsText.setEnabled(false);
			rowsText.setEnabled(false);
		}
		
		// Paper size: client-area pixels over dpi gives inches, which the metric ratio converts.
		// It is rounded up to one decimal by multiplying by ten, taking the ceiling and dividing
		// back: 4960 pixels at 600 dpi is 8.27 inches, 82.7, ceiling 83, shown as 8.3.
		float w = (float) printerSize.width / dpi.x;
		float h = (float) printerSize.height / dpi.y;
		
		w *= metric.ratio;
		h *= metric.ratio;
		
		w *= 10;
		h *= 10;
		
		w = (float) Math.ceil(w) / 10f;
		h = (float) Math.ceil(h) / 10f;
		
		printerPaperLabel.setText( w + " x " + h + " " + metric.suffix ); //$NON-NLS-1$

		// The drawing page size repeats this with the printer area multiplied by the current scale
		// before conversion and rounding; 8.0 inches at 0.75 shows 6.0.
		w = (float) printerSize.width / dpi.x;
		h = (float) printerSize.height / dpi.y;

		float scale = printSetupData.getScale();
		w *= scale;
		h *= scale;
		
		w *= metric.ratio;
		h *= metric.ratio;
		
		w *= 10;
		h *= 10;
		
		w = (float) Math.ceil(w) / 10f;
		h = (float) Math.ceil(h) / 10f;
		
		drawingPageLabel.setText( w + " x " + h + " " + metric.suffix ); //$NON-NLS-1$

		// The combo shows the scale truncated to a whole percent, so 0.756 shows as "75%".
		int scale1 = (int) (printSetupData.getScale() * 100);
		adjustCombo.setText( scale1 + "%" ); //$NON-NLS-1$
		
		// The text is written back only when it differs; Text.setText fires a modify event, so
		// this avoids a needless change notification and leaves matching input alone.
		String newColumsTextValue = Integer.toString( printSetupData.getColumns() ); 
		if (!newColumsTextValue.equals(columnsText.getText())) columnsText.setText( newColumsTextValue );

		String newRowsTextValue = Integer.toString( printSetupData.getRows() ); 
		if (!newRowsTextValue.equals(rowsText.getText())) rowsText.setText( newRowsTextValue );
		
		// Copies the check box state for the paint listener; it is skipped while the check box is
		// null.
		if (enablePreviewBtn!=null) showThumbnail = enablePreviewBtn.getSelection();
		
		// Schedules a repaint so the paint listener draws with the updated scale, counts and
		// preview flag.
		previewPanel.redraw();
	}
}
