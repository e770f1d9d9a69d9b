/*
 * Supplies instances of one class on demand by passing each get call to the dependency injector,
 * along with the type and qualifiers captured at construction.
 */
package com.yahoo.squidi;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashSet;

import javax.inject.Provider;

public class SquidProvider<T> implements Provider<T> {
    private final Type type;
    private final Annotation[] qualifiers;
    private final DependencyInjector injector;
    private final Class<T> cls;

    public SquidProvider(Type type, Class<T> cls, Annotation[] qualifiers,
            DependencyInjector injector) {
        this.type = type;
        this.cls = cls;
        this.qualifiers = qualifiers;
        this.injector = injector;
    }

    @Override
    public T get() {
        // A new empty set is passed on every call, so no chain state carries over between calls.
        return cls.cast(injector.getInstanceOf(new HashSet<Class<?>>(), cls, type, cls, qualifiers));
    }
}
