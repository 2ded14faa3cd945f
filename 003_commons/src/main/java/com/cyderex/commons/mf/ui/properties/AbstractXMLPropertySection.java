/*
 * Shows an element's XML on demand in a read-only text viewer inside a property section. The
 * controls form a two-card stack: card 0 holds the short and full XML buttons, and card 1 holds
 * the viewer. A button shows a placeholder, turns to card 1 and starts a low-priority thread that
 * builds the XML, or a stack trace if building fails. The result reaches the UI thread through
 * `asyncExec` only while the same element is still the model and the section is shown. `refresh`
 * clears the text and returns to the buttons, and Find/Replace is wired to the viewer through the
 * page's global Find handler and its context menu.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.swt.StyledTextHelper;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.texteditor.FindReplaceAction;

public abstract class AbstractXMLPropertySection extends MFPropertySection {

	/**
	 * The viewer's input; `setText` replaces its whole content.
	 */
	private IDocument document;
	private TextViewer sourceViewer;
	// false when not shown on screen. @see #aboutToBeHidden() and
	// @see #aboutToBeShown()
	private boolean shown;
	// The layout manager of this area composite
	private StackLayout layout;
	// The two cards of this area
	private Composite[] cards;
	protected IMFElement model;
	/**
	 * Stored by `refresh` and only handed out through `getRootElemnet`.
	 */
	private IMFRootElement rootElemnet;
	private FindReplaceAction findReplaceAction;

	private Composite gridComposite;

	public final void createControls(Composite parent, final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		// Kept so that `showText` can reach the display and detect disposal from the background
		// thread.
		gridComposite = getWidgetHelper().createMainGridComposite(parent, false);
		Composite commentComposite = getWidgetHelper().getCompositeWithBorder(gridComposite, 0, -1, 0, 0, true);
		commentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		commentComposite.setLayout(getWidgetHelper().getGridLayout(1, false));

		Composite comp = getWidgetFactory().createComposite(commentComposite, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		comp.setLayoutData(gd);

		// The stack layout shows only its `topControl`, which `turnCard` sets to one of the two
		// cards.
		layout = new StackLayout();
		comp.setLayout(layout);
		cards = new Composite[2];

		Composite btnComp = getWidgetFactory().createComposite(comp, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		btnComp.setLayout(gl);

		addButtons(btnComp, isEnableShortXML(), isEnableFullXML());

		cards[0] = btnComp;

		Composite textComp = getWidgetFactory().createComposite(comp, SWT.NONE);
		gl = new GridLayout(3, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		textComp.setLayout(gl);

		sourceViewer = new TextViewer(textComp, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		sourceViewer.setEditable(false);

		document = new Document();
		sourceViewer.setInput(document);

		StyledText xmlText = sourceViewer.getTextWidget();
		xmlText.setFont(JFaceResources.getTextFont());
		GridData xmlText_gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Spans all three columns of the text card so that the viewer fills its width.
		xmlText_gd.horizontalSpan = ((GridLayout) textComp.getLayout()).numColumns;
		xmlText.setLayoutData(xmlText_gd);
		xmlText.setEditable(false);
		xmlText.getVerticalBar().setIncrement(30);

		cards[1] = textComp;

		// Updating on focus keeps the Find/Replace action's enablement in step with the viewer.
		xmlText.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				if (findReplaceAction != null) {
					findReplaceAction.update();
				}
			}
		});

		// Starts on the button card, so no XML is computed until a button is pressed.
		turnCard(0);

		// Set-up the menu
		IActionBars bars = aTabbedPropertySheetPage.getSite().getActionBars();
		// The action is created only when the site has action bars; otherwise the field stays
		// null, and the null checks in this class allow for that.
		if (bars != null) {
			findReplaceAction = new FindReplaceAction(getResourceBundle(), "find_replace_action_", parent.getShell(),
					sourceViewer.getFindReplaceTarget());
			bars.setGlobalActionHandler(ActionFactory.FIND.getId(), findReplaceAction);
			bars.updateActionBars();
		}
		StyledTextHelper.setClassicMenu(sourceViewer, Collections.singletonList(new StyledTextHelper.TextViewerActionInfo(ActionFactory.FIND.getId(),
				"group.find", findReplaceAction, false)));
	}

	protected abstract boolean isEnableFullXML();

	protected abstract boolean isEnableShortXML();

	protected abstract ResourceBundle getResourceBundle();

	protected void addButtons(Composite btnComp, boolean enableShortXML, boolean enableFullXML) {
		if (enableShortXML) {
			Button showXMLbtn = getWidgetFactory().createButton(btnComp, getShowXMLShortButtonLabel(), SWT.PUSH);
			showXMLbtn.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					showXML(false);
				}
			});
		}
		if (enableFullXML) {
			Button showFullXMLbtn = getWidgetFactory().createButton(btnComp, getShowXMLFullButtonLabel(), SWT.PUSH);
			showFullXMLbtn.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					showXML(true);
				}
			});
		}
	}

	protected String getShowXMLShortButtonLabel() {
		return "Show XML...";
	}
	
	protected String getShowXMLFullButtonLabel() {
		return "Show Full XML...";
	}

	protected final void setText(String value) {
		setText(value, false);
	}

	/**
	 * Returns without effect before the viewer exists or after its widget is disposed, so late
	 * async updates do nothing.
	 */
	protected final void setText(String value, boolean showingScrollBars) {
		StyledText xmlText = (sourceViewer != null) ? sourceViewer.getTextWidget() : null;
		if ((xmlText == null) || xmlText.isDisposed()) {
			return;
		}
		document.set(value);
		if (findReplaceAction != null) {
			findReplaceAction.update();
		}
		// Only computed XML forces the scroll bars visible; placeholder and cleared text leave
		// them as they are.
		if (showingScrollBars) {
			xmlText.getVerticalBar().setVisible(true);
			xmlText.getHorizontalBar().setVisible(true);
		}
	}

	/**
	 * Does nothing without a model; otherwise the placeholder shows until the thread's result
	 * arrives.
	 */
	protected final void showXML(boolean full) {
		if (model == null) {
			return;
		}
		setText("Computing XML...please wait");
		turnCard(1);
		new UpdateXMLThread(model, full).start();
	}

	/**
	 * Index 0 is the button card and index 1 is the viewer card; the parent must lay out again for
	 * the new top card to appear.
	 */
	protected final void turnCard(int index) {
		Composite card = this.cards[index];
		this.layout.topControl = card;
		card.getParent().layout();
	}

	protected final void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// Clearing the text and going back to the buttons keeps the previous element's XML from
		// showing for the new model.
		this.model = model;
		rootElemnet = rootElement;
		setText("");
		this.turnCard(0);
	}

	protected final IMFRootElement getRootElemnet() {
		return rootElemnet;
	}

	@Override
	public final void aboutToBeHidden() {
		// Resetting `shown` makes `showText` drop results that finish while the section is hidden.
		shown = false;
		super.aboutToBeHidden();
		setText("");
	}

	/**
	 * Until this is called, `shown` stays false and computed results are discarded.
	 */
	public final void aboutToBeShown() {
		this.shown = true;
	}

	/**
	 * The section is read-only, so it never produces a command.
	 */
	public final Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel) {
		return null;
	}

	private final class UpdateXMLThread extends Thread {
		private final IMFElement model;
		private final boolean full;

		public UpdateXMLThread(IMFElement model, boolean full) {
			this.model = model;
			this.full = full;
			// Minimum priority, so building large XML competes less with other threads.
			setPriority(Thread.MIN_PRIORITY);
		}

		public void run() {
			try {
				if (full) {
					showText(model.toXMLString(), model);
				} else {
					showText(AbstractXMLPropertySection.this.generateShortXML(model), model);
				}
			} catch (Throwable e) {
				showText(ExceptionUtils.getFullStackTrace(e), model);
			}
		}
	}

	protected abstract String generateShortXML(IMFElement model) throws Throwable;

	/**
	 * Shows the text computed for source only while source is still the section's model.
	 */
	protected final void showText(String text, IMFElement source) {
		// Compares by identity: if another element was selected while the thread ran, its result
		// is dropped.
		if (source == model) {
			showText(text);
		}
	}

	protected final void showText(final String text) {
		// These checks run on the calling thread, and the text is then set later on the UI thread
		// by `asyncExec`. The widget checks in `setText` cover disposal that happens in between.
		if ((model != null) && (getSingleModel() == model) && shown && !gridComposite.isDisposed()) {
			Display display = gridComposite.getDisplay();
			if (display != null && !display.isDisposed()) {
				display.asyncExec(new Runnable() {
					public void run() {
						setText(text, true);
					}
				});
			}
		}
	}

}
