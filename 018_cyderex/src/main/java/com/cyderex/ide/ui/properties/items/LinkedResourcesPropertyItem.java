/*
 * Shows how many linked resources apply to the selected element and opens a table dialog to edit
 * them. A project selection is redirected to its web model. The count comes from LayoutUtils over
 * the element's DOM and is marked "inherited" when the element has no LinkedResource children of
 * its own. refresh stores the element in fModel, and the edit link's handler later reads it to
 * build the dialog. A confirmed change is then submitted as an
 * UpdateLinkedResourcesPropertyCommand.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.ide.core.WRElementRetriever;
import com.cyderex.ide.model.ILinkedResource;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.commands.UpdateLinkedResourcesPropertyCommand;
import com.cyderex.ide.ui.dialogs.LinkedResourceInfo;
import com.cyderex.ide.ui.dialogs.LinkedResourcesTableDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class LinkedResourcesPropertyItem extends AbstractPropertyItem {

	/**
	 * Holds the element last shown by refresh, and selectResources edits this one. It stays null
	 * until a refresh with a model, and until then the edit link does nothing.
	 */
	private IWebMLElement fModel;

	public LinkedResourcesPropertyItem(String labelText, int externalEditorsCount) {
		super(labelText, externalEditorsCount);
	}

	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		if (model != null) {
			IMFRootElement rootElement = model.getRootElement();
			fModel = (IWebMLElement) model;
			// A project's linked resources live on its web model, so the count and the edits both
			// target that model.
			if (fModel instanceof IWebProject) {
				fModel = ((IWebProject) fModel).getWebModel();
			}
			LayoutUtils layoutUtils = new LayoutUtils(new WRElementRetriever(rootElement));
			String inherited = "";
			// When the element has no LinkedResource children of its own, the count from
			// LayoutUtils is labelled inherited. For example, two resources give "2 inherited
			// linked resource(s)", while own children give "2 linked resource(s)".
			if (fModel.selectElements("LinkedResource").isEmpty()) {
				inherited = " inherited";
			}
			// The cast to MFElement reaches the DOM element that LayoutUtils works on, so it holds
			// only for models implemented by MFElement.
			String linkedResources = layoutUtils.getLinkedResources(((MFElement) fModel).getDOMElement()).size() + inherited +" linked resource(s)";
			((Text) ctrl).setText(linkedResources);
		} else {
			((Text) ctrl).setText("");
		}
	}


	@Override

	protected ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, int index) {
		// Only the first external editor slot gets a link; every other index gets none.
		if (index == 0) {
			final ImageHyperlink editLink = createBrowseHyperlink(parent,
					propSection);
			editLink.setToolTipText("Select Resources");
			editLink.addHyperlinkListener(new HyperlinkAdapter() {

				@Override
				public void linkActivated(HyperlinkEvent e) {
					selectResources(editLink.getShell(), propSection);
				}

			});
			return editLink;
		}
		return null;
	}

	
	protected Control createPropertyControl(final Composite parent,
			final MFPropertySection propSection) {
		final Text text = propSection.getWidgetFactory()
				.createText(parent, ""); //$NON-NLS-1$
		return text;
	}

	@Override
	protected void setEnabledCtrl(final boolean ctrlEditable) {
		super.setEnabledCtrl(false);
	}

	private void selectResources(final Shell shell,
			final MFPropertySection propSection) {
		if (fModel == null) {
			return;
		}
		final List<LinkedResourceInfo> oldResInfos = new ArrayList<LinkedResourceInfo>();
		final List<LinkedResourceInfo> newResInfos = new ArrayList<LinkedResourceInfo>();
		// The stored order is a whitespace-separated list of LinkedResource ids. Each id is looked
		// up among the element's own children, and ids with no match are skipped.
		String idRefs = fModel.valueOf("@linkedResourceOrder");
		String[] splitIds;
		Set<String> paths = new HashSet<String>();
		for (String idRef : splitIds = StringUtils.split(idRefs)) {
			IMFElement res = fModel.selectSingleElement("LinkedResource[@id = '"
					+ idRef + "']");
			if (res != null && ! paths.contains(res.valueOf("@path"))) {
				// Two separately built infos are made for each resource. newResInfos is handed to
				// the dialog, while oldResInfos stays untouched as the baseline for comparison.
				oldResInfos.add(new LinkedResourceInfo((ILinkedResource) res));
				newResInfos.add(new LinkedResourceInfo((ILinkedResource) res));
			}
		}
		LinkedResourcesTableDialog selDialog = new LinkedResourcesTableDialog(
				shell, newResInfos, fModel);
		// A command is issued only when the user confirms and List.equals finds the dialog's list
		// different from the baseline. Cancelling, or confirming without edits, leaves the model
		// and the undo stack alone.
		if (selDialog.open() == Window.OK
				&& !newResInfos.equals(oldResInfos)) {
			propSection.valueChanged("",
					new UpdateLinkedResourcesPropertyCommand(fModel, newResInfos),
					"Change Linked Resources");
		}
	}

}
