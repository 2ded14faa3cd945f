package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.ui.swt.TableCustomDropDown;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 * A custom breadcrumb drop-down to be used in place of the default SWT implementation,
 * based on trees. 
 *
 */
public class TableBreadcrumbDropDown extends TableCustomDropDown {

	public TableBreadcrumbDropDown(final Composite parent,
			final int style,
			final TableCustomDropDown.TableCustomDropDownInput input,
			final Object initialSelection,
			final int widthHint,
			final int heightHint) {
		super(parent, style, input, initialSelection, widthHint, heightHint);
	}

	/**
	 * This is the only way to obtain the private provider, and it is exposed as its base type.
	 */
	public static final AbstractMFBreadcrumb.MFBreadcrumbDropDownLabelProvider createMFBreadcrumbDropDownLabelProvider(
			final IMFBreadcrumb mfBreadcrumb) {
		return new _MFBreadcrumbDropDownLabelProvider(mfBreadcrumb);
	}
	
	private static final class _MFBreadcrumbDropDownLabelProvider  
		extends AbstractMFBreadcrumb.MFBreadcrumbDropDownLabelProvider
		implements ITableLabelProvider {

		public _MFBreadcrumbDropDownLabelProvider(
				IMFBreadcrumb mfBreadcrumb) {
			super(mfBreadcrumb);
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * The parameters of this object are:
		 * <ul>
		 * <li>{@code element} is the domain element for this row in the table</li>
		 * <li>{@code columnIndex} is the column number being requested (only column 0
		 * is supported)</li>
		 * </ul>
		 * </p>
		 */
		@Override
		public final Image getColumnImage(Object element, int columnIndex) {
			// The drop-down is a single-column table. Any other index raises an SWTError.
			if (columnIndex!=0)
				SWT.error(SWT.ERROR_UNSPECIFIED);
			// Column 0 reuses the breadcrumb label provider's image.
			return super.getImage(element);
		}
		
		/**
		 * {@inheritDoc}
		 * <p>
		 * The parameters of this object are:
		 * <ul>
		 * <li>{@code element} is the domain element for this row in the table</li>
		 * <li>{@code columnIndex} is the column number being requested (only column 0
		 * is supported)</li>
		 * </ul>
		 * </p>
		 */
		@Override
		public final String getColumnText(Object element, int columnIndex) {
			// Same single-column rule as getColumnImage.
			if (columnIndex!=0)
				SWT.error(SWT.ERROR_UNSPECIFIED);
			return super.getText(element);
		}
		
	}

	
	
	
}
