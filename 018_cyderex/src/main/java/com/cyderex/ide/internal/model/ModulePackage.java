/*
 * Wraps a ModulePackage element and lists the content, hybrid and operation modules it holds
 * directly, plus nested ModulePackage children, so packages form a tree.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IOperationModule;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IModulePackage}.
 */
public class ModulePackage extends WebMLElement implements IModulePackage {

	public static final QName QNAME = getQName("ModulePackage");

	private static final Class<IModulePackage> PUBLIC_TYPE = IModulePackage.class;

	public ModulePackage(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IModulePackage> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IContentModule> getContentModuleList() {
		return selectElements("ContentModule");
	}

	public List<IHybridModule> getHybridModuleList() {
		return selectElements("HybridModule");
	}

	public List<IOperationModule> getOperationModuleList() {
		return selectElements("OperationModule");
	}

	public List<IModulePackage> getModulePackageList() {
		// Only one level is returned. To reach every module in a package tree, recurse through
		// this list and collect the three module lists at each level.
		return selectElements("ModulePackage");
	}
}
