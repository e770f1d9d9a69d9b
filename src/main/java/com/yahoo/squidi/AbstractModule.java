package com.yahoo.squidi;

/**
 * Interface specifying a module used to provide specific dependency implementations to
 * {@link DependencyInjector}. This is useful when a type should
 * always be fulfilled by specific implementation(s). Modules can override each other on a
 * per-method basis; provider methods are marked with {@link Provides}.
 */
public interface AbstractModule {

}
