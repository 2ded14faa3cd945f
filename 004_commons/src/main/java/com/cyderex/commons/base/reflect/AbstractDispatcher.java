package com.cyderex.commons.base.reflect;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nullable;

abstract class AbstractDispatcher implements Dispatcher {

	/**
	 * Groups a set of possible invocation counterparts for a method: for each
	 * method called by a given name, the related {@code Invoker} gives access to
	 * all the possible ways such method can be called.
	 */
	protected static abstract class Invoker {
		/**
		 * Returns the number of maximum parameters accepted by this
		 * {@code Invoker}.
		 */
		abstract int getMaximumParameterCount();
		/**
		 * Tells this {@code Invoker} accepts a given list of parameter types.
		 * 
		 * @param argTypes the list of the parameter types
		 */
		abstract boolean acceptsParameterTypes(Class<?>[] argTypes);
		/**
		 * Actually invokes this {@code Invoker}, possibly providing an instance
		 * in order to call a non-static method. The type and number of actual
		 * arguments must match one of the possible calling patterns accepted by
		 * this object.
		 * @param instance the instance through which invoking this
		 * {@code Invoker} or {@code null} for invoking a static method. The
		 * passed instance <b>must not</b> be {@code null} for a non-static method.
		 * @param args the array of arguments
		 */
		@Nullable abstract Object invoke(@Nullable Object instance, Object[] args)
		throws IllegalAccessException, InvocationTargetException;
	}
	
	
	/**
	 * An {@code Invoker} for a specific method signature (thus with a known
	 * return type as well a known parameter count and parameter types, possibly
	 * after conversion).
	 */
	protected abstract static class FixedInvoker extends Invoker {
		final ValueCoercer coercer;
		FixedInvoker(ValueCoercer coercer) {
			this.coercer = Preconditions.checkNotNull(coercer);
		}
		
		/**
		 * Tells if a given {@code actualType} can be passed in place of a given
		 * {@code formalType}, possibly after coercion. So, formal parameter
		 * {@code B} will be compatible with actual parameter {@code A} if
		 * {@code A} is a subclass of {@code B} (polymorphism). Under the hood
		 * it leverages a {@code ValueCoercer} since a formal parameter
		 * {@code Integer n} can be referred as actual objects consisting in
		 * simple primitive {@code int}s (autoboxing). Objects can be also
		 * cosidered valid for {@code null} values excepted for primitive
		 * parameter types.
		 */
		final boolean isValidParameterType(Class<?> formalType, Class<?> actualType) {
			return AbstractDispatcher.isValidParameterType(formalType, actualType, coercer);
		}
		
		/**
		 * Coerces a parameter at a given index to match a given type, throwing
		 * an exception if such coercion is not possible.
		 */
		final Object coerceParameter(Class<?> formalType, int index, @Nullable Object arg) {
			try {
				return AbstractDispatcher.doCoerce(formalType, arg, coercer);
			} catch (Exception e) {
				// Any coercion failure becomes IllegalArgumentException with a 1-based position,
				// so index 0 is reported as position 1.
				throw new IllegalArgumentException(String.format("Parameter %s at position %s is not compatible with expected type %s", arg, index + 1, formalType));
			}
		}
		
		/**
		 * Coerces a return value to match a given type, throwing
		 * an exception if such coercion is not possible.
		 */
		final Object coerceReturn(Class<?> formalType, @Nullable Object ret) {
			try {
				return AbstractDispatcher.doCoerce(formalType, ret, coercer);
			} catch (Exception e) {
				throw new RuntimeException(String.format("Return value %s is not compatible with expected type %s", ret, formalType));
			}
		}
		
		
		/** {@inheritDoc} */
		@Override
		final int getMaximumParameterCount() {
			// A varargs parameter counts as one here, so a varargs invoker can be called with more
			// arguments than this reports.
			return getParameterTypes().length;
		}
		
		/**
		 * Returns an array of {@code Class} objects representing the parameter
		 * types of this {@code FixedInvoker}.
		 */
		abstract Class<?>[] getParameterTypes();
		
		/**
		 * Returns the type of the return value of this {@code FixedInvoker}.
		 */
		abstract Class<?> getReturnType();
		
		/**
		 * Returns a label listing the simple (ie short) names of the parameter
		 * types of this invoker, to be used only for descriptive purposes, not
		 * to be relied upon for actual introspection.
		 */
		@Override public String toString() {
			// For parameters String and int this gives "(String,int)".
			StringBuilder s = new StringBuilder("(");
			boolean first = true;
			for (Class<?> clazz : getParameterTypes()) {
				if (first) first = false;
				else s.append(",");
				s.append(clazz.getSimpleName());
			}
			s.append(")");
			return s.toString();
		}
	}
	
	
	private static final class SimpleInvoker extends FixedInvoker {
		private final Method method;
		SimpleInvoker(Method method, ValueCoercer argCoercer) {
			super(argCoercer);
			this.method = Preconditions.checkNotNull(method);
		}
		@Override Class<?>[] getParameterTypes() {
			return method.getParameterTypes();
		}
		@Override Class<?> getReturnType() {
			return method.getReturnType();
		}
		@Override boolean acceptsParameterTypes(Class<?>[] argTypes) {
			// The exact form is tried first, so a varargs method also accepts a caller passing the
			// array directly.
			if (accpetsExactParameterTypes(argTypes)) return true;
			if (method.isVarArgs() && acceptsVarargsParameterTypes(argTypes)) return true;
			return false;
		}
		private boolean accpetsExactParameterTypes(Class<?>[] argTypes) {
			Class<?>[] types = method.getParameterTypes();
			if (types.length != argTypes.length) return false;
			for (int i = 0; i < argTypes.length; ++i) {
				if (!isValidParameterType(types[i], argTypes[i])) {
					return false;
				}
			}
			return true;
		}
		/**
		 * Trailing arguments from the varargs position on are checked against the component type.
		 * The leading ones are then checked by the exact rule, with the array type placed in the
		 * last slot. For (String, Object...) and argument types (String, Integer, Integer), both
		 * Integers are checked against Object, then (String, Object[]) is checked against itself.
		 * With exactly one argument fewer than the formals, the loop is skipped and only the fixed
		 * part is checked.
		 */
		private boolean acceptsVarargsParameterTypes(Class<?>[] argTypes) {
			assert method.isVarArgs() : "Must be a varargs method";
			Class<?>[] types = method.getParameterTypes();
			Class<?> varargType = types[types.length - 1];
			Class<?> componentType = varargType.getComponentType();
			if (argTypes.length < types.length - 1)  return false;
			for (int i = types.length - 1; i < argTypes.length; i++) {
				if (!isValidParameterType(componentType, argTypes[i])) {
					return false;
				}
			}
			Class<?>[] adjustedArgTypes = new Class[types.length];
			System.arraycopy(argTypes, 0, adjustedArgTypes, 0, types.length - 1);
			adjustedArgTypes[adjustedArgTypes.length - 1] = types[types.length - 1];
			return accpetsExactParameterTypes(adjustedArgTypes);
		}
		@Override @Nullable Object invoke(@Nullable Object instance, Object[] args)
		throws IllegalAccessException, InvocationTargetException {
			Class<?>[] types = method.getParameterTypes();
			if (method.isVarArgs()) {
				// For a varargs method called with exactly as many arguments as formal parameters,
				// the last argument may be either the varargs array itself or its single element.
				// The trial coercions below only settle that question; their results are
				// discarded, and the arguments are coerced again further down.
				boolean wouldMatchExactly = types.length == args.length;
				if (wouldMatchExactly) {
					try {
						for (int i = 0 ; i < args.length; ++i) {
							Object coercedArg = coerceParameter(types[i], i, args[i]);
							// Only the last argument decides. If it coerces to an Object[] it is
							// passed as the array itself, so f(String, Object...) called with
							// ("a", new Object[]{1, 2}) receives two varargs. Otherwise it is
							// wrapped as a one-element array.
							if (i == args.length - 1 && !(coercedArg instanceof Object[])) {
								wouldMatchExactly = false;
							}
						}
					} catch (IllegalArgumentException e) {
						// A coercion failure in any position falls back to repacking, where the
						// coercions are retried and report their own error.
						wouldMatchExactly = false;
					}
				}
				if (!wouldMatchExactly) args = adjustVarargsParameters(args);
			}
			Preconditions.checkArgument(types.length == args.length,
					"Expected %s parameters but %s were passed", types.length, args.length);
			for (int i = 0; i < args.length; ++i) {
				// Coerced values are written back into args. When no repacking happened, the
				// caller's array is changed in place.
				args[i] = coerceParameter(types[i], i, args[i]);
			}
			// Method.invoke reports exceptions raised by the method body as
			// InvocationTargetException. A NullPointerException here therefore comes from the
			// reflective call itself, which is the case of a null instance for an instance method.
			try {
				return method.invoke(instance, args);
			} catch (NullPointerException e) {
				throw new IllegalArgumentException("Unable to call instance method without a receiver");
			}
		}
		/**
		 * Repacks trailing arguments into an array of the varargs component type. With formals
		 * (String, Object...), 4 args give a 3-element array built from args[1..3], and 2 args
		 * give a 1-element array. A single arg gives an empty array. With fewer args than the
		 * fixed parameters, args are returned unchanged and the count check in invoke rejects
		 * them.
		 */
		private Object[] adjustVarargsParameters(Object[] args) {
			assert method.isVarArgs() : "Must be a varargs method";
			Class<?>[] types = method.getParameterTypes();
			Class<?> varargType = types[types.length - 1];
			Class<?> componentType = varargType.getComponentType();
			Object varargsArray;
			if (args.length > types.length) {
				int varargsLength = args.length - types.length + 1;
				varargsArray = Array.newInstance(componentType, varargsLength);
				for (int i = 0; i < varargsLength; i++) {
					// Array.set unboxes wrappers for a primitive component type. It throws
					// IllegalArgumentException for a value the component type cannot hold.
					Array.set(varargsArray, i, args[types.length - 1 + i]);
				}
			} else if (args.length == types.length) {
				varargsArray = Array.newInstance(componentType, 1);
				Array.set(varargsArray, 0, args[args.length - 1]);
			} else if (args.length == types.length - 1) {
				varargsArray = Array.newInstance(componentType, 0);
			} else {
				return args;
			}
			Object[] result = new Object[types.length];
			System.arraycopy(args, 0, result, 0, types.length - 1);
			result[result.length - 1] = varargsArray;
			return result;
		}
		@Override public boolean equals(Object obj) {
			if (obj == this) return true;
			if (!(obj instanceof SimpleInvoker)) return false;
			SimpleInvoker that = (SimpleInvoker) obj;
			return method.equals(that.method);
		}
		@Override public int hashCode() {
			return method.hashCode();
		}
		@Override public String toString() {
			return super.toString() + String.format(" (method %s)", method);
		}
	}
	
	
	/**
	 * Decorators take the target's coercer, so coercion rules stay the same through a chain of
	 * wrappers.
	 */
	private static abstract class AbstractDecoratingInvoker extends FixedInvoker {
	    protected final FixedInvoker target;
	    AbstractDecoratingInvoker(FixedInvoker target) {
			super(target.coercer);
			this.target = Preconditions.checkNotNull(target);
		}
	    @Override Class<?>[] getParameterTypes() {
	    	return target.getParameterTypes();
	    }
	    @Override Class<?> getReturnType() {
	    	return target.getReturnType();
	    }
	    @Override boolean acceptsParameterTypes(Class<?>[] argTypes) {
	    	return target.acceptsParameterTypes(argTypes);
	    }
	    /**
		 * Gets the hash code of the wrapped invoker. Since typically the
		 * {@code equals} of this object is implemented considering the
		 * equivalence of the wrapped invoker and then checking if some
		 * additional property is also equivalent, also the {@code hashCode} is
		 * better when not considering the additional properties.
		 */
		@Override public int hashCode() {
			return target.hashCode();
		}
	}
	
	private static final class ConvertedArgsInvoker extends AbstractDecoratingInvoker  {
		private final List<ValueConverter<?, ?>> converters;
		/**
		 * Converter i applies to parameter i. The list may be shorter than the parameter list, and
		 * a null entry leaves that parameter untouched. Each converter's output must be assignable
		 * to the target parameter it feeds.
		 */
		ConvertedArgsInvoker(FixedInvoker target, List<ValueConverter<?, ?>> converters) {
			super(target);
			Preconditions.checkArgument(!converters.isEmpty(), "At least one converter is required");
			Class<?>[] targetTypes = target.getParameterTypes();
			Preconditions.checkArgument(converters.size() <= targetTypes.length,
					"Too many converters specified (%s) for a target accepting %s parameters",
					converters.size(), targetTypes.length);
			for (int i = 0; i < converters.size(); ++i) {
				ValueConverter<?, ?> converter = converters.get(i);
				if (converter != null) { // optional converter specified as null
					Preconditions.checkArgument(DefaultValueCoercer.normIsAssignableFrom(targetTypes[i], converter.getOutputType()),
							"Output converter type %s is not compatible with the %s type expected by parameter %s",
							converter.getOutputType(), targetTypes[i], i);
				}
			}
			this.converters = Collections.unmodifiableList(Lists.<ValueConverter<?, ?>>newArrayList(converters));
		}
	    /**
	     * Callers see the converter input types at converted positions; this is also what
	     * OverloadedInvoker compares for conflicts.
	     */
	    @Override Class<?>[] getParameterTypes() {
	    	Class<?>[] types = target.getParameterTypes();
	    	for (int i = 0; i < converters.size(); ++i) {
	    		ValueConverter<?, ?> converter = converters.get(i);
	    		if (converter != null) { // optional converter specified as null
	    			types[i] = converter.getInputType();
	    		}
	    	}
	    	return types;
	    }
	    /**
	     * Converted positions are checked against the converter input types, then the target
	     * checks the types it will actually receive. The count must equal the target's declared
	     * count, so this invoker never takes a different number of arguments, even for a varargs
	     * target.
	     */
	    @Override boolean acceptsParameterTypes(Class<?>[] argTypes) {
			if (target.getParameterTypes().length != argTypes.length) return false;
			for (int i = 0; i < converters.size(); ++i) {
				ValueConverter<?, ?> converter = converters.get(i);
				if (converter != null) { // optional converter specified as null
					if (!isValidParameterType(converter.getInputType(), argTypes[i])) {
						return false;
					}
				}
			}
			return target.acceptsParameterTypes(getConvertedArgTypes(argTypes));
	    }
	    private Class<?>[] getConvertedArgTypes(Class<?>[] argTypes) {
	    	Class<?>[] convertedArgTypes = argTypes.clone();
	    	for (int i = 0; i < converters.size(); ++i) {
	    		ValueConverter<?, ?> converter = converters.get(i);
	    		if (converter != null) { // optional converter specified as null
	    			convertedArgTypes[i] = converter.getOutputType();
	    		}
	    	}
			return convertedArgTypes;
		}
	    @Override @Nullable Object invoke(@Nullable Object instance, Object[] args)
	    throws IllegalAccessException, InvocationTargetException {
			Preconditions.checkArgument(target.getParameterTypes().length == args.length,
					"Expected %s parameters but %s were passed",
					target.getParameterTypes().length, args.length);
			// The context tells converters whether the call is static or has a receiver.
			InvocationContext context = instance != null ? DefaultInvocationContext.createInstance(instance) : DefaultInvocationContext.createStatic();
			return target.invoke(instance, getConvertedArgs(args, context));
	    }
	    /**
	     * Each converted argument is first coerced to the converter input type, because doConvert
	     * casts to that type. Arguments without a converter pass through and are coerced by the
	     * target.
	     */
	    private Object[] getConvertedArgs(Object[] args, InvocationContext context) {
	    	Object[] convertedArgs = args.clone();
	    	for (int i = 0; i < converters.size(); ++i) {
	    		ValueConverter<?, ?> converter = converters.get(i);
	    		if (converter != null) { // optional converter specified as null
	    			Object coercedArg = coerceParameter(converter.getInputType(), i, args[i]);
	    			convertedArgs[i] = doConvert(converter, coercedArg, context);
	    		}
	    	}
			return convertedArgs;
		}
	    @Override public boolean equals(Object obj) {
	    	if (obj == this) return true;
	    	if (!(obj instanceof ConvertedArgsInvoker)) return false;
	    	ConvertedArgsInvoker that = (ConvertedArgsInvoker) obj;
	    	if (!target.equals(that.target)) return false;
	    	if (!converters.equals(that.converters)) return false;
	    	return true;
	    }
	    @Override public String toString() {
	    	List<String> conversionStrings = Lists.newArrayList();
	    	for (int i = 0; i < converters.size(); ++i) {
	    		ValueConverter<?, ?> converter = converters.get(i);
	    		if (converter != null) { // optional converter specified as null
	    	    	conversionStrings.add(String.format("parameter %s from %s to %s",
	    	    			i, converter.getInputType(), converter.getOutputType()));
	    		}
	    	}
			return super.toString() + String.format(" (invoking %s after converting %s)",
					target, Joiner.on(", ").join(conversionStrings));
	    }
	}
	
	private static final class ConvertedReturnInvoker extends AbstractDecoratingInvoker {
	    private final ValueConverter<?, ?> converter;
	    ConvertedReturnInvoker(FixedInvoker target, ValueConverter<?, ?> converter) {
	    	super(target);
	    	Preconditions.checkNotNull(converter);
			Class<?> targetType = target.getReturnType();
			Preconditions.checkArgument(DefaultValueCoercer.normIsAssignableFrom(converter.getInputType(), targetType),
					"Returned type %s is not compatible with converter input type %s",
					targetType, converter.getInputType());
			this.converter = converter;
		}
	    @Override Class<?> getReturnType() {
	    	return converter.getOutputType();
	    }
	    @Override @Nullable Object invoke(@Nullable Object instance, Object[] args)
	    throws IllegalAccessException, InvocationTargetException {
	    	// The target runs first. Its result is then coerced to the converter input type and
	    	// converted, matching the output type reported by getReturnType.
	    	Object returnValue = target.invoke(instance, args);
			InvocationContext context = instance != null ? DefaultInvocationContext.createInstance(instance) : DefaultInvocationContext.createStatic();
	    	return getConvertedReturnValue(returnValue, context);
	    }
	    @Nullable private Object getConvertedReturnValue(@Nullable Object returnValue, InvocationContext context) {
	    	Object coercedReturnValue = coerceReturn(converter.getInputType(), returnValue);
	    	return doConvert(converter, coercedReturnValue, context);
	    }
	    @Override public boolean equals(Object obj) {
	    	if (obj == this) return true;
	    	if (!(obj instanceof ConvertedReturnInvoker)) return false;
	    	ConvertedReturnInvoker that = (ConvertedReturnInvoker) obj;
	    	if (!target.equals(that.target)) return false;
	    	if (!converter.equals(that.converter)) return false;
	    	return true;
	    }
	    @Override public String toString() {
	    	return super.toString() + String.format(" (invoking %s and converting return value from %s to %s)",
	    			target, converter.getInputType(), converter.getOutputType());
	    }
	}
	
	private static final class ImpliedArgsInvoker extends AbstractDecoratingInvoker {
		private final Class<?>[] impliedArgTypes;
		private final Object[] impliedArgs;
		private final int argsCount;
		/**
		 * Implied arguments fill the last parameters of the target in list order. For a target
		 * (String, int, boolean) and implied [true], callers pass ("a", 1) and the target receives
		 * ("a", 1, true). A null implied value passes the check below for any type, including a
		 * primitive one, and coercion at call time decides.
		 */
		ImpliedArgsInvoker(FixedInvoker target, List<?> impliedArgs) {
			super(target);
			Preconditions.checkArgument(!impliedArgs.isEmpty(), "Implied parameters list is empty");
			Preconditions.checkArgument(target.getParameterTypes().length >= impliedArgs.size(),
					"Supplied implied parameters (%s) exceed the number of expected parameters (%s)",
					impliedArgs.size(), target.getParameterTypes().length);
			// List.toArray gives a new array, so later changes to the list do not alter this
			// invoker; the values themselves are shared.
			this.impliedArgs = impliedArgs.toArray();
			argsCount = target.getParameterTypes().length - impliedArgs.size();
			impliedArgTypes = new Class[impliedArgs.size()];
			System.arraycopy(target.getParameterTypes(), argsCount, impliedArgTypes, 0, impliedArgs.size());
			for (int i = 0; i < impliedArgs.size(); ++i) {
				Object impliedArg = impliedArgs.get(i);
				Class<?> impliedArgType = impliedArgTypes[i];
				Preconditions.checkArgument(impliedArg == null || DefaultValueCoercer.normIsInstance(impliedArgType, impliedArg),
						String.format("Implied parameter %s value (%s) is not compatibile with the expected type %s",
								i, impliedArg, impliedArgType));
			}
		}
	    @Override Class<?>[] getParameterTypes() {
	    	Class<?>[] allTypes = target.getParameterTypes();
			Class<?>[] types = new Class[argsCount];
			System.arraycopy(allTypes, 0, types, 0, argsCount);
			return types;
	    }
	    @Override boolean acceptsParameterTypes(Class<?>[] argTypes) {
			if (argTypes.length != argsCount) return false;
			return target.acceptsParameterTypes(getAllArgTypes(argTypes));
	    }
	    private Class<?>[] getAllArgTypes(Class<?>[] argTypes) {
			Class<?>[] allArgTypes = new Class<?>[argTypes.length + impliedArgTypes.length];
			System.arraycopy(argTypes, 0, allArgTypes, 0, argTypes.length);
			System.arraycopy(impliedArgTypes, 0, allArgTypes, argTypes.length, impliedArgTypes.length);
			return allArgTypes;
		}
	    @Override @Nullable Object invoke(@Nullable Object instance, Object[] args)
	    throws IllegalAccessException, InvocationTargetException {
			Preconditions.checkArgument(args.length == argsCount,
					"Expected %s parameters but %s were passed",
					argsCount, args.length);
			return target.invoke(instance, getAllArgs(args));
	    }
		private Object[] getAllArgs(Object[] args) {
			Object[] allArgs = new Object[args.length + impliedArgs.length];
			System.arraycopy(args, 0, allArgs, 0, args.length);
			System.arraycopy(impliedArgs, 0, allArgs, args.length, impliedArgs.length);
			return allArgs;
		}
	    @Override public boolean equals(Object obj) {
	    	if (obj == this) return true;
	    	if (!(obj instanceof ImpliedArgsInvoker)) return false;
	    	ImpliedArgsInvoker that = (ImpliedArgsInvoker) obj;
	    	if (!target.equals(that.target)) return false;
	    	if (!Arrays.equals(impliedArgs, that.impliedArgs)) return false;
	    	return true;
	    }
	    @Override public String toString() {
	    	return super.toString() + String.format(" (invoking %s after adding implicit parameters %s)",
	    			target, Arrays.toString(impliedArgs));
	    }
	}
	
	private static final class OverloadedInvoker extends Invoker {
		private final Set<? extends FixedInvoker> targets;
		private final int maxArgCount;
		OverloadedInvoker(Collection<? extends FixedInvoker> targets) {
			// A single target needs no resolution and is used directly by createInvokersMap. Two
			// targets with the same parameter type list could never be told apart, so they are
			// rejected with the full list of collisions.
			Preconditions.checkArgument(targets.size() > 1, "Target invokers must be at least two");
			checkUniqueParameterTypes(targets);
			this.targets = ImmutableSet.copyOf(targets);
			int maxArgCount = 0;
			for (FixedInvoker target : this.targets) {
				int targetArgCount = target.getMaximumParameterCount();
				if (targetArgCount > maxArgCount) maxArgCount = targetArgCount;
			}
			this.maxArgCount = maxArgCount;
		}
		/**
		 * Compares parameter types as each invoker exposes them, after conversions and implied
		 * arguments are applied.
		 */
		private static void checkUniqueParameterTypes(Collection<? extends FixedInvoker> invokers) {
			Multimap<List<Class<?>>, FixedInvoker> multimap = ArrayListMultimap.create();
			for (FixedInvoker invoker : invokers) {
				multimap.put(Arrays.asList(invoker.getParameterTypes()), invoker);
			}
			List<String> collisions = null;
			for (Entry<List<Class<?>>, Collection<FixedInvoker>> entry : multimap.asMap().entrySet()) {
				List<Class<?>> types = entry.getKey();
				Collection<FixedInvoker> matchingInvokers = entry.getValue();
				if (matchingInvokers.size() > 1) {
					if (collisions == null) collisions = Lists.newArrayList();
					collisions.add(String.format("Types %s are accepted by:\n- %s", types, Joiner.on("\n- ").join(matchingInvokers)));
				}
			}
			if (collisions != null) {
				throw new IllegalArgumentException(String.format("Signatures conflict:\n%s", Joiner.on("\n").join(collisions)));
			}
		}
		@Override int getMaximumParameterCount() {
			return maxArgCount;
		}
		@Override boolean acceptsParameterTypes(Class<?>[] argTypes) {
			for (FixedInvoker invoker : targets) {
				if (invoker.acceptsParameterTypes(argTypes)) return true;
			}
			return false;
		}
		/**
		 * Resolution uses the runtime classes of the arguments, so boxed values are seen as their
		 * wrapper classes. A null argument gets a null type, which matches any non-primitive
		 * parameter.
		 */
		@Override @Nullable Object invoke(@Nullable Object instance, Object[] args)
		throws IllegalAccessException, InvocationTargetException {
			Class<?>[] argTypes = new Class<?>[args.length];
			for (int i = 0; i < args.length; i++) {
				argTypes[i] = args[i] != null ? args[i].getClass() : null;
			}
			FixedInvoker singleMatch = null;
			List<FixedInvoker> multipleMatches = null;
			for (FixedInvoker invoker : targets) {
				if (invoker.acceptsParameterTypes(argTypes)) {
					if (singleMatch == null) singleMatch = invoker;
					else {
						if (multipleMatches == null) multipleMatches = Lists.newArrayList(singleMatch);
						multipleMatches.add(invoker);
					}
				}
			}
			Preconditions.checkArgument(singleMatch != null,
					"Found no overload accepting parameters %s", Arrays.toString(args));
			// An empty result leaves multipleMatches unchanged, which leads to the ambiguity error
			// below listing all original matches.
			if (multipleMatches != null) {
				List<FixedInvoker> specificMatches = keepMostSpecificMatches(multipleMatches);
				if (specificMatches.size() == 1) {
					singleMatch = specificMatches.get(0);
					multipleMatches = null;
				} else if (specificMatches.size() > 1) {
					multipleMatches = specificMatches;
				}
			}
			if (multipleMatches != null) {
				throw new IllegalArgumentException(String.format("Found multiple ambiguous overloads accepting parameters %s. Possible matches are:\n- %s",
						Arrays.toString(args), Joiner.on("\n- ").join(multipleMatches)));
			}
			return singleMatch.invoke(instance, args);
		}
		/**
		 * Keeps only the matches more specific than every other match. The result may be empty,
		 * for example f(Integer, Number) and f(Number, Integer) called with (1, 1).
		 */
		private static List<FixedInvoker> keepMostSpecificMatches(List<FixedInvoker> allMatches) {
			List<FixedInvoker> result = Lists.newArrayList();
			for (FixedInvoker tested : allMatches) {
				boolean mostSpecific = true;
				for (FixedInvoker reference : allMatches) {
					if (tested != reference && !isMoreSpecificMatch(tested, reference)) {
						mostSpecific = false;
						break;
					}
				}
				if (mostSpecific) result.add(tested);
			}
			return result;
		}
		/**
		 * This is the ordering used for overload resolution. With different counts, the tested
		 * target is more specific when the reference accepts its parameter types, so
		 * f(String, String) beats f(Object...) for two strings. With equal counts, every tested
		 * type must be assignable to the reference
		 * type at the same position, so f(Integer) beats f(Number).
		 */
		private static boolean isMoreSpecificMatch(FixedInvoker tested, FixedInvoker reference) {
			Class<?>[] testedTypes = tested.getParameterTypes();
			Class<?>[] referenceTypes = reference.getParameterTypes();
			if (testedTypes.length != referenceTypes.length) {
				return reference.acceptsParameterTypes(testedTypes);
			}
			for (int i = 0; i < testedTypes.length; ++i) {
				if (!DefaultValueCoercer.normIsAssignableFrom(referenceTypes[i], testedTypes[i])) {
					return false;
				}
			}
			return true;
		}
	    @Override public boolean equals(Object obj) {
	    	if (obj == this) return true;
	    	if (!(obj instanceof OverloadedInvoker)) return false;
	    	OverloadedInvoker that = (OverloadedInvoker) obj;
    		return targets.equals(that.targets);
	    }
	    @Override public int hashCode() {
	    	return targets.hashCode();
	    }
	    @Override public String toString() {
	    	return String.format("%s overloads:\n- %s", targets.size(), Joiner.on("\n- ").join(targets));
	    }
	}
	
	/**
	 * Tells if a given {@code actualType} can be passed in place of a given
	 * {@code formalType}, possibly after coercion. So, formal parameter
	 * {@code B} will be compatible with actual parameter {@code A} if
	 * {@code A} is a subclass of {@code B} (polymorphism). Under the hood
	 * it leverages a {@code ValueCoercer} since a formal parameter
	 * {@code Integer n} can be referred as actual objects consisting in
	 * simple primitive {@code int}s (autoboxing). Objects can be also
	 * cosidered valid for {@code null} values excepted for primitive
	 * parameter types.
	 */
	private static boolean isValidParameterType(Class<?> formalType, @Nullable Class<?> actualType, ValueCoercer coercer) {
		assert formalType != null && coercer != null;
		// A null actual type stands for a null argument. It is accepted outright for reference
		// parameters, while for primitive parameters the coercer decides.
		if (actualType == null && !formalType.isPrimitive()) {
			return true;
		} else if (coercer.isCoercible(formalType, actualType)) {
			return true;
		} else {
			return false;
		}
	}
	
	private static Object doCoerce(Class<?> formalType, @Nullable Object arg, ValueCoercer coercer) {
		return coercer.coerce(formalType, arg);
	}
	
	/**
	 * The cast throws ClassCastException unless input is null or an instance of the converter
	 * input type, hence the coercion done by callers.
	 */
	private static <F, T> T doConvert(ValueConverter<F, T> converter, @Nullable Object input, InvocationContext context) {
		return converter.convert(converter.getInputType().cast(input), context);
	}
	
	
	
	
	/**
	 * With no receiver, only static invokers are visible, since an instance method needs a
	 * receiver.
	 */
	@Nullable private final Object receiver; // null/not null defines static/instance
	private final Map<String, Invoker> staticInvokers;
	private final Map<String, Invoker> allInvokers;
	
	/**
	 * Initializes a dispatcher targeting a given instance from listing of
	 * multiple methods means for static and instance calls.
	 */
	protected AbstractDispatcher(@Nullable Object receiver,
			Multimap<String, FixedInvoker> staticInvokers,
			Multimap<String, FixedInvoker> allInvokers) {
		this(receiver, createInvokersMap(staticInvokers), createInvokersMap(allInvokers));
	}
	
	/**
	 * Initializes a dispatcher targeting a given instance from a dispatcher
	 * already targeting another instance and reusing its lightweight
	 * (immutable) edge structures (mostly {@code Invoker}s).
	 */
	protected AbstractDispatcher(@Nullable Object receiver, AbstractDispatcher base) {
		// Invokers hold no receiver, so the same maps serve any number of dispatchers; only the
		// receiver differs.
		this(receiver, base.staticInvokers, base.allInvokers);
	}
	
	private AbstractDispatcher(@Nullable Object receiver, Map<String, Invoker> staticInvokers, Map<String, Invoker> allInvokers) {
		this.receiver = receiver;
		this.staticInvokers = ImmutableMap.copyOf(staticInvokers);
		this.allInvokers = ImmutableMap.copyOf(allInvokers);
	}
	
	/**
	 * A name with one invoker keeps it as is; a name with several gets one OverloadedInvoker. Its
	 * constructor throws IllegalArgumentException on conflicting signatures, so a bad set fails
	 * when the dispatcher is built rather than when called.
	 */
	private static Map<String, Invoker> createInvokersMap(Multimap<String, AbstractDispatcher.FixedInvoker> fixedInvokersByName) {
		ImmutableMap.Builder<String, Invoker> result = ImmutableMap.builder();
		for (Entry<String, Collection<FixedInvoker>> entry : fixedInvokersByName.asMap().entrySet()) {
			String name = entry.getKey();
			Collection<FixedInvoker> invokersForName = entry.getValue();
			if (invokersForName.size() == 1) {
				result.put(name, Iterables.getOnlyElement(invokersForName));
			} else {
				result.put(name, new OverloadedInvoker(invokersForName));
			}
		}
		return result.build();
	}
	
	/**
	 * Creates a new {@code Invoker} from a given {@code Method}, managed by
	 * this dispatcher.
	 */
	protected static FixedInvoker createSimpleInvoker(Method method, ValueCoercer coercer) {
		return new SimpleInvoker(method, coercer);
	}
	
	/**
	 * Creates a new {@code Invoker} that wraps an existing one, converting
	 * arguments at the given indices through an input {@code Converter}.
	 */
	protected static FixedInvoker createConvertedArgsInvoker(FixedInvoker target, List<ValueConverter<?, ?>> converters) {
		return new ConvertedArgsInvoker(target, converters);
	}
	
	/**
	 * Creates a new {@code Invoker} that wraps an existing one, converting the
	 * returned value through a {@code Converter}.
	 */
	protected static FixedInvoker createConvertedReturnInvoker(FixedInvoker target, ValueConverter<?, ?> converter) {
		return new ConvertedReturnInvoker(target, converter);
	}
	
	/**
	 * Creates a new {@code Invoker} that wraps an existing one, implying a list
	 * of arguments in the invoker calls.
	 * The number of implied values must not exceed the number of parameters
	 * of the wrapped method and the missing arguments will be filled from the
	 * list of implied arguments, considering as last parameters of the wrapped
	 * method (that is, following the order of such list).
	 */
	protected static FixedInvoker createImpliedArgsInvoker(FixedInvoker target, List<?> impliedArgs) {
		return new ImpliedArgsInvoker(target, impliedArgs);
	}
	
	
	
	private Invoker lookupInvoker(String name) throws NoSuchMethodException {
		Preconditions.checkNotNull(name);
		Invoker invoker = getInvokers().get(name);
		if (invoker == null) {
			throw new NoSuchMethodException("Method '" + name + "' not found");
		}
		return invoker;
	}
	
	private Map<String, Invoker> getInvokers() {
		return receiver != null ? allInvokers : staticInvokers;
	}
	
	/** {@inheritDoc} */
	@Override public Set<String> getMethodNames() {
		return getInvokers().keySet();
	}
	
	/** {@inheritDoc} */
	@Override public boolean hasMatchingMethod(String name, Class<?>... argTypes) {
		Preconditions.checkNotNull(name);
		Invoker invoker = getInvokers().get(name);
		// A null entry in argTypes stands for a null argument, as in invoke.
		if (invoker == null || !invoker.acceptsParameterTypes(argTypes)) return false;
		return true;
	}
	
	/** {@inheritDoc} */
	@Override public String getMethodLabel(String name) throws NoSuchMethodException {
		return lookupInvoker(name).toString();
	}
	
	/** {@inheritDoc} */
	@Override public int getMethodMaximumNumberOfParameters(String name) throws NoSuchMethodException {
        return lookupInvoker(name).getMaximumParameterCount();
	}

	@Override public Object invokeMethod(String name, Object... args)
	throws IllegalAccessException, InvocationTargetException {
		// InvocationTargetException passes through untouched, so an exception thrown by the called
		// method stays distinguishable. All other failures become IllegalArgumentException
		// carrying the name and arguments, including NoSuchMethodException, IllegalAccessException
		// and argument or overload resolution errors.
		try {
			return lookupInvoker(name).invoke(receiver, args);
		} catch (InvocationTargetException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("Error invoking method '" + name + "' with parameters " + Arrays.toString(args), e);
		}
	}
	
	@Override public String toString() {
		StringBuilder s = new StringBuilder();
		if (receiver != null) {
			s.append("Dispatcher to " + receiver);
		} else {
			s.append("Static dispatcher");
		}
		for (Entry<String, Invoker> entry : getInvokers().entrySet()) {
			s.append("\n" + entry.getKey() + " : " + entry.getValue());
		}
		return s.toString();
	}

}
