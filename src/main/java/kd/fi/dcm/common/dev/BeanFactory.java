/*
 * Builds an object of a class through its public constructor that takes the given arguments.
 */
package kd.fi.dcm.common.dev;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class BeanFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getBean(Class<T> clazz, Object[] args) {
        // A null args array selects the no-argument constructor.
        Object[] params = args == null ? new Object[0] : args;
        // Only public constructors are tried, in the order getConstructors gives them. The first
        // whose parameters accept the arguments is used.
        for (Constructor<?> constructor : clazz.getConstructors()) {
            if (matches(constructor.getParameterTypes(), params)) {
                try {
                    return (T) constructor.newInstance(params);
                } catch (InvocationTargetException e) {
                    // 构造函数自身的运行时异常原样抛出
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    // Checked exceptions and errors thrown by the constructor are wrapped in
                    // IllegalStateException.
                    throw new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No constructor of " + clazz.getName() + " takes the given arguments");
    }

    private static boolean matches(Class<?>[] types, Object[] params) {
        if (types.length != params.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // Null fits any reference parameter. A primitive parameter takes no argument here,
            // because a primitive class's isInstance is false for every object and null is refused
            // below.
            if (params[i] != null && !types[i].isInstance(params[i])) {
                return false;
            }
            if (params[i] == null && types[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }
}
