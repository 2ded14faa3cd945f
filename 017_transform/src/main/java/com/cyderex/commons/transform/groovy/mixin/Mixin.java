/*
 * Gathers methods marked MixinMethod from classes and object instances into one Dispatcher and
 * installs each method name in a Groovy Binding as a DispatcherClosure. Each class yields a
 * StaticDispatcher; when an object of that class was given, the dispatcher is bound to it, and two
 * or more dispatchers are merged in a CompoundDispatcher. Annotations on each method choose
 * parameter and return converters and trailing implied arguments. Each method is then registered
 * in several variants: one for each number of trailing implied parameters the caller may supply,
 * each multiplied by using or skipping every available parameter converter. addTo installs the
 * closures and undoes its own additions on a name clash; removeFrom takes them out again.
 */
package com.cyderex.commons.transform.groovy.mixin;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.base.reflect.CompoundDispatcher;
import com.cyderex.commons.base.reflect.DefaultDispatcher;
import com.cyderex.commons.base.reflect.Dispatcher;
import com.cyderex.commons.base.reflect.StaticDispatcher;
import com.cyderex.commons.base.reflect.ValueConverter;

import groovy.lang.Binding;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public final class Mixin {
    
    public static final class Builder {
        
        private final List<Object> objects = Lists.newArrayList();
        
        private final List<Class<?>> classes = Lists.newArrayList();
        
        public Builder addObject(Object object) {
            objects.add(Preconditions.checkNotNull(object));
            return this;
        }
        
        public Builder addClass(Class<?> clazz) {
            classes.add(Preconditions.checkNotNull(clazz));
            return this;
        }
        
        public Mixin build() {
            return new Mixin(this);
        }
        
    }
    
    /**
     * Convenience form of the Builder; the first parameter makes at least one class mandatory, so
     * the constructor's emptiness check cannot fail from here.
     */
    public static Mixin ofClasses(Class<?> firstClass, Class<?>... otherClasses) {
        Builder b = new Builder();
        b.addClass(firstClass);
        for (Class<?> cl : otherClasses) {
            b.addClass(cl);
        }
        return b.build();
    }
    
    public static Mixin ofObjects(Object firstObject, Object... otherObjects) {
        Builder b = new Builder();
        b.addObject(firstObject);
        for (Object obj : otherObjects) {
            b.addObject(obj);
        }
        return b.build();
    }
    
    private final Dispatcher dispatcher;
    
    private Mixin(Builder builder) {
        // Rejects a Builder with nothing added, which also guarantees that dispatchers.get(0)
        // below finds an element.
        Preconditions.checkState(!builder.objects.isEmpty()
                || !builder.classes.isEmpty(),
                "No objects or classes added to the mixin");
        Map<Class<?>, Object> receiversByClass = Maps.newHashMap();
        for (Class<?> clazz : builder.classes) {
            // Classes start with a null receiver, meaning their methods are dispatched without an
            // instance.
            receiversByClass.put(clazz, null);
        }
        for (Object object : builder.objects) {
            Class<?> objectClass = object.getClass();
            // Keys are the exact runtime classes. An object of a class that was also added as a
            // class replaces the null without error, so that class becomes instance-bound; a
            // second object of the same class finds a non-null previous value and fails.
            Object otherObject = receiversByClass.put(objectClass, object);
            Preconditions.checkArgument(otherObject == null,
                    "Found multiple mixed-in instances of %s", objectClass);
        }
        List<Dispatcher> dispatchers = Lists.newArrayList();
        // HashMap iteration order is unspecified, so the order in which dispatchers enter the
        // CompoundDispatcher is not the order in which they were added.
        for (Map.Entry<Class<?>, Object> entry : receiversByClass.entrySet()) {
            Class<?> clazz = entry.getKey();
            Object receiver = entry.getValue();
            StaticDispatcher dispatcher = createDispatcher(clazz);
            if (receiver != null) {
                dispatchers.add(dispatcher.createInstance(receiver));
            } else {
                dispatchers.add(dispatcher);
            }
        }
        if (dispatchers.size() > 1) {
            this.dispatcher = new CompoundDispatcher(dispatchers);
        } else {
            this.dispatcher = dispatchers.get(0);
        }
    }
    
    /**
     * Scans the public methods of clazz, inherited ones included, and keeps only those marked
     * MixinMethod. A class-level MixinParameterConverters supplies the default converter per
     * parameter type. Any failure while preparing those converters, including duplicate output
     * types, is wrapped in MixinConfigurationException.
     */
    private static StaticDispatcher createDispatcher(Class<?> clazz) {
        Map<Class<?>, ValueConverter<?, ?>> defaultArgConverters;
        try {
            MixinParameterConverters argConvertersAnn = clazz.<MixinParameterConverters>getAnnotation(MixinParameterConverters.class);
            if (argConvertersAnn != null) {
                defaultArgConverters = mapConvertersByOutputType(argConvertersAnn.value());
            } else {
                defaultArgConverters = ImmutableMap.of();
            }
        } catch (Exception e) {
            throw new MixinConfigurationException(
                    "Error preparing parameter converters for class " + clazz,
                    e);
        }
        DefaultDispatcher.Builder builder = new DefaultDispatcher.Builder();
        for (Method method : clazz.getMethods()) {
            MixinMethod methodAnn = method.getAnnotation(MixinMethod.class);
            if (methodAnn == null) {
                continue;
            }
            // An empty name in the annotation means the Java method name is used, so one Java
            // method can also be exposed under a different script name.
            String methodName = !methodAnn.name().isEmpty()
                    ? methodAnn.name() : method.getName();
            addDispatcherMethod(builder, method, methodName, defaultArgConverters);
        }
        return builder.build();
    }
    
    /**
     * Works out, for one method, a converter per parameter, an optional return converter and the
     * trailing implied values, then registers every variant. A MixinParameterConverters on the
     * method replaces the class-level map entirely rather than adding to it.
     */
    private static void addDispatcherMethod(DefaultDispatcher.Builder builder,
            Method method, String name,
            Map<Class<?>, ValueConverter<?, ?>> defaultArgConverters) {
        Class<?>[] argTypes = method.getParameterTypes();
        Annotation[][] argAnns = method.getParameterAnnotations();
        Map<Class<?>, ValueConverter<?, ?>> availableArgConverters;
        try {
            MixinParameterConverters argConvertersAnn = method.<MixinParameterConverters>getAnnotation(MixinParameterConverters.class);
            if (argConvertersAnn != null) {
                availableArgConverters = mapConvertersByOutputType(argConvertersAnn.value());
            } else {
                availableArgConverters = defaultArgConverters;
            }
        } catch (Exception e) {
            throw new MixinConfigurationException(
                    "Error preparing parameter converters for method " + method,
                    e);
        }
        List<ValueConverter<?, ?>> argConverters = Lists.newArrayListWithCapacity(argAnns.length);
        for (int argIndex = 0; argIndex < argAnns.length; ++argIndex) {
            MixinConverter converterAnn = null;
            // Only the first MixinConverter found on a parameter counts.
            for (Annotation argAnn : argAnns[argIndex]) {
                if (argAnn instanceof MixinConverter) {
                    converterAnn = (MixinConverter) argAnn;
                    break;
                }
            }
            ValueConverter<?, ?> converter;
            if (converterAnn != null) {
                Class<? extends ValueConverter<?, ?>> converterClass = converterAnn.value();
                try {
                    // An explicit parameter converter needs an accessible no-argument constructor;
                    // otherwise setup fails with a RuntimeException that names the parameter
                    // position, counted from one.
                    converter = converterClass.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException("Error instantiating converter "
                            + converterClass + " for parameter " + (argIndex + 1)
                            + " of " + method, e);
                }
            } else {
                Class<?> argType = argTypes[argIndex];
                // The lookup is by exact parameter class, not by subtype, so a converter producing
                // Integer does not apply to a Number parameter; a miss leaves null, meaning no
                // conversion.
                converter = availableArgConverters.get(argType);
            }
            argConverters.add(converter);
        }
        MixinConverter converterAnn = method.<MixinConverter>getAnnotation(MixinConverter.class);
        ValueConverter<?, ?> returnConverter;
        if (converterAnn != null) {
            Class<? extends ValueConverter<?, ?>> converterClass = converterAnn.value();
            try {
                returnConverter = converterClass.newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Error instantiating converter "
                        + converterClass + " for return value of " + method, e);
            }
        } else {
            returnConverter = null;
        }
        // Each implied value is computed once, here, by its supplier, and the same object is then
        // reused by every call of the method.
        List<Object> impliedValues = Lists.newArrayListWithCapacity(argAnns.length);
        for (int argIndex = 0; argIndex < argAnns.length; ++argIndex) {
            MixinImplied impliedAnn = null;
            for (Annotation argAnn : argAnns[argIndex]) {
                if (argAnn instanceof MixinImplied) {
                    impliedAnn = (MixinImplied) argAnn;
                    break;
                }
            }
            if (impliedAnn != null) {
                Class<? extends Supplier<?>> supplierClass = impliedAnn.value();
                Supplier<?> supplier;
                try {
                    supplier = supplierClass.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException("Error instantiating supplier "
                            + supplierClass + " for implied value of parameter "
                            + (argIndex + 1) + " of " + method, e);
                }
                Object impliedValue;
                try {
                    impliedValue = supplier.get();
                } catch (Exception e) {
                    throw new RuntimeException("Error obtaining implied value of parameter "
                            + (argIndex + 1) + " of " + method, e);
                }
                impliedValues.add(impliedValue);
            } else if (!impliedValues.isEmpty()) {
                throw new MixinConfigurationException(
                        "Found implied values not at the end of " + method);
            }
        }
        addDispatcherMethodsVaryingAll(builder, method, name, impliedValues,
                argConverters, returnConverter);
    }
    
    /**
     * Iteration i drops the first i implied values. For f(a, b implied X, c implied Y) this gives
     * three variants: the caller passes a with X and Y implied, then a and b with Y implied, then
     * all three. The converter list is cut to the parameters the caller actually passes.
     */
    private static void addDispatcherMethodsVaryingAll(
            DefaultDispatcher.Builder builder, Method method, String name,
            List<Object> impliedValues, List<ValueConverter<?, ?>> argConverters,
            ValueConverter<?, ?> returnConverter) {
        for (int i = 0; i <= impliedValues.size(); ++i) {
            List<Object> subImpliedValues = impliedValues.subList(i,
                    impliedValues.size());
            List<ValueConverter<?, ?>> subArgConverters = argConverters.subList(0,
                    argConverters.size() - subImpliedValues.size());
            addDispatcherMethodsVaryingConverters(builder, method, name,
                    subImpliedValues, subArgConverters, returnConverter);
        }
    }
    
    /**
     * Builds every combination of using or skipping each non-null converter. Parameters with no
     * converter stay null in every combination. For converters [C1, null, C2] the result is
     * [null,null,null], [C1,null,null], [null,null,C2] and [C1,null,C2], so k converters give 2^k
     * registrations.
     */
    private static void addDispatcherMethodsVaryingConverters(
            DefaultDispatcher.Builder builder, Method method, String name,
            List<Object> impliedValues,
            List<ValueConverter<?, ?>> argConverters,
            ValueConverter<?, ?> returnConverter) {
        List<List<ValueConverter<?, ?>>> combinations = Lists.newArrayList();
        combinations.add(Lists.<ValueConverter<?, ?>>newArrayList());
        for (ValueConverter<?, ?> converter : argConverters) {
            for (List<ValueConverter<?, ?>> combination : combinations) {
                // A null is appended to every combination first; copies that use the converter are
                // made afterwards and added only after this loop, so the list is never modified
                // while it is iterated.
                combination.add(null);
            }
            if (converter == null) {
                continue;
            }
            List<List<ValueConverter<?, ?>>> newCombinations = Lists.newArrayList();
            for (List<ValueConverter<?, ?>> combination : combinations) {
                List<ValueConverter<?, ?>> newCombination = Lists.newArrayList(
                        combination);
                newCombination.set(newCombination.size() - 1, converter);
                newCombinations.add(newCombination);
            }
            combinations.addAll(newCombinations);
        }
        for (List<ValueConverter<?, ?>> combination : combinations) {
            addDispatcherMethod(builder, method, name, impliedValues,
                    combination, returnConverter);
        }
    }
    
    /**
     * Registers one variant. Null converter entries mean that parameter is passed unconverted; the
     * implied list is split into a first value and the rest to fit implying's signature.
     */
    private static void addDispatcherMethod(DefaultDispatcher.Builder builder,
            Method method, String name, List<Object> impliedValues,
            List<ValueConverter<?, ?>> argConverters,
            ValueConverter<?, ?> returnConverter) {
        DefaultDispatcher.Builder.MethodAdder adder = builder.method(name, method);
        adder.coercingWith(GroovyValueCoercer.DEFAULT_INSTANCE);
        if (!impliedValues.isEmpty()) {
            adder.implying(impliedValues.get(0),
                    impliedValues.subList(1, impliedValues.size()).toArray());
        }
        for (int argIndex = 0; argIndex < argConverters.size(); ++argIndex) {
            ValueConverter<?, ?> converter = argConverters.get(argIndex);
            if (converter == null) {
                continue;
            }
            adder.convertingParameter(argIndex, converter);
        }
        if (returnConverter != null) {
            adder.convertingReturn(returnConverter);
        }
        adder.add();
    }
    
    /**
     * Instantiates each converter class once through its no-argument constructor and keys it by
     * its declared output type, so two converters with the same output type are rejected as
     * ambiguous.
     */
    private static Map<Class<?>, ValueConverter<?, ?>> mapConvertersByOutputType(
            Class<? extends ValueConverter<?, ?>>[] converterClasses) {
        assert converterClasses != null;
        Map<Class<?>, ValueConverter<?, ?>> result = Maps.newHashMap();
        for (Class<? extends ValueConverter<?, ?>> converterClass : converterClasses) {
            ValueConverter<?, ?> converter;
            try {
                converter = converterClass.newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Error instantiating converter "
                        + converterClass, e);
            }
            Class<?> outputType = converter.getOutputType();
            ValueConverter<?, ?> otherConverter = result.put(outputType,
                    converter);
            if (otherConverter != null) {
                throw new IllegalArgumentException(
                        "Found multiple converters producting outputs of type "
                                + outputType);
            }
        }
        return result;
    }
    
    public Dispatcher getDispatcher() {
        return dispatcher;
    }
    
    /**
     * For each method name, fails if the binding already holds a variable of that name; otherwise
     * it installs a DispatcherClosure. Only a name clash triggers the rollback, which removes the
     * names this call had already added before the IllegalStateException is rethrown.
     */
    public void addTo(Binding binding) {
        Preconditions.checkNotNull(binding);
        List<String> addedNames = Lists.newArrayList();
        try {
            for (String methodName : dispatcher.getMethodNames()) {
                try {
                    if (binding.hasVariable(methodName)) {
                        throw new IllegalStateException(String.format("Binding already contains a variable named '%s' "
                                + "with value '%s', which conflicts with mixin method %s",
                                methodName,
                                binding.getVariable(methodName),
                                dispatcher.getMethodLabel(methodName)));
                    }
                    binding.setVariable(methodName,
                            new DispatcherClosure(dispatcher, methodName));
                    addedNames.add(methodName);
                } catch (NoSuchMethodException e) {
                    // The name comes from this same dispatcher's method list, so the closure's
                    // lookup of it is not expected to fail, and such a failure is reported as an
                    // AssertionError.
                    throw new AssertionError(e);
                }
            }
        } catch (IllegalStateException e) {
            try {
                Map<?, ?> variables = binding.getVariables();
                for (String addedName : addedNames) {
                    variables.remove(addedName);
                }
            } catch (Exception ee) {
                // Ignore exception
            }
            throw e;
        }
    }
    
    public void removeFrom(Binding binding) {
        Preconditions.checkNotNull(binding);
        Map<?, ?> variables = binding.getVariables();
        for (String methodName : dispatcher.getMethodNames()) {
            // Only names whose current value is a DispatcherClosure are removed, so a variable the
            // script has since rebound to something else is left in place.
            if (variables.get(methodName) instanceof DispatcherClosure) {
                variables.remove(methodName);
            }
        }
    }
    
    @Override
    public String toString() {
        return dispatcher.toString();
    }
    
}
