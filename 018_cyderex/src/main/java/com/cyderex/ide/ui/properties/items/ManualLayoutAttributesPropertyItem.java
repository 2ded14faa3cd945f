/*
 * Replaces the plain checked-list choice of shown layout attributes with an attribute selection
 * dialog. Each id is resolved into navigated-attribute information before the dialog opens.
 * Current attributes come first and are preselected; the remaining candidate ids follow. On OK,
 * each chosen attribute is encoded back into an id string, wrapped in its aggregate when one is
 * set, and the list is returned to the superclass, which decides whether to issue a command.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.core.NavigationHelper.Aggregate;
import com.cyderex.ide.core.NavigationHelper.NavigatedAttributeInfo;
import com.cyderex.ide.ui.dialogs.AttributesSelectionDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class ManualLayoutAttributesPropertyItem extends
		ManualLayoutElementsPropertyItem {

	public ManualLayoutAttributesPropertyItem(final String type, final int externalEditorsCount) {
		super(type, externalEditorsCount);
	}

	@Override
	protected List<String> chooseNewIds(final Shell shell, final List<String> dialogInput,
			final List<String> currentIds, final TypeLabelProvider labelProvider,
			final IMFRootElement rootElem) {
		final List<NavigatedAttributeInfo> currentInfos = new ArrayList<NavigatedAttributeInfo>();
		// Each current id is resolved against the root element. Ids that resolve to nothing are
		// dropped, so they are neither listed nor preselected.
		if (currentIds != null) {
			for (final String currentId : currentIds) {
				final NavigatedAttributeInfo navigatedAttributeInfo = NavigatedAttributeInfo
						.getNavigatedAttributeInfo(rootElem, currentId, null, false);
				if (navigatedAttributeInfo != null) {
					currentInfos.add(navigatedAttributeInfo);
				}
			}
		}
		// The dialog lists the resolved current attributes first, in their existing order,
		// followed by each input id that is not already current.
		final List<NavigatedAttributeInfo> dialogInfos = new ArrayList<NavigatedAttributeInfo>(currentInfos);
		for (final String inputId : dialogInput) {
			if (currentIds.contains(inputId)) {
				continue;
			}
			final NavigatedAttributeInfo navigatedAttributeInfo = NavigatedAttributeInfo
					.getNavigatedAttributeInfo(rootElem, inputId, null, false);
			if (navigatedAttributeInfo != null) {
				dialogInfos.add(navigatedAttributeInfo);
			}
		}
		final AttributesSelectionDialog selDialog = new AttributesSelectionDialog(
				shell, dialogInfos, null, null);
		selDialog.setHelpContextId("com.cyderex.ide.ui."
				+ this.getClass().getSimpleName() + "Dialog"); //$NON-NLS-1$
		selDialog.setInitialElementSelections(currentInfos);
		selDialog.setTitle("Shown " + this.type + "s Selection");
		// The description names the element referenced by the layout unit's unitId, not the layout
		// unit itself.
		final IMFElement refElem = labelProvider.layoutUnit
				.getElementById(labelProvider.layoutUnit.valueOf("@unitId")); //$NON-NLS-1$
		selDialog.setDescription("Choose shown " + this.type.toLowerCase()
				+ "s for '"
				+ WebMLElementLabelProvider.INSTANCE.getText(refElem) + "':");
		if (selDialog.open() == Window.OK) {
			final Object[] newCheckedAtts = selDialog.getResult();
			final List<String> newCheckedAttrIds = new ArrayList<String>();
			for (int i = 0; i < newCheckedAtts.length; i++) {
				final NavigatedAttributeInfo navigatedAttributeInfo = (NavigatedAttributeInfo) newCheckedAtts[i];
				final StringBuilder sb = new StringBuilder();
				final Aggregate aggregate = navigatedAttributeInfo.getAggregate();
				// A non-blank aggregate value wraps the id; for example, aggregate "count" and id
				// "att3" give "count(att3)". Without an aggregate, the bare id is stored.
				final String aggregateValue = aggregate != null ? aggregate.value : "";
				if (!StringUtils.isBlank(aggregateValue)) {
					sb.append(aggregateValue + '(');
					sb.append(navigatedAttributeInfo.getId());
					sb.append(')');
				} else {
					sb.append(navigatedAttributeInfo.getId());
				}
				newCheckedAttrIds.add(sb.toString());
			}
			return newCheckedAttrIds;
		}
		// Cancel returns null, which the caller treats as no change.
		return null;
	}

}
