/*
 * Checks or sets the `control` attribute of a WebModel against a value computed from its DOM
 * document. `process` runs in check-only mode and throws on a mismatch. `processCRC` called with
 * `onlyCheck` false writes the expected value instead and, under the force-CRC setting, first
 * supplies a missing `baseVersion`. Non-`MFException` failures are logged and replaced by one
 * shared exception.
 */
package com.cyderex.ide.ui;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.ui.AbstractMFLoadProcessor;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.model.WebMLModelConverter;

import org.eclipse.core.runtime.Assert;

public class WRLoadProcessor extends AbstractMFLoadProcessor {
	private static final boolean DEBUG = false;
	/**
	 * A single shared instance whose stack trace is emptied in the static block; it is thrown for
	 * every failed check and every unexpected error.
	 */
	private static final MFException exc = new MFException("Check failed");
	
	static {
		exc.setStackTrace(new StackTraceElement[0]);
	}
	
	public WRLoadProcessor() {
		super("webml");
	}

	public void process(IMFRootElement rootElem) throws MFException {
		processCRC(rootElem, true);
	}
	
	/**
	 * An `MFException` from the check passes through unchanged; any other `Throwable` is logged
	 * under the UI plugin id and turned into `exc`.
	 */
	static void processCRC(IMFRootElement rootElem, boolean onlyCheck) throws MFException {
		try {
			doProcessCRC(rootElem, onlyCheck);
		} catch (MFException e) {
			throw e;
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
			throw exc;
		}
	}

	/**
	 * Accepts a `WebProject` root, using its `WebModel` child, or a `WebModel` root itself; any
	 * other root, or a project without a `WebModel`, is left untouched.
	 */
	private static void doProcessCRC(IMFRootElement rootElem, boolean onlyCheck) throws MFException {
		// If not a Project nor a WebML return
		
		String tag = rootElem.getQName().getQualifiedName();
		MFElement webModel = null;
		if ("WebProject".equals(tag)) {
			webModel = (MFElement) rootElem.selectSingleElement("WebModel");
		} else if ("WebModel".equals(tag)) {
			webModel = (MFElement) rootElem;
		}
		
		if (webModel == null)
			return;
		
		Configuration conf = Engine.getCurrentConfiguration();
		Assert.isNotNull(conf, "Configuration must be not null!");
		
		// Handle -forceCRC flag
		if (!onlyCheck && conf.isForceCRC()) {
			// An empty or absent `baseVersion` is set to "6.0" before the expected control value
			// is computed from the document.
			String baseVersion = webModel.valueOf("@baseVersion");
			if (baseVersion.equals(""))
			{
				baseVersion = "6.0";
				webModel.setAttribute("baseVersion", baseVersion);
			}
		}
	
		// Compute control value
		String expectedControlValue = WebMLModelConverter
				.computeControlValue(webModel.getDOMDocument()).first;
		
		// Check control value
		String currentControlValue = webModel.valueOf("@control");
		// `valueOf` yields "" for a missing attribute, so a model without `control` never matches
		// a non-empty expected value.
		boolean controlValuesMatch = currentControlValue.equals(expectedControlValue);
		
		// Outside check-only mode the control value is set in the model
		// and no exception is thrown
		if (controlValuesMatch)
			return;
		// In check-only mode a mismatch is reported by throwing `exc`; otherwise the attribute is
		// overwritten and no exception is raised.
		if (onlyCheck)
			throw exc;
		webModel.setAttribute("control", expectedControlValue);
	}
}
