/*
 * Shows a choice among fixed strings as a row of labelled radio buttons and reports each selection
 * to the owning section under the item's id. createPropertyControl builds the label and button
 * arrays that setSelection, setEnabledCtrl and getValue then read, so none of those may be called
 * before it. Both mouse selection and the left and right arrow keys end in notifyButtonSelected,
 * which sends only the button that is now selected.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class RadioPropertyItem extends AbstractMFPropertyItem {

	/**
	 * Passed as the key to section.valueChanged.
	 */
	public final String id;
	/**
	 * Each entry is both the text of its label and the value reported when its button is chosen.
	 */
	private String [] values;
	private Label [] radioLabels;
	private Button [] radioButtons;

	public RadioPropertyItem(String id, String description, String [] values, int externalEditorsCount) {
		super(description, externalEditorsCount);
		this.id = id;
		this.values = values;
	}

	/**
	 * Selection is driven through setSelection instead of refresh.
	 */
	@Deprecated
	@Override
	public void refresh(List<IMFElement> selectedElements, IMFElement model, IMFElement modelParent, Object additionalData) {
		//Do nothing
	}

	/**
	 * Selects the button at index and clears all the others; an index outside the range, such as
	 * -1, clears every button.
	 */
	public void setSelection(int index) {
		for (int i=0; i<radioButtons.length; i++) {
			radioButtons[i].setSelection(index == i);
		}
	}

	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		super.setEnabledCtrl(ctrlEditable);
		for (int i=0; i<radioButtons.length; i++) {
			radioLabels[i].setEnabled(ctrlEditable);
			radioButtons[i].setEnabled(ctrlEditable);
		} 
	}

	@Override
	protected Control createPropertyControl(final Composite parent, final MFPropertySection section) {
		final Composite buttonComposite = section.getWidgetFactory().createComposite(parent);
		final RowLayout rowLayout = new RowLayout();
		rowLayout.justify = true;
		rowLayout.marginHeight = 0;
		rowLayout.marginBottom = 0;
		rowLayout.marginTop = 0;
		rowLayout.spacing = 10;
		rowLayout.marginLeft = 0;
		rowLayout.marginRight = 0;
		buttonComposite.setLayout(rowLayout);
		// One listener serves all buttons; events that leave a button unselected are dropped in
		// notifyButtonSelected.
		SelectionListener selectionListener = new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.getSource();
				notifyButtonSelected(button, section);
			}
		};
		radioLabels = new Label[values.length];
		radioButtons = new Button[values.length];
		for (int i=0; i<values.length; i++) {
			// Each value gets its own two-column composite holding its label and then its button.
			Composite radioBtnComposite = section.getWidgetFactory().createComposite(buttonComposite);
			GridLayout radioBtnCompositeLayout = new GridLayout(2, false);
			radioBtnCompositeLayout.marginHeight = 0;
			radioBtnCompositeLayout.marginWidth = 0;
			radioBtnCompositeLayout.horizontalSpacing = 1;
			radioBtnCompositeLayout.verticalSpacing = 0;
			radioBtnComposite.setLayout(radioBtnCompositeLayout);
			// The label shows the value followed by a colon, for example "Low:".
			radioLabels[i] = section.getWidgetFactory().createLabel(radioBtnComposite, values[i]+':');
			radioButtons[i] = section.getWidgetFactory().createButton(radioBtnComposite, "", SWT.RADIO);
			radioButtons[i].addSelectionListener(selectionListener);
			final int buttonIndex = i;
			// left/right arrows move the selection cyclically between the radio buttons
			radioButtons[i].addKeyListener(new KeyAdapter() {

				public void keyPressed(KeyEvent e) {
					try {
						// With three buttons, left on index 0 wraps to 2 and right on index 2
						// wraps to 0; any other key returns with nothing changed.
						int newIndex = buttonIndex;
						switch (e.keyCode) {
						case SWT.ARROW_LEFT:
							newIndex--;
							if (newIndex < 0) {
								newIndex = radioButtons.length-1;
							}
							break;
						case SWT.ARROW_RIGHT:
							newIndex++;
							if (newIndex >= radioButtons.length) {
								newIndex = 0;
							}
							break;
						default:
							return;
						}
						// Both buttons are set explicitly before notifying, then focus follows the
						// new selection.
						radioButtons[buttonIndex].setSelection(false);
						radioButtons[newIndex].setSelection(true);
						notifyButtonSelected(radioButtons[newIndex], section);
						radioButtons[newIndex].setFocus();
					} catch (Throwable throwable) {
						Logs.logError(throwable, MFUIPlugin.getDefault().getBundle());
					}
				}
				
				
			});
			// The "value" key is what notifyButtonSelected and getValue read back.
			radioButtons[i].setData("value",values[i]);
		}
		// Fills the parent's cell horizontally and centres the row vertically; this GridData
		// assumes the parent uses a GridLayout.
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalAlignment = SWT.FILL;

		buttonComposite.setLayoutData(gridData);
		return buttonComposite;
	}

	private final void notifyButtonSelected(final Button button, MFPropertySection section) {
		if (!button.getSelection()) {
			return;
		}
		// The third argument is "Change " followed by the item's label text.
		section.valueChanged(id, button.getData("value"), new StringBuilder("Change ").append(getLabelText()).toString());
	}

	@Override
	public Object getValue() {
		// Returns the selected button's "value" data, for example "Low". Returns null
		// when nothing is selected.
		for (int i=0; i<radioButtons.length; i++) {
			if (radioButtons[i].getSelection()) {
				return radioButtons[i].getData("value");
			}
		}
		return null;
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent, MFPropertySection section, int imgNum) {
		// No hyperlink is created for this item.
		return null;
	}

}
