package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFRootElement;

import java.lang.reflect.InvocationTargetException;

/**
 * Base of the multi-editor helpers: the handler of a model that could not be opened.
 */
public abstract class AbstractMFMultiEditorHelper implements IMFMultiEditorHelper {

	/**
	 * The handler that the placeholder model of a model that could not be opened names (its root's
	 * wrModelConverterExceptionHandler, written by MFUIPlugin.getFakeProjectElementWithExceptionHandler), made for the
	 * model id; none for any other model.
	 */
	public IModelConverterExceptionHandler buildModelConverterExceptionHandler(IMFRootElement rootModel, String input)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException, SecurityException,
			IllegalArgumentException, NoSuchMethodException, InvocationTargetException {
		String handler = rootModel.valueOf("@wrModelConverterExceptionHandler");
		if (handler.isEmpty()) {
			return null;
		}
		return (IModelConverterExceptionHandler) Class.forName(handler).getConstructor(String.class).newInstance(input);
	}
}
