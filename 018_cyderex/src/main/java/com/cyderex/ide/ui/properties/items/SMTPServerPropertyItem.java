/*
 * Lets the user pick an SMTP server for the attribute named by id on the single selected model
 * element. It does this through a combo box plus up to two links. refresh rebuilds the parallel
 * values and labels arrays from the project's server list, and the combo listener maps the chosen
 * index back into values. The listener therefore depends on the arrays left by the most recent
 * refresh. Choosing the sentinel entry runs the add-server wizard, and every accepted choice is
 * reported through valueChanged.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AddSMTPServerAction;
import com.cyderex.ide.ui.actions.GoToSMTPServerAction;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class SMTPServerPropertyItem extends ComboPropertyItem {

	/**
	 * Sentinel placed at values[1]; the listener treats it as a request to create a server and
	 * never stores it.
	 */
	private static final String NEW_ITEM_VALUE = "$NEW_ITEM_VALUE$";
	private static final String NEW_ITEM_LABEL = "New...";
	/**
	 * values and labels are parallel: combo index i shows labels[i] and stores values[i].
	 */
	private String[] values;
	private String[] labels;
	private ImageHyperlink clearLink;
	private final String jumperBtnToolTip;
	private final Image jumperBtnImg;
    private final Image jumperBtnDisImg;
	/**
	 * Selects the links: above 1 gives a go-to link at index 0, and above 0 gives a clear link.
	 */
	private int externalEditorsCount;
	
	
	public SMTPServerPropertyItem(String id, String labelText, int externalEditorsCount) {
		super(id, labelText, externalEditorsCount);
		this.externalEditorsCount=externalEditorsCount;
		registerIconImage(Status.ERROR, MFImages.get(MFImages.Key.ERROR_OVR));
        registerIconToolTipText(Status.ERROR, "Invalid value");
        this.jumperBtnToolTip = "Go to SMTP server";
        this.jumperBtnImg=WebMLImages.get(WebMLImages.Key.SMTP_SERVER);
        this.jumperBtnDisImg=MFImages.get(MFImages.Key.BROWSE_DIS);
	}

	/**
	 * Creates selection listener for this property item's combo
	 * @param combo
	 * @param propSection
	 * @return combo selection listener
	 */
	protected SelectionListener createSelectionListener(
			final CCombo2 combo,
			final MFPropertySection propSection) {
		SelectionListener comboListener = new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				IMFElement model = propSection.getSingleModel();
				if (model == null) {
					return;
				}
				int i = combo.getSelectionIndex();
				// Rejects -1 (no selection) and any index outside the arrays from the last
				// refresh.
				if (i >= 0 && i < values.length) {
					String choosenValue = null;
					if (NEW_ITEM_VALUE.equals(values[i])) {
						// The wizard's result becomes the new attribute value; null means nothing
						// was created, so the model is left unchanged.
						choosenValue = AddSMTPServerAction.runWizard(propSection.getPart(),(IWebProject)model.getRootElement(),false);
						if (choosenValue == null) {
							// if 'New' option was chosen but no new item was created, revert to previous selection
							propSection.refresh();
							return;
						}
					} else {
						choosenValue = values[i];
					}
					// Reports the edit under the attribute name id with an undo label built from
					// the item label.
					propSection.valueChanged(
							id, 
							choosenValue,
							"Change " + getLabelText());
				}
			}
		};
		return comboListener;
	}

	/**
	 * Returns the referenced SMTPServers
	 * @param model
	 * @return referenced SMTPServers
	 */
	protected final static List<ISMTPServer> getServers(IMFElement model) {
		// A null model yields an empty list, so refresh still builds the blank and New entries.
		return model!=null? ((IWebProject)model.getRootElement()).getServiceDataProviders().getSMTPServerList(): new ArrayList<ISMTPServer>();
	}
	
	/**
	 * Refresh control according to model
	 * @param model
	 */
	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		List<ISMTPServer> servers=getServers(model);
		// Two extra slots hold the blank and New entries; for example, 3 servers give length 5
		// with servers at indexes 2 to 4.
		int count=servers.size()+2;
		values = new String[count];
		labels = new String[count];
		
		int i = 0;
		values[i] = "";
		labels[i] = "";
		i++;
		values[i] = NEW_ITEM_VALUE;
		labels[i] = NEW_ITEM_LABEL;
		i++;
		
		//fill the combo items
		for (ISMTPServer s : servers) {
			// The server's id attribute is what gets stored, while the label provider text is what
			// is shown.
			values[i] = s.valueOf("@id");
			labels[i] = WebMLElementLabelProvider.INSTANCE.getText(s);
			i++;
		}
		
		// The current selection is the model's attribute "@"+id, or empty without a model, which
		// matches the blank first entry.
		setItems(
				values, 
				labels, 
				model==null? "": model.valueOf("@" + id),
				"", 
				"");
	}
	
	/**
	 * Creates one {@link ImageHyperlink}.Otherwise returns <code>null</code>. 
	 * @param parent
	 * @param propSection
	 * @param index image index
	 * @return the {@link ImageHyperlink} that has been created or <code>null</code> otherwise
	 */
	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection,
			int index) {
		// Only indexes 0 and 1 can produce a link.
		if(index>1)return null;

		// For example, with externalEditorsCount 2, index 0 builds the go-to link and index 1 the
		// clear link; with 0, neither is built.
		if(index==0 && externalEditorsCount>1) {
			
			//"Go to" button
			ImageHyperlink imgHyperlink=createImageHyperlink(parent, propSection, jumperBtnToolTip, jumperBtnImg, jumperBtnDisImg);
			imgHyperlink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					IMFElement model = propSection.getSingleModel();
					if (model != null) {
						try {
							GoToSMTPServerAction action=new GoToSMTPServerAction(propSection.getPart(), model,id); 
							action.run();
						} catch (Throwable t) {
							// Any failure of the navigation action is logged instead of escaping
							// the UI listener.
							WRUIStartupPlugin.logException(t, "com.cyderex.commons.mf.ui");				
						}
					}
				}
			});
			return imgHyperlink;
		} else if(externalEditorsCount>0) {
			//"Clear" button
			clearLink=createClearHyperlink(parent, propSection);
			clearLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					// Clearing writes the empty string, the same value as the blank combo entry.
					propSection.valueChanged(
							id, 
							"",
							"Change " + getLabelText());
				}
			});
			return clearLink;			
		}
		return null;
	}

	
	/**
	 * Enables/disables edit and clear button
	 * @param btnEditable
	 */
	@Override
	protected void setEnabledBtns(boolean btnEditable) {
		super.setEnabledBtns(btnEditable);
		if(clearLink!=null) {
			// The clear link stays disabled while the combo text is empty, even when buttons are
			// editable.
			clearLink.setEnabled(btnEditable && !"".equals(getText()));
		}
	}
	
}
