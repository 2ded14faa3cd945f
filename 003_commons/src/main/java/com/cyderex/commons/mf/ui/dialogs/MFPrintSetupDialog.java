/*
 * Print setup dialog with a documentation tab and a zoom tab that share one MFPrintSetupData. A
 * tab that changes the data calls its notifyDataChanged, which routes through the dialog to
 * dataChanged on both tabs, properties first. The tabs are built in createDialogArea before the
 * first notification. Pressing OK saves the export data and exposes the shared object through
 * getResult; closing any other way leaves the result null.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.ExportDiagramImageAction;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.PlatformUI;

public class MFPrintSetupDialog extends TrayDialog {
	private final String helpId;
	private MFPrintSetupData result;
	private final MFPrintSetupTab printSetProperties;
	private final MFPrintSetupTab printSetZoom;
	private final MFPrintSetupData printSetupData;
	private TabFolder tabFolder;

	public MFPrintSetupDialog(Shell shell, Printer printer, EditPartViewer editPartViewer, Dimension figureSize, int figureBoundsOffsetX, int figureBoundsOffsetY, float dpiScaleFactorX, float dpiScaleFactorY, String helpId) {
		super(shell);
		setShellStyle(getShellStyle() | SWT.MAX | SWT.RESIZE);
		this.helpId = helpId;
		setHelpAvailable(true);
		printSetupData = new MFPrintSetupData(printer, editPartViewer, figureSize, figureBoundsOffsetX, figureBoundsOffsetY, dpiScaleFactorX, dpiScaleFactorY);
		printSetProperties = new MFPrintSetProperties(this);
		printSetZoom = new MFPrintSetZoom(this);
	}

	/**
	 * The properties tab runs first, so its logo image and offsets are current before the zoom tab
	 * refreshes.
	 */
	final private void notifyDataChanged() {
		printSetProperties.dataChanged();
		printSetZoom.dataChanged();
	}

	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		return null;
	}

	@Override
	protected void okPressed() {
		result = printSetupData;
		// Saves through the export data object only; rows, columns, scale and offsets live outside
		// it and are not passed to save.
		printSetupData.save();
		super.okPressed();
	}

	public MFPrintSetupData getResult() {
		return result;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite comp = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = DialogUtils.createSimpleGridLayout();
		gridLayout.marginWidth = 12;
		gridLayout.marginHeight = 12;
		comp.setLayout(gridLayout);
		GridData tabFolderGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tabFolder = new TabFolder(comp, SWT.NONE);
		tabFolder.setLayoutData(tabFolderGridData);
		printSetProperties.createControl(tabFolder);
		printSetZoom.createControl(tabFolder);
		// Selects the first tab created, the documentation properties.
		tabFolder.setSelection(0);
		// The fields exist by now, so the first refresh can fill them and compute the logo and
		// offsets.
		notifyDataChanged();
		PlatformUI.getWorkbench().getHelpSystem().setHelp(comp, helpId);
		return comp;
	}

	@Override
	protected void constrainShellSize() {
		super.constrainShellSize();
		Shell shell = getShell();
		shell.setText("Print Setup");
		Point size = shell.getSize();
		size.x = 600;
		size.y = 400;
		getShell().setSize(size);
	}

	/**
	 * State shared by the tabs. Fields ending in 0 keep the values passed to the constructor,
	 * while the unsuffixed ones are recalculated as the user edits. Rows, columns and scale start
	 * at 1.
	 */
	public static final class MFPrintSetupData {
		private int rows = 1;
		private int columns = 1;
		private float scale = 1;
		public final Printer printer;
		/**
		 * Created with an empty string and PNG as its single format.
		 */
		public final ExportImageDialog.Data data = new ExportImageDialog.Data("", new ExportDiagramImageAction.DiagramFormat[] {new ExportDiagramImageAction.DiagramFormat(MFUIPlugin.ImageFormat.PNG)}); 
		public final int figureSizeWidth0;
		public final int figureSizeHeight0;
		private int figureSizeHeight;
		public final EditPartViewer editPartViewer;
		/**
		 * Owned by this object; replacing it disposes the previous image.
		 */
		private Image logoImage;
		public final int figureBoundsOffsetX0;
		public final int figureBoundsOffsetY0;
		private int figureBoundsOffsetX;
		private int figureBoundsOffsetY;
		public final float dpiScaleFactorX;
		public final float dpiScaleFactorY;

		public MFPrintSetupData(Printer printer, EditPartViewer editPartViewer, Dimension figureSize, int figureBoundsOffsetX, int figureBoundsOffsetY, float dpiScaleFactorX, float dpiScaleFactorY) {
			this.printer = printer;
			figureSizeWidth0 = figureSize.width;
			figureSizeHeight0 = figureSizeHeight = figureSize.height;
			this.editPartViewer = editPartViewer;
			figureBoundsOffsetX0 = this.figureBoundsOffsetX = figureBoundsOffsetX;
			figureBoundsOffsetY0 = this.figureBoundsOffsetY = figureBoundsOffsetY;
			this.dpiScaleFactorX = dpiScaleFactorX;
			this.dpiScaleFactorY = dpiScaleFactorY;
		}

		public void save() {
			data.save();
		}

		public float getScale() {
			return scale;
		}

		public void setScale(float scale) {
			this.scale = scale;
		}

		public int getRows() {
			return rows;
		}

		public void setRows(int rows) {
			this.rows = rows;
		}

		public int getColumns() {
			return columns;
		}

		public void setColumns(int columns) {
			this.columns = columns;
		}

		public Image getLogoImage() {
			return logoImage;
		}

		public void setLogoImage(Image logoImage) {
			// Dispose errors are logged so the new image is still stored.
			try {
				if (this.logoImage != null) {
					this.logoImage.dispose();
					this.logoImage = null;
				}
			} catch (Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
			this.logoImage = logoImage;
		}

		public int getFigureBoundsOffsetX() {
			return figureBoundsOffsetX;
		}

		public void setFigureBoundsOffsetX(int figureBoundsOffsetX) {
			this.figureBoundsOffsetX = figureBoundsOffsetX;
		}

		public int getFigureBoundsOffsetY() {
			return figureBoundsOffsetY;
		}

		/**
		 * Also derives the printable height. Example: figureSizeHeight0 = 1000, offset 40 and
		 * dpiScaleFactorY = 1.5 give 1000 - 60 = 940, and the cast truncates any fraction.
		 */
		public void setFigureBoundsOffsetY(int figureBoundsOffsetY) {
			this.figureBoundsOffsetY = figureBoundsOffsetY;
			figureSizeHeight = (int)(figureSizeHeight0-((float)figureBoundsOffsetY)*dpiScaleFactorY);
		}
		
		public int getFigureSizeHeight() {
			return figureSizeHeight;
		}

	}
	
	/**
	 * Base for each tab, giving access to the owning dialog and its shared data. Subclasses build
	 * their widgets in createControl and refresh them in dataChanged.
	 */
	public static abstract class MFPrintSetupTab {
		private final MFPrintSetupDialog dialog;
		public MFPrintSetupTab(MFPrintSetupDialog dialog) {
			this.dialog = dialog;
		}
		protected final MFPrintSetupDialog getDialog() {
			return dialog;
		}
		protected final MFPrintSetupData getPrintSetupData() {
			return getDialog().printSetupData;
		}
		public abstract TabItem createControl(TabFolder tabFolder);
		/**
		 * Exceptions from either tab's dataChanged are logged here, so they do not escape into the
		 * calling event listener.
		 */
		protected final void notifyDataChanged() {
			try {
				getDialog().notifyDataChanged();
			} catch (Exception exc) {
				Logs.logError(exc, MFUIPlugin.getDefault().getBundle());
			}
		}
		/**
		 * Called for each change made by any tab, including this tab's own changes, and once after
		 * both tabs are created.
		 */
		public abstract void dataChanged();
	}
}
