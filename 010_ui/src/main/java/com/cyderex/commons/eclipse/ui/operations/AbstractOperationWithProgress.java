/*
 * Derives a progress task name and an error message from the concrete class's simple name;
 * subclasses still supply run and get. A name ending in "Operation" loses that suffix, is split
 * into space-separated words, and its first word becomes a gerund. getErrorMessage builds on
 * getTaskName. Operations are not cancelable unless a subclass overrides isCancelable.
 */
package com.cyderex.commons.eclipse.ui.operations;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.base.WordFormat;

import java.util.List;

public abstract class AbstractOperationWithProgress<T> implements
		IOperationWithProgress<T> {

	private static final String OPERATION_TOKEN = "Operation";

	@Override
	public String getTaskName() {
		String className = getClass().getSimpleName();
		// A class named exactly "Operation", or one whose name lacks the suffix (an anonymous
		// class included), falls back to the generic name.
		if (className.endsWith(OPERATION_TOKEN) && !className.equals(OPERATION_TOKEN)) {
			String operationName = className.substring(0, className.length() - OPERATION_TOKEN.length());
			List<String> tokens = Lists.newArrayList(Splitter.on(' ').split(WordFormat.UPPER_CAMEL.to(WordFormat.PHRASE, operationName)));
			tokens.set(0, toGerund(tokens.get(0)));
			return Joiner.on(' ').join(tokens);
		} else {
			return "Executing operation";
		}
	}

	@Override
	public String getErrorMessage() {
		// The task name is lowercased at its first word and appended, for example "An error
		// occurred saving …".
		return String.format("An error occurred %s", uncapitalizeFirstWord(getTaskName()));
	}

	@Override
	public boolean isCancelable() {
		return false;
	}

	private static String toGerund(String infinitive) {
		// A trailing "e" is dropped before "ing" is added: "Save" becomes "Saving", while "Load"
		// becomes "Loading".
		if (infinitive.endsWith("e")) {
			return infinitive.substring(0, infinitive.length() - 1).concat("ing");
		} else {
			return infinitive.concat("ing");
		}
	}

	private static String uncapitalizeFirstWord(String taskName) {
		List<String> tokens = Lists.newArrayList(Splitter.on(' ').split(WordFormat.UPPER_CAMEL.to(WordFormat.PHRASE, taskName)));
		if (!tokens.isEmpty()) {
			tokens.set(0, Strings2.uncapitalize(tokens.get(0)));
			return Joiner.on(' ').join(tokens);
		} else {
			return taskName;
		}
	}
}
