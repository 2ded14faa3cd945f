/*
 * Collects problems found while converting XPDL and reports them once conversion ends. Conversion
 * code records each problem in an XPDLWizardLogger as an XPDLWizardException tagged with a
 * MessageCode. showLogResult folds the entries into one dialog line per distinct code, ordered by
 * code priority, and in debug mode it also logs each entry and lists them all. addLogElement
 * writes the same entries into an XML tree.
 */
package com.cyderex.bpm.ui.wizards;

import com.cyderex.bpm.ui.wizards.XPDLWizardHelper.XPDLWizardLogger.MessageCode;
import com.cyderex.bpm.ui.xpdl.XPDLVersion;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.dialogs.ListDialog;

public final class XPDLWizardHelper {

	public static final boolean SAVE_IMPORT_EXPORT_MAP = MFDebugHelper.ENABLED && "".equals("2");
	public static final String XPDL_FILE_EXTENSION = "xpdl"; 
	
	/**
	 * Created once at class load and shared by the debug log list in showLogResult.
	 */
	public static final Image ERROR_IMG	= MFUIPlugin.getEclipseIDEImageDescriptor("obj16/error_tsk.png").createImage();
	public static final Image WARNING_IMG	= MFUIPlugin.getEclipseIDEImageDescriptor("obj16/warn_tsk.png").createImage();

	public static final double DELTA_BENDPOINT_X = 0;
	public static final double DELTA_BENDPOINT_Y = 20;

	public static final float INDENT_POOL_X = 30;
	public static final float INDENT_POOL_Y = 30;

	public static final float INDENT_LANE_X = 50;
	public static final float INDENT_LANE_Y = 0;
	public static final float INDENT_LANE_EXTRA_HEIGHT = 40;

	public static final float INDENT_ACTIVITY_X = 40;
	public static final float INDENT_ACTIVITY_Y = 40;

	/**
	 * Delegates to whichever XPDLVersion is active at call time; the result may be null, which
	 * XPDLActivity checks for.
	 */
	public static final Rectangle readBounds(final Element xpdlElement, final Point offset) {
		return XPDLVersion.getActiveVersion().readBounds(xpdlElement, offset);
	}

	public static final class XPDLWizardLogger {

		public enum MessageCode {
			CANNOT_LOAD_PROCESS("Cannot load Process file"),
			INVALID_XPDL_VERSION("Invalid XPDL version"),
			UNKNOWN_ACTIVITY_TYPE("Unknown activity type"),
			MISSING_WORKFLOWPROCESS("Missing WorkflowProcess element"),
			LOOP_OCCURRED("Loop occurred creating new XPDL ids"),
			ID_ALREADY_REGISTERED("Ids already registered"),
			INVALID_XPDL_PARENT_NODE("Invalid XPDL parent node"),
			INVALID_COORDINATE("Invalid coordinates"),
			INVALID_SOURCE("Invalid source element"),
			INVALID_TARGET("Invalid target element"),
			INVALID_IDS_MAP("Invalid file id map"),
			ALREADY_ASSIGNED_MFID("MFId already assigned"),
			UNKNOWN("Unknown XPDL info"),
			UNEXPECTED_INTERNAL_ERROR("Internal error");
			
			/**
			 * Sorts by descending priority, so later-declared codes come first:
			 * UNEXPECTED_INTERNAL_ERROR (140), then UNKNOWN (130), down to CANNOT_LOAD_PROCESS
			 * (10).
			 */
			public static final Comparator<MessageCode> COMPARATOR = new Comparator<XPDLWizardHelper.XPDLWizardLogger.MessageCode>() {
				@Override
				public int compare(MessageCode o1, MessageCode o2) {
					return - new Integer(o1.priority).compareTo(new Integer(o2.priority));
				}
			};
			
			public final String message;
			public final int priority;
			
			private MessageCode(String message) {
				this.message = message;
				// Constants are built in declaration order from a counter that starts at 0, giving
				// 10, 20, up to 140. Inserting or reordering constants shifts every later
				// priority, which changes the dialog order and the priority attribute written by
				// addLogElement.
				this.priority = (++PRIORITY_COUNTER) * 10;
			}
			
		}

		private static int PRIORITY_COUNTER = 0;
		
		/**
		 * Entries are kept in logging order; the getters return these live lists, not copies.
		 */
		private final List<XPDLWizardException> warnings = new ArrayList<XPDLWizardException>();
		private final List<XPDLWizardException> errors = new ArrayList<XPDLWizardException>();


		public List<XPDLWizardException> getWarnings() {
			return this.warnings;
		}

		public List<XPDLWizardException> getErrors() {
			return this.errors;
		}

		
		public void logWarning(String msg, MessageCode code) {
			// Substituting UNKNOWN here matters: left null, the exception constructor would choose
			// UNEXPECTED_INTERNAL_ERROR instead.
			if (code == null) {
				code = MessageCode.UNKNOWN;
			}
			logWarning(new XPDLWizardException(msg, code));
		}

		public void logError(String msg, MessageCode code) {
			if (code == null) {
				code = MessageCode.UNKNOWN;
			}
			logError(new XPDLWizardException(msg, code));
		}

		/**
		 * XPDLWizardException entries keep their own code. Any other throwable is wrapped with
		 * UNKNOWN and its localized message, and null is dropped.
		 */
		public void logWarning(final Throwable exc) {
			if (exc instanceof XPDLWizardException) {
				this.warnings.add((XPDLWizardException) exc);
			} else if (exc != null){
				this.warnings.add(new XPDLWizardException(exc.getLocalizedMessage(), MessageCode.UNKNOWN));
			}
		}

		public void logError(final Throwable exc) {
			if (exc instanceof XPDLWizardException) {
				this.errors.add((XPDLWizardException) exc);
			} else if (exc != null) {
				this.errors.add(new XPDLWizardException(exc.getLocalizedMessage(), MessageCode.UNKNOWN));
			}
		}

		public boolean isEmpty() {
			if (warnings.isEmpty() && errors.isEmpty()) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Always appends LOG with ERRORS and WARNINGS children, even when they are empty. For
		 * example, an INVALID_SOURCE error with message bad ref becomes an INVALID_SOURCE element
		 * with priority 90 and text bad ref.
		 */
		public void addLogElement(Element rootElement) {
			Element logElement = rootElement.addElement("LOG");
			Element element;
			Element errorsElement = logElement.addElement("ERRORS");
			for (XPDLWizardException error : getErrors()) {
				element = errorsElement.addElement( error.code.name() );
				element.addAttribute("priority", Integer.toString( error.code.priority )  );
				element.setText( error.getLocalizedMessage() );
			}
			Element warningsElement = logElement.addElement("WARNINGS");
			for (XPDLWizardException warning : getWarnings()) {
				element = warningsElement.addElement( warning.code.name() );
				element.addAttribute("priority", Integer.toString( warning.code.priority )  );
				element.setText( warning.getLocalizedMessage() );
			}
		}

	}

	/**
	 * Unchecked, so it can be thrown without being declared; XPDLWizardLogger also stores
	 * instances directly as log entries.
	 */
	public static final class XPDLWizardException  extends RuntimeException {
		
		private static final long serialVersionUID = -4637025973931528398L;
		
		public final MessageCode code;

		public XPDLWizardException(final MessageCode code) {
			this(code != null? code.message : "", code);
		}

		public XPDLWizardException(String msg, MessageCode code) {
			// Blank or null messages become "Unexpected exception" and a null code becomes
			// UNEXPECTED_INTERNAL_ERROR, so message and code are never null. The one-argument
			// constructor relies on this when its code is null.
			super(StringUtils.isNotBlank(msg) ? msg : "Unexpected exception");
			this.code = code != null ? code : MessageCode.UNEXPECTED_INTERNAL_ERROR;
		}
	}

	private XPDLWizardHelper() {}
	
	public static final void showLogResult(final XPDLWizardLogger logger) {
		
		// A null or empty logger opens no dialog at all.
		if (logger == null || logger.isEmpty()) {
			return;
		} else {
			final List<XPDLWizardException> errors = logger.getErrors();
			final List<XPDLWizardException> warnings = logger.getWarnings();

			// Errors precede warnings here, which sets the row order of the debug list.
			final List<XPDLWizardException> all = new ArrayList<XPDLWizardException>();
			all.addAll(errors);
			all.addAll(warnings);
			
			List<MessageCode> codes= new ArrayList<MessageCode>();
			for (XPDLWizardException exception : all) {
				MessageCode code = exception.code;
				if (code == null) {
					code = MessageCode.UNKNOWN;
				}
				// Keeps first-seen order and drops repeats, so ten INVALID_TARGET entries yield
				// one dialog line.
				if (!codes.contains(code) ) {
					codes.add(code);
				}
			}

			Collections.sort(codes, MessageCode.COMPARATOR);

			// One severity covers every line: any logged error makes even warning-only codes show
			// as errors.
			int severity = errors.isEmpty() ? IStatus.WARNING : IStatus.ERROR;
			
			IStatus[] statuses = new IStatus[codes.size()];
			for(int c = 0; c< codes.size(); c++) {
				MessageCode code = codes.get(c);
				Throwable throwable = new Throwable(code.message);
				throwable.setStackTrace(new StackTraceElement[0]);
				// Each line carries the code's fixed text, not the individual messages; those
				// appear only in the debug list.
				statuses[c] = new Status(severity, "com.cyderex.bpm.ui", throwable.getMessage(), null);
			}
			// MultiStatus raises its severity to that of its highest child, so the OK given here
			// becomes WARNING or ERROR.
			MultiStatus status = new MultiStatus(
				"com.cyderex.bpm.ui", IStatus.OK,
				statuses,
				"XPDL import finished with warnings. See details for additional information.",
				null
			);
			
			// Modal: returns only after the user closes it, so the debug output below follows it.
			ErrorDialog.openError(
				MFUIPlugin.getActiveWorkbenchShell(),
				"XPDL Import", 
				null, 
				status
			);

			if (!MFDebugHelper.ENABLED) {
				return;
			}
			
			for (final Throwable exc : logger.getWarnings()) {
				// Warnings get an explicit WARNING severity; errors use the overload without one.
				WRUIStartupPlugin.logException(exc, exc.getLocalizedMessage(), "com.cyderex.bpm.ui", IStatus.WARNING);
				System.err.println(exc.getLocalizedMessage());
			}
			for (final Throwable exc : logger.getErrors()) {
				WRUIStartupPlugin.logException(exc, "com.cyderex.bpm.ui");
				System.err.println(exc.getLocalizedMessage());
			}
			
			ListDialog dialog = new ListDialog(MFUIPlugin.getActiveWorkbenchShell());
			dialog.setAddCancelButton(false);
			dialog.setWidthInChars(90);
			dialog.setTitle("XPDL Conversion Log");
			dialog.setLabelProvider(new LabelProvider() {
				@Override
				public Image getImage(Object element) {
					// Errors are checked first. contains uses equals, which is identity for these
					// exceptions, so each row gets the icon of the list it came from.
					if (errors.contains(element)) {
						return XPDLWizardHelper.ERROR_IMG;
					} else  if (warnings.contains(element)) {
						return XPDLWizardHelper.WARNING_IMG;
					} else {
						return MFImages.get(MFImages.Key.BLANK);
					}
				}
				@Override
				public String getText(Object element) {
					return ((Throwable) element).getMessage();
				}
			});
			dialog.setContentProvider(new ArrayContentProvider());
			dialog.setInput(all);
			dialog.open();
		}
	}

}
