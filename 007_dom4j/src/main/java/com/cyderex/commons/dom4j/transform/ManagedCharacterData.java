package com.cyderex.commons.dom4j.transform;

import org.dom4j.CharacterData;

/**
 * A {@link CharacterData} that intercepts all updates and replays them through a
 * {@link ChangeManager}.
 */
abstract class ManagedCharacterData<T extends CharacterData> extends
  ManagedNode<T>
  implements CharacterData {
  /**
   * Initializes the managed character data node with the given one
   * and change manager.
   */
  protected ManagedCharacterData(T characterData, ChangeManager manager) {
    super(characterData, manager);
  }

  @Override
  public void appendText(final String text) {
    // The whole new text is sent as one value update. For example, "ab" plus "c" gives "abc". A
    // null current text becomes "null", so appending "c" gives "nullc".
    final String newText = new StringBuilder(String.valueOf(node().getText())).append(text).toString();
    manager().updateNodeValue(node(), newText);
  }
}
