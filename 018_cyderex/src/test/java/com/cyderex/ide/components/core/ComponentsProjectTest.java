/*
 * writeRule lays out one rule folder per rule under a temporary units folder. The single test
 * reads that folder through ComponentsProject, walks the rule model down to properties, sub
 * elements and selectors and back up to project and rule, and filters the rules with
 * ValidationSearchCriteria.
 */
package com.cyderex.ide.components.core;

import static org.junit.Assert.*;

import com.cyderex.ide.components.core.model.validation.IEnumProperty;
import com.cyderex.ide.components.core.model.validation.ISelector;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.core.model.validation.ValidationSearchCriteria;
import com.cyderex.ide.components.internal.core.ComponentsProject;
import com.cyderex.ide.core.VRuleHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The components model reads each ValidationRules/&lt;name&gt;/ValidationRule.xml of a project as a
 * rule named after its folder, with its properties, sub elements and selectors; the search
 * criteria pick the rules of an element by type and unit context.
 */
public class ComponentsProjectTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates ValidationRules/<name> under dir, parent folders included, and writes xml into it as
	 * UTF-8.
	 */
	private void writeRule(File dir, String name, String xml) throws Exception {
		File ruleDir = new File(dir, "ValidationRules/" + name);
		ruleDir.mkdirs();
		Files.write(new File(ruleDir, "ValidationRule.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void rulesAreReadFromTheirFolders() throws Exception {
		File dir = tmp.newFolder("units");
		writeRule(dir, "CompareFields", "<ValidationRule type='unit' unitContexts='EntryUnit, MultiEntryUnit' idPrefix=' cmp '>"
				+ "<EnumProperty attributeName='predicate' defaultValue='eq'><EnumItem value='eq'/><EnumItem value='neq'/></EnumProperty>"
				+ "<AttributesProperty attributeName='fields'/>"
				+ "<SubElement elementName='Field' maxCard='N'/>"
				+ "<Selector automatic='true'><KeyCondition/></Selector></ValidationRule>");
		writeRule(dir, "Mandatory", "<ValidationRule type='singleField'/>");
		// This folder has no ValidationRule.xml, so it is not read as a rule and the count stays
		// at two.
		new File(dir, "ValidationRules/NoDescriptor").mkdirs();
		ComponentsProject project = new ComponentsProject("units", dir, null);

		assertEquals(2, project.getValidationRules().size());
		IValidationRule rule = project.getValidationRule("CompareFields");
		assertSame(project, rule.getProject());
		// The idPrefix attribute ' cmp ' comes back trimmed.
		assertEquals("cmp", rule.getNormalizedIdPrefix());
		// The label comes from the folder name CompareFields, split before its second capital
		// letter.
		assertEquals("Compare Fields", rule.getNormalizedLabel());
		assertEquals(2, rule.getPropertyList().size());
		IEnumProperty predicate = rule.getPropertyList(IEnumProperty.class).get(0);
		assertEquals("neq", predicate.getEnumItemList().get(1).valueOf("@value"));
		assertEquals("fields", rule.getPropertyList().get(1).valueOf("@attributeName"));
		// fields is the AttributesProperty. Its separators are the four characters '(', ')', '.'
		// and space.
		assertEquals("(). ", VRuleHelper.getSeparatorChars(rule.getPropertyList().get(1)));
		ISubElement field = rule.getSubElement("Field");
		assertEquals("N", field.getStringValue(ISubElement.MaxCard.class));
		ISelector selector = rule.getSelectorList().get(0);
		assertEquals("true", selector.getStringValue(ISelector.Automatic.class));
		assertNotNull(selector.getKeyCondition());
		assertSame(rule, selector.getKeyCondition().getValidationRule());

		// unitContexts is a comma list with spaces, which MultiEntryUnit matches and IndexUnit
		// does not. A rule of type unit does not match SINGLE_FIELD criteria.
		assertTrue(new ValidationSearchCriteria(IValidationRule.Type.Value.UNIT, "MultiEntryUnit").matches(rule));
		assertFalse(new ValidationSearchCriteria(IValidationRule.Type.Value.UNIT, "IndexUnit").matches(rule));
		assertFalse(new ValidationSearchCriteria(IValidationRule.Type.Value.SINGLE_FIELD, null).matches(rule));
		// Mandatory has no unitContexts and matches by type when the context is null.
		assertTrue(new ValidationSearchCriteria(IValidationRule.Type.Value.SINGLE_FIELD, null)
				.matches(project.getValidationRule("Mandatory")));
	}
}
