/*
 * Copies an index unit and a page through their clipboard handlers and checks which model
 * interface each copied child would be bound as when pasted. It also checks which entities the
 * handler allows to be deleted. getPublicType judges a child element of a copy by where it sits
 * under the handler's element.
 */
package com.cyderex.ide.core.operations;

import static org.junit.Assert.*;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebModelTest;

import org.dom4j.Element;
import org.junit.Test;

/**
 * Clipboard, model side: every web model element has its clipboard handler; a copy holds the element
 * with its subtree, and the types of the copied children (units and sub-units are named by their
 * unit projects) are resolved as the model factory binds them.
 */
public class ClipboardTest {

	@Test
	public void copyOfAUnitKeepsItsSubtreeAndTypes() throws Exception {
		WebModelTest.registerModel();
		IWebProject project = WebModelTest.load(WebModelTest.MODEL);
		IContentUnit unit = (IContentUnit) project.getElementById("iu1");
		IMFClipboardHandler handler = unit.getClipboardHandler();
		assertTrue(handler instanceof AbstractWebMLElementClipboardHandler);
		// The copy is a dom4j element that keeps its XML tag, IndexUnit, while its recorded type
		// is the public interface IContentUnit.
		IMFClipboardHandler.Copy copy = handler.createCopy(unit, null, null);
		assertSame(IContentUnit.class, copy.clipboardElement.type);
		Element copied = copy.clipboardElement.copy;
		assertEquals("IndexUnit", copied.getQualifiedName());
		// the children of the copy are pasted through the unit's handler: sub-units by their place
		AbstractWebMLElementClipboardHandler unitHandler = (AbstractWebMLElementClipboardHandler) handler;
		assertSame(ISubUnit.class, unitHandler.getPublicType(copied.element("SortAttribute")));
		assertSame(ILink.class, unitHandler.getPublicType(copied.element("Link")));
		// in a copied page, the units are known by their container
		Element page = ((IPage) project.getElementById("page1")).getClipboardHandler().createCopy(
				project.getElementById("page1"), null, null).clipboardElement.copy;
		// getClipboardHandler(IPage.class) asks for the page type's handler, which types the
		// children of a page. It returns null for the unit copy, which does not sit under a page's
		// ContentUnits.
		AbstractWebMLElementClipboardHandler pageHandler = (AbstractWebMLElementClipboardHandler) project
				.getElementById("page1").getClipboardHandler(IPage.class);
		assertSame(IContentUnit.class, pageHandler.getPublicType(page.element("ContentUnits").element("DataUnit")));
		assertNull(pageHandler.getPublicType(copied));
		// the predefined entities of a project cannot be deleted
		IMFElement user = project.getElementById("User");
		// User is one of the predefined entities, so canDelete is false for it, while the ordinary
		// entity ent1 can be deleted; the second argument is null in both calls.
		assertFalse(user.getClipboardHandler().canDelete(user, null));
		assertTrue(project.getElementById("ent1").getClipboardHandler().canDelete(project.getElementById("ent1"), null));
	}
}
