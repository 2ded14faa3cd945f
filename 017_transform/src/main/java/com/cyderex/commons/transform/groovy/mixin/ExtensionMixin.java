/*
 * Exposes public static helper methods as extra methods on values of a target type, choosing the
 * helper set per receiver by a key. The Builder turns each helper class into a dispatcher that
 * keeps only static methods whose first parameter accepts the target type, and files it under a
 * key. Building registers one Extension with TypeExtensions for the target type and for each added
 * instance type. At call time a keyer maps the receiver to a key, the key selects a dispatcher,
 * and the receiver is passed as the first argument. Activity follows a per-thread stack of flags
 * that enterContext and exitContext must push and pop in pairs.
 */
package com.cyderex.commons.transform.groovy.mixin;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.cyderex.commons.base.reflect.DefaultDispatcher;
import com.cyderex.commons.base.reflect.Dispatcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Deque;
import java.util.List;
import java.util.Map;

public final class ExtensionMixin<T> {

    
    /**
     * K is the key type that the keyer produces from a receiver; each key selects at most one
     * helper dispatcher.
     */
    public static final class Builder<T, K> {
        
        private final Class<T> targetType;
        
        private final Function<? super T, K> keyer;
        
        /**
         * Stays false unless defaultActive() is called; a second call fails checkState.
         */
        private boolean defaultActive = false;
        
        private final List<Class<? extends T>> instanceTypes = Lists.newArrayList();
        
        /**
         * Guava's ImmutableMap.Builder rejects duplicate keys only when built, so adding two
         * helper classes under one key fails in build(), not in addMethodsClass.
         */
        private final ImmutableMap.Builder<K, FilteredDispatcher<T>> dispatchers = ImmutableMap.builder();
        
        public Builder(Class<T> targetType, Function<? super T, K> keyer) {
            this.targetType = Preconditions.checkNotNull(targetType);
            this.keyer = Preconditions.checkNotNull(keyer);
        }
        
        public Builder<T, K> defaultActive() {
            Preconditions.checkState(!defaultActive, "Default active already set");
            defaultActive = true;
            return this;
        }
        
        public Builder<T, K> addInstanceType(Class<? extends T> instanceType) {
            instanceTypes.add(instanceType);
            return this;
        }
        
        public Builder<T, K> addMethodsClass(K key, Class<?> clazz) {
            // A null receiver filter means acceptsMethod accepts every receiver whose key has a
            // dispatcher.
            doAddClass(key, clazz, Predicates.<Method>alwaysTrue(), null);
            return this;
        }
        
        public Builder<T, K> addMethodsClass(K key, Class<?> clazz,
                Predicate<Method> methodFilter) {
            doAddClass(key, clazz, Preconditions.checkNotNull(methodFilter), null);
            return this;
        }
        
        public Builder<T, K> addMethodsClass(K key, Class<?> clazz,
                Predicate<Method> methodFilter,
                Predicate<? super T> receiverFilter) {
            doAddClass(key, clazz, Preconditions.checkNotNull(methodFilter),
                    Preconditions.checkNotNull(receiverFilter));
            return this;
        }
        
        private void doAddClass(K key, Class<?> clazz,
                Predicate<Method> methodFilter,
                Predicate<? super T> receiverFilter) {
            // Reflection over the helper class happens now, at add time, not when build() is
            // called.
            Dispatcher dispatcher = createDispatcher(clazz, targetType,
                    methodFilter);
            dispatchers.put(key, new FilteredDispatcher<T>(dispatcher, receiverFilter));
        }
        
        /**
         * Each call constructs a new instance and registers it again with TypeExtensions as a side
         * effect.
         */
        public ExtensionMixin<T> build() {
            return new ExtensionMixin<T>(this);
        }
        
    }
    
    /**
     * Keeps public methods of clazz, inherited ones included, that are static, pass methodFilter
     * and have a first parameter that accepts targetType. For target String, static
     * foo(CharSequence, int) is kept, while static bar(Integer) and a static method with no
     * parameters are skipped. Methods are registered under their own names, so overloads share one
     * name, and arguments are coerced the Groovy way.
     */
    private static <T> Dispatcher createDispatcher(Class<?> clazz, Class<T> targetType,
            Predicate<Method> methodFilter) {
        Preconditions.checkNotNull(clazz);
        Preconditions.checkNotNull(targetType);
        DefaultDispatcher.Builder builder = new DefaultDispatcher.Builder();
        for (Method method : clazz.getMethods()) {
            if ((method.getModifiers() & Modifier.STATIC) == 0) {
                continue;
            }
            if (!methodFilter.apply(method)) {
                continue;
            }
            Class<?>[] argTypes = method.getParameterTypes();
            // isAssignableFrom on the parameter type means any instance of targetType can be
            // passed as the first argument; a narrower first parameter is excluded.
            if (argTypes.length > 0 && argTypes[0].isAssignableFrom(targetType)) {
                builder.method(method.getName(), method)
                        .coercingWith(GroovyValueCoercer.DEFAULT_INSTANCE)
                        .add();
            }
        }
        return builder.build();
    }
    
    private static final class FilteredDispatcher<T> {
        
        final Dispatcher dispatcher;
        
        final Predicate<? super T> receiverFilter;
        
        FilteredDispatcher(Dispatcher dispatcher,
                Predicate<? super T> receiverFilter) {
            this.dispatcher = dispatcher;
            this.receiverFilter = receiverFilter;
        }
        
    }
    
    private final boolean defaultActiveFlag;
    
    /**
     * Each thread has its own stack, and only its top entry counts; an empty stack means the
     * builder default applies.
     */
    private final ThreadLocal<Deque<Boolean>> activeFlags;
    
    private final ExtensionMixin<T>.Extension extension;
    
    private ExtensionMixin(Builder<T, ?> builder) {
        this.defaultActiveFlag = builder.defaultActive;
        this.activeFlags = new ThreadLocal<Deque<Boolean>>() {
            @Override
            protected Deque<Boolean> initialValue() {
                // Every thread that first touches activeFlags, including the constructing thread,
                // starts with an empty ArrayDeque.
                return Queues.<Boolean>newArrayDeque();
            }
        };
        // Each thread, the constructing one too, gets an empty deque from initialValue on first use.
        extension = new Extension(builder.targetType,
                builder.keyer, builder.dispatchers.build());
        // Registration happens during construction, so the extension is installed as soon as
        // build() returns.
        TypeExtensions.addExtension(builder.targetType, extension);
        for (Class<? extends T> instanceType : builder.instanceTypes) {
            TypeExtensions.addExtension(instanceType, extension);
        }
    }
    
    /**
     * Contexts nest: with default false, enterContext(true) then enterContext(false) gives
     * inactive; one exitContext gives active again; a second falls back to false.
     */
    public void enterContext(boolean active) {
        activeFlags.get().push(active);
    }
    
    public void exitContext() {
        // ArrayDeque.pop on an empty stack throws NoSuchElementException, so an exitContext
        // without a matching enterContext on the same thread fails.
        activeFlags.get().pop();
    }
    
    private final class Extension implements TypeExtension<T> {
        
        private final Class<T> targetType;
        
        private final Function<? super T, ?> keyer;
        
        private final Map<?, FilteredDispatcher<T>> dispatchers;
        
        Extension(Class<T> targetTYpe, Function<? super T, ?> keyer,
                Map<?, FilteredDispatcher<T>> dispatchers) {
            this.targetType = targetTYpe;
            this.keyer = keyer;
            this.dispatchers = dispatchers;
        }
        
        @Override
        public Class<T> getTargetType() {
            return targetType;
        }
        
        @Override
        public boolean isActive() {
            // peek returns null on an empty stack, which selects the default flag.
            Boolean activeFlag = activeFlags.get().peek();
            return activeFlag != null ? activeFlag : defaultActiveFlag;
        }
        
        @Override
        public boolean acceptsMethod(final T receiver, String methodName) {
            FilteredDispatcher<T> fd = lookupFilteredDispatcher(receiver);
            if (fd == null) {
                return false;
            }
            if (fd.receiverFilter != null && !fd.receiverFilter.apply(receiver)) {
                return false;
            }
            // Only the name is checked here; argument count and types are resolved later by the
            // dispatcher in invokeMethod.
            return fd.dispatcher.getMethodNames().contains(methodName);
        }
        
        @Override
        public Object invokeMethod(final T receiver, String methodName,
                Object[] args) throws NoSuchMethodException,
                IllegalAccessException, InvocationTargetException {
            FilteredDispatcher<T> fd = lookupFilteredDispatcher(receiver);
            // Only the key mapping is required here; a receiver whose key has no dispatcher fails
            // with IllegalArgumentException.
            Preconditions.checkArgument(fd != null,
                    "Receiver not accepted by extension");
            // The receiver is prepended to match the helper signature, so args {a, b} become
            // {receiver, a, b} for a static method foo(T, A, B).
            Object[] argsWithReceiver = new Object[args.length + 1];
            argsWithReceiver[0] = receiver;
            System.arraycopy(args, 0, argsWithReceiver, 1, args.length);
            return fd.dispatcher.invokeMethod(methodName, argsWithReceiver);
        }
        
        private FilteredDispatcher<T> lookupFilteredDispatcher(T receiver) {
            // The keyer result is looked up directly; a key with no registered helper class yields
            // null.
            Object key = keyer.apply(receiver);
            return dispatchers.get(key);
        }
        
    }
    
    @Override
    public String toString() {
        return extension.dispatchers.toString();
    }
    
}
