/*
 * Checks that the label provider gives a web model's home page the page image with the home
 * overlay, and gives its index unit an image of its own. All four images are fetched in one
 * syncExec on the display thread, kept in an array, and compared afterwards on the test thread.
 */
package com.cyderex.commons.application.tests.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.cyderex.commons.application.tests.doc.ModelDocContextTest;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

/**
 * The images of a web model's elements as the explorer and the editors label them (WebMLElementLabelProvider), from the
 * webml image registry that the model's UI initializer fills: the site view's home page carries the home overlay on the
 * page image, its index unit has its own image.
 */
public class WebModelLabelsTest {

	@Test
	public void homePageImageIsThePageImageWithTheHomeOverlay() throws Exception {
		IMFRootElement root = MFPlugin.getDefault().getModel(ModelDocContextTest.webModel("webLabels"));
		Image[] images = new Image[4];
		// The images are fetched on the display thread. An array holds them because the lambda
		// cannot assign the test's local variables.
		Display.getDefault().syncExec(() -> {
			images[0] = WebMLElementLabelProvider.INSTANCE.getImage(root.getElementById("page1"));
			images[1] = WebMLImages.get(WebMLImages.Key.PAGE);
			images[2] = WebMLImages.get(WebMLImages.Key.PAGE, new WebMLImages.Key[] { null, WebMLImages.Key.HOME_OVR, null, null });
			images[3] = WebMLElementLabelProvider.INSTANCE.getImage(root.getElementById("iu1"));
		});
		assertNotNull(images[1]);
		assertNotSame(images[1], images[0]);
		// This passes only if the registry returns the very image for the page key with these
		// overlay keys that the provider returned for page1.
		assertSame(images[2], images[0]);
		// The overlay leaves the size unchanged, so the decorated image must have the same bounds
		// as the plain page image.
		assertEquals(images[1].getBounds(), images[0].getBounds());
		assertNotNull(images[3]);
	}
}
