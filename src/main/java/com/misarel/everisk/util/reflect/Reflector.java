package com.misarel.everisk.util.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Small reflection helper. It wraps a class (for its static members) or an instance, and each call
 * wraps the value it returns. Overloads are matched by name and argument count, boxed arguments
 * fitting primitive parameters. Failures throw; callers catch them.
 */
public final class Reflector {
    private final Class<?> type;
    private final Object target;

    private Reflector(Class<?> type, Object target) {
        this.type = type;
        this.target = target;
    }

    public static boolean exists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Wraps the named class, for its static members.
     */
    public static Reflector on(String className) throws ClassNotFoundException {
        return new Reflector(Class.forName(className), null);
    }

    /**
     * Wraps an instance.
     */
    public static Reflector on(Object object) {
        return new Reflector(object.getClass(), object);
    }

    public boolean hasMethod(String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasField(String name) {
        return findField(name) != null;
    }

    public Reflector call(String name) throws Exception {
        return call(name, new Object[0]);
    }

    public Reflector call(String name, Object[] args) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && fits(method.getParameterTypes(), args)) {
                    method.setAccessible(true);
                    return wrap(method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, args));
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    public Reflector invoke(String name) throws Exception {
        return call(name);
    }

    public Reflector invokeWithArgs(String name, Object[] args) throws Exception {
        return call(name, args);
    }

    public Reflector field(String name) throws Exception {
        Field field = findField(name);
        if (field == null) {
            throw new NoSuchFieldException(type.getName() + "." + name);
        }
        field.setAccessible(true);
        return wrap(field.get(Modifier.isStatic(field.getModifiers()) ? null : target));
    }

    public Reflector newInstance(Object[] args) throws Exception {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (fits(constructor.getParameterTypes(), args)) {
                constructor.setAccessible(true);
                return wrap(constructor.newInstance(args));
            }
        }
        throw new NoSuchMethodException(type.getName() + ".<init>");
    }

    public Object get() {
        return target;
    }

    private static Reflector wrap(Object value) {
        return new Reflector(value == null ? Object.class : value.getClass(), value);
    }

    private Field findField(String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private static boolean fits(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            Class<?> param = params[i].isPrimitive() ? boxed(params[i]) : params[i];
            if (args[i] == null ? params[i].isPrimitive() : !param.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> boxed(Class<?> primitive) {
        if (primitive == int.class) return Integer.class;
        if (primitive == long.class) return Long.class;
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == byte.class) return Byte.class;
        if (primitive == short.class) return Short.class;
        if (primitive == char.class) return Character.class;
        if (primitive == float.class) return Float.class;
        return Double.class;
    }
}
