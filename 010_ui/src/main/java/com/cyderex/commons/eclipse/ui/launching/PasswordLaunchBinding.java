/*
 * Binds a masked text field and a checkbox-style button to two attributes: the password string and
 * a boolean telling whether it is stored Base64-encoded. initializeFrom reads the flag, sets the
 * button's selection and decodes the stored string when the flag is set. performApply does the
 * reverse, encoding the typed text when the button is selected and writing both attributes. The
 * listeners only refresh the dialog, so values move between widgets and configuration solely
 * through these two methods.
 */
package com.cyderex.commons.eclipse.ui.launching;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.CommonUIPlugin;
import com.cyderex.commons.eclipse.ui.widgets.Controls;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class PasswordLaunchBinding<T extends ILaunchAttributeProvider> extends
		WidgetLaunchBinding<T> {

	private final Label fLabel;

	private final Button button;

	private Listener buttonListener;

	/**
	 * The attribute holding the boolean flag, resolved with getAttribute(encryptAttr) in the same
	 * way as the main attribute.
	 */
	private final T encryptAttr;

	private final Text text;

	private ModifyListener textListener;

	private final ControlDecoration decoration;

	PasswordLaunchBinding(Label label, Text text, Button button, T attr,
			T encryptAttr, ILaunchConfigurationTab2 tab) {
		super(attr, tab);
		fLabel = label;
		Preconditions.checkNotNull(fLabel);
		this.text = text;
		// The echo character masks the typed password.
		this.text.setEchoChar('*');
		this.button = button;
		this.encryptAttr = encryptAttr;
		Preconditions.checkNotNull(encryptAttr);
		Preconditions.checkNotNull(button);
		this.decoration = new ControlDecoration(this.text, SWT.LEFT | SWT.TOP);
	}

	@Override
	ControlDecoration getControlDecoration() {
		return decoration;
	}

	@Override
	void doBind(final ILaunchConfigurationTab2 tab) {
		Preconditions.checkNotNull(text);
		Preconditions.checkNotNull(getAttribute());

		if (textListener != null) {
			text.removeModifyListener(textListener);
		}
		textListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				tab.updateLaunchConfigurationDialog();
			}
		};
		text.addModifyListener(textListener);

		if (button != null) {
			if (buttonListener != null) {
				button.removeListener(SWT.Selection, buttonListener);
			}
			buttonListener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					tab.updateLaunchConfigurationDialog();
				}
			};
			button.addListener(SWT.Selection, buttonListener);
		}
	}

	private boolean isEncrypt(ILaunchConfiguration conf) {
		if (encryptAttr == null) {
			return false;
		}
		try {
			// A read failure is logged and treated as not encoded, so the stored string is shown
			// as it is.
			return LaunchConfigurations.getBoolean(
					getAttribute(encryptAttr), conf);
		} catch (CoreException e) {
			Logs.logError(e, e.getLocalizedMessage(), CommonUIPlugin
					.getDefault().getBundle());
			return false;
		}
	}

	void initializeFrom(ILaunchConfiguration conf) throws CoreException {
		String value = LaunchConfigurations
				.getString(getAttribute(), conf);
		boolean isEncrypt = isEncrypt(conf);
		if (button != null) {
			button.setSelection(isEncrypt);
		}
		// Empty strings skip decoding, so an empty password stays empty.
		if (isEncrypt && value.length() > 0) {
			value = decrypt(value);
		}
		Controls.setText(text, value);
	}

	void performApply(ILaunchConfigurationWorkingCopy conf) {
		String value = text.getText();
		// Example: text "abc" with the button selected is stored as "YWJj" with the flag true;
		// with the button cleared, "abc" is stored with the flag false.
		boolean isEncrypt = (button != null) && button.getSelection();
		if (isEncrypt && value.length() > 0) {
			value = encrypt(value);
		}
		LaunchConfigurations.set(getAttribute(), value, conf);
		if (encryptAttr != null) {
			LaunchConfigurations.set(getAttribute(encryptAttr), Boolean
					.valueOf(isEncrypt), conf);
		}
	}

	void applyDefaultValue(IWidgetLaunchBindingDefaultValue defValue,
			ILaunchConfigurationWorkingCopy conf,
			ILaunchAttributeProviderContext context,
			ILaunchAttributeProvider attribute) {
		String value = defValue != null ? defValue.getString() : null;
		if (value == null) {
			return;
		}
		ILaunchAttributeProvider attr = context != null ? context.getAttribute(attribute) : attribute;
		// Identity comparison decides the case. When the default targets the flag attribute, its
		// string becomes a boolean that is true only for "true" in any letter case, so "TRUE"
		// gives true and "yes" gives false.
		if (encryptAttr == attribute) {
			LaunchConfigurations.set(attr, Boolean.valueOf("true"
					.equalsIgnoreCase(value)), conf);
		} else {
			LaunchConfigurations.set(attr, value, conf);
		}
	}

	void invokeEnabler(ILaunchConfigurationWorkingCopy conf) {
		boolean enabled = getEnabler().isEnabled(conf, this);
		if (button != null) {
			button.setEnabled(enabled);
		}
		// On Mac the text is enabled or disabled and the label recoloured. Elsewhere the label is
		// disabled and the text loses only editability.
		if (SystemUtils.IS_OS_MAC) {
			if (!enabled) {
				fLabel.setForeground(Display.getDefault().getSystemColor(
						SWT.COLOR_TITLE_INACTIVE_FOREGROUND));
				text.setEnabled(enabled);
			} else {
				fLabel.setForeground(Display.getDefault().getSystemColor(
						SWT.COLOR_BLACK));
				text.setEnabled(enabled);
			}
		} else {
			this.fLabel.setEnabled(enabled);
			text.setEditable(enabled);
		}
	}

	private static final String encrypt(String value) {
		String newValue = "";
		try {
			String charsetName1 = "ASCII";
			String charsetName2 = "ISO-8859-1";
			// The value is taken as ASCII bytes and re-read as a string. Those bytes are then
			// Base64-encoded and the result is read as ISO-8859-1. An unsupported charset is
			// logged and yields an empty string.
			newValue = new String(Base64.encodeBase64(new String(
					value.getBytes(charsetName1)).getBytes(charsetName2)),
					charsetName2);
		} catch (UnsupportedEncodingException e) {
			Logs.logError(e, e.getLocalizedMessage(), CommonUIPlugin
					.getDefault().getBundle());
		}
		return newValue;
	}

	private static final String decrypt(String value) {
		String newValue = "";
		try {
			String charsetName1 = "ASCII";
			String charsetName2 = "ISO-8859-1";
			// Mirrors encrypt by Base64-decoding and reading the bytes as ISO-8859-1, so "YWJj"
			// gives back "abc"; on failure the result is empty.
			newValue = new String(Base64.decodeBase64(new String(
					value.getBytes(charsetName1)).getBytes(charsetName2)),
					charsetName2);
		} catch (UnsupportedEncodingException e) {
			Logs.logError(e, e.getLocalizedMessage(), CommonUIPlugin
					.getDefault().getBundle());
		}
		return newValue;
	}
}
