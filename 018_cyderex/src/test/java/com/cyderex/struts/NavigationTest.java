package com.cyderex.struts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.net.URLCodec;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.junit.Test;

import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.struts.actions.AbstractWRAction;
import com.cyderex.struts.actions.OperationAction;
import com.cyderex.struts.actions.PageAction;
import com.cyderex.struts.actions.RestoreContextAction;
import com.cyderex.struts.exceptions.WRSecurityException;
import com.cyderex.struts.security.SecurityInfo;
import com.cyderex.units.UnitsDatabaseFixture;

/**
 * The Struts actions run pages and operation chains through the runtime's page, link,
 * parameter and operation context services, and operation modules, built from the descriptors written here.
 */
public class NavigationTest extends UnitsDatabaseFixture {

	private final Map<String, Object> contextAttrs = new HashMap<>(), sessionAttrs = new HashMap<>();
	private final ServletContext context = fixture(ServletContext.class, contextAttrs, Map.of(), Map.of());
	private final HttpSession session = fixture(HttpSession.class, sessionAttrs, Map.of(), Map.of("getServletContext", context, "getId", "s1"));

	/** A servlet object with attributes and parameters in maps, whose other getters answer from the table. */
	@SuppressWarnings("unchecked")
	private static <T> T fixture(Class<T> type, Map<String, Object> attrs, Map<String, String> params, Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (p, m, a) -> {
			switch (m.getName()) {
				case "getAttribute": return attrs.get(a[0]);
				case "setAttribute": attrs.put((String) a[0], a[1]); return null;
				case "removeAttribute": attrs.remove(a[0]); return null;
				case "getAttributeNames": return Collections.enumeration(new ArrayList<>(attrs.keySet()));
				case "getParameter": return params.get(a[0]);
				case "getParameterValues": return params.containsKey(a[0]) ? new String[] {params.get(a[0])} : null;
				case "getParameterNames": return Collections.enumeration(params.keySet());
				case "getLocales": return Collections.enumeration(List.of(Locale.ENGLISH));
				case "getHeaderNames": return Collections.emptyEnumeration();
				case "hashCode": return System.identityHashCode(p);
				case "equals": return p == a[0];
			}
			Class<?> r = m.getReturnType();
			return answers.containsKey(m.getName()) || !r.isPrimitive() ? answers.get(m.getName())
				: r == boolean.class ? (Object) false : r == int.class ? (Object) 8080 : null;
		});
	}

	private HttpServletRequest request(Map<String, Object> attrs, Map<String, String> params) {
		return fixture(HttpServletRequest.class, attrs, params, Map.of("getSession", session, "getContextPath", "",
			"getMethod", "GET", "getServerName", "127.0.0.1"));
	}

	private ActionForward run(AbstractWRAction action, String id, HttpServletRequest request) throws Exception {
		contextAttrs.put("com.cyderex.struts.RTX", rtx);
		contextAttrs.put("com.cyderex.struts.HTTP_REQUEST_HELPER", new DefaultHttpRequestHelper(context));
		contextAttrs.put("com.cyderex.struts.URL_CODEC", new URLCodec("UTF-8"));
		action.setServlet(new ActionServlet() {
			public ServletContext getServletContext() { return context; }
		});
		ActionMapping mapping = new ActionMapping();
		mapping.setPath("/" + id);
		mapping.setParameter(id);
		return action.execute(mapping, null, request, fixture(HttpServletResponse.class, new HashMap<>(), Map.of(), Map.of()));
	}

	private void navigationModel() throws Exception {
		write("WEB-INF/descr/page1.xml", "<Page class='com.cyderex.rtx.core.PageService'><Unit id='data'/>"
			+ "<ContainerParameter name='data.oid'/></Page>");
		unit("add", "operation.rtx.db.CreateUnitService", "<Entity>ent1</Entity><Field attribute='name' param='add.name' type='string'>name</Field>"
			+ "<OKLink id='okl'/><ContainerParameter name='add.name'/>");
		write("WEB-INF/descr/okl.xml", "<Link class='com.cyderex.rtx.core.LinkService' source='add' target='page1'>"
			+ "<Parameter source='add.oidArray' target='data.oid'/></Link>");
	}

	@Test
	public void pageActionComputesTheDataUnitOfThePageAndForwardsToItsJsp() throws Exception {
		navigationModel();
		Map<String, Object> attrs = new HashMap<>();
		ActionForward forward = run(new PageAction(), "page1", request(attrs, Map.of("data.oid", "2")));
		assertEquals("/page1.jsp", forward.getPath());
		Map page = (Map) attrs.get("com.cyderex.struts.PAGE_CONTEXT");
		assertEquals(1, BeanHelper.getBeanProperty(page.get("data"), "dataSize", null));
		assertEquals("ink", ((Map) BeanHelper.getBeanProperty(page.get("data"), "data", null)).get("name"));
	}

	@Test
	public void operationActionRunsTheCreateUnitAndFollowsItsOKLinkToThePage() throws Exception {
		navigationModel();
		Map<String, Object> attrs = new HashMap<>();
		HttpServletRequest request = request(attrs, Map.of("add.name", "cap"));
		ActionForward forward = run(new OperationAction(), "add", request);
		assertEquals("/page1.do", forward.getPath());
		assertEquals("cap 0.0", row(3));
		Map op = (Map) attrs.get("com.cyderex.struts.OPERATION_CONTEXT");
		assertEquals("okl", op.get("link"));
		// Struts forwards to the page: it redirects to itself with the key the link carried
		forward = run(new PageAction(), "page1", request);
		assertTrue(forward.getRedirect());
		assertTrue(forward.getPath(), forward.getPath().startsWith("/page1.do?") && forward.getPath().contains("data.oid=3"));
	}

	@Test
	public void aFailedValidationRestoresThePageItNamesButNoFileOutsideTheApplicationsPages() throws Exception {
		navigationModel();
		HttpServletRequest request = request(new HashMap<>(Map.of("link", "validation-failed")), Map.of("restoreURL", "/page1.do"));
		assertEquals("/page1.do", run(new RestoreContextAction(), "page1", request).getPath());
		request = request(new HashMap<>(Map.of("link", "validation-failed")), Map.of("restoreURL", "/WEB-INF/descr/page1.xml"));
		try {
			run(new RestoreContextAction(), "page1", request);
			fail();
		} catch (ServletException e) {
			// refused
		}
	}

	@Test
	public void aControlCodeMadeInOneSessionIsRefusedInAnother() throws Exception {
		DefaultHttpRequestHelper helper = new DefaultHttpRequestHelper(context);
		// without a digest id, as generated when the project sets none
		contextAttrs.put("com.cyderex.struts.SECURITY_INFO", new SecurityInfo(true, false, null, false, null, null));
		helper.checkCRC("data.oid=2&CRC=" + helper.getCRC("data.oid=2", request(new HashMap<>(), Map.of())), request(new HashMap<>(), Map.of()));
		contextAttrs.put("com.cyderex.struts.SECURITY_INFO", new SecurityInfo(true, false, null, true, null, null));
		String query = "data.oid=2&CRC=" + helper.getCRC("data.oid=2", request(new HashMap<>(), Map.of()));
		helper.checkCRC(query, request(new HashMap<>(), Map.of()));
		HttpSession other = fixture(HttpSession.class, new HashMap<>(), Map.of(), Map.of("getServletContext", context, "getId", "s2"));
		try {
			helper.checkCRC(query, fixture(HttpServletRequest.class, new HashMap<>(), Map.of(), Map.of("getSession", other, "getMethod", "GET")));
			fail();
		} catch (WRSecurityException e) {
			// refused
		}
	}

	@Test
	public void aModuleInstanceRunsTheOperationModuleUpToItsOKPort() throws Exception {
		unit("madd", "operation.rtx.db.CreateUnitService", "<Entity>ent1</Entity><Field attribute='name' param='madd.name' type='string'>name</Field>"
			+ "<OKLink id='mok'/>");
		write("WEB-INF/descr/mok.xml", "<Link class='com.cyderex.rtx.core.LinkService' source='madd' target='okp'>"
			+ "<Parameter source='madd.oidArray' target='mod1.oid'/></Link>");
		write("WEB-INF/descr/mod1.xml", "<Module class='com.cyderex.rtx.core.OperationModuleService' start='madd'>"
			+ "<InputParameter id='madd.name' name='name'/><OutputParameter name='oid' param='mod1.oid'/><OKPort id='okp'/></Module>");
		unit("mi", "module.rtx.ModuleInstanceUnitService", "<Module operation='true'>mod1</Module><InputParameter>madd.name</InputParameter>");
		Map out = (Map) run("mi", Map.of("mi.madd.name", "cup"));
		assertEquals("success", out.get("resultCode"));
		assertEquals("3", String.valueOf(((Object[]) out.get("oid"))[0]));
		assertEquals("cup 0.0", row(3));
	}
}
