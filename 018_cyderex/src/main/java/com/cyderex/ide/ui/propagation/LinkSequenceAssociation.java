/*
 * Table entry that pairs a sequence id, within a page, with either a link element or a plain
 * string id. The getters derive the id, display name and icon from whichever form the link took.
 * Adapting to IMFElement exposes only a real link, which is how selections of these entries reach
 * the graph editor.
 */
package com.cyderex.ide.ui.propagation;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.graphics.Image;

public class LinkSequenceAssociation implements IAdaptable {
  
  private Object link;
  private String seqId;
  private IGenericPage page;

  public LinkSequenceAssociation(String linkId, String seqId, IGenericPage page) {
    this.link = linkId;
    this.seqId = seqId;
    this.page = page;
  }
  
  public LinkSequenceAssociation(IGenericLink link, String seqId, IGenericPage page) {
    this.link = link;
    this.seqId = seqId;
    this.page = page;
  }
  
  public String getSequenceId() {
    return seqId;
  }
  
  public IGenericLink getLink() {
    return link instanceof IGenericLink ? (IGenericLink)link : null;
  }
  
  public String getLinkId() {
    return link instanceof IGenericLink ?
        ((IGenericLink)link).valueOf("@id") :
          link instanceof String ? (String)link : "";
  }
  
  /**
   * String ids only get names for the two markers #default# and #nc-links#; any other string id
   * gives an empty name.
   */
  public String getLinkName() {
    return link instanceof IGenericLink ? 
        WebMLElementLabelProvider.INSTANCE.getText(link) :
          "#default#".equals(link) ? "Default" :
            "#nc-links#".equals(link) ? "Non-contextual access" : "";
  }
  
  public IGenericPage getPage() {
    return page;
  }

  /**
   * The two marker ids get fixed page and link icons. Any other id is looked up in the page, so
   * this path needs a non-null page.
   */
  public Image getImage() {
    return "#nc-links#".equals(getLinkId()) ?
        WebMLImages.get(WebMLImages.Key.PAGE) : 
        "#default#".equals(getLinkId()) ?
            WebMLImages.get(WebMLImages.Key.LINK) : 
            WebMLElementLabelProvider.INSTANCE.getImage(
                page.getElementById(getLinkId()));
  }
  
  @SuppressWarnings("rawtypes")
  public Object getAdapter(Class adapter) {
    if(adapter == IMFElement.class && link instanceof IGenericLink) {
      return link;
    }
    return null;
  }

}
