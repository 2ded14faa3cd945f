package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;

import org.eclipse.gef.ui.actions.PrintAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Abstract action to support printing
 */
public abstract class MFPrintAction extends PrintAction {

	/**
	 * Constructs a MFPrintAction
	 *
	 * @param part -
	 *            the workbench part of the action
	 */
	public MFPrintAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * Should not be called directly by client but required by IAction.
	 */
	public final void run() {
		
		Shell shell = Workbenches.getActiveShell();
		PrintDialog dialog = new PrintDialog(shell,
			SWT.NULL);
		// Null means the dialog was cancelled, and nothing is printed.
		PrinterData printerData = dialog.open();
		if (printerData == null)
			return;
		doPrint(printerData);
	}
	
	protected abstract void doPrint(final PrinterData printerData);
	
	protected static final boolean DEBUG = false;
	
	protected static boolean DEBUG_EXCEPTION  = false;
	
	protected static final class Scales{
		public final float dpiScaleFactorX; //DPI scale factor for each dimension
		public final float dpiScaleFactorY;
		public final float scale;	//>1 = similar to a zoom,  <1 scale down too
		
		public final float scaleX;  //dpiScaleFactorX * scale 
		public final float scaleY;  //dpiScaleFactorY * scale
		
		/**
		 * Combined factors multiply DPI by scale; DPI factor 2.0 with scale 0.5 gives 1.0.
		 */
		public Scales(float dpiScaleFactorX, float dpiScaleFactorY, float scale){
			this.dpiScaleFactorX = dpiScaleFactorX;
			this.dpiScaleFactorY = dpiScaleFactorY;
			this.scale = scale;
			this.scaleX = this.dpiScaleFactorX * this.scale; 
			this.scaleY = this.dpiScaleFactorY * this.scale;
		}
		
		@Override
		public String toString() {
			return super.toString()+"[ "+this.dpiScaleFactorX+" ; "+this.dpiScaleFactorY+" ; "+this.scale+" ]";
		}
	}
}
