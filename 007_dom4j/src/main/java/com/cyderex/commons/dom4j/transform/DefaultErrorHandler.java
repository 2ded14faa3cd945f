package com.cyderex.commons.dom4j.transform;

import org.dom4j.Node;

/**
 * Default implementation throwing exceptions on all tokens conflict
 * occurrences.
 */
public class DefaultErrorHandler implements ErrorHandler {
	/**
	 * Pending errors are ignored. Only conflicts reported one by one below raise exceptions.
	 */
	@Override
	public void handleErrorsBeforeRegistration(
			Iterable<? extends Node> rootNodes) throws InvalidInputException {
		// ignored
	}

	@Override
	public void handleErrorsBeforeStep(Iterable<? extends Node> rootNodes)
			throws InvalidInputException {
		// ignored
	}

	/**
	 * The first redeclaration aborts processing.
	 */
	@Override
	public void handleRedeclaredToken(Token token, Node declarer)
			throws InvalidInputException {
		// Throw an exception making error in parsing the input
		throw new RedeclaredTokenException(token, declarer);
	}

	@Override
	public void handleUndeclaredToken(Token token, Node referant)
			throws InvalidInputException {
		// Throw an exception making error in parsing the input
		throw new UndeclaredTokenException(token, referant);
	}

	/**
	 * The listener's exception is wrapped unchecked, so it propagates to the handler's caller.
	 */
	@Override
	public void handlerListenerError(Exception exception) {
		// Throw an exception making the error in the provided listener
		throw new RuntimeException("Error in transform listener", exception);
	}
}
