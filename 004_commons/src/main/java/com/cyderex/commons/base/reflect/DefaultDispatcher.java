/*
 * Builds a dispatcher from reflective methods registered under chosen names. Builder.method starts
 * a MethodAdder for one method; its optional settings (coercer, implied arguments, per-parameter
 * converters, return converter) are each set at most once, and add() wraps a base invoker in one
 * layer per setting before filing it under the name. Every invoker goes into the all-invokers
 * multimap, and static methods also go into the static one. build() passes both maps to
 * AbstractDispatcher with no receiver, and createInstance binds a receiver through an Instance
 * that keeps this dispatcher as parent.
 */
package com.cyderex.commons.base.reflect;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import javax.annotation.Nullable;

public final class DefaultDispatcher extends AbstractDispatcher implements StaticDispatcher {
    
    /**
     * A dispatcher tied to one receiver; it can only be created through createInstance.
     */
    public static final class Instance extends AbstractDispatcher {
    
        private Instance(Object receiver, DefaultDispatcher parent) {
            super(receiver, parent);
        }
        
    }
    
    public static final class Builder {
        
        /**
         * A name may hold several invokers, so overloads can share a name; static invokers also
         * appear in allInvokersByName.
         */
        private final Multimap<String, FixedInvoker> staticInvokersByName = HashMultimap.create();
        private final Multimap<String, FixedInvoker> allInvokersByName = HashMultimap.create();
        
        /**
         * Nothing is registered until add() is called on the returned adder.
         */
        public MethodAdder method(String name, Method method) {
            return new MethodAdder(name, method);
        }
        
        public final class MethodAdder {
            
            private final String name;
            private final Method method;
            /**
             * Read once here; bounds the number of implied arguments and the indexes of parameter
             * converters.
             */
            private final Class<?>[] methodTypes;
            
            /**
             * Null means the setting was not given; each setter refuses a second call through
             * checkState.
             */
            @Nullable
            private ValueCoercer coercer = null;
            @Nullable
            private List<ValueConverter<?, ?>> argConverters = null;
            @Nullable
            private ValueConverter<?, ?> returnConverter = null;
            @Nullable
            private List<Object> impliedArgs = null;
            
            private MethodAdder(String name, Method method) {
                // An empty name is rejected; a null name fails with NullPointerException from
                // isEmpty.
                Preconditions.checkArgument(!name.isEmpty(), "Name is empty");
                this.name = name;
                this.method = Preconditions.checkNotNull(method);
                this.methodTypes = method.getParameterTypes();
            }
            
            public MethodAdder coercingWith(ValueCoercer coercer) {
                Preconditions.checkState(this.coercer == null, "Value coercer already specified");
                this.coercer = Preconditions.checkNotNull(coercer);
                return this;
            }
            
            public MethodAdder implying(Object firstImpliedArg, Object... remainingImpliedArgs) {
                Preconditions.checkState(this.impliedArgs == null, "Implied parameters already specified");
                // The implied arguments may not outnumber the parameters: a three-parameter method
                // accepts one to three, and four fails here.
                Preconditions.checkArgument(remainingImpliedArgs.length + 1 <= this.methodTypes.length, "Too many implied parameters (%s) for a method accepting %s", remainingImpliedArgs.length + 1, this.methodTypes.length);
                this.impliedArgs = Lists.newArrayListWithCapacity(remainingImpliedArgs.length + 1);
                this.impliedArgs.add(firstImpliedArg);
                for (Object arg: remainingImpliedArgs) {
                    this.impliedArgs.add(arg);
                }
                return this;
            }
            
            public MethodAdder convertingParameter(int argIndex, ValueConverter<?, ?> converter) {
                Preconditions.checkElementIndex(argIndex, this.methodTypes.length, "Parameter index");
                Preconditions.checkNotNull(converter);
                // Fails only if an earlier call already put a non-null converter at this index.
                Preconditions.checkState(this.argConverters == null || this.argConverters.size() <= argIndex || this.argConverters.get(argIndex) == null, "Conversion already set up for parameter %s", argIndex);
                if (this.argConverters == null) {
                    this.argConverters = Lists.newArrayList();
                }
                // Pads with nulls so list position equals parameter index: index 2 on an empty
                // list gives [null, null, c], and a later index 0 then takes the set branch.
                while (this.argConverters.size() < argIndex) {
                    this.argConverters.add(null);
                }
                if (this.argConverters.size() > argIndex) {
                    this.argConverters.set(argIndex, converter);
                } else {
                    this.argConverters.add(argIndex, converter);
                }
                return this;
            }
            
            public MethodAdder convertingReturn(ValueConverter<?, ?> converter) {
                Preconditions.checkNotNull(converter);
                Preconditions.checkState(this.returnConverter == null, "Conversion already set up for return value");
                this.returnConverter = converter;
                return this;
            }
            
            public Builder add() {
                // Converters may only address the parameters left after the implied ones are
                // removed: with four parameters and two implied, the list may hold at most two
                // entries, so a converter at index 2 (size 3) fails.
                if (this.argConverters != null && this.impliedArgs != null && this.argConverters.size() > this.methodTypes.length - this.impliedArgs.size()) {
                    throw new IllegalArgumentException(String.format("Specified conversion for parameter %s is incompatible with the shortened signature produced by implying the last %s parameters", this.argConverters.size() - 1, this.impliedArgs.size()));
                }
                
                // The default coercer applies when none was given; each later create call wraps
                // the previous invoker, so the return converter ends up outermost.
                FixedInvoker invoker = createSimpleInvoker(this.method, Objects.firstNonNull(this.coercer, DEFAULT_COERCER));
                if (this.impliedArgs != null) {
                    invoker = createImpliedArgsInvoker(invoker, this.impliedArgs);
                }
                if (this.argConverters != null) {
                    invoker = createConvertedArgsInvoker(invoker, this.argConverters);
                }
                if (this.returnConverter != null) {
                    invoker = createConvertedReturnInvoker(invoker, this.returnConverter);
                }
                
                allInvokersByName.put(this.name, invoker);
                // Static methods are also filed in the static map handed to AbstractDispatcher.
                if ((this.method.getModifiers() & Modifier.STATIC) != 0) {
                    staticInvokersByName.put(this.name, invoker);
                }
                // Returns the outer builder so further methods can be chained.
                return Builder.this;
            }
            
        }
        
        public DefaultDispatcher build() {
            return new DefaultDispatcher(this);
        }
        
    }
    
    /**
     * Shared by every adder that did not set its own coercer.
     */
    private static final ValueCoercer DEFAULT_COERCER = new DefaultValueCoercer();
    
    private DefaultDispatcher(Builder builder) {
        // A null receiver marks this as the class-level dispatcher.
        super(null, builder.staticInvokersByName, builder.allInvokersByName);
    }
    
    /**
     * Creates a new dispatcher associated to this class and to the given
     * non-null <code>receiver</code>.
     */
    @Override
    public Dispatcher createInstance(Object receiver) {
        Preconditions.checkNotNull(receiver);
        return new Instance(receiver, this);
    }
    
}
