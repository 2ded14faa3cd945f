/*
 * Fills a combo with stored procedure names read from the database element that the model refers
 * to. The database id is read through a configurable expression, and the element is then looked up
 * by that id. Procedure names are prefixed with their schema, duplicates are dropped, and the list
 * is sorted on refresh. The combo accepts typed text only when custom values are allowed.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.swt.CCombo2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class StoreProcedurePropertyItem extends ComboPropertyItem
{

	private String attrName;
	private final String databaseIdExpr;
	private boolean accectCustomValues;
	

	public StoreProcedurePropertyItem(
		String attrName, 
		String databaseIdExpr, 
		String labelText,
		int externalEditorsCount, 
		boolean accectCustomValues)
	{
		super(attrName, labelText, externalEditorsCount, false);
		this.accectCustomValues = accectCustomValues;
		this.attrName = attrName;
		this.databaseIdExpr = databaseIdExpr;
		// The error icon and tooltip exist only when free text is refused, because only then can a
		// value be invalid.
		if(!accectCustomValues){
			registerIconImage(Status.ERROR, MFImages.get(MFImages.Key.ERROR_OVR));
			registerIconToolTipText(Status.ERROR, "Invalid "+labelText.toLowerCase());
		}
	}
	
	protected final List<String> computeItems(IMFElement model) {
		// A null model yields an empty id, so the blank check below skips the lookup and an empty
		// list is returned.
		String dbId = model!=null? model.valueOf(databaseIdExpr) : "";
		List<String> names = new ArrayList<String>();
		if(!StringUtils.isBlank(dbId)){
			IMFElement db = model.getElementById(dbId);
			if(db!=null){
				for(IMFElement storeProc : db.selectElements("temp:DBMetaData/temp:StoredProcedure")){
					String schema = storeProc.valueOf("@schema");
					String name = storeProc.valueOf("@name");
					if(!StringUtils.isBlank(schema)){
						// A procedure with schema "dbo" and name "p1" becomes "dbo.p1"; without a
						// schema it stays "p1".
						name = new StringBuilder(schema).append('.').append(name).toString();
					}
					// An empty name is skipped and a repeat is added only once; contains is a
					// linear scan, so this loop is quadratic in the procedure count.
					if(!name.equals("") && !names.contains(name)){
						names.add(name);
					}
				}
				return names;
			}
		}
		return names;
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data)
	{
		CCombo2 combo = ((CCombo2) ctrl);
		List<String> names = computeItems(model);
		// Sorting makes the combo order independent of the order in the metadata.
		Collections.sort(names);
		String[] items = names.toArray(new String[0]);
		setItems(items, model != null? model.valueOf('@'+attrName):"", "", "");
		combo.setEditable(accectCustomValues);
		// When typed values are accepted, any text is valid, so the error colour and status are
		// cleared.
		if(accectCustomValues){
			combo.setTextForeground(combo.getForeground());
			setErrorStatus(null);
		}
		
	}

}
