/*
 * Edits an ordered list of ids that is held in one attribute of a model element, and shows the
 * list as a single line of text. The order attribute holds whitespace-separated ids. refresh
 * resolves each id to its element and shows that element's named attribute. The comparator sorts
 * sub-elements by their position in the same attribute. createCommand hands edits to
 * UpdateIdListPropertyCommand, together with the order attribute name and the class given at
 * construction.
 */
package com.cyderex.bpm.ui.properties.items;

import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.UpdateIdListPropertyCommand;
import com.cyderex.commons.mf.ui.properties.AbstractListPropertyItem;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.commands.Command;

public class IdListPropertyItem extends AbstractListPropertyItem {

	/**
	 * Attribute holding the whitespace-separated id order; read by refresh and by the comparator,
	 * and passed to the update command.
	 */
	private final String orderAttrName;
	private final Class<? extends IMFElement> publicClass;
	private final String attrName;
	private String descriptionDialog;

	public IdListPropertyItem(String orderAttrName, String textDescription,
			String attrName, String subElemName,
			Class<? extends IMFElement> publicClass, int cols,
			String helpContextId) {
		super(attrName, textDescription, subElemName, cols,
				BPMElementLabelProvider.INSTANCE, helpContextId);
		this.orderAttrName = orderAttrName;
		this.publicClass = publicClass;
		this.attrName = attrName;
		setDescriptionDialog("Edit the items:");
	}

	@Override
	protected Command createCommand(IMFElement parentElem,
			List<String> newValues, String subElemName, String attrName) {
		return new UpdateIdListPropertyCommand(parentElem, orderAttrName,
				newValues, subElemName, attrName, publicClass);
	}

	@Override
	protected Comparator<IMFElement> getSubElementsComparator(IMFElement model) {
		// Ids missing from the order list get -1 from indexOf, so they sort before every listed
		// id; with order "b a", b (0) comes before a (1).
		final String[] idRefs = StringUtils.split(model.valueOf("@"
				+ orderAttrName));
		return new Comparator<IMFElement>() {
			public int compare(IMFElement o1, IMFElement o2) {
				String id1 = o1.valueOf("@id");
				String id2 = o2.valueOf("@id");
				return ArrayUtils.indexOf(idRefs, id1)
						- ArrayUtils.indexOf(idRefs, id2);
			}
		};
	}

	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		List<String> names = new ArrayList<String>();
		for (String idRef : StringUtils.split(model.valueOf("@"
				+ orderAttrName))) {
			// An id with no matching element still appears, wrapped as ?id?, so unresolved
			// references stay visible in the label.
			IMFElement child = model.getElementById(idRef);
			if (child != null) {
				names.add(child.valueOf('@' + attrName));
			} else {
				names.add('?' + idRef + '?');
			}
		}
		String label = StringUtils.join(names.iterator(), '|');
		// The label is shortened only when the shared width is positive; a zero or negative width
		// leaves the joined label at full length.
		if (IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0) {
			label = StringUtils.abbreviate(label,
					IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
		}
		setText(label);
	}

	public void setDescriptionDialog(String descriptionDialog) {
		this.descriptionDialog = descriptionDialog;
	}

	@Override
	protected String getDescriptionDialog() {
		return descriptionDialog;
	}
}
