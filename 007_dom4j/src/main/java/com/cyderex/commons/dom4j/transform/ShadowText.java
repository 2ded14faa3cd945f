package com.cyderex.commons.dom4j.transform;

import org.dom4j.Text;

/**
 * A shadow implementation of {@link Text}.
 */
final class ShadowText extends ShadowCharacterData<Text> implements Text {

  /**
   * Constructor. Creates a new shadow text for an existing text.
   *
   * @param text
   *          the existing text.
   */
  ShadowText(Text text) {
    // All behaviour comes from ShadowCharacterData; this class only fixes the node type to Text.
    super(text);
  }

}
