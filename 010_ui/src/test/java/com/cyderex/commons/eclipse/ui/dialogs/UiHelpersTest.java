package com.cyderex.commons.eclipse.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.eclipse.ui.graphics.IImageCatalog;
import com.cyderex.commons.eclipse.ui.graphics.Images;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.eclipse.ui.viewers.Viewers;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.junit.Test;

/**
 * The rules of the UI helpers, without a workbench (SWT under Xvfb).
 */
public class UiHelpersTest {

	@Test
	public void selectionValidatorModes() {
		ISelectionStatusValidator all = new SelectionStatusValidatorBuilder<String>(String.class).all()
				.denyEmptySelection().predicate(Predicates.<String>alwaysTrue()).build();
		ISelectionStatusValidator any = new SelectionStatusValidatorBuilder<String>(String.class).any()
				.allowEmptySelection().predicate(Predicates.<String>alwaysTrue()).build();
		assertTrue(all.validate(new Object[] { "a", "b" }).isOK());
		assertEquals(IStatus.ERROR, all.validate(new Object[] { "a", 1 }).getSeverity());
		assertEquals(IStatus.ERROR, all.validate(new Object[0]).getSeverity());
		assertTrue(any.validate(new Object[] { 1, "a" }).isOK());
		assertFalse(any.validate(new Object[] { 1 }).isOK());
		assertTrue(any.validate(new Object[0]).isOK());
	}

	@Test
	public void selectionsAndButtonLabels() {
		assertSame(Selections.EMPTY, Selections.toStructuredSelection(new TextSelection(0, 1)));
		assertNull(Selections.getFirstElement(null));
		assertEquals("a", Selections.getFirstElement(new StructuredSelection(new Object[] { "a", "b" })));
		assertEquals(IDialogConstants.OK_LABEL, Dialogs.getButtonLabel(IDialogConstants.OK_ID));
	}

	@Test
	public void errorDialogDetailsListTheStackTrace() {
		Exception e = new IllegalStateException("boom");
		IStatus status = new ErrorDialogBuilder().title("Error").exception(e).buildStatus();
		assertEquals("boom", status.getMessage());
		assertSame(e, status.getException());
		assertTrue(status.getChildren()[0].getMessage().startsWith(IllegalStateException.class.getName()));
		assertEquals("plain", new ErrorDialogBuilder().message("plain").buildStatus().getMessage());
	}

	@Test
	public void textIsSetOnlyWhenItDiffers() {
		Shell shell = new Shell(Display.getDefault());
		try {
			Text text = new Text(shell, SWT.NONE);
			AtomicInteger modifications = new AtomicInteger();
			text.addModifyListener(event -> modifications.incrementAndGet());
			Controls.setText(text, "x");
			Controls.setText(text, "x");
			Controls.setText(text, null);
			assertEquals("", text.getText());
			assertEquals(2, modifications.get());
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void descriptorsAndVersioningCatalog() {
		ImageDescriptor tall = ImageDescriptor.createFromImageDataProvider(
				zoom -> zoom == 100 ? new ImageData(10, 20, 24, new PaletteData(0xFF, 0xFF00, 0xFF0000)) : null);
		ImageData expanded = Images.newExpandedDescriptor(tall, 20, 20).getImageData(100);
		assertEquals(20, expanded.width);
		assertEquals(20, expanded.height);
		ImageData resized = Images.newResizedDescriptor(tall, 24, 24).getImageData(100);
		assertEquals(24, resized.width);
		assertEquals(24, resized.height);

		IImageCatalog catalog = Images.newVersioningImageCatalog();
		catalog.put("a", tall);
		Image first = catalog.get("a");
		catalog.put("a", Images.newResizedDescriptor(tall, 24, 24));
		Image second = catalog.get("a");
		assertNotSame(first, second);
		assertFalse(first.isDisposed());
		assertEquals(24, second.getBounds().width);
		catalog.remove("a");
		assertNull(catalog.get("a"));
	}

	@Test
	public void anIdPutAgainAfterItsRemovalGetsItsNewImage() {
		ImageDescriptor square = ImageDescriptor.createFromImageDataProvider(
				zoom -> zoom == 100 ? new ImageData(10, 10, 24, new PaletteData(0xFF, 0xFF00, 0xFF0000)) : null);
		IImageCatalog catalog = Images.newVersioningImageCatalog();
		catalog.put("a", square);
		catalog.get("a");
		catalog.remove("a");
		catalog.put("a", Images.newResizedDescriptor(square, 24, 24));
		assertEquals(24, catalog.get("a").getBounds().width);
	}

	@Test
	public void uncheckingANodeLeavesNoGrayBelowIt() {
		Shell shell = new Shell(Display.getDefault());
		try {
			// n has the children c and d; c has the children g1 and g2
			Map<Object, String[]> children = ImmutableMap.of("top", new String[] { "n" }, "n", new String[] { "c", "d" },
					"c", new String[] { "g1", "g2" });
			Map<Object, String> parents = ImmutableMap.of("c", "n", "d", "n", "g1", "c", "g2", "c");
			var viewer = new CheckboxTreeViewer(shell) {
				void toggle(Object element, boolean checked) {
					setChecked(element, checked);
					fireCheckStateChanged(new CheckStateChangedEvent(this, element, checked));
				}
			};
			viewer.setContentProvider(new ITreeContentProvider() {
				public Object[] getElements(Object input) { return getChildren(input); }
				public Object[] getChildren(Object element) { return children.getOrDefault(element, new String[0]); }
				public Object getParent(Object element) { return parents.get(element); }
				public boolean hasChildren(Object element) { return children.containsKey(element); }
			});
			viewer.setInput("top");
			Viewers.addDefaultCheckStateListener(viewer);
			Viewers.setDefaultCheckedElements(viewer, new Object[] { "g1" });
			assertTrue(viewer.getGrayed("n"));

			viewer.toggle("n", false);
			viewer.toggle("d", true);
			viewer.toggle("d", false);
			assertFalse(viewer.getGrayed("c"));
			assertFalse(viewer.getChecked("n"));
			assertFalse(viewer.getGrayed("n"));
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void anAddingDialogOpensWithOkDisabledForInvalidValues() {
		Shell shell = new Shell(Display.getDefault());
		try {
			EditValuesDialog dialog = new EditValuesDialog(shell, true, Arrays.asList("Name"), null) {
				@Override
				protected IStatus invokeValidation(Map<String, Text> texts) {
					return texts.get("Name").getText().isEmpty() ? new Status(IStatus.ERROR, "test", "empty") : null;
				}
			};
			dialog.setBlockOnOpen(false);
			dialog.open();
			assertFalse(dialog.getShell().getDefaultButton().isEnabled());
		} finally {
			shell.dispose();
		}
	}
}
