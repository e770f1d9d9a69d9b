package com.yahoo.squidi;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class is the main class used to handle dependency injection.
 *
 */
public final class DependencyInjectionService {

    private static DependencyInjectionService instance = null;

    /**
     * This list is shared with the injector, which copies it before each lookup. Index 0 holds the
     * most recently added module, and it is consulted first.
     */
    private final List<ModuleDefinition> modules = Collections.synchronizedList(new LinkedList<ModuleDefinition>());

    private final DependencyInjector injector;

    /**
     * The constructor is package-private. The single service is created lazily by getInstance().
     */
    DependencyInjectionService(){
        this.injector = new DependencyInjector(modules);
    }

    /**
     * Returns an instance of the requested class
     *
     * @param <T>
     *            The type of object expected. There is no type safety with this
     *            generic. You must guarantee you will only request objects
     *            compatible with T
     * @param requestedClass
     *            The requested class. This must not be null or else a
     *            {@link NullPointerException} will be thrown.
     * @param qualifierAnnotations The annotations with which the requested instance is qualified.
     * @return Returns a fully-injected instance of the class. If no cached instance exists and
     *         no registered {@link AbstractModule} provides the type, the class is instantiated
     *         through its public constructor and its dependencies are injected.
     */
    public static <T> T getInstance(Class<T> requestedClass, Annotation... qualifierAnnotations) {
        return getInstance().injector.getInstance(requestedClass, qualifierAnnotations);
    }

    /**
     * Removes the specified dependency injection module. This means that once
     * removed, the module is no longer consulted when fulfilling a request for a
     * dependency. Does nothing if the module isn't currently registered.
     *
     * @param module The module to remove
     */
    public static synchronized void removeModule(AbstractModule module) {
        Iterator<ModuleDefinition> i = getInstance().modules.iterator();
        while (i.hasNext()) {
            ModuleDefinition md = i.next();
            if (md.getModule() == module) {
                // Modules are matched by identity, not equals. Only the first matching definition
                // is removed, and addModule keeps at most one per module.
                i.remove();
                break;
            }
        }
    }

    /**
     * Adds a new dependency injection module definition to the list. When a dependency
     * requests an object implementing a type, if the type isn't already provided
     * via a singleton cache, registered modules are
     * consulted in FILODS (first in, last out data structure) order in order for
     * the dependency to be fulfilled. If the module has previously been
     * registered, this will remove the previous instance and re-register, thus
     * bumping its priority.
     *
     * @param module The module to register.
     */
    public static synchronized void addModule(AbstractModule module) {
        // Removing first means re-adding moves the module to the front instead of leaving two
        // definitions for it.
        removeModule(module);
        ModuleDefinition definition = new ModuleDefinition(module);
        // Inserting at index 0 gives the newest module priority, because the lookup returns on the
        // first module that matches.
        getInstance().modules.add(0, definition);
    }

    /**
     * This is synchronized so that concurrent first calls still create only one service.
     */
    private static synchronized DependencyInjectionService getInstance() {
        if (instance == null) {
            instance = new DependencyInjectionService();
        }
        return instance;
    }
}
