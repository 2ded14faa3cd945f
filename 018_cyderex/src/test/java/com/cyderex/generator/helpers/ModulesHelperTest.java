package com.cyderex.generator.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

/**
 * Module expansion of the generator: a module instance unit is replaced by the module's content.
 */
public class ModulesHelperTest {

	private static Document model(String moduleContent) throws Exception {
		return model(moduleContent, "");
	}

	private static Document model(String moduleContent, String otherModules) throws Exception {
		return DocumentHelper.parseText("<WebProject id='wp' xmlns:bpm='urn:bpm' "
				+ "xmlns:layout='http://www.cyderex.com/2006/WebML/Layout'><WebModel id='wm'>"
				+ "<SiteView id='sv1'><Page id='page1'><ContentUnits>"
				+ "<ModuleInstanceUnit id='miu1' name='Instance' moduleId='cm1'/></ContentUnits></Page></SiteView>"
				+ "<ModuleView id='mv1'><ContentModule id='cm1' name='Mod'><ContentUnits>" + moduleContent
				+ "</ContentUnits></ContentModule>" + otherModules + "</ModuleView></WebModel></WebProject>");
	}

	@Test
	public void aContentModuleInstanceIsReplacedByTheModuleUnits() throws Exception {
		Document doc = model("<DataUnit id='du1' name='Data' entity='ent1'/>");
		ModulesHelper helper = new ModulesHelper(doc.getRootElement(), true);
		helper.replaceModules();
		assertTrue(helper.getGenerationExceptions().isEmpty());
		assertEquals("Data", doc.valueOf("//Page[@id='page1']/ContentUnits/DataUnit[@id='miu1du1']/@name"));
		assertEquals(0, doc.selectNodes("//ModuleInstanceUnit|//ContentModule").size());
		assertEquals(Collections.singletonMap("miu1du1", "du1"), helper.getIdConversionMap());
	}

	@Test
	public void aModuleInstancedSeveralTimesInAnotherModuleIsNoRecursion() throws Exception {
		StringBuilder instances = new StringBuilder();
		for (int i = 2; i <= 6; i++) {
			instances.append("<ModuleInstanceUnit id='miu").append(i).append("' name='Inner").append(i).append("' moduleId='cm2'/>");
		}
		// the instances are expanded in the order of a HashSet: the outer instance first in most rounds
		for (int round = 0; round < 10; round++) {
			Document doc = model(instances.toString(),
					"<ContentModule id='cm2' name='Inner'><ContentUnits><DataUnit id='du2' name='Data' entity='ent1'/></ContentUnits></ContentModule>");
			new ModulesHelper(doc.getRootElement(), true).replaceModules();
			assertEquals(5, doc.selectNodes("//Page[@id='page1']/ContentUnits/DataUnit[@name='Data']").size());
		}
	}

	@Test
	public void theOtherPagesOfAHybridModuleWithAContentPageNeedNoGrid() throws Exception {
		Document doc = DocumentHelper.parseText("<WebProject id='wp' xmlns:bpm='urn:bpm' "
				+ "xmlns:layout='http://www.cyderex.com/2006/WebML/Layout'><WebModel id='wm'>"
				+ "<SiteView id='sv1'><Page id='page1'><ContentUnits>"
				+ "<ModuleInstanceUnit id='miu1' name='Instance' moduleId='hm1'/></ContentUnits></Page></SiteView>"
				+ "<ModuleView id='mv1'><HybridModule id='hm1' name='Hybrid' contentPage='p1'><Page id='p1' name='Content'/>"
				+ "<Page id='p2' name='Other'/></HybridModule></ModuleView></WebModel></WebProject>");
		new ModulesHelper(doc.getRootElement(), false).replaceModules();
		assertEquals("Other", doc.valueOf("//SiteView[@id='sv1']/Page[@id='miu1p2']/@name"));
	}

	@Test
	public void aModuleThatInstancesItselfIsReportedAsRecursion() throws Exception {
		Document doc = model("<ModuleInstanceUnit id='miu2' name='Again' moduleId='cm1'/>");
		try {
			new ModulesHelper(doc.getRootElement(), true).replaceModules();
			fail();
		} catch (Exception e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith("Recursion found in modules: cm1 -> cm1"));
		}
	}

	@Test
	public void anInstanceOnAPageOfAContentModuleGoesToThatPage() throws Exception {
		Document doc = DocumentHelper.parseText("<WebProject id='wp' xmlns:bpm='urn:bpm' "
				+ "xmlns:layout='http://www.cyderex.com/2006/WebML/Layout'><WebModel id='wm'>"
				+ "<SiteView id='sv1'><Page id='page1'><ContentUnits>"
				+ "<ModuleInstanceUnit id='miu1' name='Instance' moduleId='cm1'/></ContentUnits></Page></SiteView>"
				+ "<ModuleView id='mv1'><ContentModule id='cm1' name='Mod'><ContentUnits/><Page id='p1' name='Inner'><ContentUnits>"
				+ "<ModuleInstanceUnit id='miu2' name='Nested' moduleId='cm2'/></ContentUnits></Page></ContentModule>"
				+ "<ContentModule id='cm2' name='Data'><ContentUnits><DataUnit id='du2' name='Data' entity='ent1'/>"
				+ "</ContentUnits></ContentModule></ModuleView></WebModel></WebProject>");
		new ModulesHelper(doc.getRootElement(), true).replaceModules();
		assertEquals("Data", doc.valueOf("//Page[@id='page1']/Page/ContentUnits/DataUnit/@name"));
	}
}
