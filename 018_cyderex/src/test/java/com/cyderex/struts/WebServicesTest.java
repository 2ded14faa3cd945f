/*
 * Before each test this builds a model with two operation chains and a page whose unit has no
 * descriptor, then starts the application with Struts mappings that route them; the tests drive it
 * over plain HTTP. A SOAP POST to port1.do goes to SOAPPortAction, which dispatches through the
 * forward named after the body element's qualified name, here {urn:shop}addItem. Each unit's OK
 * link names the next unit and maps one parameter onto another. The REST chain starts with a GET
 * of rsol.do, whose solicit action forwards on success to the XML-out operation. The global
 * exception handler and the soapFault and restFault forwards are declared for failures.
 */
package com.cyderex.struts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Before;
import org.junit.Test;

import com.cyderex.units.UnitsDatabaseFixture;

/**
 * In the container: a SOAP request runs its operation chain (solicit, create, response) and gets its
 * response envelope, the WSDL page gets the port's address, a REST request gets the products of its name as XML
 * (solicit, XML out, response); an error becomes the error page, and in a SOAP request a SOAP fault.
 */
public class WebServicesTest extends WebAppFixture {

	/**
	 * SOAP 1.1 envelope whose %s takes the request's body element; soap() fills it with
	 * String.format, so a literal percent sign in a body would have to be doubled.
	 */
	private static final String ENVELOPE = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body>%s</s:Body></s:Envelope>";

	@Before
	public void application() throws Exception {
		// Gives the model's root an errorPage, so a failing page renders the error.jsp written
		// below; the GET of bad.do depends on it.
		model("<Model", "<Model errorPage='error.jsp'");
		unit("sol", "ws.rtx.SolicitUnitService", "<SolicitUnit operation='addItem' nsURI='urn:shop'><SolicitParameter id='item' name='item'/>"
			+ "</SolicitUnit><OKLink id='l1'/>");
		// Link l1 carries the item read from the SOAP body, sol.map.item, onto add.name, so the
		// created row is named after the item sent, tea in the test.
		link("l1", "sol", "add", "sol.map.item", "add.name");
		unit("add", "operation.rtx.db.CreateUnitService", "<Entity>ent1</Entity><Field attribute='name' param='add.name' type='string'>name</Field>"
			+ "<OKLink id='l2'/>");
		// Passes the created oids to the response unit's oid parameter, which becomes the oid
		// element of addItemResponse; the test expects 3, the next oid after the two stored
		// products.
		link("l2", "add", "resp", "add.oidArray", "resp.oid");
		unit("resp", "ws.rtx.ResponseUnitService", "<ResponseUnit operation='addItemResponse' nsURI='urn:shop'>"
			+ "<ResponseParameter id='oid' name='oid'/></ResponseUnit>");
		// No nsURI here: the REST solicit unit takes its name parameter from the query string, as
		// in rsol.do?name=ink.
		unit("rsol", "ws.rtx.SolicitUnitService", "<SolicitUnit operation='products'><SolicitParameter id='name' name='name'/></SolicitUnit>"
			+ "<OKLink id='l3'/>");
		link("l3", "rsol", "xo", "rsol.map.name", "xo.name");
		// The HQL names the fixture's nested Product class by Class.getName, which joins nested
		// names with $, and binds :n from xo.name.
		unit("xo", "ws.rtx.XMLOutUnitService", "<XMLOutUnit><OutEntity entity='ent1'><MaxResults>-1</MaxResults><Query entity='ent1'>"
			+ "<HQL>select p.oid, p.name, p.price from " + UnitsDatabaseFixture.class.getName() + "$Product p where p.name = :n</HQL>"
			+ "<Input id='n' param='xo.name' type='string'/><Output id='oid' name='oid'/><Output id='name' name='name'/><Output id='price' name='price'/></Query>"
			+ "</OutEntity></XMLOutUnit><OKLink id='l4'/>");
		// The XML document of the out unit becomes the response's soapEnvelope, so the REST answer
		// ends with the XML-out Root element.
		link("l4", "xo", "rresp", "xo.xmlDocument", "rresp.soapEnvelope");
		unit("rresp", "ws.rtx.ResponseUnitService", "<ResponseUnit operation='productsResponse'/>");
		// Page bad holds only unit nope, which has no descriptor, so requesting it fails and
		// reaches the error page.
		write("WEB-INF/descr/bad.xml", "<Page class='com.cyderex.rtx.core.PageService'><Unit id='nope'/></Page>");
		// ErrorInterpreter, built on the request, gives the error's text form, printed after the
		// 'error: ' prefix.
		write("error.jsp", "<%@ page import='com.cyderex.struts.exceptions.ErrorInterpreter' %><% ErrorInterpreter e = new ErrorInterpreter(request); %>"
			+ "error: <%= e.getMessage(ErrorInterpreter.TEXT_FORMAT) %>");
		// The WSDL page prints the absolute context URL the WSDL action leaves in request scope;
		// the test expects it to equal base.
		write("_wsdl.jsp", "<port location='${requestScope[\"com.cyderex.struts.WSDL_ABSOLUTE_CONTEXT_URL\"]}/port1.do'/>");
		// Each chain step is an action whose path is operation_ plus the unit id and whose
		// parameter names that unit; the port's forwards follow the {namespace}operation form, so
		// an operation with no forward, such as removeItem, cannot be dispatched.
		start("<global-exceptions><exception key='error' type='java.lang.Exception' handler='com.cyderex.struts.exceptions.GenericExceptionHandler'/>"
			+ "</global-exceptions><global-forwards><forward name='soapFault' path='/soapFault.do'/><forward name='restFault' path='/restFault.do'/>"
			+ "</global-forwards><action-mappings><action path='/port1' type='com.cyderex.struts.actions.SOAPPortAction'>"
			+ "<forward name='{urn:shop}addItem' path='/sol.do'/></action>"
			+ "<action path='/operation_sol' type='com.cyderex.struts.actions.SOAPSolicitAction' parameter='sol'/>"
			+ "<action path='/operation_add' type='com.cyderex.struts.actions.OperationAction' parameter='add'/>"
			+ "<action path='/operation_resp' type='com.cyderex.struts.actions.SOAPResponseAction' parameter='resp'/>"
			+ "<action path='/wsdl' type='com.cyderex.struts.actions.WSDLAction'/>"
			+ "<action path='/operation_rsol' type='com.cyderex.struts.actions.RESTSolicitAction' parameter='rsol'>"
			+ "<forward name='success' path='/xo.do'/></action>"
			+ "<action path='/operation_xo' type='com.cyderex.struts.actions.OperationAction' parameter='xo'/>"
			+ "<action path='/operation_rresp' type='com.cyderex.struts.actions.SOAPResponseAction' parameter='rresp'/>"
			+ "<action path='/page_bad' type='com.cyderex.struts.actions.PageAction' parameter='bad'/>"
			+ "<action path='/soapFault' type='com.cyderex.struts.actions.SOAPFaultAction'/>"
			+ "<action path='/restFault' type='com.cyderex.struts.actions.RESTFaultAction'/></action-mappings>");
	}

	/**
	 * Posts the filled envelope as text/xml to the port; a new HttpClient per call has no cookie
	 * handler, so every SOAP request starts without a session.
	 */
	private HttpResponse<String> soap(String body) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "port1.do")).header("Content-Type", "text/xml")
			.POST(HttpRequest.BodyPublishers.ofString(String.format(ENVELOPE, body))).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void aSOAPRequestRunsItsOperationAndTheWSDLNamesThePort() throws Exception {
		HttpResponse<String> r = soap("<m:addItem xmlns:m='urn:shop'><item>tea</item></m:addItem>");
		// endsWith skips the prolog and header and checks that the Body holds addItemResponse in
		// the urn:shop namespace with the new oid.
		assertTrue(r.body(), r.body().endsWith("<soapenv:Body><m:addItemResponse xmlns:m=\"urn:shop\"><oid>3</oid></m:addItemResponse>"
			+ "</soapenv:Body></soapenv:Envelope>"));
		// Row 3 is the created product as name and price; no price was sent, so it reads 0.0.
		assertEquals("tea 0.0", row(3));
		assertEquals("<port location='" + base + "port1.do'/>", get("wsdl.do").body());
	}

	@Test
	public void aRESTRequestGetsTheProductsOfItsName() throws Exception {
		// For name=ink the query matches the one product with oid 2 and price 7.0;
		// xmlOutEntityName is empty because the OutEntity gives no name.
		assertTrue(get("rsol.do?name=ink").body().endsWith("<Root><Entity id=\"ent1\" xmlOutEntityName=\"\"><Instance><Attribute id=\"oid\">2"
			+ "</Attribute><Attribute id=\"name\">ink</Attribute><Attribute id=\"price\">7.0</Attribute></Instance></Entity></Root>"));
	}

	@Test
	public void errorsBecomeTheErrorPageOrASOAPFault() throws Exception {
		// The message names the missing descriptor, whose path is formed from the unit id nope.
		assertEquals("error: Service 'nope' not found (hint: Missing descriptor WEB-INF/descr/nope.xml)", get("bad.do").body());
		String fault = soap("<m:removeItem xmlns:m='urn:shop'/>").body();
		// With no forward for removeItem, the port throws a ServletException, which comes back as
		// a Server fault whose detail holds the exception text.
		assertTrue(fault, fault.contains("<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>Unable to execute the operation"
			+ "</faultstring><detail>javax.servlet.ServletException: The name 'removeItem' (namespace URI 'urn:shop') does not identify a valid operation"));
	}
}
