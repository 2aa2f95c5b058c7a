/*
 * Reads a field by name through reflection, searching the target's class hierarchy upward.
 */
package android.utils;

import java.lang.reflect.Field;

/**
 * Reflection helpers of the conferencing module.
 */
public class ReflectUtil {

    /**
     * Reads the named field of target, declared on its class or a superclass, whatever its
     * access. Returns null when target is null or has no such field.
     */
    public static Object readField(Object target, String name) {
        if (target == null) return null;
        // Starts at the runtime class, so a subclass field that shadows a superclass field of the
        // same name wins.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            } catch (Exception ex) {
                // Access or other reflection errors stop the search and give null instead of
                // trying superclasses.
                return null;
            }
        }
        return null;
    }
}
