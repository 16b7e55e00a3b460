/*
 * Finds a method by walking from a class up through its superclasses, taking the first declared
 * method whose name matches and whose parameters accept the arguments, private ones included. The
 * search order settles overloads: a subclass's method wins over its superclass's, and within one
 * class the order of getDeclaredMethods picks among several that fit. Classes named by string are
 * loaded through the given class loader. An exception thrown by the called method comes back as is
 * when unchecked and wrapped in a RuntimeException otherwise.
 */
package com.talritec.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Calls methods, builds objects and sets fields by name. Arguments are matched to parameters with
 * boxing, subclasses and nulls allowed. Failures come back as unchecked exceptions.
 */
public class Reflect {

	/**
	 * Searches from target's runtime class, so methods declared in subclasses are found; target
	 * must not be null.
	 */
	public static Object callMethod(Object target, String method, Object... args) {
		return invoke(target.getClass(), target, method, args);
	}

	/** Calls a static method of a class loaded through cl. */
	public static Object callMethod(ClassLoader cl, String className, String method, Object[] args) {
		// With a null target the found method must be static; an instance method makes
		// Method.invoke throw NullPointerException, which passes through uncaught.
		return invoke(loadClass(cl, className), null, method, args);
	}

	public static Object newInstance(ClassLoader cl, String className) {
		try {
			// Only a public no-argument constructor is used; a class without one fails with
			// NoSuchMethodException, wrapped.
			return loadClass(cl, className).getConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Sets a public field, inherited ones included. */
	public static void setValue(Object obj, String field, Object value) {
		try {
			Field f = obj.getClass().getField(field);
			f.set(obj, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Object createProxy(ClassLoader cl, String interfaceName, InvocationHandler h) {
		return Proxy.newProxyInstance(cl, new Class<?>[] {loadClass(cl, interfaceName)}, h);
	}

	private static Class<?> loadClass(ClassLoader cl, String className) {
		try {
			return cl.loadClass(className);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static Object invoke(Class<?> clazz, Object target, String name, Object[] args) {
		// A null array is treated as no arguments, so it finds a no-argument method.
		if (args == null) {
			args = new Object[0];
		}
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			// getDeclaredMethods lists every access level but no inherited method, which is why
			// the outer loop climbs the superclasses.
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
					try {
						// Lets private and package-level methods be called too.
						m.setAccessible(true);
						return m.invoke(target, args);
					} catch (InvocationTargetException e) {
						Throwable cause = e.getCause();
						// Unchecked exceptions from the called method are rethrown unchanged;
						// checked ones are wrapped once.
						throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new RuntimeException(new NoSuchMethodException(clazz.getName() + "." + name));
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> t = box(types[i]);
			// A null argument fits any non-primitive parameter; otherwise the boxed type must
			// accept the value, so an Integer fits int or Number but not long.
			if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> box(Class<?> t) {
		if (!t.isPrimitive()) return t;
		if (t == int.class) return Integer.class;
		if (t == boolean.class) return Boolean.class;
		if (t == long.class) return Long.class;
		if (t == float.class) return Float.class;
		if (t == double.class) return Double.class;
		if (t == short.class) return Short.class;
		if (t == byte.class) return Byte.class;
		if (t == char.class) return Character.class;
		// Only void is left among primitives, and no argument is an instance of Void, so it never
		// matches.
		return Void.class;
	}
}
