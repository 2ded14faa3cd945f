/*
 * Shows the selected element's text rendering in a read-only, scrollable viewer, switching between
 * an empty card and a text card in a stack layout. refresh records the element, clears the view
 * and queues a UI task that shows a placeholder and starts a low-priority thread to compute the
 * element's value of "."; if that fails, the full stack trace is shown instead. The result goes
 * back through the showText overloads, which drop it unless it is still for the current element
 * and the section is shown and undisposed, then write it on the UI thread. The section returns no
 * edit commands.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Property section to show the error mapping properties.
 **/
@SuppressWarnings("restriction")
public class DBErrorMappingPropertySection extends AbstractWebMLPropertySection {

	private IDocument document;
	private TextViewer sourceViewer;
	private Composite gridComposite;
	/**
	 * Set by aboutToBeShown and cleared by aboutToBeHidden; results that arrive while it is false
	 * are discarded.
	 */
	private boolean shown;
	private StackLayout layout;
	/**
	 * Index 0 holds the empty card and index 1 the text viewer card; the stack layout shows one of
	 * them at a time.
	 */
	private Composite[] cards;

	/**
	 * The element being displayed; a background result is kept only if it was computed for this
	 * same instance.
	 */
	protected IMFElement model;

	@Override
	public final void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		gridComposite = getWidgetHelper().createMainGridComposite(parent, false);
		Composite commentComposite = getWidgetHelper().getCompositeWithBorder(
				gridComposite, 0, -1, 0, 0, true);
		commentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		commentComposite.setLayout(getWidgetHelper().getGridLayout(1, false));
		Composite comp = getWidgetFactory().createComposite(commentComposite, SWT.NONE);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		layout = new StackLayout();
		comp.setLayout(layout);
		cards = new Composite[2];
		// Empty card
		Composite emptyCard = getWidgetFactory().createComposite(comp, SWT.NONE);
		emptyCard.setLayout(new GridLayout(1, false));
		cards[0] = emptyCard;
		// Text card
		Composite textComp = getWidgetFactory().createComposite(comp, SWT.NONE);
		GridLayout gl = new GridLayout(3, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		textComp.setLayout(gl);
		sourceViewer = new TextViewer(textComp, SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.READ_ONLY);
		sourceViewer.setEditable(false);
		document = new Document();
		sourceViewer.setInput(document);
		StyledText styledText = sourceViewer.getTextWidget();
		GridData styledText_gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Spanning all three columns of the card's grid gives the text widget the full width.
		styledText_gd.horizontalSpan = ((GridLayout)textComp.getLayout()).numColumns;
		styledText.setLayoutData(styledText_gd);
		styledText.setEditable(false);
		// Each arrow step on the vertical scroll bar moves 30 pixels.
		styledText.getVerticalBar().setIncrement(30);
		cards[1] = textComp;
		// The section starts on the empty card until a refresh supplies an element.
		turnCard(0);
	}

	/**
	 * Sets the document text
	 */
	private final void setText(String value) {
		setText(value, false);
	}

	/**
	 * Sets the document text, optionally showing the scroll bars
	 */
	private final void setText(String value, boolean showingScrollBars) {
		StyledText styledText = sourceViewer != null? sourceViewer.getTextWidget() : null;
		// Returns quietly if the controls were never created or are already disposed, which can
		// happen when a queued UI task runs after the section is closed.
		if(styledText == null || styledText.isDisposed()) {
			return;
		}
		document.set(value);
	
		if(showingScrollBars) {
			styledText.getVerticalBar().setVisible(true);
			styledText.getHorizontalBar().setVisible(true);
		}
	}

	/**
	 * Show the information card
	 */
	private final void showText(boolean full) {
		// Nothing is computed without an element; the placeholder stays on the text card while the
		// thread works.
		if(model == null) return;
		setText("Computing XML...please wait");
		turnCard(1);
		new UpdateDocumentThread(model, full).start();
	}

	/**
	 * Flip the container card
	 *
	 * @param index the card index (0: "no information" card, 1: "information" card)
	 */
	private final void turnCard(int index) {
		Composite card = cards[index];
		layout.topControl = card;
		// Laying out the parent again is what makes the stack layout display the new top card; an
		// index other than 0 or 1 throws ArrayIndexOutOfBoundsException.
		card.getParent().layout();
	}

	/**
	 * Refresh implementation.
	 */
	protected final void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		this.model = model;
		// Clearing the text and flipping to the empty card first hides the previous element's
		// text. The computation is queued with asyncExec so it starts after the current UI event,
		// and any Throwable it raises is logged, not propagated.
		setText("");
		turnCard(0);
		gridComposite.getDisplay().asyncExec(new Runnable() {
			public void run() {
				try {
					showText(false);
				}
				catch (Throwable exception) {
					WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
				}
			}
		});
	}

	@Override
	public final void aboutToBeHidden() {
		this.shown = false;
		super.aboutToBeHidden();
		// The text is cleared on hide, so the viewer stays empty until a new result is written.
		setText("");
	}

	public final void aboutToBeShown() {
		this.shown = true;
	}

	@Override
	public final Command getCommand(String propertyId, IMFElement model,
			Object value, boolean isSingleModel) {
		// Returning null gives no command for any property, so this section never changes the
		// model.
		return null;
	}

	/**
	 * Show the given text in the textview
	 *
	 * @param text the text
	 */
	protected final void showText(String text) {
		// Runs on the background thread, so it checks both this section's element and the current
		// single model before posting. setText then runs on the UI thread with both scroll bars
		// made visible.
		if(model == null) return;
		if(getSingleModel() != model) return;
		else if(!shown || gridComposite.isDisposed()) return;
		else {
			Display display = gridComposite.getDisplay();
			if(display == null || display.isDisposed()) return;
			display.asyncExec(new Runnable() {
				public void run() {
					setText(text, true);
				}
			});
		}
	}

	private void showText(String text, IMFElement source) {
		// The identity comparison discards a result whose element was replaced by a newer refresh
		// while the thread was running.
		if (source == model) {
			showText(text);
		}
	}

	private final class UpdateDocumentThread extends Thread {
		private final IMFElement model;

		public UpdateDocumentThread(IMFElement model, boolean full) {
			this.model = model;
			// Minimum priority keeps the computation from competing with the UI thread.
			setPriority(MIN_PRIORITY);
		}

		@Override
		public void run() {
			try{
				// Any Throwable, errors included, is turned into its full stack trace and shown in
				// place of the value.
				showText(model.valueOf("."), model);
			}
			catch (Throwable e) {
				showText(ExceptionUtils.getFullStackTrace(e), model);
			}
		}

	}

}
