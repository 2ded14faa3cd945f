/*
 * Read-only view of a running transformation: its id, its documents, and per-document token
 * queries shaped like the lookups of a token binding.
 */
package com.cyderex.commons.dom4j.transform;

import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Node;

public interface TransformContext {

  String getId();

  Set<Document> getDocuments();

  boolean isTokenDeclared(Document document, Token token);

  Set<Token> getDeclaredTokens(Document document, TokenType type);

  Node getTokenDeclarer(Document document, Token token);

  Set<Node> getTokenReferants(Document document, Token token);
}
