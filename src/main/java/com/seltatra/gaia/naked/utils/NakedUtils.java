/*
 * Fills holder classes with handles to members of framework classes looked up by name at run time.
 * nake and tryNake load the target without initialising it and then walk the holder's static
 * fields. bind picks the kind of lookup from the wrapper's constructor parameter. findMethod and
 * findField search the target and its superclasses. Holders call these from their own static
 * initialisers, so binding happens when a holder class is first used.
 */
package com.seltatra.gaia.naked.utils;

import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.naked.marks.NIMethodParams;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Binds a mirror holder to a hidden framework class: each static field of the holder whose type is
 * a Naked* type is set to the framework member of the same name (a NakedConstructor field to a
 * constructor). A member the framework lacks leaves its field null; nothing is thrown.
 */
public final class NakedUtils {
    private static final String TAG = "NakedUtils";
    private static final String ENTITY_PACKAGE = "com.seltatra.gaia.naked.entity.";

    private NakedUtils() {
    }

    public static Class<?> nake(Class<?> holder, String targetClassName) {
        Class<?> target = tryNake(holder, targetClassName);
        if (target == null) {
            Logger.w(TAG, "class not found: " + targetClassName);
        }
        return target;
    }

    public static Class<?> tryNake(Class<?> holder, String targetClassName) {
        Class<?> target;
        try {
            // Passing false keeps the framework class's static initialiser from running. Any
            // failure, including a linkage error, returns null and leaves every field unbound.
            target = Class.forName(targetClassName, false, NakedUtils.class.getClassLoader());
        } catch (Throwable e) {
            return null;
        }
        // Holder fields need no initializer of their own, because an initializer placed after
        // ORG_CLASS would run later and overwrite the bound value. Each field is bound in its own
        // try, so one failure is logged and the rest still bind.
        for (Field field : holder.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())
                    || !field.getType().getName().startsWith(ENTITY_PACKAGE)) {
                continue;
            }
            try {
                Object bound = bind(field, target);
                // A null result leaves the field as it was.
                if (bound != null) {
                    field.setAccessible(true);
                    field.set(null, bound);
                }
            } catch (Throwable e) {
                Logger.w(TAG, "cannot bind " + targetClassName + "." + field.getName() + ": " + e);
            }
        }
        return target;
    }

    /**
     * Only the first public constructor of the wrapper type is used. Its single parameter type
     * selects constructor, method or field lookup, and the wrapped member, or null, is returned.
     */
    private static Object bind(Field field, Class<?> target) throws ReflectiveOperationException {
        NIMethodParams params = field.getAnnotation(NIMethodParams.class);
        for (Constructor<?> wrapper : field.getType().getConstructors()) {
            Class<?> kind = wrapper.getParameterTypes()[0];
            AccessibleObject member;
            if (kind == Constructor.class) {
                // getDeclaredConstructor throws when nothing matches, so a missing constructor is
                // logged by the caller instead of returning null.
                member = target.getDeclaredConstructor(params == null ? new Class<?>[0] : params.value());
            } else if (kind == Method.class) {
                member = findMethod(target, field.getName(), params);
            } else {
                member = findField(target, field.getName());
            }
            if (member == null) {
                return null;
            }
            member.setAccessible(true);
            return wrapper.newInstance(member);
        }
        return null;
    }

    /**
     * The search walks from type up through its superclasses. With parameter types, the exact
     * signature is tried in each class in turn. Without them, the first class declaring the name
     * wins: a no-arg overload is preferred, and otherwise the first match in reflection's unfixed
     * order is used.
     */
    private static Method findMethod(Class<?> type, String name, NIMethodParams params) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (params != null) {
                try {
                    return c.getDeclaredMethod(name, params.value());
                } catch (NoSuchMethodException ignored) {
                    continue;
                }
            }
            Method byName = null;
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && (byName == null || m.getParameterTypes().length == 0)) {
                    byName = m;
                }
            }
            if (byName != null) {
                return byName;
            }
        }
        return null;
    }

    /**
     * The nearest declaration up the superclass chain is returned; interfaces are not searched.
     */
    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }
}
