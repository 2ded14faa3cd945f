/*
 * Describes one documented property: its id, a label, per-key values each tagged with an
 * IdRefType, the children of a model object and an emptiness test, with the context arriving
 * through setModelDocContext.
 */
package com.cyderex.commons.mf.modeldoc;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;

import java.util.List;

public interface IModelDocProperty {
	String getPropertyId();

	public static enum IdRefType {
		NONE,
		FULL_PATH,
		SINGLE_PATH;
	}

	Pair<ModelDocPropertyValue, IdRefType> getLabel();

	public void setModelDocContext(IModelDocContext modelDocContext);

	public boolean isEmpty(IMFElement model);

	public Pair<String, String>[] getKeys();

	public List<Object> getChildren(Object model);

	public Pair<ModelDocPropertyValue, IdRefType> getValue(final String key, final Object model);

	public String getInvalidIdRefChar(Object model);


}
