/*
 * Finds every occurrence of a fixed set of token values in a string in one pass, using an
 * Aho-Corasick automaton built once in the constructor. In the automaton, each token's value is
 * the key and the token itself is the output. find walks the automaton's results, keeps only the
 * tokens the predicate accepts, and returns them as matches with begin and end positions.
 */
package com.cyderex.commons.dom4j.transform;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.arabidopsis.ahocorasick.AhoCorasick;
import org.arabidopsis.ahocorasick.SearchResult;

/**
 * Scans strings searching for matches with a set of tokens at once, relying on Aho-Corasick
 * algorithm.
 */
final class TokenMatcher {

  private final AhoCorasick automaton;

  private final Predicate<Token> tokenFilter;

  /**
   * Largest number of matches returned so far, used only to presize the next result list.
   */
  private volatile int worstMatchCount = 0;

  TokenMatcher(Collection<Token> tokens, Predicate<Token> isValidToken) {
    Preconditions.checkNotNull(tokens);
    Preconditions.checkNotNull(isValidToken);
    automaton = new AhoCorasick();
    for (Token token : tokens) {
      automaton.add(token.getValue(), token);
    }
    automaton.prepare();
    tokenFilter = isValidToken;
  }

  Iterable<NodeContext.TokenMatch> find(String string) {
    Preconditions.checkNotNull(string);
    List<NodeContext.TokenMatch> matches = Lists.newArrayListWithExpectedSize(this.worstMatchCount + 1);
    Iterator<SearchResult> resultIter = automaton.progressiveSearch(string);
    while (resultIter.hasNext()) {
      SearchResult result = resultIter.next();
      // One result can carry several tokens that end at the same position, such as values ab and
      // b.
      for (Object output : result.getOutputs()) {
        Token token = (Token) output;
        if (tokenFilter.apply(token)) {
          int endIndex = result.getLastIndex();
          matches.add(new Match(token, endIndex));
        }
      }
    }
    if (matches.size() > this.worstMatchCount) {
      this.worstMatchCount = matches.size();
    }
    return matches;
  }

  private static final class Match implements NodeContext.TokenMatch {

    private final Token token;

    private final int endIndex;

    Match(Token token, int endIndex) {
      this.token = token;
      this.endIndex = endIndex;
    }

    @Override
    public Token getToken() {
      return token;
    }

    @Override
    public int getBeginIndex() {
      // The end index is treated as exclusive: a value of length 2 ending at 4 begins at 2.
      return endIndex - token.getValue().length();
    }

    @Override
    public int getEndIndex() {
      return endIndex;
    }

    @Override
    public String toString() {
      return new StringBuilder().append("[").append(getBeginIndex()).append(",")
          .append(getEndIndex()).append("]: ").append(getToken()).toString();
    }

  }

}
