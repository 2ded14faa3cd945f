package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.commands.units.UpdateSortAttributesPropertyCommand;
import com.cyderex.ide.ui.dialogs.SortAttributeInfo;
import com.cyderex.ide.ui.dialogs.SortAttributesSelectionDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * Wraps a text field and a icon hyperlink that opens a {@link SortAttributesSelectionDialog} 
 */
public class SortAttributesPropertyItem extends AbstractPropertyItem {

    private final String elemName;
    private final String attrName;
	private final String entityIdExpr;
	private final String attributeIdsExpr;
	
	
    /**
     * Comparator class for SortAttributeInfo sorting 
     */
	private static final class AttributeLabelComparator implements Comparator<SortAttributeInfo> 
	{
		/**
		 * Orders by label, ignoring case, and breaks ties on the reference string so attributes
		 * with equal labels keep a fixed order.
		 */
		public static final AttributeLabelComparator INSTANCE = new AttributeLabelComparator();
		public int compare(SortAttributeInfo a, SortAttributeInfo b) {
			int res = WebMLElementLabelProvider.INSTANCE.getText(a.attribute).compareToIgnoreCase(WebMLElementLabelProvider.INSTANCE.getText(b.attribute));
			if (res == 0) {
				res = a.ref.compareTo(b.ref);
			}
			return res;
		}
	}

	/**
	 * @param attrName name of the attribute holding the sort attribute reference.
	 * @param label the label text of the item.
	 * @param entityIdExpr expression pointing to the id of the containing entity.
	 * @param attributeIdsExpr expression pointing to all ids of attributes belonging to the entity. 
	 * @param elemName name of elements holding this property in the XML.
	 * @param externalEditorsCount number of editors placed outside this item. This param is used to correctly align all items used in this editor
	 */
	public SortAttributesPropertyItem(String attrName, String label, String entityIdExpr, String attributeIdsExpr, String elemName, int externalEditorsCount) {
		super(label, externalEditorsCount);
        this.attrName = attrName;
        this.elemName = elemName;
		this.entityIdExpr = entityIdExpr;
		this.attributeIdsExpr = attributeIdsExpr;
	}

	/**
	 * Creates one hyperlink that opens a {@link SortAttributesSelectionDialog}. 
	 * @param parent
	 * @param propSection
	 * @param index
	 * @return the new {@link ImageHyperlink}
	 */
    @Override
	protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
		// Only one link, the sort link, at index 0.
		if (index != 0) {
			return null;
		}
		
        ImageHyperlink editLink = createSortHyperlink(parent, propSection);			
        editLink.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
            	IMFElement model = propSection.getSingleModel();
    			if (model == null) {
    				return;
    			}

    			List<SortAttributeInfo> dialogInput = new ArrayList<SortAttributeInfo>();
    			List<SortAttributeInfo> sortAtts = new ArrayList<SortAttributeInfo>();

				//search entity
				IEntity entity = (IEntity) model.selectSingleElement("id(" + entityIdExpr + ")");
				if (entity != null) {
					
					// Each ref is removed once it is used, so a repeated sub-element is taken only
					// once. What remains afterwards are the valid but unselected refs.
					Set<String> validRefs = UnitHelper.getValidSortAttributeRefs(model, entityIdExpr, attributeIdsExpr);
	
					//extract all selected sort attributes in order
					List<IWebMLElement> subElems = model.selectElements(elemName);
					for (IWebMLElement subElem : subElems) {
						String ref = subElem.valueOf("@" + attrName);
						if (!StringUtils.isEmpty(ref) && validRefs.contains(ref)) {
							validRefs.remove(ref);
							IAttribute attr = getAttribute(ref, model.getRootElement());
							if (attr != null) {
								// Any order value other than "descending", including a missing
								// one, is treated as ascending.
								String order = subElem.valueOf("@order").equals("descending") ? "descending" : "ascending";
								sortAtts.add(new SortAttributeInfo(ref, attr, order));
							}
						}
					}
					
					//extract not selected sort attributes
					List<SortAttributeInfo> unsortAtts = new ArrayList<SortAttributeInfo>();
					for (String ref : validRefs) {
						IAttribute attr = getAttribute(ref, model.getRootElement());
						if (attr != null) {
							unsortAtts.add(new SortAttributeInfo(ref, attr, ""));
						}
					}
					// Selected attributes keep their model order. Unselected ones follow, sorted
					// by label.
					Collections.sort(unsortAtts,AttributeLabelComparator.INSTANCE);

					dialogInput.addAll(sortAtts);
					dialogInput.addAll(unsortAtts);
				}
				
				//copy original attributes
				List<SortAttributeInfo> oldSortAtts = new ArrayList<SortAttributeInfo>(sortAtts.size());
				for (SortAttributeInfo sortAttr : sortAtts) {
					oldSortAtts.add(new SortAttributeInfo(sortAttr));
				}
				SortAttributesSelectionDialog selDialog = new SortAttributesSelectionDialog(
						editLink.getShell(), dialogInput) {
					protected String getDescriptionDialog() {
						return "Choose sort attributes for '"
								+ WebMLElementLabelProvider.INSTANCE.getText(model)
								+ "':";
					}
				};
				selDialog.setInitialElementSelections(sortAtts);
				if (selDialog.open() == Window.OK) {
					List newSortAtts=Arrays.asList(selDialog.getResult());
                    // List equality compares elements in order, so a pure reordering also counts
                    // as a change and issues a command.
                    if(!newSortAtts.equals(oldSortAtts)) {
                        //if selection has changed => update sort attributes
						propSection.valueChanged(
								"", 
								new UpdateSortAttributesPropertyCommand(model,newSortAtts,elemName,attrName),
	                            "Change " + getLabelText());
                    }
				}
                
            }
	    });		
		
	    return editLink;
	}

    //returns the attribute corresponding to a given expression
    private static final IAttribute getAttribute(String ref, IMFRootElement rootElement) {
        // A blank ref or a missing root element yields null.
        if( !StringUtils.isBlank(ref) && rootElement!=null) {
        	 
            IMFElement refElem=null;
            int indexOpenBr=ref.indexOf('(');
            // Aggregate form "X(...)": '(' must not be the first character and the ref must end
            // with ')'. For example, "X(a.b)" with X an aggregate value resolves to id "b".
            if(indexOpenBr>0 && ref.endsWith(")")) {
                //aggregations
            	
            	//Dismantle expression on Aggregates
            	for (NavigationHelper.Aggregate agg : NavigationHelper.Aggregate.values()) {
					String prefix = new StringBuilder(String.valueOf(agg.value)).append('(').toString();
					if (ref.startsWith(prefix)) {
						// Only one trailing ')' is removed from the inner reference.
						String innerRef = StringUtils.removeEnd(ref.substring(prefix.length()), ")");
						// A dot at position 0 is not treated as a qualifier separator.
						if (innerRef.indexOf('.') > 0 ) {
							//strip the qualifying prefix
							innerRef = StringUtils.substringAfterLast(innerRef, ".");
						}
						refElem=rootElement.getElementById(innerRef);						
					}
				}
            } else if (ref.indexOf('.')>0) {
                //qualified reference: keep the last segment
                String lastName=StringUtils.substringAfterLast(ref,".");
                refElem=rootElement.getElementById(lastName);                    	
            } else {
                refElem=rootElement.getElementById(ref);                    	
            }
            // Unresolved ids, and elements that are not attributes, return null.
            if(refElem instanceof IAttribute) {
                return  (IAttribute)refElem;
            }
        }
        return null;
    }

    @Override
	protected Control createPropertyControl(Composite parent, MFPropertySection propSection) {
        return propSection.getWidgetFactory().createText(parent, "");
	}
	
    /**
     * Disable {@link Text} edit capability.
     * @param ctrlEditable
     */
    @Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		// Always disabled, so sort attributes change only through the dialog.
		super.setEnabledCtrl(false);		
	}

    /**
     * Refresh text field properties
     * @see com.cyderex.commons.mf.ui.properties.AbstractPropertyItem#refresh(java.util.List, com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.IMFElement, java.lang.Object)
     */
	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		//extracts the ordered list of already selected attributes
		List<IMFElement> subElems = model!=null ? model.selectElements(elemName) : new ArrayList<IMFElement>();
		List<String> atts=new ArrayList<String>(subElems.size());
		for (IMFElement subElem : subElems) {
			// The stored reference is turned into display text. Descending entries get a "[desc]"
			// suffix.
			String attrLabel=WebMLElementLabelProvider.INSTANCE.getIdRefsValueAsText(
					subElem.getRootElement(), subElem.valueOf("@"+attrName), null,true);
			if (subElem.valueOf("@order").equals("descending")) {
				attrLabel+="[desc]";
			}
			atts.add(attrLabel);
		}
		// Entries are joined in model order, for example "name|date[desc]". No sub-elements give
		// an empty text.
		String joined=StringUtils.join(atts.iterator(),'|');
        if(WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH>0) {
        	joined=StringUtils.abbreviate(joined, WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
        }
		//refresh the text widget
        ((Text)ctrl).setText(joined);
	}		
	
	
}
