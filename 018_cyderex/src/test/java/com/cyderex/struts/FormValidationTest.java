package com.cyderex.struts;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.config.FormBeanConfig;
import org.apache.struts.config.FormPropertyConfig;
import org.dom4j.Element;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DefaultRTXManager;
import com.cyderex.rtx.core.ModuleContext;

/**
 * Submitting a page form validates the fields of its entry unit with the rules its descriptor names
 * (mandatory, e-mail, compare) before the operation runs; a link marked to skip validation checks nothing.
 */
public class FormValidationTest {

	/** The page of the form (the runtime's page service is not written yet): its form units are its Unit children. */
	public static class FormPage extends AbstractService implements RTXPageService {
		public FormPage(String id, RTXManager mgr, Element descr) { super(id, mgr, descr); }
		public List getFormBasedUnits() throws RTXException {
			List l = new ArrayList();
			for (Iterator it = getDescriptor().elements("Unit").iterator(); it.hasNext();)
				l.add(getManager().getService(((Element) it.next()).getTextTrim()));
			return l;
		}
		public RTXPageService getMasterPageService(ModuleContext mc) { return null; }
		public void computePage(Map p, Map s) {}
		public boolean isMasterPageService() { return false; }
		public RTXLinkInfo computeLinkInfo(String l, Map p, Map s) { return null; }
		public boolean evaluateCondition(String c, Object o, Map p, Map s) { return false; }
		public Set getAlternativeIds() { return null; }
		public boolean isLocalized() { return false; }
		public boolean isProtected() { return false; }
		public boolean isSecure() { return false; }
	}

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private ServletContext servletContext;
	private HttpRequestHelper requestHelper;

	@Before
	public void setUp() throws Exception {
		write("page1", "<Page class='" + FormPage.class.getName() + "'><Unit>enu1</Unit></Page>");
		write("enu1", "<Unit class='com.cyderex.units.content.rtx.EntryUnitService'><FormFields>"
			+ "<Field id='email' name='E-mail' type='string'/><Field id='age' name='Age' type='integer'/></FormFields>"
			+ "<Validation><Field id='email'><Rule>vr1</Rule><Rule>vr2</Rule></Field><Field id='age'><Rule>vr3</Rule></Field>"
			+ "<SkipLink>lnCancel</SkipLink></Validation></Unit>");
		write("vr1", "<Rule class='com.cyderex.units.validation.MandatoryValidationRuleService'/>");
		write("vr2", "<Rule class='com.cyderex.units.validation.EMailValidationRuleService'/>");
		write("vr3", "<Rule class='com.cyderex.units.validation.CompareValidationRuleService'><Predicate>gt</Predicate>"
			+ "<Value>17</Value></Rule>");
		RTXManager rtx = new DefaultRTXManager(new HashMap(), path -> {
			File f = new File(tmp.getRoot(), path);
			return f.isFile() ? new FileInputStream(f) : null;
		}, tmp.getRoot().getPath());
		requestHelper = mock(HttpRequestHelper.class);
		servletContext = mock(ServletContext.class);
		when(servletContext.getAttribute("com.cyderex.struts.RTX")).thenReturn(rtx);
		when(servletContext.getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER")).thenReturn(requestHelper);
	}

	@Test
	public void fieldRulesOfTheEntryUnitReportTheirErrors() throws Exception {
		ActionErrors errors = validate("ln1", "", "15");
		assertEquals(2, errors.size());
		// the mandatory rule stops the e-mail rule on the same field
		assertEquals(1, errors.size("email"));
		assertEquals(1, errors.size("age"));
		assertEquals(0, validate("ln1", "ann@example.org", "30").size());
		assertEquals(1, validate("ln1", "not-an-address", "30").size("email"));
	}

	@Test
	public void aLinkThatSkipsValidationChecksNothing() throws Exception {
		assertEquals(0, validate("lnCancel", "", "15").size());
	}

	@Test
	public void aCompareRuleOrdersTextsByTheSignOfTheirComparison() throws Exception {
		write("vr2", "<Rule class='com.cyderex.units.validation.CompareValidationRuleService'><Predicate>lt</Predicate><Value>m</Value></Rule>");
		assertEquals(0, validate("ln1", "ann@example.org", "30").size());
		assertEquals(1, validate("ln1", "zed@example.org", "30").size("email"));
	}

	private ActionErrors validate(String linkId, String email, String age) throws Exception {
		FormBeanConfig config = new FormBeanConfig();
		config.setName("page1FormBean");
		config.setType(WRPageFormBean.class.getName());
		config.addFormPropertyConfig(new FormPropertyConfig("email", "java.lang.String", ""));
		config.addFormPropertyConfig(new FormPropertyConfig("age", "java.lang.String", ""));
		ActionServlet servlet = mock(ActionServlet.class);
		when(servlet.getServletContext()).thenReturn(servletContext);
		WRPageFormBean bean = (WRPageFormBean) config.createActionForm(servlet);
		bean.setServlet(servlet);
		bean.set("email", email);
		bean.set("age", age);
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getLocale()).thenReturn(Locale.US);
		when(requestHelper.getNavigatedLinkId(request)).thenReturn(linkId);
		ActionMapping mapping = new ActionMapping();
		mapping.setName("page1FormBean");
		ActionErrors errors = bean.validate(mapping, request);
		return errors;
	}

	private void write(String id, String text) throws Exception {
		File f = new File(tmp.getRoot(), "WEB-INF/descr/" + id + ".xml");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
