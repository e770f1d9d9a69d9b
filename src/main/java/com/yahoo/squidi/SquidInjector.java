package com.yahoo.squidi;

import java.util.HashSet;

/**
 * An injector that remembers which dependencies may be skipped in order to
 * avoid circular dependencies
 */
public class SquidInjector implements Injector {
    /**
     * Classes currently being built along this injection path.
     */
    private final HashSet<Class<?>> dependencyChain;
    private final DependencyInjector injector;

    public SquidInjector(DependencyInjector injector,
            HashSet<Class<?>> dependencyChain) {
        this.dependencyChain = dependencyChain;
        this.injector = injector;
    }
}
