/*
 * Factory for a label supplier that ignores its value and returns the same text and image; a null
 * text is stored as the empty string, while a null image stays null.
 */
package com.cyderex.commons.eclipse.ui.viewers;

import com.google.common.base.Strings;

import javax.annotation.Nullable;

import org.eclipse.swt.graphics.Image;

public final class LabelSuppliers {

	public static final <T> ILabelSupplier<T> constant(@Nullable String text,
			@Nullable Image image) {
		return new ConstantSupplier<T>(text, image);
	}

	private static final class ConstantSupplier<T> implements ILabelSupplier<T> {

		private final String text;
		private final Image image;

		public ConstantSupplier(String text, Image image) {
			this.text = Strings.nullToEmpty(text);
			this.image = image;
		}

		public String getText(T value) {
			return text;
		}

		public Image getImage(T value) {
			return image;
		}
	}

}
