package com.cyderex.struts;

import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.junit.Test;

import com.cyderex.units.UnitsDatabaseFixture;

/**
 * In the container: a protected operation sends a visitor to the login page; a refused password leaves him
 * there, the right one runs the operation, and logging out closes it again. The administration area asks for its
 * own user and then shows the deployment status and the protected modules the database lacks.
 */
public class LoginAdminTest extends WebAppFixture {

	private static final String LOGIN_FORM = "<form-bean name='loginForm' type='org.apache.struts.action.DynaActionForm'>"
		+ "<form-property name='userName' type='java.lang.String'/><form-property name='password' type='java.lang.String'/>"
		+ "<form-property name='lastURL' type='java.lang.String'/><form-property name='rememberCredentials' type='java.lang.String'/>"
		+ "</form-bean>";

	@Test
	public void aProtectedOperationWaitsForTheLoginAndLogoutClosesItAgain() throws Exception {
		model("<Model", "<Model loginPage='login.jsp'");
		write("WEB-INF/descr/page1.xml", "<Page class='com.cyderex.rtx.core.PageService'><Unit id='data'/><ContainerParameter name='data.oid'/></Page>");
		unit("add", "operation.rtx.db.CreateUnitService' protected='true", "<Entity>ent1</Entity>"
			+ "<Field attribute='name' param='add.name' type='string'>name</Field><OKLink id='okl'/><ContainerParameter name='add.name'/>");
		write("WEB-INF/descr/okl.xml", "<Link class='com.cyderex.rtx.core.LinkService' source='add' target='page1'>"
			+ "<Parameter source='add.oidArray' target='data.oid'/></Link>");
		unit("bye", "session.rtx.LogoutUnitService", "<Unit siteView='sv1'/>");
		write("page1.jsp", "<%@ taglib uri='http://www.cyderex.com/struts/tags' prefix='cyderex' %><cyderex:Page page='page1'>added ${data.data.name}</cyderex:Page>");
		write("login.jsp", "login for ${loginForm.map.lastURL}");
		start("<form-beans>" + LOGIN_FORM + "</form-beans><global-exceptions><exception key='login' type='com.cyderex.rtx.RTXPermissionException'"
			+ " handler='com.cyderex.struts.exceptions.RTXPermissionExceptionHandler'/></global-exceptions><action-mappings>"
			+ "<action path='/page_page1' type='com.cyderex.struts.actions.PageAction' parameter='page1'/>"
			+ "<action path='/operation_add' type='com.cyderex.struts.actions.OperationAction' parameter='add'/>"
			+ "<action path='/operation_bye' type='com.cyderex.struts.actions.OperationAction' parameter='bye'/>"
			+ "<action path='/prepareLogin' type='com.cyderex.struts.actions.PrepareLoginAction' name='loginForm' scope='request' validate='false'/>"
			+ "<action path='/login' type='com.cyderex.struts.actions.LoginAction' name='loginForm' scope='request' validate='false'/>"
			+ "</action-mappings>");
		assertEquals("login for /add.do?add.name=cap", post("add.do", "add.name=cap").body());
		HttpResponse<String> r = post("login.do", "userName=ann&password=wrong&lastURL=/add.do?add.name%3Dcap");
		assertEquals(302, r.statusCode());
		String back = r.headers().firstValue("Location").get().replaceFirst(".*/shop/", "");
		assertEquals("add.do?add.name=cap", back);
		assertEquals("login for /add.do?add.name=cap", get(back).body());
		assertEquals(0, count("cap"));

		post("login.do", "userName=ann&password=secret&lastURL=/add.do?add.name%3Dcap");
		assertEquals("added cap", follow(get(back)).body());
		assertEquals(1, count("cap"));

		get("bye.do");
		assertEquals("login for /add.do?add.name=cup", post("add.do", "add.name=cup").body());
	}

	@Test
	public void aRememberedLoginOpensTheNextSessionAndACookieTheApplicationDidNotMakeDoesNot() throws Exception {
		unit("add", "operation.rtx.db.CreateUnitService' protected='true", "<Entity>ent1</Entity>"
			+ "<Field attribute='name' param='add.name' type='string'>name</Field><ContainerParameter name='add.name'/>");
		start("<form-beans>" + LOGIN_FORM + "</form-beans><action-mappings><action path='/operation_add' type='com.cyderex.struts.actions.OperationAction' parameter='add'/>"
			+ "<action path='/login' type='com.cyderex.struts.actions.LoginAction' name='loginForm' scope='request' validate='false'/>"
			+ "</action-mappings>");
		String cookie = post("login.do", "userName=ann&password=secret&lastURL=/add.do&rememberCredentials=true").headers()
			.allValues("Set-Cookie").stream().filter(c -> c.startsWith("USER_CREDENTIALS=")).findFirst().get().replaceFirst(";.*", "");
		// a new session with the cookie of the login runs the protected operation; one with the user's and group's keys alone does not
		addInANewSession(cookie, "cap");
		assertEquals(1, count("cap"));
		addInANewSession("USER_CREDENTIALS=" + Base64.getEncoder().encodeToString("9|5".getBytes()), "cup");
		assertEquals(0, count("cup"));
	}

	private void addInANewSession(String cookie, String name) throws Exception {
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "add.do")).header("Cookie", cookie)
			.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("add.name=" + name)).build(),
			HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void aProtectedRESTOperationTakesTheSignatureOfAUserNameWithAnUnderscore() throws Exception {
		write("WEB-INF/conf/rtx.properties", "user.shop_admin=secret");
		restart();
		unit("rsol", "ws.rtx.SolicitUnitService' protected='true", "<SolicitUnit operation='products'/>");
		write("ok.jsp", "signed");
		start("<action-mappings><action path='/operation_rsol' type='com.cyderex.struts.actions.RESTSolicitAction' parameter='rsol'>"
			+ "<forward name='success' path='/ok.jsp'/></action></action-mappings>");
		assertEquals("signed", send(HttpRequest.newBuilder(URI.create(base + "rsol.do"))
			.header("Authorization", AuthorizationHelper.computeAuthorization("shop_admin", "secret"))).body());
	}

	@Test
	public void theAdministrationAreaShowsTheDeploymentAfterItsOwnLogin() throws Exception {
		model("</Model>", "<Entity id='Module' class='" + UnitsDatabaseFixture.class.getName() + "$TGroup' database='db1'>"
			+ "<Attribute id='moduleOid' field='oid' type='integer' key='true'/><Attribute id='moduleID' field='module' type='string'/>"
			+ "<Attribute id='moduleName' field='module' type='string'/></Entity><Area id='area9' name='Reports' protected='true'/></Model>");
		write("admin.jsp", "${appbean.users} user, ${appbean.path}, modules missing ${missingModules} and wrong ${wrongModules}");
		write("adminLogin.jsp", "admin login ${requestScope['org.apache.struts.action.ERROR'].get().next().key}");
		start("<form-beans><form-bean name='adminForm' type='com.cyderex.struts.admin.AdminFormBean'/></form-beans><action-mappings>"
			+ "<action path='/admin' type='com.cyderex.struts.admin.AdminAction' name='adminForm' scope='request' validate='false'>"
			+ "<forward name='login' path='/adminLogin.jsp'/><forward name='success' path='/admin.jsp'/></action></action-mappings>");
		assertEquals("admin login ", get("admin.do").body());
		assertEquals("admin login Login failed, wrong username or password.", post("admin.do", "userName=admin&password=admin").body());
		assertEquals("1 user, /shop, modules missing [area9=Reports] and wrong []", post("admin.do", "userName=admin&password=nimda").body());
		// the session keeps the administrator's login
		assertEquals("1 user, /shop, modules missing [area9=Reports] and wrong []", get("admin.do").body());
	}
}
