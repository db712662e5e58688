/*
 * Reflective helpers that find methods and fields across a class and its superclasses and invoke
 * them, including non-public ones, by making them accessible first. Lookups scan
 * getDeclaredMethods of each class up the superclass chain, subclass first, so the most derived
 * declaration is found first; interfaces are not scanned.
 */
package selneza.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Reflection {
    private Reflection() {
    }

    /**
     * Tries each name in turn as a zero-argument method and returns the first successful result; a
     * Class target is called statically. Any failure moves on to the next name, and null is
     * returned both when none succeeds and when the method itself returns null.
     */
    public static Object invoke(Object target, String... names) {
        for (String name : names) {
            try {
                final Method method = find(target instanceof Class<?> c ? c : target.getClass(), name, 0);
                if (method != null) {
                    method.setAccessible(true);
                    return method.invoke(target instanceof Class<?> ? null : target);
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Tries every method with this name and argument count. A method that rejects the arguments
     * with IllegalArgumentException is skipped, while other invocation errors propagate. Throws
     * NoSuchMethodException, e.g. "Foo#bar/2", when no method accepts the arguments.
     */
    public static Object invoke(Object target, String name, Object... args) throws Exception {
        final Class<?> type = target instanceof Class<?> c ? c : target.getClass();
        for (Method method : allMethods(type)) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target instanceof Class<?> ? null : target, args);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "#" + name + "/" + args.length);
    }

    public static Method find(Class<?> type, String name, int parameters) {
        for (Method method : allMethods(type)) {
            if (method.getName().equals(name) && method.getParameterCount() == parameters) {
                return method;
            }
        }
        return null;
    }

    public static List<Method> allMethods(Class<?> type) {
        final ArrayList<Method> values = new ArrayList<>();
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            values.addAll(Arrays.asList(current.getDeclaredMethods()));
        }
        return values;
    }

    public static List<Field> allFields(Class<?> type) {
        final ArrayList<Field> values = new ArrayList<>();
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            values.addAll(Arrays.asList(current.getDeclaredFields()));
        }
        return values;
    }
}
