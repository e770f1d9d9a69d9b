package com.yahoo.squidi;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Class representing a module to use for dependency injection. It indexes the
 * module's {@link Provides} methods by return type and qualifiers.
 *
 */
public class ModuleDefinition {

    /**
     * Keyed by generic return type, so a method returning List<String> matches only requests for
     * that exact parameterized type.
     */
    private final HashMap<Type, QualifiedList<Method>> provides;

    private final AbstractModule module;

    public ModuleDefinition(AbstractModule module) {
        this.module = module;
        // Only methods declared on the module's own class are indexed; inherited @Provides methods
        // are not.
        Method[] methods = module.getClass().getDeclaredMethods();
        this.provides = new HashMap<Type, QualifiedList<Method>>(methods.length);
        for (Method method : methods) {
            if (method.isAnnotationPresent(Provides.class)) {
                // This lets private provider methods be invoked later.
                method.setAccessible(true);
                Type type = method.getGenericReturnType();
                if (!provides.containsKey(type)) {
                    provides.put(type, new QualifiedList<Method>());
                }
                Annotation[] qualifiers = null;
                if (!DependencyInjectionFlags.sSkipQualifiers) {
                    // Qualifiers are read under the same flag used at injection points, so both
                    // sides use null when it is on.
                    qualifiers = ReflectionUtil.getQualifiers(method.getAnnotations());
                }
                // When two methods share a type and qualifiers, the later one in reflection order
                // replaces the earlier one.
                provides.get(type).put(qualifiers, method);
            }
        }
    }

    /**
     * Determines if this module provides a type
     *
     * @param type
     *            The type in question
     * @param qualifierAnnotations The annotations qualifying the type in question
     * @return Returns true if this module provides the requested type
     */
    public boolean providesType(Type type, Annotation[] qualifierAnnotations) {
        return provides.containsKey(type) && provides.get(type).get(qualifierAnnotations) != null;
    }

    /**
     * Returns the method that would fulfill a request for the specified type,
     * or null if no such type can be fulfilled
     *
     * @param type The type to retrieve
     * @param qualifierAnnotations The annotations qualifying this type
     * @return Returns the method that would provide this type, or null if no such
     *         type is provided by this module
     */
    public Method getMethodForType(Type type, Annotation[] qualifierAnnotations) {
        return provides.containsKey(type) ? provides.get(type).get(qualifierAnnotations) : null;
    }

    public AbstractModule getModule() {
        return module;
    }

    public String getName() {
        return module.getClass().getSimpleName();
    }
}
