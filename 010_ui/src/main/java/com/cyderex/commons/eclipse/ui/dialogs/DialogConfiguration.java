/*
 * Immutable set of dialog settings, built through the nested Builder and read by the common dialog
 * classes through public final fields. The constructor turns null texts into empty strings and
 * copies the button id list, so later builder calls do not change a configuration already built.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public final class DialogConfiguration {

	public final String dialogTitle;
	public final String areaTitle;
	public final String areaMessage;
	public final Image areaImage;
	public final List<Integer> buttonIds;
	public final Integer defaultButtonId;
	public final Point size;

	private DialogConfiguration(Builder builder) {
		dialogTitle = Strings.nullToEmpty(builder.dialogTitle);
		areaTitle = Strings.nullToEmpty(builder.areaTitle);
		areaMessage = Strings.nullToEmpty(builder.areaMessage);
		areaImage = builder.areaImage;
		buttonIds = ImmutableList.copyOf(builder.buttonIds);
		// defaultButtonId stays null unless defaultButton() got a non-null id; passing null sets
		// noDefaultButton and so clears it.
		defaultButtonId = builder.noDefaultButton ? null : builder.defaultButtonId;
		size = builder.size;
	}

	public static class Builder {
		private String dialogTitle;
		private String areaTitle;
		private String areaMessage;
		private Image areaImage;
		/**
		 * Used when no button method is called: OK, then Cancel.
		 */
		private List<Integer> buttonIds = Lists.newArrayList(IDialogConstants.OK_ID, IDialogConstants.CANCEL_ID);
		private Integer defaultButtonId;
		private boolean noDefaultButton = false;
		private Point size;

		public Builder dialogTitle(String dialogTitle) {
			this.dialogTitle = dialogTitle;
			return this;
		}

		public Builder areaTitle(String areaTitle) {
			this.areaTitle = areaTitle;
			return this;
		}

		public Builder areaMessage(String areaMessage) {
			this.areaMessage = areaMessage;
			return this;
		}

		public Builder areaImage(Image areaImage) {
			this.areaImage = areaImage;
			return this;
		}

		/**
		 * Replaces the whole list. With no arguments the dialog gets no buttons, and a null id
		 * makes build() fail in ImmutableList.copyOf.
		 */
		public Builder buttons(Integer... buttonIds) {
			this.buttonIds = Lists.newArrayList(buttonIds);
			return this;
		}

		public Builder okCancelButtons() {
			return buttons(IDialogConstants.OK_ID, IDialogConstants.CANCEL_ID);
		}

		public Builder yesNoButtons() {
			return buttons(IDialogConstants.YES_ID, IDialogConstants.NO_ID);
		}

		public Builder yesNoCancelButtons() {
			return buttons(IDialogConstants.YES_ID, IDialogConstants.NO_ID, IDialogConstants.CANCEL_ID);
		}

		public Builder defaultButton(Integer defaultButtonId) {
			this.defaultButtonId = defaultButtonId;
			this.noDefaultButton = defaultButtonId == null;
			return this;
		}

		public Builder size(Point size) {
			this.size = size;
			return this;
		}

		/**
		 * Can be called repeatedly; each call captures the builder's current state.
		 */
		public DialogConfiguration build() {
			return new DialogConfiguration(this);
		}
	}

}
