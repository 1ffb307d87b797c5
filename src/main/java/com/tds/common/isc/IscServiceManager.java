/*
 * Keeps a concurrent map from service name to class. service looks a name up; method collects
 * every public static method of that class tagged with the same IscMethod name; call picks the
 * first one whose parameter types fit the runtime arguments and invokes it by reflection. Methods
 * are found on each method call, not at registration. Every failure surfaces as IscException, with
 * a method's own exception as the cause.
 */
package com.tds.common.isc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Calls between modules by name: {@code IscServiceManager.service("XDPayment").method("init").call(activity)}.
 * A module registers its @IscService class; the call finds the class's @IscMethod static method of
 * that name whose parameters take the arguments.
 */
public class IscServiceManager {
    /**
     * ConcurrentHashMap lets register and service run on different threads without extra locking;
     * a null name makes get or put throw NullPointerException.
     */
    private static final Map<String, Class<?>> SERVICES = new ConcurrentHashMap<>();

    private IscServiceManager() {
    }

    /**
     * Registers a class annotated with @IscService under its name; a later class of the same name
     * replaces it.
     */
    public static void register(Class<?> serviceClass) {
        IscService annotation = serviceClass.getAnnotation(IscService.class);
        if (annotation == null) {
            throw new IllegalArgumentException(serviceClass.getName() + " is not annotated with @IscService");
        }
        SERVICES.put(annotation.value(), serviceClass);
    }

    public static Service service(String name) throws IscException {
        Class<?> serviceClass = SERVICES.get(name);
        if (serviceClass == null) {
            throw new IscException("service not found: " + name);
        }
        // A fresh Service wraps the class on each lookup and holds no state beyond the name and
        // the class.
        return new Service(name, serviceClass);
    }

    public static final class Service {
        private final String name;
        private final Class<?> serviceClass;

        Service(String name, Class<?> serviceClass) {
            this.name = name;
            this.serviceClass = serviceClass;
        }

        /**
         * T is the type the caller expects back from call.
         */
        public <T> MethodCall<T> method(String methodName) throws IscException {
            // Overloads are allowed, and all matching methods are kept in the order getMethods
            // returns them, which is unspecified. When two overloads both accept the same
            // arguments, either one may be chosen.
            List<Method> candidates = new ArrayList<>();
            for (Method m : serviceClass.getMethods()) {
                IscMethod annotation = m.getAnnotation(IscMethod.class);
                if (annotation != null && annotation.value().equals(methodName)
                        && Modifier.isStatic(m.getModifiers())) {
                    candidates.add(m);
                }
            }
            if (candidates.isEmpty()) {
                throw new IscException("method not found: " + name + "." + methodName);
            }
            // The full name, for example XDPayment.init, appears only in error messages.
            return new MethodCall<>(name + "." + methodName, candidates);
        }
    }

    public static final class MethodCall<T> {
        private final String fullName;
        private final List<Method> candidates;

        MethodCall(String fullName, List<Method> candidates) {
            this.fullName = fullName;
            this.candidates = candidates;
        }

        /**
         * Calls the first method whose parameters take these arguments; a method with no return
         * value gives null.
         */
        @SuppressWarnings("unchecked")
        public T call(Object... args) throws IscException {
            // A null varargs array, as from call((Object[]) null), is treated as no arguments.
            Object[] actual = args == null ? new Object[0] : args;
            for (Method m : candidates) {
                if (accepts(m.getParameterTypes(), actual)) {
                    try {
                        // The cast is unchecked, so a wrong T shows up only where the caller uses
                        // the result, as a ClassCastException.
                        return (T) m.invoke(null, actual);
                    } catch (InvocationTargetException e) {
                        // The target's own exception becomes the cause, so callers see it directly
                        // rather than the reflection wrapper.
                        throw new IscException(fullName + " failed: " + e.getTargetException(), e.getTargetException());
                    } catch (IllegalAccessException e) {
                        throw new IscException(fullName + " not accessible", e);
                    }
                }
            }
            // Reached when candidates exist but none fits, for example call("x") against a method
            // that takes an int.
            throw new IscException("no " + fullName + " takes " + actual.length + " such arguments");
        }

        private static boolean accepts(Class<?>[] types, Object[] args) {
            // Arity must match exactly, and varargs methods get no special handling, so their
            // array parameter needs an actual array argument.
            if (types.length != args.length) return false;
            for (int i = 0; i < types.length; i++) {
                // Primitive parameters are compared as their wrappers because invoke receives
                // boxed arguments, so an Integer fits int. No widening is done: an Integer does
                // not fit a long.
                Class<?> type = box(types[i]);
                if (args[i] == null) {
                    // A null fits any reference parameter but no primitive one, since invoke could
                    // not unbox it.
                    if (types[i].isPrimitive()) return false;
                } else if (!type.isInstance(args[i])) {
                    return false;
                }
            }
            return true;
        }

        private static Class<?> box(Class<?> type) {
            if (!type.isPrimitive()) return type;
            if (type == int.class) return Integer.class;
            if (type == long.class) return Long.class;
            if (type == boolean.class) return Boolean.class;
            if (type == double.class) return Double.class;
            if (type == float.class) return Float.class;
            if (type == short.class) return Short.class;
            if (type == byte.class) return Byte.class;
            if (type == char.class) return Character.class;
            // Only void can reach this point; no parameter type is ever void, so this branch is
            // not reached from accepts.
            return Void.class;
        }
    }
}
