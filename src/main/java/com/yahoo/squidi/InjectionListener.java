/*
 * Debugging callbacks that DependencyInjector fires when its listener is set: at each lookup,
 * around member injection, on constructor creation and whenever an instance is handed out.
 */
package com.yahoo.squidi;

import java.lang.annotation.Annotation;
import java.util.HashSet;

/**
 * Interface representing an object used to provide additional debugging
 * information during injection.
 *
 */
public interface InjectionListener {

    void onGetInstance(Class<?> callingClass, Annotation... qualifierAnnotations);

    void onStartInjection(Object obj, HashSet<Class<?>> dependencyChain);

    void onFinishInjection(Object obj, HashSet<Class<?>> dependencyChain, long duration);

    void onObjectCreated(Object obj, long duration);

    /**
     * module is null when the instance was built through a constructor rather than a module's
     * provider method.
     */
    void onNewInstanceInjected(Class<?> callingClass, Object instance, AbstractModule module);

    void onExistingInstanceInjected(Class<?> callingClass, Object instance);

}
