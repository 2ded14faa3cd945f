/*
 * Live view of one element attribute as a list of space-separated tokens. Every read splits the
 * current attribute value again, and every write goes back to the element through writeAttribute,
 * so the element alone holds the state. A modification counter shared with the iterator class lets
 * each iterator detect writes made after it was created. Removing through the iterator rewrites
 * the attribute itself and then stays valid, while other open iterators fail.
 */
package com.cyderex.commons.dom4j;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

import org.dom4j.Element;
import org.dom4j.QName;

final class AttributeTokenList implements TokenList {

  private static final char SPACE = ' ';
  private static final Joiner JOINER = Joiner.on(SPACE);
  private static final Splitter SPLITTER = Splitter.on(SPACE).omitEmptyStrings().trimResults();

  private final Element element;
  private final QName attributeQName;

  /**
   * Incremented by every writeAttribute call; each iterator records it at creation and throws once
   * it differs.
   */
  private int modCount = 0;

  AttributeTokenList(Element element, QName attributeQName) {
    this.element = Preconditions.checkNotNull(element);
    this.attributeQName = Preconditions.checkNotNull(attributeQName);
  }

  @Override
  public int size() {
    // Counts tokens by walking a fresh iterator, so the cost grows with the attribute length.
    return Iterators.size(iterator());
  }

  @Override
  public boolean isEmpty() {
    return readAttribute().isEmpty();
  }

  @Override
  public boolean contains(String token) {
    checkToken(token);
    for (Iterator<String> iterator = iterator(); iterator.hasNext(); ) {
      String t = iterator.next();
      if (t.equals(token)) {
        return true;
      }
    }
    return false;
  }

  @SuppressWarnings("deprecation")
  @Override
  public String get(int index) {
    // Iterators.get throws IndexOutOfBoundsException when the index is negative or not less than
    // the token count.
    return Iterators.get(iterator(), index);
  }

  @Override
  public Iterator<String> iterator() {
    return new Itr();
  }

  @Override
  public boolean add(String token) {
    checkToken(token);
    // An Itr is used directly so the append can reuse snapshotValue, the exact string the scan
    // read.
    Itr iter = new Itr();
    while (iter.hasNext()) {
      String t = iter.next();
      if (t.equals(token)) {
        return false;
      }
    }
    String oldValue = iter.snapshotValue;
    // An attribute "a b" plus token "c" becomes "a b c"; the existing spacing is kept.
    if (oldValue.isEmpty()) {
      writeAttribute(token);
    } else {
      writeAttribute(oldValue + SPACE + token);
    }
    return true;
  }

  @Override
  public boolean remove(String token) {
    checkToken(token);
    // Every occurrence is dropped and the survivors are rejoined with single spaces, so "a  b a"
    // minus "a" becomes "b". Nothing is written when the token is absent.
    List<String> newTokens = Lists.newArrayList();
    boolean found = false;
    for (Iterator<String> iterator = iterator(); iterator.hasNext(); ) {
      String t = iterator.next();
      if (!t.equals(token)) {
        newTokens.add(t);
      } else {
        found = true;
      }
    }
    if (found) {
      writeAttribute(JOINER.join(newTokens));
      return true;
    }
    return false;
  }

  @Override
  public boolean toggle(String token) {
    checkToken(token);
    List<String> newTokens = Lists.newArrayList();
    boolean found = false;
    for (Iterator<String> iterator = iterator(); iterator.hasNext(); ) {
      String t = iterator.next();
      if (!t.equals(token)) {
        newTokens.add(t);
      } else {
        found = true;
      }
    }
    if (!found) {
      newTokens.add(token);
    }
    // Always rewrites the attribute: "a b" toggled with "a" becomes "b" and returns false, and
    // toggled with "c" becomes "a b c" and returns true.
    writeAttribute(JOINER.join(newTokens));
    return !found;
  }

  /**
   * Iterates over a snapshot of the attribute taken at construction and splits it lazily.
   */
  private final class Itr implements Iterator<String> {

    private String snapshotValue;
    /**
     * Built only on the first remove, because the splitter's iterator cannot remove elements.
     */
    @Nullable private List<String> snapshotList = null;
    private Iterator<String> valuesIter;
    private boolean removed = false;
    /**
     * Index of the last token returned; -1 before the first next call.
     */
    private int index = -1;

    private int expectedModCount;

    Itr() {
      snapshotValue = readAttribute();
      valuesIter = SPLITTER.split(snapshotValue).iterator();
      expectedModCount = modCount;
    }

    @Override
    public boolean hasNext() {
      checkComodifications();
      return valuesIter.hasNext();
    }

    @Override
    public String next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      removed = false;
      index++;
      return valuesIter.next();
    }

    @SuppressWarnings("null")
    @Override public void remove() {
      Preconditions.checkState(!removed, "Remove already called on current element");
      checkComodifications();
      // Also catches attribute edits made directly on the element, which do not change modCount.
      if (!readAttribute().equals(snapshotValue)) {
        throw new ConcurrentModificationException();
      }
      if (snapshotList == null) {
        snapshotList = Lists.newArrayList(SPLITTER.split(snapshotValue));
        valuesIter = snapshotList.iterator();
        // Replays index+1 next calls on the new list, so after two next calls the remove drops the
        // second token.
        for (int i = 0; i <= index; i++) {
          valuesIter.next();
        }
      }
      valuesIter.remove();
      index--;
      // The rebuilt snapshot is joined with single spaces and becomes both the new attribute and
      // the baseline for later remove checks.
      snapshotValue = JOINER.join(snapshotList);
      // writeAttribute raises modCount by one, and matching it here leaves every other open
      // iterator invalid.
      writeAttribute(snapshotValue);
      expectedModCount++; // we want to keep ourselves valid
      removed = true;
    }

    private void checkComodifications() {
      if (expectedModCount != modCount) {
        throw new ConcurrentModificationException();
      }
    }
  };

  private void checkToken(String token) {
    Preconditions.checkNotNull(token);
    Preconditions.checkArgument(!token.isEmpty(), "Token is empty");
    // Rejects null, empty and space-containing tokens, since any of them would break the split and
    // join round trip.
    Preconditions.checkArgument(token.indexOf(SPACE) < 0, "Token '%s' contains spaces", token);
  }

  private String readAttribute() {
    // A missing attribute reads as an empty string.
    return Strings.nullToEmpty(element.attributeValue(attributeQName));
  }

  private void writeAttribute(String value) {
    // An empty value becomes null, which makes dom4j remove the attribute; the counter rises even
    // when the value is unchanged.
    element.addAttribute(attributeQName, Strings.emptyToNull(value));
    modCount++;
  }

  @Override
  public String toString() {
    // Joining through a fresh iterator gives single-space output, whatever the spacing in the
    // stored attribute.
    return JOINER.join(this);
  }
}
