/*
 * Builds, once per factory, a read-only map from each model public type to the public constructor
 * of its comparator class, then uses that map to create and configure comparators for single
 * elements. The constructor checks the map against every public type of the model factory
 * registered for the manager's model id and fails if any type is left without a comparator. create
 * asks the subclass hook first and the map second, so a subclass can pick a comparator per project
 * without changing the map.
 */
package com.cyderex.commons.mf.ui.compare.comparators;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFComparePlugin;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;

public abstract class AbstractComparatorFactory implements IMFComparatorFactory {

	private final IMFCompareManager fCompareManager;
	private final Map<Class<? extends IMFElement>, Constructor<? extends IMFStructureComparator>> fConstructorsMap;

	public AbstractComparatorFactory(IMFCompareManager compareManager, Map<Class<? extends IMFElement>, Class<? extends IMFStructureComparator>> comparatorClassesMap) {
		this.fCompareManager = Preconditions.checkNotNull(compareManager);
		MFFactory mfFactory = MFRegistry.getModelFactory(compareManager.getModelId());
		// Passing true makes construction throw when a public type has neither a comparator nor
		// the "temp:" fallback.
		this.fConstructorsMap = createConstructors(comparatorClassesMap, mfFactory, true);
	}

	/**
	 * Builds a map the same way but never throws for uncovered types; it reads fCompareManager, so
	 * it works only after the constructor has set it.
	 */
	protected Map<Class<? extends IMFElement>, Constructor<? extends IMFStructureComparator>> createConstructors(
			Map<Class<? extends IMFElement>, Class<? extends IMFStructureComparator>> comparatorClassesMap) {
		MFFactory mfFactory = MFRegistry.getModelFactory(fCompareManager.getModelId());
		return createConstructors(comparatorClassesMap, mfFactory, false);
	}

	private static Map<Class<? extends IMFElement>, Constructor<? extends IMFStructureComparator>> createConstructors(
			Map<Class<? extends IMFElement>, Class<? extends IMFStructureComparator>> comparatorClassesMap, MFFactory mfFactory,
			boolean checkMissingPublicTypes) {
		Map<Class<? extends IMFElement>, Constructor<? extends IMFStructureComparator>> constructorsMapTemp = Maps.newHashMap();
		
		// An entry whose class lacks a public constructor taking only an IMFCompareManager is
		// logged and skipped, so its type may later be reported as missing.
		for (Map.Entry<Class<? extends IMFElement>, Class<? extends IMFStructureComparator>> entry : comparatorClassesMap.entrySet()) {
			Class<? extends IMFElement> publicType = entry.getKey();
			Class<? extends IMFStructureComparator> compClass = entry.getValue();
			try {
				register(constructorsMapTemp, publicType, getConstructor(compClass));
			} catch (Throwable e) {
				Logs.logError(e, "Could not find a suitable public constructor for the class " + compClass, MFComparePlugin.getDefault().getBundle());
			}
		}

		// Each root public type reuses the constructor of the first directly declared interface,
		// other than IMFRootElement, that already has one; if a root type is also a key of the
		// input map, register throws IllegalStateException here, outside any catch.
		for (Class<? extends IMFRootElement> clazz : mfFactory.getRootPublicTypes()) {
			for (Class<?> interF : clazz.getInterfaces()) {
				if(interF == IMFRootElement.class) {
					continue;
				}
				Constructor<? extends IMFStructureComparator> constr = constructorsMapTemp.get(interF);
				if (constr != null) {
					register(constructorsMapTemp, clazz, constr);
					break;
				}
			}
		}

		List<String> missingPublicTypeNames = Lists.newArrayList();
		for (Class<? extends IMFElement> publicType : mfFactory.getPublicTypesByQualifiedName().values()) {
			if (constructorsMapTemp.containsKey(publicType)) {
				continue;
			}
			String qName = MFElementHelper.readQualifiedName(publicType);
			// Types whose qualified name starts with "temp:" get UnknownElementComparator; if that
			// constructor lookup fails they fall through to the missing list.
			if(qName.startsWith("temp:") ) {
				Class<? extends IMFStructureComparator> compClass = UnknownElementComparator.class;
				try {
					register(constructorsMapTemp, publicType, getConstructor(compClass));
					continue;
				} catch (Throwable e) {
					Logs.logError(e, "Could not find a suitable public constructor for the class " + compClass, MFComparePlugin.getDefault().getBundle());
				}
			}
			// Class.toString gives names such as "interface pkg.Name", which is what gets sorted
			// and reported.
			missingPublicTypeNames.add(publicType + "");
		}
		if(checkMissingPublicTypes && !missingPublicTypeNames.isEmpty()) {
			Collections.sort(missingPublicTypeNames);
			throw new RuntimeException("Missing comparators for the following public types:\n" + Joiner.on("\n").join(missingPublicTypeNames));
		}

		return Collections.unmodifiableMap(constructorsMapTemp);
	}

	protected static final Constructor<? extends IMFStructureComparator> getConstructor(Class<? extends IMFStructureComparator> comparatorClass)
			throws SecurityException, NoSuchMethodException {
		// Throws NoSuchMethodException unless a public constructor takes exactly one
		// IMFCompareManager; the callers in this class catch it as Throwable and log it.
		return comparatorClass.getConstructor(new Class[] { IMFCompareManager.class });
	}

	/**
	 * Rejects a null key or value with NullPointerException and a second registration of the same
	 * key with IllegalStateException naming both constructors.
	 */
	private static void register(Map<Class<? extends IMFElement>, Constructor<? extends IMFStructureComparator>> map, Class<? extends IMFElement> key,
			Constructor<? extends IMFStructureComparator> value) {
		Preconditions.checkNotNull(key);
		Preconditions.checkNotNull(value);
		Preconditions.checkState(!map.containsKey(key), "%s has been already registered with %s instead of %s", key, map.get(key), value);
		map.put(key, value);
	}

	public final IMFCompareManager getCompareManager() {
		return fCompareManager;
	}

	/**
	 * Each call builds a new MFRootComparator; the id provider key is set before the element and
	 * the input.
	 */
	public final IMFRootComparator createRootComparator(String idProviderKey, IMFRootElement root, IProject project, Object input) {
		IMFRootComparator comp = new MFRootComparator(getCompareManager());
		comp.setIdProviderKey(idProviderKey);
		comp.setElement(root, project);
		comp.setInput(input);
		return comp;
	}

	/**
	 * Returns null, after logging, when no constructor is found or instantiation fails, so callers
	 * must check the result; otherwise the comparator gets the whitespace flag, the element and
	 * the input in that order.
	 */
	public final IMFStructureComparator create(IMFElement elem, IProject project, Object input, boolean ignoreWhiteSpace) {
		IMFStructureComparator comp = null;
		Class<? extends IMFElement> publicType = elem.getPublicType();
		Constructor<? extends IMFStructureComparator> constr = getComparatorConstructor(publicType, project);
		if (constr == null) {
			constr = fConstructorsMap.get(publicType);
		}
		if (constr != null) {
			try {
				comp = constr.newInstance(getCompareManager());
			} catch (Throwable e) {
				Logs.logError(e, "Could not create an object of class " + constr.getDeclaringClass(), MFComparePlugin.getDefault().getBundle());
			}
		} else {
				// The logged message embeds the element's string form, cut to 500 characters by
				// abbreviate.
				Exception exc = new Exception("Could not create a " + IMFStructureComparator.class.getSimpleName() + " for " + elem.getPublicType() + ".\n"
						+ "Fix in " + this + " the constructors map for " + elem.getPublicType() + "\n" + "element:\n"
						+ StringUtils.abbreviate(elem + "", 500));
				Logs.logError(exc, MFComparePlugin.getDefault().getBundle());
		}
		if (comp != null) {
			comp.setIgnoreWhiteSpace(ignoreWhiteSpace);
			comp.setElement(elem, project);
			comp.setInput(input);
		}
		return comp;
	}
	
	/**
	 * Returning null falls back to the constructor map, which is all a factory without its own lookup does.
	 */
	protected Constructor<? extends IMFStructureComparator> getComparatorConstructor(Class<? extends IMFElement> publicType, IProject project) {
		return null;
	}

	public final IMFPropertyComparator createPropertyComparator(IMFStructureComparator comparator) {
		return new MFPropertyComparator(comparator, getCompareManager());
	}
	

}
