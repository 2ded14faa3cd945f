package com.cyderex.generator.helpers;

import static org.junit.Assert.assertEquals;

import com.cyderex.generator.WRCache;
import com.cyderex.generator.cache.PlainCollectionFactory;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.map.MultiValueMap;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * The generator's model queries on a small web model, with the link indexes and the units' input
 * parameters as the generation caches them.
 */
public class WebModelUtilsTest {

	@Test
	public void anOperationThatReachesNoUnitPreservesTheInputsOfItsStartingPageAccessUnits() throws Exception {
		Document doc = DocumentHelper.parseText("<WebProject id='wp'><WebModel id='wm'><SiteView id='sv1'>"
				+ "<Page id='page1'><ContentUnits><EntryUnit id='enu1'><Link id='ln1' to='opu1'/></EntryUnit>"
				+ "<IndexUnit id='inu1'/></ContentUnits></Page>"
				+ "<Page id='page2'><ContentUnits><DataUnit id='dau1'><Link id='ln2' to='inu1'/></DataUnit></ContentUnits></Page>"
				+ "<OperationUnits><CreateUnit id='opu1'/></OperationUnits></SiteView></WebModel></WebProject>");
		WRCache wr = new WRCache(new PlainCollectionFactory());
		MultiValueMap incomingLinks = new MultiValueMap();
		for (Object link : doc.selectNodes("//Link")) {
			incomingLinks.put(((Element) link).attributeValue("to"), link);
		}
		wr.init("incomingLinks", incomingLinks);
		wr.init("incomingOKLinks", new MultiValueMap());
		wr.init("incomingKOLinks", new MultiValueMap());
		wr.getElementListByElement("unitInputParameters", (Element) doc.selectSingleNode("//IndexUnit"), new WRCache.Init<List<Element>>() {
			public List<Element> initValue() throws Exception {
				return DocumentHelper.parseText("<InputParameters><InputParameter name='key'/></InputParameters>").getRootElement().elements();
			}
		});
		assertEquals(Collections.singleton("key"), WebModelUtils.getPreservedOperationParameters(
				(Element) doc.selectSingleNode("//CreateUnit"), null, null, null, null, wr));
	}
}
