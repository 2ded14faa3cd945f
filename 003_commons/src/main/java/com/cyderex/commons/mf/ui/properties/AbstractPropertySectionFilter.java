package com.cyderex.commons.mf.ui.properties;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.views.properties.tabbed.IBulkFilter;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ITypeMapper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Section filter that uses the {@code extractModel} method to extract the
 * model from each selected object and then evaluates the collected models
 * against the {@code ISectionDescriptor}.
 * 
 * @param <T>
 *            The class used as model.
 * 
 */
public abstract class AbstractPropertySectionFilter<T> implements IBulkFilter {

    @Deprecated
    @Override
    public final boolean select(Object toTest) {
        // Prints only the top frame, which is this method, then always returns false.
        System.err.println(new Exception(
                "Don't use this method. Use select(Object[] array, ISectionDescriptor descriptor, ITypeMapper typeMapper) instead.")
                .getStackTrace()[0]);
        return false;
    }

    @Override
    public final boolean select(Object[] array, ISectionDescriptor descriptor, ITypeMapper typeMapper) {
        if (array == null || descriptor == null || array.length == 0) {
            return false;
        }
        Set<Class<?>> effectiveTypes = Sets.newHashSet();
        List<T> models = Lists.newArrayList();
        List<?> inputTypes = null; // list of strings that represent class names next, contained interface name to find
                                   // inside a tree of interfaces
        String interfaceName = null;
        for (Object object : array) {
            T model = extractModel(object);
            if (model != null) {
                Class<?> remapType = null;
                // interfaceName states: null means the descriptor has not been read yet. "" means
                // it has no single input type, so the interface check is skipped for all remaining
                // objects. Any other value is the interface name to look for.
                if (!("".equals(interfaceName))) {
                    remapType = typeMapper != null ? typeMapper.mapType(object) : object.getClass();
                    // Each distinct mapped type is checked only once. Later objects of the same
                    // type skip the check.
                    if (remapType != null && effectiveTypes.add(remapType)) {
                        if (interfaceName == null) {
                            /*
                             * first we should understand what section should be used. If section has only one input type and it is not a real class, so it could be actually
                             * an interface, to find inside the implemented types.
                             */
                            inputTypes = descriptor.getInputTypes();
                            interfaceName = "";
                            if (inputTypes != null && inputTypes.size() == 1) {
                                interfaceName = (String) inputTypes.get(0);
                            }
                        }
                        /*
                         * if interfaceName is not empty string, we have to check if a child of the remap type has it as an interface in the implemented interfaces' tree.
                         */
                        if (!StringUtils.isEmpty(interfaceName)) {
                            // Interfaces declared by remapType and by its superclasses, and their
                            // super-interfaces, are searched.
                            HashSet<Class<?>> seen = new HashSet<Class<?>>();
                            boolean found = false;
                            for (Class<?> type = remapType; type != null && !found; type = type.getSuperclass()) {
                                Class<?>[] interfaces = type.getInterfaces();
                                found = findInterface(interfaceName, interfaces, seen);
                            }
                            if (!found) {
                                // One non-matching type rejects the whole selection.
                                return false; // this section should not be used as a input object type is not matching.
                            }
                        }
                    }
                }
                // Objects with a null model are dropped and never reach evaluateModels.
                models.add(model);
            }
        }
        try {
            return evaluateModels(models, descriptor);
        } catch (Throwable exception) {
            Logs.logError(exception, exception.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
        }
        return false;
    }

    protected abstract T extractModel(Object object);

    public boolean evaluateModels(List<T> models, ISectionDescriptor descriptor) {
        // By default only a single-model selection can match.
        if (models == null || models.size() != 1) {
            return false;
        }
        return evaluateModelForDescription(models.get(0), descriptor);
    }

    public abstract boolean evaluateModelForDescription(T model, ISectionDescriptor propertySectionDescriptor);

    /**
     * Checks one level of interfaces before recursing. The seen set keeps shared super-interfaces
     * from being searched twice.
     */
    private static final boolean findInterface(String interfaceName, Class<?>[] interfaces, HashSet<Class<?>> seen) {
        List<Class<?>> newInterfaces = Lists.newArrayList();
        for (int i = 0; i < interfaces.length; i++) {
            Class<?> interfac = interfaces[i];
            if (!seen.contains(interfac)) {
                if (interfaceName.equals(interfac.getName())) {
                    return true;
                }
                seen.add(interfac);
                newInterfaces.add(interfac);
            }
        }
        for (Iterator<Class<?>> iter = newInterfaces.iterator(); iter.hasNext();) {
            Class<?> interfac = iter.next();
            if (findInterface(interfaceName, interfac.getInterfaces(), seen)) {
                return true;
            }
        }
        return false;
    }
}
