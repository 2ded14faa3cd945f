/*
 * Loads small projects and checks two sides of localization. The first is the key/default pairs
 * ModelBundleEntryProvider derives from the data model, the web model, the layout and the
 * validation rules. The second is the custom bundle keys I18NInfo reads from BundleKey elements,
 * which UpdateI18NCommand writes back and can undo. bundleKeys reads the BundleKey names in
 * document order, so the tests see both content and order.
 */
package com.cyderex.ide.ui.i18n.model;

import static org.junit.Assert.*;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebMLModelInitializer;
import com.cyderex.ide.model.WebModelTest;
import com.cyderex.ide.ui.i18n.commands.UpdateI18NCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * I18n keys: the keys a project's model asks for, as the localization dialog lists
 * them (names of the data and web model elements, the sub-types' validation keys, labels of
 * the layout, validation messages), each with its default message.
 */
public class I18NKeysTest {

	@Test
	public void keysOfTheModel() throws Exception {
		WebModelTest.registerModel();
		IWebProject project = WebModelTest.load("<WebProject id='wp' xmlns:layout='" + WebMLModelInitializer.LAYOUT_NS + "'>"
				+ "<DataModel><Entity id='ent1' name='Product'><Attribute id='att1' name='price'/></Entity>"
				+ "<SubType id='st1' name='zipCode' type='string'/></DataModel>"
				+ "<WebModel><SiteView id='sv1' name='Public' homePage='page1'><Page id='page1' name='Home'>"
				+ "<VRules><Mandatory id='vr1' name='priceRequired' errorMessage='A price is needed'/></VRules>"
				+ "<Link id='ln1' name='Next' to='page2'/><layout:Grid id='g1'><layout:Row id='r1'>"
				+ "<layout:Cell id='c1' label='Welcome'/><layout:Cell id='c2'><layout:Attribute id='la1' attribute='iu1.att1'/>"
				+ "<layout:Attribute id='la2' attribute='count(att1)'/><layout:Attribute id='la3' attribute='att1'/></layout:Cell>"
				+ "<layout:Cell id='c3'/></layout:Row></layout:Grid></Page><Page id='page2' name='Products'/></SiteView></WebModel></WebProject>");
		// The TreeSet sorts the key=default strings by character code, so capitalised keys such as
		// ZipCodeValidation come before count(Product), the check does not depend on the
		// provider's order, and duplicates collapse into one.
		Set<String> keys = new TreeSet<String>();
		for (Pair<String, String> entry : new ModelBundleEntryProvider(project, new LocaleModelTreeContentProvider()).getEntries(project, project)) {
			keys.add(entry.first + "=" + entry.second);
		}
		// Named elements give their name with an empty default. The subtype adds a validation key
		// and an error key whose defaults refer to the base type's entries. The rule's
		// errorMessage becomes its default, the cell label is a key, and count(att1) appears with
		// the attribute id replaced by its entity's name.
		assertEquals("[Home=, Next=, Product=, Products=, Public=, Welcome=, ZipCodeValidation=$$ENTRY_REF$$StringValidation, "
				+ "count(Product)=, error.fld.zipCode=$$ENTRY_REF$$error.fld.String, price=, priceRequired=A price is needed, zipCode=]",
				keys.toString());
	}

	/** The keys chosen in the dialog replace the project's BundleKey elements; undo restores them. */
	@Test
	public void customKeysAreMergedIntoTheModelWithUndo() throws Exception {
		WebModelTest.registerModel();
		// The third BundleKey has a blank name.
		IWebProject project = WebModelTest.load("<WebProject id='wp'><WebModel/><DataModel/>"
				+ "<BundleKey name='title'/><BundleKey name='footer'/><BundleKey name=' '/></WebProject>");
		I18NInfo i18n = new I18NInfo(project);
		// getCustomBundleKeys leaves out the blank-named key; the TreeSet makes the check
		// independent of order.
		assertEquals(new TreeSet<String>(Arrays.asList("footer", "title")), new TreeSet<String>(i18n.getCustomBundleKeys()));
		// This changes only the I18NInfo object; the model stays as it was until the command runs.
		i18n.setCustomBundleKeys(Arrays.asList("title", "header"));

		UpdateI18NCommand update = new UpdateI18NCommand(project, i18n);
		update.execute();
		// Execute rewrites the BundleKey elements in the order given: footer and the blank key are
		// gone, and header is new.
		assertEquals("[title, header]", bundleKeys(project));
		update.undo();
		// Undo restores all three original elements in their first order, the blank one included,
		// which shows as a space in the list.
		assertEquals("[title, footer,  ]", bundleKeys(project));
	}

	private static String bundleKeys(IWebProject project) {
		List<String> names = new ArrayList<String>();
		for (IMFElement key : project.selectElements("BundleKey")) {
			names.add(key.valueOf("@name"));
		}
		return names.toString();
	}
}
