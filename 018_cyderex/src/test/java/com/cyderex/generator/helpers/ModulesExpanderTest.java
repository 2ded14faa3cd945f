package com.cyderex.generator.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.cyderex.generator.WRCache;
import com.cyderex.generator.cache.PlainCollectionFactory;
import com.cyderex.generator.expand.ExpandDocument;
import com.cyderex.units.bpm.ProcessModel;

/**
 * Expansion of hybrid module instances in the contexts of their instances.
 */
public class ModulesExpanderTest {

	@Rule public final ExternalResource xpathNamespaces = ProcessModel.keepXPathNamespaces();

	@Test
	public void anUnresolvedOutgoingLinkIsReportedUntilItIsMended() throws Exception {
		File file = File.createTempFile("project", ".xml");
		file.deleteOnExit();
		FileUtils.writeStringToFile(file, "<WebProject id='wp'><WebModel id='wm'><SiteView id='sv1'><OperationUnits>"
				+ "<ModuleInstanceUnit id='miu1' name='Instance' moduleId='hm1'><OKLink id='ln1' to='sv1' codeRef='nope'/>"
				+ "</ModuleInstanceUnit></OperationUnits></SiteView><ModuleView id='mv1'><HybridModule id='hm1' name='Hybrid'>"
				+ "<OperationUnits><OKCollectorUnit id='ok1'/><OKCollectorUnit id='ok2'/></OperationUnits></HybridModule>"
				+ "</ModuleView></WebModel></WebProject>", "UTF-8");
		WRCache cache = new WRCache(new PlainCollectionFactory());
		Map<String, Element> elementsById = new HashMap<String, Element>();
		cache.init("elementsById", elementsById);
		ModulesExpander expander = new ModulesExpander(cache);
		ExpandDocument doc = (ExpandDocument) XMLUtils.parseExpandWebProject(file, expander, cache, null);
		for (Object element : doc.selectNodes("//*[@id]")) {
			elementsById.put(((Element) element).attributeValue("id"), (Element) element);
		}
		doc.updateReplacements();
		assertEquals(1, expander.getErrors().size());
		assertEquals("ln1", expander.getErrors().iterator().next().getId());
		elementsById.get("ln1").addAttribute("codeRef", "ok1");
		doc.updateReplacements();
		assertTrue(expander.getErrors().isEmpty());
	}
}
