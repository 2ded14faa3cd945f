/*
 * Builds property sections on a fresh shell per test; section() supplies the plug-in instance,
 * image registry entries and property sheet page they need. One test checks that a section
 * descriptor applies to an object whose superclass implements the listed input type. The others
 * create text and file items in a section and check focus traversal and what a file item shows.
 */
package com.cyderex.commons.mf.ui.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.internal.mf.ui.properties.MFTabbedPropertySheetPage;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.SectionDescriptor;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

/**
 * Property sections (runs under Xvfb): which selections get a section, and the items of a
 * section as the Properties view shows them.
 */
public class PropertySectionTest {

	private final Shell shell = new Shell(Display.getDefault());

	@After
	public void dispose() {
		shell.dispose();
	}

	private MFPropertySection section() {
		// An MFUIPlugin is created only when getDefault returns null, so repeated calls don't make
		// a second one.
		if (MFUIPlugin.getDefault() == null) {
			new MFUIPlugin();
		}
		// stand-ins for the plug-in's icons, which its bundle gives (there is none here)
		for (MFImages image : MFImages.values()) {
			for (String state : new String[] { ".enabled", ".disabled" }) {
				String key = MFImages.class.getName() + '.' + image.name() + state;
				// Each MFImages value gets an enabled and a disabled key, made of class name,
				// value name and state. A descriptor is put only where the key is absent, because
				// ImageRegistry.put rejects a key that already exists.
				if (MFImages.getImageRegistry().getDescriptor(key) == null) {
					MFImages.getImageRegistry().put(key, ImageDescriptor.getMissingImageDescriptor());
				}
			}
		}
		MFTabbedPropertySheetPage page = new MFTabbedPropertySheetPage(() -> null, new CommandStack());
		page.createControl(shell);
		// The layout is set after the page's controls are built and before the section's controls
		// are created.
		shell.setLayout(new GridLayout(2, false));
		// The abstract members return null or do nothing; the tests use only the section's
		// controls and focus handling.
		MFPropertySection section = new MFPropertySection() {
			protected String getHelpContextId(IMFElement model) {
				return null;
			}

			protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
					boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
			}

			protected MFPropertyItemDescriptionProvider getPropertyItemDescriptionProvider() {
				return null;
			}
		};
		section.createControls(shell, page);
		return section;
	}

	interface Named {
	}

	static class Base implements Named {
	}

	/**
	 * Derived implements Named only through Base, and appliesTo must follow that superclass chain.
	 */
	static class Derived extends Base {
	}

	@Test
	public void aTypeImplementingTheInputInterfaceThroughItsSuperclassGetsTheSection() {
		// The filter takes every object as its own model and accepts every descriptor, so only the
		// type check decides.
		AbstractPropertySectionFilter<Object> filter = new AbstractPropertySectionFilter<Object>() {
			protected Object extractModel(Object object) {
				return object;
			}

			public boolean evaluateModelForDescription(Object model, ISectionDescriptor descriptor) {
				return true;
			}
		};
		SectionDescriptor descriptor = new SectionDescriptor("s", "t", null,
				Collections.singletonList(Named.class.getName()), filter, ISectionDescriptor.ENABLES_FOR_ANY, null);
		assertTrue(descriptor.appliesTo(null, new StructuredSelection(new Derived())));
	}

	@Test
	public void tabStopsWhenEveryItemIsDisabled() {
		MFPropertySection section = section();
		TextFieldPropertyItem name = new TextFieldPropertyItem("name", "Name", false, 0);
		TextFieldPropertyItem code = new TextFieldPropertyItem("code", "Code", false, 0);
		// Both items are created in the same section, so the section can move focus between them.
		name.createControls(shell, section);
		code.createControls(shell, section);
		shell.open();
		name.setEnabled(false);
		// With every item disabled, no item can take focus; the traversal calls below must end
		// instead of recursing.
		code.setEnabled(false);
		// Tab and Shift+Tab go once round the items and stop, with no stack overflow
		section.setFocusToPropertyItem(name, true);
		section.setFocusToPropertyItem(code, false);
	}

	@Test
	public void aFileItemShowsNothingWhenSeveralElementsAreSelected() {
		FilePropertyItem file = new FilePropertyItem("outputPath", "Output Path", 0);
		file.createControls(shell, section());
		// Refreshed with an empty model list and null elements, the field must show an empty
		// string.
		file.refresh(Collections.<IMFElement>emptyList(), null, null, null);
		assertEquals("", ((Text) file.ctrl).getText());
	}
}
