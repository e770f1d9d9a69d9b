package com.yahoo.squidi;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Qualifier;

/**
 * Helper class to help deal with some of the annoying parts about reflection
 */
public class ReflectionUtil {
    /**
     * Keyed by reflection object; entries are never removed, so the map grows with every distinct
     * field looked up.
     */
    private static Map<Field, Annotation[]> fieldAnnotationCache = Collections
            .synchronizedMap(new HashMap<Field, Annotation[]>());

    private static Map<Method, Annotation[][]> methodAnnotationCache = Collections
            .synchronizedMap(new HashMap<Method, Annotation[][]>());

    /**
     * Handles both Class and parameterized types to get the actual class of a
     * given type.
     * 
     * @throws IllegalArgumentException
     *             if the type is neither a Class nor a ParameterizedType
     */
    public static Class<?> getClassFor(Type type)
            throws IllegalArgumentException {
        // A Class is returned as is; a ParameterizedType such as List<String> resolves to its raw
        // type, List.
        if (type instanceof Class<?>) {
            return (Class<?>) type;
        } else if (type instanceof ParameterizedType) {
            return getClassFor(((ParameterizedType) type).getRawType());
        } else {
            // Wildcards, type variables and generic array types all land here.
            throw new IllegalArgumentException("Can't get class of type "
                    + type);
        }
    }

    /**
     * Given a list of annotations, it returns only the qualifiers
     * 
     * @param annotations
     *            the list of annotations to process
     * @return the qualifiers, or null if there are none
     */
    public static Annotation[] getQualifiers(Annotation[] annotations) {
        // First pass only counts, so the result array can be sized exactly.
        int count = 0;
        for (Annotation a : annotations) {
            Class<?> t = a.annotationType();
            // Inject itself is excluded from the count, though the copy loop below does not repeat
            // that check.
            if (t != Inject.class && t.isAnnotationPresent(Qualifier.class)) {
                count++;
            }
        }
        if (count == 0) {
            // Callers get null, not an empty array, when nothing qualifies.
            return null;
        }
        Annotation[] as = new Annotation[count];
        int i = 0;
        for (Annotation a : annotations) {
            if (a.annotationType().isAnnotationPresent(Qualifier.class)) {
                as[i++] = a;
            }
        }
        return as;
    }

    /**
     * Cache the annotations for Fields
     */
    public static Annotation[] getAnnotations(Field field) {
        // Check-then-put is not atomic, so two threads may both compute and store; the last put
        // wins and either result is the same set of annotations.
        if (!ReflectionUtil.fieldAnnotationCache.containsKey(field)) {
            ReflectionUtil.fieldAnnotationCache
                    .put(field, field.getAnnotations());
        }
        return ReflectionUtil.fieldAnnotationCache.get(field);
    }

    /**
     * Cache the annotations for parameters of methods
     */
    public static Annotation[][] getParameterAnnotations(
            Method method) {
        // Same unsynchronized check-then-put as the field cache; a race only repeats the lookup.
        if (!ReflectionUtil.methodAnnotationCache.containsKey(method)) {
            ReflectionUtil.methodAnnotationCache.put(method,
                    method.getParameterAnnotations());
        }
        return ReflectionUtil.methodAnnotationCache.get(method);
    }

}
