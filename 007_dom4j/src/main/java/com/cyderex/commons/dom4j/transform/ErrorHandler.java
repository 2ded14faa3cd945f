package com.cyderex.commons.dom4j.transform;

import org.dom4j.Node;

/** Handler of errors during the transformation engine execution. */
public interface ErrorHandler {
	/** Handles errors pending before registration. */
	void handleErrorsBeforeRegistration(Iterable<? extends Node> rootNodes)
			throws InvalidInputException;

	/** Handles errors pending before a step execution. */
	void handleErrorsBeforeStep(Iterable<? extends Node> rootNodes)
			throws InvalidInputException;

	/** Handles a case of tokens redeclaration. */
	void handleRedeclaredToken(Token token, Node declarer)
			throws InvalidInputException;

	/** Handles a case of undeclared token. */
	void handleUndeclaredToken(Token token, Node referant)
			throws InvalidInputException;

	/** Handles an exception thrown by an external listener. */
	void handlerListenerError(Exception exception);
}
