/*
 * Builds the change records for one attribute of an entity edited in a dialog. It checks name, key
 * flag, type, subType, contentType and the graphical comment, each against the element's stored
 * value. It emits a change only where the two differ.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.dialogs.ChangeWebMLCommentInfo;
import com.cyderex.ide.ui.dialogs.EditEntityHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public class EditEntityCommand extends AbstractEditChildrenCommand {

    public EditEntityCommand(IWebMLElement srcElem, List<? extends EditMFChildInfo> attrInfoList) {
        super(srcElem, attrInfoList, IAttribute.class, "Attribute", "attributeOrder", ".");
    }

    @Override
    protected List<? extends IChangeInfo> computeChanges(IMFElement child, EditChildInfo editChildInfo) {
        return computeChanges((IAttribute) child,
                (EditEntityHelper.EditAttributeInfo) editChildInfo, rootElem);
    }

    private static final List<IChangeInfo> computeChanges(IAttribute attr, EditEntityHelper.EditAttributeInfo attrInfo,
            IMFRootElement rootElement) {
        Assert.isNotNull(attr);
        Assert.isNotNull(attrInfo);
        // Precondition: the dialog entry must belong to this attribute element, shown by equal
        // ids.
        Assert.isTrue(attr.valueOf("@id").equals(attrInfo.getId()));
        List<IChangeInfo> res = new ArrayList<IChangeInfo>();
        if (!attr.valueOf("@name").equals(attrInfo.getName())) {
            res.add(new ChangeAttributeInfo(attr, "name", attrInfo.getName()));
        }
        // The key flag is compared and written as the text "true" or "false". Any stored text
        // other than exactly that form produces a change even when the boolean meaning is the
        // same. The flags in the entry-unit command differ: there they are removed (null) when
        // false.
        if (!attr.valueOf("@key").equals(Boolean.toString(attrInfo.isKey()))) {
            res.add(new ChangeAttributeInfo(attr, "key", Boolean.toString(attrInfo.isKey())));
        }
        if (!attr.valueOf("@type").equals(attrInfo.getType())) {
            res.add(new ChangeAttributeInfo(attr, "type", attrInfo.getType()));
        }
        if (!attr.valueOf("@subType").equals(attrInfo.getSubType())) {
            res.add(new ChangeAttributeInfo(attr, "subType", attrInfo.getSubType()));
        }
        if (!attr.valueOf("@contentType").equals(attrInfo.getContentType())) {
            res.add(new ChangeAttributeInfo(attr, "contentType", attrInfo.getContentType()));
        }
        // The stored comment is read through string() on the graphical comment XPath. Null and
        // blank-only text both become "" before the comparison.
        String txt = StringUtils.defaultIfEmpty(attr.valueOf("string(" + WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(rootElement) + ")"), "");
        txt = StringUtils.isWhitespace(txt) ? "" : txt;
        if (!txt.equals(attrInfo.getComment())) {
            res.add(new ChangeWebMLCommentInfo(attr, attrInfo.getComment(), rootElement));
        }
        return res;
    }

}
