/*
 * Supplies the WebML-specific parts of a comment-change command: reading an element's current
 * graphical comment and creating a new graphical comment node, both through the shared
 * WebMLCommentProvider instance.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.NewCommentNode;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.ide.core.WebMLCommentProvider;

public class ChangeWebMLCommentInfo extends AbstractEditChildrenCommand.ChangeCommentInfo {

  public ChangeWebMLCommentInfo(IMFElement element, String newCommentText,
      IMFRootElement commentRoot) {
    super(element, newCommentText, commentRoot);
  }

  @Override
  protected String computeCurrentCommentValue(IMFElement element,
      IMFRootElement commentRoot) {
    // The provider's XPath is wrapped in string() so valueOf returns the comment text itself; with
    // no element or no comment root the current value is null.
    if (element != null && commentRoot != null)
      return element.valueOf("string("
          + WebMLCommentProvider.INSTANCE
              .getGraphicalCommentXPath(commentRoot) + ")");
    return null;
  }

  protected NewCommentNode createCommentNode(IMFElement element,
      IMFRootElement commentRoot) {
    return WebMLCommentProvider.INSTANCE.createNewGraphicalComment(element,
      commentRoot);
  }
}
