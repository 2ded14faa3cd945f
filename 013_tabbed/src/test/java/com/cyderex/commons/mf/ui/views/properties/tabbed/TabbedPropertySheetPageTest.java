/*
 * Exercises section applicability and the page's tab handling without a workbench. Section
 * descriptors are built directly around CountingSection, and the registry is filled by hand and
 * handed to the page through an overridden getRegistry. The page runs inside a plain SWT shell,
 * and refresh counts reveal whether a tab was reused or rebuilt.
 */
package com.cyderex.commons.mf.ui.views.properties.tabbed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.SectionDescriptor;
import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.TabDescriptor;
import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.TabbedPropertyComposite;
import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.TabbedPropertyList;
import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.TabbedPropertyRegistry;

import java.util.Arrays;
import java.util.Collections;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * The tabbed property sheet (F2/B16): which tabs and sections a selection gets.
 */
public class TabbedPropertySheetPageTest {

	/**
	 * Counts refresh calls, so a test can tell a first show from a later reuse.
	 */
	static final class CountingSection extends AbstractPropertySection {
		int refreshes;

		@Override
		public void refresh() {
			refreshes++;
		}
	}

	/**
	 * A section with one input type and no filter; enablesFor is the allowed object count or
	 * ENABLES_FOR_ANY.
	 */
	private static SectionDescriptor section(String id, String tab, String type, int enablesFor) {
		return new SectionDescriptor(id, tab, CountingSection::new, Collections.singletonList(type), null, enablesFor,
				null);
	}

	@Test
	public void inputTypesMatchSupertypesAndEnablesForCountsObjects() {
		SectionDescriptor chars = section("s", "t", CharSequence.class.getName(), 1);
		// A String is a CharSequence, so a supertype among the input types matches; an Integer
		// does not, and two objects exceed the count of 1.
		assertTrue(chars.appliesTo(null, new StructuredSelection("x")));
		assertFalse(chars.appliesTo(null, new StructuredSelection(1)));
		assertFalse(chars.appliesTo(null, new StructuredSelection(Arrays.asList("x", "y"))));
		final Object[][] seen = new Object[1][];
		IBulkFilter bulk = new IBulkFilter() {
			public boolean select(Object toTest) {
				return false;
			}

			// The per-element select refuses everything; only this bulk form answers yes.
			public boolean select(Object[] array, ISectionDescriptor descriptor, ITypeMapper typeMapper) {
				seen[0] = array;
				return true;
			}
		};
		SectionDescriptor bulkSection = new SectionDescriptor("b", "t", CountingSection::new,
				Collections.singletonList(Integer.class.getName()), bulk, ISectionDescriptor.ENABLES_FOR_ANY, null);
		// Applies although Integer matches neither string, so with a bulk filter its verdict
		// decides, and it gets both objects in one array.
		assertTrue(bulkSection.appliesTo(null, new StructuredSelection(Arrays.asList("x", "y"))));
		assertEquals(2, seen[0].length);
	}

	@Test
	public void selectionPicksTabsAndSections() {
		final TabbedPropertyRegistry registry = new TabbedPropertyRegistry();
		registry.addTab(new TabDescriptor("general", "General", null));
		registry.addTab(new TabDescriptor("numbers", "Numbers", null));
		registry.addSection(section("text", "general", String.class.getName(), ISectionDescriptor.ENABLES_FOR_ANY));
		registry.addSection(section("number", "general", Number.class.getName(), ISectionDescriptor.ENABLES_FOR_ANY));
		registry.addSection(section("digits", "numbers", Integer.class.getName(), ISectionDescriptor.ENABLES_FOR_ANY));
		// The contributor id is never used, since getRegistry is overridden.
		TabbedPropertySheetPage page = new TabbedPropertySheetPage(() -> "contributor") {
			@Override
			protected TabbedPropertyRegistry getRegistry() {
				return registry;
			}
		};
		Shell shell = new Shell(Display.getDefault());
		try {
			page.createControl(shell);
			TabbedPropertyList list = ((TabbedPropertyComposite) page.getControl()).getList();

			// For a String only the text section applies, so the numbers tab has no section and
			// stays out of the list.
			page.selectionChanged(null, new StructuredSelection("x"));
			assertEquals(1, list.getTabList().length);
			ISection[] sections = page.getCurrentTab().getSections();
			assertEquals(1, sections.length);
			CountingSection text = (CountingSection) sections[0];
			assertEquals("x", text.getSelection() instanceof StructuredSelection
					? ((StructuredSelection) text.getSelection()).getFirstElement() : null);
			// Same key, general|text, so the same section instance is kept: one refresh from the
			// first show and one from this update make 2.
			page.selectionChanged(null, new StructuredSelection("y"));
			assertSame(text, page.getCurrentTab().getSections()[0]);
			assertEquals(2, text.refreshes);

			// An Integer brings general with the number section plus the numbers tab; general was
			// shown before, so it stays selected.
			page.selectionChanged(null, new StructuredSelection(7));
			assertEquals(2, list.getTabList().length);
			assertEquals("general", page.getCurrentTab().getId());
			list.select(1, true);
			assertEquals("numbers", page.getCurrentTab().getId());
			assertEquals("numbers", list.getTabList()[list.getSelectionIndex()].getId());

			page.setDisableTabsUpdater(true);
			// A String alone would drop the numbers tab, yet while disabled the list still holds
			// two.
			page.selectionChanged(null, new StructuredSelection("z"));
			assertEquals(2, list.getTabList().length);
		} finally {
			page.dispose();
			shell.dispose();
		}
	}
}
