/*
 * Each test writes its descriptors and pages into the fixture's temporary folder, starts the
 * application with its own action mappings, then checks the results over HTTP and in the files
 * they produce. The report test compiles its Jasper template before starting. pdf() follows a
 * page's redirect to the generated report, checks its content type and extracts each PDF page's
 * text, so merged reports can be compared page by page. The index test opens the written Lucene
 * directory directly to count and search its documents.
 */
package com.cyderex.struts.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.junit.Test;

import com.cyderex.struts.WebAppFixture;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import net.sf.jasperreports.engine.JasperCompileManager;

/**
 * In the container: a file uploaded with a page's form is stored by the create operation and served back
 * by the resource servlet; a page's report tag fills its Jasper template with the data of the page into a PDF the
 * report servlet serves, and the merge tags join the reports of several pages; the indexer builds the search index.
 */
public class ResourcesTest extends WebAppFixture {

	@Test
	public void anUploadedFileIsStoredAndServed() throws Exception {
		// Page up holds an entry unit and link lup, which leads to the create operation.
		write("WEB-INF/descr/up.xml", "<Page class='com.cyderex.rtx.core.PageService'><Unit id='enu'/><Link id='lup'/></Page>");
		unit("enu", "content.rtx.EntryUnitService", "<FormFields><Field id='pic' name='Picture' type='blob'/>"
			+ "<Field id='title' name='Title' type='string'/></FormFields>");
		// Link lup carries the uploaded file and the title onto the create unit's picture and name
		// parameters.
		link("lup", "enu", "addpic", "enu.pic", "addpic.picture", "enu.title", "addpic.name");
		unit("addpic", "operation.rtx.db.CreateUnitService", "<Entity>ent1</Entity><Field attribute='picture' param='addpic.picture' type='blob'>"
			+ "picture</Field><Field attribute='name' param='addpic.name' type='string'>name</Field>"
			+ "<ContainerParameter name='addpic.picture'/><ContainerParameter name='addpic.name'/>");
		// The form bean declares pic as a FormFile so the multipart part reaches the entry unit as
		// a file; validation is off, so the form goes straight to the link.
		start("<form-beans><form-bean name='upFormBean' type='com.cyderex.struts.WRPageFormBean'>"
			+ "<form-property name='pic' type='org.apache.struts.upload.FormFile'/><form-property name='title' type='java.lang.String'/>"
			+ "<form-property name='lup' type='java.lang.String'/></form-bean></form-beans><action-mappings>"
			+ "<action path='/form_up' type='com.cyderex.struts.actions.PageFormAction' name='upFormBean' scope='request' validate='false' parameter='up'/>"
			+ "<action path='/operation_addpic' type='com.cyderex.struts.actions.OperationAction' parameter='addpic'/></action-mappings>");
		// b starts every part; the parts give the link to follow, lup, an empty lup field, the
		// title and the file with its own content type.
		String b = "--b0undary\r\nContent-Disposition: form-data; name=";
		send(HttpRequest.newBuilder(URI.create(base + "form_up.do")).header("Content-Type", "multipart/form-data; boundary=b0undary")
			.POST(HttpRequest.BodyPublishers.ofString(b + "\"link\"\r\n\r\nlup\r\n" + b + "\"lup\"\r\n\r\n\r\n" + b + "\"title\"\r\n\r\nlogo\r\n" + b
				+ "\"pic\"; filename=\"logo.txt\"\r\nContent-Type: text/plain\r\n\r\nA logo\r\n--b0undary--\r\n")));
		// Row 3 is the new product: named by the title, with no price given, so 0.0.
		assertEquals("logo 0.0", row(3));
		// The blob comes back under the attribute name and the uploaded file name, with the
		// content type the upload declared.
		HttpResponse<String> r = get("resources/picture/logo.txt");
		assertEquals("A logo", r.body());
		assertEquals("text/plain", r.headers().firstValue("Content-Type").get());
	}

	@Test
	public void reportsOfPagesAndTheirMergedPDF() throws Exception {
		// The page reads one product, chosen by the data.oid request parameter.
		write("WEB-INF/descr/rep.xml", "<Page class='com.cyderex.rtx.core.PageService'><Unit id='data'/><ContainerParameter name='data.oid'/></Page>");
		// A one-band template prints 'Sales of' and the name field, which it reads by the path
		// Item/name from the XML the report tag builds.
		write("sales.jrxml", "<jasperReport xmlns='http://jasperreports.sourceforge.net/jasperreports' name='sales' language='groovy'"
			+ " pageWidth='200' pageHeight='60' columnWidth='180' leftMargin='10' rightMargin='10' topMargin='10' bottomMargin='10'>"
			+ "<field name='name' class='java.lang.String'><fieldDescription>Item/name</fieldDescription></field><detail><band height='20'>"
			+ "<textField><reportElement x='0' y='0' width='180' height='20'/><textFieldExpression class='java.lang.String'>"
			+ "<![CDATA[\"Sales of \" + $F{name}]]></textFieldExpression></textField></band></detail></jasperReport>");
		// The compiled file lands beside the page descriptors, and the tag names it by file name
		// alone.
		JasperCompileManager.compileReportToFile(new File(tmp.getRoot(), "sales.jrxml").getPath(), new File(tmp.getRoot(), "WEB-INF/descr/sales.jasper").getPath());
		// ReportFileName names the PDF, so the redirect ends in /Sales.pdf.
		jsp("rep.jsp", "<cyderex:Page page='rep'><report:Report template='sales.jasper' type='pdf'><Report><ReportFileName>Sales</ReportFileName>"
			+ "<Item><name>${data.data.name}</name></Item></Report></report:Report></cyderex:Page>");
		write("WEB-INF/descr/merge.xml", "<Page class='com.cyderex.rtx.core.PageService'/>");
		// The URLs list oid 2 before oid 1, so the merged PDF holds ink and then pen.
		jsp("merge.jsp", "<report:PDFMergeReports><URLSet><URL>/rep.do?data.oid=2</URL><URL>/rep.do?data.oid=1</URL></URLSet></report:PDFMergeReports>");
		write("WEB-INF/descr/oldmerge.xml", "<Page class='com.cyderex.rtx.core.PageService'/>");
		// The backslashes keep the JSP engine from evaluating #{port} and #{contextPath}, so the
		// tag receives them as written along with a relative URL.
		jsp("oldmerge.jsp", "<report:OldPDFMergeReports domain='http://127.0.0.1:\\#{port}\\#{contextPath}'><URLSet><URL>rep.do?data.oid=1</URL>"
			+ "</URLSet></report:OldPDFMergeReports>");
		start("<action-mappings><action path='/page_rep' type='com.cyderex.struts.actions.PageAction' parameter='rep'/>"
			+ "<action path='/page_merge' type='com.cyderex.struts.actions.PageAction' parameter='merge'/>"
			+ "<action path='/page_oldmerge' type='com.cyderex.struts.actions.PageAction' parameter='oldmerge'/></action-mappings>");
		assertEquals("[Sales of ink]", pdf("rep.do?data.oid=2", "/Sales.pdf"));
		assertEquals("[Sales of ink, Sales of pen]", pdf("merge.do", "/Report.pdf"));
		assertEquals("[Sales of pen]", pdf("oldmerge.do", "/Report.pdf"));
	}

	/** The text of each page of the PDF the page redirects to, whose address ends so. */
	private String pdf(String page, String end) throws Exception {
		// The page answers with a redirect, and its Location is the report's URL.
		String report = get(page).headers().firstValue("Location").get();
		// A jsessionid path parameter may follow the file name when the session is tracked in the
		// URL, so it is removed before the check.
		assertTrue(report, report.replaceFirst(";jsessionid=.*", "").endsWith(end));
		HttpResponse<byte[]> r = client().send(HttpRequest.newBuilder(URI.create(report)).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("application/pdf", r.headers().firstValue("Content-Type").get());
		PdfReader reader = new PdfReader(r.body());
		StringBuilder text = new StringBuilder();
		// PDF pages are numbered from 1; the trimmed texts are joined by ', ' inside brackets, so
		// two pages give [a, b].
		for (int i = 1; i <= reader.getNumberOfPages(); i++)
			text.append(i == 1 ? "[" : ", ").append(new PdfTextExtractor(reader).getTextFromPage(i).trim());
		return text + "]";
	}

	@Test
	public void theIndexerBuildsTheSearchIndex() throws Exception {
		// Index products stores the name of every ent1 row under WEB-INF/index/products.
		write("WEB-INF/descr/_luceneIndexer.xml", "<LuceneIndexer directory='WEB-INF/index'><Index id='products' entity='ent1' attributes='name'/>"
			+ "</LuceneIndexer>");
		write("_indexer.jsp", "indexed");
		start("<action-mappings><action path='/indexer' type='com.cyderex.struts.actions.LuceneIndexerAction'/></action-mappings>");
		// After indexing, the action renders _indexer.jsp, whose text is checked here.
		assertEquals("indexed", get("indexer.do?index=products").body());
		try (DirectoryReader index = DirectoryReader.open(FSDirectory.open(new File(tmp.getRoot(), "WEB-INF/index/products").toPath()))) {
			IndexSearcher searcher = new IndexSearcher(index);
			// Two products give two documents; the term query for ink finds the document whose
			// stored oid is 2.
			assertEquals(2, index.numDocs());
			assertEquals("2", searcher.storedFields().document(searcher.search(new TermQuery(new Term("name", "ink")), 1).scoreDocs[0].doc).get("oid"));
		}
	}
}
